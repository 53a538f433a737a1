package com.st.library.parser.stategies;

import java.util.Properties;

/**
 * Parse IOC file to retrieve whether LP_BAM is used, namely at least one configuration.
 */
public class LpBamIsUsedParser extends LpBamNumberConfigParser {

	LpBamIsUsedParser(final Properties iocProperties) {
		super(iocProperties);
	}

	@Override
	String report(int numberOfConfigurations) {
		return String.valueOf(numberOfConfigurations > 0);
	}

}
