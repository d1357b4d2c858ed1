package com.brimemex.foundation;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;

/**
 * Access to the resources of bundles.
 */
public class NSBundle {

	/**
	 * Whether the resource at the URL exists: a file on disk, or anything else that can be opened.
	 */
	public static boolean _bundleUrlExists(URL url) {
		if (url == null) {
			return false;
		}
		if ("file".equalsIgnoreCase(url.getProtocol())) {
			try {
				// toURI decodes escapes such as %20 in the path; a URL that is not a valid URI
				// falls back to its raw path.
				return new File(url.toURI()).exists();
			} catch (URISyntaxException | IllegalArgumentException e) {
				return new File(url.getFile()).exists();
			}
		}
		try {
			URLConnection connection = url.openConnection();
			connection.setUseCaches(false);
			// Opening the stream is the existence test, and it is closed at once; with caches off,
			// an earlier cached answer is not reused.
			try (InputStream stream = connection.getInputStream()) {
				return true;
			}
		} catch (IOException e) {
			return false;
		}
	}
}
