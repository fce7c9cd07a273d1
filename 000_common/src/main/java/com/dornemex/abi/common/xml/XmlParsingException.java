/*
 * Checked exception for XML text that cannot be parsed into a document with a root element.
 */
package com.dornemex.abi.common.xml;

/**
 * The XML text could not be read as a document.
 */
public class XmlParsingException extends Exception {

    /**
     * Fixed serial id, so serialized instances stay compatible while the class is unchanged.
     */
    private static final long serialVersionUID = -4410713046917734826L;

    public XmlParsingException(String message) {
        super(message);
    }

    public XmlParsingException(Throwable cause) {
        super(cause);
    }

    public XmlParsingException(String message, Throwable cause) {
        super(message, cause);
    }
}
