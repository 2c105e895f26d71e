package com.pelviria.roastingintelligence.ui.components;

import javafx.scene.control.Label;

/**
 * The title of the comment pop-over; its CommentPopupContent shows the comment time in it.
 */
public class CommentPopupHeader extends Label {

    public CommentPopupHeader() {
        getStyleClass().add("comment-popup-header");
    }
}
