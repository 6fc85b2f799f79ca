/*
 * Splits a selector query string into a Vector of tokens in one left-to-right pass. A StringBuffer
 * collects the current token and is flushed on spaces, parentheses, arithmetic signs and
 * comparison signs. Two-character comparisons such as "<=", ">=" and "<>" are built across two
 * characters, quoted constants keep their spaces and commas, and keywords are split off as soon as
 * they are complete. The static predicates classify tokens here and also drive operator handling
 * in PostfixExpression. Tokens in the result may be Strings or StringBuffers, so consumers read
 * them through toString().
 */
package org.pelrenor.xstp.message.selector;

import java.util.Vector;

/**
 * ParseQuery is a class that takes a selector query in the form of
 * a String, and returns a Vector with the various tokens delineated.
 */
public class ParseQuery {

    /**
     * Returns the tokens in query order. For example "weight>=2500 AND color='red'" yields weight,
     * >=, 2500, AND, color, =, 'red', with the closing constant added by the flush after the loop.
     */
    public Vector parse(String query) {
        Vector queryTokens = new Vector();
        StringBuffer sb = new StringBuffer();
        //loop through each character 
        for (int i = 0; i < query.length(); i++) {
            //get current char;
            char c = query.charAt(i);
            switch (c) {
                // A comma is appended to the buffer instead of ending it. A quoted list such as
                // ('a','b') therefore becomes "(", then one token "'a','b'", then ")".
                case ',':
                    //distinguish commas in string constants, 
                    //this is important...
                    sb.append(c);
                    break;
                case '(':
                case ')':
                case '+':
                case '*':
                case '/':
                case '-':
                    //append current buffer
                    if (sb.length() != 0) {
                        // Anything collected so far is an operand that ends at this sign, so it
                        // goes out before the sign is handled.
                        queryTokens.addElement(sb);
                        sb = new StringBuffer();
                    }
                    //a '-' following an operator is a negation sign, not a subtraction
                    if (c == '-' && (
                            operator(queryTokens.elementAt(queryTokens.size() - 1).toString()) ||
                                    arithmeticOperator(queryTokens.elementAt(queryTokens.size() - 1).toString()))
                            ) {
                        // The minus stays in the buffer as the sign of the following number, so "x
                        // * -3" yields x, *, -3.
                        sb.append(c);
                    } else {
                        // Otherwise the sign or parenthesis is its own one-character token.
                        queryTokens.addElement(String.valueOf(c));
                    }
                    //move past non-string stuff
                    break;
                case '<':
                    if (sb.length() != 0) {
                        queryTokens.addElement(sb);
                        sb = new StringBuffer();
                    }
                    // The check looks one character ahead. Before '=' or '>', the '<' is held in
                    // the buffer so the '=' or '>' case can complete "<=" or "<>".
                    if (query.charAt(i + 1) == '=' || query.charAt(i + 1) == '>') {
                        sb.append(c);
                    } else {
                        queryTokens.addElement(String.valueOf(c));
                    }
                    break;
                case '=':
                    //infix exppression (xstp.message.selector EQUALS xstp.message.selector)
                    if (sb.length() == 0) {
                        queryTokens.addElement(String.valueOf(c));
                        break;
                    } else {
                        // A buffer starting with '<' or '>' was held back by a lookahead, so '='
                        // completes "<=" or ">=" and the pair goes out as one token. Any other
                        // buffer is an operand that ends at the '='.
                        if (sb.charAt(0) == '>' || sb.charAt(0) == '<') {
                            sb.append(c);
                            queryTokens.addElement(sb);
                        } else {
                            queryTokens.addElement(sb);
                            queryTokens.addElement(String.valueOf(c));
                        }
                        sb = new StringBuffer();
                        break;
                    }
                case '>':
                    //infix exppression (xstp.message.selector EQUALS xstp.message.selector)
                    if (sb.length() != 0) {
                        // Completes "<>" from the '<' held earlier.
                        if (sb.charAt(0) == '<') {
                            sb.append(c);
                            queryTokens.addElement(sb);
                            sb = new StringBuffer();
                            break;
                        } else {
                            queryTokens.addElement(sb);
                            sb = new StringBuffer();
                            // An operand directly before '>' is flushed first. A following '='
                            // means '>' is held so that "a>=1" gives a, >=, 1.
                            if (query.charAt(i + 1) == '=') {
                                sb.append(c);
                            } else {
                                queryTokens.addElement(String.valueOf(c));
                            }
                            break;
                        }
                    }
                    if (query.charAt(i + 1) == '=')
                        sb.append(c);
                    else
                        queryTokens.addElement(String.valueOf(c));
                    break;
                case ' ':
                    //keep spaces that are part of an open String constant
                    if (insideStringConstant(sb)) {
                        sb.append(c);
                        break;
                    }
                    //break on most aggregating operators or on close tokens..
                    if (sb.length() != 0) {
                        queryTokens.addElement(sb);
                        sb = new StringBuffer();
                    }
                    break;
                case '\'':
                    // appending String constants...
                    if (sb.length() == 0) {
                        sb.append(c);
                        break;
                    } else {
                        // A quote after unquoted text ends that text and starts a new constant, so
                        // the operand and the constant become separate tokens.
                        if (sb.charAt(0) != '\'') {
                            queryTokens.addElement(sb);
                            sb = new StringBuffer();
                            sb.append(c);
                            break;
                        } else {
                            //append current character to buffer...
                            sb.append(c);
                            //could be end of String constant or escape character...
                            if (i < query.length() - 1 && query.charAt(i + 1) != ',' && query.charAt(i - 1) != ',' && query.charAt(i - 2) != ',') {
                                // The constant is emitted only when a character follows and no
                                // comma sits next to or just before the quote. This keeps quotes
                                // around list commas in one buffer. A quote at the very end is
                                // flushed after the loop instead.
                                queryTokens.addElement(sb);
                                sb = new StringBuffer();
                            }
                            break;
                        }
                    }
                default:
                    sb.append(c);

                    // The buffer is split off once it spells a keyword or TRUE/FALSE/NULL and the
                    // next character cannot continue an identifier. So "order" stays whole while
                    // "or" followed by a space is emitted. Only all-upper or all-lower spellings
                    // match.
                    if ((operator(sb.toString()) || comparisonLiteral(sb.toString()))
                            && (i == query.length() - 1 || !Character.isJavaIdentifierPart(query.charAt(i + 1)))) {

                        if (sb.toString().equals("NOT") || sb.toString().equals("not")) {

                            String lastToken = queryTokens.isEmpty() ? ""
                                    : new String(queryTokens.elementAt(queryTokens.size() - 1).toString());

                            // Inserting NOT before the preceding IS turns "x IS NOT NULL" into x,
                            // NOT, IS, NULL. PostfixExpression then produces x NULL IS NOT, so NOT
                            // applies to the IS result.
                            if (lastToken.equals("IS") || lastToken.equals("is")) {
                                //If NOT shows up after IS, has to be special NOT, 
                                // otherwise, not data type keyword NOT
                                queryTokens.insertElementAt(sb, queryTokens.size() - 1);

                            } else {
                                queryTokens.addElement(sb);
                            }
                        } else {
                            queryTokens.addElement(sb);
                        }
                        sb = new StringBuffer();
                    }
                    break;
            }
        }
        // Flushes whatever is left, such as a trailing identifier, number or quoted constant.
        if (sb.length() != 0) {
            queryTokens.addElement(sb);
        }
        return queryTokens;
    }


    /**
     * True for any token whose first character is '=', '<' or '>', which covers every comparison,
     * and for the four arithmetic signs. It expects a non-empty token, since charAt(0) is read.
     */
    public static boolean arithmeticOperator(String op) {
        return (op.charAt(0) == '=' || op.charAt(0) == '<' || op.charAt(0) == '>' || op.equals("*") || op.equals("/") ||
                op.equals("+") || op.equals("-"));
    }

    /**
     * Matches the logical and predicate keywords, including ESCAPE, in all-upper or all-lower case
     * only. Mixed case such as "And" is not recognized.
     */
    public static boolean operator(String op) {
        return (op.equals("AND") || op.equals("OR") || op.equals("NOT") || op.equals("BETWEEN") || op.equals("LIKE") || op.equals("IN") || op.equals("IS") ||
                op.equals("and") || op.equals("or") || op.equals("not") || op.equals("between") || op.equals("like") || op.equals("in") || op.equals("is") ||
                op.equals("ESCAPE") || op.equals("escape"));
    }

    /**
     * Recognizes the boolean and null literals so the tokenizer splits them off like keywords.
     * They are not operators, so PostfixExpression treats them as operands.
     */
    public static boolean comparisonLiteral(String op) {
        return (op.equals("TRUE") || op.equals("true") || op.equals("FALSE") || op.equals("false") || op.equals("NULL") || op.equals("null"));
    }

    /**
     * A buffer is an open constant when it starts with a quote and holds an odd number of quotes.
     * "'red car" has one quote, so a space is kept; "'red'" has two, so it counts as closed.
     */
    private static boolean insideStringConstant(StringBuffer sb) {
        if (sb.length() == 0 || sb.charAt(0) != '\'') {
            return false;
        }
        int quotes = 0;
        for (int j = 0; j < sb.length(); j++) {
            if (sb.charAt(j) == '\'') {
                quotes++;
            }
        }
        return quotes % 2 == 1;
    }
}
