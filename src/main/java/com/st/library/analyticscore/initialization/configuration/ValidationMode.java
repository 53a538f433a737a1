/*
 * The validation modes a tool can set, from log file only to production.
 */
package com.st.library.analyticscore.initialization.configuration;

public enum ValidationMode {
  LogFile, TestServer, TestServerAndLogFile, Production, ProductionLogFile, ProductionAndLogFile
}
