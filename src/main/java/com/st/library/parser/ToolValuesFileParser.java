/*
 * Reads a tool values file into a DataHolder of recorded values.
 */
package com.st.library.parser;

import com.st.library.rawvaluescontainer.DataHolder;

import java.io.File;

public interface ToolValuesFileParser {

    DataHolder parseToolValuesFile(File file);

}
