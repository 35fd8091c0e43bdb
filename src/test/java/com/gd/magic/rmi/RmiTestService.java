/*
 * describe joins its three arguments, giving for example ab*2! for ab, 2 and true, and fail always
 * throws a MagicException carrying its message.
 */
package com.gd.magic.rmi;

import com.gd.magic.MagicException;
import com.gd.magic.Service;

/**
 * The service JsonRmiTest calls over JSON RMI.
 */
public class RmiTestService implements Service
{
	public String describe(String name, int count, boolean flag)
	{
		return name + "*" + count + (flag ? "!" : "?");
	}

	public int fail(String message)
	{
		throw new MagicException(message);
	}
}
