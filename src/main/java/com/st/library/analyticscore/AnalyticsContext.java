/*
 * Collects named string values from a host tool, enriches them with system facts such as OS, Java
 * version, screen size, RAM buckets and user id, and publishes reports through a layout and
 * publisher chosen by the current DataFormat. Construction only records the format and RAM
 * figures, so initialize must run before any register, save or publish call, because it builds the
 * DataHolder, parsers, request controller, settings and configuration parser. Registered values go
 * into one shared dataHolder that save, trackAnalyticsData, flushAnalyticsData and
 * flushOrphanSelfUpdates all fill and then clear. Whether a report really reaches the server
 * depends on LocalSettings state stored per tool id and version, or per host version when hosted.
 */
package com.st.library.analyticscore;

import com.st.library.analyticscore.initialization.DataLayoutFactory;
import com.st.library.analyticscore.initialization.PublisherFactory;
import com.st.library.analyticscore.initialization.ToolParserFactory;
import com.st.library.analyticscore.initialization.UserProfileFactory;
import com.st.library.analyticscore.initialization.UserSpecificationFactory;
import com.st.library.analyticscore.initialization.configuration.ConfigurationParser;
import com.st.library.analyticscore.initialization.configuration.ConfigurationRetriever;
import com.st.library.analyticscore.initialization.configuration.ValidationMode;
import com.st.library.dynamicproxy.AbortIfNull;
import com.st.library.layout.DataFormat;
import com.st.library.layout.IDataLayout;
import com.st.library.parser.ToolValuesFileParser;
import com.st.library.publisher.IPublisher;
import com.st.library.publisher.LogPublisher;
import com.st.library.publisher.PendingRequest;
import com.st.library.publisher.SafeAdobePublisher;
import com.st.library.rawvaluescontainer.DataHolder;
import com.st.library.rawvaluescontainer.FilesUtils;
import com.st.library.rawvaluescontainer.RawDataHolder;
import com.st.library.rawvaluescontainer.UserProfile;
import com.st.library.recent.ProjectIdentifier;
import com.st.library.requestcontroller.LocalSettings;
import com.st.library.requestcontroller.RequestController;
import com.st.library.requestcontroller.TimeThreshold;
import com.sun.management.OperatingSystemMXBean;

import java.awt.Dimension;
import java.awt.GraphicsEnvironment;
import java.awt.Toolkit;
import java.io.File;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.prefs.Preferences;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Implements Analytics on top of a single mutable DataHolder, so callers should treat one instance
 * as one session per tool id and version.
 */
public class AnalyticsContext implements Analytics {
	private static final Logger logger = LogManager.getLogger(Analytics.class.getName());
	
	/**
	 * Sent as CubeAnalyticsAPI_version in every report and passed to each ConfigurationRetriever.
	 */
	private static final int ANALYTICS_VERSION = 6;
	
	private static final String SYSTEM_JAVA_VERSION = System.getProperty("java.version");
	
	/**
	 * Read once when the class loads; system property lookups may yield null, which is then
	 * registered as is.
	 */
	public static final String SYSTEM_OS_NAME = System.getProperty("os.name");
	private static final String SYSTEM_OS_VERSION = System.getProperty("os.version");
	private static final String SYSTEM_OS_LOCALE = System.getProperty("user.language");
	
	public static final String SYSTEM_USER_HOME= System.getProperty("user.home");
	

	/**
	 * Built once per instance; save only uses machineType to pick an info message over an error
	 * when saving throws on a virtual machine.
	 */
	OperatingSystemMXBean osBean = (OperatingSystemMXBean)ManagementFactory.getOperatingSystemMXBean();
	String machineType = osBean.getName();

	
	/**
	 * These timeouts are static although their setters are instance methods, so setting them on
	 * any instance changes them for all of them.
	 */
	private static int connectTimeout = 5000;
	private static int readTimeout = 5000;
	
	public static int getConnectTimeout() {
		return connectTimeout;
	}
	
	/**
	 * Writes the shared static value, not per-instance state.
	 */
	@Override
	public void setConnectTimeout(int connectionTimeout) {
		AnalyticsContext.connectTimeout = connectionTimeout;
	}
	
	
	public static int getReadTimeout() {
		return readTimeout;
	}
	
	@Override
	public void setReadTimeout(int readTimeout) {
		AnalyticsContext.readTimeout = readTimeout;
	}
	
	/**
	 * Every field marked AbortIfNull stays null until initialize assigns it.
	 */
	@AbortIfNull
	private DataHolder dataHolder;
	@AbortIfNull
	private Map<String, DataVariable> userSpec;
	@AbortIfNull
	private ToolValuesFileParser toolValuesFileParser;
	@AbortIfNull
	private UserProfile user;
	@AbortIfNull
	private IDataLayout dataLayout;
	@AbortIfNull
	private RequestController requestController;
	@AbortIfNull
	private LocalSettings localSettings;
	@AbortIfNull
	private IPublisher publisher;
	@AbortIfNull
	private DataFormat format;
	@AbortIfNull
	private ToolID toolID;
	@AbortIfNull
	private String toolVersion;
	/**
	 * Rebuilt whenever the data format changes, since the retriever it wraps depends on production
	 * versus test mode.
	 */
	private ConfigurationParser configurationParser;
	
	/**
	 * Null until initialize runs; true if either the updater host is reachable or the canonical
	 * hostname carries the intranet suffix.
	 */
	private Boolean isSTUser;
	
	/**
	 * Set only by the six-argument initialize after the four-argument one has reset it to false.
	 */
	private boolean isHosted;
	public LocalSettings getLocalSettings() {
		return localSettings;
	}

	public Boolean getIsSTUser() {
		return isSTUser;
	}

	public boolean isHosted() {
		return isHosted;
	}
	
	private String hostName = "";
	public String getHostName() {
		return hostName;
	}
	
	/**
	 * Empty unless hosted; hosted state checks use ToolID.STM32CUBEIDE with this version instead
	 * of the tool's own version.
	 */
	private String hostVersion = "";
	
	
	
	/**
	 * Holds a bucket code from setJvmRamAmount, not megabytes.
	 */
	private int jvmRamAmount;
	/**
	 * Holds a bucket code from setPcRamAmount, or -1 when physical memory could not be read.
	 */
	private int pcRamAmount;
	
	
	
	public String getHostVersion() {
		return hostVersion;
	}

	/**
	 * The format given here is replaced in initialize by setValidationMode, so it only matters if
	 * initialize never runs.
	 */
	public AnalyticsContext(DataFormat format) {
		this.format = format;
		FilesUtils.createStmcubeFolder();
		// A RAM lookup failure must not stop construction; the fields then keep their default 0.
		try {
			setRamAmounts();
		} catch (Exception e) {
			logger.error("Unexpected exception in constructor: " + e.getMessage());
		}
		logger.trace("End of constructor with initial DataFormat: " + this.format);
	}
	
	
	/**
	 * Returns total physical memory in bytes, or -1 when the platform bean is not the com.sun
	 * extension or the call throws.
	 */
	private long getMemorySize() {
		long memorySize = -1;
		try {
			java.lang.management.OperatingSystemMXBean bean = ManagementFactory.getOperatingSystemMXBean();
			if (bean instanceof OperatingSystemMXBean) {
				OperatingSystemMXBean osBean = (OperatingSystemMXBean) bean;
				memorySize = osBean.getTotalPhysicalMemorySize();
			}
		} catch (Exception e) {
			logger.debug("Exception caught: " + e.getMessage());
		}
		return memorySize;
	}


	/**
	 * Converts bytes to megabytes before bucketing, e.g. 17179869184 bytes is 16384 MB, which
	 * setPcRamAmount maps to bucket 3.
	 */
	private void setRamAmounts() {
		long pcRamAmount = -1;
		long memorySize = getMemorySize();
		if(memorySize != -1){
			pcRamAmount = memorySize / (1024 * 1024);
		}
		// A -1 result passes through unchanged, so the bucket stays -1 as an unknown marker.
		setPcRamAmount((int)pcRamAmount);
		
		// Uses the heap currently allocated; addRequiredData later rebuckets from maxMemory, so
		// the reported value is based on the maximum heap.
		long jvmRamAmount = Runtime.getRuntime().totalMemory();
		jvmRamAmount /= (1024*1024);
		logger.trace(pcRamAmount + " MB ; " + jvmRamAmount + " MB ");
		setJvmRamAmount((int)jvmRamAmount);

		logger.trace(this.pcRamAmount + " " + this.jvmRamAmount);
	}
	
	
	/**
	 * Maps megabytes to 0..4 with upper bounds of 512, 1024, 1536 and 2048, e.g. 2048 gives 3 and
	 * 2049 gives 4; zero or negative input lands in 0.
	 */
	public void setJvmRamAmount(int jvmRamAmount) {
		if(jvmRamAmount <= 512){
			this.jvmRamAmount = 0;
		}
		else if(jvmRamAmount <= 1024){
			this.jvmRamAmount = 1;
		}
		else if(jvmRamAmount <= 1536){
			this.jvmRamAmount = 2;
		}
		else if(jvmRamAmount <= 2048){
			this.jvmRamAmount = 3;
		}
		else {
			this.jvmRamAmount = 4;
		}
	}
	
	/**
	 * Maps megabytes to 0..4 with upper bounds of 2, 4, 8 and 16 GiB, keeping -1 as unknown; other
	 * negative values fall into bucket 0.
	 */
	public void setPcRamAmount(int pcRamAmount) {
		if(pcRamAmount == -1){
			this.pcRamAmount = -1 ;
		}
		else if(pcRamAmount <= 2*1024){
			this.pcRamAmount = 0;
		}
		else if(pcRamAmount <= 4*1024){
			this.pcRamAmount = 1;
		}
		else if(pcRamAmount <= 8*1024){
			this.pcRamAmount = 2;
		}
		else if(pcRamAmount <= 16*1024){
			this.pcRamAmount = 3;
		}
		else{
			this.pcRamAmount = 4;
		}
	}
	
	
	

	/**
	 * Hosted mode is switched on only after the base initialize, because the base method ends by
	 * forcing isHosted to false.
	 */
	@Override
	public void initialize(ToolID toolID, String toolVersion, boolean isReleaseVersion, String hostName, String hostVersion, File toolSpecificationFile) {
		this.initialize(toolID, toolVersion, isReleaseVersion, toolSpecificationFile);
		// Both host fields must be non-null and non-empty; otherwise the instance stays standalone
		// and hostName and hostVersion keep their previous values.
		if (hostName != null && hostVersion != null && !hostName.isEmpty() && !hostVersion.isEmpty()) {
			this.isHosted = true;
			this.hostName = hostName;
			this.hostVersion = hostVersion;
		}
	}
	
	/**
	 * Null toolID or toolVersion aborts before any field is set, leaving every AbortIfNull field
	 * null.
	 */
	@Override
	public void initialize(ToolID toolID, String toolVersion, boolean isReleaseVersion, File toolSpecificationFile) {
		if(toolID == null || toolVersion == null) {
			logger.error("null pointer argument in initialization");
			return;
		}

		// Both checks touch the network, so initialize may block briefly, up to the 1000 ms
		// reachability timeout plus name lookups.
		boolean canRunFullMode = this.canRunInFullMode();
		boolean checkUser = this.checkSTUser(); 
		
		logger.trace("canRunFullMode ==> " + canRunFullMode);
		logger.trace("checkUser ==> " + checkUser);
		
		this.isSTUser = canRunFullMode || checkUser;

		logger.trace("Is a ST User: ==> " + isSTUser);
		
		// setValidationMode runs before toolID and toolVersion are assigned, so the parser it
		// builds gets the old values; the lines after the assignments rebuild the parser with the
		// correct ones.
		if (isReleaseVersion) {
			setValidationMode(ValidationMode.Production);
			logger.trace("set to: " + ValidationMode.Production);
		} else {
			setValidationMode(ValidationMode.TestServer);
			logger.trace("set to: " + ValidationMode.TestServer);
		}
		// FilesUtils is given the tool id and version before the pending folder is created, since
		// the folder location may depend on them.
		FilesUtils.setToolId(toolID);
		FilesUtils.setToolVersion(toolVersion);
		FilesUtils.createPendingFolder();
		this.toolID = toolID;
		this.toolVersion = toolVersion;
		// userSpec must exist before DataHolder.initialize, which receives it together with the
		// tool id and version.
		this.userSpec = new UserSpecificationFactory(toolID).getSpecification();
		this.toolValuesFileParser = new ToolParserFactory(toolID, toolSpecificationFile).getToolParser();
		this.requestController = new RequestController(toolID, toolVersion);
		this.user = new UserProfileFactory().getUserProfile();
		this.dataLayout = new DataLayoutFactory(format).getDataLayout();
		this.publisher = new PublisherFactory(format).getPublisher();
		// The static DataHolder setup must precede the constructor call on the next line so the
		// new holder sees this tool's spec.
		DataHolder.initialize(userSpec, toolID, toolVersion);
		dataHolder = new DataHolder();
		localSettings = new LocalSettings();
		
		// The release flag decides the retriever mode here; later format changes derive it from
		// the PRODUCTION_* formats instead.
		ConfigurationRetriever retriever = new ConfigurationRetriever(isReleaseVersion, ANALYTICS_VERSION, toolID, toolVersion);
		configurationParser = new ConfigurationParser(retriever);
		// The version string "0.01_test" applies local configuration right away instead of waiting
		// for the server check.
		if("0.01_test".equalsIgnoreCase(toolVersion)){
			configurationParser.applyLocalConfiguration(this);
		}
		// Resets hosted state on every initialize, so re-initializing a hosted instance returns it
		// to standalone unless the six-argument overload is used.
		isHosted = false;
		logger.trace("init done for: " + toolID);
	}
	
	/**
	 * Despite its name, returns the current DataFormat, not a ValidationMode.
	 */
	@Override
	public DataFormat getValidationMode() {
		return format;
	}

	/**
	 * Switching mode replaces the layout, publisher and configuration parser, so any data already
	 * in dataHolder is published through the new ones.
	 */
	@Override
	public void setValidationMode(ValidationMode validationMode) {
		updateDataFormat(getDataFormat(validationMode));
	}

	/**
	 * Maps each ValidationMode to a DataFormat; unlisted modes fall back to TEST_SERVER_ADOBE.
	 */
	private DataFormat getDataFormat(ValidationMode validationMode) {
		DataFormat dataFormat;
		switch (validationMode) {
		case LogFile:
			dataFormat = DataFormat.LOG_FILE_ADOBE;
			break;
		case TestServer:
			dataFormat = DataFormat.TEST_SERVER_ADOBE;
			break;
		case TestServerAndLogFile:
			dataFormat = DataFormat.TEST_SERVER_AND_LOG_ADOBE;
			break;
		case Production:
			dataFormat = DataFormat.PRODUCTION_ADOBE;
			break;
		case ProductionLogFile:
			dataFormat = DataFormat.PRODUCTION_LOG;
			break;
		case ProductionAndLogFile:
			dataFormat = DataFormat.PRODUCTION_AND_LOG_ADOBE;
			break;
		default:
			dataFormat = DataFormat.TEST_SERVER_ADOBE;
		}
		return dataFormat;
	}
	
	/**
	 * Inverse of getDataFormat, reporting the enum ordinal, so reordering ValidationMode changes
	 * the numbers sent in ValidationMode reports.
	 */
	private int getValidationModeValue(){
		switch(this.format) {
		case LOG_FILE_ADOBE:
			return ValidationMode.LogFile.ordinal();
		case TEST_SERVER_ADOBE:
			return ValidationMode.TestServer.ordinal();
		case TEST_SERVER_AND_LOG_ADOBE:
			return ValidationMode.TestServerAndLogFile.ordinal();
		case PRODUCTION_ADOBE:
			return ValidationMode.Production.ordinal();
		case PRODUCTION_LOG:
			return ValidationMode.ProductionLogFile.ordinal();
		case PRODUCTION_AND_LOG_ADOBE:
			return ValidationMode.ProductionAndLogFile.ordinal();	
		default:
			return ValidationMode.TestServer.ordinal();
		}
	}
	
	/**
	 * Must stay in step with getDataFormat: layout and publisher are both chosen by the factories
	 * from this format.
	 */
	private void updateDataFormat(DataFormat dataFormat) {
		this.format = dataFormat;
		logger.trace("Updated DataFormat: " + this.format);
		dataLayout = new DataLayoutFactory(this.format).getDataLayout();
		publisher = new PublisherFactory(this.format).getPublisher();
		// Only the three PRODUCTION_* formats count as production for the configuration retriever.
		boolean isProduction = this.format == DataFormat.PRODUCTION_ADOBE 
							|| this.format == DataFormat.PRODUCTION_LOG 
							|| this.format == DataFormat.PRODUCTION_AND_LOG_ADOBE;
		ConfigurationRetriever retriever = new ConfigurationRetriever(isProduction, ANALYTICS_VERSION, toolID, toolVersion);
		configurationParser = new ConfigurationParser(retriever);
	}
	
	/**
	 * Reads a per-tool or per-host preference and fetches server configuration only when it equals
	 * "ENABLED"; a missing key reads as an empty string and skips the fetch.
	 */
	@Override
	public void checkAnalyticsUpdater() {
		String isEnabled = null;
		Preferences preferences = Preferences.userNodeForPackage(com.st.library.analyticscore.AnalyticsContext.class );
		if(preferences != null) {
			String key = null;
			// Hosted keys use host name and version, e.g. host "IDE" version "1.2" yields
			// "isEnableIDE1.2"; standalone keys use the tool enum name and tool version.
			if(this.isHosted) {
				key = "isEnable" + hostName + hostVersion;
			}
			else {
				key = "isEnable" + toolID.name() + this.toolVersion;
				// The do-not-ask value is read and logged only; it does not affect the decision
				// below.
				String doNotAskMeAgain = preferences.get("DO_NOT_ASK_ME_AGAIN" + toolID.name() + this.toolVersion, "");
				logger.trace(" x " + doNotAskMeAgain + " x ");
			}
			logger.trace("KEY to check: " + key);
			isEnabled = preferences.get(key, "");
			logger.trace(isEnabled);
		}
		if("ENABLED".equals(isEnabled)) {
			logger.trace(this.toolID + " " + this.toolVersion);
			configurationParser.applyServerConfiguration(this);
			
			// Unboxes isSTUser, which is only assigned by initialize.
			if(this.getIsSTUser()) {
				configurationParser.applyLocalConfiguration(this);
			}
		} else {
			logger.debug("ANALYTICS SERVICE NOT ENABLED: no need to check settings on server!!! * " + isEnabled + " * " );
		}
	}

	/**
	 * Registers each element as a separate value under the same type; registerProp does exactly
	 * the same.
	 */
	@Override
	public void addAll(String type, Collection<String> collection) {
		for(String o : collection) {
			this.registerData(type, o);
		}
	}
	
	@Override
	public void registerProp(String type, Collection<String> collection) {
		for (String o : collection) {
			this.registerData(type, o);
		}
	}

	/**
	 * Writes into the shared dataHolder, which the next save enriches and stores.
	 */
	@Override
	public void registerData(String type, String value) {
		dataHolder.add(type, value);
	}
	
	/**
	 * Writes into the holder passed in, not the shared one; publishLicense relies on this to build
	 * a report apart from pending session data.
	 */
	public void registerRequiredData(String type, String value, DataHolder dataHolder) {
		dataHolder.add(type, value);
	}	

	/**
	 * Sums each stored value's length plus one, as if values were joined with a separator, e.g.
	 * ["ab","cde"] gives 3+4 = 7.
	 */
	@Override
	public int getPropSize(String propName) {
		int result = 0;
		List<String> alreadyStored = dataHolder.get(propName);
		logger.trace("***" + alreadyStored + "***");
		for (String s : alreadyStored) {
			result += s.length() + 1;
		}
		logger.trace(result);
		return result;
	}
	

	/**
	 * Events are ordinary values stored under the type "event".
	 */
	@Override
	public void registerEvent(String value) {
		this.registerData("event", value);
	}

	
	/**
	 * Null is ignored and the previous project name is kept.
	 */
	@Override
	public void registerProject(File projectFile) {
		if(projectFile != null)
		{
			dataHolder.setProjectName(projectFile.getAbsolutePath());
		}
	}
	
	@Override
	public void unRegisterProject() {
		dataHolder.setProjectName("Unnamed");
	}

	/**
	 * Returns an empty string for a null file or a null or empty MCU name; otherwise the id comes
	 * from ProjectIdentifier using the absolute path.
	 */
	@Override
	public String getProjectID(File projectFile, String mcuName){
		logger.trace("projectFile: " + projectFile);
		logger.trace("mcuName: " + mcuName);
		
		String result;

		if (projectFile == null || mcuName == null || mcuName.isEmpty()) {
			result = "";
		} else {
			ProjectIdentifier projectIdentifier = new ProjectIdentifier(projectFile.getAbsolutePath(), mcuName);
			result = projectIdentifier.getProjectId();
		}
		
		return result;
	}
	
	/**
	 * Same guards as getProjectID, but returns the id date from ProjectIdentifier.
	 */
	@Override
	public String getProjectIdDate(File projectFile, String mcuName){
		logger.trace("projectFile: " + projectFile);
		logger.trace("mcuName: " + mcuName);
		
		String result;
		
		if (projectFile == null || mcuName == null || mcuName.isEmpty()) {
			result = "";
		} else {
			ProjectIdentifier projectIdentifier = new ProjectIdentifier(projectFile.getAbsolutePath(), mcuName);
			result = projectIdentifier.getProjectIdDate();
		}
		
		return result;
	}
	
	@Override
	public void registerFile(File toolValuesFile) {
		registerFileWithoutSave(toolValuesFile);
	}
	
	/**
	 * Parses the tool values file with the parser built in initialize and merges its holder into
	 * the shared dataHolder; null input does nothing.
	 */
	void registerFileWithoutSave(File toolValuesFile) {
		if (toolValuesFile == null) return;
		DataHolder otherMap = toolValuesFileParser.parseToolValuesFile(toolValuesFile);
		dataHolder.add(otherMap);
	}
	
	/**
	 * Order matters: save stores and clears the session data before the request controller decides
	 * which stored requests are due, and only those are published.
	 */
	@Override
	public void trackAnalyticsData() {
		save();
		List<RawDataHolder> toSend = requestController.notifyRequestController();
		publishAll(toSend);
		dataHolder.clear();
	}
	
	/**
	 * Uses the controller's flush path instead of its notify path; for STM32CUBEMX it then reports
	 * orphan self-updates, swallowing any exception so shutdown continues.
	 */
	@Override
	public void flushAnalyticsData() {
		logger.trace("Should be called on exit only (exceptions to the rule to be carefully handled)");
		save();
		List<RawDataHolder> toSend = requestController.flushAnalyticsData();
		publishAll(toSend);
		dataHolder.clear();
		
		if (this.toolID == ToolID.STM32CUBEMX) {
			try{
				flushOrphanSelfUpdates();
			}
			catch(Exception e){
				logger.debug("Something wrong happened while trying to flush possible orphans requests!!! " + e.getMessage());
			}
		}
	}
	
	/**
	 * Expects at least two entries, tool version then downloaded version; fewer entries do
	 * nothing.
	 */
	private void flushOrphanSelfUpdates() {
		List<RawDataHolder> toSend = new ArrayList<RawDataHolder>();
		List<String> versions = requestController.flushOrphanSelfUpdates();
		// The size check alone decides; the isEmpty test is implied by it.
		if(!versions.isEmpty() && versions.size() > 1){
			addInitialUserSystemInformation();
			this.registerData("tool version", versions.get(0));
			this.registerData("STM32CubeMX SelfUpdate downloaded", versions.get(1));
			this.registerData("VisitorID_Date", "");
			this.registerEvent("installFromCheckForUpdatesW");
			// Only these two tool versions get an explicit ReleaseNumber value.
			if("5.6.0".equals(versions.get(0))) {
				this.registerData("ReleaseNumber", "5.6.0-RC6");
			}
			if("5.6.1".equals(versions.get(0))) {
				this.registerData("ReleaseNumber", "5.6.1-RC1");
			}
			logger.trace(dataHolder);
			toSend.add(dataHolder.getRawDataHolder());
			logger.trace(toSend);
			publishAll(toSend);
			dataHolder.clear();
			// Records the downloaded version under a key made of "selfUpdate", the tool enum name
			// and the tool version, after publishing.
			Preferences preferences = Preferences.userNodeForPackage(AnalyticsContext.class);
			preferences.put("selfUpdate" + this.toolID.name() + versions.get(0), versions.get(1));
		}else{
			logger.trace("Nothing to do.");
		}
		
	}

	/**
	 * Builds one report per stored request; STM32CUBEMX_PLUGIN is reported as STM32CUBEMX.
	 */
	private void publishAll(List<RawDataHolder> rawDataHolderList) {
		for(RawDataHolder rawDataHolder : rawDataHolderList) {
			logger.trace(rawDataHolder.toString());
			ToolID toolIDForPublication = this.getToolID();
			if(toolIDForPublication == ToolID.STM32CUBEMX_PLUGIN) {
				toolIDForPublication = ToolID.STM32CUBEMX;
			}
			String candidateForPublication = dataLayout.generateReport(userSpec, rawDataHolder, this.getUser(), toolIDForPublication);
			
			// An empty report is skipped without touching settings.
			if(candidateForPublication.isEmpty()) {
				logger.debug("Part of the request not published: empty!!!");
				continue;
			}
			// Server state is checked per request, and the last server call date is updated only
			// after publish is called.
			if (isServerEnabled()) {
				publisher.publish(candidateForPublication);
				this.localSettings.updateLastServerCallDate(this.toolID, this.toolVersion);
			}
		}
	}
	
	/**
	 * A pending file is deleted only when the publisher reports it flushed; if deletion throws,
	 * the error is logged and the file stays on disk.
	 */
	@Override
	public void flushPendingRequests() {
		for (Path path : PendingRequest.getAllPaths()) {
			if (publisher.flushPendingRequest(path)) {
				try {
					Files.deleteIfExists(path);
				} catch (IOException e) {
					logger.error("Pending request not removed: " + e.getMessage());
				}
			}
		}
	}
	
	@Override
	public void setMaxPendingRequests(int maxNumber) {
		PendingRequest.setMaxPendingRequests(maxNumber);
	}
	
	/**
	 * Hosted instances check ToolID.STM32CUBEIDE with the host version; standalone ones check
	 * their own tool id and version.
	 */
	private boolean isServerEnabled() {
		boolean result;
		if (this.isHosted()) {
			result = AnalyticsState.ENABLED.equals(this.localSettings.getServerEnableState(ToolID.STM32CUBEIDE, this.getHostVersion()));		
		}
		else {
			result = AnalyticsState.ENABLED.equals(this.localSettings.getServerEnableState(this.getToolID(), this.getToolVersion()));
		}
		return result;
	}
	
	/**
	 * Builds a separate holder with the required data, release number, execution mode and
	 * licenses, and sends it without consulting isServerEnabled or the request controller.
	 */
	@Override
	public boolean publishLicense(String type, List<String> licenseList, String releaseNumber) {
		logger.trace("publishLicense");
		DataHolder holder = new DataHolder();
		logger.trace(licenseList);
		logger.trace(type);
		this.addRequiredData(holder);
		holder.add("ReleaseNumber", releaseNumber);
		if(this.isHosted()) {
			holder.add("ExecutionMode", "Plugin");
		}
		else {
			holder.add("ExecutionMode", "Standalone");
		}
		holder.addAll(type, licenseList);
		ToolID toolIDForPublication = this.getToolID();
		if(toolIDForPublication == ToolID.STM32CUBEMX_PLUGIN) {
			toolIDForPublication = ToolID.STM32CUBEMX;
		}
		String report = dataLayout.generateReport(userSpec, holder.getRawDataHolder(), this.getUser(), toolIDForPublication);
		logger.trace(this.getValidationMode());
		LogPublisher logPublisher = new LogPublisher();
		// Log-only formats return true without a network call; server formats return the
		// publisher's result; combined formats send first, then log the report with that result.
		switch(this.getValidationMode()) {
		case LOG_FILE_ADOBE:
		case PRODUCTION_LOG:
			logger.info("Accepted License(s) without sending the request: " + licenseList);
			logPublisher.publish(report);
			return true;
		case TEST_SERVER_ADOBE:
		case PRODUCTION_ADOBE:
			// A new publisher is built from the tracking URL of the current publisher rather than
			// reusing it.
			return new SafeAdobePublisher(publisher.getTrackingURL()).publish(report);
		case TEST_SERVER_AND_LOG_ADOBE:
		case PRODUCTION_AND_LOG_ADOBE:
			boolean isSuccess = new SafeAdobePublisher(publisher.getTrackingURL()).publish(report);
			logPublisher.publish(report, isSuccess);
			return isSuccess;
		// Only reached for a DataFormat not listed above.
		default:
			return false;
		}
	}

	/**
	 * Delegates to the controller that decides which saved requests are due.
	 */
	@Override
	public void setReportFrequency(TimeThreshold timeThreshold) {
			requestController.setTimeThreshold(timeThreshold);
	}
	
	@Override
	public void clear() {
		dataHolder.clear();
	}
	
	@Override
	public UserProfile getUser() {
		return user;
	}

	@Override
	public ToolID getToolID() {
		return toolID;
	}

	/**
	 * Empty data is not enriched or stored; the holder is cleared either way once the try block
	 * completes.
	 */
	@Override
	public void save() {
		try {
			logger.trace(dataHolder.entrySet());
			logger.trace(dataHolder.get("event"));
			if(!dataHolder.isEmpty()) {
	            //enrich data
	            addInitialUserSystemInformation();
				dataHolder.save();
				logger.trace("saved");
			} else {
				logger.trace("Empty dataHolder");
			}
			// Not reached when an exception is thrown, so data that failed to save stays in
			// dataHolder.
			this.clear();
		} catch(final NullPointerException e){
			// On hosts whose OS bean name contains a virtual machine marker, failures are logged
			// as info rather than errors.
			if (machineType.contains("Virtual") || machineType.contains("VMware") || machineType.contains("VirtualBox")) {
				logger.info("The Analytics service is not allowed in this mode: " + machineType);
			}
			else {
				logger.error("NullPointerException caught while saving in the analytics library");
				logger.debug("Stack trace", e);
			}
		}catch (final Exception e) {
			if (machineType.contains("Virtual") || machineType.contains("VMware") || machineType.contains("VirtualBox")) {
				logger.info("The Analytics service is not allowed in this mode: " + machineType);
			} else {
				logger.error("Exception caught while saving in the analytics library " + e.getMessage());
				logger.debug("Stack trace", e);
			}
		}
	}
	
	/**
	 * Fills the given holder with system and user fields; each call reads memory again and
	 * overwrites the jvmRamAmount bucket.
	 */
	private void addRequiredData(DataHolder dataHolder) {
		this.registerRequiredData("java version", SYSTEM_JAVA_VERSION, dataHolder);
        this.registerRequiredData("os", SYSTEM_OS_NAME, dataHolder);
        this.registerRequiredData("os version", SYSTEM_OS_VERSION, dataHolder);
        this.registerRequiredData("os locale", SYSTEM_OS_LOCALE, dataHolder);
        this.registerRequiredData("VisitorID", this.getUser().getId(), dataHolder);
        this.registerRequiredData("VisitorID_Date", this.getUser().getIdDate(), dataHolder);
        this.registerRequiredData("CubeAnalyticsAPI_version", Integer.toString(ANALYTICS_VERSION), dataHolder);
        this.registerRequiredData("ValidationMode", Integer.toString(getValidationModeValue()), dataHolder);
        this.registerRequiredData("tool version", this.toolVersion, dataHolder);
        this.registerRequiredData("ST_User", String.valueOf(isSTUser), dataHolder);
        // Screen size and DPI are added only when a display is available.
        if (!GraphicsEnvironment.isHeadless()){
			Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
			double screenHeight = screenSize.getHeight();
			double screenWidth = screenSize.getWidth();
			logger.trace(String.valueOf(screenHeight) + " " + String.valueOf(screenWidth));
			int height = (int) screenHeight;
			int width = (int) screenWidth;
			this.registerRequiredData("DisplayResolution", String.valueOf(width) + "x" + String.valueOf(height), dataHolder);
			this.registerRequiredData("screen resolution dpi", String.valueOf(Toolkit.getDefaultToolkit().getScreenResolution()), dataHolder);
		}		
		this.registerRequiredData("Cube_PC_Ram_Amount", String.valueOf(pcRamAmount), dataHolder);
		// Uses maximum heap, e.g. 4096 MB gives bucket 4.
		long maxMemory = Runtime.getRuntime().maxMemory();
		long jvmRamAmount = maxMemory / (1024*1024);
		this.setJvmRamAmount((int)jvmRamAmount);
		this.registerRequiredData("Cube_JVM_Ram_Amount", String.valueOf(this.jvmRamAmount), dataHolder);        
		long memorySize = getMemorySize();
		long ratio = -1;
		// The ratio is a percentage of raw megabytes, e.g. a 4096 MB heap on 16384 MB of RAM gives
		// 409600 / 16384 = 25; it stays -1 when RAM is unknown.
		if(memorySize != -1 ){
			long pcRamAmount = memorySize / (1024 * 1024);
			logger.trace(pcRamAmount + " " + jvmRamAmount);
			ratio = (jvmRamAmount*100) / pcRamAmount;
			logger.trace("RATIO: " + ratio);
		}
		this.registerRequiredData("Cube_JVM_Ram_ratio_with_PC_Ram", String.valueOf(ratio), dataHolder);
	}
	
	/**
	 * Adds the required data to the shared holder, then the user-home format flag when it is
	 * non-null, then the execution mode.
	 */
	private void addInitialUserSystemInformation() {
		addRequiredData(this.dataHolder);
        String userHomeSpecialCharUsage = getUserHomeSpecialCharUsage();
		if (userHomeSpecialCharUsage != null) {
			this.registerData("Cube_usernameFormat", userHomeSpecialCharUsage);
		}

		checkExecutionModeNeeded();

	}
	
	/**
	 * Only the two CubeMX tool ids get an ExecutionMode value, Plugin when hosted and Standalone
	 * otherwise.
	 */
	private void checkExecutionModeNeeded() {
		ToolID toolIDForPublication = this.getToolID();
		if(toolIDForPublication == ToolID.STM32CUBEMX_PLUGIN || toolIDForPublication == ToolID.STM32CUBEMX) {
			if(this.isHosted()) {
				this.registerData("ExecutionMode", "Plugin");
			}
			else {
				this.registerData("ExecutionMode", "Standalone");
			}
		}

	}
	
	/**
	 * Hosted instances cannot change their own state; standalone enabling also fetches
	 * configuration unless running under the test version string.
	 */
	@Override
	public void enable() {
		if(this.isHosted) {
			logger.trace("ENABLE CANNOT BE DONE IN HOSTED MODE!!!");
		}
		else {
			logger.trace("Analytics service enabled in the User Preferences Menu");
			this.localSettings.setEnable(this.toolID, this.toolVersion, AnalyticsState.ENABLED);
			if("0.01_test".equalsIgnoreCase(toolVersion)){
				logger.trace("No need to get settings while running tests");
			}
			else{
				this.checkAnalyticsUpdater();
			}	
		}
	}

	/**
	 * Hosted instances only log; standalone ones store DISABLED for this tool id and version.
	 */
	@Override
	public void disable() {
		if(this.isHosted) {
			logger.trace("DISABLE CANNOT BE DONE IN HOSTED MODE!!!");
		}
		else {
			this.localSettings.setEnable(this.toolID, this.toolVersion, AnalyticsState.DISABLED);
		}
	}


	/**
	 * Hosted state is read from the host's settings entry rather than the tool's.
	 */
	@Override
	public AnalyticsState getActivationState() {
		if(this.isHosted) {
			logger.trace("Check for state of: " + ToolID.STM32CUBEIDE + this.hostVersion);
			return this.localSettings.getState(ToolID.STM32CUBEIDE, this.hostVersion);
		}
		else {
			return this.localSettings.getState(this.toolID, this.toolVersion);
		}
	}

	@Override
	public String getToolVersion() {
		return this.toolVersion;
	}

	/**
	 * Package-private access to the live holder; changes through it affect the next save.
	 */
	DataHolder getDataHolder() {
		return dataHolder;
	}
	
	private static final String ST_INTRANET_UPDATER_SERVER = "updater.intranet.example";
	
	/**
	 * Treats the user as internal when the canonical local hostname contains the intranet suffix;
	 * lookup failures give false.
	 */
	private boolean checkSTUser() {
		boolean result = false;
		try {
			String hostname = InetAddress.getLocalHost().getCanonicalHostName();
			result = hostname.toLowerCase().contains(".intranet.example");
		} catch (UnknownHostException e) {
				if (logger.isDebugEnabled()) {
					logger.debug("UnknownHostException: could not check the user is st or not!");
				}
		}catch (final Exception e) {
			if (logger.isDebugEnabled()) {
				logger.debug("Exception caught (could not check the user is st or not!) " + e.getMessage());
			}
		}
		
		return result;
	}
	
	/**
	 * True only if the updater host resolves and answers within 1000 ms; any listed failure leaves
	 * false.
	 */
	private boolean canRunInFullMode() {
		boolean canRun = false;
		try {
			
			InetAddress inetadd = InetAddress.getByName(ST_INTRANET_UPDATER_SERVER);
			
			if( inetadd.isReachable(1000)){              
				canRun = true;
			}
			else{
				canRun = false;
			}
		} catch(UnknownHostException ex) {
			if (logger.isDebugEnabled()) {
				logger.debug("The ST intranet updater server is unknown: " + ST_INTRANET_UPDATER_SERVER);
			}
		} catch(IOException ex) {
			if (logger.isDebugEnabled()) {
				logger.debug("The ST intranet updater server is unreachable");
			}
		} catch(SecurityException ex) {
			if (logger.isDebugEnabled()) {
				logger.debug("SecurityException faced!!!");
			}
		}
		return canRun;
	}
	
	
	/**
	 * Names returned as strings by getUserHomeSpecialCharUsage.
	 */
	private enum UserHomeSpecialCharEnum {
		BLANK_CHAR_USAGE, SPECIAL_CHAR_USAGE, BLANK_AND_SPECIAL_CHAR_USAGE
	}
	
	/**
	 * Checks only the last path element of the user home; a space counts as blank, and any
	 * character outside letters, digits, space, underscore, dot and hyphen counts as special.
	 */
	public static String getUserHomeSpecialCharUsage() {
		boolean isUserHomeIncludeBlankChar = false;
		boolean isUserHomeIncludeSpecialChar = false;
		String userHome = SYSTEM_USER_HOME;
		logger.trace(SYSTEM_USER_HOME);
		if (userHome != null && new File(userHome).getName().contains(" ")) {
			isUserHomeIncludeBlankChar = true;
		}
		if (userHome != null && !new File(userHome).getName().matches("[ A-Za-z0-9_.-]+")) {
			isUserHomeIncludeSpecialChar = true;
		}
		logger.trace(isUserHomeIncludeBlankChar + " " + isUserHomeIncludeSpecialChar);
		// A home named "my user" gives BLANK_CHAR_USAGE, since space passes the pattern; one with
		// an accented letter gives SPECIAL_CHAR_USAGE; null means neither was found.
		if (isUserHomeIncludeBlankChar && isUserHomeIncludeSpecialChar) {
			return UserHomeSpecialCharEnum.BLANK_AND_SPECIAL_CHAR_USAGE.toString();
		}else if (isUserHomeIncludeBlankChar) {
			return UserHomeSpecialCharEnum.BLANK_CHAR_USAGE.toString();
		}else if (isUserHomeIncludeSpecialChar) {
			return UserHomeSpecialCharEnum.SPECIAL_CHAR_USAGE.toString();
		}else {
			logger.trace("USER HOME FOUND WITHOUT SPECIAL CHARACTERS!");
		}
		return null;
	}

	/**
	 * Removes five per-tool, per-version keys; the isEnable and selfUpdate keys are left in place.
	 */
	@Override
	public void cleanPreferences() {
		Preferences preferences = Preferences.userNodeForPackage(com.st.library.analyticscore.AnalyticsContext.class );
		try {
			String keyToRemove;
			keyToRemove = "isServerEnable" + this.toolID.name() + this.toolVersion;
			preferences.remove(keyToRemove);
			logger.trace(keyToRemove + " removed!");
			keyToRemove = "MAXIMUM_REQUEST_SAVED" + this.toolID.name() + this.toolVersion;
			preferences.remove(keyToRemove);
			logger.trace(keyToRemove + " removed!");
			keyToRemove = "numberOfDifferencesThreshold" + this.toolID.name() + this.toolVersion;
			preferences.remove(keyToRemove);
			logger.trace(keyToRemove + " removed!");
			keyToRemove = "timeThreshold" + this.toolID.name() + this.toolVersion;
			preferences.remove(keyToRemove);
			logger.trace(keyToRemove + " removed!");
			keyToRemove = "eventSliceSize" + this.toolID.name() + this.toolVersion;
			preferences.remove(keyToRemove);
			logger.trace(keyToRemove + " removed!");
		} catch (final Exception e) {
			logger.debug("Issue caught: " + e.getMessage());
		} 
	}


}
