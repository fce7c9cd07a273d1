/*
 * Callback through which nsDetector reports a detected charset name, at most once.
 */
package com.dornemex.abi.data.util.jchardet;

/**
 * Receives the charset once {@link nsDetector} is sure of it.
 */
public interface nsICharsetDetectionObserver {

	void Notify(String charset);
}
