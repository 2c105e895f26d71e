package com.pelviria.roastingintelligence.ui.layout.preferences;

import java.util.function.Function;

import javafx.util.StringConverter;

/**
 * Shared by the preferences pages: the text a choice shows for its values.
 */
final class PageSupport {

    private PageSupport() {
    }

    static <T> StringConverter<T> converter(Function<T, String> text) {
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
