package com.st.library.requestcontroller;

import com.st.library.analyticscore.AnalyticsContext;
import com.st.library.analyticscore.AnalyticsState;
import com.st.library.analyticscore.ToolID;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.prefs.Preferences;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This class contains all the info related to the user preferences.
 */
public class LocalSettings {
  // Logger
  private static final Logger logger = LogManager.getLogger(LocalSettings.class.getName());
  /**
   * Property key for the last time the server was called
   */
  public static final String LAST_SERVER_CALL_DATE_KEY = "lastServerCallDate";
  /**
   * Property key for the interval at which the server will be called
   */
  public static final String TIME_THRESHOLD_KEY = "timeThreshold";
  /**
   * Property key for the analytics state
   */
  public static final String IS_ENABLE = "isEnable";
  /**
   * Property key for the server state
   */
  public static final String IS_SERVER_ENABLE = "isServerEnable";
  /**
   * Property key for the minimum number of different services used Threshold
   */
  public static final String NUMBER_OF_DIFFERENCES_THRESHOLD = "numberOfDifferencesThreshold";
  /**
   * Property key for the maximum number of requests stored
   */
  public static final String MAXIMUM_REQUEST_SAVED = "MAXIMUM_REQUEST_SAVED";
  /**
   * Property key for the event slice size
   */
  public static final String EVENT_SLICE_SIZE = "eventSliceSize";
  /**
   * All settings share the node of the AnalyticsContext package. Each key name has the ToolID
   * constant name and the version string appended, so every tool and version pair keeps its own
   * values.
   */
  private final Preferences preferences = Preferences.userNodeForPackage(AnalyticsContext.class);
  /**
   * The pattern and the English locale are fixed so a written date parses back the same way. The
   * time zone is the JVM default and is not stored in the text. SimpleDateFormat keeps internal
   * state, so this shared instance must not be used by concurrent calls.
   */
  private final DateFormat format = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss", Locale.ENGLISH);

  /**
   * Constructor
   */
  public LocalSettings() {
  }

  /**
   * Gets the date/time in which the last synchronization with the server was done
   *
   * @return the date/time in which the last synchronization with the server was done or null if none was
   * recorded or it could not be parsed
   */
  Date getLastServerCallDate(ToolID toolID, String toolVersion) {
    // The "none" default tells "never recorded" apart from a stored value. An empty stored string
    // is treated the same way.
    String none = "none";
    String date = preferences.get((LAST_SERVER_CALL_DATE_KEY + toolID.name() + toolVersion), none);
    logger.trace(date);
    if (none.equals(date) || date.isEmpty()) {
      return null;
    } else {
      Date result = null;
      try {
        // A value that cannot be parsed is logged and gives null, the same as no record.
        result = format.parse(date);
      } catch (ParseException | NumberFormatException e) {
        logger.error(e.getMessage());
      }
      return result;
    }
  }

  /**
   * Saves the date/time of this synchronization
   */
  public void updateLastServerCallDate(ToolID toolID, String toolVersion) {
    Date date = new Date();
    preferences.put(LAST_SERVER_CALL_DATE_KEY + toolID.name() + toolVersion, format.format(date));
  }

  /**
   * Returns the interval at which the server will be called
   */
  String getTimeThreshold(ToolID toolID, String toolVersion) {
    // Defaults to "weekly". The stored value is whatever setTimeThreshold was given; it is not
    // checked here.
    return preferences.get(TIME_THRESHOLD_KEY + toolID.name() + toolVersion, TimeThreshold.WEEKLY.name().toLowerCase());
  }

  /**
   * Sets the interval at which the server will be called
   */
  public void setTimeThreshold(ToolID toolID, String toolVersion, String timeThreshold) {
    preferences.put(TIME_THRESHOLD_KEY + toolID.name() + toolVersion, timeThreshold);
  }

  /**
   * Sets the analytics state
   */
  public void setEnable(ToolID toolID, String toolVersion, AnalyticsState enable) {
    preferences.put(IS_ENABLE + toolID.name() + toolVersion, enable.name());
  }

  /**
   * Sets the server state
   */
  public void setServerEnable(ToolID toolID, String toolVersion, AnalyticsState enable) {
    preferences.put(IS_SERVER_ENABLE + toolID.name() + toolVersion, enable.name());
  }

  /**
   * Gets the Status for the preference records
   */
  public AnalyticsState getState(ToolID toolID, String toolVersion) {
    // Matches enum names exactly and case-sensitively. A missing or unknown value reads as
    // DISABLED.
    String value = preferences.get(IS_ENABLE + toolID.name() + toolVersion, AnalyticsState.DISABLED.name());

    // case label must be final constant
    switch (value) {
      case "ENABLED":

        return AnalyticsState.ENABLED;

      case "ASK_ME_AGAIN":

        return AnalyticsState.ASK_ME_AGAIN;

      case "DISABLED":
      default:

        return AnalyticsState.DISABLED;
    }
  }

  /**
   * Gets the Status for the server preference records
   */
  public AnalyticsState getServerEnableState(ToolID toolID, String toolVersion) {
    String value = preferences.get(IS_SERVER_ENABLE + toolID.name() + toolVersion, AnalyticsState.DISABLED.name());

    // Only ENABLED is recognised; any other stored value, including ASK_ME_AGAIN, reads as
    // DISABLED.
    switch (value) {
      case "ENABLED":
        return AnalyticsState.ENABLED;

      case "DISABLED":
      default:
        return AnalyticsState.DISABLED;

    }
  }

  /**
   * Returns the minimum number of different services that a request must have so that the
   * request is sent to the server.
   */
  int getNumberOfDifferencesThreshold(ToolID toolID, String toolVersion) {
    // Defaults to 3. Preferences.getInt also returns the default when the stored text is not an
    // integer.
    return preferences.getInt(NUMBER_OF_DIFFERENCES_THRESHOLD + toolID.name() + toolVersion, 3);
  }

  /**
   * Sets the minimum number of different services that a request must have so that the
   * request is sent to the server
   */
  public void setNumberOfDifferencesThreshold(ToolID toolID, String toolVersion, int differencesThreshold) {
    preferences.putInt(NUMBER_OF_DIFFERENCES_THRESHOLD + toolID.name() + toolVersion, differencesThreshold);
  }

  /**
   * Returns the maximum number of user activity that the system will save locally
   */
  public int getMaximumSavedRequest(ToolID toolID, String toolVersion) {
    return preferences.getInt(MAXIMUM_REQUEST_SAVED + toolID.name() + toolVersion, 3);
  }

  /**
   * Sets the maximum number of user activity that the system will save locally
   */
  public void setMaximumSavedRequest(ToolID toolID, String toolVersion, int maximumSavedRequest) {
    preferences.putInt(MAXIMUM_REQUEST_SAVED + toolID.name() + toolVersion, maximumSavedRequest);
  }

  /**
   * Returns the slicing  size for events
   */
  int getEventSliceSize(ToolID toolID, String toolVersion) {
    // Defaults to 5. A value of 0 or less makes RequestComparator count any non-null event list as
    // one difference.
    return preferences.getInt(EVENT_SLICE_SIZE + toolID.name() + toolVersion, 5);
  }

  /**
   * Sets the event slice size
   *
   * @param eventSliceSize event slice size
   */
  public void setEventSliceSize(ToolID toolID, String toolVersion, Integer eventSliceSize) {
    // eventSliceSize is unboxed here, so a null argument throws NullPointerException.
    preferences.putInt(EVENT_SLICE_SIZE + toolID.name() + toolVersion, eventSliceSize);
  }
}
