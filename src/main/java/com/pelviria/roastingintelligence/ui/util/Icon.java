package com.pelviria.roastingintelligence.ui.util;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Locale;

import org.girod.javafx.svgimage.SVGImage;

/**
 * The application's icons, each a small SVG file in icons/ beside this class.
 */
public enum Icon {
    CHECK_MARK, CLOSE, EDIT, FAVOURITE, FORCE_START, INFO, OFFLINE, ONLINE, OPEN_OUT, PRINT, REPLAY,
    START, STOP, SWITCH, UPLOAD, WARNING;

    /**
     * Returns a new node on every call, since a node can only sit in one parent.
     */
    public SVGImage load() {
        try {
            SVGImage image = new SVGImage(Icon.class.getResource("icons/" + name().toLowerCase(Locale.ROOT) + ".svg"));
            image.getStyleClass().add("icon");
            return image;
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
    }

    public SVGImage load(String styleClass) {
        SVGImage image = load();
        image.getStyleClass().add(styleClass);
        return image;
    }
}
