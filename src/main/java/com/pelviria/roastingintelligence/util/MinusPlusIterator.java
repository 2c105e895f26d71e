/*
 * Iterates the offsets -1, 1, -2, 2, ... nearest first, stopping once the magnitude exceeds limit;
 * a limit of 0 or less yields nothing.
 */
package com.pelviria.roastingintelligence.util;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Offsets alternating around zero, minus first: -1, 1, -2, 2, ... up to -limit, limit.
 */
public class MinusPlusIterator implements Iterator<Integer> {

    private final int limit;
    private int next = -1;

    public MinusPlusIterator(int limit) {
        this.limit = limit;
    }

    @Override
    public boolean hasNext() {
        return Math.abs(next) <= limit;
    }

    @Override
    public Integer next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        int value = next;
        // A negative value flips sign; a positive one becomes the next negative: -1, 1, -2, 2, -3.
        next = value < 0 ? -value : -value - 1;
        return value;
    }
}
