package com.st.library.requestcontroller;

/**
 * Intervals at which the server is called.
 */
public enum TimeThreshold {
  MONTHLY, WEEKLY, DAILY, INSTANT
}
