/*
 * Renders a thumbnail of a designed map. It paints the target white, fits the map canvas inside it
 * while keeping the aspect ratio, centres the canvas, then draws the background image and each
 * region's outline. Callers set the image and the model first; either may be left null, and build
 * can be called repeatedly.
 */
package com.dornemex.abi.map.builder;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.image.BufferedImage;

import com.dornemex.abi.map.designer.model.DesigntimeMapModel;

/**
 * 地图的缩略图：背景图与各区域按画布比例缩放后居中绘制
 */
public class ThumbnailBuilder {

    private static final Color BACKGROUND = Color.WHITE;
    private static final Color REGION_FILL = new Color(0xE8, 0xF0, 0xFB);
    private static final Color REGION_STROKE = new Color(0x99, 0x99, 0x99);

    private BufferedImage backImage;

    private DesigntimeMapModel designModel;

    public void setBackImage(BufferedImage backImage) {
        this.backImage = backImage;
    }

    public void setDesignModel(DesigntimeMapModel designModel) {
        this.designModel = designModel;
    }

    public BufferedImage build(int width, int height) {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        try {
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            g.setColor(BACKGROUND);
            g.fillRect(0, 0, width, height);

            // 画布大小取模型的，模型没有时取背景图的
            int canvasWidth = designModel != null && designModel.getWidth() > 0 ? designModel.getWidth()
                    : (backImage != null ? backImage.getWidth() : width);
            int canvasHeight = designModel != null && designModel.getHeight() > 0 ? designModel.getHeight()
                    : (backImage != null ? backImage.getHeight() : height);
            // The smaller ratio makes the whole canvas fit: a 1000x500 canvas in a 200x200
            // thumbnail gives scale 0.2, so the map is drawn at 200x100.
            double scale = Math.min((double) width / canvasWidth, (double) height / canvasHeight);
            // Centres the scaled canvas. In that example the offset is (0, 50), which leaves equal
            // white bands above and below.
            g.translate((width - canvasWidth * scale) / 2, (height - canvasHeight * scale) / 2);
            g.scale(scale, scale);

            if (backImage != null) {
                g.drawImage(backImage, 0, 0, canvasWidth, canvasHeight, null);
            }
            if (designModel != null && designModel.getRegions() != null) {
                // Dividing by the scale keeps outlines about one pixel wide in the thumbnail once
                // the scale transform is applied.
                g.setStroke(new BasicStroke((float) (1 / scale)));
                for (DesigntimeMapModel.MapRegion region : designModel.getRegions()) {
                    Shape shape = ConfigBuilder.toShape(region.getPath());
                    if (shape == null) {
                        continue;
                    }
                    // Regions are filled only when there is no background image, so the fill never
                    // covers the image. Outlines are drawn in both cases.
                    if (backImage == null) {
                        g.setColor(REGION_FILL);
                        g.fill(shape);
                    }
                    g.setColor(REGION_STROKE);
                    g.draw(shape);
                }
            }
        } finally {
            g.dispose();
        }
        return image;
    }
}
