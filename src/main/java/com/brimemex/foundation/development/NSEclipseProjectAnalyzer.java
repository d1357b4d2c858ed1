/*
 * Parses the folder's .project XML once, in the constructor, and keeps the name and the referenced
 * projects; the getters only return those fields. Without the file every field keeps its default,
 * so bundleName and dependencies are null and isProjectRoot is false. A read or parse failure
 * escapes the constructor as an unchecked exception. Questions a .project file cannot answer
 * return null so that another analyzer may answer them.
 */
package com.brimemex.foundation.development;

import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSDictionary;
import com.brimemex.foundation.NSForwardException;
import com.brimemex.foundation.NSMutableArray;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.File;
import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Answers what the folder's Eclipse .project file states: the project name, and the referenced projects as
 * dependencies.
 */
public class NSEclipseProjectAnalyzer implements NSProjectAnalyzer {

	private boolean _isProjectRoot;
	private String _name;
	private NSArray<String> _dependencies;

	public NSEclipseProjectAnalyzer(File projectFolder) {
		File projectFile = new File(projectFolder, ".project");
		if (projectFile.isFile()) {
			_isProjectRoot = true;
			Element projectDescription;
			try {
				projectDescription = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(projectFile).getDocumentElement();
			} catch (Exception e) {
				throw NSForwardException._runtimeExceptionForThrowable(e);
			}
			NSMutableArray<String> dependencies = new NSMutableArray<String>();
			// Only direct children of the root element are examined; if more than one name element
			// appears, the last one wins.
			for (Element child : _childElements(projectDescription, null)) {
				if ("name".equals(child.getTagName())) {
					_name = child.getTextContent().trim();
				} else if ("projects".equals(child.getTagName())) {
					// Each project element under projects becomes one trimmed dependency, in
					// document order; an empty projects element gives an empty, non-null array.
					for (Element project : _childElements(child, "project")) {
						dependencies.addObject(project.getTextContent().trim());
					}
				}
			}
			// Set only when the file exists, so dependencies is null, not empty, for a folder
			// without .project.
			_dependencies = dependencies;
		}
	}

	/**
	 * The direct child elements of the element, only those of the tag name when one is given.
	 */
	private static NSArray<Element> _childElements(Element element, String tagName) {
		NSMutableArray<Element> childElements = new NSMutableArray<Element>();
		NodeList children = element.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			Node child = children.item(i);
			// The Element test skips text and comment nodes; a null tagName keeps every child
			// element.
			if (child instanceof Element && (tagName == null || tagName.equals(((Element) child).getTagName()))) {
				childElements.addObject((Element) child);
			}
		}
		return childElements;
	}

	public Boolean isBundle() {
		return null;
	}

	public BundleType bundleType() {
		return null;
	}

	public String bundleName() {
		return _name;
	}

	public String principalClass() {
		return null;
	}

	public NSDictionary<String, Object> infoDictionary() {
		return null;
	}

	public NSArray<String> dependencies() {
		return _dependencies;
	}

	public NSProjectLayout projectLayout() {
		return null;
	}

	public boolean isProjectRoot() {
		return _isProjectRoot;
	}
}
