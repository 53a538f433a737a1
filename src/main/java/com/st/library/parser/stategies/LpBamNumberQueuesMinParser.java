/*
 * Reports the smallest QueueCount among the LP_BAM configurations, reading CONF2 onward up to the
 * count held in the property named by the first argument. Configurations without a QueueCount are
 * skipped. When none has one, the holder stays empty.
 */
package com.st.library.parser.stategies;

import com.st.library.rawvaluescontainer.DataHolder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Parse IOC file to retrieve the min number of queues in all configurations implicitely used.
 */
public class LpBamNumberQueuesMinParser extends AbstractParser {

	private static final Logger logger = LogManager.getLogger(LpBamNumberQueuesMinParser.class.getName());

	LpBamNumberQueuesMinParser(final Properties iocProperties) {
		super(iocProperties);
	}

	@Override
	public DataHolder parse(final String analyticsValueType, final List<String> arguments) {
		DataHolder dataHolder = new DataHolder();
		final String value = getProperty(arguments.get(0));

		if (value != null) {
			// A count of 3 gives 2 configurations, CONF2 and CONF3.
			int numberOfConfigurations = Integer.parseInt(value) - 1;

			List<Integer> values = new ArrayList<>();

			// NOTE: configuration starts at 2
			for (int index = 2; index < numberOfConfigurations + 2; index++) {
				// Request to IOC property
				String property = "CONF" + index + ".S1.QueueCount";

				String propertyValue = getProperty(property);

				if (propertyValue != null) {
					int queueCount = Integer.parseInt(propertyValue);
					logger.trace(property + " : " + queueCount);
					// Only present values are collected, so a missing configuration cannot drag
					// the minimum to 0.
					values.add(queueCount);
				}
			}

			// An ascending sort puts the smallest first: [20, 3, 7] becomes [3, 7, 20] and 3 is
			// stored.
			if (!values.isEmpty()) {
				logger.trace(values);
				Collections.sort(values);
				logger.trace(values);

				dataHolder.add(analyticsValueType, values.get(0).toString());
			}

		}

		return dataHolder;
	}

}
