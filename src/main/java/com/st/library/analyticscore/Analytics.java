/*
 * Declares the analytics service that tools call. Example reaches it through a
 * java.lang.reflect.Proxy, so each call lands in the handler's invoke method. The calls follow a
 * set order: initialize, then enable, then recording by value type, then tracking, flushing or
 * licence publishing. The two initialize overloads differ only by a host name and a host version.
 */
package com.st.library.analyticscore;

import com.st.library.analyticscore.initialization.configuration.ValidationMode;
import com.st.library.layout.DataFormat;
import com.st.library.rawvaluescontainer.UserProfile;
import com.st.library.requestcontroller.TimeThreshold;

import java.io.File;
import java.util.Collection;
import java.util.List;

/**
 * Analytics service called by the tools, through a proxy on AnalyticsInvocationHandler.
 */
public interface Analytics {

	void initialize(ToolID toolID, String toolVersion, boolean isReleaseVersion, File toolSpecificationFile);

	void initialize(ToolID toolID, String toolVersion, boolean isReleaseVersion, String hostName, String hostVersion, File toolSpecificationFile);

	void enable();

	void disable();

	AnalyticsState getActivationState();

	void checkAnalyticsUpdater();

	void registerData(String type, String value);

	void registerEvent(String value);

	void addAll(String type, Collection<String> collection);

	void registerProp(String type, Collection<String> collection);

	int getPropSize(String propName);

	void clear();

	void registerProject(File projectFile);

	void unRegisterProject();

	String getProjectID(File projectFile, String mcuName);

	String getProjectIdDate(File projectFile, String mcuName);

	void registerFile(File toolValuesFile);

	void save();

	void trackAnalyticsData();

	void flushAnalyticsData();

	boolean publishLicense(String type, List<String> licenseList, String releaseNumber);

	void flushPendingRequests();

	void setMaxPendingRequests(int maxNumber);

	/**
	 * The mode is set as a ValidationMode but read back as a DataFormat, the type that
	 * PublisherFactory and DataLayoutFactory switch on.
	 */
	DataFormat getValidationMode();

	void setValidationMode(ValidationMode validationMode);

	void setReportFrequency(TimeThreshold timeThreshold);

	void setConnectTimeout(int connectionTimeout);

	void setReadTimeout(int readTimeout);

	void cleanPreferences();

	UserProfile getUser();

	ToolID getToolID();

	String getToolVersion();
}
