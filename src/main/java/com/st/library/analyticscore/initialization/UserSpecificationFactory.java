/*
 * Loads the analytics variable specification for one tool from a classpath XML resource. The
 * constructor picks the resource name from the tool ID and opens it. getSpecification then
 * deserializes that stream with XStream into a UserSpecification and returns its map for the same
 * tool.
 */
package com.st.library.analyticscore.initialization;

import com.st.library.analyticscore.DataVariable;
import com.st.library.analyticscore.ToolID;
import com.st.library.analyticscore.UserSpecification;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.xml.DomDriver;
import com.thoughtworks.xstream.security.AnyTypePermission;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class UserSpecificationFactory {

    private static final Logger logger = LogManager.getLogger(UserSpecificationFactory.class.getName());
    private final ToolID toolID;
    /**
     * Stays null when the resource is missing; getSpecification then fails inside its try, logs
     * the error and returns null.
     */
    private InputStream specificationInputStream;

    public UserSpecificationFactory(ToolID toolID) {
        this.toolID = toolID;
        InputStream inputStream = this.getClass().getResourceAsStream("/" + getUserSpecFile(toolID));

        if (inputStream == null) {
            logger.error(getUserSpecFile(toolID) + " does not exist!");
        } else {
            specificationInputStream = inputStream;
        }
    }

    public Map<String, DataVariable> getSpecification() {
        XStream xStream = new XStream(new DomDriver());
        XStream.setupDefaultSecurity(xStream);
        xStream.addPermission(AnyTypePermission.ANY);

        // Closing the reader also closes the underlying resource stream, so only the first
        // getSpecification call on an instance can read it.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(specificationInputStream))) {
            // These aliases map XML element names to classes and must be registered before fromXML
            // runs.
            xStream.alias("UserSpecification", UserSpecification.class);
            xStream.alias("ToolID", ToolID.class);
            xStream.alias("Variable", DataVariable.class);
            xStream.alias("variableName", String.class);
            UserSpecification userSpecification = (UserSpecification) xStream.fromXML(reader);
            return userSpecification.getMap(toolID);
        } catch (Exception e) {
            logger.error("User Specification File corrupted: " + e.getMessage());
        }

        return null;
    }
 
    private String getUserSpecFile(ToolID toolID) {
        // This name is kept for any tool ID the switch does not list.
        String file = "AnalyticsSpec.xml";
        switch (toolID) {
            case STM32CUBEMX:
                file = "AnalyticsSpec.xml";
                break;
            case STM32CUBEIDE:
                file = "AnalyticsSpecCubeIde.xml";
                break;
            case STM32CUBEMX_PLUGIN:
                file = "AnalyticsSpecCubeMxPlugin.xml";
                break;
            case STM32CUBEPRG:
                file = "AnalyticsSpecCubePRG.xml";
                break;
        }

        return file;
    }
}
