package com.st.library.analyticscore;

import java.util.Map;

/**
 * The variables each tool may record, by tool.
 */
public class UserSpecification {

	private Map<ToolID, Map<String, DataVariable>> specification;

	public Map<String, DataVariable> getMap(ToolID toolID) {
		return specification.get(toolID);
	}
}
