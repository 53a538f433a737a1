/*
 * Builds the values-file parser for a tool. getToolParser starts from an empty map and, only when
 * a spec file was given, replaces it with a map of string lists that XStream reads from that file,
 * then hands the result to an IocParser. The file is read again on each getToolParser call and
 * nothing is cached.
 */
package com.st.library.analyticscore.initialization;

import com.st.library.analyticscore.ToolID;
import com.st.library.parser.IocParser;
import com.st.library.parser.ToolValuesFileParser;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.xml.DomDriver;
import com.thoughtworks.xstream.security.AnyTypePermission;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ToolParserFactory {

  private static final Logger logger = LogManager.getLogger(ToolParserFactory.class.getName());
  private final ToolID toolID;
  private final File toolSpecFile;

  public ToolParserFactory(ToolID toolID, File toolSpecFile) {
    this.toolID = toolID;
    this.toolSpecFile = toolSpecFile;
  }

  public ToolValuesFileParser getToolParser() {
    Map<String, List<String>> toolSpecificationMap = new HashMap<>();
    if (toolSpecFile != null) {
      toolSpecificationMap = getToolSpecificationMap();
    }
    // When loading fails, getToolSpecificationMap returns null, and that null, not the empty map,
    // is what is passed on.
    return new IocParser(toolSpecificationMap);
  }
    
  @SuppressWarnings({"rawtypes", "unchecked"})
  private Map<String, List<String>> getToolSpecificationMap() {
    FileReader reader;

    try {
      reader = new FileReader(toolSpecFile);
    } catch (FileNotFoundException e) {
      logger.error("Tool Spec map not found or corrupted: " + e.getMessage());
      return null;
    }

    XStream xStream = new XStream(new DomDriver());
    XStream.setupDefaultSecurity(xStream);
    xStream.addPermission(AnyTypePermission.ANY);

    Map<String, List<String>> map;
    // The try-with-resources closes the reader after parsing whether or not fromXML throws; any
    // error during parsing is logged and yields null.
    try (FileReader toolSpecReader = reader) {
      map = (Map) xStream.fromXML(toolSpecReader);
    } catch (Exception e) {
      logger.error("Tool Spec map corrupted " + e.getMessage());
      return null;
    }

    return map;
  }

}
