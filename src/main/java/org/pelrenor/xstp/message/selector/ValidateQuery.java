/*
 * Checks a tokenized message selector query for structural errors, throwing
 * InvalidSelectorException at the first one found and returning normally when the query is
 * accepted. validate first rejects an operator at either end, then slides a three-token window
 * over each interior token and picks checks by the middle token's kind, using the ParseQuery
 * classifiers and the local stringCheck and numberCheck helpers. A stack of open parentheses spans
 * the whole pass: the first token, interior parentheses and the last token each adjust it, and it
 * must end empty.
 */
package org.pelrenor.xstp.message.selector;

import java.util.Stack;
import java.util.Vector;

public class ValidateQuery {

	/**
	 * The vector must hold at least one token, since elementAt(0) throws on an empty one; elements
	 * are read through String.valueOf, so any object type is compared by its text.
	 */
	public void validate( Vector tokenVector ) throws InvalidSelectorException {

		String token1 = null;
		String token2 = null;
		String token3 = null;
		Stack stack = new Stack();

		//Check for query begin and end with proper character.
		if (	ParseQuery.arithmeticOperator(String.valueOf(tokenVector.elementAt(0))) ||
				ParseQuery.operator(String.valueOf(tokenVector.elementAt(0))) ||
				ParseQuery.comparisonLiteral(String.valueOf(tokenVector.elementAt(0))) ||				
				ParseQuery.arithmeticOperator(String.valueOf(tokenVector.elementAt(tokenVector.size()-1))) ||
				ParseQuery.operator(String.valueOf(tokenVector.elementAt(tokenVector.size()-1)))			) {
					
			throw new InvalidSelectorException("Query string should not begin or end with an operator.");

		}else if ((String.valueOf(tokenVector.elementAt(0))).equals("(")) {
			// The first token is never the middle of the window below, so an opening parenthesis
			// there is counted here.
			stack.push(tokenVector.elementAt(0));
		}
			
			
		// Only interior tokens are visited, so token1 and token3 always exist; with one or two
		// tokens the body never runs. The branches form one else-if chain, so keyword tests take
		// precedence over the generic operator branch.
		for (int i = 1;i < tokenVector.size() - 1; i++) {

			token1 = (String.valueOf(tokenVector.elementAt(i-1)));
			token2 = (String.valueOf(tokenVector.elementAt(i)));
			token3 = (String.valueOf(tokenVector.elementAt(i+1)));

			//Check for usage of operator like Not, Is, Between, In, Like, NULL, TRUE, FALSE

			if((token2.equals("NOT")) || (token2.equals("not"))) {	
				// Only all-upper or all-lower spellings are matched, here and in each keyword test
				// below.
				if (	!(((token3.equals("BETWEEN"))) || (token3.equals("between"))) &&
						!(((token3.equals("IN"))) || (token3.equals("in"))) &&
						!(((token3.equals("LIKE"))) || (token3.equals("like"))) &&
						!(((token3.equals("IS"))) || (token3.equals("is")))	) {
				
					throw new InvalidSelectorException
						("Incorrect use of NOT:  NOT ( BETWEEN, IN, or LIKE ) ... or IS NOT ...");
		
				}

			}else if (((token2.equals("IS")) || (token2.equals("is")))) {
				// IS must be followed directly by NULL, TRUE or FALSE, and must have a plain
				// operand before it, or the NOT that the parser moves in front of IS for "IS NOT".
				if (!(((token3.equals("NULL"))) || (token3.equals("null"))) &&
					!(((token3.equals("TRUE"))) || (token3.equals("true")))	&&
					!(((token3.equals("FALSE"))) || (token3.equals("false")))) {			
			
					throw new InvalidSelectorException
						("Incorrect use of IS operator:  identifier IS [NOT] ( NULL, TRUE, or FALSE ).");

				}else if  ((ParseQuery.arithmeticOperator(token1)) ||
							(ParseQuery.operator(token1) && !token1.equals("NOT") && !token1.equals("not")) ||
							(token1.equals("(")) ||
							(token1.equals(")")) ||
							(ParseQuery.comparisonLiteral(token1))					) {

					// Reached when the token before IS is a parenthesis, a comparison literal or
					// an operator other than NOT, e.g. ( IS NULL.
					throw new InvalidSelectorException
						("Incorrect use of IS operator:  identifier IS [NOT] ( NULL, TRUE, or FALSE ).");

				}

			}else if (((token2.equals("BETWEEN")) || (token2.equals("between"))) ||
						(((token2.equals("IN")) || (token2.equals("in")))) ||
						(((token2.equals("LIKE")) || (token2.equals("like")))) ) {				


				// The NOT exemption covers the whole test, so after NOT neither neighbour is
				// checked. For BETWEEN the token two places on must be AND, as at i+2 in a BETWEEN
				// 1 AND 5; the size guard short-circuits before elementAt could run past the end.
				if (((ParseQuery.arithmeticOperator(token3)) ||
					(ParseQuery.operator(token3)) ||
					(ParseQuery.comparisonLiteral(token3)) ||
					(ParseQuery.arithmeticOperator(token1)) ||
					(ParseQuery.operator(token1)) ||
					(ParseQuery.comparisonLiteral(token1))) && !(token1.equals("NOT")) && !(token1.equals("not")))
				
					throw new InvalidSelectorException(
						"Incorrect use of operator:  identifier ( BETWEEN, IN, and LIKE ) ...");

				else if (((token2.equals("BETWEEN")) || (token2.equals("between"))) &&
					(i + 2 >= tokenVector.size() ||
					!(((String.valueOf(tokenVector.elementAt(i+2)).equals("AND"))) ||
						((String.valueOf(tokenVector.elementAt(i+2)).equals("and"))))))
							throw new InvalidSelectorException
								("Incorrect use of BETWEEN operator:  arithmetic-expr1 [NOT] BETWEEN arithmetic-expr2 AND arithmetic-expr3");

				
				
					
			}else if (		((token2.equals("NULL")) || (token2.equals("null"))) ||
							((token2.equals("TRUE")) || (token2.equals("true"))) ||
							((token2.equals("FALSE")) || (token2.equals("false"))) ) {

					if ( ParseQuery.arithmeticOperator(token3) ) {
						throw new InvalidSelectorException("Boolean operator needs to follow NULL, TRUE, or FALSE.");
					}

			}else if (	((ParseQuery.arithmeticOperator(token2)) ||
							(ParseQuery.operator(token2)) )
							|| 
						(ParseQuery.comparisonLiteral(token2)) ) {
				
					// Only an arithmetic operator before, or an operator or comparison literal
					// after, is rejected here.
					if ( (ParseQuery.arithmeticOperator(token1)) ||
							(ParseQuery.operator(token3)) ||
							(ParseQuery.comparisonLiteral(token3))	) {

								throw new InvalidSelectorException("Two operators can't be next to each other.");

					}

			//Check parentheses are in the proper location.
			}else if (token2.equals("(")) {

				// An accepted opening parenthesis is pushed for a later ) to pop.
				if ( (ParseQuery.arithmeticOperator(token1)) ||
						(ParseQuery.arithmeticOperator(token3)) ||
						(ParseQuery.operator(token3)) ||
						(ParseQuery.comparisonLiteral(token1)) ||
						(ParseQuery.comparisonLiteral(token3))	) {

					throw new InvalidSelectorException("Incorrect parentheses placement.");
				}
				stack.push(token2);


			}else if(token2.equals(")")){

				if ( (ParseQuery.arithmeticOperator(token1)) ||
					(ParseQuery.arithmeticOperator(token3)) ||
					(ParseQuery.operator(token1)) ||
					(ParseQuery.comparisonLiteral(token3))	) {

					// An empty stack at this point means more closing than opening parentheses so
					// far.
					throw new InvalidSelectorException("Incorrect parentheses placement.");
				
				}else if(stack.empty()) 
						throw new InvalidSelectorException("Incorrect parentheses placement.");
				else
					stack.pop();

			}else {				
				

				// Remaining tokens are operands; one followed directly by ( is rejected.
				if ( !(ParseQuery.arithmeticOperator(token3)) &&
						!(ParseQuery.operator(token3)) &&
						token3.equals("(") ) {

					throw new InvalidSelectorException("Invalid query string.");

				}

				//Check for identifiers and numbers appears immediately after each other.
				if (	stringCheck(token3) ||
						numberCheck(token3) ) {
					// Only a quoted or numeric second operand is caught, so a 'b' or a 5 throws.
					throw new InvalidSelectorException("Two consecutive string or number.");
				}



				//Check correctness of character format of identifier.
				try{
					// Text that parses as a double, such as 3.5 or 1e3, skips the identifier
					// check.
					Double.valueOf(token2);
				}catch(Exception numberException) {
					
					// A quote at either end marks a string literal; otherwise the token must be a
					// Java identifier, so x1 passes while 1x fails on its first character.
					if ((token2.charAt(0) != '\'') && (token2.charAt(token2.length() -1) != '\'')) {

						if (!Character.isJavaIdentifierStart(token2.charAt(0)))
							throw new InvalidSelectorException
								("Starting character of an identifier is not valid:" + token2+":"+token2.charAt(0));

						for (int index = 1; index < token2.length(); index++)
							if (!Character.isJavaIdentifierPart(token2.charAt(index)))
								throw new InvalidSelectorException
									("Body of an identifier is not valid:" + token2+":"+token2.charAt(index));					
					}
				}
			}

			
			
		}
		
		//If last character is ")", check parentheses balanced.
		if (String.valueOf(tokenVector.elementAt(tokenVector.size() -1)).equals(")")) {
			// The last token is never the window's middle, so a final ) is matched here; in ( a =
			// 1 ) it pops the initial push.
			if (stack.empty()) {
				throw new InvalidSelectorException("Incorrect parentheses placement.");
			}else {
				stack.pop();
			}
		}else if (String.valueOf(tokenVector.elementAt(tokenVector.size() -1)).equals("(")) {
			// A trailing "(" can never be closed.
			stack.push(tokenVector.elementAt(tokenVector.size() -1));
		}
		// A trailing ( pushed just above always lands here.
		if (stack.empty() != true){
			throw new InvalidSelectorException("Parentheses are unbalance.");
		}else {
			//Valid query string.
		}

	}	
	
	/**
	 * Check if the token is string.
	 *
	 * @param token the token to be checked.
	 * @return true if the token is string, false if not.
	 *
	 */
	
	public static boolean stringCheck(String token){

		// A lone ' counts as quoted since both tests read index 0; an empty token throws
		// StringIndexOutOfBoundsException.
		if ((token.charAt(0) == '\'') &&
			(token.charAt(token.length() -1) == '\'') ) 
			return true;
		else 
			return false;
	}
	


	/**
	 * Check if the token is number.
	 *
	 * @param token the token to be checked.
	 * @return true if the token is number, false if not.
	 *
	 */
	
	public static boolean numberCheck(String token){
		// Double.valueOf also accepts forms such as NaN, Infinity, surrounding spaces and a d or f
		// suffix, so these count as numbers.
		try {
			Double.valueOf(token);
			return true;
		}catch(Exception ne) {
			return false;
		}
	}
	
}
