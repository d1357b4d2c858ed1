/*
 * Chains project analyzers behind one interface so that each question falls through to the next
 * analyzer until one answers. The order of addProjectAnalyzer calls sets priority: an earlier
 * analyzer's non-null answer hides every later one. With no analyzers added, each object answer is
 * null and isProjectRoot is false.
 */
package com.brimemex.foundation.development;

import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSDictionary;
import com.brimemex.foundation.NSMutableArray;

import java.util.function.Function;

/**
 * Asks its analyzers in the order they were added; each answer is the first one that is not null.
 */
public class NSCompositeProjectAnalyzer implements NSProjectAnalyzer {

	private final NSMutableArray<NSProjectAnalyzer> _projectAnalyzers = new NSMutableArray<NSProjectAnalyzer>();

	public void addProjectAnalyzer(NSProjectAnalyzer projectAnalyzer) {
		_projectAnalyzers.addObject(projectAnalyzer);
	}

	/**
	 * Stops at the first non-null answer, so later analyzers are not asked. For example, with a
	 * build.properties analyzer added before an Eclipse one, bundleName is project.name when it is
	 * set, else the .project name.
	 */
	private <T> T _firstAnswer(Function<NSProjectAnalyzer, T> question) {
		for (NSProjectAnalyzer projectAnalyzer : _projectAnalyzers) {
			T answer = question.apply(projectAnalyzer);
			if (answer != null) {
				return answer;
			}
		}
		return null;
	}

	public Boolean isBundle() {
		return _firstAnswer(NSProjectAnalyzer::isBundle);
	}

	public BundleType bundleType() {
		return _firstAnswer(NSProjectAnalyzer::bundleType);
	}

	public String bundleName() {
		return _firstAnswer(NSProjectAnalyzer::bundleName);
	}

	public String principalClass() {
		return _firstAnswer(NSProjectAnalyzer::principalClass);
	}

	public NSDictionary<String, Object> infoDictionary() {
		return _firstAnswer(NSProjectAnalyzer::infoDictionary);
	}

	public NSArray<String> dependencies() {
		return _firstAnswer(NSProjectAnalyzer::dependencies);
	}

	public NSProjectLayout projectLayout() {
		return _firstAnswer(NSProjectAnalyzer::projectLayout);
	}

	/**
	 * True when any of the analyzers says so.
	 */
	public boolean isProjectRoot() {
		// This does not go through _firstAnswer: a boxed false is non-null and would end the
		// search at the first analyzer.
		for (NSProjectAnalyzer projectAnalyzer : _projectAnalyzers) {
			if (projectAnalyzer.isProjectRoot()) {
				return true;
			}
		}
		return false;
	}
}
