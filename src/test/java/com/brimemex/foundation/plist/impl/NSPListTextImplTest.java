package com.brimemex.foundation.plist.impl;

import static org.junit.jupiter.api.Assertions.*;

import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSData;
import com.brimemex.foundation.NSDictionary;

import java.text.Normalizer;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

class NSPListTextImplTest {

	static final String TEXT = "// a comment\n{\n"
			+ "\tname = \"quoted \\\"v\\\"\\n\\ttab\\U00e9\\101\\\\\"; /* block\n comment */\n"
			+ "\tbare = some.bare_value-1/x:y$+;\n"
			+ "\tlist = ( a, \"b c\", (nested), {}, <0fbd 7789>, );\n"
			+ "\t\"key // x\" = <>;\n}\n";

	static NSDictionary<String, Object> expected() {
		Map<String, Object> map = new HashMap<>();
		map.put("name", "quoted \"v\"\n\ttab\u00e9A\\");
		map.put("bare", "some.bare_value-1/x:y$+");
		map.put("list", new NSArray<Object>(new Object[] { "a", "b c", new NSArray<Object>("nested"), new NSDictionary<>(),
				new NSData(new byte[] { 0x0f, (byte) 0xbd, 0x77, (byte) 0x89 }) }));
		map.put("key // x", new NSData(new byte[0]));
		return new NSDictionary<>(map);
	}

	@Test
	void readsAndWritesTheTextFormat() {
		NSPListTextImpl parser = new NSPListTextImpl();
		Object plist = parser.propertyListFromString(TEXT, null);
		assertEquals(expected(), plist);
		assertInstanceOf(NSDictionary.class, plist);
		assertSame(((NSDictionary<?, ?>) plist).get("bare"), ((NSDictionary<?, ?>) parser.propertyListFromString(TEXT, null)).get("bare"));

		Map<String, Object> map = new HashMap<>(expected());
		map.put("long", new NSData(new byte[70]));
		map.put("odd", "\u0001\r \"//\" ''");
		map.put("empty", "");
		NSDictionary<String, Object> tree = new NSDictionary<>(map);
		String oneLine = parser.stringFromPropertyList(tree, false);
		String indented = new NSPListTextImpl(true).stringFromPropertyList(tree, false);
		assertFalse(oneLine.contains("\n"), oneLine);
		assertTrue(indented.contains("(\n\t\t\tnested\n\t\t),\n") && indented.contains("00000000\n\t\t00000000"), indented);
		assertEquals(tree, parser.propertyListFromString(oneLine, null));
		assertEquals(tree, parser.propertyListFromString(indented, null));
		assertEquals("(\"b c\",1.5,<0fbd7789 00>,NULL)", parser.stringFromPropertyList(
				java.util.Arrays.asList("b c", 1.5, new byte[] { 0x0f, (byte) 0xbd, 0x77, (byte) 0x89, 0 }, null), false));
	}

	@Test
	void quotesKeysAndNormalises() {
		NSPListTextImpl parser = new NSPListTextImpl();
		assertEquals("{\"a.b\" = c.d;}", parser.stringFromPropertyList(Collections.singletonMap("a.b", "c.d"), false));
		assertEquals("{a.b = c.d;}", parser.stringFromPropertyList(Collections.singletonMap("a.b", "c.d"), true));
		assertEquals("{\u00e9 = \"\u00e9\";}", parser.stringFromPropertyList(Collections.singletonMap("\u00e9", "\u00e9"), true));
		assertEquals("{\"\u00e9\" = \"\u00e9\";}", parser.stringFromPropertyList(Collections.singletonMap("\u00e9", "\u00e9"), false));

		String decomposed = "{ \"e\u0301\" = (\"e\u0301\"); }";
		assertEquals(Collections.singletonMap("\u00e9", new NSArray<Object>("\u00e9")), parser.propertyListFromString(decomposed, Normalizer.Form.NFC));
		assertEquals(Collections.singletonMap("e\u0301", new NSArray<Object>("e\u0301")), parser.propertyListFromString(decomposed, null));
	}

	@Test
	void refusesMalformedText() {
		NSPListTextImpl parser = new NSPListTextImpl();
		for (String bad : new String[] { "", " // only a comment", "{ a = b }", "{ a = b;", "{ a b; }", "{ (a) = b; }", "( a b )", "( a,",
				"<0fb>", "<0fzz>", "<0f", "\"abc", "\"\\U\"", "a b", "/* x", "{ a = ; }", "=" }) {
			assertThrows(IllegalArgumentException.class, () -> parser.propertyListFromString(bad, null), bad);
		}
		IllegalArgumentException e = assertThrows(IllegalArgumentException.class, () -> parser.propertyListFromString("{\n a = b\n}", null));
		assertTrue(e.getMessage().endsWith("at line 3"), e.getMessage());
	}

}
