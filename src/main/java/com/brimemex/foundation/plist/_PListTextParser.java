package com.brimemex.foundation.plist;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.Normalizer;

public abstract class _PListTextParser extends _PListParser {

	protected static final String NULL = "NULL";

	private boolean _indents;

	/**
	 * Creates a new _PListTextParser instance.
	 * 
	 * @param indents
	 *            Indicates if multi-line output is produced for data.
	 */
	public _PListTextParser(boolean indents) {
		// Indents decide both tabs and newlines in the output.
		super();
		_indents = indents;
	}

	/**
	 * Appends the indentation to a StringBuffer. Using depth * 1 tab.
	 * 
	 * @param buffer
	 *            StringBuffer to append.
	 * @param indentDepth
	 *            Number of tabs.
	 */
	protected void _appendIndentationToStringBuffer(StringBuffer buffer, int indentDepth) {
		if (_indents) {
			// A depth of 0 or less appends nothing; when indents are off, nothing is appended at
			// any depth.
			for (int i = 0; i < indentDepth; i++)
				buffer.append('\t');
		}
	}

	/**
	 * Appends a newline char to a StringBuffer.
	 * 
	 * @param buffer
	 *            StringBuffer to append.
	 * @param indentDepth
	 *            Unused.
	 */
	protected void _appendNewLineToStringBuffer(StringBuffer buffer, int indentDepth) {
		if (_indents) {
			buffer.append('\n');
		}
	}

	/**
	 * Parses a string to create a propertyList.
	 * 
	 * @param s
	 *            The string.
	 * @param normalizeWithForm
	 *            The normalization form.
	 * @return The descendent property list of NSDictionary, NSArray, NSData,
	 *         NSTimestamp, Integer, etc. objects.
	 */
	public abstract Object propertyListFromString(String s, Normalizer.Form normalizeWithForm);

	/**
	 * Generates a String from a propertyList.
	 * 
	 * @param plist
	 *            The property list to process.
	 */
	public abstract String stringFromPropertyList(Object plist, boolean allowNonAsciiPeriodKey);

	public void writePropertyListToStream(Object plist, OutputStream stream) throws IOException {
		// Text output defaults to UTF-8.
		writePropertyListToStream(plist, "UTF-8", stream);
	}

	/**
	 * Generates a propertyList to a stream.
	 * 
	 * @param plist
	 *            The property list to process.
	 * @param encoding
	 *            Name of the character set encoding.
	 * @param stream
	 *            The output stream.
	 */
	public abstract void writePropertyListToStream(Object plist, String encoding, OutputStream stream) throws IOException;

	/**
	 * Parses the byte sequence in a stream to create a property list.
	 * 
	 * @param stream
	 *            The stream.
	 * @param normalizeWithForm
	 *            The normalization form.
	 * @return The descendant property list of NSDictionary, NSArray, NSData,
	 *         NSTimestamp, Integer, etc. objects.
	 */
	public Object propertyListWithStream(InputStream stream, Normalizer.Form normalizeWithForm) {
		// Input without a named encoding is read as UTF-8.
		return propertyListWithStream(stream, "UTF-8", normalizeWithForm);
	}

	public abstract Object propertyListWithStream(InputStream stream, String encoding, Normalizer.Form normalizeWithForm);

}
