/*
 * Calls recordProfile through the service proxy and checks, by counting all ProfileLog rows before
 * and after, that exactly one row was added; profileHibernate is then only expected to return
 * without an exception.
 */
package com.gd.magic.profile;

import static org.junit.Assert.*;

import com.gd.magic.MagicFactory;
import com.gd.magic.TestServer;
import com.gd.magic.ejb3.EjbService;

import org.junit.Test;

public class ProfileServiceTest
{
	@Test
	public void recordProfile()
	{
		TestServer.start();
		EjbService ejb = MagicFactory.getProxy(EjbService.class);
		int before = ejb.findAll(ProfileLog.class).size();
		MagicFactory.getProxy(ProfileService.class).recordProfile();
		assertEquals(before + 1, ejb.findAll(ProfileLog.class).size());
		MagicFactory.getProxy(ProfileService.class).profileHibernate();
	}
}
