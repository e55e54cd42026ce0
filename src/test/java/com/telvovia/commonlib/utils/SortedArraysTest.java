/*
 * Checks that both keyed sorted arrays, one with a generic key and one with a long key, reorder an
 * item when its key is put again with a new value.
 */
package com.telvovia.commonlib.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SortedArraysTest {

    /** An item whose value rises past the next one moves to just before the first larger item. */
    @Test
    public void anUpdatedItemMovesToItsSortedPlace() {
        final ArrayWithKey<Integer, Integer> byKey = new ArrayWithKey<>(Integer::compare, true);
        final ArrayWithLongKey<Integer> byLongKey = new ArrayWithLongKey<>(Integer::compare, true);
        for (int i = 1; i <= 5; i++) {
            byKey.put(i, i * 10);
            byLongKey.put(i, i * 10);
        }
        // Key 1 goes from 10 to 35, so its item must leave index 0 for index 2, between 30 and 40.
        byKey.put(1, 35);
        byLongKey.put(1, 35);

        final List<Integer> keyed = new ArrayList<>();
        final List<Integer> longKeyed = new ArrayList<>();
        // getItemAt reads by sorted position, not by key.
        for (int i = 0; i < 5; i++) {
            keyed.add(byKey.getItemAt(i));
            longKeyed.add(byLongKey.getItemAt(i));
        }
        assertEquals(Arrays.asList(20, 30, 35, 40, 50), keyed);
        assertEquals(Arrays.asList(20, 30, 35, 40, 50), longKeyed);
    }
}
