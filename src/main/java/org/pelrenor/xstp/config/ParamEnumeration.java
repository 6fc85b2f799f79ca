/*
 * Base for enumerated constants that each pair a Param with an int code and link to the previous
 * constant; name, value and type come from the wrapped Param.
 */
package org.pelrenor.xstp.config;

public abstract class ParamEnumeration{
	private final Param _param;
	private final int _intValue;
	private ParamEnumeration _prev=null;
	private ParamEnumeration _next=null;

	protected ParamEnumeration(Param p, int value,
			ParamEnumeration first, ParamEnumeration prev){
		_param=p;
		_intValue=value;
		// A null first marks the chain head; otherwise prev must be non-null, and it gets this as
		// its next.
		if(first==null) _prev=null;
		else {
			_prev=prev;
			prev._next=this;
		}
		_next=null;
	}

	public final int toInt(){return _intValue;}

	public final Param toParam(){return _param;}

	public final String toString(){return getName();}

	public final String getName(){return toParam().getName();}

	public final String getValue(){return toParam().getValue();}

	public final ParamType getType(){return toParam().getType();}
}
