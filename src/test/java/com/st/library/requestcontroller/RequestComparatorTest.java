/*
 * Checks that RequestComparator.getNumberOfDifferences compares two RawDataHolder snapshots and
 * counts event slices, keys new in the current one and changed values. It also checks that the
 * comparison leaves the current holder's keys unchanged.
 */
package com.st.library.requestcontroller;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.st.library.analyticscore.ToolID;
import com.st.library.rawvaluescontainer.RawDataHolder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.Test;

class RequestComparatorTest {

    /**
     * The "event" key gets the given number of "generateCode" entries, and each following
     * key/value pair becomes a one-element list.
     */
    private static RawDataHolder holder(int events, String... keyValues) {
        RawDataHolder holder = new RawDataHolder(ToolID.STM32CUBEMX);
        holder.put("event", new ArrayList<>(Collections.nCopies(events, "generateCode")));
        for (int i = 0; i < keyValues.length; i += 2) {
            holder.put(keyValues[i], new ArrayList<>(Collections.singletonList(keyValues[i + 1])));
        }
        return holder;
    }

    @Test
    void differencesCountEventSlicesNewKeysAndChangedValues() {
        RawDataHolder previous = holder(1, "os", "Linux", "toolchain", "EWARM");
        RawDataHolder current = holder(12, "os", "Windows", "mcu", "STM32H745ZITx");

        // Each expected sum lists event slices, new keys and changed values, in the order of the
        // test name. With 12 current events against 1, only the first term follows the second
        // constructor argument: 2 for 5 and 1 for 0.
        assertEquals(2 + 1 + 2, new RequestComparator(3, 5).getNumberOfDifferences(current, previous));
        assertEquals(1 + 1 + 2, new RequestComparator(3, 0).getNumberOfDifferences(current, previous));
        // "toolchain", present only in the previous holder, is not added, and the insertion order
        // is kept.
        assertEquals(Arrays.asList("event", "os", "mcu"), new ArrayList<>(current.keySet()));
    }
}
