/*
 * Forwards calls on a dynamic proxy to one private AnalyticsContext and decides for each call
 * whether it may run. A skip flag, read from the environment or system properties, turns every
 * call into a default return value without touching the context. initialize always runs and sets
 * the initialization flag. Any other call runs only if ContextValidator finds no null @AbortIfNull
 * field and either the user activation state is ENABLED or the method is one of the always-allowed
 * names. Calls that are blocked, or that return null, get a default chosen from the method's
 * return type by getObjectOfType.
 */
package com.st.library.dynamicproxy;

import com.st.library.analyticscore.AnalyticsContext;
import com.st.library.analyticscore.AnalyticsState;
import com.st.library.analyticscore.ToolID;
import com.st.library.layout.DataFormat;
import com.st.library.rawvaluescontainer.UserProfile;
import com.st.library.requestcontroller.LocalSettings;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class AnalyticsInvocationHandler implements InvocationHandler {

    private static final Logger logger = LogManager.getLogger(AnalyticsInvocationHandler.class.getName());
    /**
     * Calls are matched by name through Method.getName, so any overloads sharing one of these
     * names are treated alike.
     */
    private static final String INITIALIZE_METHOD = "initialize";
    private static final String ENABLE_METHOD = "enable";
    private static final String DISABLE_METHOD = "disable";
    private static final String CHECK_ANALYTICS_UPDATE_METHOD = "checkAnalyticsUpdater";
    private static final String GET_ANALYTICS_ACTIVATION_STATE_METHOD = "getActivationState";

    /**
     * Used both to build the context and as the default answer for methods returning DataFormat.
     */
    private static final DataFormat INITIAL_FORMAT = DataFormat.TEST_SERVER_ADOBE;

    /**
     * Target of every forwarded call; the handler owns it for its whole life.
     */
    private final AnalyticsContext context = new AnalyticsContext(INITIAL_FORMAT);
    private LocalSettings localSettings = new LocalSettings();
    /**
     * Set only after initialize completes without throwing, and never reset.
     */
    private boolean initializationDone = false;

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        Object returnObj = null;
        //Check whether the MX_ANALYTICS_SKIP variable is set by the user
        String skipAnalyticsVar = System.getenv("MX_ANALYTICS_SKIP");
        // The environment variable wins: the system property is read only when the variable is
        // absent, so env "no" plus property "true" does not skip.
        if(skipAnalyticsVar == null)
            // Check if MX_ANALYTICS_SKIP is set in the Java system properties
            skipAnalyticsVar = System.getProperty("MX_ANALYTICS_SKIP");

        if( skipAnalyticsVar != null ) {
            //As the variable is present, check whether it is true/yes
            if( "true".equalsIgnoreCase(skipAnalyticsVar) || "yes".equalsIgnoreCase(skipAnalyticsVar)) {
                logger.trace("SKIP analytics variable set: analytics disabled");
                // A skip returns the type default even for initialize, so the context is never
                // touched.
                return getObjectOfType(method);
            }else{
                logger.trace("SKIP analytics variable not set: keep going");
            }
        }else{
            logger.trace("SKIP analytics variable not set: keep going");
        }

        logger.trace("***Called service: " + method.getName());
        if (INITIALIZE_METHOD.equals(method.getName())) {
            try {
                // The Method comes from the proxied interface and is invoked reflectively on the
                // context, so the context must offer a matching method.
                returnObj = method.invoke(context, args);
                initializationDone  = true;
            } catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
                // For InvocationTargetException this rethrows the exception raised inside the
                // context method itself.
                throw e.getCause();
            }
        } else {
            // Only logged: the call still goes on to validation.
            if (!initializationDone)
                logger.debug("***initialize service must be called before any other API service! ");

            // Check if any provided fields are null
            ContextValidator validator = new ContextValidator();
            // A fresh validator runs on every call and reflects over the context's @AbortIfNull
            // fields; it returns false as soon as one of them is null.
            boolean allowAction = validator.areAllFieldsSet(context);

            if (!allowAction)
                logger.debug("***Issue when invoking: " + method.getName());

            // Always-allowed methods bypass the user check but still need allowAction.
            if (allowAction && (isUserEnabled() || isMethodAlwaysAllowed(method))) {
                // Server state is only logged here and does not stop the call.
                if(!isServerEnabled())
                    logger.trace("SERVER NOT ENABLED: data to be stored and not sent");

                try {
                    returnObj = method.invoke(context, args);
                } catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
                    throw e.getCause();
                }
            } else {
                printDebugTrace(allowAction);
            }
        }

        // For void methods the default is itself null, so null is returned.
        if (returnObj == null)
            returnObj = getObjectOfType(method);

        return returnObj;
    }

    /**
     * Reports one reason only, in a fixed order: null fields first, then the user state, then the
     * server state.
     */
    private void printDebugTrace(boolean allowAction) {
        StringBuilder builder = new StringBuilder();
        builder.append("DON'T ALLOW ANALYTICS ACTION => ");
        builder.append("(" + context.getToolID() + "): ");
        if (!allowAction)
            builder.append("Analytics contains null fields (no initialization or something went wrong)");
        else if (!isUserEnabled())
            builder.append("The user has deactivated Analytics");
        else if (!isServerEnabled())
            builder.append("Analytics can't access the server or it is deactivated from the server");

        logger.debug(builder.toString());
    }

    private boolean isServerEnabled() {
        boolean result;

        // A hosted context is checked under the STM32CUBEIDE id and the host version; a null state
        // counts as not enabled.
        if (context.isHosted())
            result = AnalyticsState.ENABLED.equals(
                    localSettings.getServerEnableState(ToolID.STM32CUBEIDE, context.getHostVersion()));
        else
            result = AnalyticsState.ENABLED.equals(
                    localSettings.getServerEnableState(context.getToolID(), context.getToolVersion()));

        return result;
    }

    private boolean isUserEnabled() {
        // A null activation state counts as disabled.
        return AnalyticsState.ENABLED.equals(context.getActivationState());
    }

    private boolean isMethodAlwaysAllowed(Method method) {
        return ENABLE_METHOD.equals(method.getName()) ||
                DISABLE_METHOD.equals(method.getName()) ||
                CHECK_ANALYTICS_UPDATE_METHOD.equals(method.getName()) ||
                GET_ANALYTICS_ACTIVATION_STATE_METHOD.equals(method.getName());
    }

    private Object getObjectOfType(Method method) {
        // Primitives give names like "boolean"; for a top-level class, getName equals the
        // canonical name used below.
        String methodType = method.getReturnType().getName();
        Object returnObj = null;

        String toolIdClassName = ToolID.class.getCanonicalName();
        String userProfileClassName = UserProfile.class.getCanonicalName();
        String analyticsStateClassName = AnalyticsState.class.getCanonicalName();
        String voidName = "void";
        String booleanName = "boolean";
        String intName = "int";
        String dataFormatClassName = DataFormat.class.getCanonicalName();
        String stringName = String.class.getCanonicalName();

        // Example: a boolean method yields Boolean.FALSE, an int method 0, a void method null; any
        // other non-listed type yields a plain Object.
        if (methodType.equals(toolIdClassName))
            returnObj = ToolID.OTHER_TOOL;
        else if (methodType.equals(userProfileClassName))
            returnObj = new UserProfile();
        else if (methodType.equals(analyticsStateClassName))
            returnObj = AnalyticsState.DISABLED;
        else if (methodType.equals(booleanName))
            returnObj = Boolean.FALSE;
        else if (methodType.equals(intName))
            returnObj = 0;
        else if (methodType.equals(dataFormatClassName))
            returnObj = INITIAL_FORMAT;
        else if (methodType.equals(stringName))
            returnObj = "test";
        else if (!methodType.equals(voidName))
            returnObj = new Object();

        logger.trace(method.getName() + " " + methodType + " " + returnObj);
        return returnObj;
    }

}
