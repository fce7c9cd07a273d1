/*
 * Exports a fixed thumbnail for chart types that are not drawn from data. The resource named for
 * the type is read from the classpath and re-encoded as PNG into the export file.
 */
package com.dornemex.abi.export.chart.renderer.square;

import com.dornemex.abi.core.exception.ExportException;
import com.dornemex.abi.core.model.analysis.square.SquareChartType;
import com.dornemex.abi.export.common.exception.ExportIOException;
import com.dornemex.abi.filesystem.manager.api.IFile;
import com.dornemex.abi.filesystem.manager.api.IWriteCall;

import java.awt.image.BufferedImage;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

public class StaticChartImgGenerator {

    /**
     * 静态图缩略图资源名
     *
     */
    private static final Map<SquareChartType, String> STATIC_CHART_RESOURCE = new HashMap<>(4);

    static {
        // Resource names are relative, so they resolve against this class's package. Only GIS and
        // EChartsDisplayer have a thumbnail here.
        STATIC_CHART_RESOURCE.put(SquareChartType.GIS, "gis_chart_thumbnail.png");
        STATIC_CHART_RESOURCE.put(SquareChartType.EChartsDisplayer, "echarts_thumbnail.png");
    }

    public void writeImg(IFile exportFile, SquareChartType chartType) throws ExportException {
        InputStream fileInputStream = null;
        try {
            String imageResource = STATIC_CHART_RESOURCE.get(chartType);
            fileInputStream = StaticChartImgGenerator.class.getResourceAsStream(imageResource);
            // The image is decoded in full before the write, so the callback only has to encode it
            // to PNG into the export stream.
            final BufferedImage gisBufferedImage= ImageIO.read(fileInputStream);
            exportFile.write(new IWriteCall() {
                public void call(OutputStream outputStream) throws IOException {
                    ImageIO.write(gisBufferedImage, "png", outputStream);
                }
            }, true);
        } catch (FileNotFoundException e) {
            closeStream(fileInputStream);
            throw new ExportIOException("WriteImg error!", e);
        } catch (IOException e1) {
            closeStream(fileInputStream);
            throw new ExportIOException("WriteImg error!", e1);
        } finally {
            closeStream(fileInputStream);
        }
    }

    /**
     * Closes a possibly null stream and turns a close failure into ExportIOException.
     */
    private void closeStream(InputStream inputStream) throws ExportIOException {
        if (inputStream != null) {
            try {
                inputStream.close();
            } catch (IOException e) {
                throw new ExportIOException("Close InputStream error!", e);
            }
        }
    }

}
