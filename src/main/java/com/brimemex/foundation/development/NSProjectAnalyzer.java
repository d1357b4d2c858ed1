/*
 * Declares what can be learned about a project folder: whether it is a bundle, its kind, name,
 * principal class, info dictionary, dependencies and layout. A nested factory wraps several
 * analyzers in one composite. Class names listed under the "NSProjectAnalyzers" property replace
 * the built-in set of four, and each named class must have a public constructor taking a File.
 */
package com.brimemex.foundation.development;

import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSDictionary;
import com.brimemex.foundation.NSProperties;

import java.io.File;
import java.lang.reflect.Constructor;

public interface NSProjectAnalyzer {
	public enum BundleType {
		Application, Framework,
	}
	public class Factory {
		public static NSProjectAnalyzer projectAnalyzerForFolder(File projectFolder) {
			NSCompositeProjectAnalyzer projectAnalyzer = new NSCompositeProjectAnalyzer();
			NSArray<String> projectAnalyzerClassNames = NSProperties.arrayForKey("NSProjectAnalyzers");
			if (projectAnalyzerClassNames != null) {
				// Analyzers are added in the order the property lists them.
				for (String projectAnalyzerClassName : projectAnalyzerClassNames) {
					try {
						@SuppressWarnings("unchecked")
						Class<NSProjectAnalyzer> projectAnalyzerClass = (Class<NSProjectAnalyzer>) Class.forName(projectAnalyzerClassName).asSubclass(NSProjectAnalyzer.class);
						Constructor<NSProjectAnalyzer> projectAnalyzerConstructor = projectAnalyzerClass.getConstructor(File.class);
						NSProjectAnalyzer userDefinedProjectAnalyzer = projectAnalyzerConstructor.newInstance(projectFolder);
						projectAnalyzer.addProjectAnalyzer(userDefinedProjectAnalyzer);
					} catch (Exception e) {
						// Any failure here stops the whole build of the composite with no partial
						// result and no attached cause. This covers an unknown class, a class that
						// does not implement the interface, a missing File constructor or a
						// constructor that throws.
						throw new IllegalArgumentException("Failed to create a project analyzer for the class named '" + projectAnalyzerClassName + "'.");
					}
				}
			} else {
				// Only an absent property reaches this branch; an empty array yields a composite
				// with no analyzers.
				projectAnalyzer.addProjectAnalyzer(new NSUserDefinedProjectAnalyzer(projectFolder));
				projectAnalyzer.addProjectAnalyzer(new NSBuildPropertiesProjectAnalyzer(projectFolder));
				projectAnalyzer.addProjectAnalyzer(new NSEclipseProjectAnalyzer(projectFolder));
				projectAnalyzer.addProjectAnalyzer(new NSFluffyBunnyAnalyzer(projectFolder));
			}
			return projectAnalyzer;
		}
	}
	public Boolean isBundle();
	public BundleType bundleType();
	public String bundleName();
	public String principalClass();
	public NSDictionary<String, Object> infoDictionary();
	public NSArray<String> dependencies();
	public NSProjectLayout projectLayout();
	boolean isProjectRoot();
}
