/*
 * Turns the recorded values of one project into a report string, using the tool's variable
 * specification, the visitor profile and the tool id.
 */
package com.st.library.layout;

import com.st.library.analyticscore.DataVariable;
import com.st.library.analyticscore.ToolID;
import com.st.library.rawvaluescontainer.RawDataHolder;
import com.st.library.rawvaluescontainer.UserProfile;

import java.util.Map;

public interface IDataLayout {

    String generateReport(Map<String, DataVariable> userSpec, RawDataHolder map, UserProfile userProfile, ToolID toolName);

}
