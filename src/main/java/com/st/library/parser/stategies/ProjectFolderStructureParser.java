/*
 * Translates the project's main source location, read from the IOC property named by the first
 * argument, into a folder-structure label: Src maps to Basic and Core/Src to Advanced. Any other
 * value is logged as a warning and adds nothing. A missing property also adds nothing.
 */
package com.st.library.parser.stategies;

import com.st.library.rawvaluescontainer.DataHolder;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ProjectFolderStructureParser extends AbstractParser {

    private static final Logger logger = LogManager.getLogger(ProjectFolderStructureParser.class.getName());
    
    /**
     * Built once at class load and wrapped as unmodifiable, so the two mappings cannot change at
     * run time.
     */
    private static Map<String, String> mappingTable = createMap(); 

    ProjectFolderStructureParser(Properties iocProperties) {
        super(iocProperties);
    }
    
    private static Map<String, String> createMap(){
    	Map<String, String> mapTable = new HashMap<>();
    	mapTable.put("Src", "Basic");
    	mapTable.put("Core/Src", "Advanced");
        return Collections.unmodifiableMap(mapTable);
    }
    
    @Override
    public DataHolder parse(final String analyticsValueType, final List<String> arguments) {
    	final DataHolder dataHolder = new DataHolder();
    	String iocMainLocationValue = getProperty(arguments.get(0));
    	 
        // A missing property skips both the lookup and the warning.
        if (iocMainLocationValue != null && isMappingPossible(iocMainLocationValue)){
        	dataHolder.add(analyticsValueType, mapProjectLocation(iocMainLocationValue));
        } 
        
        return dataHolder;
    }
    
    private boolean isMappingPossible(String iocMainLocationValue){
    	boolean status= false;
    	// Keys match exactly, so a value such as core/src or Src/ triggers the warning.
    	if (ProjectFolderStructureParser.mappingTable.containsKey(iocMainLocationValue)){
    		status=true;
    	} else {
    		logger.warn("Unexpected ProjectManager.MainLocation key value: " + iocMainLocationValue + " => add this value in cubeanalytics library!");
    	}
    	return status;
    }
    
    private String mapProjectLocation(String iocMainLocationValue){
    	// Called only after isMappingPossible has confirmed the key, so the result here is
    	// non-null.
    	return ProjectFolderStructureParser.mappingTable.get(iocMainLocationValue);
    }

}
