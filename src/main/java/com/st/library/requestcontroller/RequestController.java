/*
 * Decides when buffered analytics records move from the pending repository file to the history
 * file, and returns the moved records so they can be sent. flushAnalyticsData moves every pending
 * record. notifyRequestController moves records only once the per-tool time threshold has passed
 * since the last server call, and then only those a RequestComparator accepts. Both reload the two
 * repositories from disk on each call and rewrite both files after each moved record.
 * flushOrphanSelfUpdates separately scans two older repository files for a self-update marker.
 */
package com.st.library.requestcontroller;

import com.st.library.analyticscore.AnalyticsContext;
import com.st.library.analyticscore.ToolID;
import com.st.library.rawvaluescontainer.FilesUtils;
import com.st.library.rawvaluescontainer.RawDataHolder;
import com.st.library.rawvaluescontainer.RawDataRepository;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.prefs.Preferences;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.joda.time.DateTime;
import org.joda.time.Days;

/**
 * Controls the flushes to the server, checks if enough time has passed since the last flush.
 */
public class RequestController {

    private static final Logger logger = LogManager.getLogger(RequestController.class.getName());

    /**
     * Keyed by tool ID and version, this holds the time threshold and the last server call date;
     * notifyRequestController passes this same instance to RequestComparator.
     */
    private final LocalSettings localSettings = new LocalSettings();
    private final ToolID toolID;
    private String toolVersion;


    public RequestController(ToolID tool, String toolVersion){
        this.toolID = tool;
        this.toolVersion = toolVersion;
    }

    /**
     * attempt to retrieve the timeThreshold set locally
     *
     * @return time threshold as string
     */
    public String getTimeThreshold(){
        return localSettings.getTimeThreshold(toolID, toolVersion);
    }


    /**
     * allows to set the time threshold
     * @param timeThreshold new time threshold
     */
    public void setTimeThreshold(TimeThreshold timeThreshold){
        // Stores the constant name in lower case, so a constant named WEEKLY would be saved as
        // "weekly", the spelling that isSendRequestOverdue switches on.
        localSettings.setTimeThreshold(toolID, toolVersion, timeThreshold.name().toLowerCase());
    }

    /**
     * FLushes data
     *
     * 1 - get all the data from the repository
     * 2 - move it to the history and update the repository files
     *
     * @return the data taken from the repository
     */
    public List<RawDataHolder> flushAnalyticsData(){
        // Both repositories are read fresh from their files, so each call works on what is on disk
        // rather than on state kept from earlier calls.
        RawDataRepository history=  FilesUtils.getRepository(FilesUtils.getHistoryFile());
        RawDataRepository current = FilesUtils.getRepository(FilesUtils.getRepositoryFile());
        List<RawDataHolder> toSend = new ArrayList<>();

        logger.trace("In Repository before flush:\n" + current);
        // Each record goes into both toSend and history and is removed from current, and both
        // files are rewritten after every record so the files reflect each move as soon as it is
        // made.
        for (RawDataHolder currentMap : current.getData()) {
            toSend.add(currentMap);
            history.add(currentMap);
            current.remove(currentMap);
            FilesUtils.updateRepositoryFiles(history, current);
        }
        logger.trace("In Repository after flush:\n" + current);

        return toSend;
    }

    /**
     * Returns either an empty list or exactly two entries: the older version label whose file held
     * the marker, then the version text found after it. An older file is read only when its
     * preference key is absent, and the second is tried only if the first yields nothing.
     */
    public List<String> flushOrphanSelfUpdates(){

        List<String> results = new ArrayList<>();
        String versionInstalled = null;
        Preferences prefs = Preferences.userNodeForPackage(AnalyticsContext.class);

        // Preferences.get returns the "not found" default when the key is absent, which is taken
        // to mean no request for this version has been recorded yet.
        String keyFor5_6_0 = prefs.get("selfUpdate"+ toolID.name()+ "5.6.0", "not found");
        if("not found".equals(keyFor5_6_0)) {
            try {
                String pathFor5_6_0 = FilesUtils.getRepositoryFile5_6_0();
                File f = new File(pathFor5_6_0);
                if(f.exists()) {
                    String content = new String(Files.readAllBytes(Paths.get(pathFor5_6_0)), StandardCharsets.UTF_8);
                    int i = content.indexOf("STM32CubeMX SelfUpdate downloaded");
                    if (i > -1) {
                        // Only a window of at most 150 characters from the marker is searched, and
                        // Math.min keeps the window end inside content when the marker sits near
                        // the end.
                        String subs = content.substring(i, Math.min(i + 150, content.length()));
                        int versionIndex = subs.indexOf("MX.");
                        if (versionIndex > -1) {
                            // Takes exactly five characters after "MX.", so text such as "MX.6.1.2
                            // ..." gives "6.1.2"; if fewer than five follow, substring throws and
                            // the catch below empties the list.
                            versionInstalled = subs.substring(versionIndex + 3, versionIndex + 8);
                            logger.trace(versionInstalled);
                            results.add("5.6.0");
                            results.add(versionInstalled);
                        }
                    } else {
                        logger.trace("Self update key not found in 5.6.0 ser file");
                    }

                }else{
                    logger.trace("5.6.0 ser file not found.");
                }

            } catch (Exception e) {
                logger.trace("Exception raised while treating 5.6.0 ser file.");
                // Clears any entries added before the failure, so the caller gets either a
                // complete pair or an empty list.
                results.clear();
            }


        }else{
            logger.trace("Key found for 5.6.0, request already sent!");
        }


        // An empty list means the first file produced nothing, so at most one version pair is ever
        // returned.
        if(results.isEmpty()) {
            String keyFor5_6_1 = prefs.get("selfUpdate" + toolID.name() + "5.6.1", "not found");

            if ("not found".equals(keyFor5_6_1)) {

                try {
                    String pathFor5_6_1 = FilesUtils.getRepositoryFile5_6_1();
                    File f = new File(pathFor5_6_1);
                    if (f.exists()) {

                        String content = new String(Files.readAllBytes(Paths.get(pathFor5_6_1)), StandardCharsets.UTF_8);
                        int i = content.indexOf("STM32CubeMX SelfUpdate downloaded");
                        if (i > -1) {
                            String subs = content.substring(i, Math.min(i + 150, content.length()));

                            int versionIndex = subs.indexOf("MX.");

                            if (versionIndex > -1) {

                                versionInstalled = subs.substring(versionIndex + 3, versionIndex + 8);

                                logger.trace(versionInstalled);
                                results.add("5.6.1");
                                results.add(versionInstalled);

                            }

                        } else {
                            logger.trace("Self update key not found in 5.6.1 ser file");

                        }
                    } else {
                        logger.trace("5.6.1 ser file not found.");
                    }


                } catch (IOException e) {
                    // Empties the list after a read failure so no partial pair is returned.
                    results.clear();
                    logger.trace("Exception raised while treating 5.6.1 ser file.");
                }
            }else{
                logger.trace("Key found for 5.6.1, request already sent!");
            }
        }
        return results;
    }



    /**
     * Records the comparator rejects stay in the pending repository for a later call, and when the
     * threshold has not yet passed an empty list is returned and neither file is rewritten.
     */
    public List<RawDataHolder> notifyRequestController(){
        RawDataRepository history=  FilesUtils.getRepository(FilesUtils.getHistoryFile());
        RawDataRepository current = FilesUtils.getRepository(FilesUtils.getRepositoryFile());

        logger.trace("In History :\n" + history);
        logger.trace("In Repository :\n" + current);


        // Built on each call with the shared localSettings, so it sees the current threshold and
        // settings for this tool and version.
        RequestComparator requestComparator = new RequestComparator(localSettings, toolID, toolVersion);
        List<RawDataHolder> toSend = new ArrayList<>();
        if(isSendRequestOverdue()) {
            for (RawDataHolder currentMap : current.getData()) {
                if (requestComparator.isReadyToSend(currentMap)) {
                    toSend.add(currentMap);
                    history.add(currentMap);
                    current.remove(currentMap);
                    FilesUtils.updateRepositoryFiles(history, current);
                }  else {
                    logger.debug("NOT ENOUGH DIFFERENCES");
                }
            }
        } else {
            logger.debug("Too soon to send to analytics server");
        }
        return toSend;
    }

    /**
     * Check if the communication to the server should happen or not based on the time threshold
     * @return true if the data should be sent to the server
     */
    private boolean isSendRequestOverdue(){
        Date currentDate = new Date();
        Date lastRequestDate = localSettings.getLastServerCallDate(toolID, toolVersion);
        // With no recorded call, sending is always overdue, so the first run after install sends
        // at once.
        if(lastRequestDate == null) {
            return true;
        }

        // daysBetween counts only whole days, so a call made 23 hours ago gives 0 and does not
        // pass the daily threshold.
        int daysPassed = Days.daysBetween(new DateTime(lastRequestDate), new DateTime(currentDate)).getDays();
        logger.debug("days passed since last analytics tracking: " + daysPassed);

        boolean thresholdPassed = false;
        // A threshold text matching none of the cases falls to default and stays false, so nothing
        // is ever sent under it.
        switch (localSettings.getTimeThreshold(toolID, toolVersion)) {
            case "monthly":
                // The month is a fixed 31 days, so 30 days after the last call is still not
                // overdue.
                thresholdPassed = (daysPassed >= 31);
                break;
            case "weekly":
                thresholdPassed = (daysPassed >= 7);
                break;
            case "daily":
                thresholdPassed = (daysPassed >= 1);
                break;
            case "instant":
                thresholdPassed = true;
                break;
            default:
                break;
        }

        return thresholdPassed;
    }
}
