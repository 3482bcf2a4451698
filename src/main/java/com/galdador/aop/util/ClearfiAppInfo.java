package com.galdador.aop.util;

import java.io.Serializable;

public class ClearfiAppInfo implements Serializable {

  /**
   * A fixed serialVersionUID keeps earlier serialized instances readable after compatible field
   * changes.
   */
  private static final long serialVersionUID = 4267892953018733755L;

  // Short application name to Display
  public String appName;

  // Application Guid
  public String appGuid;

  // Application package name
  public String appPackage;

  // Versions info
  public String versionName;
}
