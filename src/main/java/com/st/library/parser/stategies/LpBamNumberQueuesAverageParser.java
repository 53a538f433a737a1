/*
 * Averages QueueCount over the LP_BAM configurations from CONF2 onward and stores the truncated
 * integer mean under the given key. The property named by the first argument gives the
 * configuration count.
 */
package com.st.library.parser.stategies;

import com.st.library.rawvaluescontainer.DataHolder;

import java.util.List;
import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Parse IOC file to retrieve the average number of queues per configuration
 * implicitely used.
 */
public class LpBamNumberQueuesAverageParser extends AbstractParser {

	private static final Logger logger = LogManager.getLogger(LpBamNumberQueuesAverageParser.class.getName());

	LpBamNumberQueuesAverageParser(final Properties iocProperties) {
		super(iocProperties);
	}

	@Override
	public DataHolder parse(final String analyticsValueType, final List<String> arguments) {
		DataHolder dataHolder = new DataHolder();
		final String value = getProperty(arguments.get(0));

		int sum = 0;
		
		if (value != null) {
			// A count of 3 gives 2 configurations, so i runs 0 and 1, and index maps them to CONF2
			// and CONF3.
			int numberOfConfigurations = Integer.parseInt(value) - 1;

			//NOTE: configuration starts at 2
			for (int i=0; i < numberOfConfigurations; i++) {
				// Request to IOC property
				int index = i+2;
				String property = "CONF" + index + ".S1.QueueCount";

				String propertyValue = getProperty(property);
				// A configuration without QueueCount adds 0 to the sum but still counts in the
				// divisor below.
				if (propertyValue != null) {
					sum += Integer.parseInt(propertyValue);
				}
			}

			logger.trace("sum: "+sum+" numberOfConfigurations: "+numberOfConfigurations);
			// no LP_BAM configuration: no average to report
			if (numberOfConfigurations > 0) {
				// Integer division truncates: queue counts 3 and 4 give 7 / 2 = 3.
				Integer average = sum / numberOfConfigurations;
				logger.trace("Average value: "+average);
				dataHolder.add(analyticsValueType, average.toString());
			}
		}

		return dataHolder;
	}

}
