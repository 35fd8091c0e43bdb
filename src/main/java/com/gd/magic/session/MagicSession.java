/*
 * Entity holding one login session: its string id, the user id and type, the client IP,
 * registration and last-access times, and a free-form attribute map. DbSessionService fills these
 * fields, caches the object and persists it.
 */
package com.gd.magic.session;

import com.gd.magic.Entity;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class MagicSession extends Entity
{
  /**
   * The id is assigned by the caller rather than generated; createSession builds it before
   * persisting.
   */
  public static final String idStrategy = "assigned";
  /** createSession ids run to about 40 characters, past the default id column of 32 */
  public static final Integer idLength = 64;
  protected String    id;
  protected Date      lastAccess;
  protected Date      registerTime;
  protected String    ipAddress;
  protected Long      userId;
  protected Integer   userType;

  /**
   * setAttribute replaces any earlier value for a key; getAttribute returns null both for absent
   * keys and for keys stored with null.
   */
  Map<String, Object> properties = new HashMap<String, Object>();

  @Override
  public String getId()
  {
    return id;
  }

  public String getIpAddress()
  {
    return ipAddress;
  }

  public Date getLastAccess()
  {
    return lastAccess;
  }

  public Object getAttribute( String key )
  {
    return properties.get( key );
  }

  public void setAttribute( String key, Object value )
  {
    properties.put( key, value );
  }

  public Date getRegisterTime()
  {
    return registerTime;
  }

  public Long getUserId()
  {
    return userId;
  }

  public void setId( String sessionId )
  {
    this.id = sessionId;
  }

  public void setIpAddress( String ipAddress )
  {
    this.ipAddress = ipAddress;
  }

  public void setLastAccess( Date lastAccess )
  {
    this.lastAccess = lastAccess;
  }

  public void setRegisterTime( Date registerTime )
  {
    this.registerTime = registerTime;
  }

  public void setUserId( Long userId )
  {
    this.userId = userId;
  }

  public Integer getUserType()
  {
    return userType;
  }

  public void setUserType( Integer userType )
  {
    this.userType = userType;
  }
}
