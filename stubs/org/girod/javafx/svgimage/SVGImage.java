/*
 * Stand-in for org.girod.javafx.svgimage.SVGImage of the fxsvgimage library, which no registry
 * here serves. It reads the <path d="..."> elements (and their fill-rule) of a small SVG icon
 * and draws them as SVGPath children; nothing else of SVG is supported.
 */
package org.girod.javafx.svgimage;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javafx.scene.Group;
import javafx.scene.shape.FillRule;
import javafx.scene.shape.SVGPath;

public class SVGImage extends Group {
    private static final Pattern PATH = Pattern.compile("<path\\b([^>]*)>");
    private static final Pattern DATA = Pattern.compile("\\bd=\"([^\"]*)\"");

    public SVGImage(URL url) throws IOException {
        String svg;
        try (InputStream in = url.openStream()) {
            svg = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        Matcher path = PATH.matcher(svg);
        while (path.find()) {
            Matcher data = DATA.matcher(path.group(1));
            if (data.find()) {
                SVGPath shape = new SVGPath();
                shape.setContent(data.group(1));
                if (path.group(1).contains("fill-rule=\"evenodd\"")) {
                    shape.setFillRule(FillRule.EVEN_ODD);
                }
                getChildren().add(shape);
            }
        }
    }
}
