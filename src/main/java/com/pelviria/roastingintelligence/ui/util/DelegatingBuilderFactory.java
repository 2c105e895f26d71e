package com.pelviria.roastingintelligence.ui.util;

import javafx.fxml.JavaFXBuilderFactory;
import javafx.util.Builder;
import javafx.util.BuilderFactory;

/**
 * The builder factory of every FXML loader; it hands each type to JavaFX's own builder factory.
 */
public class DelegatingBuilderFactory implements BuilderFactory {
    private final BuilderFactory delegate = new JavaFXBuilderFactory();

    @Override
    public Builder<?> getBuilder(Class<?> type) {
        return delegate.getBuilder(type);
    }
}
