/*
 * Keeps user sessions in an Ehcache cache named "session" and mirrors them to the database through
 * the EjbService proxy. getSession tries the cache first, then loads the row and re-caches it
 * unless it has outlived the cache's time-to-live. syncStatus writes cached access times back and
 * deletes expired rows. onCreate must run first, since sessionCache is null until then.
 */
package com.gd.magic.session;

import com.gd.magic.MagicFactory;
import com.gd.magic.MagicHelper;
import com.gd.magic.ServiceLifecyle;
import com.gd.magic.ejb3.EjbService;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import net.sf.ehcache.Cache;
import net.sf.ehcache.CacheManager;
import net.sf.ehcache.Element;

import org.apache.log4j.Logger;

public class DbSessionService implements SessionService,ServiceLifecyle
{
  private static final SecureRandom RANDOM = new SecureRandom();
  Logger             logger       = Logger.getLogger( DbSessionService.class );
  MagicHelper        helper       = MagicFactory.getHelper();
  CacheManager       cacheManager = new CacheManager();
  EjbService         ejbProxy     = MagicFactory.getProxy( EjbService.class );
  private static final String SESSION_CACHE="session";
  Cache sessionCache = null;
  public MagicSession createSession( Long userId )
  {
    // Callers that give no user type get type 0.
    return createSession( userId, 0 );
  }

  public MagicSession createSession( Long userId, int userType )
  {
    String ip = helper.getLoginIP();
    MagicSession sess = new MagicSession();
    // The id is the current milliseconds, a hyphen, and a random value below 2^128 in base 36 (at
    // most 25 characters), so ids run up to 39 characters.
    sess.setId( "" + System.currentTimeMillis() + "-" + new BigInteger( 128, RANDOM ).toString( 36 ) );
    sess.setIpAddress( ip );
    sess.setUserId( userId );
    sess.setUserType( userType );
    sess.setRegisterTime( new Date() );
    addToCache(sess);
    ejbProxy.persist( sess );
    return sess;
  }

  public MagicSession getSession( String sessionId )
  {
    if ( sessionId == null )
      return null;
    Element ele = sessionCache.get(sessionId);
    if(ele==null)
    {
      MagicSession sess = ejbProxy.load( MagicSession.class, sessionId );
      if ( sess == null )
        return null;
      // Time-to-live is in seconds and elapsed time in milliseconds. With a 1800 s limit, a row
      // last used 2,000,000 ms ago exceeds 1,800,000 and is deleted.
      if(sessionCache.getCacheConfiguration().getTimeToLiveSeconds()*1000L<=System.currentTimeMillis()-sess.getLastAccess().getTime())
      {
        removeSession(sessionId);
        return null;
      }
      ele = addToCache(sess);
    }
    return ele==null?null:(MagicSession)ele.getObjectValue();
  }
  private Element addToCache( MagicSession sess )
  {
    Element ele = new Element( sess.getId(), sess );
    sessionCache.put(ele);
    // Reading the entry back after put registers an access, so the next line copies a current
    // access time.
    sessionCache.get(sess.getId());
    sess.setLastAccess( new Date(ele.getLastAccessTime()) );
    return ele;
  }
  public void onCreate()
  {
    sessionCache = cacheManager.getCache( SESSION_CACHE );
    if(sessionCache==null)
    {
      cacheManager.addCache( SESSION_CACHE );
      sessionCache = cacheManager.getCache( SESSION_CACHE );
    }
  }
  public void onShutdown()
  {

  }
  public void removeSession( String sessionId )
  {
    sessionCache.remove(sessionId);
    ejbProxy.execute("delete from "+MagicSession.class.getName()+" as o where o.id = ?", new Object[]{ sessionId });
  }
  public void syncStatus()
  {
    // The keys are copied first so that removals inside the loop cannot disturb the iteration.
    List l = new ArrayList(sessionCache.getKeys());
    String key = null;
    Element ele = null;
    long count = 0;
    for(int i=0;i<l.size();i++)
    {
      try
      {
        key = (String)l.get(i);
        // getQuiet does not count as an access, so syncing does not refresh a session.
        ele = sessionCache.getQuiet(key);
        if(ele!=null)
        {
           MagicSession sess = (MagicSession)ele.getObjectValue();
           if(ele.getLastAccessTime()!=sess.getLastAccess().getTime())
           {
             sess.setLastAccess(new Date(ele.getLastAccessTime()));
             ejbProxy.merge( sess );
             count++;
           }
        }else
        {
          sessionCache.remove(key);
        }
      }catch(Exception e)
      {
        // A failing key is logged and the loop continues with the next one.
        logger.warn("更新session访问时间出错",e);
      }
    }
    if(count>0)
      logger.debug("update "+count+" updated sessions");
    Calendar cal = Calendar.getInstance();
    // The cutoff is now minus the time-to-live; rows with no lastAccess or an older one are
    // deleted.
    cal.add(Calendar.MILLISECOND,-1*(int)sessionCache.getCacheConfiguration().getTimeToLiveSeconds()*1000);
    int delCount = ejbProxy.execute( "delete from "+MagicSession.class.getName()+" as o where o.lastAccess is null or o.lastAccess < ?", new Object[]{ cal.getTime() });
    if(delCount>0)
      logger.debug("delete "+delCount+" expired sessions");
  }
}
