/*
 * Static front for map file access. A single IMapLibraryLoader is registered through
 * setMapLibraryLoader, and every load call fetches it and passes the Reference on.
 * loadBackImageDescription builds on loadBackImage and decodes the image only to read its size.
 * Loads made before registration fail with MapLoaderException instead of a NullPointerException.
 */
package com.dornemex.abi.map;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;

/**
 * Loads the files of a designed map (svg template, background image) through the registered map
 * library loader.
 */
public class MapLoader {

    /**
     * Volatile, so a loader registered by one thread is seen by loading threads without further
     * locking.
     */
    private static volatile IMapLibraryLoader mapLibraryLoader;

    private MapLoader() {
    }

    /**
     * A later call replaces the loader for all callers, and passing null makes loads fail again.
     */
    public static void setMapLibraryLoader(IMapLibraryLoader loader) {
        mapLibraryLoader = loader;
    }

    private static IMapLibraryLoader getLoader() throws MapLoaderException {
        // Read once into a local, so a concurrent replacement between the check and the return
        // cannot hand back null.
        IMapLibraryLoader loader = mapLibraryLoader;
        if (loader == null) {
            throw new MapLoaderException("no map library loader is registered");
        }
        return loader;
    }

    /**
     * The svg template of the map; the caller closes the stream.
     */
    public static InputStream loadTemplate(Reference reference) throws MapNotFoundException, MapLoaderException {
        return getLoader().loadSvg(reference);
    }

    /**
     * The background image of the map, or null when it has none; the caller closes the stream.
     */
    public static InputStream loadBackImage(Reference reference) throws MapNotFoundException, MapLoaderException {
        return getLoader().loadBackImage(reference);
    }

    /**
     * The page size of the background image (its pixel size), or null when the map has none.
     */
    public static BackImage loadBackImageDescription(Reference reference)
            throws MapNotFoundException, MapLoaderException {
        InputStream in = loadBackImage(reference);
        if (in == null) {
            return null;
        }
        try {
            // ImageIO.read returns null when no registered reader knows the format, and it leaves
            // the stream open, which the finally block then closes. A 1920 by 1080 image gives
            // BackImage(1920, 1080).
            BufferedImage image = ImageIO.read(in);
            if (image == null) {
                throw new MapLoaderException("unsupported background image");
            }
            return new BackImage(image.getWidth(), image.getHeight());
        } catch (IOException e) {
            throw new MapLoaderException(e, "load background image error");
        } finally {
            try {
                // A failure while closing is ignored, so it cannot mask the result or an exception
                // already thrown.
                in.close();
            } catch (IOException e) {
                // closing a read stream
            }
        }
    }

    /**
     * Reads the files of the maps kept in the map library.
     */
    public interface IMapLibraryLoader {

        InputStream loadSvg(Reference reference) throws MapNotFoundException, MapLoaderException;

        /**
         * MapLoader treats a null return as a map with no background image.
         */
        InputStream loadBackImage(Reference reference) throws MapNotFoundException, MapLoaderException;
    }

    /**
     * A map as a chart refers to it: its id and its full path.
     */
    public static class Reference {

        private final String refToId;
        private final String refToFullPath;

        /**
         * Both fields are final, so a Reference cannot change after it is built.
         */
        public Reference(String refToId, String refToFullPath) {
            this.refToId = refToId;
            this.refToFullPath = refToFullPath;
        }

        public String getRefToId() {
            return refToId;
        }

        public String getRefToFullPath() {
            return refToFullPath;
        }
    }

    /**
     * The page size of a background image.
     */
    public static class BackImage {

        private final int pageWidth;
        private final int pageHeight;

        /**
         * When built by loadBackImageDescription, the values are the decoded image's pixel width
         * and height.
         */
        public BackImage(int pageWidth, int pageHeight) {
            this.pageWidth = pageWidth;
            this.pageHeight = pageHeight;
        }

        public int getPageWidth() {
            return pageWidth;
        }

        public int getPageHeight() {
            return pageHeight;
        }
    }

    public static class MapNotFoundException extends Exception {

        private static final long serialVersionUID = -3409811207411593361L;

        public MapNotFoundException(String message) {
            super(message);
        }

        /**
         * Takes the cause first, the reverse of Exception's own (message, cause) order;
         * MapLoaderException does the same.
         */
        public MapNotFoundException(Throwable cause, String message) {
            super(message, cause);
        }
    }

    public static class MapLoaderException extends Exception {

        private static final long serialVersionUID = 6520981305124617452L;

        public MapLoaderException(String message) {
            super(message);
        }

        public MapLoaderException(Throwable cause, String message) {
            super(message, cause);
        }
    }
}
