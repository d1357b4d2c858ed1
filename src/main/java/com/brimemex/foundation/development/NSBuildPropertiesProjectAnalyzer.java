/*
 * Reads build.properties once, in the constructor, and keeps the loaded Properties; every getter
 * reads that snapshot, so later edits to the file are not seen. When the file is absent the
 * properties stay null and each object getter answers null, which a composite analyzer treats as
 * no answer. A read failure escapes the constructor as an unchecked exception.
 */
package com.brimemex.foundation.development;

import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSDictionary;
import com.brimemex.foundation.NSForwardException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Answers what the folder's build.properties states (project.name, project.type, principalClass), and a
 * Maven layout when the folder holds a pom.xml.
 */
public class NSBuildPropertiesProjectAnalyzer implements NSProjectAnalyzer {

	private static final Logger log = LoggerFactory.getLogger(NSBuildPropertiesProjectAnalyzer.class);

	private final File _projectFolder;
	private final Properties _buildProperties;

	public NSBuildPropertiesProjectAnalyzer(File projectFolder) {
		_projectFolder = projectFolder;
		File buildPropertiesFile = new File(projectFolder, "build.properties");
		if (buildPropertiesFile.isFile()) {
			_buildProperties = new Properties();
			try (InputStream in = new FileInputStream(buildPropertiesFile)) {
				_buildProperties.load(in);
			} catch (IOException e) {
				throw NSForwardException._runtimeExceptionForThrowable(e);
			}
			log.debug("Read {}", buildPropertiesFile);
		} else {
			// Null rather than empty Properties marks that no file exists; isBundle and
			// isProjectRoot rely on that difference.
			_buildProperties = null;
		}
	}

	private String _buildProperty(String key) {
		return _buildProperties == null ? null : _buildProperties.getProperty(key);
	}

	public Boolean isBundle() {
		// Null rather than false when there is no file, so a composite analyzer goes on to ask the
		// next one.
		return _buildProperties == null ? null : Boolean.TRUE;
	}

	/**
	 * project.type names the type in any case ("application", "framework"); another value states none.
	 */
	public BundleType bundleType() {
		String projectType = _buildProperty("project.type");
		if (projectType != null) {
			for (BundleType bundleType : BundleType.values()) {
				if (bundleType.name().equalsIgnoreCase(projectType)) {
					return bundleType;
				}
			}
		}
		return null;
	}

	public String bundleName() {
		return _buildProperty("project.name");
	}

	public String principalClass() {
		return _buildProperty("principalClass");
	}

	public NSDictionary<String, Object> infoDictionary() {
		// build.properties supplies neither of these; null lets another analyzer answer.
		return null;
	}

	public NSArray<String> dependencies() {
		return null;
	}

	public NSProjectLayout projectLayout() {
		// This does not depend on build.properties: a pom.xml alone gives a Maven layout, and
		// without one the answer is null.
		return new File(_projectFolder, "pom.xml").isFile() ? new NSMavenProjectLayout(_projectFolder) : null;
	}

	public boolean isProjectRoot() {
		return _buildProperties != null;
	}
}
