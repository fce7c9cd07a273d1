/*
 * Base for image exporters: a subclass implements exportToFile, builds a BufferedImage of the type
 * given by getBufferedImageType, and passes it to writeImg. writeImg writes the image through the
 * target file as an ImageWriteCall. Both helpers read imageType, so a subclass must set it before
 * calling either one.
 */
package com.dornemex.abi.export.image;

import com.dornemex.abi.core.exception.ExportException;
import com.dornemex.abi.core.exception.UserStoppedException;
import com.dornemex.abi.export.common.exception.ExportIOException;
import com.dornemex.abi.export.common.exception.ExportUnsupportedImageTypeException;
import com.dornemex.abi.filesystem.manager.ImageWriteCall;
import com.dornemex.abi.filesystem.manager.api.IFile;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.IOException;

abstract class AbstractImageExport
{
    protected Color backgroundColor = Color.white;

    protected String imageType;

    public abstract void exportToFile(IFile exportFile)
        throws ExportException, UserStoppedException;

    /**
     * Only "png", in any case, is accepted, and it maps to an ARGB image so transparency is kept.
     * Any other value, including null, throws ExportUnsupportedImageTypeException before an image
     * is allocated.
     */
    protected int getBufferedImageType()
        throws ExportException
    {
        int iImageType;
        if("png".equalsIgnoreCase(imageType))
        {
            iImageType = BufferedImage.TYPE_INT_ARGB;
        }
        else
        {
            throw new ExportUnsupportedImageTypeException(
                    "Unsupported image type exception! Image type is "
                            + imageType);
        }
        return iImageType;
    }

    protected void writeImg(BufferedImage image, IFile file)
        throws ExportException
    {
        try
        {
            file.write(new ImageWriteCall(image, imageType), true);
        }
        catch(IOException e)
        {
            throw new ExportIOException("write to file error!", e);
        }
    }

}
