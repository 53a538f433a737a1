/*
 * Builds the set of peripheral names listed as Mcu.IP0, Mcu.IP1 and so on, with trailing instance
 * digits stripped. It then counts how many numbered instances of each name appear in the raw IOC
 * file. parse runs loopIpAlgorithm on the properties first and reads the file only when at least
 * one peripheral was found. Both results go into one DataHolder, the second under the fixed key
 * "peripheral instances list".
 */
package com.st.library.parser.stategies;

import com.st.library.rawvaluescontainer.DataHolder;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Scanner;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class PeripheralListParser extends AbstractParser {

    private static final Logger logger = LogManager.getLogger(PeripheralListParser.class.getName());

    private final File iocFile;

    PeripheralListParser(Properties iocProperties, File iocFile) {
        super(iocProperties);
        this.iocFile = iocFile;
    }

    @Override
    public DataHolder parse(final String analyticsValueType, final List<String> arguments) {
        DataHolder dataHolder = new DataHolder();
        // arguments.get(0) names the property that holds the number of Mcu.IP entries.
        Set<String> ipSet = loopIpAlgorithm(arguments.get(0));
        if (!ipSet.isEmpty()) {
            dataHolder.addAll(analyticsValueType, ipSet);
            //Extract instances number per peripheral only in case of IPs found
            List<String> instances = numberInstancesAlgorithm(ipSet);
            if (!instances.isEmpty()) {
                dataHolder.addAll("peripheral instances list", instances);
            }
        }
        return dataHolder;
    }

    private Set<String> loopIpAlgorithm(String ipRange) {
        Set<String> ipSet = new HashSet<>();
        String nbIpString = getProperty(ipRange);
        // A missing count property means zero entries and an empty set.
        int n = nbIpString == null ? 0 : Integer.parseInt(nbIpString);

        for (int i = 0; i < n; i++) {
            //remove instance references if any (to avoid declaring 2 time a peripheral)
            String ip = getProperty("Mcu.IP" + i);
            // The lookahead allows a match only where no non-digit, non-space character follows,
            // so the digit run found is the trailing one. For I2C1 the 2 is followed by C, so the
            // match is 1 and the name is I2C; USART2 leaves USART.
            Pattern p = Pattern.compile("(?!.*[^\\d\\s])(\\d+)");
            Matcher m = p.matcher(ip);
            if (m.find()) {
                String numberPrefix = m.group(1);
                String ipName = String.valueOf(ip.subSequence(0, ip.length() - numberPrefix.length()));

                // Names that reduce to CORTEX_M are excluded; names without trailing digits take
                // the else branch and are kept whole.
                if (!"CORTEX_M".equals(ipName)) {
                    ipSet.add(ipName);
                }
            } else {
                ipSet.add(ip);
            }
        }

        return ipSet;
    }

    private List<String> numberInstancesAlgorithm(Set<String> ipSet) {
        List<String> instancesList = new ArrayList<>();
        // the whole ioc file is read to count the instances of each peripheral
        String content;
        try (Scanner scanner = new Scanner(iocFile)) {
            // The \Z delimiter makes next() return the whole file as one token.
            content = scanner.useDelimiter("\\Z").next();
        } catch (FileNotFoundException e) {
            logger.error("Something went wrong with ioc file reading: " + e.getMessage());
            // An unreadable file yields no instance list, so parse adds only the peripheral names.
            return new ArrayList<>();
        }

        for (String ip : ipSet) {

            // Counts entries such as Mcu.IP3=USART2 for ip USART, that is, the numbered instances
            // of that peripheral.
            Matcher m = Pattern.compile("Mcu\\.IP\\d+=" + ip + "\\d+").matcher(content);
            int numberInstance = 0;

            while (m.find()) {
                numberInstance++;
            }

            // A peripheral with no numbered entry, such as one listed without digits, is reported
            // with one instance.
            if (numberInstance == 0) {
                numberInstance = 1;
            }
            // Produces entries such as USART=2.
            instancesList.add(String.format("%s=%d", ip, numberInstance));

        }

        return instancesList;
    }

}
