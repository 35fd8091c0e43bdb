package com.gd.magic;

/**
 * A service that is told when it is created and when the server shuts down.
 */
public interface ServiceLifecyle
{
	public void onCreate();

	public void onShutdown();
}
