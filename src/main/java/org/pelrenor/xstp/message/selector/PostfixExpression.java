/*
 * Converts the token list from ParseQuery into postfix order with an operator-precedence pass.
 * Operands go straight to an output stack, while operators wait on a second stack until an
 * operator binding no tighter, a closing parenthesis or the end of input releases them. Precedence
 * runs from * and / down through + and -, comparisons, ESCAPE, then IS/IN/LIKE/BETWEEN, NOT, AND
 * and finally OR. Special handling makes the AND inside BETWEEN ... AND ... travel with its
 * BETWEEN. The returned Stack holds the postfix sequence from its bottom element to its top.
 */
package org.pelrenor.xstp.message.selector;

import java.util.Stack;
import java.util.Vector;

/**
 * PostfixExpression is a class that takes the tokenized selector query
 * and converts it into a Stack holding the tokens in postfix order,
 * according to operator precedence
 */
public class PostfixExpression {

    //Build postfix stack from Vector of tokens with precedence

    public java.util.Stack postfix(java.util.Vector queryTokens) {
        // Output in postfix order. Every element pushed is a String, because tokens and popped
        // operators were converted with toString().
        Stack postfixStack = new Stack();
        // Holds pending operators and open parentheses. Each operator is pushed only after
        // releasing every stacked operator it does not outrank.
        Stack operatorStack = new Stack();
        String token = null;
        String trailOperator = null;
        int place = 0;

        for (place = 0; place < queryTokens.size(); place++) {
            // Parser tokens may be StringBuffers, so each is read as a String before any equals()
            // comparison.
            token = queryTokens.elementAt(place).toString();

            if (token.equals("(")) {
                operatorStack.push(token);
            } else if (token.equals(")")) {
                // A closing parenthesis releases every operator stacked since the matching "(" and
                // then discards the "(" itself, so parentheses never reach the output.
                token = operatorStack.pop().toString();
                while (!token.equals("(")) {
                    postfixStack.push(token);
                    token = operatorStack.pop().toString();
                }
            } else if (ParseQuery.arithmeticOperator(token) || ParseQuery.operator(token)) {
                // Each operator first moves stacked operators to the output one at a time. It
                // stops at an empty stack, a "(" or an operator that binds more loosely; moveOn
                // marks that stop.
                boolean moveOn = false;
                while (!moveOn) {
                    // A "(" shields everything below it, so an operator inside parentheses never
                    // pops one outside them.
                    if (operatorStack.empty() ||
                            operatorStack.peek().toString().equals("(")) {
                        moveOn = true;
                    } else {
                        //If equal to operator on stack or greater precedence
                            /*
                            -- precedence of arithmetic operators is highest
                            -- comparison operators have the same precedence, will be grouped left to right (no parentheses)
                            IS NULL, LIKE, IN, BETWEEN
                            NOT
                            AND, then OR
                            */
                        if (token.equals("*") || token.equals("/")) {
                            // * and / stop at every other operator and pop only a stacked * or /,
                            // which gives left-to-right grouping. "a * b / c" yields a b * c /.
                            if ((operatorStack.peek().toString().equals("NOT")) ||
                                    operatorStack.peek().toString().equals("not") ||
                                    (operatorStack.peek().toString().equals("IS")) ||
                                    (operatorStack.peek().toString().equals("is")) ||
                                    operatorStack.peek().toString().equals("IN") ||
                                    operatorStack.peek().toString().equals("in") ||
                                    operatorStack.peek().toString().equals("LIKE") ||
                                    operatorStack.peek().toString().equals("like") ||
                                    operatorStack.peek().toString().equals("BETWEEN") ||
                                    operatorStack.peek().toString().equals("between") ||
                                    operatorStack.peek().toString().equals("OR") ||
                                    operatorStack.peek().toString().equals("or") ||
                                    operatorStack.peek().toString().equals("AND") ||
                                    operatorStack.peek().toString().equals("and") ||
                                    operatorStack.peek().toString().equals("ESCAPE") ||
                                    operatorStack.peek().toString().equals("escape") ||
                                    operatorStack.peek().toString().equals("+") ||
                                    operatorStack.peek().toString().equals("-") ||
                                    operatorStack.peek().toString().equals("=") ||
                                    operatorStack.peek().toString().equals("<>") ||
                                    operatorStack.peek().toString().equals("<") ||
                                    operatorStack.peek().toString().equals(">") ||
                                    operatorStack.peek().toString().equals("<=") ||
                                    operatorStack.peek().toString().equals(">=")
                                    ) {
                                moveOn = true;
                            } else {
                                postfixStack.push(operatorStack.pop());
                            }
                        } else if ((token.equals("+") || token.equals("-"))) {
                            // + and - also pop stacked * and /. So "a + b * c" yields a b c * +,
                            // while "a * b + c" yields a b * c +.
                            if ((operatorStack.peek().toString().equals("NOT")) ||
                                    operatorStack.peek().toString().equals("not") ||
                                    (operatorStack.peek().toString().equals("IS")) ||
                                    (operatorStack.peek().toString().equals("is")) ||
                                    operatorStack.peek().toString().equals("IN") ||
                                    operatorStack.peek().toString().equals("in") ||
                                    operatorStack.peek().toString().equals("LIKE") ||
                                    operatorStack.peek().toString().equals("like") ||
                                    operatorStack.peek().toString().equals("BETWEEN") ||
                                    operatorStack.peek().toString().equals("between") ||
                                    operatorStack.peek().toString().equals("OR") ||
                                    operatorStack.peek().toString().equals("or") ||
                                    operatorStack.peek().toString().equals("AND") ||
                                    operatorStack.peek().toString().equals("and") ||
                                    operatorStack.peek().toString().equals("ESCAPE") ||
                                    operatorStack.peek().toString().equals("escape") ||
                                    operatorStack.peek().toString().equals("=") ||
                                    operatorStack.peek().toString().equals("<>") ||
                                    operatorStack.peek().toString().equals("<") ||
                                    operatorStack.peek().toString().equals(">") ||
                                    operatorStack.peek().toString().equals("<=") ||
                                    operatorStack.peek().toString().equals(">=")
                                    ) {
                                moveOn = true;
                            } else {
                                postfixStack.push(operatorStack.pop());
                            }
                        } else if ((token.equals("=") || token.equals("<>") ||
                                token.equals("<") || token.equals(">") || token.equals("<=") || token.equals(">="))) {
                            // Comparisons pop arithmetic and earlier comparisons, so "a + 1 = b"
                            // yields a 1 + b =, and chained comparisons group from the left.
                            if ((operatorStack.peek().toString().equals("NOT")) ||
                                    operatorStack.peek().toString().equals("not") ||
                                    (operatorStack.peek().toString().equals("IS")) ||
                                    (operatorStack.peek().toString().equals("is")) ||
                                    operatorStack.peek().toString().equals("IN") ||
                                    operatorStack.peek().toString().equals("in") ||
                                    operatorStack.peek().toString().equals("LIKE") ||
                                    operatorStack.peek().toString().equals("like") ||
                                    operatorStack.peek().toString().equals("BETWEEN") ||
                                    operatorStack.peek().toString().equals("between") ||
                                    operatorStack.peek().toString().equals("OR") ||
                                    operatorStack.peek().toString().equals("or") ||
                                    operatorStack.peek().toString().equals("AND") ||
                                    operatorStack.peek().toString().equals("and") ||
                                    operatorStack.peek().toString().equals("ESCAPE") ||
                                    operatorStack.peek().toString().equals("escape")
                                    ) {
                                moveOn = true;
                            } else {
                                postfixStack.push(operatorStack.pop());
                            }
                        } else if (token.equals("ESCAPE") || token.equals("escape")) {
                            // ESCAPE waits behind predicate and logical keywords but pops
                            // comparisons, arithmetic and another ESCAPE. It is therefore stacked
                            // directly above a preceding LIKE.
                            if ((operatorStack.peek().toString().equals("NOT")) ||
                                    operatorStack.peek().toString().equals("not") ||
                                    (operatorStack.peek().toString().equals("IS")) ||
                                    (operatorStack.peek().toString().equals("is")) ||
                                    operatorStack.peek().toString().equals("IN") ||
                                    operatorStack.peek().toString().equals("in") ||
                                    operatorStack.peek().toString().equals("LIKE") ||
                                    operatorStack.peek().toString().equals("like") ||
                                    operatorStack.peek().toString().equals("BETWEEN") ||
                                    operatorStack.peek().toString().equals("between") ||
                                    operatorStack.peek().toString().equals("OR") ||
                                    operatorStack.peek().toString().equals("or") ||
                                    operatorStack.peek().toString().equals("AND") ||
                                    operatorStack.peek().toString().equals("and")
                                    ) {
                                moveOn = true;
                            } else {
                                postfixStack.push(operatorStack.pop());
                            }
                        } else if ((token.equals("IS") || token.equals("is"))
                                || token.equals("IN") || token.equals("in") ||
                                token.equals("LIKE") || token.equals("like") ||
                                token.equals("BETWEEN") || token.equals("between")) {
                            // IS, IN, LIKE and BETWEEN wait only behind NOT, OR and AND. Any
                            // comparison, arithmetic sign, ESCAPE or other predicate keyword on
                            // top is popped first.
                            if ((operatorStack.peek().toString().equals("NOT")) ||
                                    operatorStack.peek().toString().equals("not") ||
                                    (operatorStack.peek().toString().equals("OR")) ||
                                    (operatorStack.peek().toString().equals("or")) ||
                                    operatorStack.peek().toString().equals("AND") ||
                                    operatorStack.peek().toString().equals("and")) {
                                moveOn = true;
                            } else {
                                postfixStack.push(operatorStack.pop());
                            }
                        } else if ((token.equals("NOT") || token.equals("not"))) {
                            // NOT stops only at OR and AND. Any other stacked operator, including
                            // another NOT or a predicate keyword, is popped first.
                            if ((operatorStack.peek().toString().equals("OR")) ||
                                    (operatorStack.peek().toString().equals("or")) ||
                                    operatorStack.peek().toString().equals("AND") ||
                                    operatorStack.peek().toString().equals("and")) {
                                moveOn = true;
                            } else {
                                postfixStack.push(operatorStack.pop());
                            }
                        } else if ((token.equals("AND") || token.equals("and"))) {
                            // AND waits behind OR and behind BETWEEN, so the first AND after
                            // BETWEEN is stacked above it as the range separator. The next AND
                            // pops that pair: "a BETWEEN 1 AND 5 AND b = 2" yields a 1 5 AND
                            // BETWEEN b 2 = AND.
                            if (operatorStack.peek().toString().equals("OR") || operatorStack.peek().toString().equals("or") ||
                                    operatorStack.peek().toString().equals("BETWEEN") || operatorStack.peek().toString().equals("between")) {
                                moveOn = true;
                            } else {
                                postfixStack.push(operatorStack.pop());
                                // After one pop, a BETWEEN or ESCAPE left on top is popped in the
                                // same step. A finished range therefore goes out as AND followed
                                // by BETWEEN.
                                if (!operatorStack.empty() && (operatorStack.peek().toString().equals("BETWEEN") || operatorStack.peek().toString().equals("between")
                                        || operatorStack.peek().toString().equals("ESCAPE") || operatorStack.peek().toString().equals("escape"))
                                        ) {
                                    postfixStack.push(operatorStack.pop());
                                }
                            }
                        } else {
                            // Any operator not matched above, such as OR, pops on every pass until
                            // a "(" or the bottom, releasing an exposed BETWEEN or ESCAPE the same
                            // way. This makes OR bind loosest: "a AND b OR c" yields a b AND c OR.
                            postfixStack.push(operatorStack.pop());
                            if (!operatorStack.empty() && (operatorStack.peek().toString().equals("BETWEEN") || operatorStack.peek().toString().equals("between")
                                    || operatorStack.peek().toString().equals("ESCAPE") || operatorStack.peek().toString().equals("escape"))
                                    ) {
                                postfixStack.push(operatorStack.pop());
                            }
                        }
                    }
                }
                // Only after these releases does the operator itself wait on the stack.
                operatorStack.push(token);

            } else {
                //                else if NUMERIC or IDENTIFIER or SLITERAL ...
                postfixStack.push(token);
            }
        }
        // Operators still pending at the end are appended in reverse of their stacking order, so
        // the most recently stacked one comes first.
        while (!operatorStack.empty()) {
            trailOperator = operatorStack.pop().toString();
            postfixStack.push(trailOperator);
        }
        // Stack extends Vector, so index 0 holds the first postfix token and the top holds the
        // last.
        return postfixStack;
    }
}
