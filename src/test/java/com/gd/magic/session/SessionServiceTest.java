/*
 * Creates a session and evicts it from DbSessionService's cache to force a read from the database,
 * then checks the stored user id and type. It also shows that removal is visible once the cached
 * copy is gone as well, and that a null id gives null.
 */
package com.gd.magic.session;

import static org.junit.Assert.*;

import com.gd.magic.MagicFactory;
import com.gd.magic.TestServer;

import org.junit.Test;

public class SessionServiceTest
{
	@Test
	public void createFindRemove()
	{
		TestServer.start();
		SessionService service = MagicFactory.getService(SessionService.class);
		MagicSession sess = service.createSession(5L, 2);
		assertSame(sess, service.getSession(sess.getId()));
		// out of the cache it is read back from the database
		((DbSessionService) service).sessionCache.remove(sess.getId());
		MagicSession stored = service.getSession(sess.getId());
		assertEquals(Long.valueOf(5), stored.getUserId());
		assertEquals(Integer.valueOf(2), stored.getUserType());
		service.syncStatus();
		assertNotNull(service.getSession(sess.getId()));
		service.removeSession(sess.getId());
		((DbSessionService) service).sessionCache.remove(sess.getId());
		assertNull(service.getSession(sess.getId()));
		assertNull(service.getSession(null));
	}
}
