package com.st.library.parser.stategies;

import java.util.Properties;

/**
 * Reports the number of steps of a power consumption calculator sequence, e.g. PCC.Seq0.
 */
public class PccNumberStepParser extends PropertyParser {

    PccNumberStepParser(Properties iocProperties) {
        super(iocProperties);
    }

}
