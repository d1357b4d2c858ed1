package com.brimemex.foundation.plist.impl;

import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSData;
import com.brimemex.foundation.NSDictionary;
import com.brimemex.foundation.NSForwardException;
import com.brimemex.foundation.plist._PListTextParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.Normalizer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

/**
 * Reads and writes the old-style text property list: {@code { key = value; }}, {@code ( a, b )}, {@code <0fbd 7789>}
 * and strings, bare or quoted.
 */
public class NSPListTextImpl extends _PListTextParser {

	/**
	 * Characters besides letters and digits that a bare string may hold.
	 */
	private static final String _BARE_CHARACTERS = "_$+/:.-";

	private static final char[] _HEX = "0123456789abcdef".toCharArray();

	/**
	 * A parser that writes on one line.
	 */
	public NSPListTextImpl() {
		this(false);
	}

	public NSPListTextImpl(boolean indents) {
		super(indents);
	}

	@Override
	public Object propertyListFromString(String s, Normalizer.Form normalizeWithForm) {
		return new _Reader(s, normalizeWithForm).readPropertyList();
	}

	@Override
	public Object propertyListWithStream(InputStream stream, String encoding, Normalizer.Form normalizeWithForm) {
		try {
			return propertyListFromString(new String(stream.readAllBytes(), encoding), normalizeWithForm);
		} catch (IOException e) {
			throw NSForwardException._runtimeExceptionForThrowable(e);
		}
	}

	/**
	 * Writes maps as dictionaries, other collections as arrays, NSData and byte[] as data and anything else as a
	 * string; a key with a period or a non-ASCII letter stays unquoted only when allowNonAsciiPeriodKey.
	 */
	@Override
	public String stringFromPropertyList(Object plist, boolean allowNonAsciiPeriodKey) {
		StringBuffer buffer = new StringBuffer();
		_appendObject(buffer, plist, 0, allowNonAsciiPeriodKey);
		return buffer.toString();
	}

	@Override
	public void writePropertyListToStream(Object plist, String encoding, OutputStream stream) throws IOException {
		stream.write(stringFromPropertyList(plist, false).getBytes(encoding));
		stream.flush();
	}

	private void _appendObject(StringBuffer buffer, Object object, int depth, boolean allowNonAsciiPeriodKey) {
		if (object == null) {
			buffer.append(NULL);
		} else if (object instanceof Map) {
			buffer.append('{');
			_appendNewLineToStringBuffer(buffer, depth);
			for (Map.Entry<?, ?> entry : ((Map<?, ?>) object).entrySet()) {
				_appendIndentationToStringBuffer(buffer, depth + 1);
				String key = String.valueOf(entry.getKey());
				_appendString(buffer, key, _isBare(key, allowNonAsciiPeriodKey, allowNonAsciiPeriodKey));
				buffer.append(" = ");
				_appendObject(buffer, entry.getValue(), depth + 1, allowNonAsciiPeriodKey);
				buffer.append(';');
				_appendNewLineToStringBuffer(buffer, depth + 1);
			}
			_appendIndentationToStringBuffer(buffer, depth);
			buffer.append('}');
		} else if (object instanceof Collection) {
			buffer.append('(');
			_appendNewLineToStringBuffer(buffer, depth);
			for (Iterator<?> i = ((Collection<?>) object).iterator(); i.hasNext();) {
				_appendIndentationToStringBuffer(buffer, depth + 1);
				_appendObject(buffer, i.next(), depth + 1, allowNonAsciiPeriodKey);
				if (i.hasNext()) {
					buffer.append(',');
				}
				_appendNewLineToStringBuffer(buffer, depth + 1);
			}
			_appendIndentationToStringBuffer(buffer, depth);
			buffer.append(')');
		} else if (object instanceof NSData || object instanceof byte[]) {
			_appendData(buffer, object instanceof NSData ? ((NSData) object).bytes() : (byte[]) object, depth);
		} else if (object instanceof Date) {
			SimpleDateFormat format = new SimpleDateFormat(DefaultSimpleDateFormatPattern);
			format.setTimeZone(TimeZone.getTimeZone("UTC"));
			_appendString(buffer, format.format((Date) object), false);
		} else {
			String string = object.toString();
			_appendString(buffer, string, _isBare(string, true, false));
		}
	}

	/**
	 * Groups of four bytes; with indents, a new line after every 32 bytes.
	 */
	private void _appendData(StringBuffer buffer, byte[] bytes, int depth) {
		buffer.append('<');
		for (int i = 0; i < bytes.length; i++) {
			if (i > 0 && i % 32 == 0) {
				int length = buffer.length();
				_appendNewLineToStringBuffer(buffer, depth);
				if (buffer.length() == length) {
					buffer.append(' ');
				}
				_appendIndentationToStringBuffer(buffer, depth + 1);
			} else if (i > 0 && i % 4 == 0) {
				buffer.append(' ');
			}
			buffer.append(_HEX[(bytes[i] >> 4) & 0xf]).append(_HEX[bytes[i] & 0xf]);
		}
		buffer.append('>');
	}

	private void _appendString(StringBuffer buffer, String string, boolean bare) {
		if (bare) {
			buffer.append(string);
			return;
		}
		buffer.append('"');
		for (int i = 0; i < string.length(); i++) {
			char c = string.charAt(i);
			switch (c) {
			case '"':
			case '\\':
				buffer.append('\\').append(c);
				break;
			case '\n':
				buffer.append("\\n");
				break;
			case '\t':
				buffer.append("\\t");
				break;
			case '\r':
				buffer.append("\\r");
				break;
			default:
				if (c < ' ') {
					buffer.append(String.format("\\U%04x", (int) c));
				} else {
					buffer.append(c);
				}
			}
		}
		buffer.append('"');
	}

	/**
	 * True when the text can be written without quotes: ASCII letters, digits and {@code _$+/:-}, periods and other
	 * letters when allowed, and nothing that reads as a comment.
	 */
	private static boolean _isBare(String string, boolean allowPeriod, boolean allowNonAscii) {
		if (string.isEmpty() || string.contains("//") || string.contains("/*")) {
			return false;
		}
		for (int i = 0; i < string.length(); i++) {
			char c = string.charAt(i);
			if (!_isBareCharacter(c) || (c == '.' && !allowPeriod) || (c >= 128 && !allowNonAscii)) {
				return false;
			}
		}
		return true;
	}

	private static boolean _isBareCharacter(int c) {
		return Character.isLetterOrDigit(c) || _BARE_CHARACTERS.indexOf(c) >= 0;
	}

	/**
	 * Reads one property list from a string, keeping its position.
	 */
	private class _Reader {

		private final String _text;
		private final Normalizer.Form _form;
		private int _index;

		_Reader(String text, Normalizer.Form form) {
			_text = text;
			_form = form;
		}

		Object readPropertyList() {
			Object result = _readObject();
			if (_peek() != EOT) {
				throw _error("Unexpected '" + _text.charAt(_index) + "' after the property list");
			}
			return result;
		}

		/**
		 * Skips white space and comments, then answers the next character without taking it, or EOT.
		 */
		private int _peek() {
			while (_index < _text.length()) {
				char c = _text.charAt(_index);
				if (Character.isWhitespace(c)) {
					_index++;
				} else if (_text.startsWith("//", _index)) {
					int end = _text.indexOf('\n', _index);
					_index = end < 0 ? _text.length() : end + 1;
				} else if (_text.startsWith("/*", _index)) {
					int end = _text.indexOf("*/", _index + 2);
					if (end < 0) {
						throw _error("Unterminated comment");
					}
					_index = end + 2;
				} else {
					return c;
				}
			}
			return EOT;
		}

		private void _expect(char expected) {
			if (_peek() != expected) {
				throw _error("Expected '" + expected + "'");
			}
			_index++;
		}

		private Object _readObject() {
			int c = _peek();
			switch (c) {
			case EOT:
				throw _error("Unexpected end of property list");
			case '{':
				return _readDictionary();
			case '(':
				return _readArray();
			case '<':
				return _readData();
			case '"':
				return _readQuotedString();
			default:
				return _readBareString();
			}
		}

		private NSDictionary<String, Object> _readDictionary() {
			_index++;
			Map<String, Object> map = new LinkedHashMap<String, Object>();
			while (_peek() != '}') {
				if (_peek() == EOT) {
					throw _error("Unterminated dictionary");
				}
				Object key = _readObject();
				if (!(key instanceof String)) {
					throw _error("A dictionary key must be a string");
				}
				_expect('=');
				Object value = _readObject();
				_expect(';');
				map.put((String) key, value);
			}
			_index++;
			return new NSDictionary<String, Object>(map);
		}

		private NSArray<Object> _readArray() {
			_index++;
			List<Object> list = new ArrayList<Object>();
			while (_peek() != ')') {
				list.add(_readObject());
				if (_peek() == ',') {
					_index++;
				} else if (_peek() != ')') {
					throw _error("Expected ',' or ')'");
				}
			}
			_index++;
			return new NSArray<Object>(list);
		}

		private NSData _readData() {
			_index++;
			StringBuilder digits = new StringBuilder();
			while (_index < _text.length() && _text.charAt(_index) != '>') {
				char c = _text.charAt(_index++);
				if (Character.digit(c, 16) >= 0) {
					digits.append(c);
				} else if (!Character.isWhitespace(c)) {
					throw _error("Bad character '" + c + "' in data");
				}
			}
			if (_index >= _text.length() || digits.length() % 2 != 0) {
				throw _error("Unterminated data or odd number of hex digits");
			}
			_index++;
			byte[] bytes = new byte[digits.length() / 2];
			for (int i = 0; i < bytes.length; i++) {
				bytes[i] = (byte) Integer.parseInt(digits.substring(2 * i, 2 * i + 2), 16);
			}
			return new NSData(bytes);
		}

		private String _readQuotedString() {
			StringBuilder string = new StringBuilder();
			_index++;
			while (true) {
				if (_index >= _text.length()) {
					throw _error("Unterminated quoted string");
				}
				char c = _text.charAt(_index++);
				if (c == '"') {
					return _string(string.toString());
				}
				if (c == '\\') {
					if (_index >= _text.length()) {
						throw _error("Unterminated quoted string");
					}
					c = _readEscape(_text.charAt(_index++));
				}
				string.append(c);
			}
		}

		/**
		 * The character an escape stands for: C escapes, {@code \U} with up to four hex digits, up to three octal
		 * digits, else the character itself.
		 */
		private char _readEscape(char c) {
			switch (c) {
			case 'a':
				return '\u0007';
			case 'b':
				return '\b';
			case 'f':
				return '\f';
			case 'n':
				return '\n';
			case 'r':
				return '\r';
			case 't':
				return '\t';
			case 'v':
				return '\u000b';
			case 'U':
				return (char) _readNumber(16, 4);
			default:
				if (c >= '0' && c <= '7') {
					_index--;
					return (char) _readNumber(8, 3);
				}
				return c;
			}
		}

		private int _readNumber(int radix, int maxDigits) {
			int value = 0;
			int count = 0;
			while (count < maxDigits && _index < _text.length() && Character.digit(_text.charAt(_index), radix) >= 0) {
				value = value * radix + Character.digit(_text.charAt(_index++), radix);
				count++;
			}
			if (count == 0) {
				throw _error("Bad escape in quoted string");
			}
			return value;
		}

		private String _readBareString() {
			int start = _index;
			while (_index < _text.length() && _isBareCharacter(_text.charAt(_index))) {
				_index++;
			}
			if (_index == start) {
				throw _error("Unexpected '" + _text.charAt(_index) + "'");
			}
			return _string(_text.substring(start, _index));
		}

		private String _string(String string) {
			if (_form != null) {
				string = Normalizer.normalize(string, _form);
			}
			return (String) _sharedValue(string);
		}

		private IllegalArgumentException _error(String message) {
			int line = 1;
			for (int i = 0; i < _index && i < _text.length(); i++) {
				if (_text.charAt(i) == '\n') {
					line++;
				}
			}
			return new IllegalArgumentException(message + " at line " + line);
		}

	}

}
