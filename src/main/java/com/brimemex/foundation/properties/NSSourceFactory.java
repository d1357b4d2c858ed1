package com.brimemex.foundation.properties;

import com.brimemex.foundation.NSArray;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Generate property sources when a {@link NSPropertiesCoordinator} needs to start loading properties.
 */
public abstract class NSSourceFactory {

    private static final Logger log = LoggerFactory.getLogger(NSSourceFactory.class);

    /**
     * Creates and returns the sources for a property coordinator. This result must always contain the same sources
     * 
     * @param properties
     *            requesting the sources, either to create a new coordinator or to reset it.
     * @return the sources in the correct order (least important first)
     */
    public abstract NSArray<NSPropertySource> sourcesForProperties(NSPropertiesCoordinator properties);

    /**
     * Processes original properties path with a String value according to the system property
     * "NSProperties.canonicalizePropertiesPaths". Basically, either we use a File, the canonical path, or
     * its absolute path.
     * 
     * @param originalPropertiesPath properties original path
     * @return properties processed path
     */
    public static String processedPropertiesPath(String originalPropertiesPath) {
        String propertiesPath = null;

        // A null path yields null rather than a File for the working directory.
        if (originalPropertiesPath != null) {
            propertiesPath = processedPropertiesPath(new File(originalPropertiesPath));
        }

        return propertiesPath;
    }

    /**
     * Processes original properties path with a File instance according to the system property
     * "NSProperties.canonicalizePropertiesPaths". Basically, either we use the canonical path, or its
     * absolute path.
     * 
     * @param originalPropertiesFile properties original file
     * @return properties processed path
     */
    public static String processedPropertiesPath(File originalPropertiesFile) {
        String propertiesPath = null;

        if (originalPropertiesFile != null) {
            // Any value other than a case-insensitive "true", including an unset property, selects
            // the absolute path.
            if (Boolean.valueOf(System.getProperty("NSProperties.canonicalizePropertiesPaths", "false")))
                // Use the canonical path instead of the absolute path
                // Note that the canonical path is system dependent and might differ from the absolute path
                propertiesPath = safeCanonicalPath(originalPropertiesFile);
            else
                propertiesPath = originalPropertiesFile.getAbsolutePath();
        }

        return propertiesPath;
    }

    /**
     * Translates a pathname to the file's canonical path.
     */
    protected static String safeCanonicalPath(File file) {
        String propertiesPath = null;

        if (file != null) {
            try {
                propertiesPath = file.getCanonicalPath();
            } catch (IOException e) {
                // Any IOException lands here, not only a missing file; the method then returns
                // null, so callers must handle a null path.
                log.error("The file '{}' does not exist: {}", file, e.getMessage());
            }
        }

        return propertiesPath;
    }

    /**
     * Processes originalURL for a {@link URL} according to the "NSProperties.canonicalizePropertiesPaths" definition.
     * Basically, either we use the canonical path, or its absolute path on file protocol, or we leave it untouched.
     * 
     * @param unprocessedURL
     *            original URL
     * @return processed url
     * @throws URISyntaxException
     *             in case of some invalidity when converting a {@link URL} to a URI
     * @throws MalformedURLException
     *             in case of some invalidity when converting a {@link java.net.URI} into an {@link URL}
     * @throws FileNotFoundException
     *             if URL maps to a File that is not actually a readable File
     */
    public static URL processedPropertiesURL(URL unprocessedURL) throws FileNotFoundException, URISyntaxException, MalformedURLException {
        URL processedPropertiesURL = unprocessedURL;

        // Only file URLs are checked and rewritten; every other protocol, and null, is returned
        // unchanged.
        if (unprocessedURL != null && "file".equalsIgnoreCase(unprocessedURL.getProtocol())) {
            File userPropertiesFile = new File(unprocessedURL.toURI());

            // A missing file also fails isFile, so this reports missing files, directories and
            // unreadable files alike.
            if (!userPropertiesFile.isFile() || !userPropertiesFile.canRead())
                throw new FileNotFoundException("Properties file is a directory or not readable: " + unprocessedURL);

            // If canonicalization fails this path is null and new File(null) throws
            // NullPointerException.
            String processedPropertiesPath = processedPropertiesPath(userPropertiesFile);
            processedPropertiesURL = new File(processedPropertiesPath).toURI().toURL();
        }

        return processedPropertiesURL;
    }
}
