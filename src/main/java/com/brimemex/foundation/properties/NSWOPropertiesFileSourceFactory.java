package com.brimemex.foundation.properties;

import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSMutableArray;
import com.brimemex.foundation.NSProperties;

import java.io.File;

/**
 * Returns the global properties file sources in the order they are checked.
 */
public class NSWOPropertiesFileSourceFactory extends NSSourceFactory {

    /**
     * Default Property key for the global properties file
     */
    public static final String NS_GLOBAL_PROPERTIES_PATH = "NSGlobalPropertiesPath";

    /**
     * Legacy property key for the global properties file.
     */
    private static final String LEGACY_GLOBAL_PROPERTIES_PATH = "WebObjectsPropertiesReplacement";

    /**
     * Returns the sources for the global properties file, if it exists. If {@value #NS_GLOBAL_PROPERTIES_PATH} or
     * {@value #LEGACY_GLOBAL_PROPERTIES_PATH} are defined, we use their value to replace the default, and when
     * validation is on will raise an exception if the indicated file is not found.
     * 
     * @param properties
     *            requesting the sources, either to create a new coordinator or to reset it.
     * @return the sources in the correct order (least important first)
     */
    @Override
    public NSArray<NSPropertySource> sourcesForProperties(NSPropertiesCoordinator properties) {
        NSMutableArray<NSPropertySource> sources = new NSMutableArray<NSPropertySource>(2);
        String userhome = System.getProperty("user.home");
        // Validation is on unless NSValidateProperties is set to something other than "true".
        boolean validateProperties = Boolean.valueOf(System.getProperty("NSValidateProperties", "true"));

        boolean globalPropertiesPathOverride = false;
        NSMutableArray<File> filesToCheck = new NSMutableArray<File>();
        String wopropsfile = System.getProperty(NS_GLOBAL_PROPERTIES_PATH);


        // The legacy key is read only when the newer key is unset; an empty newer value still
        // blocks the fallback.
        if (wopropsfile == null) {
            wopropsfile = System.getProperty(LEGACY_GLOBAL_PROPERTIES_PATH);
        }

        // The check for existing files is made later
        if (wopropsfile != null && wopropsfile.length() > 0) {
            // A relative override is tried under user.home first, then against the working
            // directory, so both may be added.
            if (userhome != null && userhome.length() > 0 && !new File(wopropsfile).isAbsolute()) {
                // The file relative to the user home is checked first
                filesToCheck.addObject(new File(userhome, wopropsfile));
            }

            filesToCheck.addObject(new File(wopropsfile));

            globalPropertiesPathOverride = true;
        }
        else if (userhome != null && userhome.length() > 0) {
            filesToCheck.addObject(new File(userhome, "WebObjects.properties"));
        }

        File propsFile = null;
        for (int i = 0; i < filesToCheck.count(); i++) {
            propsFile = filesToCheck.objectAtIndex(i);
            // Only a readable file is loaded; an override found nowhere is reported below when
            // validating, and a missing or unreadable default file is skipped without any error.
            boolean loadGlobalProperties = propsFile.exists() && propsFile.isFile() && propsFile.canRead();

            if (loadGlobalProperties) {
                NSPropertyFileSource source = new NSPropertyFileSource(properties, propsFile, NSProperties._shouldRequireSymlinkedGlobalAndIncludeProperties());
                // An explicit override makes file errors throw even when validation is off.
                boolean validateFileErrors = validateProperties || globalPropertiesPathOverride;
                source.setFileErrorDelegate(new NSWOPropertiesFileErrorDelegate(validateFileErrors));
                sources.addObject(source);
            }
        }

        // With an override set and validation on, a missing file is an error
        if (sources.count() == 0 && globalPropertiesPathOverride && validateProperties)
            throw new RuntimeException("There was no global properties file '" + wopropsfile + "'.");

        return sources;
    }
}
