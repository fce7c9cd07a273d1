/*
 * Turns base64 image strings into PDF bytes with PDFBox and writes them to the given stream. Each
 * entry point strips any data-URI prefix, decodes the base64, and embeds the image in a new
 * document that try-with-resources closes after saving. Two methods size each page to the image;
 * the third fits one image onto a margined A4 page.
 */
package com.dornemex.abi.newdashboard.util;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Base64;
import java.util.List;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;

public class Base64ImageToPdfConverter {

    /**
     * Produces a one-page PDF whose page is exactly the image's size.
     */
    public static void base64ImageToPdf(String base64Image, OutputStream outputStream) throws IOException {
        // "data:image/png;base64,<payload>" becomes "<payload>"; a string with no comma is used as
        // is.
        String cleanBase64 = stripBase64Prefix(base64Image);
        // The basic decoder rejects characters outside the base64 alphabet, line breaks included,
        // with IllegalArgumentException.
        byte[] imageBytes = Base64.getDecoder().decode(cleanBase64);

        try (PDDocument document = new PDDocument()) {
            PDImageXObject pdImage = PDImageXObject.createFromByteArray(document, imageBytes, "image");
            // Pixel dimensions are used directly as points, so an 800x600 image gives an 800x600
            // pt page.
            PDRectangle pageSize = new PDRectangle(pdImage.getWidth(), pdImage.getHeight());
            PDPage page = new PDPage(pageSize);
            document.addPage(page);

            // The content stream has to be closed before save so its drawing commands are part of
            // the page.
            try (PDPageContentStream contentStream = new PDPageContentStream(document, page)) {
                contentStream.drawImage(pdImage, 0, 0, pdImage.getWidth(), pdImage.getHeight());
            }

            document.save(outputStream);
        }
    }

    /**
     * Builds one document with one image-sized page per list entry, in list order; an empty list
     * saves a document with no pages.
     */
    public static void base64ImagesToPdf(List<String> base64Images, OutputStream outputStream) throws IOException {
        try (PDDocument document = new PDDocument()) {
            for (String base64Image : base64Images) {
                String cleanBase64 = stripBase64Prefix(base64Image);
                byte[] imageBytes = Base64.getDecoder().decode(cleanBase64);
                PDImageXObject pdImage = PDImageXObject.createFromByteArray(document, imageBytes, "image");

                PDRectangle pageSize = new PDRectangle(pdImage.getWidth(), pdImage.getHeight());
                PDPage page = new PDPage(pageSize);
                document.addPage(page);

                try (PDPageContentStream contentStream = new PDPageContentStream(document, page)) {
                    contentStream.drawImage(pdImage, 0, 0, pdImage.getWidth(), pdImage.getHeight());
                }
            }
            document.save(outputStream);
        }
    }

    public static void base64ImageToA4Pdf(String base64Image, OutputStream outputStream) throws IOException {
        String cleanBase64 = stripBase64Prefix(base64Image);
        byte[] imageBytes = Base64.getDecoder().decode(cleanBase64);

        try (PDDocument document = new PDDocument()) {
            PDImageXObject pdImage = PDImageXObject.createFromByteArray(document, imageBytes, "image");
            PDPage page = new PDPage(PDRectangle.A4);
            document.addPage(page);

            // A4 in PDF points is about 595.28 by 841.89, with the origin at the bottom-left.
            float pageWidth = PDRectangle.A4.getWidth();
            float pageHeight = PDRectangle.A4.getHeight();
            float imgWidth = pdImage.getWidth();
            float imgHeight = pdImage.getHeight();

            // A 20 pt margin on each side leaves a box of about 555.28 by 801.89.
            float margin = 20;
            float maxWidth = pageWidth - 2 * margin;
            float maxHeight = pageHeight - 2 * margin;
            // The smaller ratio keeps the aspect ratio and fits both sides: for 2000x1000,
            // min(0.2776, 0.8019) gives 555.28x277.64, and a 100x100 image scales up to 555.28
            // square.
            float scale = Math.min(maxWidth / imgWidth, maxHeight / imgHeight);
            float scaledWidth = imgWidth * scale;
            float scaledHeight = imgHeight * scale;
            // Centers the image; for the 2000x1000 case x is 20 and y is about 282.13.
            float x = (pageWidth - scaledWidth) / 2;
            float y = (pageHeight - scaledHeight) / 2;

            try (PDPageContentStream contentStream = new PDPageContentStream(document, page)) {
                contentStream.drawImage(pdImage, x, y, scaledWidth, scaledHeight);
            }
            document.save(outputStream);
        }
    }

    private static String stripBase64Prefix(String base64) {
        // Only the text after the first comma is kept, and null is passed through unchanged.
        if (base64 != null && base64.contains(",")) {
            return base64.substring(base64.indexOf(",") + 1);
        }
        return base64;
    }
}
