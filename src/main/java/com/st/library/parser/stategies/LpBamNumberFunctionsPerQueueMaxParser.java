/*
 * Finds the largest FuncCount among all queues of all LP_BAM configurations and stores it as a
 * string under the given key. It reads the configuration count, then walks CONFn.S1.QueueCount for
 * each configuration from CONF2, then each queue's FuncCount. Any property that is absent is
 * skipped.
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
 * Parse IOC file to retrieve the max number of functions for a queue in all 
 * configurations implicitely used.
 */
public class LpBamNumberFunctionsPerQueueMaxParser extends AbstractParser {

	private static final Logger logger = LogManager.getLogger(LpBamNumberFunctionsPerQueueMaxParser.class.getName());

	LpBamNumberFunctionsPerQueueMaxParser(final Properties iocProperties) {
		super(iocProperties);
	}

	@Override
	public DataHolder parse(final String analyticsValueType, final List<String> arguments) {
		DataHolder dataHolder = new DataHolder();
		final String value = getProperty(arguments.get(0));

		if (value != null) {
			// A count of 3 gives 2 configurations, read as CONF2 and CONF3.
			int numberOfConfigurations = Integer.parseInt(value) - 1;

			List<Integer> values = new ArrayList<>();

			//NOTE: configuration starts at 2
			for (int configIndex = 2; configIndex < numberOfConfigurations + 2; configIndex++) {
				// Get QueueCount
				String property = "CONF" + configIndex + ".S1.QueueCount";

				String propertyValue = getProperty(property);

				if (propertyValue != null) {
					int currentQueueCount = Integer.parseInt(propertyValue);

					//NOTE: queue indexes start at 1
					for (int queueIndex=1; queueIndex < currentQueueCount+1; queueIndex++) {
						property = "CONF" + configIndex + ".S1.Q" + queueIndex + ".FuncCount";
						propertyValue = getProperty(property);

						if (propertyValue != null) {
							logger.trace(property + " : " + propertyValue);
							// Only queues whose FuncCount is present contribute a value; a
							// non-numeric value makes parseInt throw.
							values.add(Integer.parseInt(propertyValue));
						}
					}
				}
			}

			// With no values nothing is added. Sorting ascending and then reversing puts the
			// maximum first: [2, 5, 3] becomes [5, 3, 2] and 5 is reported.
			if (!values.isEmpty()) {
				logger.trace(values);
				Collections.sort(values);
				Collections.reverse(values);

				logger.trace(values);
				dataHolder.add(analyticsValueType, values.get(0).toString());
			}
		}

		return dataHolder;
	}

}
