/*
 * Writes an image to the stream it is given, encoded in the format named at construction. It turns
 * a format that has no encoder into an IOException instead of writing nothing.
 */
package com.dornemex.abi.filesystem.manager;

import com.dornemex.abi.filesystem.manager.api.IWriteCall;

import java.awt.image.RenderedImage;
import java.io.IOException;
import java.io.OutputStream;

import javax.imageio.ImageIO;

/**
 * Writes a file with an image encoded in the given format ("png", ...).
 */
public class ImageWriteCall implements IWriteCall {

    private final RenderedImage image;

    private final String imageType;

    public ImageWriteCall(RenderedImage image, String imageType) {
        this.image = image;
        this.imageType = imageType;
    }

    @Override
    public void call(OutputStream outputStream) throws IOException {
        // ImageIO.write returns false when no registered writer handles imageType, and in that
        // case nothing is written; the exception stops the caller from keeping an empty file as if
        // it held an image.
        if (!ImageIO.write(image, imageType, outputStream)) {
            throw new IOException("no image writer for type " + imageType);
        }
    }
}
