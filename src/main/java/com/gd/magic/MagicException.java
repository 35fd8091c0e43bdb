/*
 * Unchecked wrapper that the framework throws for configuration, database, schema and cipher
 * failures, with an optional message and cause.
 */
package com.gd.magic;

/**
 * Unchecked exception thrown throughout the framework.
 */
public class MagicException extends RuntimeException
{
	public MagicException()
	{
	}

	public MagicException(String message)
	{
		super(message);
	}

	public MagicException(Throwable cause)
	{
		super(cause);
	}

	public MagicException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
