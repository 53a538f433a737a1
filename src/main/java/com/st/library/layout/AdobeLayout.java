/*
 * Turns collected raw analytics values into one XML request string for a report suite.
 * generateReport first builds the body with buildCore, which joins each key's values and maps the
 * key to a variable id through userSpec. It then puts the fixed header in front and adds the
 * closing request tag. An empty body, caused by no data or by an unknown key, makes the whole
 * report an empty string.
 */
package com.st.library.layout;

import com.st.library.analyticscore.DataVariable;
import com.st.library.analyticscore.ToolID;
import com.st.library.rawvaluescontainer.RawDataHolder;
import com.st.library.rawvaluescontainer.UserProfile;
import com.st.library.utils.serverdata.Utilities;

import java.util.Collection;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class AdobeLayout implements IDataLayout {

    private static final Logger logger = LogManager.getLogger(AdobeLayout.class.getName());
    private String reportID;
    private static final String EMPTY = "";

    public AdobeLayout(String reportID) {
        this.reportID = reportID;
    }

    /**
     * Without an id, the report suite id comes from Utilities.getTestReportSuiteId.
     */
    public AdobeLayout() {
        this(Utilities.getTestReportSuiteId());
    }

    @Override
    public String generateReport(Map<String, DataVariable> userSpec, RawDataHolder map, UserProfile userProfile, ToolID toolName) {
        String ip = EMPTY;

        String core = buildCore(userSpec, map);

        // Nothing is produced when there is no body, so the header is never sent on its own.
        if (core.isEmpty())
            return EMPTY;

        return buildHeader(userProfile.getId(), toolName.name(), ip) + core + "</request>";
    }

    /**
     * Example: the entry "event" → [a, b], with a→event1, b→event2 and event→events in userSpec,
     * gives <events>event1,event2</events>.
     */
    private String buildCore(Map<String, DataVariable> userSpec, RawDataHolder map) {
        StringBuilder builder = new StringBuilder();
        for (Map.Entry<String, Collection<String>> entry : map.entrySet()) {
            StringBuilder listBuilder = new StringBuilder();
            for (String var : entry.getValue()) {
                // A comma is placed only before the second and later values.
                if (!listBuilder.toString().isEmpty())
                    listBuilder.append(",");
                // Only values under the "event" key are themselves looked up in userSpec; all
                // other values are written as they are.
                if ("event".equals(entry.getKey()))
                    listBuilder.append(userSpec.get(var).getVariableId());
                else
                    listBuilder.append(var);
            }

            // Keys with no values are skipped quietly rather than treated as unknown.
            if (!listBuilder.toString().isEmpty()) {
                DataVariable dataVariable = userSpec.get(entry.getKey());
                if (dataVariable != null) {
                    builder
                            .append(tokenize(dataVariable.getVariableId(), listBuilder.toString()))
                            .append("\n");
                } else {
                    logger.trace("Datavariable empty for: " + entry.getKey());
                    return EMPTY; // An unknown variable discards the whole report
                }
            }
        }

        return builder.toString();
    }

    /**
     * Hyphens in the user id become underscores, e.g. "ab-cd" → "ab_cd"; the closing request tag
     * is added by generateReport.
     */
    private String buildHeader(String userId, String toolName, String ip) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" +
                "<request>\n" +
                "<sc_xml_ver>1.0</sc_xml_ver>\n" +
                tokenize("reportsuiteid", reportID) + "\n" +
                tokenize("visitorID", userId.replace("-", "_")) + "\n" +
                "<pagename>None</pagename>\n" +
                tokenize("evar1", toolName) + "\n" +
                EMPTY;
    }

    /**
     * The value is inserted unchanged, e.g. tokenize("evar1", "X") → <evar1>X</evar1>.
     */
    private String tokenize(String tag, String value) {
        return "<" + tag + ">" + value + "</" + tag + ">";
    }

}
