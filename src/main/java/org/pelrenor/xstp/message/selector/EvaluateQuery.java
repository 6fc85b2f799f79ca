package org.pelrenor.xstp.message.selector;

import java.lang.reflect.Method;
import java.util.Stack;
import java.util.StringTokenizer;
import java.util.regex.Pattern;

import org.pelrenor.xstp.message.XSTPData;

/**
 * Evaluates a parsed selector held as a stack with the top operator last pushed, popping each
 * operator's operands in reverse order and recursing into nested operators.
 */
public class EvaluateQuery
{
	private XSTPData _message;
	private Stack _expressionStack;

    static Class stringClass;

    public EvaluateQuery()
	{
	}

    public boolean evaluateExpression(XSTPData message, Stack expressionStack)
	{
		_message = message;
		// The caller's stack is cloned so the pops below consume only this copy and the same
		// parsed selector can be evaluated against many messages.
		_expressionStack = (Stack) expressionStack.clone();

		//Remove the ID or logical operator at the top of the stack
		//The evaluate method will take it and all its opearands
		//recursively from the stack.
		ExpressionValue result = evaluate(String.valueOf(_expressionStack.pop()));

		// UNKNOWN counts as no match, as does a NUM result, whose tri value stays at its default
		// of FALSE.
		if(result.getTriValue() == ExpressionValue.TRUE)
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	/**
	 * Pops this operator's operands from the shared stack, so the order of pops must mirror the
	 * order the parser pushed them. Binary operators receive operand2 (popped second, pushed
	 * first) as the left side.
	 */
	private ExpressionValue evaluate(String operator)
	{
		ExpressionValue result = new ExpressionValue();
		ExpressionValue operator1 = new ExpressionValue();
		ExpressionValue operator2 = new ExpressionValue();
		
		//check operator for the following cases
		//between, not, and, or, like, in, is
		//*, /, +, -, =, >, <, >=, <=, <>

		//the like operator has an optional escape clause, which can change the behaviour
		//in the way wildcards are handled

		//if operator is between, then we get 3 operands
		if (operator.equals("BETWEEN") || operator.equals("between"))
		{
			// BETWEEN pops its own three operands, so it must run before the generic first-operand
			// pop below.
			result = betweenOperator();
			return result;
		}
		else
		{
			//get the first operand
			String operand1 = String.valueOf(_expressionStack.pop());

			//the check below is to ensure that we do not use the ESCAPE
			//identified by operand1 and operand2 as operators, for the like
			//operator. Since the escape will have additional operandds.
			if ((!operand1.equals("ESCAPE")) && (!operand1.equals("escape")))
			{
				//determine if this is an operator and process it now
				if (ParseQuery.operator(operand1) || ParseQuery.arithmeticOperator(operand1))
				{
					// A nested operator is evaluated at once so its operands are consumed before
					// the next operand of this operator is popped.
					operator1 = evaluate(operand1);
	
					//if it is NUM
					if (operator1.getValueType() == ExpressionValue.NUM)
					{
						// Arithmetic results are turned back into number strings so the comparison
						// and arithmetic helpers can treat them like literals, for example 2 * 3
						// becoming "6.0".
						operand1 = String.valueOf(operator1.getNumValue());
					}
				}
			}

			//if operator is NOT, then we get 1 operand and perform the operation
			if (operator.equals("NOT") || operator.equals("not"))
			{
				// NOT uses only the evaluated result; if its operand was a plain identifier,
				// operator1 keeps its default tri value of FALSE, so NOT yields TRUE.
				result = notOperator(operator1);
				return result;
			}
			else
			{
				//get the second operand for the binary operators, can be another expression
				//call the evaluate method to recursively get value of this expression
				//the operand can also be an identifier, like JMSCorrelationID
				String operand2 = String.valueOf(_expressionStack.pop());

				//the check below is to ensure that we do not use the ESCAPE
				//identified by operand1 and operand2 as operators, for the like
				//operator. Since the escape will have additional operands.
				if ((!operand1.equals("ESCAPE")) && (!operand1.equals("escape")))
				{
					if (ParseQuery.operator(operand2) || ParseQuery.arithmeticOperator(operand2))
					{
						operator2 = evaluate(operand2);
						//if it is NUM
						if (operator2.getValueType() == ExpressionValue.NUM)
						{
							operand2 = String.valueOf(operator2.getNumValue());
						}
					}
				}
	
				//if the operator is logical, we get 2 operands and operate on them
				//and-operator, or-operator or like-operator
				if (operator.equals("AND") || operator.equals("and"))
				{
					// AND and OR read only the evaluated results; a plain identifier operand
					// contributes the default FALSE.
					result = andOperator(operator2, operator1);
					return result;
				}
				else if (operator.equals("OR") || operator.equals("or"))
				{
					result = orOperator(operator2, operator1);
					return result;
				}
				else if (operator.equals("LIKE") || operator.equals("like"))
				{
					result = likeOperator(operand2, operand1);
					return result;
				}
				//if the operator is relational, we get 2 identifier operands and perform operation on them
				//in or is operator
				else if (operator.equals("IN") || operator.equals("in"))
				{
					result = inOperator(operand2, operand1);
					return result;
				}
				else if (operator.equals("IS") || operator.equals("is"))
				{
					result = isOperator(operand2, operand1);
					return result;
				}
				//if the operator is arithmetic, then we get 2 numeric operands and operate on them
				//multiplication-operator, division-operator, addition-operator, subtraction-operator, or comparison operator
				else if (operator.equals("*"))
				{
					result = multiplicationOperator(operand2, operand1);
					return result;
				}
				else if (operator.equals("/"))
				{
					result =  divisionOperator(operand2, operand1);
					return result;
				}
				else if (operator.equals("+"))
				{
					result =  additionOperator(operand2, operand1);
					return result;
				}
				else if (operator.equals("-"))
				{
					result =  subtractionOperator(operand2, operand1);
					return result;
				}
				else if (operator.equals("="))
				{
					result =  equalOperator(operand2, operand1);
					return result;
				}
				else if (operator.equals(">"))
				{
					result =  greaterThanOperator(operand2, operand1);
					return result;
				}
				else if (operator.equals("<"))
				{
					result =  lessThanOperator(operand2, operand1);
					return result;
				}
				else if (operator.equals(">="))
				{
					result =  greaterThanEqualOperator(operand2, operand1);
					return result;
				}
				else if (operator.equals("<="))
				{
					result =  lessThanEqualOperator(operand2, operand1);
					return result;
				}
				else if (operator.equals("<>"))
				{
					result =  notEqualOperator(operand2, operand1);
					return result;
				}
				else
				{
					//unknown operator, should not happen, by default returns false
					result.setTriValue(ExpressionValue.FALSE);
					return result;
				}
			}
		}
	}
	
	private ExpressionValue notOperator(ExpressionValue operand)
	{
		ExpressionValue result =  new ExpressionValue();

		if (operand.getTriValue() == ExpressionValue.TRUE)
		{
			result.setTriValue(ExpressionValue.FALSE);
		}
		else if (operand.getTriValue() == ExpressionValue.FALSE)
		{
			result.setTriValue(ExpressionValue.TRUE);
		}
		else
		{
			result.setTriValue(ExpressionValue.UNKNOWN);
		}
		return result;
	}
	
	/**
	 * Three-valued AND: any FALSE gives FALSE, otherwise any UNKNOWN gives UNKNOWN, otherwise
	 * TRUE.
	 */
	private ExpressionValue andOperator(ExpressionValue operand1, ExpressionValue operand2)
	{
		//The values can be true, false or unknown. Evaluate them based on truth tables
		//of three-valued logics
		ExpressionValue result =  new ExpressionValue();

		if ((operand1.getTriValue() == ExpressionValue.TRUE) && 
		    (operand2.getTriValue() == ExpressionValue.TRUE))
		{
			result.setTriValue(ExpressionValue.TRUE);
		}
		else if ((operand1.getTriValue() == ExpressionValue.UNKNOWN) &&
				 (operand2.getTriValue() == ExpressionValue.TRUE))
		{
			result.setTriValue(ExpressionValue.UNKNOWN);
		}
		else if ((operand1.getTriValue() == ExpressionValue.TRUE) &&
				 (operand2.getTriValue() == ExpressionValue.UNKNOWN))
		{
			result.setTriValue(ExpressionValue.UNKNOWN);
		}
		else if ((operand1.getTriValue() == ExpressionValue.UNKNOWN) &&
				 (operand2.getTriValue() == ExpressionValue.UNKNOWN))
		{
			result.setTriValue(ExpressionValue.UNKNOWN);
		}
		else
		{
			result.setTriValue(ExpressionValue.FALSE);
		}
		return result;
	}
	
	/**
	 * Three-valued OR: any TRUE gives TRUE, otherwise any UNKNOWN gives UNKNOWN, otherwise FALSE.
	 */
	private ExpressionValue orOperator(ExpressionValue operand1, ExpressionValue operand2)
	{
		//The values can be true, false or unknown. Evaluate them based on truth tables
		//of three-valued logics
		ExpressionValue result =  new ExpressionValue();

		if ((operand1.getTriValue() == ExpressionValue.FALSE) && 
		    (operand2.getTriValue() == ExpressionValue.FALSE))
		{
			result.setTriValue(ExpressionValue.FALSE);
		}
		else if ((operand1.getTriValue() == ExpressionValue.UNKNOWN) &&
				 (operand2.getTriValue() == ExpressionValue.FALSE))
		{
			result.setTriValue(ExpressionValue.UNKNOWN);
		}
		else if ((operand1.getTriValue() == ExpressionValue.FALSE) &&
				 (operand2.getTriValue() == ExpressionValue.UNKNOWN))
		{
			result.setTriValue(ExpressionValue.UNKNOWN);
		}
		else if ((operand1.getTriValue() == ExpressionValue.UNKNOWN) &&
				 (operand2.getTriValue() == ExpressionValue.UNKNOWN))
		{
			result.setTriValue(ExpressionValue.UNKNOWN);
		}
		else
		{
			result.setTriValue(ExpressionValue.TRUE);
		}
		return result;
	}
	
	/**
	 * Expects the stack to hold, from the top, one skipped token, the upper bound, the lower bound
	 * and then the tested value; the tested value must satisfy value <= upper and value >= lower,
	 * both inclusive.
	 */
	private ExpressionValue betweenOperator()
	{
		ExpressionValue result =  new ExpressionValue();

		//discard the next element on the stack, the evaluation does not use it
		_expressionStack.pop();

		//get all the 3 operands of the BETWEEN operator
		String operand4 = String.valueOf(_expressionStack.pop());
		String operand3 = String.valueOf(_expressionStack.pop());
		String operand2 = String.valueOf(_expressionStack.pop());

		// The upper bound is checked first; if it fails, the lower bound is never evaluated and
		// FALSE is returned.
		result = lessThanEqualOperator(operand2, operand4);

		if (result.getTriValue() == ExpressionValue.TRUE)
		{
		   	result = greaterThanEqualOperator(operand2, operand3);
			
			if (result.getTriValue() == ExpressionValue.TRUE)
			{
				return result;
			}
			else
			{
				return result;
			}
		}
		else
		{
			return result;
		}
	}
	
	/**
	 * Matches patternValue against a LIKE expression where '_' stands for one character and '%'
	 * for any run. For example, with the pattern "ab%d", "abcd" matches by skipping 'c' up to 'd'.
	 */
	private ExpressionValue likeOperator(String operand2, String operand1)
	{
		//identifier may be followed by an ESCAPE and another identifier (escape)
		ExpressionValue result = new ExpressionValue();
		
		boolean escapePresent = false;
		int i = 0;		//index to expression
		int k = 0;		//index to patternValue
		Character escape_c = null;
		String expression = null;
		String patternValue = null;

		//if operand1 is ESCAPE, then operand2 holds the escape character
		if ((operand1.equals("ESCAPE")) || (operand1.equals("escape")))
		{
			escapePresent = true;
			// The escape operand is a quoted literal, so index 1 is the first character inside the
			// quotes.
			escape_c = new Character (operand2.charAt(1)); //get the escape character
			//what follows will be the string which has the wild characters as well
			expression = String.valueOf(_expressionStack.pop());
			//the previous will be the variable name for which we have to compare the expression 
			patternValue = String.valueOf(_expressionStack.pop());

			//get the value of that specified propertyID
			patternValue = getProperty(patternValue);

			//remove the quotes
			expression = getString(expression);
		}
		else
		{
			//operand2 is the identifier, and operand1 is the actual string (expression)
			//the id will be patternValue, and remove the quotes from around expression
			patternValue = getProperty(operand2);
			expression = getString(operand1);
		}
		
		//a property the message does not carry gives UNKNOWN
		if (patternValue == null)
		{
			result.setTriValue(ExpressionValue.UNKNOWN);
			return result;
		}

		//start with the first index of the string and the expression, and check for match
		while (i < expression.length())
		{
			if ((k < patternValue.length()) && (expression.charAt(i) != '%') && !(escapePresent && (expression.charAt(i) == escape_c.charValue())) &&
				((expression.charAt(i) == '_') || (expression.charAt(i) == patternValue.charAt(k))))
			{
				//advance the indices
				i++;
				k++;
			}
			else if (expression.charAt(i) == '%')
			{
				i++;

				//a trailing % matches the rest of the value
				if (i == expression.length())
				{
					result.setTriValue(ExpressionValue.TRUE);		//found match
					return result;
				}

				//the % and the rest of the expression must match the rest of the value, trying every split
				Pattern rest = Pattern.compile(".*" + likeToRegex(expression, i, escape_c), Pattern.DOTALL);
				result.setTriValue(rest.matcher(patternValue.substring(k)).matches() ? ExpressionValue.TRUE : ExpressionValue.FALSE);
				return result;
			}
			else if (escapePresent && (expression.charAt(i) == escape_c.charValue()))
			{
				//we expect the escaped character to be the same as in patternValue
				i++;
				if ((k < patternValue.length()) && (expression.charAt(i) == patternValue.charAt(k)))
				{
					//advance
					i++;
					k++;
				}
				else
				{
					result.setTriValue(ExpressionValue.FALSE);		//pattern cannot be matched
					return result;
				}
			}
			else
			{
				result.setTriValue(ExpressionValue.FALSE);		//not found, result is false
				return result;
			}
		} 

		//a match only when the whole value is used up, so 'SU' does not match "SUN"
		result.setTriValue(k == patternValue.length() ? ExpressionValue.TRUE : ExpressionValue.FALSE);
		return result;
	}
	
	/**
	 * Turns the LIKE expression from index i on into a regular expression, '%' to any run and
	 * '_' to one character; an escaped character and all other characters are literal.
	 */
	private String likeToRegex(String expression, int i, Character escape_c)
	{
		StringBuffer regex = new StringBuffer();
		for (; i < expression.length(); i++)
		{
			char c = expression.charAt(i);
			if ((escape_c != null) && (c == escape_c.charValue()) && (i + 1 < expression.length()))
			{
				c = expression.charAt(++i);
			}
			else if (c == '%')
			{
				regex.append(".*");
				continue;
			}
			else if (c == '_')
			{
				regex.append('.');
				continue;
			}
			if (!Character.isLetterOrDigit(c))
			{
				regex.append('\\');
			}
			regex.append(c);
		}
		return regex.toString();
	}

	/**
	 * Splits the list on commas and applies "=" to each entry, returning at the first TRUE.
	 * UNKNOWN results are folded into FALSE.
	 */
	private ExpressionValue inOperator(String operand1, String operand2)
	{
		//the second operator is a collection of values separated by commas
		//check if first operand (property) matches any of them.
		ExpressionValue result =  new ExpressionValue();

		StringTokenizer st = new StringTokenizer(operand2, ",");

		while (st.hasMoreTokens())
		{
			String value = String.valueOf(st.nextToken());

			//for every value do "=", if any result is TRUE return result
			result = equalOperator(operand1, value);

			if (result.getTriValue() == ExpressionValue.TRUE)
			{
				//break and return result
				return result;
			}
		}
		
		//we did not get any that was equal, so false
		result.setTriValue(ExpressionValue.FALSE);
		return result;
	}
	
	/**
	 * Compares the property's text with TRUE, FALSE or NULL in upper or all lower case only. A
	 * property that is not found reads as "null", so it IS NULL.
	 */
	private ExpressionValue isOperator(String operand1, String operand2)
	{
		//check if the operand 1 value (property), is equal to operand2 value (TRUE, FALSE, NULL)
		ExpressionValue result =  new ExpressionValue();
		String value = String.valueOf(getProperty(operand1));

		//if operand2 is TRUE, true, then its value should be true
		//if operand2 is FALSE, false, then its value should be false
		//if operand2 is NULL, null, then its value should be NULL
		if (((operand2.equals("TRUE")) || (operand2.equals("true"))) &&
		    ((value.equals("TRUE")) || (value.equals("true"))))
		{
			result.setTriValue(ExpressionValue.TRUE);
		}
		else if (((operand2.equals("FALSE")) || (operand2.equals("false"))) &&
		    ((value.equals("FALSE")) || (value.equals("false"))))
		{
			result.setTriValue(ExpressionValue.TRUE);
		}
		else if (((operand2.equals("NULL")) || (operand2.equals("null"))) &&
		    ((value.equals("NULL")) || (value.equals("null"))))
		{
			result.setTriValue(ExpressionValue.TRUE);
		}
		else
		{
			result.setTriValue(ExpressionValue.FALSE);
		}
		
		return result;
	}

	/**
	 * Either operand may be a number literal or a property name; if neither is numeric, the first
	 * is looked up and the second is parsed as-is.
	 */
	private ExpressionValue multiplicationOperator(String operand1, String operand2)
	{
		ExpressionValue result =  new ExpressionValue();
		double opvalue = 0;

		//at this point operands are number or identifier, so first check for identifier
		//if it is identifier, then from messageHeader extract the value, perfom operation
		//else if both numbers, perform operation, set numValue of result with the final number
		//set valueType to NUM
		if ((ValidateQuery.numberCheck(operand1)) && (ValidateQuery.numberCheck(operand2)))
		{
			opvalue = Double.valueOf(operand1).doubleValue() * Double.valueOf(operand2).doubleValue();
		}
		else if ((ValidateQuery.numberCheck(operand1)))
		{
			//get the value of the second identifier
			String op2 = getProperty(operand2);
			opvalue = Double.valueOf(operand1).doubleValue() * Double.valueOf(op2).doubleValue();
		}
		else
		{
			//get the value of the first identifier
			String op1 = getProperty(operand1);
			opvalue = Double.valueOf(op1).doubleValue() * Double.valueOf(operand2).doubleValue();
		}

		//set value of result object as evaluation of operand's contents
		result.setNumValue(opvalue);

		//and its valueType to NUM (done in above step itself)
		return result;
	}

	private ExpressionValue divisionOperator(String operand1, String operand2)
	{
		ExpressionValue result =  new ExpressionValue();
		double opvalue = 0;

		//at this point operands are number or identifier, so first check for identifier
		//if it is identifier, then from messageHeader extract the value, perfom operation
		//else if both numbers, perform operation, 
		//set numValue of result with the final number, set valueType to NUM
		if ((ValidateQuery.numberCheck(operand1)) && (ValidateQuery.numberCheck(operand2)))
		{
			// Double division never throws; dividing by zero yields infinity or NaN.
			opvalue = Double.valueOf(operand1).doubleValue() / Double.valueOf(operand2).doubleValue();
		}
		else if ((ValidateQuery.numberCheck(operand1)))
		{
			//get the value of the second identifier
			String op2 = getProperty(operand2);
			opvalue = Double.valueOf(operand1).doubleValue() / Double.valueOf(op2).doubleValue();
		}
		else
		{
			//get the value of the first identifier
			String op1 = getProperty(operand1);
			opvalue = Double.valueOf(op1).doubleValue() / Double.valueOf(operand2).doubleValue();
		}

		//set value of result object as evaluation of operand's contents
		result.setNumValue(opvalue);

		//and its valueType to NUM (done in above step itself)
		return result;
	}

	private ExpressionValue additionOperator(String operand1, String operand2)
	{
		ExpressionValue result =  new ExpressionValue();
		double opvalue = 0;

		//at this point operands are number or identifier, so first check for identifier
		//if it is identifier, then from messageHeader extract the value, perfom operation
		//else if both numbers, perform operation, set numValue of result with the final number
		//set valueType to NUM
		if ((ValidateQuery.numberCheck(operand1)) && (ValidateQuery.numberCheck(operand2)))
		{
			opvalue = Double.valueOf(operand1).doubleValue() + Double.valueOf(operand2).doubleValue();
		}
		else if ((ValidateQuery.numberCheck(operand1)))
		{
			//get the value of the second identifier
			String op2 = getProperty(operand2);
			opvalue = Double.valueOf(operand1).doubleValue() + Double.valueOf(op2).doubleValue();
		}
		else
		{
			//get the value of the first identifier
			String op1 = getProperty(operand1);
			opvalue = Double.valueOf(op1).doubleValue() + Double.valueOf(operand2).doubleValue();
		}

		//set value of result object as evaluation of operand's contents
		result.setNumValue(opvalue);

		//and its valueType to NUM (done in above step itself)
		return result;
	}

	private ExpressionValue subtractionOperator(String operand1, String operand2)
	{
		ExpressionValue result =  new ExpressionValue();
		double opvalue = 0;

		//at this point operands are number or identifier, so first check for identifier
		//if it is identifier, then from messageHeader extract the value, perfom operation
		//else if both numbers, perform operation, set numValue of result with the final number
		//set valueType to NUM
		if ((ValidateQuery.numberCheck(operand1)) && (ValidateQuery.numberCheck(operand2)))
		{
			opvalue = Double.valueOf(operand1).doubleValue() - Double.valueOf(operand2).doubleValue();
		}
		else if ((ValidateQuery.numberCheck(operand1)))
		{
			//get the value of the second identifier
			String op2 = getProperty(operand2);
			opvalue = Double.valueOf(operand1).doubleValue() - Double.valueOf(op2).doubleValue();
		}
		else
		{
			//get the value of the first identifier
			String op1 = getProperty(operand1);
			opvalue = Double.valueOf(op1).doubleValue() - Double.valueOf(operand2).doubleValue();
		}

		//set value of result object as evaluation of operand's contents
		result.setNumValue(opvalue);

		//and its valueType to NUM (done in above step itself)
		return result;
	}

	private ExpressionValue greaterThanOperator(String operand1, String operand2)
	{
		//perform > operation on 2 operands. Check if they are identifiers, e.g. propertyID then put it op1 or op2
		ExpressionValue result =  new ExpressionValue();

		if ((ValidateQuery.numberCheck(operand1)) && (ValidateQuery.numberCheck(operand2)))
		{
			if (Double.valueOf(operand1).doubleValue() > Double.valueOf(operand2).doubleValue())
			{
				result.setTriValue(ExpressionValue.TRUE);
			}
			else
			{
				result.setTriValue(ExpressionValue.FALSE);
			}
		}
		else if ((ValidateQuery.numberCheck(operand1)))
		{
			//get the value of the second identifier
			String op2 = String.valueOf(getProperty(operand2));

			if (op2.equals("null"))
			{
				result.setTriValue(ExpressionValue.UNKNOWN);
			}
			else if (Double.valueOf(operand1).doubleValue() > Double.valueOf(op2).doubleValue())
			{
				result.setTriValue(ExpressionValue.TRUE);
			}
			else
			{
				result.setTriValue(ExpressionValue.FALSE);
			}
		}
		else
		{
			//get the value of the first identifier
			String op1 = String.valueOf(getProperty(operand1));

			if (op1.equals("null"))
			{
				result.setTriValue(ExpressionValue.UNKNOWN);
			}
			else if (Double.valueOf(op1).doubleValue() > Double.valueOf(operand2).doubleValue())
			{
				result.setTriValue(ExpressionValue.TRUE);
			}
			else
			{
				result.setTriValue(ExpressionValue.FALSE);
			}
		}

		return result;
	}

	private ExpressionValue lessThanOperator(String operand1, String operand2)
	{
		//perform < operation on 2 operands. Check if they are identifiers, e.g. propertyID then put it op1 or op2
		ExpressionValue result =  new ExpressionValue();

		if ((ValidateQuery.numberCheck(operand1)) && (ValidateQuery.numberCheck(operand2)))
		{
			if (Double.valueOf(operand1).doubleValue() < Double.valueOf(operand2).doubleValue())
			{
				result.setTriValue(ExpressionValue.TRUE);
			}
			else
			{
				result.setTriValue(ExpressionValue.FALSE);
			}
		}
		else if ((ValidateQuery.numberCheck(operand1)))
		{
			//get the value of the second identifier
			String op2 = String.valueOf(getProperty(operand2));

			if (op2.equals("null"))
			{
				result.setTriValue(ExpressionValue.UNKNOWN);
			}
			else if (Double.valueOf(operand1).doubleValue() < Double.valueOf(op2).doubleValue())
			{
				result.setTriValue(ExpressionValue.TRUE);
			}
			else
			{
				result.setTriValue(ExpressionValue.FALSE);
			}
		}
		else
		{
			//get the value of the first identifier
			String op1 = String.valueOf(getProperty(operand1));

			if (op1.equals("null"))
			{
				result.setTriValue(ExpressionValue.UNKNOWN);
			}
			else if (Double.valueOf(op1).doubleValue() < Double.valueOf(operand2).doubleValue())
			{
				result.setTriValue(ExpressionValue.TRUE);
			}
			else
			{
				result.setTriValue(ExpressionValue.FALSE);
			}
		}

		return result;
	}

	private ExpressionValue greaterThanEqualOperator(String operand1, String operand2)
	{
		//perform >= operation on 2 operands. Check if they are identifiers, e.g. propertyID then put it op1 or op2
		ExpressionValue result =  new ExpressionValue();

		if ((ValidateQuery.numberCheck(operand1)) && (ValidateQuery.numberCheck(operand2)))
		{
			if (Double.valueOf(operand1).doubleValue() >= Double.valueOf(operand2).doubleValue())
			{
				result.setTriValue(ExpressionValue.TRUE);
			}
			else
			{
				result.setTriValue(ExpressionValue.FALSE);
			}
		}
		else if ((ValidateQuery.numberCheck(operand1)))
		{
			//get the value of the second identifier
			String op2 = String.valueOf(getProperty(operand2));

			if (op2.equals("null"))
			{
				result.setTriValue(ExpressionValue.UNKNOWN);
			}
			else if (Double.valueOf(operand1).doubleValue() >= Double.valueOf(op2).doubleValue())
			{
				result.setTriValue(ExpressionValue.TRUE);
			}
			else
			{
				result.setTriValue(ExpressionValue.FALSE);
			}
		}
		else
		{
			//get the value of the first identifier
			String op1 = String.valueOf(getProperty(operand1));

			if (op1.equals("null"))
			{
				result.setTriValue(ExpressionValue.UNKNOWN);
			}
			else if (Double.valueOf(op1).doubleValue() >= Double.valueOf(operand2).doubleValue())
			{
				result.setTriValue(ExpressionValue.TRUE);
			}
			else
			{
				result.setTriValue(ExpressionValue.FALSE);
			}
		}

		return result;
	}

	private ExpressionValue lessThanEqualOperator(String operand1, String operand2)
	{
		//perform <= operation on 2 operands. Check if they are identifiers, e.g. propertyID then put it op1 or op2
		ExpressionValue result =  new ExpressionValue();

		if ((ValidateQuery.numberCheck(operand1)) && (ValidateQuery.numberCheck(operand2)))
		{
			if (Double.valueOf(operand1).doubleValue() <= Double.valueOf(operand2).doubleValue())
			{
				result.setTriValue(ExpressionValue.TRUE);
			}
			else
			{
				result.setTriValue(ExpressionValue.FALSE);
			}
		}
		else if ((ValidateQuery.numberCheck(operand1)))
		{
			//get the value of the second identifier
			String op2 = String.valueOf(getProperty(operand2));

			if (op2.equals("null"))
			{
				result.setTriValue(ExpressionValue.UNKNOWN);
			}
			else if (Double.valueOf(operand1).doubleValue() <= Double.valueOf(op2).doubleValue())
			{
				result.setTriValue(ExpressionValue.TRUE);
			}
			else
			{
				result.setTriValue(ExpressionValue.FALSE);
			}
		}
		else
		{
			//get the value of the first identifier
			String op1 = String.valueOf(getProperty(operand1));

			if (op1.equals("null"))
			{
				result.setTriValue(ExpressionValue.UNKNOWN);
			}
			else if (Double.valueOf(op1).doubleValue() <= Double.valueOf(operand2).doubleValue())
			{
				result.setTriValue(ExpressionValue.TRUE);
			}
			else
			{
				result.setTriValue(ExpressionValue.FALSE);
			}
		}

		return result;
	}

	/**
	 * A quoted literal on either side gives a string comparison against the other side's property
	 * value; otherwise a numeric comparison. A property whose text is "null" makes the result
	 * UNKNOWN.
	 */
	private ExpressionValue equalOperator(String operand1, String operand2)
	{
		//perform = operation on 2 operands. Check if they are identifiers, e.g. propertyID then put it op1 or op2
		//check if they are numbers
		ExpressionValue result =  new ExpressionValue();

		if ((ValidateQuery.stringCheck(operand1)) || (ValidateQuery.stringCheck(operand2)))
		{
			//either of them is a string, so compare
			if ((ValidateQuery.stringCheck(operand1)))
			{
				String op2 = String.valueOf(getProperty(operand2));

				if (op2.equals("null"))
				{
					result.setTriValue(ExpressionValue.UNKNOWN);
				}
				else if ((getString(operand1).equals(op2)))
				{
					result.setTriValue(ExpressionValue.TRUE);
				}
				else
				{
					result.setTriValue(ExpressionValue.FALSE);
				}
			}
			else //the second operand is string
			{
				String op1 = String.valueOf(getProperty(operand1));

				if (op1.equals("null"))
				{
					result.setTriValue(ExpressionValue.UNKNOWN);
				}
				else if ((getString(operand2).equals(op1)))
				{
					result.setTriValue(ExpressionValue.TRUE);
				}
				else
				{
					result.setTriValue(ExpressionValue.FALSE);
				}
			}
		}
		else if ((ValidateQuery.numberCheck(operand1)))
		{
			// an arithmetic result on the other side is already a number, e.g. "6000.0"
			String op2 = ValidateQuery.numberCheck(operand2) ? operand2 : String.valueOf(getProperty(operand2));

			if (op2.equals("null"))
			{
				result.setTriValue(ExpressionValue.UNKNOWN);
			}
			else if ((Double.valueOf(operand1).doubleValue() == Double.valueOf(op2).doubleValue()))
			{
				result.setTriValue(ExpressionValue.TRUE);
			}
			else
			{
				result.setTriValue(ExpressionValue.FALSE);
			}
		}
		else //the second operand is number
		{
			String op1 = String.valueOf(getProperty(operand1));

			if (op1.equals("null"))
			{
				result.setTriValue(ExpressionValue.UNKNOWN);
			}
			else if ((Double.valueOf(operand2).doubleValue() == Double.valueOf(op1).doubleValue()))
			{
				result.setTriValue(ExpressionValue.TRUE);
			}
			else
			{
				result.setTriValue(ExpressionValue.FALSE);
			}
		}

		return result;
	}

	/**
	 * Mirrors equalOperator with the comparison negated; a "null" property text still gives
	 * UNKNOWN, not TRUE.
	 */
	private ExpressionValue notEqualOperator(String operand1, String operand2)
	{
		//perform <> operation on 2 operands. Check if they are identifiers, e.g. propertyID then put it op1 or op2
		//check if they are numbers
		ExpressionValue result =  new ExpressionValue();

		if ((ValidateQuery.stringCheck(operand1)) || (ValidateQuery.stringCheck(operand2)))
		{
			//either of them is a string, so compare
			if ((ValidateQuery.stringCheck(operand1)))
			{
				String op2 = String.valueOf(getProperty(operand2));

				if (op2.equals("null"))
				{
					result.setTriValue(ExpressionValue.UNKNOWN);
				}
				else if ((!getString(operand1).equals(op2)))
				{
					result.setTriValue(ExpressionValue.TRUE);
				}
				else
				{
					result.setTriValue(ExpressionValue.FALSE);
				}
			}
			else //the second operand is string
			{
				String op1 = String.valueOf(getProperty(operand1));

				if (op1.equals("null"))
				{
					result.setTriValue(ExpressionValue.UNKNOWN);
				}
				else if ((!getString(operand2).equals(op1)))
				{
					result.setTriValue(ExpressionValue.TRUE);
				}
				else
				{
					result.setTriValue(ExpressionValue.FALSE);
				}
			}
		}
		else if ((ValidateQuery.numberCheck(operand1)))
		{
			// an arithmetic result on the other side is already a number, e.g. "6000.0"
			String op2 = ValidateQuery.numberCheck(operand2) ? operand2 : String.valueOf(getProperty(operand2));

			if (op2.equals("null"))
			{
				result.setTriValue(ExpressionValue.UNKNOWN);
			}
			else if ((Double.valueOf(operand1).doubleValue() != Double.valueOf(op2).doubleValue()))
			{
				result.setTriValue(ExpressionValue.TRUE);
			}
			else
			{
				result.setTriValue(ExpressionValue.FALSE);
			}
		}
		else //the second operand is number
		{
			String op1 = String.valueOf(getProperty(operand1));

			if (op1.equals("null"))
			{
				result.setTriValue(ExpressionValue.UNKNOWN);
			}
			else if ((Double.valueOf(operand2).doubleValue() != Double.valueOf(op1).doubleValue()))
			{
				result.setTriValue(ExpressionValue.TRUE);
			}
			else
			{
				result.setTriValue(ExpressionValue.FALSE);
			}
		}

		return result;
	}

	/**
	 * Drops the first and last characters, so "'abc'" becomes "abc". A string shorter than two
	 * characters throws.
	 */
	private String getString(String operand1)
	{
		//strip the leading and the trailing quotes and return the string
		StringBuffer buffer = new StringBuffer();
		buffer.append(operand1.toCharArray(), 1, operand1.length()-2);
		return buffer.toString();
	}

	/**
	 * Resolves a header name or user property to its text. Unset delivery mode and priority,
	 * stored as -1, become 2 and 4. An unknown name returns null. A present property with a null
	 * value returns an empty string.
	 */
	private String getProperty(String propertyID)
	{
		String propertyValue = null;

		if (propertyID.equals("JMSDeliveryMode"))
		{
			if (_message.getJMSDeliveryMode() == -1)
			{
				propertyValue = String.valueOf(2);		//default value
			}
			else
			{
				propertyValue = String.valueOf(_message.getJMSDeliveryMode());
			}
		}
		else if (propertyID.equals("JMSPriority"))
		{
			if (_message.getJMSPriority() == -1)
			{
				propertyValue = String.valueOf(XSTPData.DEFAULT_DATA_PRIORITY);		//default value
			}
			else
			{
				propertyValue = String.valueOf(_message.getJMSPriority());
			}
		}
		else if (propertyID.equals("JMSMessageID"))
		{
			propertyValue = _message.getJMSMessageID();
		}
		else if (propertyID.equals("JMSTimestamp"))
		{
			propertyValue = String.valueOf(_message.getJMSTimestamp());
		}
		else if (propertyID.equals("JMSCorrelationID"))
		{
			// String.valueOf turns a null correlation ID into the text "null", which the equality
			// checks then treat as UNKNOWN.
			propertyValue = String.valueOf(_message.getJMSCorrelationID());
		}
		else if (propertyID.equals("JMSType"))
		{
			propertyValue = _message.getJMSType();
		}
		else if (_message.propertyExists(propertyID))
		{
			if (_message.getProperty(propertyID) == null)
			{
				propertyValue = new String();
			}
			else
			{
				try {
					// The class is found by name at run time, so this code compiles without that
					// class. Any reflective failure falls back to the raw stored value.
					Class class_messageImpl = Class.forName("org.pelrenor.jms.message.MessageImpl");

					//use class_messageImpl
					Class parameterTypes[] = new Class[1];
					parameterTypes[0] = (stringClass == null ? (stringClass = loadClass("java.lang.String")) : stringClass);

					Method m = class_messageImpl.getMethod("descapeTags", parameterTypes);
					Object[] arguments = new Object[1];
					arguments[0] = _message.getProperty(propertyID);

					// The null target means descapeTags must be static.
					Object output = m.invoke(null, arguments);

					propertyValue = String.valueOf(output);
				} catch (Exception e) {
					//fall back to the raw property value
					propertyValue = _message.getProperty(propertyID);
				}
			}
		}

		return propertyValue;
	}

    /**
     * Turns a missing class into an Error, so callers need not handle a checked exception.
     */
    static Class loadClass(String s)
    {
        try
        {
            return Class.forName(s);
        } catch(ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

}
