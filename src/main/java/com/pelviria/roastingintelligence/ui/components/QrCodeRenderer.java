/*
 * Encodes a string as a QR code with a one-module margin and copies the resulting bit matrix pixel
 * by pixel into a JavaFX image, black for set modules and white otherwise. Width and height are
 * fixed for each renderer. The relative size is only carried here for the label layout to read.
 */
package com.pelviria.roastingintelligence.ui.components;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.Map;

import javafx.scene.image.Image;
import javafx.scene.image.PixelWriter;
import javafx.scene.image.WritableImage;
import javafx.scene.paint.Color;

/**
 * Draws QR codes of the given pixel size for roast labels; the relative size is the share of the
 * label width the code takes.
 */
public class QrCodeRenderer {
    private final int width;
    private final int height;
    private final double relativeSize;

    public QrCodeRenderer(int width, int height, double relativeSize) {
        this.width = width;
        this.height = height;
        this.relativeSize = relativeSize;
    }

    public double getRelativeSize() {
        return relativeSize;
    }

    public Image render(String content) {
        try {
            BitMatrix matrix = new QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, width, height, Map.of(EncodeHintType.MARGIN, 1));
            // The image takes the matrix's dimensions rather than the requested ones, so it
            // matches whatever size the encoder produced.
            WritableImage image = new WritableImage(matrix.getWidth(), matrix.getHeight());
            PixelWriter pixels = image.getPixelWriter();
            for (int y = 0; y < matrix.getHeight(); y++) {
                for (int x = 0; x < matrix.getWidth(); x++) {
                    pixels.setColor(x, y, matrix.get(x, y) ? Color.BLACK : Color.WHITE);
                }
            }
            return image;
        } catch (WriterException ex) {
            // The checked encoder failure is rethrown as an unchecked exception, with the content
            // in its message.
            throw new IllegalArgumentException("Cannot encode " + content, ex);
        }
    }
}
