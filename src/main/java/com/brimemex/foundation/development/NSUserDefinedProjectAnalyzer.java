package com.brimemex.foundation.development;

import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSDictionary;
import com.brimemex.foundation.NSProperties;

import java.io.File;

/**
 * Answers what the properties NSProjectBundleName, NSProjectBundleType (Application or Framework) and
 * NSProjectPrincipalClass state, so a user can override any other analyzer.
 */
public class NSUserDefinedProjectAnalyzer implements NSProjectAnalyzer {

	/**
	 * The folder is not read: the properties apply to every project.
	 */
	public NSUserDefinedProjectAnalyzer(File projectFolder) {
	}

	/**
	 * Null means the properties give no answer here.
	 */
	public Boolean isBundle() {
		return null;
	}

	public BundleType bundleType() {
		String bundleType = NSProperties.stringForKeyWithDefault("NSProjectBundleType", null);
		// valueOf needs the exact constant name; any other text, lower case included, throws
		// IllegalArgumentException.
		return bundleType == null ? null : BundleType.valueOf(bundleType);
	}

	public String bundleName() {
		return NSProperties.stringForKeyWithDefault("NSProjectBundleName", null);
	}

	public String principalClass() {
		return NSProperties.stringForKeyWithDefault("NSProjectPrincipalClass", null);
	}

	public NSDictionary<String, Object> infoDictionary() {
		return null;
	}

	public NSArray<String> dependencies() {
		return null;
	}

	public NSProjectLayout projectLayout() {
		return null;
	}

	/**
	 * Never a project root, whatever folder was given.
	 */
	public boolean isProjectRoot() {
		return false;
	}
}
