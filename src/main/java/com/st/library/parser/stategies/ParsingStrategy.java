/*
 * Declares what every parsing strategy does: turn the arguments into a DataHolder that files
 * values under the given analytics value type.
 */
package com.st.library.parser.stategies;

import com.st.library.rawvaluescontainer.DataHolder;

import java.util.List;

public interface ParsingStrategy {

    DataHolder parse(String analyticsValueType, List<String> arguments);

}
