package com.st.library.requestcontroller;

import com.st.library.analyticscore.ToolID;
import com.st.library.rawvaluescontainer.DataHolder;
import com.st.library.rawvaluescontainer.FilesUtils;
import com.st.library.rawvaluescontainer.RawDataHolder;
import com.st.library.rawvaluescontainer.RawDataRepository;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This class compares two rawDataHolders to see if there is enough diff to be worth to be send
 * to server
 */
class RequestComparator {
  // Logger
  private static final Logger logger = LogManager.getLogger(RequestComparator.class.getName());
  private int differencesThreshold;
  private int eventSliceSize;

  /**
   * Constructor
   *
   * @param localSettings local settings
   * @param toolID        toolID
   * @param toolVersion   version of the tool
   */
  RequestComparator(LocalSettings localSettings, ToolID toolID, String toolVersion) {
    this.differencesThreshold = localSettings.getNumberOfDifferencesThreshold(toolID, toolVersion);
    this.eventSliceSize = localSettings.getEventSliceSize(toolID, toolVersion);
  }

  /**
   * Constructor
   *
   * @param differencesThreshold the minimum number of different services that a request must have so
   *                             that the request is sent to the server
   * @param eventSliceSize       the slicing  size for events
   */
  RequestComparator(int differencesThreshold, int eventSliceSize) {
    this.differencesThreshold = differencesThreshold;
    this.eventSliceSize = eventSliceSize;
  }

  /**
   * Both fields stay 0. A threshold of 0 makes isEnoughDifferences true whenever the diff is
   * computed, and a slice size of 0 counts any non-null event list as one difference.
   */
  RequestComparator() {
  }

  /**
   * Compares the request received with the data stored in the history file and decides based on
   * {@link RequestComparator#differencesThreshold} and {@link RequestComparator#eventSliceSize} if
   * the data must be send to the server
   *
   * @param currentUserData the user data resulting after the current actions performed
   * @return true if the request shall be sent to the server, otherwise false
   */
  boolean isReadyToSend(RawDataHolder currentUserData) {
    // Short-circuits, so the history file is never read for data that holds only initial
    // parameters.
    return !isOnlyInitialParameters(currentUserData) &&
        isEnoughDifferences(currentUserData);
  }

  /**
   * Checks whether the data only consist of the initial parameters
   *
   * @param currentUserData the received data
   * @return true if data only consist of the initial parameters
   */
  private boolean isOnlyInitialParameters(RawDataHolder currentUserData) {
    // Only key names are compared; values are ignored. An empty currentUserData counts as only
    // initial parameters and is not sent. For example, keys {"os", "VisitorID"} are not sent, but
    // adding "event" goes on to the diff.
    DataHolder initialParametersMap = new DataHolder();
    initialParametersMap.add("java version", "");
    initialParametersMap.add("os", "");
    initialParametersMap.add("os version", "");
    initialParametersMap.add("os locale", "");
    initialParametersMap.add("screen resolution dpi", "");
    initialParametersMap.add("DisplayResolution", "");
    initialParametersMap.add("VisitorID", "");

    // check if the current data is subset of the initial parameters, namely
    // initialParametersMap contains all the keySet of currentUserData
    return initialParametersMap.getRawDataHolder().keySet().containsAll(currentUserData.keySet());
  }

  /**
   * Checks how many the difference is between the received data and the data in the history file
   *
   * @param currentUserData the user data resulting after the current actions performed
   * @return true if the difference of services is at least
   * {@link RequestComparator#differencesThreshold}
   */
  private boolean isEnoughDifferences(RawDataHolder currentUserData) {

    // first case: check if the file exists, if not simply return true, namely send the data
    if (!Files.exists(new File(FilesUtils.getHistoryFile()).toPath())) {
      logger.trace("case 0: no history file found, then send the data");
      return true;
    }

    RawDataRepository history = FilesUtils.getRepository(FilesUtils.getHistoryFile());
    RawDataHolder previousDataSet = history.getDataByName(currentUserData.getToolID(), currentUserData.
        getProjectName());

    // second case: the new data is about a new project that is not in history. Namely, even if there are no differences
    // in services, the data must be sent to back-end
    if (!previousDataSet.getProjectName().equals(currentUserData.getProjectName())) {
      // A holder returned for a different project name means there is no history for this project,
      // so the data is sent.
      logger.trace("case 1: there is a new project that is not in the history");
      return true;
    }

    // third case: in case there is a empty data set in the history file
    if (previousDataSet.entrySet().isEmpty()) {
      logger.trace("case 2");
      return true;
    }

    // in all other cases perform actual diff computation
    int numberOfDifference = getNumberOfDifferences(currentUserData, previousDataSet);

    logger.trace("number of differences:  " + numberOfDifference + ", threshold: " +
        differencesThreshold + ",decision: " +
        (numberOfDifference >= differencesThreshold));
    // A count equal to the threshold is enough: 3 differences with a threshold of 3 returns true.
    return numberOfDifference >= differencesThreshold;
  }

  /**
   * Returns the number of differences between the received data and previously received data.
   *
   * @param currentUserData the received data
   * @param previousDataSet the previously data
   * @return the number of differences
   */
  int getNumberOfDifferences(RawDataHolder currentUserData, RawDataHolder previousDataSet) {
    int numberOfDifferences = 0;

    // The copies protect the caller's data, because countDifferencesInValues shrinks the key set
    // of its first argument.
    RawDataHolder currentUserDataCopy = currentUserData.deepCopy();
    RawDataHolder previousDataCopy = previousDataSet.deepCopy();

    numberOfDifferences += countNewEvents(currentUserDataCopy);
    numberOfDifferences += countDifferencesInKeySet(currentUserDataCopy, previousDataCopy);
    // Must run last: its retainAll drops keys from currentUserDataCopy that
    // countDifferencesInKeySet still needs.
    numberOfDifferences += countDifferencesInValues(currentUserDataCopy, previousDataCopy);

    return numberOfDifferences;
  }

  /**
   * Compute the number of the events difference comparing current user data with previous data. The
   * returned value is equal to the number of different event slices depending on the
   * {@link RequestComparator#eventSliceSize}.
   *
   * @param currentUserData the received data
   * @return the number of events difference
   */
  private int countNewEvents(RawDataHolder currentUserData) {

    int numberOfDifferences = 0;

    // Count events in slices of eventSliceSize, or one difference if slicing is disabled
    Collection<String> currentEvents = currentUserData.get("event");
    logger.trace("events: " + currentEvents + ", slice: " + eventSliceSize);
    if (currentEvents != null) {
      if (eventSliceSize <= 0) {
        numberOfDifferences++;
      } else {
        // Integer division: 12 events with a slice of 5 count as 2, and 4 events count as 0.
        numberOfDifferences += (currentEvents.size() / eventSliceSize);
      }
    }
    logger.trace("numberOfDifferences: " + numberOfDifferences);
    return numberOfDifferences;
  }

  /**
   * Compute the number of the values difference comparing current user data with the values of each
   * key that differs from previous data
   *
   * @param currentUserData the received data
   * @param previousDataSet the previously received data
   * @return the difference between the number of values
   */
  private int countDifferencesInKeySet(RawDataHolder currentUserData,
                                       RawDataHolder previousDataSet) {
    int numberOfDifferences = 0;

    // Count all value associated to all keys which differs between two data set
    Collection<String> differentKeys =
        symmetricalDifference(currentUserData.keySet(),
            previousDataSet.keySet());

    // Events are counted separately by countNewEvents.
    differentKeys.remove("event");

    for (String key : differentKeys) {
      Collection<String> strings = currentUserData.get(key);
      // Keys present only in the previous data are null here and add nothing. A key new in the
      // current data adds its value count, e.g. 3 values add 3.
      if (strings != null) {
        numberOfDifferences += strings.size();
        logger.trace("Size for: " + key + " " + strings.size());
      } else {
        logger.trace("NULL for: " + key);

      }
    }
    logger.trace("numberOfDifferences: " + numberOfDifferences);
    return numberOfDifferences;
  }

  /**
   * Count the difference in values between two data set which has the same key in common except"event"
   * keys
   *
   * @param currentUserData  the received data
   * @param previousUserData the to-be-compared data
   * @return the difference in values for the same key
   */
  int countDifferencesInValues(RawDataHolder currentUserData,
                               RawDataHolder previousUserData) {

    int numberOfDifferences = 0;

    // Relies on keySet being a live view: this removes from currentUserData every key absent from
    // the previous data.
    currentUserData.keySet().retainAll(previousUserData.keySet());
    Set<String> keyIntersection = currentUserData.keySet();
    keyIntersection.remove("event");

    for (String key : keyIntersection) {
      // For each shared key, counts values found on only one side, e.g. [a, b] against [b, c]
      // gives 2.
      numberOfDifferences += symmetricalDifference(currentUserData.get(key),
          previousUserData.get(key)).size();
    }
    logger.trace("numberOfDifferences: " + numberOfDifferences);
    return numberOfDifferences;
  }

  /**
   * Return the symmetric difference between two collections.
   *
   * @param a        first collection of String
   * @param b        second collection of String
   * @return the symmetric difference between two collections
   */
  private Collection<String> symmetricalDifference(Collection<String> a,
                                                   Collection<String> b) {

    // The inputs are copied so they are never modified. Lists keep duplicates, and removeAll
    // removes every occurrence, so [a, a, b] against [b] gives [a, a].
    Collection<String> aCopy = new ArrayList<>(a);
    Collection<String> bCopy = new ArrayList<>(b);

    Collection<String> c = new ArrayList<>(aCopy);
    c.removeAll(bCopy);
    // Uses aCopy rather than c, because c has already had b's values removed.
    bCopy.removeAll(aCopy);
    c.addAll(bCopy);

    return c;
  }
}
