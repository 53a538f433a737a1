package com.st.library.parser.stategies;

import java.util.Properties;

/**
 * Reports whether the project is under its root, e.g. ProjectManager.UnderRoot.
 */
public class ProjectUnderRootParser extends PropertyParser {

    ProjectUnderRootParser(Properties iocProperties) {
        super(iocProperties);
    }

}
