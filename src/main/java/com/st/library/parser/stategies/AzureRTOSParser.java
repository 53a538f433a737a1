/*
 * Counts Azure RTOS middleware components among the virtual pins of a .ioc file. The pin count is
 * read from the property named by the first argument, and the pins Mcu.Pin0 to Mcu.Pin(n-1) are
 * scanned. Each component with a nonzero count is reported as NAME=count.
 */
package com.st.library.parser.stategies;

import com.st.library.rawvaluescontainer.DataHolder;

import java.util.List;
import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class AzureRTOSParser extends AbstractParser {
    private static final Logger logger = LogManager.getLogger(
            AzureRTOSParser.class.getName());

    AzureRTOSParser(Properties iocProperties) {
        super(iocProperties);
    }

    @Override
    public DataHolder parse(String analyticsValueType, List<String> arguments) {
        DataHolder dataHolder = new DataHolder();

        logger.trace(analyticsValueType);
        // Get the number of peripheral instances used
        String value = getProperty(arguments.get(0));
        // A missing count property means no pins are scanned; a non-numeric value throws
        // NumberFormatException.
        int n = value == null ? 0 : Integer.parseInt(value);
        // Count the azure components by looking at the peripheral's name
        int threadXInstances = 0;
        int fileXInstances = 0;
        int usbXInstances = 0;
        int netXInstances = 0;
        int levelXInstances = 0;
        for (int i = 0; i < n; i++) {
            String pin = getProperty("Mcu.Pin" + i);

            // Only pins with this prefix are counted; all other pins are ignored.
            if (pin.startsWith("VP_STMicroelectronics")) {
                logger.trace(pin);
                // Upper-casing makes the component match case-insensitive.
                String pinInUpperCase = pin.toUpperCase();
                // The checks are independent, so one pin name containing two component names is
                // counted for both.
                if (pinInUpperCase.contains("THREADX"))
                    threadXInstances += 1;
                if (pinInUpperCase.contains("FILEX"))
                    fileXInstances += 1;
                if (pinInUpperCase.contains("USBX"))
                    usbXInstances += 1;
                if (pinInUpperCase.contains("NETX"))
                    netXInstances += 1;
                if (pinInUpperCase.contains("LEVELX"))
                    levelXInstances += 1;
            }
        }
        // Results go under the fixed key "peripheral instances list", not under
        // analyticsValueType; e.g. two ThreadX pins give "THREADX=2".
        if (threadXInstances > 0)
            dataHolder.add("peripheral instances list", "THREADX" + "=" + threadXInstances);
        if (fileXInstances > 0)
            dataHolder.add("peripheral instances list", "FILEX" + "=" + fileXInstances);
        if (usbXInstances > 0)
            dataHolder.add("peripheral instances list", "USBX" + "=" + usbXInstances);
        // NetX pins are reported under the name NETXDUO.
        if (netXInstances > 0)
            dataHolder.add("peripheral instances list", "NETXDUO" + "=" + netXInstances);
        if (levelXInstances > 0)
            dataHolder.add("peripheral instances list", "LEVELX" + "=" + levelXInstances);

        return dataHolder;
    }
}
