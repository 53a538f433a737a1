/*
 * Base for the IOC parsing strategies: keeps the project properties and lets subclasses read one
 * key, which gives null when the key is absent.
 */
package com.st.library.parser.stategies;

import java.util.Properties;

public abstract class AbstractParser implements ParsingStrategy {

    private final Properties iocProperties;

    AbstractParser(Properties iocProperties) {
        this.iocProperties = iocProperties;
    }

    String getProperty(String key) {
        return iocProperties.getProperty(key);
    }

}
