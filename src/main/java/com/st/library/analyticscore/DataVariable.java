package com.st.library.analyticscore;

/**
 * One variable of the user specification: the Adobe tag it is sent under and its type.
 */
public class DataVariable {

	private String variableId;
	private String variableType;

	public String getVariableId() {
		return variableId;
	}

	public String getVariableType() {
		return variableType;
	}
}
