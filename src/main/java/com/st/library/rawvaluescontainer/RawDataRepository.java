package com.st.library.rawvaluescontainer;

import com.st.library.analyticscore.ToolID;
import com.st.library.requestcontroller.LocalSettings;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * container of a series of result by {@link RawDataHolder}
 */
public class RawDataRepository implements Serializable {

    /**
     * Static and shared by every instance; used only to read the maximum number of saved requests.
     */
    private static ToolID toolID;
    private static String toolVersion;

    /**
     * Oldest entry first, so removeFirst drops the oldest.
     */
    private final LinkedList<RawDataHolder> repository = new LinkedList<>();

    RawDataRepository() {
    }

    public static void initialize(ToolID toolID, String toolVersion) {
        RawDataRepository.toolID = toolID;
        RawDataRepository.toolVersion = toolVersion;
    }

    public List<RawDataHolder> getData() {
        return new ArrayList<>(repository);
    }

    /**
     * Save the raw value in the repository
     *
     * @param newData raw value list
     */
    public void add(RawDataHolder newData) {
        String newName = newData.getProjectName();
        RawDataHolder existingData = getDataByName(newData.getToolID(), newName);
        // Trimming leaves at most the maximum. A new project then drops one more, so the maximum
        // is never exceeded. For example, with a maximum of 3 and 3 stored entries, a new project
        // drops the oldest and the size stays 3.
        int maximumSavedRequest = getMaximumSavedRequest();

        while (repository.size() > maximumSavedRequest) {
            repository.removeFirst();
        }
        replaceDataHolder(newData, existingData);
    }

    /**
     * replace the old data with the new one; if the old data is not stored and the repository is full,
     * the oldest entry is dropped
     *
     * @param newData data to be inserted
     * @param oldData data to be replaced
     */
    private void replaceDataHolder(RawDataHolder newData, RawDataHolder oldData) {
        // An existing entry is removed and the new data is appended last, so it becomes the
        // newest.
        boolean removing = repository.remove(oldData);
        if (!removing) {
            if (repository.size() == getMaximumSavedRequest()) {
                repository.removeFirst();
            }
        }
        repository.add(newData);
    }

    /**
     * if the maximumSavedRequest is not set modify to the default value
     *
     * @return the maximum number of request that is possible to store
     */
    private int getMaximumSavedRequest() {
        LocalSettings localSettings = new LocalSettings();
        int maximumSavedRequest = localSettings.getMaximumSavedRequest(toolID, toolVersion);
        // Zero or a negative setting is treated as 1.
        if (maximumSavedRequest <= 0) {
            maximumSavedRequest = 1;
        }
        return maximumSavedRequest;
    }

    /**
     * Matches on project name only, and returns the first match. The tool ID is used only for the
     * empty holder; the method never returns null.
     */
    public RawDataHolder getDataByName(ToolID toolID, String name) {
        for (RawDataHolder rawDataHolder : repository) {
            if (rawDataHolder.getProjectName().equals(name)) {
                return rawDataHolder;
            }
        }
        return new RawDataHolder(toolID);
    }

    @Override
    public String toString() {
        return "{\n" +
                "repository=" + repository + '\n' +
                '}';
    }

    public void remove(RawDataHolder currentMap) {
        repository.remove(currentMap);
    }

    public boolean isEmpty() {
        return repository.isEmpty();
    }
}
