/*
 * Gives the user a persistent anonymous profile: an ID and its creation date, both kept in the
 * Java Preferences node of AnalyticsContext's package. On first use getOrCreateUserId makes a
 * time-based UUID, stores it under "uid" and then stores its creation time under "uid_date"; later
 * calls just read both keys back. getUserProfile reads the ID first so that the date already
 * exists when getUserIdDate reads it.
 */
package com.st.library.analyticscore.initialization;

import com.fasterxml.uuid.Generators;
import com.st.library.analyticscore.AnalyticsContext;
import com.st.library.rawvaluescontainer.UserProfile;

import java.text.SimpleDateFormat;
import java.time.Year;
import java.util.Date;
import java.util.UUID;
import java.util.prefs.Preferences;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class UserProfileFactory {

  private static final Logger logger = LogManager.getLogger(UserProfileFactory.class.getName());
  private static final String HYPHEN_GENERATED_IN_UUID = "-";
  private static final String UNDERSCORE_REPLACING_HYPHEN_IN_UUID = "_";
  private static final String UNAVAILABLE_DATE="unavailable";
  //Number of seconds between 1582 and 1970.
  private static final long NUMBER_OF_SECONDS_TO_REMOVE = 12219292800L;

  public static void main(String[] args) {

  }

  private static String getOrCreateUserId() {
    Preferences preferences = Preferences.userNodeForPackage(AnalyticsContext.class);
    logger.trace(preferences.absolutePath());
    String uid = preferences.get("uid", "Not Found");
    logger.trace(uid);
    // "Not Found" is the sentinel default, so a stored value equal to it would also lead to a new
    // ID.
    if ("Not Found".equals(uid)) {
      UUID uuid = Generators.timeBasedGenerator().generate();
      uid = uuid.toString().replace(HYPHEN_GENERATED_IN_UUID, UNDERSCORE_REPLACING_HYPHEN_IN_UUID);
      logger.trace(uid);

      preferences.put("uid", uid);
      createIdDate(uuid);
    }
    return uid;
  }

  private static void createIdDate(UUID uuid){
    String dateToStore;
    
    Preferences preferences = Preferences.userNodeForPackage(AnalyticsContext.class);
    // UUID.timestamp works only for version 1 UUIDs and throws otherwise; for any other version no
    // "uid_date" is written, so getUserIdDate later returns "unavailable".
    if (uuid.version() == 1){
    try{
    //Seconds from 1582
        long time = uuid.timestamp()/10000000;
        time = time - NUMBER_OF_SECONDS_TO_REMOVE;
        time = time * 1000;
        SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
        String date = sdf.format(new Date(time));
        logger.trace(date);    
        dateToStore=checkDate(date);
        preferences.put("uid_date", dateToStore);
      } catch (Exception e){
        logger.error("Exception caught: " + e.getMessage());
        preferences.put("uid_date", "01/01/1970 00:00:00" );
      }
    } else {
      logger.warn("UUID version does NOT allow to extract date.");
    }
  } 

  private static String checkDate(String date) {
    String result = date;

    // Get this year
    Year thisYear = Year.now();
    // Set this year as text to isolate and compare 
    String goodYear = thisYear.toString();

    // The year test is a plain substring match on the formatted text, so any computed date whose
    // string lacks the current year's digits is replaced by the current local time.
    if (!date.contains(goodYear)) {
      logger.trace("Bad year detected in the generated date: " + date);
      SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
      result = sdf.format(new Date());
    }

    return result;
  }

  public UserProfile getUserProfile() {
    String uid = getOrCreateUserId();
    String date=getUserIdDate();
    return new UserProfile(uid, date);
  }

//Return the date saved
  private static String getUserIdDate(){
    Preferences preferences = Preferences.userNodeForPackage(AnalyticsContext.class);
    String uidDate = preferences.get("uid_date", UNAVAILABLE_DATE);
    logger.trace(uidDate);
    return uidDate;
  }
    
}
