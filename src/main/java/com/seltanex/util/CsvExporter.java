/*
 * Turns a two-dimensional string array into delimited text and writes it to a file, one row per
 * line. The setters store the separator, quote character, quote-all flag, line ending and charset
 * in instance fields. export reads those fields through buildLine, which runs each cell through
 * format and then needsEscpaing before joining the cells. Settings must therefore be made before
 * export is called.
 */
package com.seltanex.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class CsvExporter {

	public static final String UNIX_LINE_ENDING = "\n";
	public static final String WINDOWS_LINE_ENDING = "\r\n";
	public static final char DEFAULT_SEPARATOR = ',';
	public static final char EMPTY_QUOTE = ' ';
	public static final char DEFAULT_QUOTE = '"';
	public static final Charset DEFAULT_CHAR_SET = StandardCharsets.UTF_8;

	private boolean useUnixLineEnding = false;
	private char separator = DEFAULT_SEPARATOR;
	private char quote = DEFAULT_QUOTE;
	private boolean quoteAllText = true;
	private Charset charSet = DEFAULT_CHAR_SET; 

	public final void useUnixLineEnding(boolean value) {
		this.useUnixLineEnding = value;
	}

	public final boolean useUnixLineEnding() {
		return this.useUnixLineEnding;
	}

	public final void useWindowsLineEnding(boolean value) {
		this.useUnixLineEnding = !value;
	}

	public final boolean useWindowsLineEnding() {
		return !this.useUnixLineEnding;
	}

	public final String getLineEnding() {
		if(this.useUnixLineEnding) {
			return UNIX_LINE_ENDING;
		}
		else {
			return WINDOWS_LINE_ENDING;
		}
	}

	public final char getSeparator() {
		return this.separator;
	}

	public final void setSeparator(char separator) {
		this.separator = separator;
	}

	public final char getEscapeQuote() {
		return this.quote;
	}

	public final void setEscapeQuote(char quote) {
		this.quote = quote;
	}

	public final boolean quoteAllText() {
		return this.quoteAllText;
	}

	public final void quoteAllText(boolean value) {
		this.quoteAllText = value;
		// Turning quote-all on while the quote is EMPTY_QUOTE swaps in DEFAULT_QUOTE.
		if(this.quoteAllText && this.quote == EMPTY_QUOTE) {
			this.quote = DEFAULT_QUOTE;
		}
	}

	public final Charset getCharSet() {
		return this.charSet;
	}

	public final void setCharSet(Charset charSet) {
		this.charSet = charSet;
	}

	public final void export(File output, String[][] data) throws IOException {
		// Any existing file is removed first; if Files.delete fails it throws IOException and
		// nothing is written.
		if(output.exists()) {
			Files.delete(output.toPath());
		}

		// The writer encodes with the configured charset and is closed by try-with-resources even
		// if a row fails; an empty data array yields an empty file.
		try(Writer writer = new OutputStreamWriter(new FileOutputStream(output), this.charSet)) {
			for(String[] row: data) {
				String line = buildLine(row);
				writer.append(line);
			}

			writer.flush();
		}
	}

	/**
	 * Null becomes an empty cell, and every double quote is doubled, so a"b becomes a""b; this
	 * checks for a literal double quote whatever quote char is configured.
	 */
	private String format(String value) {
		if(value == null) {
			return "";
		}

		if(value.contains("\"")) {
			return value.replace("\"", "\"\"");
		}

		return value;
	}

	/**
	 * Runs on the already formatted cell and asks for quoting if it holds a double quote, CR, LF
	 * or the current separator.
	 */
	private boolean needsEscpaing(String value) {
		return value.contains("\"") ||
			value.contains("\r") ||
			value.contains("\n") ||
			value.contains(Character.toString(getSeparator()));
	}

	private String buildLine(String[] columns) {
		boolean first = true;
		StringBuilder builder = new StringBuilder(columns.length);

		for(String column: columns) {
			String data = format(column);

			if(!first) {
				builder.append(this.separator);
			}

			boolean shouldEscape = needsEscpaing(data);
			// A cell is left bare only when it needs no escaping, quote-all is off and the quote
			// is EMPTY_QUOTE. With any other quote char every cell is wrapped. With defaults,
			// cells a and b,c give "a","b,c" followed by CRLF.
			if(!shouldEscape && !this.quoteAllText && this.quote == EMPTY_QUOTE) {
				builder.append(data);
			}
			else if(this.quote == EMPTY_QUOTE) {
				builder.append("\"")
					.append(data)
					.append("\"");
			}
			else {
				builder.append(this.quote)
					.append(data)
					.append(this.quote);
			}

			first = false;
		}

		// Every row gets the line ending, so the file also ends with one.
		builder.append(getLineEnding());

		return builder.toString();
	}
}
