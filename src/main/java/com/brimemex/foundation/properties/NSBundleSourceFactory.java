/*
 * Keeps two process-wide lists of bundle URLs and, when asked for sources, builds a fresh
 * NSPropertyFileSource for each URL, registered bundles first and main bundle URLs after them.
 * Registration inserts at index 0 and ignores duplicates, so within each list the most recently
 * registered URL comes first. Each list is guarded by its own monitor, and the two locks are taken
 * one after the other, never nested.
 */
package com.brimemex.foundation.properties;

import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSMutableArray;
import com.brimemex.foundation.NSValueUtilities;

import java.io.File;
import java.net.URI;
import java.net.URL;

/**
 * A source factory which creates sources for all registered bundles.
 */
public class NSBundleSourceFactory extends NSSourceFactory {
    private static NSMutableArray<URL> _registeredURLs = new NSMutableArray<>();
    private static NSMutableArray<URL> _mainBundleURLs = new NSMutableArray<>();

    public static void registerURL(URL url, boolean isJar) {
        synchronized (_registeredURLs) {
            // Registering A then B yields [B, A]; registering A again leaves the list unchanged.
            if (!_registeredURLs.containsObject(url)) {
                _registeredURLs.insertObjectAtIndex(url, 0);
            }
        }
    }

    public static void registerMainBundleURL(URL url, boolean isJar) {
        synchronized (_mainBundleURLs) {
            if (!_mainBundleURLs.containsObject(url)) {
                _mainBundleURLs.insertObjectAtIndex(url, 0);
            }
        }
    }

    @Override
    public NSArray<NSPropertySource> sourcesForProperties(NSPropertiesCoordinator properties) {
        NSMutableArray<NSPropertySource> sources = new NSMutableArray<NSPropertySource>();
        synchronized (_registeredURLs) {
            for (URL url : _registeredURLs) {
                NSPropertyFileSource source = null;
                // Jar URLs are read through the URL; any other is read as a local file, its path
                // decoded.
                if (url.getProtocol().equals("jar")) {
                    source = new NSPropertyFileSource(properties, url);
                } else {
                    source = new NSPropertyFileSource(properties, new File(URI.create(url.toString())), false);
                }
                // Each source gets its own error delegate. NSValidateProperties is read from the
                // system properties at this moment and counts as true when unset.
                source.setFileErrorDelegate(new NSBundleSourceErrorDelegate(NSValueUtilities.booleanValue(System.getProperty("NSValidateProperties", "true"))));
                sources.addObject(source);
            }
        }
        synchronized (_mainBundleURLs) {
            for (URL url : _mainBundleURLs) {
                NSPropertyFileSource source = null;
                if (url.getProtocol().equals("jar")) {
                    source = new NSPropertyFileSource(properties, url);
                } else {
                    source = new NSPropertyFileSource(properties, new File(URI.create(url.toString())), false);
                }
                source.setFileErrorDelegate(new NSBundleSourceErrorDelegate(NSValueUtilities.booleanValue(System.getProperty("NSValidateProperties", "true"))));
                sources.addObject(source);
            }

            // Returned while still holding the main bundle lock, after both lists have been turned
            // into sources.
            return sources;
        }
    }

}
