package com.gd.magic;

/**
 * Where the application's files lie.
 */
public interface AppContext
{
	/**
	 * The absolute path of a path relative to the application's home.
	 */
	public String getRealPath(String path);
}
