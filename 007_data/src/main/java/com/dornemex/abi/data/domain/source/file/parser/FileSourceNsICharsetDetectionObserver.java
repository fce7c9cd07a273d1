/*
 * Holds the charset the detector last passed to Notify, so FileEncodingParser can ask after
 * detection whether one was reported and which it was.
 */
package com.dornemex.abi.data.domain.source.file.parser;

import com.dornemex.abi.data.util.jchardet.nsICharsetDetectionObserver;

public class FileSourceNsICharsetDetectionObserver implements nsICharsetDetectionObserver {
	private boolean found = false;
	private String encoding = null;

	@Override
	public void Notify(String charset) {
		this.encoding = charset;
		this.found = true;
	}

	public String getEncoding() {
		return this.encoding;
	}

	public boolean isFound() {
		return this.found;
	}
}
