/*
 * Decides the charset of a byte stream that arrives in chunks, by running ICU's CharsetDetector
 * over the bytes buffered so far. Init sets the observer. DoIt appends each chunk and tries a
 * decision once enough bytes are in, or once the caller says no more will come, and DataEnd makes
 * a last try. The _notified flag is shared by all of these, so the observer hears at most one name
 * and later calls return early. getProbableCharsets can be called at any time to get ICU's ranked
 * candidates.
 */
package com.dornemex.abi.data.util.jchardet;

import com.ibm.icu.text.CharsetDetector;
import com.ibm.icu.text.CharsetMatch;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Charset detector fed chunk by chunk. The bytes are judged by ICU's CharsetDetector; once a
 * charset is found with enough confidence the observer is notified, at most once.
 */
public class nsDetector {

	/** Bytes needed before DoIt tries to decide. */
	private static final int DECIDE_AFTER_BYTES = 8 * 1024;
	/** Bytes kept at most; later chunks are not needed for the decision. */
	private static final int MAX_BYTES = 64 * 1024;
	/** ICU confidence (0-100) taken as sure. */
	private static final int SURE_CONFIDENCE = 50;

	private nsICharsetDetectionObserver _observer;
	private final ByteArrayOutputStream _data = new ByteArrayOutputStream();
	private boolean _notified;

	public void Init(nsICharsetDetectionObserver observer) {
		_observer = observer;
	}

	/**
	 * True when the first len bytes are all 7-bit ASCII.
	 */
	public boolean isAscii(byte[] buf, int len) {
		for (int i = 0; i < len; i++) {
			// Tests the high bit of each byte; len must not exceed buf.length, or the loop throws
			// ArrayIndexOutOfBoundsException.
			if ((buf[i] & 0x80) != 0) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Feeds a chunk. Returns true when the charset has been decided and no more data is needed.
	 */
	public boolean DoIt(byte[] buf, int len, boolean oDontFeedMe) {
		if (_notified) {
			return true;
		}
		// Keeps only the first 64 KiB: with 60 KiB already buffered, an 8 KiB chunk adds just 4
		// KiB and the rest is dropped.
		int room = MAX_BYTES - _data.size();
		if (room > 0) {
			_data.write(buf, 0, Math.min(room, len));
		}
		if (oDontFeedMe || _data.size() >= DECIDE_AFTER_BYTES) {
			CharsetMatch match = best();
			if (match != null && match.getConfidence() >= SURE_CONFIDENCE) {
				notifyObserver(match.getName());
				return true;
			}
		}
		// Also returns true when the buffer is full but no charset reached 50, so the caller stops
		// feeding without the observer being told.
		return _data.size() >= MAX_BYTES;
	}

	/**
	 * Ends the data; notifies the observer if a charset is sure by now.
	 */
	public void DataEnd() {
		if (_notified || _data.size() == 0) {
			return;
		}
		CharsetMatch match = best();
		if (match != null && match.getConfidence() >= SURE_CONFIDENCE) {
			notifyObserver(match.getName());
		}
	}

	/**
	 * The charsets the data may be in, most probable first; empty when nothing was fed.
	 */
	public String[] getProbableCharsets() {
		if (_data.size() == 0) {
			return new String[0];
		}
		// Runs a new detector over the whole buffer on each call.
		CharsetDetector detector = new CharsetDetector();
		detector.setText(_data.toByteArray());
		CharsetMatch[] matches = detector.detectAll();
		List<String> names = new ArrayList<String>();
		if (matches != null) {
			for (CharsetMatch m : matches) {
				// Keeps only the first occurrence of each name, so the order stays most probable
				// first.
				if (!names.contains(m.getName())) {
					names.add(m.getName());
				}
			}
		}
		return names.toArray(new String[0]);
	}

	private CharsetMatch best() {
		CharsetDetector detector = new CharsetDetector();
		detector.setText(_data.toByteArray());
		return detector.detect();
	}

	private void notifyObserver(String charset) {
		// The flag is set before calling out, so DoIt and DataEnd return early from then on, even
		// if Notify throws.
		_notified = true;
		if (_observer != null) {
			_observer.Notify(charset);
		}
	}
}
