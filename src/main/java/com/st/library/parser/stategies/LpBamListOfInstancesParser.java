/*
 * Walks every LP_BAM configuration, queue and function declared in the IOC properties and collects
 * the IP instance names they reference, each name once. The property named by the first argument
 * bounds the configuration loop. Each configuration's QueueCount and each queue's FuncCount bound
 * the nested loops, and a missing count skips that level. The names are added one by one to a new
 * DataHolder under the given analytics key.
 */
package com.st.library.parser.stategies;

import com.st.library.rawvaluescontainer.DataHolder;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Parse IOC file to retrieve the list of LP_BAM instances implicitely
 * used. Return a unique list of instance names.
 */
public class LpBamListOfInstancesParser extends AbstractParser {

	private static final Logger logger = LogManager.getLogger(LpBamListOfInstancesParser.class.getName());

	LpBamListOfInstancesParser(final Properties iocProperties) {
		super(iocProperties);
	}

	@Override
	public DataHolder parse(final String analyticsValueType, final List<String> arguments) {
		DataHolder dataHolder = new DataHolder();
		// arguments.get(0) names the property that holds the configuration count; when it is
		// absent nothing is collected and an empty holder is returned.
		final String value = getProperty(arguments.get(0));

		if (value != null) {
			// Configurations are numbered from CONF2, so a stored value of 3 gives 2, and the loop
			// reads CONF2 and CONF3; a non-numeric value makes parseInt throw
			// NumberFormatException.
			int numberOfConfigurations = Integer.parseInt(value) - 1;
			List<String> instanceNames = new ArrayList<>();

			// NOTE: configuration starts at 2
			for (int index = 2; index < numberOfConfigurations + 2; index++) {
				// Get QueueCount
				String property = "CONF" + index + ".S1.QueueCount";

				String propertyValue = getProperty(property);

				if (propertyValue != null) {
					int queueCount = Integer.parseInt(propertyValue);
					logger.trace(property + " : " + queueCount);

					// NOTE: queue indexes start at 1
					for (int queueIndex=1; queueIndex < queueCount+1; queueIndex++) {
						property = "CONF" + index + ".S1.Q" + queueIndex + ".FuncCount";

						propertyValue = getProperty(property);

						if (propertyValue != null) {
							int funcCount = Integer.parseInt(propertyValue);

							for (int funcIndex = 1; funcIndex < funcCount+1; funcIndex++) {
								// Example: CONF2.S1.Q1.F1.IpInstanceName=LPBAM1
								property = "CONF" + index + ".S1.Q" + queueIndex + ".F" + funcIndex + ".IpInstanceName";
								propertyValue = getProperty(property);
								
								if (propertyValue != null) {
									logger.trace(property + " : " + propertyValue);

									// Only a leading LPBAM is removed, so LPBAM1 is stored as 1,
									// while a name without that prefix is kept whole.
									if (propertyValue.startsWith("LPBAM")) {
										propertyValue = propertyValue.replaceFirst("LPBAM", "");
										logger.trace(property + " : " + propertyValue);
									}

									// The list keeps first-seen order (configuration, then queue,
									// then function), and contains() drops repeats, so an instance
									// used by several functions is reported once.
									if (!instanceNames.contains(propertyValue)) {
										instanceNames.add(propertyValue);
									} 
								}
							}

						}
					}
				}
			}

			logger.trace(instanceNames);
			// Each name is added separately under the same analytics key.
			for (String o: instanceNames) {
				dataHolder.add(analyticsValueType, o);
			}

		}

		return dataHolder;
	}

}
