package com.gd.magic.session;

import com.gd.magic.Service;

/**
 * Creates, finds and removes login sessions by their id.
 */
public interface SessionService extends Service
{
  public MagicSession createSession( Long userId );

  public MagicSession createSession( Long userId, int userType );

  /**
   * Null for a null, unknown or expired id.
   */
  public MagicSession getSession( String sessionId );

  public void removeSession( String sessionId );

  /**
   * Writes access times to the store and drops expired sessions.
   */
  public void syncStatus();

  /**
   * This is the class name of DbSessionService, offered as the default implementation.
   */
  public final static String defImpl = DbSessionService.class.getName();
}
