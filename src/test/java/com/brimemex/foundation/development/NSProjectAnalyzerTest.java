/*
 * Checks how the factory combines analyzers over one folder. A build.properties with a pom.xml, a
 * .project description and a Resources/Info.plist each answer some questions, and questions no
 * file answers come back null. The NSProjectBundleName, NSProjectBundleType and
 * NSProjectPrincipalClass properties override what the files say, and NSProjectAnalyzers names the
 * analyzer classes to use. folder writes temporary project folders, and withProperties restores
 * every property it changed.
 */
package com.brimemex.foundation.development;

import static org.junit.jupiter.api.Assertions.*;

import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSDictionary;
import com.brimemex.foundation.NSProperties;
import com.brimemex.foundation.development.NSProjectAnalyzer.BundleType;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

class NSProjectAnalyzerTest {

	@TempDir
	Path dir;

	/**
	 * Creates the folder under the temporary directory and writes each path and contents pair into
	 * it, creating parent folders; the arguments must come in pairs.
	 */
	private File folder(String name, String... pathsAndContents) throws Exception {
		Path folder = Files.createDirectories(dir.resolve(name));
		for (int i = 0; i < pathsAndContents.length; i += 2) {
			Path file = folder.resolve(pathsAndContents[i]);
			Files.createDirectories(file.getParent());
			Files.writeString(file, pathsAndContents[i + 1]);
		}
		return folder.toFile();
	}

	/** Sets the properties (key, value pairs), runs the check, and puts the old values back. */
	private static void withProperties(Runnable check, String... keysAndValues) {
		// Each old value is stored at its key's even index, and the odd slots stay unused.
		String[] old = new String[keysAndValues.length];
		try {
			for (int i = 0; i < keysAndValues.length; i += 2) {
				// _setPropertyForKey returns the previous value, which may be null, and finally
				// puts that value back.
				old[i] = NSProperties._setPropertyForKey(keysAndValues[i + 1], keysAndValues[i]);
			}
			check.run();
		} finally {
			for (int i = 0; i < keysAndValues.length; i += 2) {
				NSProperties._setPropertyForKey(old[i], keysAndValues[i]);
			}
		}
	}

	@Test
	void eachAnswerComesFromTheAnalyzerThatKnowsIt() throws Exception {
		// build.properties comes with a pom.xml, because fileRules shows that without one no
		// layout is reported.
		File build = folder("build", "build.properties", "project.name=Alpha\nproject.type=framework\nprincipalClass=a.Main\n",
				"pom.xml", "<project/>");
		NSProjectAnalyzer a = NSProjectAnalyzer.Factory.projectAnalyzerForFolder(build);
		assertEquals(Boolean.TRUE, a.isBundle());
		assertEquals(BundleType.Framework, a.bundleType());
		assertEquals("Alpha", a.bundleName());
		assertEquals("a.Main", a.principalClass());
		// This folder has neither an Info.plist nor a .project, so these answers stay null.
		assertNull(a.infoDictionary());
		assertNull(a.dependencies());
		assertTrue(a.projectLayout() instanceof NSMavenProjectLayout);
		assertEquals(build, a.projectLayout().projectFolder());
		assertTrue(a.isProjectRoot());

		NSProjectAnalyzer e = NSProjectAnalyzer.Factory.projectAnalyzerForFolder(folder("eclipse", ".project",
				"<projectDescription><name>Beta</name><projects><project>Alpha</project><project>Gamma</project></projects>"
						+ "<buildSpec><buildCommand><name>builder</name></buildCommand></buildSpec></projectDescription>"));
		assertEquals("Beta", e.bundleName());
		assertEquals(new NSArray<String>(new String[] { "Alpha", "Gamma" }), e.dependencies());
		assertTrue(e.isProjectRoot());
		// The .project alone says nothing about bundles or layout, yet it still marks the folder
		// as a project root.
		assertNull(e.isBundle());
		assertNull(e.bundleType());
		assertNull(e.projectLayout());

		// An Info.plist on its own gives the name, the type and the principal class, but it does
		// not make the folder a project root.
		NSProjectAnalyzer f = NSProjectAnalyzer.Factory.projectAnalyzerForFolder(folder("fluffy", "Resources/Info.plist",
				"{ CFBundleName = Gamma; CFBundlePackageType = APPL; NSPrincipalClass = \"c.App\"; }"));
		NSDictionary<String, Object> info = f.infoDictionary();
		assertEquals("APPL", info.objectForKey("CFBundlePackageType"));
		assertEquals(BundleType.Application, f.bundleType());
		assertEquals("Gamma", f.bundleName());
		assertEquals("c.App", f.principalClass());
		assertFalse(f.isProjectRoot());
		assertNull(f.dependencies());

		NSProjectAnalyzer n = NSProjectAnalyzer.Factory.projectAnalyzerForFolder(folder("empty"));
		assertNull(n.isBundle());
		assertNull(n.bundleType());
		assertNull(n.bundleName());
		assertNull(n.principalClass());
		assertNull(n.infoDictionary());
		assertNull(n.dependencies());
		assertNull(n.projectLayout());
		assertFalse(n.isProjectRoot());

		withProperties(() -> {
			// The properties replace the bundle name and type read from build.properties, while
			// the principal class still comes from the file.
			NSProjectAnalyzer u = NSProjectAnalyzer.Factory.projectAnalyzerForFolder(build);
			assertEquals("User", u.bundleName());
			assertEquals(BundleType.Application, u.bundleType());
			assertEquals("a.Main", u.principalClass());
		}, "NSProjectBundleName", "User", "NSProjectBundleType", "Application");
		// NSProjectPrincipalClass replaces the principal class in the same way.
		withProperties(() -> assertEquals("u.Main", NSProjectAnalyzer.Factory.projectAnalyzerForFolder(build).principalClass()),
				"NSProjectPrincipalClass", "u.Main");
	}

	@Test
	void fileRules() throws Exception {
		// A type the file does not know, and a build.properties without pom.xml.
		NSProjectAnalyzer a = NSProjectAnalyzer.Factory.projectAnalyzerForFolder(folder("other", "build.properties",
				"project.type=plugin\n", "Resources/Info.plist", "{ CFBundlePackageType = BNDL; }", ".project",
				"<projectDescription><name>Other</name><projects/></projectDescription>"));
		// plugin and BNDL map to no bundle type, and with no pom.xml there is no layout. The name
		// comes from .project, and an empty projects element gives an empty dependency list rather
		// than null.
		assertNull(a.bundleType());
		assertNull(a.projectLayout());
		assertEquals("Other", a.bundleName());
		assertEquals(0, a.dependencies().count());
		// FMWK maps to Framework.
		assertEquals(BundleType.Framework, new NSFluffyBunnyAnalyzer(folder("fw", "Resources/Info.plist",
				"{ CFBundlePackageType = FMWK; }")).bundleType());
	}

	/**
	 * Answers only bundleName, with the folder's own name, and leaves every other question to its
	 * superclass.
	 */
	public static class Probe extends NSUserDefinedProjectAnalyzer {
		private final File _folder;

		public Probe(File folder) {
			super(folder);
			_folder = folder;
		}

		@Override
		public String bundleName() {
			return _folder.getName();
		}
	}

	@Test
	void projectAnalyzersPropertyNamesTheAnalyzers() throws Exception {
		File build = folder("probed", "build.properties", "project.name=Alpha\n");
		// The property holds a parenthesised list of quoted class names. With only Probe listed,
		// the name Alpha in build.properties is never read.
		withProperties(() -> {
			NSProjectAnalyzer p = NSProjectAnalyzer.Factory.projectAnalyzerForFolder(build);
			assertEquals("probed", p.bundleName());
			assertFalse(p.isProjectRoot());
		}, "NSProjectAnalyzers", "(\"" + Probe.class.getName() + "\")");
		// A class name that cannot be found makes the factory throw IllegalArgumentException.
		withProperties(() -> assertThrows(IllegalArgumentException.class,
				() -> NSProjectAnalyzer.Factory.projectAnalyzerForFolder(build)), "NSProjectAnalyzers", "(no.such.Analyzer)");
	}
}
