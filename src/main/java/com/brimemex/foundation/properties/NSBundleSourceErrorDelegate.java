package com.brimemex.foundation.properties;

import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSBundle;

import java.io.FileNotFoundException;
import java.net.MalformedURLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handler for fallback and failure cases when loading a file fails.
 * One instance is usually used for one bundle.
 */
public class NSBundleSourceErrorDelegate implements NSPropertyFileSource.FileErrorDelegate {
    private static final Logger log = LoggerFactory.getLogger(NSBundleSourceErrorDelegate.class);

    /**
     * If validation is disabled than loading errors are ignored
     */
    private boolean _validateProperties;

    public NSBundleSourceErrorDelegate(boolean validateProperties) {
        _validateProperties = validateProperties;
    }
    
    /**
     * Entry point to handle a loading error.
     * @param properties Property coordinator
     * @param failedFile Location of the file that failed to load
     * @param includeChain Include chain found so far that lead to the file
     * @param exception Exception thrown from the loading
     */
    public void handleLoadingError(NSPropertiesCoordinator properties, NSPropertyFileSource.NSFileLocation failedFile, NSArray<NSPropertyFileSource.NSFileLocation> includeChain, Exception exception) {
        // Built once so every thrown or logged message names the file and the include chain that
        // led to it.
        String fileDescription = _NSPropertyUtilities.descriptionForFileAndIncludeChain(failedFile, includeChain);

        // Missing files are only fatal when validation is on and the URL still resolves; otherwise
        // they are silently skipped without logging.
        if (exception instanceof FileNotFoundException) {
            // A missing file is not important unless we have validation on.
            if (_validateProperties) {
                try {
                    // However if the file really exists, we still need to throw an exception.
                    if (NSBundle._bundleUrlExists(failedFile.toURL())) {
                        throw new RuntimeException("Failed to load " + fileDescription + ".", exception);
                    }
                } catch (MalformedURLException e) {
                    // A location that cannot become a URL is treated as a loading failure while
                    // validating.
                    throw new RuntimeException("Failed to load " + fileDescription + ".", e);
                }
            }
        } else {
            // Other errors may or may not be a problem depending on if validation is on.
            if (_validateProperties) {
                // With validation on, any other exception aborts loading; otherwise it is logged
                // and the file is ignored.
                throw new RuntimeException("Failed to load " + fileDescription + ".", exception);
            }
            log.error("Error reading properties file {}. Ignoring this file.", fileDescription, exception);
        }
    }
    
    
}
