/*
 * Shows a dialog of notification pages loaded from numbered FXML resources. The builder collects
 * the title, the centring flag and two callbacks, one reading and one storing the last seen page
 * identifier. lookupPages loads every consecutive page and opens the dialog at the first unseen
 * one; without it the dialog shows no page. showPage keeps the centre node, the counter and the
 * arrow buttons in step with the shared index, and Got it stores the page count as the newest seen
 * identifier.
 */
package com.pelviria.roastingintelligence.ui.whatsnew;

import static org.pelviria.roastingintelligence.util.Messages.m_;

import com.pelviria.roastingintelligence.ui.JavaFxUtil;
import com.pelviria.roastingintelligence.ui.util.DelegatingBuilderFactory;
import com.pelviria.util.model.Unit;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.function.IntConsumer;
import java.util.function.IntSupplier;

import javafx.fxml.FXMLLoader;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.Label;
import javafx.scene.layout.BorderPane;
import javafx.stage.Stage;

import org.pelviria.roastingintelligence.util.Messages;
import org.pelviria.roastingintelligence.util.MultiResourceBundle;

/**
 * The "What's new" dialog. Its pages are the views Page1.fxml, Page2.fxml, ... of a package; the
 * number is the page identifier. The dialog opens at the first page after the last one seen, and
 * "Got it" stores the newest identifier as seen.
 */
public class WhatsNewDialog extends Stage {

    private final IntSupplier lastSeenIdentifier;

    private final IntConsumer storeSeenIdentifier;

    private final boolean centered;

    /**
     * Loaded page nodes in identifier order: the node at index n - 1 comes from Page n.
     */
    private final List<Node> pages = new ArrayList<>();

    private final BorderPane root = new BorderPane();

    private final Label counterLabel = new Label();

    private final Button previousButton = new Button("\u25c0");

    private final Button nextButton = new Button("\u25b6");

    /**
     * Index into pages of the page on screen; it stays in range because the arrow buttons are
     * disabled at both ends.
     */
    private int index;

    private WhatsNewDialog(Builder builder) {
        lastSeenIdentifier = builder.lastSeenIdentifier;
        storeSeenIdentifier = builder.storeSeenIdentifier;
        centered = builder.centered;
        setTitle(builder.title);

        previousButton.setOnAction(event -> showPage(index - 1));
        nextButton.setOnAction(event -> showPage(index + 1));
        Button gotItButton = new Button(m_("Got it! Don't show again on the next initialization"));
        gotItButton.setOnAction(event -> {
            // With three pages this stores 3; after a fourth page is added, the next lookupPages
            // clamps 3 to index 3 and opens Page4.
            storeSeenIdentifier.accept(lastPageIdentifier());
            close();
        });
        ButtonBar buttonBar = new ButtonBar();
        ButtonBar.setButtonData(counterLabel, ButtonBar.ButtonData.LEFT);
        buttonBar.getButtons().addAll(counterLabel, previousButton, nextButton, gotItButton);
        root.setBottom(buttonBar);
        root.setPadding(new Insets(16));
        root.setPrefSize(600, 400);
        setScene(new Scene(root));
    }

    public static Builder builder(IntSupplier lastSeenIdentifier, IntConsumer storeSeenIdentifier) {
        return new Builder(lastSeenIdentifier, storeSeenIdentifier);
    }

    /**
     * Loads the pages of the package, starting at identifier 1, until one is missing.
     */
    public WhatsNewDialog lookupPages(String packageName) {
        // Clearing first lets lookupPages run again without holding pages twice.
        pages.clear();
        String path = packageName.replace('.', '/');
        URL url;
        // The lookup stops at the first gap: with Page1, Page2 and Page4 only two pages load.
        // Resources are read through the class loader, so the path uses slashes and has no leading
        // slash.
        while ((url = WhatsNewDialog.class.getClassLoader().getResource(path + "/Page" + (pages.size() + 1) + ".fxml")) != null) {
            // Each page gets a fresh loader whose bundle joins the general messages with the Unit
            // names, wrapped in JavaFxUtil.FailSafeResourceBundle.
            FXMLLoader loader = new FXMLLoader(url, new JavaFxUtil.FailSafeResourceBundle(new MultiResourceBundle(Messages.getBundle(), Messages.forEnum(Unit.class))));
            loader.setBuilderFactory(new DelegatingBuilderFactory());
            try {
                pages.add(loader.load());
            } catch (IOException ex) {
                // A page that fails to load aborts the lookup; pages loaded before it stay in the
                // list and no page is shown.
                throw new UncheckedIOException("Error loading page " + url, ex);
            }
        }
        // identifier n is the page at index n - 1, so the first unseen one is at the last seen
        showPage(Math.max(0, Math.min(lastSeenIdentifier.getAsInt(), pages.size() - 1)));
        return this;
    }

    /**
     * Callers pass an index in 0..pages.size() - 1; lookupPages clamps the last seen identifier
     * into that range, e.g. 5 with three pages gives index 2, and 0 gives index 0. Without pages
     * nothing changes, so an empty package leaves an empty centre.
     */
    private void showPage(int index) {
        if (pages.isEmpty()) {
            return;
        }
        this.index = index;
        root.setCenter(pages.get(index));
        counterLabel.setText(m_("Notification {0,number,#0} of {1,number,#0}", index + 1, pages.size()));
        previousButton.setDisable(index == 0);
        nextButton.setDisable(index == pages.size() - 1);
    }

    /**
     * The identifier of the newest page, 0 without pages.
     */
    public int lastPageIdentifier() {
        return pages.size();
    }

    public void showAt(Scene scene) {
        // The owner is taken from the scene's window only when none is set yet.
        if (getOwner() == null && scene != null) {
            initOwner(scene.getWindow());
        }
        if (centered) {
            JavaFxUtil.showSafeStage(this, 640, 480, 0.5, 0.5, 32);
        } else {
            show();
        }
    }

    public static class Builder {

        private final IntSupplier lastSeenIdentifier;

        private final IntConsumer storeSeenIdentifier;

        private String title;

        private boolean centered;

        private Builder(IntSupplier lastSeenIdentifier, IntConsumer storeSeenIdentifier) {
            this.lastSeenIdentifier = lastSeenIdentifier;
            this.storeSeenIdentifier = storeSeenIdentifier;
        }

        public Builder withTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder centered(boolean centered) {
            this.centered = centered;
            return this;
        }

        public WhatsNewDialog build() {
            return new WhatsNewDialog(this);
        }
    }
}
