/*
 * Holds one configuration as boxed fields that XStream fills from XML, either from a local file or
 * from a server file. Any field may be null, meaning not set; ConfigurationParser applies only the
 * non-null ones, so an empty holder changes nothing. Getters other than getEnabled are
 * package-private, so only this package reads them, while the setters are public.
 */
package com.st.library.analyticscore.initialization.configuration;

import com.st.library.requestcontroller.TimeThreshold;

public class ConfigurationHolder {

  private Integer maxRequest;
  /**
   * Not range-checked here; ConfigurationParser raises a value of zero or less to 1, while the
   * other numbers are passed through unchanged.
   */
  private Integer maxDifference;
  private TimeThreshold reportFrequency;
  private Boolean serverEnabled;
  private Boolean enabled;
  private ValidationMode validationMode;
  private Integer eventSliceSize;

  Integer getMaxRequest() {
    return maxRequest;
  }

  public void setMaxRequest(Integer maxRequest) {
    this.maxRequest = maxRequest;
  }

  Integer getMaxDifference() {
    return maxDifference;
  }

  public void setMaxDifference(Integer maxDifference) {
    this.maxDifference = maxDifference;
  }

  TimeThreshold getReportFrequency() {
    return reportFrequency;
  }

  public void setReportFrequency(TimeThreshold reportFrequency) {
    this.reportFrequency = reportFrequency;
  }

  Boolean getServerEnabled() {
    return serverEnabled;
  }

  public void setServerEnabled(Boolean serverEnabled) {
    this.serverEnabled = serverEnabled;
  }

  public Boolean getEnabled() {
    return enabled;
  }

  public void setEnabled(Boolean enabled) {
    this.enabled = enabled;
  }

  ValidationMode getValidationMode() {
    return validationMode;
  }

  public void setValidationMode(ValidationMode validationMode) {
    this.validationMode = validationMode;
  }

  Integer getEventSliceSize() {
    return eventSliceSize;
  }

  public void setEventSliceSize(Integer eventSliceSize) {
    this.eventSliceSize = eventSliceSize;
  }

  /**
   * Used when server holders are written to trace logs.
   */
  @Override
  public String toString() {
    return "ConfigurationHolder{"
            + "maxRequest=" + maxRequest
            + ", maxDifference=" + maxDifference
            + ", reportFrequency=" + reportFrequency
            + ", serverEnabled=" + serverEnabled
            + ", enabled=" + enabled
            + ", validationMode=" + validationMode
            + ", eventSliceSize=" + eventSliceSize
            + '}';
  }

}
