/*
 * Signals that SAX parsing stopped on purpose; it carries a fixed message and, optionally, a
 * cause.
 */
package com.dornemex.abi.data.exception.file.sax;

import org.xml.sax.SAXException;

/**
 * 中断SAX解析：读取到足够的行或线程被中断时抛出，调用者据此结束解析而不视为错误。
 */
public class InterruptedSAXException extends SAXException {

	private static final long serialVersionUID = 1L;

	public InterruptedSAXException() {
		super("SAX parsing interrupted");
	}

	/**
	 * Keeps the exception that led to the stop as the cause.
	 */
	public InterruptedSAXException(Exception e) {
		super("SAX parsing interrupted", e);
	}
}
