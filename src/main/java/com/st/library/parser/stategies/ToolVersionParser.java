package com.st.library.parser.stategies;

import java.util.Properties;

/**
 * Reports the tool version, e.g. MxCube.Version.
 */
public class ToolVersionParser extends PropertyParser {

    ToolVersionParser(Properties iocProperties) {
        super(iocProperties);
    }

}
