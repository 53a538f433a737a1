/*
 * Reports which FreeRTOS interface mode a .ioc file uses, by checking nine mode keys. The keys
 * fall into three groups, CMSIS_V1, CMSIS_V2 and NATIVE, each with a plain key and M4 and M7 core
 * variants. getModeSetNew walks the groups in that order. A plain key replaces everything found so
 * far, while core keys are appended with "_". So a later group can hide an earlier one, and two
 * cores give a joined label.
 */
package com.st.library.parser.stategies;

import com.st.library.rawvaluescontainer.DataHolder;

import java.util.List;
import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class FreeRTOSModeParser extends AbstractParser {
    private static String key1 = "VP_FREERTOS_VS_CMSIS_V1.Mode";
    private static String key1a = "VP_FREERTOS_M4_VS_CMSIS_V1.Mode";
    private static String key1b = "VP_FREERTOS_M7_VS_CMSIS_V1.Mode";
    private static String key2 = "VP_FREERTOS_VS_CMSIS_V2.Mode";
    private static String key2a = "VP_FREERTOS_M4_VS_CMSIS_V2.Mode";
    private static String key2b = "VP_FREERTOS_M7_VS_CMSIS_V2.Mode";
    private static String key3 = "VP_FREERTOS_VS_NATIVE.Mode";
    private static String key3a = "VP_FREERTOS_M4_VS_NATIVE.Mode";
    private static String key3b = "VP_FREERTOS_M7_VS_NATIVE.Mode";
    private static final Logger logger = LogManager.getLogger(
            FreeRTOSModeParser.class.getName());

    FreeRTOSModeParser(Properties iocProperties) {
        super(iocProperties);
    }

    @Override
    public DataHolder parse(String analyticsValueType, List<String> arguments) {
        DataHolder dataHolder = new DataHolder();
        // getModeSetNew starts from an empty string and assigns only non-null strings, so this
        // test always passes and an empty value is added when no key is found.
        String modeSet = getModeSetNew();

        if (modeSet != null)
            dataHolder.add(analyticsValueType, modeSet);
        return dataHolder;
    }

    /**
     * Returns key1's value if non-empty, otherwise key2's value, which may be null or empty; e.g.
     * key1 empty and key2 "X" gives "X".
     */
    String getModeSet(String key1, String key2) {
        String value;
        value = this.getProperty(key1);
        if (value != null && !value.isEmpty()) {
            logger.trace("Mode key found: " + key1);
        } else {
            value = this.getProperty(key2);
            if (value != null && !value.isEmpty()) {
                logger.trace("Mode key found: " + key2);
            }
        }

        logger.trace("*******" + value + "********");
        return value;
    }

    String getModeSetNew() {
        String value1 = "";
        String value1a, value1b;
        String value2 = "";
        String value2a, value2b;
        String value3 = "";
        String value3a, value3b;

        String result = "";

        value1 = this.getProperty(key1);
        value1a = this.getProperty(key1a);
        value1b = this.getProperty(key1b);
        // A plain key replaces any earlier result rather than appending to it.
        if (value1 != null && !value1.isEmpty()) {
            result = "CMSIS_V1";
            logger.trace("Mode key found: " + "CMSIS_V1");
        }
        // The V1 M4 key assigns directly, replacing "CMSIS_V1" from the plain key.
        if (value1a != null && !value1a.isEmpty()) {
            result = "CMSIS_V1" + "_M4";
            logger.trace("Mode key found: " + "CMSIS_V1" + "_M4");
        }
        // Example: both V1 core keys present give "CMSIS_V1_M4_CMSIS_V1_M7".
        if (value1b != null && !value1b.isEmpty()) {
            if (result.isEmpty()){
                result = "CMSIS_V1" + "_M7";
            }else {
                result = result + "_" + "CMSIS_V1" + "_M7";
            }
            logger.trace("Mode key found: " + "CMSIS_V1" + "_M7");
        }
        value2 = this.getProperty(key2);
        value2a = this.getProperty(key2a);
        value2b = this.getProperty(key2b);
        // A plain V2 key discards all V1 findings, e.g. V1 M4 plus plain V2 gives "CMSIS_V2".
        if (value2 != null && !value2.isEmpty()) {
            result = "CMSIS_V2";
            logger.trace("Mode key found: " + "CMSIS_V2");
        }
        // From here on, core keys append to any earlier group, e.g. V1 M4 then V2 M7 gives
        // "CMSIS_V1_M4_CMSIS_V2_M7".
        if (value2a != null && !value2a.isEmpty()) {
            if (result.isEmpty()){
                result = "CMSIS_V2" + "_M4";
            }else {
                result = result + "_" + "CMSIS_V2" + "_M4";
            }
            logger.trace("Mode key found: " + "CMSIS_V2" + "_M4");
        }
        if (value2b != null && !value2b.isEmpty()) {
            if (result.isEmpty()){
                result = "CMSIS_V2" + "_M7";
            }else {
                result = result + "_" + "CMSIS_V2" + "_M7";
            }
            logger.trace("Mode key found: " + "CMSIS_V2" + "_M7");
        }
        value3 = this.getProperty(key3);
        value3a = this.getProperty(key3a);
        value3b = this.getProperty( key3b);
        // Like the plain V2 key, a plain NATIVE key replaces every earlier finding.
        if (value3 != null && !value3.isEmpty()) {
            result = "NATIVE";
            logger.trace("Mode key found: " + "NATIVE");
        }
        if (value3a != null && !value3a.isEmpty()) {
            if (result.isEmpty()){
                result = "NATIVE" + "_M4";
            }else {
                result = result + "_" + "NATIVE" + "_M4";
            }
            logger.trace("Mode key found: " + "NATIVE" + "_M4");
        }
        if (value3b != null && !value3b.isEmpty()) {
            if (result.isEmpty()){
                result = "NATIVE" + "_M7";
            }else {
                result = result + "_" + "NATIVE" + "_M7";
            }
            logger.trace("Mode key found: " + "NATIVE" + "_M7");
        }

        logger.trace("*******" + result + "********");
        return result; // value type should be set to empty if the keys are not present in the IOC file
    }
}
