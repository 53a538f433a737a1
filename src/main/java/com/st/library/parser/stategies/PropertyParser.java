/*
 * Looks up the first argument as a key through getProperty and, when a value is found, files it in
 * a new DataHolder under the analytics value type; the board, tool version and other subclasses
 * use this unchanged.
 */
package com.st.library.parser.stategies;

import com.st.library.rawvaluescontainer.DataHolder;

import java.util.List;
import java.util.Properties;

/**
 * Reports the value of the key given as first argument.
 */
public class PropertyParser extends AbstractParser {

    PropertyParser(Properties iocProperties) {
        super(iocProperties);
    }

    @Override
    public DataHolder parse(final String analyticsValueType, final List<String> arguments) {
        DataHolder dataHolder = new DataHolder();
        String value = getProperty(arguments.get(0));
        // An absent key leaves the holder empty instead of holding a null value.
        if (value != null) {
            dataHolder.add(analyticsValueType, value);
        }
        return dataHolder;
    }

}
