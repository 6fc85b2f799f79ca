package org.pelrenor.xstp.message;

import org.xml.sax.SAXException;

/**
 * Signals an end of message read.
 */
public class EOMException extends SAXException {

	/**
	 * Each constructor hands its arguments to SAXException, so a wrapped cause stays reachable
	 * through the SAX exception chain.
	 */
	public EOMException(Exception e) {super(e);}
	public EOMException(String msg) {super(msg);}
	public EOMException(String msg, Exception e) {super(msg, e);}

	/**
	 * The stack trace is not needed for this exception, as it is only used as a signal, so it is not filled in.
	 */
	public final Throwable fillInStackTrace() {return this;}

}
