/*
 * Checks how the coordinator merges values from its source factories. Later sources win, @append
 * and @prepend join values, @abstract values only feed other keys, and an override and reset also
 * apply. Further tests cover system-property snapshots, default values, and a global file named by
 * NSGlobalPropertiesPath or the older key. They also cover bundle files from file and jar URLs,
 * @include chains with cycle and missing-file errors, the symbolic-link rule, and path
 * canonicalisation. System properties the tests set are cleared after each test.
 */
package com.brimemex.foundation.properties;

import static org.junit.jupiter.api.Assertions.*;

import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSProperties;

import java.io.FileNotFoundException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class NSPropertiesCoordinatorTest {

	@TempDir
	Path dir;

	@AfterEach
	public void clearSystemProperties() {
		// Only these four keys are cleared here, and tests that set other keys restore them in
		// their own finally.
		for (String key : new String[] { "NSValidateProperties", "NSGlobalPropertiesPath", "NSProperties.requireSymlinkedGlobalAndIncludeProperties",
				"NSProperties.canonicalizePropertiesPaths" }) {
			System.clearProperty(key);
		}
	}

	private static NSPropertiesCoordinator coordinator(NSSourceFactory... factories) {
		return new NSPropertiesCoordinator(new NSArray<>(factories));
	}

	private static String value(NSPropertiesCoordinator coordinator, String key) {
		// Gives the current value, or null when the key has no property value at all.
		NSPropertyValue value = coordinator._getPropertyValueForKey(key);
		return value != null ? value.currentValue() : null;
	}

	private Path write(String name, String text) throws Exception {
		Path file = dir.resolve(name);
		Files.createDirectories(file.getParent());
		return Files.writeString(file, text);
	}

	private NSPropertiesCoordinator globalFile(Path file) {
		// The factory finds the file through this system property while the coordinator builds its
		// sources, so it has to be set first.
		System.setProperty("NSGlobalPropertiesPath", file.toString());
		return coordinator(new NSWOPropertiesFileSourceFactory());
	}

	@Test
	public void laterSourcesWinAndModifiersJoin() {
		// NSTestSourceFactory keeps its values in static state, so it is reset before loading. The
		// last argument numbers the source, and the higher number wins.
		NSTestSourceFactory.reset();
		NSTestSourceFactory.setValueForKeyOnSource("1", "a", 1);
		NSTestSourceFactory.setValueForKeyOnSource("3", "a", 3);
		NSTestSourceFactory.setValueForKeyOnSource("x", "b", 1);
		NSTestSourceFactory.setValueForKeyOnSource("y", "b.@append", 2);
		NSTestSourceFactory.setValueForKeyOnSource("w", "@prepend.b", 4);
		NSTestSourceFactory.setValueForKeyOnSource("hidden", "c.@abstract", 5);
		NSTestSourceFactory.setValueForKeyOnSource("base", "@abstract.d", 1);
		NSTestSourceFactory.setValueForKeyOnSource("+", "d.@append", 2);
		NSPropertiesCoordinator coordinator = coordinator(new NSTestSourceFactory());
		assertEquals("3", value(coordinator, "a"));
		// b starts as x from source 1, gets y appended from source 2 and w prepended from source
		// 4, giving wxy. The modifier may come after the key or before it.
		assertEquals("wxy", value(coordinator, "b"));
		// c exists only as abstract, so it has no value and is not listed among the keys.
		assertNull(coordinator._getPropertyValueForKey("c"));
		assertFalse(coordinator.allKeys().containsObject("c"));
		// The abstract value base still feeds the appended +, giving base+.
		assertEquals("base+", value(coordinator, "d"));
		String trace = coordinator._getPropertyValueForKey("a").trace();
		assertTrue(trace.contains("test source 3") && trace.contains("test source 1"), trace);
		// The call returns the previous value 3, and the override then beats every source.
		assertEquals("3", coordinator._setPropertyForKey("4", "a"));
		assertEquals("4", value(coordinator, "a"));
		coordinator._setPropertyForKey(null, "a");
		// After reset, a reads as null even though the static test sources still hold it.
		coordinator.reset();
		assertNull(value(coordinator, "a"));
	}

	@Test
	public void twoModifiersOnOneKeyAreAnError() {
		NSTestSourceFactory.reset();
		// Two modifiers on one key fail while the coordinator is built, unless
		// NSValidateProperties is false.
		NSTestSourceFactory.setValueForKeyOnSource("v", "e.@append.@prepend", 2);
		RuntimeException e = assertThrows(RuntimeException.class, () -> coordinator(new NSTestSourceFactory()));
		assertTrue(e.getMessage().contains("more than one appending modifier"), e.getMessage());
		System.setProperty("NSValidateProperties", "false");
		assertDoesNotThrow(() -> coordinator(new NSTestSourceFactory()));
	}

	@Test
	public void systemAndDefaultSources() {
		NSProperties.loadingTimestamp();
		try {
			System.setProperty("props.snap", "1");
			// Registering takes a snapshot, so the coordinator never sees the later change to 2.
			NSSystemPropertiesSource.registerSystemProperties();
			System.setProperty("props.snap", "2");
			NSDefaultWOPropertiesSource.setPropertyForKey("default", "props.default");
			NSPropertiesCoordinator coordinator = coordinator(new NSDefaultWOPropertiesSourceFactory(), new NSSystemPropertiesSourceFactory());
			assertEquals("1", value(coordinator, "props.snap"));
			assertEquals("default", value(coordinator, "props.default"));
		} finally {
			System.clearProperty("props.snap");
			// Registering again after the clear keeps props.snap out of the snapshot for later
			// tests.
			NSSystemPropertiesSource.registerSystemProperties();
		}
	}

	@Test
	public void globalPropertiesFileAndAMissingOne() throws Exception {
		assertEquals("g", value(globalFile(write("global.properties", "props.global = g\n")), "props.global"));
		Path missing = dir.resolve("missing.properties");
		// A missing global file fails with its path in quotes, unless validation is off, in which
		// case the factory contributes no source.
		RuntimeException e = assertThrows(RuntimeException.class, () -> globalFile(missing));
		assertTrue(e.getMessage().contains("'" + missing + "'"), e.getMessage());
		System.setProperty("NSValidateProperties", "false");
		assertEquals(0, globalFile(missing).sources().count());
	}

	@Test
	public void bundleFilesFromFileAndJarURLs() throws Exception {
		Path jar = dir.resolve("bundle.jar");
		try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(jar))) {
			out.putNextEntry(new JarEntry("Resources/Properties"));
			// The jar's Properties includes other.properties, which is resolved next to it inside
			// the jar.
			out.write("props.jar = jar\n@include = other.properties\n".getBytes(StandardCharsets.UTF_8));
			out.putNextEntry(new JarEntry("Resources/other.properties"));
			out.write("props.jarInclude = included\n".getBytes(StandardCharsets.UTF_8));
		}
		NSBundleSourceFactory.registerURL(write("my bundle/Properties", "props.bundle = file\n").toUri().toURL(), false);
		NSBundleSourceFactory.registerURL(new URL("jar:" + jar.toUri() + "!/Resources/Properties"), true);
		NSPropertiesCoordinator coordinator = coordinator(new NSBundleSourceFactory());
		// a space in the folder's name stands as %20 in the URL
		assertEquals("file", value(coordinator, "props.bundle"));
		assertEquals("jar", value(coordinator, "props.jar"));
		assertEquals("included", value(coordinator, "props.jarInclude"));
		// Once the files are gone, a bundle counts as missing and is skipped.
		Files.delete(jar);
		Files.delete(dir.resolve("my bundle/Properties"));
		// A new coordinator is built after the deletion, so registration alone does not keep a
		// bundle.
		assertNull(value(coordinator(new NSBundleSourceFactory()), "props.jar"));
	}

	@Test
	public void includesLoadFirstAndErrorsNameTheChain() throws Exception {
		// @include and @include.2 add two includes to one file. Included files load first, so
		// main's own props.x beats the one in a.
		Path main = write("main.properties", "@include = sub/a.properties\n@include.2 = b.properties\nprops.x = main\n");
		Path a = write("sub/a.properties", "props.x = a\nprops.a = a\n");
		write("b.properties", "props.b = b\n");
		NSPropertiesCoordinator coordinator = globalFile(main);
		assertEquals("main", value(coordinator, "props.x"));
		assertEquals("a", value(coordinator, "props.a"));
		assertEquals("b", value(coordinator, "props.b"));

		// Now a includes c.properties, which is looked up under sub and does not exist. The error
		// names that file and then each including file, back to main.
		write("sub/a.properties", "@include = c.properties\n");
		RuntimeException e = assertThrows(RuntimeException.class, () -> globalFile(main));
		assertTrue(e.getMessage().contains("'" + dir.resolve("sub/c.properties") + "' (included from '" + a + "', included from '" + main + "')"), e.getMessage());
		// a including main again closes a cycle, which is reported as one.
		write("sub/a.properties", "@include = ../main.properties\n");
		e = assertThrows(RuntimeException.class, () -> globalFile(main));
		assertTrue(e.getMessage().contains("cycle"), e.getMessage());
	}

	@Test
	public void symlinkRuleCoversTheGlobalFileAndItsIncludes() throws Exception {
		Path real = write("real.properties", "@include = b.properties\nprops.real = r\n");
		Path b = write("b.properties", "props.b = b\n");
		Path link = Files.createSymbolicLink(dir.resolve("link.properties"), real);
		// With the rule on, a global file that is not a symbolic link is refused, and so is a link
		// whose include is a plain file.
		System.setProperty("NSProperties.requireSymlinkedGlobalAndIncludeProperties", "true");
		RuntimeException e = assertThrows(RuntimeException.class, () -> globalFile(real));
		assertTrue(e.getMessage().contains("symbolic link"), e.getMessage());
		e = assertThrows(RuntimeException.class, () -> globalFile(link));
		assertTrue(e.getMessage().contains("'" + b + "' (included from '" + link + "')"), e.getMessage());
		Files.move(b, dir.resolve("real-b.properties"));
		// Once b is itself a link, the whole chain passes.
		Files.createSymbolicLink(b, dir.resolve("real-b.properties"));
		assertEquals("b", value(globalFile(link), "props.b"));
		System.clearProperty("NSProperties.requireSymlinkedGlobalAndIncludeProperties");
		// Without the rule, the plain file loads again.
		assertEquals("r", value(globalFile(real), "props.real"));
	}

	@Test
	public void processedPathsFollowCanonicalization() throws Exception {
		Path real = write("real.properties", "");
		Path link = Files.createSymbolicLink(dir.resolve("link.properties"), real);
		// Without canonicalisation, the path is only made absolute and the link is kept, and null
		// stays null.
		assertEquals(link.toAbsolutePath().toString(), NSSourceFactory.processedPropertiesPath(link.toString()));
		assertEquals(link.toFile().toURI().toURL(), NSSourceFactory.processedPropertiesURL(link.toUri().toURL()));
		assertNull(NSSourceFactory.processedPropertiesPath((String) null));
		System.setProperty("NSProperties.canonicalizePropertiesPaths", "true");
		assertEquals(real.toRealPath().toString(), NSSourceFactory.processedPropertiesPath(link.toString()));
		assertEquals(real.toRealPath().toFile().toURI().toURL(), NSSourceFactory.processedPropertiesURL(link.toUri().toURL()));
		// With canonicalisation, links resolve to the real file, a folder URL throws
		// FileNotFoundException, and a jar URL comes back as the same instance.
		assertThrows(FileNotFoundException.class, () -> NSSourceFactory.processedPropertiesURL(dir.toUri().toURL()));
		URL jar = new URL("jar:file:/x.jar!/Properties");
		assertSame(jar, NSSourceFactory.processedPropertiesURL(jar));
	}


	@Test
	public void relativeGlobalPathIsLookedUpUnderUserHomeFirst() throws Exception {
		String home = System.getProperty("user.home");
		try {
			// user.home points at the temporary folder so the relative name resolves there, and
			// finally restores the old value.
			System.setProperty("user.home", dir.toString());
			write("rv-global.properties", "props.rv = home\n");
			// The legacy key stands in when NSGlobalPropertiesPath is unset; the file is only in user.home.
			System.setProperty("WebObjectsPropertiesReplacement", "rv-global.properties");
			assertEquals("home", value(coordinator(new NSWOPropertiesFileSourceFactory()), "props.rv"));
			System.setProperty("WebObjectsPropertiesReplacement", "rv-missing.properties");
			// A relative name found nowhere fails, quoting the name as it was given.
			RuntimeException e = assertThrows(RuntimeException.class, () -> coordinator(new NSWOPropertiesFileSourceFactory()));
			assertTrue(e.getMessage().contains("'rv-missing.properties'"), e.getMessage());
		} finally {
			System.setProperty("user.home", home);
			System.clearProperty("WebObjectsPropertiesReplacement");
		}
	}
}
