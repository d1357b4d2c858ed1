/*
 * Gives, for each resource type, the folders relative to the project folder where a Maven-style
 * project keeps such resources. Every call builds a new list with the main folders first. The
 * matching test folders are appended only when the "NSMavenTestPathsEnabled" property was true
 * when the layout was created.
 */
package com.brimemex.foundation.development;

import com.brimemex.foundation.NSProperties;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class NSMavenProjectLayout extends NSProjectLayout {

	/**
	 * Read once in the constructor, so later changes to the property do not affect a layout that
	 * already exists.
	 */
	private boolean _testsEnabled;
	
	public NSMavenProjectLayout(File projectFolder) {
		super(projectFolder);
		_testsEnabled = NSProperties.booleanForKey("NSMavenTestPathsEnabled");
	}
	
	@Override
	public List<String> relativePathForResourceType(NSResourceType resourceType) {
		// A fresh list is returned on each call, so callers may modify it without touching other
		// results.
		List<String> paths = new ArrayList<String>();
		if(NSResourceType.Component.equals(resourceType)) {
			paths.add("src/main/components");
			if(_testsEnabled)
				paths.add("src/test/components");
		} else if(NSResourceType.Strings.equals(resourceType)) {
			paths.add("src/main/resources");
			paths.add("src/main/woresources");
			if(_testsEnabled) {
				paths.add("src/test/resources");
				paths.add("src/test/woresources");
			}
		} else if(NSResourceType.Model.equals(resourceType)) {
			paths.add("src/main/resources");
			if(_testsEnabled)
				paths.add("src/test/resources");
		} else if(NSResourceType.D2WModel.equals(resourceType)) {
			paths.add("src/main/resources");
			paths.add("src/main/woresources");
			if(_testsEnabled) {
				paths.add("src/test/resources");
				paths.add("src/test/woresources");
			}
		} else if(NSResourceType.WebServer.equals(resourceType)) {
			paths.add("src/main/webserverresources");
			paths.add("src/main/webserver-resources");
			if(_testsEnabled) {
				paths.add("src/test/webserverresources");
				paths.add("src/test/webserver-resources");
			}
		} else if(NSResourceType.Java.equals(resourceType)) {
			paths.add("src/main/java");
			if(_testsEnabled) {
				paths.add("src/test/java");
			}
		} else if(NSResourceType.JavaClient.equals(resourceType)) {
			// The client types never get test folders, whatever the flag says.
			paths.add("src/client/java");
		} else if(NSResourceType.JavaClientResources.equals(resourceType)) {
			paths.add("src/client/resources");
		} else if(NSResourceType.InfoPlist.equals(resourceType)) {
			// Locations where the Info.plist file might exist in a Maven project.
			paths.add("src/main/woresources");
			// Info.plist lookup lists woresources before resources, the reverse of the Strings
			// order, and also checks build output and a woproject folder.
			paths.add("src/main/resources");
			paths.add("target/Classes/Resources/");
			paths.add("woproject");
			if(_testsEnabled) {
				paths.add("src/test/woresources");
				paths.add("src/test/resources");
			}
		} else {
			// Any type not matched above gets every main resource folder used by the earlier
			// branches, but no Java source folder.
			paths.add("src/main/woresources");
			paths.add("src/main/resources");
			paths.add("src/main/components");
			paths.add("src/main/webserverresources");
			paths.add("src/main/webserver-resources");
			if(_testsEnabled) {
				paths.add("src/test/woresources");
				paths.add("src/test/resources");
				paths.add("src/test/components");
				paths.add("src/test/webserverresources");
				paths.add("src/test/webserver-resources");
			}
		}
		return paths;
	}
}
