/*
 * Holds one portal's settings as plain strings: its identifier, title, name, terminal type,
 * default app, portal type, an auth string and a note. PortalFactory builds each instance from a
 * portal_base row, caches it by portalId, and filters cached instances by terminal type and portal
 * type. Every field is a String and no setter checks its argument, so any field may be null or
 * empty.
 */
package com.drariria.workbench.portal;

import java.io.Serializable;

public class Portal
  implements Serializable
{
  private static final long serialVersionUID = 1L;
  private String portalId;
  private String portalTitle;
  private String portalName;
  private String terminalType;
  private String defaultApp;
  private String portalType;
  private String authString;
  private String note;

  /**
   * Takes the values in the order PortalFactory reads them from portal_base, minus the is_valid
   * column, which Portal does not keep; nothing is trimmed or converted.
   */
  public Portal(String portalId, String portalTitle, String portalName, String terminalType, String defaultApp, String portalType, String authString, String note)
  {
    this.portalId = portalId;
    this.portalTitle = portalTitle;
    this.portalName = portalName;
    this.terminalType = terminalType;
    this.defaultApp = defaultApp;
    this.portalType = portalType;
    this.authString = authString;
    this.note = note;
  }

  public String getPortalId()
  {
    return this.portalId;
  }

  /**
   * Changing portalId does not re-key the PortalFactory cache entry, which stays under the id read
   * at load time.
   */
  public void setPortalId(String portalId)
  {
    this.portalId = portalId;
  }

  public String getPortalTitle()
  {
    return this.portalTitle;
  }

  public void setPortalTitle(String portalTitle)
  {
    this.portalTitle = portalTitle;
  }

  public String getPortalName()
  {
    return this.portalName;
  }

  public void setPortalName(String portalName)
  {
    this.portalName = portalName;
  }

  public String getTerminalType()
  {
    return this.terminalType;
  }

  public void setTerminalType(String terminalType)
  {
    this.terminalType = terminalType;
  }

  public String getDefaultApp()
  {
    return this.defaultApp;
  }

  public void setDefaultApp(String defaultApp)
  {
    this.defaultApp = defaultApp;
  }

  public String getPortalType()
  {
    return this.portalType;
  }

  public void setPortalType(String portalType)
  {
    this.portalType = portalType;
  }

  public String getAuthString()
  {
    return this.authString;
  }

  public void setAuthString(String authString)
  {
    this.authString = authString;
  }

  public String getNote()
  {
    return this.note;
  }

  public void setNote(String note)
  {
    this.note = note;
  }
}
