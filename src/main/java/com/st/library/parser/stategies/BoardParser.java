package com.st.library.parser.stategies;

import java.util.Properties;

/**
 * Reports the board, e.g. board.
 */
public class BoardParser extends PropertyParser {

    BoardParser(Properties iocProperties) {
        super(iocProperties);
    }

}
