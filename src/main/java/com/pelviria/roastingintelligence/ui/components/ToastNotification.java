/*
 * Collects a title and a text through chained setters. Each showInfo builds a fresh ControlsFX
 * information notification from them, passing any unset part on as null.
 */
package com.pelviria.roastingintelligence.ui.components;

import org.controlsfx.control.Notifications;

/**
 * A short notification in a corner of the screen.
 */
public class ToastNotification {
    private String title;
    private String text;

    public static ToastNotification create() {
        return new ToastNotification();
    }

    public ToastNotification title(String title) {
        this.title = title;
        return this;
    }

    public ToastNotification text(String text) {
        this.text = text;
        return this;
    }

    public void showInfo() {
        Notifications.create().title(title).text(text).showInformation();
    }
}
