package com.brimemex.foundation.development;

import java.io.File;
import java.util.List;

/**
 * Tells where, relative to a project folder, each type of resource lives.
 */
public abstract class NSProjectLayout {

	private final File _projectFolder;

	public NSProjectLayout(File projectFolder) {
		// Stored as given, neither made absolute nor checked for existence.
		_projectFolder = projectFolder;
	}

	public File projectFolder() {
		return _projectFolder;
	}

	/**
	 * The folders, relative to the project folder and in search order, holding resources of the type.
	 */
	public abstract List<String> relativePathForResourceType(NSResourceType resourceType);
}
