/*
 * Shows an info message as an icon, an optional header and a text flow, with the nodes injected
 * from the component's FXML. The title and text string properties drive the view through listeners
 * set up in the constructor: the title toggles the header, and the text is turned into Text nodes
 * that replace the flow's contents. The graphic property is the icon label's own, so it needs no
 * listener of its own.
 */
package com.pelviria.roastingintelligence.ui.components;

import com.pelviria.roastingintelligence.ui.JavaFxUtil;
import com.pelviria.roastingintelligence.ui.util.Icon;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.text.Text;
import javafx.scene.text.TextFlow;

/**
 * A box for displaying an info message.
 *
 */
public class MessageBox extends HBox implements Initializable {
    @FXML
    private Label iconLabel;

    @FXML
    private Text header;

    @FXML
    private TextFlow contents;

    private final ObjectProperty<Node> graphic;

    private final StringProperty title = new SimpleStringProperty();

    private final StringProperty text = new SimpleStringProperty();

    public MessageBox() {
        JavaFxUtil.loadComponent(this);

        // This is the icon label's own graphic property, so graphicProperty and setGraphic change
        // the label directly; it starts out with the info icon.
        this.graphic = iconLabel.graphicProperty();
        this.graphic.set(Icon.INFO.load("icon--info"));

        // A null title hides the header and sets managed false so it takes no space, while any
        // non-null string, even an empty one, shows it. Only changes trigger this, so the header's
        // first state comes from the loaded layout.
        this.title.addListener((observable, oldValue, newValue) -> {
            if (newValue != null) {
                this.header.setText(newValue);
                this.header.setVisible(true);
                this.header.setManaged(true);
            }
            else {
                this.header.setVisible(false);
                this.header.setManaged(false);
            }
        });

        // Each text change fully replaces the contents, so nodes added through getContents are
        // removed on the next change.
        this.text.addListener((observable, oldValue, newValue) -> {
            // Remove all previous Text nodes
            contents.getChildren().clear();

            // Add Text nodes created from the new string
            contents.getChildren().addAll(JavaFxUtil.createTextNodes(newValue));
        });
    }

    public ObjectProperty<Node> graphicProperty() {
        return graphic;
    }

    public Node getGraphic() {
        return graphic.get();
    }

    public void setGraphic(Node graphic) {
        this.graphic.set(graphic);
    }

    public TextFlow getContents() {
        return contents;
    }

    public StringProperty titleProperty() {
        return title;
    }

    public String getTitle() {
        return title.get();
    }

    public void setTitle(String title) {
        this.title.set(title);
    }

    public StringProperty textProperty() {
        return text;
    }

    public String getText() {
        return text.get();
    }

    public void setText(String text) {
        this.text.set(text);
    }

    @Override
    public void initialize(URL url, ResourceBundle resourceBundle) {
        JavaFxUtil.setDefaultLineSpacing(this);
    }
}
