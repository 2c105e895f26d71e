package com.pelviria.roastingintelligence.ui.util;

import javafx.scene.control.ListCell;

/**
 * A list cell that shows an editor while editing and a viewer otherwise.
 */
public abstract class AbstractListCell<T> extends ListCell<T> {

    /** Sets the editor graphic for item when editing starts. */
    protected abstract void initEditor(T item);

    /** Sets the display of item; item is null for an empty cell. */
    protected abstract void initViewer(T item);

    @Override
    protected void updateItem(T item, boolean empty) {
        super.updateItem(item, empty);
        if (!empty && isEditing()) {
            initEditor(item);
        } else {
            initViewer(empty ? null : item);
        }
    }

    @Override
    public void startEdit() {
        super.startEdit();
        if (isEditing()) {
            initEditor(getItem());
        }
    }

    @Override
    public void cancelEdit() {
        super.cancelEdit();
        initViewer(getItem());
    }
}
