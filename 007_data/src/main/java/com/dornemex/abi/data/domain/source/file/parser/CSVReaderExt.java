/*
 * Reads delimited text one record at a time, with a single character of lookahead. peek fills next
 * lazily and read consumes it; -2 marks an empty buffer, kept apart from EOF (-1). readNext works
 * as a small state machine. Outside quotes, separators split values and CR, LF or CRLF end the
 * record. Inside quotes, every character is literal until a closing quote that is not doubled.
 */
package com.dornemex.abi.data.domain.source.file.parser;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

/**
 * 按分隔符和文本限定符逐条读取文本文件（csv/txt）的记录。
 * 限定符括起的值可以含分隔符和换行，值中两个连续的限定符表示一个限定符；
 * 空行读作长度为0的数组。
 */
public class CSVReaderExt implements Closeable {

	private static final int EOF = -1;

	private final BufferedReader reader;

	private final char separator;

	private final char quoteChar;

	/** 预读的一个字符，-2表示没有预读 */
	private int next = -2;

	public CSVReaderExt(Reader reader, char separator, char quoteChar) {
		// Input is read one character at a time, so an unbuffered reader is wrapped once here.
		this.reader = reader instanceof BufferedReader ? (BufferedReader) reader : new BufferedReader(reader);
		this.separator = separator;
		this.quoteChar = quoteChar;
	}

	private int peek() throws IOException {
		if (next == -2) {
			next = reader.read();
		}
		return next;
	}

	private int read() throws IOException {
		int c = peek();
		next = -2;
		return c;
	}

	/**
	 * @return 是否还有未读的记录
	 */
	public boolean isHasNext() throws IOException {
		return peek() != EOF;
	}

	/**
	 * @return 下一条记录的各个值；已到文件末尾时返回null
	 */
	public String[] readNext() throws IOException {
		if (peek() == EOF) {
			return null;
		}
		List<String> values = new ArrayList<>();
		StringBuilder value = new StringBuilder();
		boolean inQuotes = false;
		boolean lineEmpty = true;
		while (true) {
			int c = read();
			// EOF ends the record even inside an open quote, returning what was read so far.
			if (c == EOF) {
				break;
			}
			if (inQuotes) {
				if (c == quoteChar) {
					// A doubled quote inside a quoted value yields one quote, so "a""b" reads as
					// a"b.
					if (peek() == quoteChar) {
						value.append(quoteChar);
						read();
					} else {
						inQuotes = false;
					}
				} else {
					value.append((char) c);
				}
				continue;
			}
			if (c == '\n' || c == '\r') {
				// CRLF is consumed as one line end, so it never produces an extra empty record.
				if (c == '\r' && peek() == '\n') {
					read();
				}
				break;
			}
			// This is set before the quote check, so a line holding only "" gives one empty value,
			// not an empty array.
			lineEmpty = false;
			if (c == separator) {
				values.add(value.toString());
				value.setLength(0);
			} else if (c == quoteChar && value.length() == 0) {
				inQuotes = true;
			} else {
				value.append((char) c);
			}
		}
		if (lineEmpty) {
			return new String[0];
		}
		values.add(value.toString());
		return values.toArray(new String[0]);
	}

	/**
	 * 跳过一条记录
	 *
	 * @return 跳过的是非空记录时为1，空行为0
	 */
	public int count() throws IOException {
		String[] record = readNext();
		// Both EOF (null) and an empty line count as 0.
		return record == null || record.length == 0 ? 0 : 1;
	}

	@Override
	public void close() throws IOException {
		reader.close();
	}
}
