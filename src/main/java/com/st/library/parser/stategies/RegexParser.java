/*
 * Runs a caller-supplied regular expression over the raw IOC file text and stores the second
 * capture group of the first match under the given key.
 */
package com.st.library.parser.stategies;

import com.st.library.rawvaluescontainer.DataHolder;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Properties;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class RegexParser extends AbstractParser {

    private static final Logger logger = LogManager.getLogger(RegexParser.class.getName());

    private final File iocFile;

    RegexParser(Properties iocProperties, File iocFile) {
        super(iocProperties);
        this.iocFile = iocFile;
    }

    @Override
    public DataHolder parse(final String analyticsValueType, final List<String> arguments) {
        DataHolder dataHolder = new DataHolder();
        // read ioc file
        try (Scanner scanner = new Scanner(iocFile)) {
            // \Z makes the whole file one token; an empty file makes next() throw
            // NoSuchElementException, which is caught below.
            String content = scanner.useDelimiter("\\Z").next();

            // The pattern must define at least two groups, and group 2 is the value kept: with
            // (Name)=(\S+), group 2 is the text after the equals sign.
            Pattern p = Pattern.compile(arguments.get(0));
            Matcher m = p.matcher(content);
            // Only the first match is used; no match leaves the holder empty.
            if (m.find()) {
                dataHolder.add(analyticsValueType, m.group(2));
            }

        } catch (FileNotFoundException | NoSuchElementException e) {
            // File and read failures are logged and an empty holder is returned instead of the
            // exception propagating.
            logger.error("Issue caught when parsing regex: " + e.getMessage());
        }
        return dataHolder;
    }

}
