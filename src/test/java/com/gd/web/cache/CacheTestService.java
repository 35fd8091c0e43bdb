package com.gd.web.cache;

import com.gd.magic.Service;
import com.gd.magic.session.MagicSession;

/**
 * A web-callable method whose result DiskCacheService keeps until a session entity changes.
 */
public class CacheTestService implements Service
{
	@MethodCache(secondsToLive = 600, autoUpdates = @CacheUpdate(entity = MagicSession.class))
	public String hello()
	{
		return "hello";
	}

	@MethodCache(autoUpdates = @CacheUpdate(entity = MagicSession.class, field = "userId", value = "p[0]"))
	public String user(Long userId)
	{
		return "user " + userId;
	}
}
