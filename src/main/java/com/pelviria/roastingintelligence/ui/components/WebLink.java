package com.pelviria.roastingintelligence.ui.components;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.scene.control.Hyperlink;

import org.pelviria.roastingintelligence.RoastingIntelligenceApp;

/**
 * A Hyperlink that shows the document at its URL when clicked
 *
 */
public class WebLink extends Hyperlink {

    private StringProperty url = new SimpleStringProperty();
    
    public WebLink() {
        super();
        // The action is installed only when the url changes. Until a url is set, clicking does
        // nothing.
        url.addListener((observable, oldValue, newValue) -> {
            setOnAction((e) -> RoastingIntelligenceApp.showDocument(newValue));
        });
    }
    
    public WebLink(String text, String url) {
        super();
        // The listener is added before setUrl, so the url given here installs the action.
        this.url.addListener((observable, oldValue, newValue) -> {
            setOnAction((e) -> RoastingIntelligenceApp.showDocument(newValue));
        });
        setText(text);
        setUrl(url);
    }

    /**
     * @return the url
     */
    public StringProperty urlProperty() {
        return url;
    }

    /**
     * @return the url
     */
    public String getUrl() {
        return url.get();
    }

    /**
     * @param url the url to set
     */
    public void setUrl(String url) {
        this.url.set(url);
    }
}
