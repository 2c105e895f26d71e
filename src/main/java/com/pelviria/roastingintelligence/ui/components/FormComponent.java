/*
 * Lays out a labelled form row: a title label, a note flow, a description flow and a horizontal
 * box of content nodes, all injected from the component's FXML when the constructor loads it.
 * Every constructor forwards to the five-argument one, which fills in the title, note, spacing,
 * description and nodes in that order. Because of @DefaultProperty("nodes"), children written
 * inside the element in FXML go into the content box. After initialize has run, a listener on that
 * box stretches a lone child to full width and undoes this when more children arrive, and bindings
 * show each text part only when it has content.
 */
package com.pelviria.roastingintelligence.ui.components;

import com.pelviria.roastingintelligence.ui.JavaFxUtil;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.beans.DefaultProperty;
import javafx.beans.binding.Bindings;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.Labeled;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.text.Text;
import javafx.scene.text.TextFlow;

import org.apache.commons.lang3.StringUtils;

/**
 * A form component.
 *
 */
@DefaultProperty("nodes")
public class FormComponent extends BorderPane implements Initializable {
    /**
     * Key in each child node's own properties map under which a stretched sole child keeps its
     * earlier max width, stored as a boxed Double and cast back when it is restored.
     */
    private final static String ORIGINAL_MAXIMUM_WIDTH_PROPERTY_KEY = "originalMaximumWidthProperty";

    @FXML
    private HBox contentHBox;

    @FXML
    private TextFlow descriptionTextFlow;

    @FXML
    private TextFlow noteTextFlow;

    @FXML
    private Label titleLabel;

    /**
     * Defaults to false and is exposed only through the usual property, getter and setter trio
     * below.
     */
    private final BooleanProperty required = new SimpleBooleanProperty(false);

    /**
     * Each shorter constructor forwards to the five-argument one, passing null for absent texts, 0
     * for spacing and an empty array when no nodes are given.
     */
    public FormComponent() {
        this(null, null, null, 0D, new Node[0]);
    }

    public FormComponent(Node... nodes) {
        this(null, null, null, 0D, nodes);
    }

    public FormComponent(String title, Node... nodes) {
        this(title, null, null, 0D, nodes);
    }

    public FormComponent(String title, String note, Node... nodes) {
        this(title, note, null, 0D, nodes);
    }

    public FormComponent(String title, String note, String description, Node... nodes) {
        this(title, note, description, 0D, nodes);
    }

    public FormComponent(double spacing) {
        this(null, null, null, spacing, new Node[0]);
    }

    public FormComponent(String title, double spacing, Node... nodes) {
        this(title, null, null, spacing, nodes);
    }

    public FormComponent(String title, String note, double spacing, Node... nodes) {
        this(title, note, null, spacing, nodes);
    }

    public FormComponent(String title, String note, String description, double spacing, Node... nodes) {
        // Must come first: the @FXML fields used below stay null until the component is loaded, so
        // touching them earlier would throw a NullPointerException.
        JavaFxUtil.loadComponent(this);

        titleLabel.setText(title);
        // setNote always puts one hint-styled Text into the note flow, even for a null note, so
        // getNote and noteProperty do not throw right after construction.
        setNote(note);

        contentHBox.setSpacing(spacing);

        // A null description leaves the flow empty, which keeps it hidden through the binding set
        // up in initialize.
        if (description != null) {
            descriptionTextFlow.getChildren().add(new Text(description));
        }

        // Null or empty varargs add nothing; if the children listener from initialize is already
        // registered, adding exactly one node here stretches it.
        if (nodes != null && nodes.length > 0) {
            contentHBox.getChildren().addAll(nodes);
        }
    }

    /**
     * Wires the layout and visibility rules that depend on the injected fields, so it must run
     * after injection and before the component is shown.
     */
    @Override
    public void initialize(URL location, ResourceBundle resources) {
        // Stretch a single child; restore the original widths once there are several
        contentHBox.getChildren().addListener((ListChangeListener<Node>) e -> {
            ObservableList<? extends Node> children = e.getList();
            // Example: a lone child with max width 200 is stored as 200 and widened to
            // Double.MAX_VALUE; adding a second child takes the else branch, which restores 200,
            // drops the key and sets both children to NEVER grow.
            if (children.size() == 1) {
                Node node = children.get(0);
                HBox.setHgrow(node, Priority.ALWAYS);

                if (node instanceof Region) {
                    Region region = (Region) node;
                    // Store the original MaximumWidth in the node's properties
                    node.getProperties().put(ORIGINAL_MAXIMUM_WIDTH_PROPERTY_KEY, region.getMaxWidth());
                    // And let it stretch to the full width
                    region.setMaxWidth(Double.MAX_VALUE);
                }
            }
            else {
                // Restore the stored maximum widths and stop growing
                children.forEach(n -> {
                    // Nodes that are not Regions have no max width, so only their grow priority is
                    // reset.
                    if (n instanceof Region) {
                        Region childRegion = (Region) n;
                        // Only nodes stretched while alone carry the key; removing it after
                        // restoring keeps a later pass from applying a stale width.
                        if (childRegion.getProperties().containsKey(ORIGINAL_MAXIMUM_WIDTH_PROPERTY_KEY)) {
                            childRegion.setMaxWidth((Double) childRegion.getProperties().get(ORIGINAL_MAXIMUM_WIDTH_PROPERTY_KEY));
                            childRegion.getProperties().remove(ORIGINAL_MAXIMUM_WIDTH_PROPERTY_KEY);
                        }
                    }
                    // Runs for each child whenever the count is not one, so an empty list does
                    // nothing here.
                    HBox.setHgrow(n, Priority.NEVER);
                });
            }
        });

        // Bindings.isNotEmpty treats a null text as empty, so a null title hides the label; it
        // stays managed, so layout space is still reserved for it.
        titleLabel.visibleProperty().bind(Bindings.isNotEmpty(titleLabel.textProperty()));
        // Depends only on the note children list, so it is recomputed when notes are added,
        // removed or replaced, as setNote does. No notes hides the flow; a single Text or Labeled
        // shows it only when its text is non-null and non-empty; any other single node, or several
        // nodes, shows it.
        noteTextFlow.visibleProperty().bind(Bindings.createBooleanBinding(
                () -> {
                    ObservableList<Node> notes = getNotes();
                    if (notes.isEmpty()) {
                        return false;
                    }

                    if (notes.size() == 1) {
                        Node child = notes.get(0);

                        if (child instanceof Text) {
                            return StringUtils.isNotEmpty(((Text) child).getText());
                        }

                        if (child instanceof Labeled) {
                            return StringUtils.isNotEmpty(((Labeled) child).getText());
                        }
                    }

                    return true;
                },
                noteTextFlow.getChildren()));
        // Shown as soon as the description flow has any child node, whatever its content.
        descriptionTextFlow.visibleProperty().bind(Bindings.isNotEmpty(descriptionTextFlow.getChildren()));

        JavaFxUtil.setDefaultLineSpacing(this);
    }

    public ObservableList<Node> getNodes() {
        return contentHBox.getChildren();
    }

    public ObservableList<Node> getDescription() {
        return descriptionTextFlow.getChildren();
    }

    public TextFlow getDescriptionTextFlow() {
        return descriptionTextFlow;
    }

    public HBox getNodesContainer() {
        return contentHBox;
    }

    public Label getTitleLabel() {
        return titleLabel;
    }

    public TextFlow getNoteTextFlow() {
        return noteTextFlow;
    }

    public ObservableList<Node> getNotes() {
        return noteTextFlow.getChildren();
    }

    /**
     * Returns the live text property of the first note node, so binding it changes the shown note;
     * setNote swaps in a new Text, after which a property fetched earlier no longer drives the
     * display.
     */
    public StringProperty noteProperty() {
        if (noteTextFlow.getChildren().isEmpty()) {
            throw new IllegalStateException("Empty 'noteTextFlow'.");
        }

        Node firstChild = noteTextFlow.getChildren().get(0);

        if (firstChild instanceof Text) {
            return ((Text) firstChild).textProperty();
        }

        if (firstChild instanceof Labeled) {
            return ((Labeled) firstChild).textProperty();
        }

        throw new IllegalStateException("First child of 'noteTextFlow' is not a Text or Labeled element.");
    }

    /**
     * Same lookup as noteProperty: an empty flow, or a first child that is neither Text nor
     * Labeled, throws IllegalStateException, and any further children are ignored.
     */
    public String getNote() {
        if (noteTextFlow.getChildren().isEmpty()) {
            throw new IllegalStateException("Empty 'noteTextFlow'.");
        }

        Node firstChild = noteTextFlow.getChildren().get(0);

        if (firstChild instanceof Text) {
            return ((Text) firstChild).getText();
        }

        if (firstChild instanceof Labeled) {
            return ((Labeled) firstChild).getText();
        }

        throw new IllegalStateException("First child of 'noteTextFlow' is not a Text or Labeled element.");
    }

    /**
     * Clears before adding, so the flow ends up holding exactly this one Text; a richer note can
     * be built through getNotes instead.
     */
    public void setNote(String note) {
        Text noteText = new Text(note);
        noteText.getStyleClass().add("hint");

        ObservableList<Node> notes = getNotes();
        notes.clear();
        notes.add(noteText);
    }

    /**
     * Delegates to the content box, so changing spacing after construction has the same effect as
     * the constructor argument.
     */
    public DoubleProperty spacingProperty() {
        return contentHBox.spacingProperty();
    }

    public double getSpacing() {
        return contentHBox.getSpacing();
    }

    public void setSpacing(double spacing) {
        contentHBox.setSpacing(spacing);
    }

    public StringProperty titleProperty() {
        return titleLabel.textProperty();
    }

    public String getTitle() {
        return titleLabel.getText();
    }

    public void setTitle(String title) {
        titleLabel.setText(title);
    }

    public BooleanProperty requiredProperty() {
        return required;
    }

    public boolean isRequired() {
        return required.get();
    }

    public void setRequired(boolean required) {
        this.required.set(required);
    }
}
