/*
 * Checks how ProjectIdentifier keeps its recent-projects list in the user preferences node of its
 * package. Each key is a three-digit position followed by the project's id, and each value is
 * "project|mcu". Asking again for a known project returns its id and moves it last, while
 * malformed entries are dropped and at most 200 entries are kept.
 */
package com.st.library.recent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import java.util.Arrays;
import java.util.TreeMap;
import java.util.prefs.Preferences;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class ProjectIdentifierTest {

    /**
     * The tests expect ProjectIdentifier to read and write this same node.
     */
    private final Preferences recent = Preferences.userNodeForPackage(ProjectIdentifier.class);

    @BeforeEach
    void setUp() throws Exception {
        // Each test starts from an empty node, so entries left by earlier runs cannot shift the
        // positions.
        recent.clear();
    }

    /**
     * Every call uses the same MCU, so each stored value is "<project>|STM32F103C8Tx".
     */
    private static String id(String project) {
        return new ProjectIdentifier(project, "STM32F103C8Tx").getProjectId();
    }

    /**
     * TreeMap orders keys as strings, so the three-digit prefix sorts entries by position.
     */
    private TreeMap<String, String> projectsByKey() throws Exception {
        TreeMap<String, String> projects = new TreeMap<>();
        for (String key : recent.keys()) {
            projects.put(key, recent.get(key, ""));
        }
        return projects;
    }

    @Test
    void theLatestUsedProjectMovesLastAndBadKeysAreRemoved() throws Exception {
        String first = id("P1");
        id("P2");
        id("P3");
        recent.put("bad", "P9|STM32F103C8Tx");
        // This planted key has the next position prefix, but its value lacks the '|' separator.
        recent.put("004" + first.replace('0', '1'), "no separator");

        assertEquals(first, id("P1"));
        TreeMap<String, String> projects = projectsByKey();
        // Only positions 001 to 003 remain, so both planted keys were removed and the list was
        // renumbered.
        assertEquals(Arrays.asList("001", "002", "003"), Arrays.asList(projects.keySet().stream().map(k -> k.substring(0, 3)).toArray()));
        assertEquals(Arrays.asList("P2|STM32F103C8Tx", "P3|STM32F103C8Tx", "P1|STM32F103C8Tx"), Arrays.asList(projects.values().toArray()));
        assertEquals("003" + first, projects.lastKey());
    }

    @Test
    void atMost200ProjectsAreKeptDroppingTheOldest() throws Exception {
        String first = id("P0");
        for (int i = 1; i <= 200; i++) {
            id("P" + i);
        }
        TreeMap<String, String> projects = projectsByKey();
        assertEquals(200, projects.size());
        assertFalse(projects.containsValue("P0|STM32F103C8Tx"));
        assertEquals("P200|STM32F103C8Tx", projects.lastEntry().getValue());
        // P0 was evicted as the oldest, so asking for it again yields a new id.
        assertNotEquals(first, id("P0"));
    }
}
