/*
 * Holds one evaluation result, either a truth value (false, true or unknown) or a number, tagged
 * by whichever setter ran last.
 */
package org.pelrenor.xstp.message.selector;

public class ExpressionValue
{
	static int FALSE  = 0;
	static int TRUE   = 1;
	static int UNKNOWN= 2;

	static int NUM	  = 4; 
	static int BOOL   = 5; 

	/**
	 * Stays 0 until a setter runs, matching neither NUM nor BOOL.
	 */
	int _valueType;
	int _value;			//holds true, false and unknown
	double _numValue;	//holds number only

	public void setTriValue(int value)
	{
		if (value == FALSE)
		{
			_value = FALSE;
		}
		else if (value == TRUE)
		{
			_value = TRUE;
		}
		else
		{
			// Any other input, such as 7, is stored as UNKNOWN.
			_value = UNKNOWN;
		}

		_valueType = BOOL;
	}

	public void setNumValue(double numValue)
	{
		_numValue = numValue;

		_valueType = NUM;
	}

	public int getTriValue()
	{
		return _value;
	}

	public double getNumValue()
	{
		return _numValue;
	}

	public int getValueType()
	{
		return _valueType;
	}
}
