package com.pelviria.roastingintelligence.ui.util;

import java.util.function.BiConsumer;

import javafx.event.EventHandler;
import javafx.geometry.Point2D;
import javafx.scene.Node;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.VBox;

import org.controlsfx.control.PopOver;

/**
 * A pop-over with a header and a content node. Added as mouse handler, it calls onShow with the
 * screen point of a primary-button click (press and release at the same place, so a drag such as
 * a chart zoom does not open it).
 */
public class PopOverHandler<T extends Node> implements EventHandler<MouseEvent> {
    private static final double CLICK_TOLERANCE = 5.0;

    private final PopOver popOver;

    private final T content;

    private final BiConsumer<PopOverHandler<T>, Point2D> onShow;

    private Point2D pressed;

    public PopOverHandler(Node header, T content, BiConsumer<PopOverHandler<T>, Point2D> onShow) {
        this.content = content;
        this.onShow = onShow;
        this.popOver = new PopOver(new VBox(header, content));
        popOver.setDetachable(false);
        popOver.setHideOnEscape(true);
    }

    @Override
    public void handle(MouseEvent e) {
        if (e.getButton() != MouseButton.PRIMARY) {
            return;
        }
        Point2D point = new Point2D(e.getScreenX(), e.getScreenY());
        if (MouseEvent.MOUSE_PRESSED.equals(e.getEventType())) {
            pressed = point;
        } else if (MouseEvent.MOUSE_RELEASED.equals(e.getEventType()) && pressed != null
                && pressed.distance(point) <= CLICK_TOLERANCE) {
            pressed = null;
            onShow.accept(this, point);
        }
    }

    public T getContentNode() {
        return content;
    }

    public void show(Node owner, Point2D location) {
        popOver.show(owner, location.getX(), location.getY());
    }

    public void show(Node owner, PopOver.ArrowLocation arrowLocation, Point2D location) {
        popOver.setArrowLocation(arrowLocation);
        show(owner, location);
    }

    public void hide() {
        popOver.hide();
    }
}
