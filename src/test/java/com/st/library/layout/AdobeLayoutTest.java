/*
 * Checks the exact XML that AdobeLayout builds from a holder: the fixed header, report suite,
 * visitor id with hyphens turned into underscores, tool in evar1, events by their ids and the os
 * value. Any name outside the specification makes the whole report empty.
 */
package com.st.library.layout;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.st.library.analyticscore.DataVariable;
import com.st.library.analyticscore.ToolID;
import com.st.library.analyticscore.initialization.UserSpecificationFactory;
import com.st.library.rawvaluescontainer.RawDataHolder;
import com.st.library.rawvaluescontainer.UserProfile;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import org.junit.jupiter.api.Test;

class AdobeLayoutTest {

    /**
     * The tool's specification as built by the factory, used for both reports.
     */
    private final Map<String, DataVariable> userSpec = new UserSpecificationFactory(ToolID.STM32CUBEMX).getSpecification();

    @Test
    void eventsAreSentByTheirIdsAndAnUnknownNameDropsTheReport() {
        RawDataHolder holder = new RawDataHolder(ToolID.STM32CUBEMX);
        holder.put("event", new ArrayList<>(Arrays.asList("openProject", "generateCode")));
        holder.put("os", Collections.singletonList("Linux"));
        String report = new AdobeLayout().generateReport(userSpec, holder, new UserProfile("a-b", "date"), ToolID.STM32CUBEMX);
        assertEquals("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<request>\n<sc_xml_ver>1.0</sc_xml_ver>\n"
                + "<reportsuiteid>TEST_REPORT_SUITE_ID</reportsuiteid>\n<visitorID>a_b</visitorID>\n<pagename>None</pagename>\n"
                + "<evar1>STM32CUBEMX</evar1>\n<events>event2,event3</events>\n<evar3>Linux</evar3>\n</request>", report);

        // One unspecified name is enough for generateReport to return an empty string.
        holder.put("unknown", Collections.singletonList("value"));
        assertEquals("", new AdobeLayout().generateReport(userSpec, holder, new UserProfile("a-b", "date"), ToolID.STM32CUBEMX));
    }
}
