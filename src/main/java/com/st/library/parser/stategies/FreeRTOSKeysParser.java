/*
 * Counts the objects listed in a FreeRTOS key of a .ioc file, such as FREERTOS.<type>, as entries
 * separated by semicolons. For the STM32H7 series, when the single-core key is absent, it adds the
 * counts of the M4 and M7 keys instead.
 */
package com.st.library.parser.stategies;

import com.st.library.rawvaluescontainer.DataHolder;

import java.util.List;
import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class FreeRTOSKeysParser extends AbstractParser {
    private static final Logger logger = LogManager.getLogger(
            FreeRTOSKeysParser.class.getName());

    FreeRTOSKeysParser(Properties iocProperties) {
        super(iocProperties);
    }
    @Override
    public DataHolder parse(String analyticsValueType, List<String> arguments) {
        DataHolder dataHolder = new DataHolder();
        int count = 0;

        // The series is used only to decide whether the H7 fallback applies.
        String series = getProperty(arguments.get(0));
        logger.trace("Series: " + series);

        String type = arguments.get(1);
        String iocKeyName = "FREERTOS." + type;
        String keyValue = getProperty(iocKeyName);

        // The single-core key wins; the per-core keys are read only when it is absent.
        if (keyValue != null){
            count = getKeyCount(keyValue);
            dataHolder.add(analyticsValueType, Integer.toString(count));
        } else if ("STM32H7".equals(series)) {
            String iocKeyName1 = "FREERTOS_M4." + type;
            String iocKeyName2 = "FREERTOS_M7." + type;
            String keyValue1 = getProperty(iocKeyName1);
            String keyValue2 = getProperty(iocKeyName2);

            if (keyValue1 != null || keyValue2 != null){
                // The key may be present on only one of the two cores
                count = getKeyCount(keyValue1);
                count+= getKeyCount(keyValue2);
                dataHolder.add(analyticsValueType, Integer.toString(count));
            }
        }
        return dataHolder;
    }

    /**
     * Example: "a;b;;" gives 4, because the -1 limit keeps trailing empty entries; null or ""
     * gives 0.
     */
    int getKeyCount(String keyValue) {
        int count = 0;
        logger.trace("*******" + keyValue + "********");
        if (keyValue != null && !keyValue.isEmpty()){
            count = keyValue.split(";", -1).length;
            logger.trace("Object count: " + count);
        }
        return count;
    }
}
