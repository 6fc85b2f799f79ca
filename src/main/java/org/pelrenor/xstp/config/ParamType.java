/*
 * Registry of parameter type constants. Each static instance, built at class load, takes the next
 * index from 0, joins a doubly linked chain and is stored in a table keyed by its name. Lookup by
 * name reads the table directly; lookup by index scans the table.
 */
package org.pelrenor.xstp.config;

import java.util.Enumeration;
import java.util.Hashtable;

public final class ParamType{
	/**
	 * Declared before the constants because static initialisers run in text order and each
	 * constructor call uses these fields.
	 */
	private static int _nextIndex=0;
	private static ParamType _first=null;
	private static ParamType _last=null;
	private static Hashtable _hash=new Hashtable();
	
	/**
	 * Declaration order sets each index: UNKNOWN gets 0, BOOLEAN 1, and so on up to STRING at 9.
	 */
	public static final ParamType UNKNOWN=new ParamType("");
	public static final ParamType BOOLEAN=new ParamType("boolean");
	public static final ParamType BYTE=new ParamType("byte");
	public static final ParamType CHAR=new ParamType("char");
	public static final ParamType SHORT=new ParamType("short");
	public static final ParamType INT=new ParamType("int");
	public static final ParamType LONG=new ParamType("long");
	public static final ParamType FLOAT=new ParamType("float");
	public static final ParamType DOUBLE=new ParamType("double");
	public static final ParamType STRING=new ParamType("string");

	private final String _typeName;
	private final int _intValue;

	private ParamType _prev=null;
	private ParamType _next=null;

	private ParamType(String name){
		_typeName=name;
		_intValue=_nextIndex++;
		if(_first==null){
			_first=this;
			_last=this;
			_prev=null;
		}else{
			_prev=_last;
			_last._next=this;
			_last=this;
		}
		_next=null;
		_hash.put(name,this);
	}

	public final int toInt(){return _intValue;}

	public final String toString(){return _typeName;}
	
	/**
	 * Equals the number of constants created, since each constructor call increments the counter
	 * once.
	 */
	public static final int getNumLevels(){return _nextIndex;}
	
	public static final ParamType getFirst(){return _first;}
	
	public static final ParamType getLast(){return _last;}
	
	public static final Enumeration elements(){return _hash.elements();}
	
	public static final ParamType forName(String name){
		return (ParamType)_hash.get(name);
	}

	public static final ParamType get(int val){
		ParamType t;
		for(Enumeration e=_hash.elements(); e.hasMoreElements(); ){
			t=(ParamType)e.nextElement();
			if(t.toInt()==val) return t;
		}
		return null;
	}
}
