/*
 * Builds the text for a failed file and the chain of files that included it, as used in load error
 * messages.
 */
package com.brimemex.foundation.properties;

import com.brimemex.foundation.NSArray;

import java.util.Enumeration;

public class _NSPropertyUtilities {

    public static String descriptionForFileAndIncludeChain(NSPropertyFileSource.NSFileLocation failedFile, NSArray<NSPropertyFileSource.NSFileLocation> includeChain) {
        String fileDescription = "'" + failedFile.toString() + "'";
        // A null or empty chain leaves just the quoted file name.
        if (includeChain != null && includeChain.count() > 0) {
            fileDescription += " (";
            // The chain is walked from its last element back: with chain [a, b] and failed file f
            // the result is 'f' (included from 'b', included from 'a').
            Enumeration<NSPropertyFileSource.NSFileLocation> fileEnumerator = includeChain.reverseObjectEnumerator();
            while (fileEnumerator.hasMoreElements()) {
                NSPropertyFileSource.NSFileLocation file = fileEnumerator.nextElement();
                fileDescription += "included from '" + file.toString() + "'";
                if (fileEnumerator.hasMoreElements())
                    fileDescription += ", ";
            }
            fileDescription += ")";
        }
        return fileDescription;
    }
}
