package com.gd.magic.kernel;

import com.gd.magic.Service;

/**
 * The bootstrap action of the test configuration.
 */
public class BootMarkService implements Service
{
	public static boolean ran;

	public void mark()
	{
		ran = true;
		System.out.println("bootstrap ran");
	}
}
