/*
 * Unchecked, so callers need not declare it; it carries only a message.
 */
package com.gd.magic;

/**
 * 查询没有得到需要的结果
 */
public class NoResultException extends MagicException
{
	public NoResultException(String message)
	{
		super(message);
	}
}
