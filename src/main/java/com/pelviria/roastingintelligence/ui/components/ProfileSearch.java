package com.pelviria.roastingintelligence.ui.components;

import java.util.Collection;
import java.util.Comparator;

import javafx.beans.property.ReadOnlyObjectProperty;

import org.controlsfx.control.SearchableComboBox;
import org.pelviria.roastingintelligence.model.Profile;

/**
 * A profile chooser whose list is filtered by typing.
 */
public class ProfileSearch extends SearchableComboBox<Profile> {

    public ReadOnlyObjectProperty<Profile> selectedItemProperty() {
        return getSelectionModel().selectedItemProperty();
    }

    /**
     * Offers the profiles by name and clears the selection.
     */
    public void reset(Collection<Profile> profiles) {
        getSelectionModel().clearSelection();
        getItems().setAll(profiles);
        getItems().sort(Comparator.comparing(Profile::toString, String.CASE_INSENSITIVE_ORDER));
    }
}
