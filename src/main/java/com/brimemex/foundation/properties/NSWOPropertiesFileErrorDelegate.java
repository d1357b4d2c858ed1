package com.brimemex.foundation.properties;

import com.brimemex.foundation.NSArray;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An error delegate for a file source when loading properties from a user provided file on the filesystem.
 */
public class NSWOPropertiesFileErrorDelegate implements NSPropertyFileSource.FileErrorDelegate {

    private static final Logger log = LoggerFactory.getLogger(NSWOPropertiesFileErrorDelegate.class);

    private boolean _validateProperties;

    public NSWOPropertiesFileErrorDelegate(boolean validateProperties) {
        _validateProperties = validateProperties;
    }

    /**
     * Handles a failure to load a properties file: when validating, throws a runtime exception, otherwise
     * logs the error.
     * 
     * @param failedFile
     *            file that failed to load
     */
    public void handleLoadingError(NSPropertiesCoordinator coordinator, NSPropertyFileSource.NSFileLocation failedFile, NSArray<NSPropertyFileSource.NSFileLocation> includeChain, Exception exception) {
        // For example, "'a.properties' (included from 'b.properties', included from
        // 'c.properties')".
        String fileDescription = _NSPropertyUtilities.descriptionForFileAndIncludeChain(failedFile, includeChain);

        // With validation on, a load failure aborts through an unchecked exception instead of
        // being logged.
        if (_validateProperties)
            throw new RuntimeException("Failed to load " + fileDescription + ": " + exception.getMessage(), exception);
        else
            log.error("Failed to load {}", fileDescription, exception);
    }

}
