/*
 * Collects analytics values for one project, checking each name against a shared static
 * specification map and storing values in a RawDataHolder, and merges them into an on-disk
 * repository. Call initialize before the no-argument constructor, because that constructor builds
 * the repository path from the static tool ID and version. A value goes through add, then
 * checkAssertion, then addVariable, and the spec's variable type decides whether it replaces,
 * collects without duplicates, or appends with duplicates. save loads the stored repository,
 * replays the stored events and sticky values into this holder, and writes the repository back
 * through FilesUtils.
 */
package com.st.library.rawvaluescontainer;

import com.st.library.analyticscore.DataVariable;
import com.st.library.analyticscore.ToolID;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DataHolder {

    public static final String EVENT = "event";

    /**
     * Variable-type strings matched in addVariable against DataVariable.getVariableType(); EVENT
     * above is both such a type and the reserved variable name under which event names are stored.
     */
    private static final String STICKY_LIST = "stickyList";
    private static final String LIST = "list";
    private static final String STICKY = "sticky";
    private static final String EVAR = "evar";
    private static final String PROP = "prop";

    private static final Logger logger = LogManager.getLogger(DataHolder.class.getName());

    /**
     * Static, so every instance sees the same spec, tool ID and version; the three-argument
     * constructor and initialize both overwrite userSpec for all instances.
     */
    private static Map<String, DataVariable> userSpec;
    private static ToolID toolID;
    private static String toolVersion;
    /**
     * Same naming formula as FilesUtils.getRepositoryFile, e.g. tool name ABC and version 2.1 give
     * USER_HOME_STMCUBE + ".ABC2.1Repository.ser".
     */
    private final String repositoryFile;
    private RawDataHolder rawDataHolder;

    public DataHolder() {
        rawDataHolder = new RawDataHolder(toolID);
        repositoryFile = FilesUtils.USER_HOME_STMCUBE + "." + toolID.name() + toolVersion + "Repository.ser";
    }

    /**
     * Replaces the static userSpec but leaves the static toolID and toolVersion untouched; only
     * this instance's raw data and file path use the arguments.
     */
    public DataHolder(Map<String, DataVariable> userSpec, ToolID toolID, String toolVersion) {
        DataHolder.userSpec = userSpec;
        this.rawDataHolder = new RawDataHolder(toolID);
        this.repositoryFile = FilesUtils.USER_HOME_STMCUBE + "." + toolID.name() + toolVersion + "Repository.ser";
    }

    /**
     * constructor to make a copy of the original object
     *
     * @param dataHolder the DataHolder to copy
     */
    public DataHolder(DataHolder dataHolder) {
        //the raw data is shared with the original, not copied
        this.rawDataHolder = dataHolder.rawDataHolder;
        this.repositoryFile = dataHolder.repositoryFile;
    }

    /**
     * initializes the shared specification and tool data
     *
     * @param userSpec    the Existing valid values
     * @param toolID      the requesting tool ID
     * @param toolVersion the requesting version
     */
    public static void initialize(Map<String, DataVariable> userSpec, ToolID toolID, String toolVersion) {
        DataHolder.userSpec = userSpec;
        DataHolder.toolID = toolID;
        DataHolder.toolVersion = toolVersion;
        RawDataRepository.initialize(toolID, toolVersion);
    }

    /**
     * Invalid input is logged and dropped, not thrown; only an unknown variable type in
     * addVariable throws.
     */
    public void add(String variableName, String value) {
        if (userSpec.isEmpty()) {
            logger.error("AnalyticsContext has not been initialized or something went wrong in the initialization");
        } else if (value == null || variableName == null) {
            logger.error("Tentative to add a null value in the DataHolder");
        } else if (checkAssertion(variableName, value)) {
            addVariable(variableName, value);
        }
    }

    private void addVariable(String variableName, String value) {
        // The type is looked up under variableName, so for an event the spec needs an entry named
        // "event" as well as one per event name.
        switch (userSpec.get(variableName).getVariableType()) {
            case EVAR:
            case STICKY:
                addEvar(variableName, value);
                break;
            case EVENT:
                addEvent(variableName, value);
                break;
            case PROP:
            case LIST:
            case STICKY_LIST:
                addList(variableName, value);
                break;
            // Reached when the spec entry exists but its type string matches none of the cases
            // above.
            default:
                throw new IllegalArgumentException("DataHolder parameter " + variableName + " is not registered");
        }
    }


    void addEvar(String variableName, String value) {
        //an evar keeps only the latest value
        rawDataHolder.put(variableName, Collections.singletonList(value));
    }

    private void addList(String variableName, String value) {
        if (!rawDataHolder.containsKey(variableName)) {
            // A set, so repeated values of a prop or list collapse to one.
            rawDataHolder.put(variableName, new HashSet<>());
        }
        rawDataHolder.add(variableName, value);
    }

    private void addEvent(String variableName, String value) {
        //We use an array list since we want to record also the duplicates
        if (!rawDataHolder.containsKey(variableName)) {
            rawDataHolder.put(variableName, new ArrayList<>());
        }
        rawDataHolder.add(variableName, value);
    }

    /**
     * check if  the variable name is valid and it is already associated to spec
     *
     * @param variableName the variable name
     * @param value        the value to assert
     * @return true if assertion is verified
     */
    private boolean checkAssertion(String variableName, String value) {
        // For the "event" variable the value, not the name, must be a spec key, e.g. add("event",
        // "launch") needs "launch" in userSpec.
        if (variableName.equals(EVENT)) {
            boolean assertEvent = userSpec.containsKey(value);
            String warning = value + " is not an existing event";
            if (!assertEvent)
                logger.debug(warning);
            // With assertions enabled a failed check throws AssertionError; otherwise it returns
            // false and add skips the value.
            assert assertEvent : warning;
            return assertEvent;
        } else {
            boolean assertVar = userSpec.containsKey(variableName);
            String warning = variableName + " is not an existing type";
            if (!assertVar)
                logger.debug(warning);
            assert assertVar : warning;
            return assertVar;
        }
    }

    public void addAll(String variableName, Collection<String> collection) {
        for (String o : collection) {
            add(variableName, o);
        }
    }

    /**
     * Each value is re-added through add, so it is checked again and follows the per-type rules.
     * The project name is copied unless it is "Unnamed", and the tool ID is always taken from the
     * other holder.
     */
    public void add(DataHolder otherMap) {
        for (Map.Entry<String, Collection<String>> entry : otherMap.entrySet()) {
            addAll(entry.getKey(), entry.getValue());
        }
        if (!otherMap.getProjectName().equals("Unnamed")) {
            setProjectName(otherMap.getProjectName());
        }
        setToolID(otherMap.getToolID());
    }

    /**
     * Stored events are appended first, then every stored entry whose spec type is sticky or
     * stickyList is re-added; evars, props, plain lists and keys missing from the spec are not
     * carried over.
     */
    void addPersistentValuesFrom(RawDataHolder otherMap) {
        Collection<String> storedEvents = otherMap.get(EVENT);
        if (storedEvents != null && !storedEvents.isEmpty()) {
            addAll(EVENT, storedEvents);
        }
        for (Map.Entry<String, Collection<String>> entry : otherMap.getValueMap().entrySet()) {
            DataVariable dataVariable = userSpec.get(entry.getKey());
            if (dataVariable != null) {
                String variableType = dataVariable.getVariableType();
                if (variableType.equals(STICKY) || variableType.equals(STICKY_LIST)) {
                    addAll(entry.getKey(), entry.getValue());
                }
            } else {
                logger.debug("No mapping found for the key: " + entry.getKey());
            }
        }
    }

    public void save() {

        // Nothing is read or written when no value has been collected.
        if (!rawDataHolder.entrySet().isEmpty()) {

            RawDataRepository repository;
            logger.trace(repositoryFile);
            File f = new File(repositoryFile);

            if (f.exists() && !f.isDirectory()) {
                repository = FilesUtils.getRepository(repositoryFile);
            } else {
                repository = new RawDataRepository();
            }

            logger.debug("repository retrieved/created");
            logger.trace(repository.toString());

            // Looks up the stored holder with the same project name; RawDataRepository returns a
            // fresh empty holder when no match exists.
            RawDataHolder existingData = repository.getDataByName(rawDataHolder.getToolID(), rawDataHolder.getProjectName());

            logger.debug("existingData retrieved/created");

            if (existingData != null) {
                logger.trace(existingData.entrySet());
            } else {
                logger.trace("existingData is null!!!");
            }

            // Must run before repository.add, which removes the stored entry and appends this
            // holder in its place, so persistent values would otherwise be lost.
            addPersistentValuesFrom(existingData);

            repository.add(rawDataHolder);
            FilesUtils.writeRepositorySerAndXML(repository, repositoryFile);
        }
    }

    private String getProjectName() {
        return rawDataHolder.getProjectName();
    }

    public void setProjectName(String name) {
        rawDataHolder.setProjectName(name);
    }

    private ToolID getToolID() {
        return rawDataHolder.getToolID();
    }

    private void setToolID(ToolID toolID) {
        rawDataHolder.setToolID(toolID);
    }

    public RawDataHolder getRawDataHolder() {
        return rawDataHolder;
    }

    void setRawDataHolder(RawDataHolder rawDataHolder) {
        this.rawDataHolder = rawDataHolder;
    }

    public void clear() {
        rawDataHolder.clear();
    }

    @Override
    public String toString() {
        return "valueMap=" + rawDataHolder.getValueMap();
    }

    public List<String> get(Object type) {
        // String.valueOf turns any key object into its string form, so a null type looks up
        // "null".
        String stringType = String.valueOf(type);
        Collection<String> collection = rawDataHolder.get(stringType);
        if (collection == null) {
            // Returns a new list in both cases, so callers never modify the stored collection.
            return new ArrayList<>();
        }
        return new ArrayList<>(collection);
    }

    public Set<Map.Entry<String, Collection<String>>> entrySet() {
        return rawDataHolder.entrySet();
    }

    public boolean isEmpty() {
        return rawDataHolder.isEmpty();
    }
}
