/*
 * MinusPlusIterator(n) yields -1, 1, -2, 2 and so on up to -n, n, which is 2n values with zero
 * skipped; a limit of 0 yields nothing.
 */
package com.pelviria.roastingintelligence.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class MinusPlusIteratorTest {

    @Test
    void alternatesAroundZeroUpToTheLimit() {
        MinusPlusIterator iterator = new MinusPlusIterator(3);
        List<Integer> offsets = new ArrayList<>();
        iterator.forEachRemaining(offsets::add);
        assertEquals(List.of(-1, 1, -2, 2, -3, 3), offsets);
        assertFalse(new MinusPlusIterator(0).hasNext());
    }
}
