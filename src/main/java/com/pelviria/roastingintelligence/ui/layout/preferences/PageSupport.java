package com.pelviria.roastingintelligence.ui.layout.preferences;

import java.util.function.Function;

import javafx.util.StringConverter;

/**
 * Shared by the preferences pages and the print window: the text a choice shows for its values.
 */
public final class PageSupport {

    private PageSupport() {
    }

    public static <T> StringConverter<T> converter(Function<T, String> text) {
        return new StringConverter<T>() {
            @Override
            public String toString(T value) {
                return text.apply(value);
            }

            @Override
            public T fromString(String string) {
                throw new UnsupportedOperationException();
            }
        };
    }
}
