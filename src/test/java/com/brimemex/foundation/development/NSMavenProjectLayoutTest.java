/*
 * Checks the relative folders the Maven layout gives for each resource type and for a null type,
 * once with the test-paths property off and once with it on. Expected values sit in a packed
 * table, and paths expands each entry into a full list.
 */
package com.brimemex.foundation.development;

import static org.junit.jupiter.api.Assertions.*;

import com.brimemex.foundation.NSProperties;

import org.junit.jupiter.api.Test;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

class NSMavenProjectLayoutTest {

	// Per type: the main folders, then after "|" the folders added when test paths are enabled ("m/" and "t/"
	// stand for "src/main/" and "src/test/").
	private static final String[] EXPECTED = {
			"Component", "m/components|t/components",
			"Strings", "m/resources m/woresources|t/resources t/woresources",
			"Model", "m/resources|t/resources",
			"D2WModel", "m/resources m/woresources|t/resources t/woresources",
			"WebServer", "m/webserverresources m/webserver-resources|t/webserverresources t/webserver-resources",
			"Java", "m/java|t/java",
			"JavaClient", "src/client/java|",
			"JavaClientResources", "src/client/resources|",
			"InfoPlist", "m/woresources m/resources target/Classes/Resources/ woproject|t/woresources t/resources",
			null, "m/woresources m/resources m/components m/webserverresources m/webserver-resources"
					+ "|t/woresources t/resources t/components t/webserverresources t/webserver-resources", };

	/**
	 * Expands one table entry: the part before | is always used, and the part after it only when
	 * tests is true. Blank pieces are skipped, so "src/client/java|" adds nothing for tests.
	 * Example: "m/java|t/java" with tests gives src/main/java, then src/test/java.
	 */
	private static List<String> paths(String spec, boolean tests) {
		String[] parts = (spec + " ").split("\\|");
		List<String> list = new ArrayList<String>();
		for (String part : tests ? parts : new String[] { parts[0] }) {
			for (String path : part.trim().split(" ")) {
				if (!path.isEmpty())
					list.add(path.replaceFirst("^m/", "src/main/").replaceFirst("^t/", "src/test/"));
			}
		}
		return list;
	}

	@Test
	void pathsForEachResourceType() {
		// The previous value is kept so finally can restore the global property for later tests.
		String old = NSProperties._setPropertyForKey("false", "NSMavenTestPathsEnabled");
		try {
			// The test relies on each layout reading the property when it is built, because off is
			// checked after the property has been switched to true.
			NSMavenProjectLayout off = new NSMavenProjectLayout(new File("p"));
			NSProperties._setPropertyForKey("true", "NSMavenTestPathsEnabled");
			NSMavenProjectLayout on = new NSMavenProjectLayout(new File("p"));
			// Guards the table: one row per enum constant plus one for the null type, so adding a
			// resource type fails here until it gets a row.
			assertEquals(NSResourceType.values().length + 1, EXPECTED.length / 2);
			for (int i = 0; i < EXPECTED.length; i += 2) {
				// The null row checks the folders returned when no type is given.
				NSResourceType type = EXPECTED[i] == null ? null : NSResourceType.valueOf(EXPECTED[i]);
				assertEquals(paths(EXPECTED[i + 1], false), off.relativePathForResourceType(type), EXPECTED[i]);
				assertEquals(paths(EXPECTED[i + 1], true), on.relativePathForResourceType(type), EXPECTED[i]);
			}
		} finally {
			NSProperties._setPropertyForKey(old, "NSMavenTestPathsEnabled");
		}
	}
}
