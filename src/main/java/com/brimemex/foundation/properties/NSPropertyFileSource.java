/*
 * Loads one properties file, given as a File or a URL, into this source's values, loading the
 * files its @include keys name first, depth first. Because the coordinator merges later values
 * over earlier ones by key, a file's own values win over those of its includes. NSFileLocation
 * opens, resolves and compares locations. _loadLocation carries the chain of files above the
 * current one to refuse cycles, and passes each failure to _handleLoadingError, which throws
 * unless a FileErrorDelegate is set.
 */
package com.brimemex.foundation.properties;

import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSMutableArray;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.TreeSet;

/**
 * A source reading a file in the java.util.Properties format, after the files its
 * {@value #INCLUDE_KEY} keys name.
 */
public class NSPropertyFileSource extends NSMemoryPropertySource {

    private static final String INCLUDE_KEY = "@include";

    /**
     * Decides what a failure to load a file (or one of its includes) means.
     */
    public interface FileErrorDelegate {
        /**
         * includeChain holds the files above failedFile, outermost first, not failedFile itself;
         * if the delegate returns, loading goes on without that file.
         */
        void handleLoadingError(NSPropertiesCoordinator coordinator, NSFileLocation failedFile, NSArray<NSFileLocation> includeChain, Exception exception);
    }

    /**
     * A properties file given as a File or as a URL.
     */
    public static class NSFileLocation {
        /**
         * Each constructor sets one of these fields and leaves the other null.
         */
        private final File _file;
        private final URL _url;

        public NSFileLocation(File file) {
            _file = file;
            _url = null;
        }

        public NSFileLocation(URL url) {
            _file = null;
            _url = url;
        }

        public URL toURL() throws MalformedURLException {
            return _file != null ? _file.toURI().toURL() : _url;
        }

        protected InputStream _openStream() throws Exception {
            if (_file != null) {
                return new FileInputStream(_file);
            }
            try {
                // Without the cache a reset reads a changed jar again.
                URLConnection connection = NSSourceFactory.processedPropertiesURL(_url).openConnection();
                connection.setUseCaches(false);
                return connection.getInputStream();
            } catch (NoSuchFileException e) {
                // A jar that is not there counts as a missing file, like a missing entry in a jar.
                throw (FileNotFoundException) new FileNotFoundException(e.getMessage()).initCause(e);
            }
        }

        /**
         * The location of an included file, relative to this one unless absolute.
         */
        protected NSFileLocation _locationForInclude(String path) throws MalformedURLException {
            // A relative path is taken from the file's parent directory; for a URL, java.net.URL
            // resolution applies, so "b.properties" against "file:/conf/a.properties" gives
            // "file:/conf/b.properties".
            if (_file != null) {
                File include = new File(path);
                return new NSFileLocation(include.isAbsolute() ? include : new File(_file.getParentFile(), path));
            }
            return new NSFileLocation(new URL(_url, path));
        }

        /**
         * A URL location never passes the symbolic link check.
         */
        protected boolean _isSymbolicLink() {
            return _file != null && Files.isSymbolicLink(_file.toPath());
        }

        @Override
        public boolean equals(Object other) {
            // Files compare by canonical path, falling back to the absolute path, so two spellings
            // of one file count as the same file in cycle checks; a File and a file: URL for one
            // file still differ.
            return other instanceof NSFileLocation && _identity().equals(((NSFileLocation) other)._identity());
        }

        @Override
        public int hashCode() {
            return _identity().hashCode();
        }

        private String _identity() {
            if (_file != null) {
                String path = NSSourceFactory.safeCanonicalPath(_file);
                return path != null ? path : _file.getAbsolutePath();
            }
            return _url.toString();
        }

        @Override
        public String toString() {
            return _file != null ? NSSourceFactory.processedPropertiesPath(_file) : _url.toString();
        }
    }

    private final NSFileLocation _location;
    private final boolean _requireSymlink;
    /**
     * While null, any loading failure throws out of load.
     */
    private FileErrorDelegate _fileErrorDelegate;

    public NSPropertyFileSource(NSPropertiesCoordinator coordinator, URL url) {
        super(coordinator);
        _location = new NSFileLocation(url);
        _requireSymlink = false;
    }

    /**
     * @param requireSymlink whether the file and every file it includes must be symbolic links
     */
    public NSPropertyFileSource(NSPropertiesCoordinator coordinator, File file, boolean requireSymlink) {
        super(coordinator);
        _location = new NSFileLocation(file);
        _requireSymlink = requireSymlink;
    }

    public void setFileErrorDelegate(FileErrorDelegate delegate) {
        _fileErrorDelegate = delegate;
    }

    @Override
    public void load(NSMutableArray<NSPropertyValidationError> errors) {
        // _values is not cleared here, so each call appends to what earlier calls added; the top
        // file starts with an empty chain.
        _loadLocation(_location, new ArrayList<NSFileLocation>());
    }

    /**
     * Loads the includes of a file, then its own values; a file that fails is left out after the
     * delegate has seen the error.
     */
    private void _loadLocation(NSFileLocation location, List<NSFileLocation> includeChain) {
        Properties properties = new Properties();
        try {
            // The chain holds only the files on the current include path, so a file included from
            // two separate branches loads twice, while a file that reaches itself is an error.
            if (includeChain.contains(location)) {
                throw new IOException("Include cycle: '" + location + "' includes itself");
            }
            if (_requireSymlink && !location._isSymbolicLink()) {
                throw new IOException("'" + location + "' is not a symbolic link");
            }
            try (InputStream stream = location._openStream()) {
                properties.load(stream);
            }
        } catch (Exception e) {
            // Nothing from this file or its includes is loaded once the delegate returns.
            _handleLoadingError(location, includeChain, e);
            return;
        }

        // Properties keeps no file order, so sorting fixes both orders by key: @include.a loads
        // before @include.b, and own values go in alphabetically.
        TreeSet<String> keys = new TreeSet<String>(properties.stringPropertyNames());
        // A copy, so each include of this file gets a chain ending at this file and doesn't see
        // its siblings.
        List<NSFileLocation> chain = new ArrayList<NSFileLocation>(includeChain);
        chain.add(location);
        for (String key : keys) {
            if (_isIncludeKey(key)) {
                NSFileLocation include;
                try {
                    include = location._locationForInclude(properties.getProperty(key).trim());
                } catch (MalformedURLException e) {
                    // A bad include path is reported against the including file; the other
                    // includes and this file's own values still load when the delegate returns.
                    _handleLoadingError(location, includeChain, e);
                    continue;
                }
                _loadLocation(include, chain);
            }
        }
        for (String key : keys) {
            // Own values are added after the values of every include, so they follow them in the
            // coordinator's merge.
            if (!_isIncludeKey(key)) {
                _values.addObject(new NSPropertyValue(key, properties.getProperty(key), this));
            }
        }
    }

    private static boolean _isIncludeKey(String key) {
        // A key such as @includeX, without the period, is an ordinary value.
        return key.equals(INCLUDE_KEY) || key.startsWith(INCLUDE_KEY + ".");
    }

    private void _handleLoadingError(NSFileLocation location, List<NSFileLocation> includeChain, Exception exception) {
        NSArray<NSFileLocation> chain = new NSArray<NSFileLocation>(includeChain);
        if (_fileErrorDelegate == null) {
            throw new RuntimeException("Failed to load " + _NSPropertyUtilities.descriptionForFileAndIncludeChain(location, chain) + ".", exception);
        }
        _fileErrorDelegate.handleLoadingError(coordinator(), location, chain, exception);
    }

    @Override
    public String traceSources(boolean includeRawProperties) {
        return "---- Begin file source " + _location + ":\n" + super.traceSources(includeRawProperties) + "---- End file source " + _location + "\n";
    }

    @Override
    public String toString() {
        return "file source " + _location;
    }
}
