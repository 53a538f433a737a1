/*
 * Collects the distinct third-party names declared in the IOC properties. arguments.get(0) names
 * the property that holds how many entries exist, and arguments.get(1) is the key prefix. For each
 * index the _Instance form is preferred over the bare key.
 */
package com.st.library.parser.stategies;

import com.st.library.rawvaluescontainer.DataHolder;

import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ThirdPartyListParser extends AbstractParser {

    private static final Logger logger = LogManager.getLogger(ThirdPartyListParser.class.getName());

    ThirdPartyListParser(Properties iocProperties) {
        super(iocProperties);
    }

    @Override
    public DataHolder parse(final String analyticsValueType, final List<String> arguments) {
        DataHolder dataHolder = new DataHolder();
        Set<String> thirdPartySet = loopThirdPartyAlgorithm(arguments.get(0), arguments.get(1));
        if (!thirdPartySet.isEmpty()) {
            dataHolder.addAll(analyticsValueType, thirdPartySet);
        }
        return dataHolder;

    }

    /**
     * Returns an empty set when the count property is absent; a non-numeric count makes parseInt
     * throw.
     */
    Set<String> loopThirdPartyAlgorithm(String range, String thirdPartyKey) {
        Set<String> thirdPartySet = new HashSet<>();
        String nbString = getProperty(range);
        int n = nbString == null ? 0 : Integer.parseInt(nbString);

        for (int i = 0; i < n; i++) {
            // With prefix P and i = 0 this reads P0_Instance first, then P0 if that is missing or
            // empty.
            String propertyName = thirdPartyKey + i + "_Instance";
            String thirdParty = getProperty(propertyName);
            // Empty strings are treated like missing values and fall through to the bare key.
            if (thirdParty != null && !thirdParty.isEmpty()) {
                logger.trace("Thirdparty instance key found: " + thirdParty);
                // The HashSet drops repeated names and keeps no defined order.
                thirdPartySet.add(thirdParty);
            } else {
                propertyName = thirdPartyKey + i;
                thirdParty = getProperty(propertyName);
                if (thirdParty != null && !thirdParty.isEmpty()) {
                    logger.trace("Thirdparty key found: " + thirdParty);
                    thirdPartySet.add(thirdParty);
                }
            }
        }
        return thirdPartySet;
    }

}
