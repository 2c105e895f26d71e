package com.pelviria.roastingintelligence.ui;

import static org.pelviria.roastingintelligence.util.Messages.m_;

import com.pelviria.roastingintelligence.ui.util.DelegatingBuilderFactory;
import com.pelviria.util.model.Unit;

import com.sun.javafx.print.Units;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URL;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.stream.Stream;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.binding.ObjectBinding;
import javafx.beans.value.ObservableBooleanValue;
import javafx.collections.FXCollections;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Point2D;
import javafx.geometry.Rectangle2D;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Labeled;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.paint.Color;
import javafx.scene.text.Text;
import javafx.scene.text.TextFlow;
import javafx.stage.Screen;
import javafx.stage.Stage;
import javafx.stage.Window;
import javafx.stage.WindowEvent;

import org.apache.commons.lang3.SystemUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.pelviria.roastingintelligence.util.Messages;
import org.pelviria.roastingintelligence.util.MultiResourceBundle;

/**
 * Static JavaFX helpers: component loading, alerts, window placement and button bindings.
 */
public final class JavaFxUtil {
    private static final Log _log = LogFactory.getLog(JavaFxUtil.class);

    /** DejaVu Sans Mono, see /fonts/LICENSE-DejaVu.txt. */
    public static final URL FONT_MONOSPACE_URL = JavaFxUtil.class.getResource("/fonts/DejaVuSansMono.ttf");

    private static final String STYLE_SHEET = SystemUtils.IS_OS_MAC_OSX ? "/main-mac.css" : "/main.css";

    private static final double DEFAULT_LINE_SPACING = 3.0;

    private static final int[] ICON_SIZES = { 16, 32, 64, 128, 256 };

    private static volatile boolean touchScreenDetected = false;

    private JavaFxUtil() {
    }

    /**
     * A bundle that answers a missing key with the key itself, so a %key in FXML never breaks
     * loading.
     */
    public static class FailSafeResourceBundle extends ResourceBundle {
        private final ResourceBundle delegate;

        public FailSafeResourceBundle(ResourceBundle delegate) {
            this.delegate = delegate;
        }

        @Override
        protected Object handleGetObject(String key) {
            try {
                return delegate.getObject(key);
            } catch (MissingResourceException ex) {
                return key;
            }
        }

        @Override
        public boolean containsKey(String key) {
            return true;
        }

        @Override
        public Enumeration<String> getKeys() {
            return delegate.getKeys();
        }
    }

    /**
     * Loads ClassName.fxml beside the component's class with the component as root and
     * controller, so its @FXML fields are set and initialize() has run when this returns.
     */
    public static void loadComponent(Parent component) {
        FXMLLoader loader = new FXMLLoader(component.getClass().getResource(component.getClass().getSimpleName() + ".fxml"),
                new FailSafeResourceBundle(new MultiResourceBundle(Messages.getBundle(), Messages.forEnum(Unit.class))));
        loader.setBuilderFactory(new DelegatingBuilderFactory());
        loader.setRoot(component);
        loader.setController(component);
        try {
            loader.load();
        } catch (IOException ex) {
            throw new UncheckedIOException("Error loading component " + component.getClass().getName(), ex);
        }
    }

    public static void setTextColor(Node node, Color color) {
        if (node instanceof Labeled) {
            ((Labeled) node).setTextFill(color);
        } else if (node instanceof Text) {
            ((Text) node).setFill(color);
        }
    }

    public static void setDefaultLineSpacing(Parent root) {
        newRecursiveChildrenStream(root, TextFlow.class).forEach(textFlow -> textFlow.setLineSpacing(DEFAULT_LINE_SPACING));
    }

    /**
     * On Windows the buttons of every ButtonBar under root are put in reverse order, so the
     * affirmative button comes first as is usual there.
     */
    public static void reverseButtonBars(Parent root) {
        if (SystemUtils.IS_OS_WINDOWS) {
            newRecursiveChildrenStream(root, ButtonBar.class).forEach(bar -> FXCollections.reverse(bar.getButtons()));
        }
    }

    public static Collection<? extends Node> createTextNodes(String text) {
        return text == null ? Collections.emptyList() : List.of(new Text(text));
    }

    /**
     * All descendants of root that are instances of type, depth first.
     */
    public static <T> Stream<T> newRecursiveChildrenStream(Parent root, Class<T> type) {
        return root.getChildrenUnmodifiable().stream()
                .flatMap(child -> Stream.concat(Stream.of(child),
                        child instanceof Parent ? newRecursiveChildrenStream((Parent) child, Node.class) : Stream.empty()))
                .filter(type::isInstance)
                .map(type::cast);
    }

    public static Alert createAlert(Alert.AlertType type, String title, String content, String buttonStyleClass, ButtonType... buttons) {
        Alert alert = new Alert(type, content, buttons);
        alert.setTitle(title);
        alert.setHeaderText(null);
        alert.getDialogPane().getStylesheets().add(STYLE_SHEET);
        applyButtonStyles(alert, buttonStyleClass);
        return alert;
    }

    /**
     * An alert with a header and no title text of its own; the caller usually replaces the content
     * with a TextFlow.
     */
    public static Alert createTextFlowAlert(Alert.AlertType type, String header, String content, String buttonStyleClass, ButtonType... buttons) {
        Alert alert = createAlert(type, header, content, buttonStyleClass, buttons);
        alert.setHeaderText(header);
        return alert;
    }

    /**
     * Adds the style class to the default button(s) of the alert.
     */
    public static void applyButtonStyles(Alert alert, String styleClass) {
        if (styleClass == null) {
            return;
        }
        for (ButtonType buttonType : alert.getButtonTypes()) {
            Node button = alert.getDialogPane().lookupButton(buttonType);
            if (button instanceof Button && ((Button) button).isDefaultButton() && !button.getStyleClass().contains(styleClass)) {
                button.getStyleClass().add(styleClass);
            }
        }
    }

    /**
     * Makes owner the owner of the dialog (when it has none yet) and centres it over owner once it
     * is shown.
     */
    public static <T extends Dialog<?>> T center(Window owner, T dialog) {
        if (owner != null) {
            if (dialog.getOwner() == null && !dialog.isShowing()) {
                dialog.initOwner(owner);
            }
            dialog.getDialogPane().getScene().getWindow().addEventHandler(WindowEvent.WINDOW_SHOWN, e -> {
                dialog.setX(owner.getX() + (owner.getWidth() - dialog.getWidth()) / 2);
                dialog.setY(owner.getY() + (owner.getHeight() - dialog.getHeight()) / 2);
            });
        }
        return dialog;
    }

    /**
     * Shows a modal alert and waits for it on the FX thread. From another thread the alert is
     * shown later without waiting; without a running FX toolkit (console mode, early start-up) the
     * message goes to stderr.
     */
    public static void showAlert(Alert.AlertType type, Stage owner, String title, String message) {
        if (Platform.isFxApplicationThread()) {
            Alert alert = createAlert(type, title, message, null, ButtonType.OK);
            center(owner != null && owner.isShowing() ? owner : null, alert).showAndWait();
            return;
        }
        try {
            Platform.runLater(() -> showAlert(type, owner, title, message));
        } catch (IllegalStateException ex) {
            // FX toolkit not running
            System.err.println(title + ": " + message);
        }
    }

    public static void showSetupAlert(Stage owner, LinkageError error) {
        showAlert(Alert.AlertType.ERROR, owner, m_("Error setting up measurement source"),
                m_("Error loading native library!") + "\n" + error.getLocalizedMessage());
    }

    public static void showSetupAlert(Stage owner, Class<?> sourceFactoryClass, Exception error) {
        showAlert(Alert.AlertType.ERROR, owner, m_("Error setting up measurement source"),
                m_("Error setting up measurement source: {0}", m_(sourceFactoryClass.getSimpleName()))
                        + "\n" + error.getClass().getSimpleName() + ": " + error.getLocalizedMessage());
    }

    /**
     * Top-left position that centres the stage on the reference window, or on the primary screen
     * when there is none.
     */
    public static Point2D getScreenPosition(Stage stage, Window reference) {
        Rectangle2D area = reference != null
                ? new Rectangle2D(reference.getX(), reference.getY(), reference.getWidth(), reference.getHeight())
                : Screen.getPrimary().getVisualBounds();
        double width = Double.isNaN(stage.getWidth()) ? 0 : stage.getWidth();
        double height = Double.isNaN(stage.getHeight()) ? 0 : stage.getHeight();
        return new Point2D(area.getMinX() + Math.max(0, (area.getWidth() - width) / 2),
                area.getMinY() + Math.max(0, (area.getHeight() - height) / 2));
    }

    /**
     * Shows the stage with the given size, shrunk to fit its screen less margin on each side. x and
     * y place it within its owner (or the primary screen) as fractions of the free space: 0 is the
     * left/top edge, 1 the right/bottom edge. The window is then kept inside the screen.
     */
    public static void showSafeStage(Stage stage, double width, double height, double x, double y, double margin) {
        Window owner = stage.getOwner();
        Rectangle2D area = owner != null
                ? new Rectangle2D(owner.getX(), owner.getY(), owner.getWidth(), owner.getHeight())
                : Screen.getPrimary().getVisualBounds();
        Rectangle2D screen = Screen.getScreensForRectangle(area).stream().findFirst().orElse(Screen.getPrimary()).getVisualBounds();
        double w = Math.min(width, screen.getWidth() - 2 * margin);
        double h = Math.min(height, screen.getHeight() - 2 * margin);
        double left = area.getMinX() + x * (area.getWidth() - w);
        double top = area.getMinY() + y * (area.getHeight() - h);
        stage.setWidth(w);
        stage.setHeight(h);
        stage.setX(Math.max(screen.getMinX() + margin, Math.min(left, screen.getMaxX() - margin - w)));
        stage.setY(Math.max(screen.getMinY() + margin, Math.min(top, screen.getMaxY() - margin - h)));
        stage.show();
        stage.toFront();
    }

    /**
     * Binds graphic, text, action and tooltip of the button to one of two sets, by condition. The
     * button is disabled while the current set has no action.
     */
    public static void bindButtonToBoolean(Button button, ObservableBooleanValue condition,
            Node graphicIfTrue, String textIfTrue, EventHandler<ActionEvent> actionIfTrue, Tooltip tooltipIfTrue,
            Node graphicIfFalse, String textIfFalse, EventHandler<ActionEvent> actionIfFalse, Tooltip tooltipIfFalse) {
        button.graphicProperty().bind(Bindings.when(condition).then(graphicIfTrue).otherwise(graphicIfFalse));
        button.textProperty().bind(Bindings.when(condition).then(textIfTrue).otherwise(textIfFalse));
        button.tooltipProperty().bind(Bindings.when(condition).then(tooltipIfTrue).otherwise(tooltipIfFalse));
        ObjectBinding<EventHandler<ActionEvent>> action = Bindings.when(condition).then(actionIfTrue).otherwise(actionIfFalse);
        button.onActionProperty().bind(action);
        button.disableProperty().bind(action.isNull());
    }

    /**
     * The button is shown and acts only while condition is true.
     */
    public static void bindButtonToBoolean(Button button, ObservableBooleanValue condition,
            Node graphic, String text, EventHandler<ActionEvent> action, Tooltip tooltip) {
        bindButtonToBoolean(button, condition, graphic, text, action, tooltip, null, null, null, null);
        button.visibleProperty().bind(condition);
    }

    public static Units toPrintUnit(Unit unit) {
        switch (unit) {
            case IN:
                return Units.INCH;
            case MM:
                return Units.MM;
            default:
                throw new IllegalArgumentException("No print unit for " + unit);
        }
    }

    public static void setIcons(Stage stage) {
        for (int size : ICON_SIZES) {
            URL icon = JavaFxUtil.class.getResource("/icons/icon-" + size + ".png");
            if (icon != null) {
                stage.getIcons().add(new Image(icon.toExternalForm()));
            } else {
                _log.warn("Missing application icon " + size);
            }
        }
    }

    public static void setTouchScreenDetected(boolean detected) {
        touchScreenDetected = detected;
    }

    public static boolean isTouchScreenDetected() {
        return touchScreenDetected;
    }
}
