package com.st.library.recent;

import com.fasterxml.uuid.Generators;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.TreeSet;
import java.util.UUID;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Utility class which handles "Recent" treatment:
 *
 *   - add new registry key
 *   - remove outdated registry keys
 *   - return project Id (as string)
 *   - return project Id date (based on Id date)
 *
 * Features:
 *
 * - registry path (on Windows): HKEY_CURRENT_USER\Software\JavaSoft\Prefs\com\st\library\recent
 * - uses Java Preference object
 * - registry key name: "NNN" + UUID (NNN= 001 to 200 : only 3-digits number for faster sorting)
 * - registry key value: "Max|Path|With|Name|MCU_Name" (MCU_Name=STM32F103C8Tx, STM32L031F6P)
 * - registry key field: Max\Path\With\Name|MCU_Name (project MCU key field)
 * - registry key field: UUID Adobe-compliant (project Id key field)
 * - UUID add for date extraction
 * - automatic removal of invalid keys
 * - automatic removal of first key + shift down + add last key if >200 keys
 * - automatic move up of last used project key (except if last key)
 * - automatic date extraction from project Id/Uuid + display as "MM/DD/YYYY HH:mm:ss"
 *
 */
public class ProjectIdentifier {

    // Logger
    private static final Logger logger = LogManager.getLogger(ProjectIdentifier.class.getName());

    // String containing registry key
    private String currentKey;

    // String containing possible project path and name PLUS MCU name
    // Note: Same project path + name but with different project MCU will have different Id/Uuid/Date
    private String projectPathWithMcuName;

    // Define current number of listed (prefs) registry keys
    private int numberOfKeys;

    // Define number and Id/Uuid of each prefs registry keys
    // Note: Only <number, value> relevant to avoid possible null value
    private LinkedHashMap<String, String> validKeysMap;

    // true when keys from number 001 to 200 are not correctly sequenced
    // i.e. numbering is not consecutive from 001 to 200
    private boolean isReindexingNeeded;

    // String which will contain project ID
    private String projectId;

    // String which will contain project Id date
    private String projectIdDate;

    // Define values
    private static final int FIRST_KEY_NUMBER = 1;
    /**
     * Index of the first key that moves down after key 001 is evicted: 002 becomes 001, up to 200
     * becoming 199.
     */
    private static final int SHIFTING_POINT = 2;
    /**
     * Upper bound on stored projects. Keys beyond the 200th in sorted order are removed during
     * setup, and a new project added at the limit evicts key 001.
     */
    private static final int MAX_NUMBER_OF_PROJECTS = 200;
    /**
     * Must match the width of DECIMAL_FORMAT_PATTERN and the 3 leading characters counted in
     * KEY_LENGTH. With fixed-width numbers, string order equals numeric order, e.g. "010" sorts
     * before "100".
     */
    private static final int MAX_NUMBER_OF_DIGITS = 3;
    // Prefs API key length is 40 characters: 3-digits number + 36-characters UUID + 1-leading underscore
    private static final int KEY_LENGTH = 40;
    // Separator used to compose name of key value
    private static final String PATH_AND_MCU_NAME_SEPARATOR = "|";
    // UUID string representation includes hyphens which are replaced in the Prefs key.
    // Note: Function generate UUID uses a default hyphen as separator.
    private static final String HYPHEN_GENERATED_IN_UUID = "-";
    /**
     * getUuidFromString reverses this by dropping the leading underscore and turning every
     * remaining underscore back into a hyphen.
     */
    private static final String UNDERSCORE_REPLACING_HYPHEN_IN_UUID = "_";

    // Define strings
    private static final String DECIMAL_FORMAT_PATTERN = "000";
    /**
     * Default returned by getKeyData for an absent key. It contains no "|", so
     * isProbablyProjectInfo rejects it.
     */
    private static final String KEY_NOT_FOUND = "key_not_found";
    /**
     * Sentinel meaning the project was not found among the keys. isNewProject and
     * shiftDownMoveUpKeys test for it, and it can never equal a real 40-character key.
     */
    private static final String UNDEFINED_KEY = "UndefinedKey";
    private static final String UNDEFINED_DATE = "undefined_date";

    // Return a preferences node in the current/user root per package
    // Path on Windows:    HKEY_CURRENT_USER\Software\JavaSoft\Prefs\com\st\library\recent
    private static Preferences projectPreferences = Preferences.userNodeForPackage(ProjectIdentifier.class);

    // -----------------------------------------------------------------------------------

    /**
     * Constructor
     * @param projectPath the path of the project.
     * @param mcuName The name of the MCU
     */
    public ProjectIdentifier(String projectPath, String mcuName) {

        logger.trace("--< Project Path + Name: " + projectPath + " >--");
        logger.trace("--< MCU Name: " + mcuName + " >--");

        // Any exception is only logged. If it happens inside setProjectId, both projectId and
        // projectIdDate stay null.
        try {
            // Note: Use PATH_AND_MCU_NAME_SEPARATOR to avoid removing MCU name when only compare string
            projectPathWithMcuName = projectPath + PATH_AND_MCU_NAME_SEPARATOR + mcuName;
            // These resets must come before setProjectId: new-project detection relies on
            // currentKey still being UNDEFINED_KEY, and key numbering relies on an empty map.
            currentKey = UNDEFINED_KEY;
            numberOfKeys = 0;
            validKeysMap = new LinkedHashMap<>();
            isReindexingNeeded = false;
            projectId = null;
            projectIdDate = null;
            // Must run before setProjectIdDate, because the date is decoded from projectId.
            setProjectId();
            setProjectIdDate();
        } catch (Exception e) {
            // Exception handler
            logger.error("Unexpected exception in constructor: " + e.getMessage());
        }
    }

    /**
     * Function to set project Id date (as "MM/DD/YYYY HH:mm:ss") from project Id.
     */
    public void setProjectIdDate() {
        // Project ID date
        String date = UNDEFINED_DATE;
        // 37 is one leading underscore plus the 36-character UUID, which is KEY_LENGTH minus the
        // 3-digit number. Any other projectId leaves UNDEFINED_DATE.
        if ( (projectId != null) && (projectId.length() == 37) ) {
            // Note: 36-character UUID + 1 leading separating "_".
            date = getDate(getUuidFromString(projectId));
        }
        projectIdDate = date;
    }

    /**
     * Function return project Id date.
     * @return String project date as "MM/DD/YYYY HH:mm:ss"
     */
    public String getProjectIdDate() {
        // Log project Id date.
        logger.trace("---------< Project ID Date: " + projectIdDate + " >----------");
        return projectIdDate;
    }

    /**
     * Function return project Id.
     * @return String project ID/UUID
     */
    public String getProjectId() {
        // Log project Id.
        logger.trace("---------< Project ID: " + projectId + " >----------");
        return projectId;
    }

    /**
     * Function to set project Id.
     */
    public void setProjectId() {

        // Setup for hierarchy, project existence, key position and number of keys
        performSetup();

        // Check if new project
        if ( isNewProject() ) {
            // Setup has made the numbers consecutive from 001, so the next free number is
            // numberOfKeys + 1. For example, with 5 keys the new key is "006".
            if ( isMaxNumberOfKeyNotReached() ) {
                // Number of keys is less than 200
                // Add project to first available [001 to 200] registry key
                generateAndPutKey(numberOfKeys + 1);
            } else {
                // Number of keys is already 200
                // 1) Remove 1st key => 001
                // 2) Shift down keys 002 to 200 => 001 to 199
                String firstKeyNumber = generateKeyNumber(FIRST_KEY_NUMBER);
                // The key name is its number plus the UUID stored for that number in validKeysMap.
                removeKey(firstKeyNumber + validKeysMap.get(firstKeyNumber));
                // numberOfKeys stays 200, so generateAndPutKey(numberOfKeys) then writes to the
                // slot "200" freed by this shift.
                shiftDownKeys(SHIFTING_POINT);
                // Add current project to last registry key => numbered 200
                generateAndPutKey(numberOfKeys);
            }
        } else {
            // Not new project <> ie. path and MCU name already found in project list
            // Move up found project key => shift down keys below until key used by found project and move up key
            shiftDownMoveUpKeys();
        }

        // Retrieve relevant UUID
        projectId = getKeyUuid(currentKey);
    }

    /**
     * Function to setup (1) project hierarchy (find project position and count number of keys). (2) Remove problematic registeries
     */
    private void performSetup() {

        // Primary setup
        performPrimarySetup();

        /**
         * Reindex valid keys (from 001 to 200) if number of valid keys is more than 0
         * Note: This situation can happen when keys have been removed in-between due to bad key
         * Note: New valid keys will be added later if needed (which is not yet the case)
         * Note: Reindexing needed to avoid missing current index => issue with shifting
         * Note: Maximum of numbered keys are allowed to ensure implemented treatment works fine
         */
        if ( !(validKeysMap.isEmpty()) && isReindexingNeeded) {
            // reIndexKeys renames the stored keys and clears the map. The second pass rebuilds the
            // map and currentKey from the new names.
            reIndexKeys();
            // Perform again primary setup for project hierarchy
            performPrimarySetup();
        }

        // Number of keys is the number of map entries
        // Note: Only <number, value> to avoid possible null value (i.e. old key not removed for good reason).
        numberOfKeys = validKeysMap.size();
    }

    /**
     * Function to setup project hierarchy (ie. find project position and count number of keys). Remove problematic registeries
     */
    private void performPrimarySetup() {

        // Flag to indicate if current project is found among the keys
        boolean projectFound = false;

        // Loop counter ie. number of keys
        int counter = 0;

        // Check all Prefs API keys
        // Note: List has been sorted to gain time in case of simple shifting only at the end
        for (String key : getRegistryKeys()) {

            // Increment counter
            counter++;

            // Flag if current key has been removed
            boolean badKeyFound = false;

            // Get key value (ie. project name + MCU name)
            String keyData = getKeyData(key);

            // Remove current key if invalid or if outdated/unexpected (ie. beyond the maximum number of keys)
            if ( isInValidKey(key) || !isProbablyProjectInfo(keyData) || isCounterAtMaximum(counter)) {
                // Removes keys that are not 40 characters long, whose UUID is not version 1, whose
                // data is empty or lacks "|", or that come after the 200th in sorted order.
                // Because counter also counts removed keys, a number that does not match the
                // counter sets isReindexingNeeded.
                removeKey(key);
                badKeyFound = true;
            }

            // If current key has not been removed
            if (!badKeyFound) {
                // Check key value. If found, retrieve project index and store Id/Uuid
                if ( !projectFound && keyData.equals(projectPathWithMcuName) ) {
                    // The first match in sorted order wins; a later key with the same data is kept
                    // in the list but is never selected.
                    currentKey = key;
                    // Raise flag to avoid useless following test => Speed!
                    projectFound = true;
                }

                // Get key number (i.e. concatenated digits)
                String keyNumber = getKeyNumber(key);

                // Add new entry to map using key number and Id/Uuid
                validKeysMap.put(keyNumber, getKeyUuid(key));

                // Check if key number is running (i.e. not missing) or not
                if (!generateKeyNumber(counter).equals(keyNumber)) {
                    // Set flag
                    isReindexingNeeded = true;
                }
            }
        }
    }

    /**
     * Function to reindex keys (i.e. counter must be consecutive).
     */
    private void reIndexKeys() {

        // Get current map keys (ie. keys number)
        List<String> validKeys = new ArrayList<>(validKeysMap.keySet());

        // Loop counter ie. number of keys
        int counter = 0;

        // The map iterates in insertion order, which is the sorted order, so numbers are compacted
        // while order is kept. For example, 001, 003, 004 become 001, 002, 003. Data is read
        // before the old key is removed, and the UUID is kept.
        for (String keyNumber : validKeys) {

            // Increment counter
            counter++;

            // Get current map key Id/Uuid
            String keyUuid = validKeysMap.get(keyNumber);

            // Get value of current key (ie. valid key)
            String keyData = getKeyData(keyNumber + keyUuid);

            // Remove old key (with wrong number)
            removeKey(keyNumber + keyUuid);

            // Adding new key (with new number) with previously fetched value
            putKeyData(generateKeyNumber(counter) + keyUuid, keyData);
        }

        // Reset flag & map (ie. empty it)
        isReindexingNeeded = false;
        // The map is emptied so the second performPrimarySetup can rebuild it from the renumbered
        // keys.
        validKeysMap.clear();
    }

    /**
     * Function to check if valid registry key value.
     * @param projectData Contains the actual project path and MCU name.
     * @return TRUE if the key value is not empty and contains the separator, FALSE otherwise.
     */
    private boolean isProbablyProjectInfo(String projectData) {
        // Check if key value contains minimal project info (to avoid possible ghost keys)
        return ( (!projectData.isEmpty()) && projectData.contains(PATH_AND_MCU_NAME_SEPARATOR) );
    }

    /**
     * Function to check if invalid registry key.
     * @param key Contains the actual project registry key.
     * @return TRUE if the key length does not match KEY_LENGTH or the key UUID is not version 1, FALSE otherwise.
     */
    private boolean isInValidKey(String key) {
        // The length test comes first so getKeyUuid's substring(3, 40) only runs on 40-character
        // keys.
        return ( (key.length() != KEY_LENGTH) || !(isVersion1Uuid(getUuidFromString(getKeyUuid(key)))) );
    }

    /**
     * Function to check if max number of project not reached.
     * @param counter Counter value.
     * @return TRUE if counter is more than max number of project. FALSE otherwise.
     */
    private boolean isCounterAtMaximum(int counter) {
        // Check if max number of keys reached
        return counter > MAX_NUMBER_OF_PROJECTS;
    }

    /**
     * Function to check if new project
     * @return TRUE if project is not found in other entries
     * FALSE otherwise
     */
    private boolean isNewProject() {

        // Check if key is still the default value (UndefinedKey)
        return UNDEFINED_KEY.equals(currentKey);

    }

    /**
     * Function to check if max number of project not reached.
     * @return TRUE if number of keys is less than MAX_NUMBER_OF_PROJECTS. FALSE otherwise.
     */
    private boolean isMaxNumberOfKeyNotReached() {
        // Check if max number of keys reached
        return numberOfKeys < MAX_NUMBER_OF_PROJECTS;
    }

    /**
     * Function to check if Universal Unique Identifier (UUID) is Version-1 UUID
     * @param uuid Universal Unique Identifier (UUID)
     * @return TRUE if UUID is Version-1 (time-based) UUID
     * FALSE otherwise
     */
    private boolean isVersion1Uuid(UUID uuid) {
        // Only version 1 is time-based. UUID.timestamp() throws UnsupportedOperationException for
        // any other version, so getDate checks this first.
        return uuid.version() == 1;
    }

    /**
     * Function to get the keys of the project preferences node
     * NOTE: Use TreeSet to ensure keys are sorted
     * @return Set of strings containing all registry keys
     */
    private TreeSet<String> getRegistryKeys() {

        // Sorted set to hold Prefs API string keys
        TreeSet<String> keysSet = new TreeSet<>();

        // On BackingStoreException the set stays empty, so the project is treated as new and
        // stored as key 001.
        try {
            // Get everything under current Prefs API registry key path
            String[] allKeys = projectPreferences.keys();

            // Add entire list to the set
            Collections.addAll(keysSet, allKeys);

        } catch (BackingStoreException e) {
            // Exception handler
            logger.error("BackingStoreException in project preferences: " + e);
        }

        // Return the set
        return keysSet;
    }

    /**
     * Shift down keys from later index up to current key
     * Then move up current project key to last index => move up key
     * If current key index is the highest then no shift & no move up needed
     */
    private void shiftDownMoveUpKeys() {

        // Just want to check if current project key is the last one (possible move up)
        String lastKeyNumber = generateKeyNumber(numberOfKeys);
        // If the project already holds the last number, nothing moves. Otherwise the keys above it
        // shift down by one and it is re-added at the last number with the same UUID, so projectId
        // does not change. For example, with 5 keys and the project at 002, keys 003..005 become
        // 002..004 and the project becomes 005.
        String latestKey = lastKeyNumber + validKeysMap.get(lastKeyNumber);

        // Check if current key is identified and is not the last key
        if ( !(UNDEFINED_KEY.equals(currentKey)) && !(currentKey.equals(latestKey))) {

            // Shift down all keys below current key until current key (included)
            shiftDownKeys(getShiftPoint());

            // Add current key to last index => move up key
            putKeyData(generateKeyNumber(numberOfKeys) + getKeyUuid(currentKey), projectPathWithMcuName);
        }
    }

    /**
     * Function to get shift point according to old project index.
     * @return shift point according to old current key
     */
    private int getShiftPoint() {
        // Get old index
        String shiftingPoint = getKeyNumber(currentKey);
        // Remove potential leading zeros and parse actual number
        shiftingPoint =  String.valueOf(Integer.parseInt(shiftingPoint));
        // Return next index (current key + 1)
        return Integer.parseInt(shiftingPoint) + 1;
    }

    /**
     * Shift down all keys starting from startingPoint.
     * @param startingPoint Point where the keys shifting will begin ie. first shifted key.
     */
    private void shiftDownKeys(int startingPoint) {

        // Loop to shift down all keys at the startingPoint (1st key) down
        for (int index = startingPoint; index <= numberOfKeys; index++) {

            // Uuid of current key
            String highKeyUuid = validKeysMap.get(generateKeyNumber(index));

            // Number (new) of current key
            String lowKeyNumber = generateKeyNumber(index - 1);

            // Add data of current key ("OldPath|MCU_Name") with shifted down number and relevant UUID
            putKeyData(lowKeyNumber + highKeyUuid, getKeyData(generateKeyNumber(index) + highKeyUuid));

            // Remove old low-number key
            removeKey(lowKeyNumber + validKeysMap.get(generateKeyNumber(index - 1)));

            // Remove old high-number key
            removeKey(generateKeyNumber(index) + highKeyUuid);
        }
    }

    /**
     * Function to generate and add key with key number, UUID and value
     * @param localNumberOfKeys Number used to generate key name including key number.
     */
    private void generateAndPutKey(int localNumberOfKeys) {
        // Generate current key name (number+UUID)
        currentKey = generateKeyNumber(localNumberOfKeys) + generateProjectV1UuidAdobeCompliant();
        // Add key name (number+UUID) and value to the preferences
        putKeyData(currentKey, projectPathWithMcuName);
    }

    /**
     * Function to generate 3-digits key number with leading zeros
     * @param keyNumber Number used to generate key number
     * @return  3-digits string key number with leading zeros
     */
    private String generateKeyNumber(int keyNumber) {
        // Pads to at least three digits: 7 gives "007" and 200 gives "200".
        NumberFormat formatter = new DecimalFormat(DECIMAL_FORMAT_PATTERN);
        //Return number with locale pattern
        return formatter.format(keyNumber);
    }

    /**
     * Function to put new key data for identified key.
     * @param key Key which will contains the data.
     * @param keyData Data value of the key.
     */
    private void putKeyData(String key, String keyData){
        // Add current project path + name AND MCU name to registry
        projectPreferences.put(key, keyData);
    }

    /**
     * Function to remove identified key in registry.
     * @param key Key to be removed.
     */
    private void removeKey(String key){
        if ( !(KEY_NOT_FOUND.equals(key)) ) {
            // Note: Preferences API => hyphen "-" must have been replaced by underscore during UUID generation
            projectPreferences.remove(key);
        } else {
            logger.warn("Cannot remove " + key + " key since not found in windows registry !");
        }
    }

    /**
     * Function to get key number from registry key
     * @param key 3-digits key number + UUID of identified project.
     * @return key number of the targeted registry key
     */
    private String getKeyNumber(String key){
        // The first three characters are the key number, e.g. "007".
        return key.substring(0, MAX_NUMBER_OF_DIGITS);
    }

    /**
     * Function to get the key data for a given key.
     * @param key Key to read data from.
     * @return the content as string of the given key.
     */
    private String getKeyData(String key){
        // Returns KEY_NOT_FOUND when the key is absent.
        return projectPreferences.get(key, KEY_NOT_FOUND);
    }

    /**
     * Function to get UUID from registry key
     * @param key 3-digits key number + UUID of identified project.
     * @return UUID of the registry key
     */
    private String getKeyUuid(String key){
        // Characters 3 to 39: the leading underscore plus the 36-character UUID, with underscores
        // in place of hyphens. The key must be at least 40 characters long.
        return key.substring(MAX_NUMBER_OF_DIGITS, KEY_LENGTH);
    }

    /**
     * Function to convert UUID string to UUID format.
     * Note: Preferences API => hyphen "-" must have been replaced by underscore during UUID generation
     * @param uuidString String containing the UUID.
     * @return UUID to identify the project.
     */
    private UUID getUuidFromString(String uuidString) {
        // Note: Drop leading "_" and restore hyphens replaced by underscore during UUID generation
        String uuidCompliantString = uuidString.substring(1).replace(UNDERSCORE_REPLACING_HYPHEN_IN_UUID, HYPHEN_GENERATED_IN_UUID);
        // UUID.fromString throws IllegalArgumentException on malformed text.
        return UUID.fromString(uuidCompliantString);
    }

    /**
     * Function to generate UUID Version 1 compliant with Prefs API key (i.e. hyphens replaced)
     * UUID version 1 can generate date! Other versions might not!
     * @return UUID generated
     */
    private String generateProjectV1UuidAdobeCompliant() {

        // Prepare to generate an UUID (Version 1 = time-based)
        UUID uuid = Generators.timeBasedGenerator().generate();

        // Return UUID adapted as registry key
        // i.e. replace default hyphen "-" by Adobe underscore "_" separator
        // and add leading "_" separator to generate a it as an Adobe key.
        return "_" + uuid.toString().replace(HYPHEN_GENERATED_IN_UUID, UNDERSCORE_REPLACING_HYPHEN_IN_UUID);
    }

    /**
     * Function to extract date and time from UUID generated/retrieved for input project.
     * @param uuid Identified project Id as UUID
     * @return Date as string
     */
    private String getDate(UUID uuid) {

        // Date string which will be returns and displayed
        String date = UNDEFINED_DATE;

        // Check UUID type which can give date
        if ( isVersion1Uuid(uuid) ) {
            // Time-based UUID provides date => It is UUID v1
            long timestamp = uuid.timestamp();
            // UUIDs are based on the Gregorian Calendar which starts 15 October 1582
            // while Java calendar starts 1 January 1970.
            // UUID timestamp is in units of 100 nanoseconds; convert to seconds and shift epoch.
            long javaTimestamp = timestamp/10000000 - 12219292800L;
            // Convert it into a time stamp readable by Java.
            final SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
            // Note: java.util.Date expects milliseconds
            date = sdf.format(new Date(javaTimestamp * 1000));
        } else {
            logger.warn("UUID version does NOT allow to extract date.");
        }

        // Return date
        return date;
    }

}
