/*
 * Applies a ConfigurationHolder to the running analytics. The enabled flag and the validation mode
 * go straight to AnalyticsContext, and the remaining limits are written through LocalSettings,
 * keyed by the context's tool ID and tool version. Holders come from ConfigurationRetriever,
 * either from an Analytics.xml file in the user's tool folder or from the server. Each apply call
 * overwrites only the fields its holder sets, so when both are applied, the later call wins for
 * any field both set.
 */
package com.st.library.analyticscore.initialization.configuration;

import com.st.library.analyticscore.AnalyticsContext;
import com.st.library.analyticscore.AnalyticsState;
import com.st.library.rawvaluescontainer.FilesUtils;
import com.st.library.requestcontroller.LocalSettings;

import java.io.File;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ConfigurationParser {

    private static final Logger logger = LogManager.getLogger(ConfigurationParser.class.getName());
    private LocalSettings localSettings;
    private ConfigurationRetriever retriever;

    public ConfigurationParser(ConfigurationRetriever retriever) {
        localSettings = new LocalSettings();
        this.retriever = retriever;
    }

    public void applyLocalConfiguration(AnalyticsContext context) {
        // A missing file yields an empty holder from the retriever, which leaves all settings
        // unchanged; a parse error in an existing file is not caught here.
        File source = new File(FilesUtils.USER_HOME_STMCUBE + "Analytics.xml");
        applyProperties(context, retriever.getHolderFromFile(source));
    }

    public void applyServerConfiguration(AnalyticsContext context) {
        applyProperties(context, retriever.getHolderFromServer());
    }

    private void applyProperties(AnalyticsContext context, ConfigurationHolder holder) {
        if (holder == null) {
            return;
        }

        // Each step below acts only on a non-null field, so a holder with nothing set leaves both
        // the context and the local settings untouched.
        applyEnable(context, holder);
        applyServerEnable(context, holder);
        applyValidationMode(context, holder);
        applyMaxRequest(context, holder);
        applyMaxDifference(context, holder);
        applyFrequency(context, holder);
        applyEventSlice(context, holder);
    }

    private void applyValidationMode(AnalyticsContext context, ConfigurationHolder holder) {
        logger.trace("Current value: " + context.getValidationMode());
        ValidationMode validationMode = holder.getValidationMode();
        if (validationMode != null) {
            logger.trace("New value: " + validationMode);
            logger.trace("Changing validationMode during the session: why???");
            // This branch only logs; the mode is set below whenever the holder gives one, whatever
            // the user type.
            if ((!context.getIsSTUser()) && (context.getValidationMode() != null)) {
                logger.trace("Ask for a change to: " + validationMode);
            }
            logger.trace("Set to: " + validationMode);
            context.setValidationMode(validationMode);
        }
    }

    private void applyEventSlice(AnalyticsContext context, ConfigurationHolder holder) {
        if (holder.getEventSliceSize() != null) {
            localSettings.setEventSliceSize(context.getToolID(), context.getToolVersion(), holder.getEventSliceSize());
        }
    }

    private void applyFrequency(AnalyticsContext context, ConfigurationHolder holder) {
        if (holder.getReportFrequency() != null) {
            // The frequency is stored as the enum constant's name in lower case rather than as the
            // enum itself.
            localSettings.setTimeThreshold(context.getToolID(),
                    context.getToolVersion(),
                    holder.getReportFrequency().name().toLowerCase());
        }
    }

    private void applyMaxDifference(AnalyticsContext context, ConfigurationHolder holder) {
        if (holder.getMaxDifference() != null) {
            int maxDifferences = holder.getMaxDifference();
            // Zero or negative values are raised to 1, so a holder value of 0 or -3 stores 1,
            // while 5 is stored as it is.
            if (maxDifferences <= 0) {
                maxDifferences = 1;
            }
            localSettings.setNumberOfDifferencesThreshold(context.getToolID(),
                    context.getToolVersion(),
                    maxDifferences);
        }
    }

    private void applyMaxRequest(AnalyticsContext context, ConfigurationHolder holder) {
        if (holder.getMaxRequest() != null) {
            localSettings.setMaximumSavedRequest(context.getToolID(),
                    context.getToolVersion(),
                    holder.getMaxRequest());
        }
    }

    private void applyServerEnable(AnalyticsContext context, ConfigurationHolder holder) {
        if (holder.getServerEnabled() != null) {
            // Unboxing happens only after the null check, so an unset field cannot throw here;
            // true maps to ENABLED and false to DISABLED.
            boolean isServerEnable = holder.getServerEnabled();
            if (isServerEnable) {
                localSettings.setServerEnable(context.getToolID(), context.getToolVersion(), AnalyticsState.ENABLED);
            } else {
                localSettings.setServerEnable(context.getToolID(), context.getToolVersion(), AnalyticsState.DISABLED);
            }
        }
    }

    private void applyEnable(AnalyticsContext context, ConfigurationHolder holder) {
        if (holder.getEnabled() != null) {
            boolean isEnable = holder.getEnabled();
            if (isEnable) {
                // Unlike the other flags, enablement is applied to the context directly rather
                // than stored in LocalSettings.
                context.enable();
            } else {
                context.disable();
            }
        }
    }

}
