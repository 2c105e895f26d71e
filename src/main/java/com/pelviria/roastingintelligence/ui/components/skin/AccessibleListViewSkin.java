/*
 * Replaces the list view's virtual flow with a nested subclass that exposes the flow's protected
 * vertical scroll bar getter. Because createVirtualFlow always returns that subclass, the cast in
 * accessVbar holds for every instance of this skin.
 */
package com.pelviria.roastingintelligence.ui.components.skin;

import javafx.scene.control.IndexedCell;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.ScrollBar;
import javafx.scene.control.skin.ListViewSkin;
import javafx.scene.control.skin.VirtualFlow;

/**
 * A list view skin that gives access to the vertical scroll bar.
 */
public class AccessibleListViewSkin<T> extends ListViewSkin<T> {

    public AccessibleListViewSkin(ListView<T> listView) {
        super(listView);
    }

    @Override
    protected VirtualFlow<ListCell<T>> createVirtualFlow() {
        return new AccessibleFlow<>();
    }

    public ScrollBar accessVbar() {
        return ((AccessibleFlow<?>) getVirtualFlow()).vbar();
    }

    private static class AccessibleFlow<C extends IndexedCell> extends VirtualFlow<C> {
        ScrollBar vbar() {
            return getVbar();
        }
    }
}
