/*
 * Reads the property named by the first argument and reports its integer value minus one as the
 * LP_BAM configuration count. The report hook lets a subclass change the output, for example into
 * a used or unused flag.
 */
package com.st.library.parser.stategies;

import com.st.library.rawvaluescontainer.DataHolder;

import java.util.List;
import java.util.Properties;

/**
 * Parse IOC file to retrieve the number of LP_BAM configurations implicitely used.
 */
public class LpBamNumberConfigParser extends AbstractParser {

	LpBamNumberConfigParser(final Properties iocProperties) {
		super(iocProperties);
	}

	@Override
	public DataHolder parse(final String analyticsValueType, final List<String> arguments) {
		DataHolder dataHolder = new DataHolder();
		// The arguments list must hold the property key first; an empty list throws
		// IndexOutOfBoundsException.
		final String value = getProperty(arguments.get(0));

		// An absent key leaves the holder empty instead of reporting zero.
		if (value != null) {
			// NOTE: configuration starts at 2
			int numberOfConfigurations = Integer.parseInt(value) - 1;
			// For example, a stored value of 3 is reported as "2". A non-numeric value makes
			// Integer.parseInt throw NumberFormatException.
			dataHolder.add(analyticsValueType, report(numberOfConfigurations));
		}

		return dataHolder;
	}

	String report(int numberOfConfigurations) {
		return String.valueOf(numberOfConfigurations);
	}

}
