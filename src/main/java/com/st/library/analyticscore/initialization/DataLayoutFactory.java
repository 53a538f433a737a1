/*
 * Picks the report layout for a data format. The three production formats get an AdobeLayout built
 * with the production report suite id; every other format gets the no-argument AdobeLayout. A null
 * format throws NullPointerException at the switch.
 */
package com.st.library.analyticscore.initialization;

import com.st.library.layout.AdobeLayout;
import com.st.library.layout.DataFormat;
import com.st.library.layout.IDataLayout;
import com.st.library.utils.serverdata.Utilities;

public class DataLayoutFactory {

  private final DataFormat format;

  public DataLayoutFactory(DataFormat format) {
    this.format = format;
  }

  public IDataLayout getDataLayout() {
    switch (format) {
      case PRODUCTION_ADOBE:
      case PRODUCTION_LOG:
      case PRODUCTION_AND_LOG_ADOBE:
        return new AdobeLayout(Utilities.getProductionReportSuiteId());
      default:
        return new AdobeLayout();
    }
  }

}
