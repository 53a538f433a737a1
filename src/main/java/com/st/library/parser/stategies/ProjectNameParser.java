/*
 * Ignores both the value type and the arguments, and returns a new DataHolder whose only content
 * set here is the project name, which is the absolute path of the ioc file given at construction.
 */
package com.st.library.parser.stategies;

import com.st.library.rawvaluescontainer.DataHolder;

import java.io.File;
import java.util.List;
import java.util.Properties;

/**
 * Files the parsed values under the project of the ioc file.
 */
public class ProjectNameParser extends AbstractParser {

    private final File iocFile;

    ProjectNameParser(Properties iocProperties, File iocFile) {
        super(iocProperties);
        this.iocFile = iocFile;
    }

    @Override
    public DataHolder parse(final String analyticsValueType, final List<String> arguments) {
        DataHolder dataHolder = new DataHolder();
        dataHolder.setProjectName(iocFile.getAbsolutePath());
        return dataHolder;
    }

}
