/*
 * Keeps one tool's recorded values as an insertion-ordered map from value type to a collection of
 * values, plus a project name that starts as "Unnamed". A key's collection must be created with
 * put before add can append to it. The accessors return the live map and its views, so changes
 * made through them alter the holder; deepCopy gives a snapshot whose lists are independent.
 */
package com.st.library.rawvaluescontainer;

import com.st.library.analyticscore.ToolID;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * The values recorded for one project of a tool.
 */
public class RawDataHolder implements Serializable {

    private ToolID toolID;
    private String projectName = "Unnamed";
    /**
     * LinkedHashMap keeps the order in which types were first put, and both iteration and toString
     * follow it. Putting an existing key replaces its collection but keeps its place.
     */
    private final Map<String, Collection<String>> valueMap = new LinkedHashMap<>();

    public RawDataHolder(ToolID toolID) {
        this.toolID = toolID;
    }

    public void put(String key, Collection<String> values) {
        // The collection is stored as given, not copied, so the caller still shares it. It must
        // accept add; a list from Arrays.asList would throw UnsupportedOperationException.
        valueMap.put(key, values);
    }

    public void add(String key, String value) {
        // A key that was never put makes get return null, so this throws NullPointerException.
        valueMap.get(key).add(value);
    }

    public boolean containsKey(String key) {
        return valueMap.containsKey(key);
    }

    public Collection<String> get(String key) {
        return valueMap.get(key);
    }

    public Set<Map.Entry<String, Collection<String>>> entrySet() {
        return valueMap.entrySet();
    }

    public Set<String> keySet() {
        return valueMap.keySet();
    }

    public Map<String, Collection<String>> getValueMap() {
        return valueMap;
    }

    public String getProjectName() {
        return projectName;
    }

    public void setProjectName(String projectName) {
        this.projectName = projectName;
    }

    public ToolID getToolID() {
        return toolID;
    }

    public void setToolID(ToolID toolID) {
        this.toolID = toolID;
    }

    public void clear() {
        valueMap.clear();
    }

    public boolean isEmpty() {
        return valueMap.isEmpty();
    }

    /**
     * @return a new holder with copies of the value collections
     */
    public RawDataHolder deepCopy() {
        RawDataHolder copy = new RawDataHolder(toolID);
        copy.setProjectName(projectName);
        for (Map.Entry<String, Collection<String>> entry : valueMap.entrySet()) {
            // Each collection becomes a new ArrayList, whatever its original type, so adding to
            // the copy leaves the original untouched; the strings themselves are shared.
            copy.put(entry.getKey(), new ArrayList<>(entry.getValue()));
        }
        return copy;
    }

    @Override
    public String toString() {
        return "RawDataHolder{toolID=" + toolID + ", projectName=" + projectName + ", valueMap=" + valueMap + '}';
    }
}
