/*
 * Averages the FuncCount of every queue found across all LP_BAM configurations and stores the
 * truncated integer mean under the given key. The configuration count comes from the property
 * named by the first argument. Each configuration's QueueCount then bounds the queues read. Queues
 * without a FuncCount property are left out of both the sum and the divisor.
 */
package com.st.library.parser.stategies;

import com.st.library.rawvaluescontainer.DataHolder;

import java.util.List;
import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Parse IOC file to retrieve the average number of functions per queue for all queues of all 
 * configurations implicitely used.
 */
public class LpBamNumberFunctionsPerQueueAverageParser extends AbstractParser {

	private static final Logger logger = LogManager.getLogger(LpBamNumberFunctionsPerQueueAverageParser.class.getName());

	LpBamNumberFunctionsPerQueueAverageParser(final Properties iocProperties) {
		super(iocProperties);
	}

	@Override
	public DataHolder parse(final String analyticsValueType, final List<String> arguments) {
		DataHolder dataHolder = new DataHolder();
		final String value = getProperty(arguments.get(0));

		if (value != null) {
			// Configurations start at CONF2, so a count of 3 yields 2 configurations, CONF2 and
			// CONF3.
			int numberOfConfigurations = Integer.parseInt(value) - 1;
			int sum = 0;
			int nbTotalOfQueues = 0; 
			//NOTE: configuration starts at 2
			for (int configIndex = 2; configIndex < numberOfConfigurations + 2; configIndex++) {
				// Get QueueCount
				String property = "CONF" + configIndex + ".S1.QueueCount";

				// Request to IOC property
				String propertyValue = getProperty(property);
				if (propertyValue != null) {
					Integer currentQueueCount = Integer.parseInt(propertyValue);
					logger.trace(property + " : " + currentQueueCount);


					//NOTE: queue indexes start at 1
					for (int queueIndex=1; queueIndex < currentQueueCount+1; queueIndex++) {
						property = "CONF" + configIndex + ".S1.Q" + queueIndex + ".FuncCount";
						propertyValue = getProperty(property);
						if (propertyValue != null) {
							// A queue is counted only when its FuncCount exists, which keeps sum
							// and nbTotalOfQueues in step.
							sum += Integer.parseInt(propertyValue);
							nbTotalOfQueues++;
						}

					}
				}
			}

			// Guards the division: when no queue has a FuncCount, nothing is added. Integer
			// division truncates, so 7 functions over 2 queues gives 3.
			if (nbTotalOfQueues>0) {
				Integer average = sum /  nbTotalOfQueues;
				logger.trace("sum: "+sum+" nb: "+nbTotalOfQueues);
				dataHolder.add(analyticsValueType, average.toString());
			}

		}

		return dataHolder;
	}


}
