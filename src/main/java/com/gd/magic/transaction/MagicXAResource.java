/*
 * Adds a getName method to XAResource and declares nothing else.
 */
package com.gd.magic.transaction;

import javax.transaction.xa.XAResource;

/**
 * 可参与MagicTransaction的资源，事务中按名称只保留一个
 */
public interface MagicXAResource extends XAResource
{
	String getName();
}
