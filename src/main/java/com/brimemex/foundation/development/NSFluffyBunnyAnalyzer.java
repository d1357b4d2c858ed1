/*
 * Reads Resources/Info.plist once, in the constructor, through the property-list reader, and
 * answers bundle facts from the resulting dictionary. Without the file the dictionary stays null
 * and every getter returns null. isProjectRoot is false whether or not the file exists, so this
 * analyzer never marks a project root.
 */
package com.brimemex.foundation.development;

import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSDictionary;
import com.brimemex.foundation.plist.NSPList;

import java.io.File;

/**
 * Answers what the folder's Resources/Info.plist states: the info dictionary, bundle name (CFBundleName),
 * principal class (NSPrincipalClass) and bundle type (CFBundlePackageType APPL or FMWK).
 */
public class NSFluffyBunnyAnalyzer implements NSProjectAnalyzer {

	private NSDictionary<String, Object> _infoDictionary;

	@SuppressWarnings("unchecked")
	public NSFluffyBunnyAnalyzer(File projectFolder) {
		File infoPlistFile = new File(new File(projectFolder, "Resources"), "Info.plist");
		if (infoPlistFile.isFile()) {
			_infoDictionary = (NSDictionary<String, Object>) NSPList.builder().reader().from(infoPlistFile).read();
		}
	}

	private String _infoValue(String key) {
		return _infoDictionary == null ? null : (String) _infoDictionary.objectForKey(key);
	}

	public Boolean isBundle() {
		return null;
	}

	public BundleType bundleType() {
		String packageType = _infoValue("CFBundlePackageType");
		// The match is exact and case-sensitive; any other package type, or none at all, gives
		// null.
		if ("APPL".equals(packageType)) {
			return BundleType.Application;
		} else if ("FMWK".equals(packageType)) {
			return BundleType.Framework;
		}
		return null;
	}

	public String bundleName() {
		return _infoValue("CFBundleName");
	}

	public String principalClass() {
		return _infoValue("NSPrincipalClass");
	}

	public NSDictionary<String, Object> infoDictionary() {
		return _infoDictionary;
	}

	public NSArray<String> dependencies() {
		return null;
	}

	public NSProjectLayout projectLayout() {
		return null;
	}

	public boolean isProjectRoot() {
		return false;
	}
}
