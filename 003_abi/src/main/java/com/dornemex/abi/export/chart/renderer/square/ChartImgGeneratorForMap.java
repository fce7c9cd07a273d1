/*
 * Paints a map chart as a PNG. It loads an SVG map template, colours the region paths bound to
 * each chart category, and rasterizes the result with Batik into the export file. writeImg drives
 * the flow: getMapSvg supplies the DOM, hslToHex and its helpers turn category colours into fill
 * values, and one of the two transcodeSVGDomToIMG overloads does the output. When a background
 * image is supplied, the plain overload first renders the map to a temporary file, and that image
 * is then drawn over the scaled background.
 */
package com.dornemex.abi.export.chart.renderer.square;

import com.dornemex.abi.common.xml.IXmlElement;
import com.dornemex.abi.common.xml.XmlParsingException;
import com.dornemex.abi.common.xml.XmlUtil;
import com.dornemex.abi.common.xml.impl.XmlDomWriter;
import com.dornemex.abi.core.exception.ExportException;
import com.dornemex.abi.core.model.analysis.common.OutsideReference;
import com.dornemex.abi.core.model.analysis.square.chart.property.AbstractChartProperty;
import com.dornemex.abi.core.model.analysis.square.chart.property.MapChartProperty;
import com.dornemex.abi.core.model.exhibition.common.chart.AbstractNormalChartModel;
import com.dornemex.abi.export.common.exception.ExportIOException;
import com.dornemex.abi.filesystem.manager.FileFactory;
import com.dornemex.abi.filesystem.manager.api.IFile;
import com.dornemex.abi.filesystem.manager.api.IWriteCall;
import com.dornemex.abi.filesystem.manager.model.TempFileType;
import com.dornemex.abi.map.MapLoader;
import com.dornemex.abi.util.CloseUtil;

import java.awt.Graphics2D;
import java.awt.Transparency;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.apache.batik.transcoder.TranscoderException;
import org.apache.batik.transcoder.TranscoderInput;
import org.apache.batik.transcoder.TranscoderOutput;
import org.apache.batik.transcoder.image.PNGTranscoder;

/**
 * 地理图绘制生成图
 */
public class ChartImgGeneratorForMap {
    /**
     * 生成地理图
     * 
     * @param width 宽度
     * @param height 高度
     * @param model 图
     * @param chartProperty 图属性
     * @param file 为了将生成的图写入导出文件系统，将一个需要写的文件传入，不用字节数组传入，可以节约内存
     * @param imageType 目前用png
     * @param backImg SVG背景图
     * @throws ExportException 导出异常
     */
    @SuppressWarnings("unchecked")
    public void writeImg(int width, int height, Object model, AbstractChartProperty chartProperty, IFile file,
        String imageType, InputStream backImgIS, MapLoader.BackImage backImg)
        throws ExportException {
        // These casts assume the caller passes map properties and a normal chart model; any other
        // type fails here with ClassCastException.
        MapChartProperty property = (MapChartProperty)chartProperty;

        Map<String, List<String>> regionMapping = property.getRegionMapping();

        AbstractNormalChartModel chartModel = (AbstractNormalChartModel)model;
        List<AbstractNormalChartModel.Category> categories = chartModel.getCategories();

        OutsideReference outsideReference = property.getOutsideReference();
        // With no outside reference both ids stay null, and the template reference is still built
        // from those nulls.
        String refToId = outsideReference == null ? null : outsideReference.getRefToId();
        String refToFullPath = outsideReference == null ? null : outsideReference.getRefToFullPath();
        IXmlElement svgRoot = getMapSvg(refToId, refToFullPath);
        // Region shapes are the path children of the g element returned for the SVG root; paths
        // anywhere else are never coloured.
        IXmlElement graphicNode = XmlUtil.getChild(svgRoot, "g");
        List<IXmlElement> nodes = XmlUtil.getChildren(graphicNode, "path");

        // Without a region mapping the template is rendered with its own colours.
        if (regionMapping != null) { // 绑定地理信息才处理
            Map<String, IXmlElement> nodeSearcher = new HashMap<String, IXmlElement>();
            for (IXmlElement node : nodes) {
                // Indexing paths by their name attribute makes each region lookup a single map
                // hit; if two paths share a name, the later one wins.
                nodeSearcher.put(node.getAttribute("name"), node);
            }
            for (AbstractNormalChartModel.Category category : categories) {
                String label = category.getLabel();
                String color = category.getColor();
                // Categories missing a label or a colour are skipped, and region names not found
                // in the template are ignored without error.
                if (label != null && color != null) {
                    List<String> boundRegions = regionMapping.get(label);
                    if (boundRegions != null) {
                        // 填充颜色是这样的格式style="fill:#00693c;fill-opacity:1" 或者 "fill:hsl(60,100%,50%);fill-opacity:1"
                        String css = "fill:" + hslToHex(color) + ";fill-opacity:1";
                        for (String regionName : boundRegions) {
                            IXmlElement node = nodeSearcher.get(regionName);
                            if (node != null) {
                                // This replaces the whole style attribute, so any other inline
                                // styling on the path is dropped.
                                node.setAttribute("style", css);
                            }
                        }
                    }
                }
            }
        }


        // Compositing needs both the image stream and its page-size description; if either is
        // missing, the map is rendered alone.
        if (backImgIS == null || backImg == null) {
            transcodeSVGDomToIMG(svgRoot, file, imageType, width, height);
        } else {
            transcodeSVGDomToIMG(svgRoot, file, imageType, width, height, backImgIS, backImg);
        }
    }

    /**
     * Resolves the template through MapLoader and parses it into a DOM. Lookup and parse failures
     * are both rethrown as ExportIOException, and the finally block closes the stream whether
     * parsing succeeds or not.
     */
    private IXmlElement getMapSvg(String refToId, String refToFullPath) throws ExportException {
        com.dornemex.abi.map.MapLoader.Reference ref =
            new com.dornemex.abi.map.MapLoader.Reference(refToId, refToFullPath);
        InputStream inStm = null;
        try {
            inStm = MapLoader.loadTemplate(ref);
        } catch (MapLoader.MapNotFoundException e) {
            throw new ExportIOException("get map templete file failed", e);
        } catch (MapLoader.MapLoaderException e) {
            throw new ExportIOException("get map templete file failed", e);
        }

        IXmlElement root;
        try {
            root = XmlUtil.loadRootElement(inStm);
        } catch (XmlParsingException e) {
            throw new ExportIOException("build dom tree failed", e);
        } catch (IOException e) {
            throw new ExportIOException("build dom tree failed", e);
        } finally {
            CloseUtil.close(inStm);
        }
        return root;
    }

    private void transcodeSVGDomToIMG(IXmlElement document, IFile file, String imageType, int width, int height)
        throws ExportIOException {
        // Step -1: We first create the transcoder
        // CHECKSTYLE:OFF
        final PNGTranscoder transcoder = new PNGTranscoder(); // TODO how about other image types
        // CHECKSTYLE:ON
        transcoder.addTranscodingHint(PNGTranscoder.KEY_WIDTH, new Float(width));
        // The width and height hints set the pixel size of the output image.
        transcoder.addTranscodingHint(PNGTranscoder.KEY_HEIGHT, new Float(height));

        final ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        XmlDomWriter writer = new XmlDomWriter();
        // Serializing with the SVG default namespace keeps the elements in the SVG namespace when
        // the transcoder reads them back from this byte copy.
        writer.setDefaultNamespaceUri("http://www.w3.org/2000/svg");
        try {
            writer.write(document, outputStream);
        } catch (IOException ex) {
            throw new ExportIOException(ex);
        }

        final InputStream inputStream = new ByteArrayInputStream(outputStream.toByteArray());
        final TranscoderInput input = new TranscoderInput(inputStream);

        // Step -4: Finally, we do the transcoding
        OutputStream os = null;
        try {
            // Transcoding runs inside the write callback, so the PNG streams straight into the
            // export file. TranscoderException is wrapped in IOException because that is the only
            // checked exception the callback may throw.
            file.write(new IWriteCall() {
                public void call(OutputStream outputStream) throws IOException {
                    TranscoderOutput output = new TranscoderOutput(outputStream);
                    try {
                        transcoder.transcode(input, output);
                    } catch (TranscoderException e) {
                        throw new IOException(e);
                    }
                }
            }, true);
        } catch (IOException e) {
            throw new ExportIOException(e);
        } finally {
            CloseUtil.close(inputStream);
            CloseUtil.close(os);
        }
    }

    /**
     * Renders the map to a temporary PNG and reads it back. It then paints that image over the
     * background, which is scaled into the frame, and writes the merged PNG to file. The finally
     * block deletes the temporary file, even on failure.
     */
    private void transcodeSVGDomToIMG(IXmlElement document,
        IFile file,
        String imageType,
        int width,
        int height,
        final InputStream backImg,
        MapLoader.BackImage backImgWidth) throws ExportIOException {
        IFile tempFile = FileFactory.newTempFile(TempFileType.EXPORT);
        transcodeSVGDomToIMG(document, tempFile, imageType, width, height);
        InputStream fileInputStream = null;
        final int pageHeight = backImgWidth.getPageHeight();
        final int pageWidth = backImgWidth.getPageWidth();
        try {
            int x = 0;
            int y = 0;
            int backWidth = width;
            int backHeight = height;
            // 根据pptx缩略图比例进行缩放，等比不拉伸高宽
            float pageWToHRatio = (float)pageWidth / (float)pageHeight;
            float thumbWToHRatio = (float)width / (float)height;
            // Letterboxes the background to keep the page's aspect ratio. For a 1600x900 page in a
            // 400x300 frame the page is wider, so backHeight = round(400 / 1.778) = 225 and y =
            // round(75 / 2) = 38, which centres it vertically. A taller page instead narrows the
            // width and centres it on x.
            if (pageWToHRatio > thumbWToHRatio) {
                backHeight = Math.round((float)width / pageWToHRatio);
                y = Math.round(((float)height - (float)backHeight) / 2.0F);
            } else {
                backWidth = Math.round((float)height * pageWToHRatio);
                x = Math.round(((float)width - (float)backWidth) / 2.0F);
            }

            BufferedImage backImageBuffer = ImageIO.read(backImg);

            BufferedImage resizedImg = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
            final Graphics2D g2d = resizedImg.createGraphics();

            // The RGB image only supplies a device configuration for creating a translucent image
            // of the same size; its graphics context is disposed right after.
            final BufferedImage mergedImageBuffer = g2d.getDeviceConfiguration().createCompatibleImage(width, height,
                Transparency.TRANSLUCENT);
            g2d.dispose();

            Graphics2D g2d1 = mergedImageBuffer.createGraphics();
            // Drawing order matters: the background goes first and the map is drawn on top at full
            // frame size, so transparent parts of the map show the background.
            g2d1.drawImage(backImageBuffer, x, y, backWidth, backHeight, null);

            fileInputStream = tempFile.getInputStream();
            final BufferedImage imageBuffer = ImageIO.read(fileInputStream);
            g2d1.drawImage(imageBuffer, 0, 0, width, height, null);
            g2d1.dispose();
            file.write(new IWriteCall() {
                public void call(OutputStream outputStream) throws IOException {
                    ImageIO.write(mergedImageBuffer, "png", outputStream);
                }
            }, true);
        } catch (IOException e) {
            throw new ExportIOException("draw map background failed", e);
        } finally {
            CloseUtil.close(fileInputStream);
            tempFile.delete();
        }
    }

    /**
     * Any value not starting with hsl is returned unchanged, such as #00693c. Otherwise the value
     * is parsed as hsl(h,s%,l%) with the hue in degrees. Example: hsl(0,100%,50%) gives hue 0, s 1
     * and l 0.5, which become rgb 255,0,0 and the result #ff0000.
     */
    private String hslToHex(String hsl) {
        if (!hsl.startsWith("hsl")) { // “fill:#00693c;fill-opacity:1”
            return hsl;
        }
        hsl = hsl.trim();
        // Drops the hsl( prefix and the final character, which is expected to be the closing
        // parenthesis.
        hsl = hsl.substring("hsl(".length(), hsl.length() - 1);
        String[] valueStrings = hsl.split(",");
        Float hue = Float.valueOf(valueStrings[0]);
        Float saturation = getFloatFromPercent(valueStrings[1]);
        Float lightness = getFloatFromPercent(valueStrings[2]);
        // CHECKSTYLE:OFF
        hue = hue / 360;
        // CHECKSTYLE:ON
        int[] rgbValue = hslToRgb(hue, saturation, lightness);
        StringBuilder hex = new StringBuilder("#");
        for (int i = 0; i < rgbValue.length; i++) {
            String oneHex = Integer.toHexString(rgbValue[i]);
            // Pads single-digit components so each channel takes exactly two hex digits; for
            // example, 0 becomes 00.
            if (oneHex.length() == 1) {
                hex.append("0");
            }
            hex.append(oneHex);
        }
        return hex.toString();
    }

    // CHECKSTYLE:OFF
    private Float getFloatFromPercent(String value) {
        // A trailing % divides the number by 100, so 50% gives 0.5; bare numbers are returned as
        // written.
        if (value.endsWith("%")) {
            value = value.substring(0, value.length() - 1);
            return Float.parseFloat(value) / 100;
        }
        return Float.valueOf(value);
    }

    /**
     * HSL-to-RGB conversion with all inputs in 0..1. q and p bound the channel range, and each
     * channel samples hueToRgb at the hue shifted by a third of a turn. For l 0.5 and s 1, q is 1
     * and p is 0.
     */
    private int[] hslToRgb(float h, float s, float l) {
        float r;
        float g;
        float b;

        if (s == 0) {
            r = g = b = l; // achromatic
        } else {
            float q = l < 0.5F ? l * (1.0F + s) : l + s - l * s;
            float p = 2.0F * l - q;
            r = hueToRgb(p, q, h + 1.0F / 3.0F);
            g = hueToRgb(p, q, h);
            b = hueToRgb(p, q, h - 1.0F / 3.0F);
        }

        int[] rgb = {to255(r), to255(g), to255(b)};
        return rgb;
    }

    /**
     * Wraps t into 0..1, then follows a piecewise-linear ramp between p and q. It rises below one
     * sixth, stays flat at q up to one half, falls until two thirds, and is p beyond that.
     */
    private float hueToRgb(float p, float q, float t) {
        if (t < 0.0F) t += 1.0F;
        if (t > 1.0F) t -= 1.0F;
        if (t < 1.0F / 6.0F) return p + (q - p) * 6.0F * t;
        if (t < 1.0F / 2.0F) return q;
        if (t < 2.0F / 3.0F) return p + (q - p) * (2.0F / 3.0F - t) * 6.0F;
        return p;
    }

    /**
     * Scales a 0..1 value to a channel by multiplying by 256 and capping at 255, so 1.0 gives 255
     * and 0.5 gives 128.
     */
    public static int to255(float v) {
        return (int)Math.min(255.0F, 256.0F * v);
    }
    // CHECKSTYLE:ON
}
