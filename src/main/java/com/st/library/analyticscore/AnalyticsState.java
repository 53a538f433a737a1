/*
 * The three activation states that getActivationState can return, including asking again later.
 */
package com.st.library.analyticscore;

public enum AnalyticsState {
	ENABLED, DISABLED, ASK_ME_AGAIN
}
