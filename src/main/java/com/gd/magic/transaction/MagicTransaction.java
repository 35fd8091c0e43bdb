/*
 * Transaction that keeps its participating MagicXAResource objects by name and drives each in
 * turn, always passing a null Xid. Resources are started when enlisted and again by begin(), ended
 * by close(), then committed in one phase or rolled back. Start, end and rollback failures are
 * only logged, while a commit failure stops the loop and is rethrown. The rollback-only flag is
 * only stored here and read through the manager.
 */
package com.gd.magic.transaction;

import java.util.HashMap;
import java.util.Map;

import javax.transaction.HeuristicMixedException;
import javax.transaction.HeuristicRollbackException;
import javax.transaction.RollbackException;
import javax.transaction.Status;
import javax.transaction.Synchronization;
import javax.transaction.SystemException;
import javax.transaction.Transaction;
import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;

import org.apache.log4j.Logger;

/**
 * 事务对象，按名称维护参与事务的MagicXAResource
 */
public class MagicTransaction implements Transaction
{
	static Logger logger = Logger.getLogger(MagicTransaction.class);

	/**
	 * Keyed by resource name, so enlisting a second resource with the same name replaces the
	 * first.
	 */
	Map<String, MagicXAResource> resources = new HashMap<String, MagicXAResource>(1);

	boolean rollbackOnly = false;

	public MagicTransaction()
	{
	}

	void begin() throws IllegalStateException, SystemException
	{
		for (XAResource resource : resources.values())
		{
			try
			{
				// Failures are logged and the loop goes on, so one failing resource does not keep
				// the others from starting.
				resource.start(null, 1);
			}
			catch (Exception e)
			{
				logger.error("begin failed", e);
			}
		}
	}

	void close() throws IllegalStateException, SystemException
	{
		for (XAResource resource : resources.values())
		{
			try
			{
				resource.end(null, 1);
			}
			catch (Exception e)
			{
				logger.error("begin failed", e);
			}
		}
	}

	public void commit() throws RollbackException, HeuristicMixedException, HeuristicRollbackException, SecurityException, IllegalStateException,
			SystemException
	{
		for (XAResource resource : resources.values())
		{
			try
			{
				// One-phase commit with no prepare step. A resource that fails with XAException is
				// logged and the failure is thrown as SystemException, so the rest do not commit and
				// the caller rolls back.
				resource.commit(null, true);
			}
			catch (XAException e)
			{
				logger.error("commit failed", e);
				throw (SystemException) new SystemException("commit failed").initCause(e);
			}
		}
	}

	public boolean delistResource(XAResource res, int flag) throws IllegalStateException, SystemException
	{
		// Other XAResource types are ignored, and the method still returns true.
		if (res instanceof MagicXAResource)
		{
			resources.remove(((MagicXAResource) res).getName());
		}
		return true;
	}

	public boolean enlistResource(XAResource res) throws RollbackException, IllegalStateException, SystemException
	{
		if (!(res instanceof MagicXAResource))
		{
			throw new SystemException("only support MagicXAResource");
		}
		try
		{
			// The resource is started at once, before it is stored; if it fails to start, this is
			// logged and the resource is still registered.
			res.start(null, 1);
		}
		catch (XAException e)
		{
			logger.error("begin failed", e);
		}

		MagicXAResource mRes = (MagicXAResource) res;
		resources.put(mRes.getName(), mRes);
		return true;
	}

	public MagicXAResource getResource(String name)
	{
		return resources.get(name);
	}

	public int getStatus() throws SystemException
	{
		// Always reports active; the status is not tracked.
		return Status.STATUS_ACTIVE;
	}

	boolean isRollbackOnly()
	{
		return rollbackOnly;
	}

	public void registerSynchronization(Synchronization sync) throws RollbackException, IllegalStateException, SystemException
	{
	}

	public void rollback() throws IllegalStateException, SystemException
	{
		for (XAResource resource : resources.values())
		{
			try
			{
				resource.rollback(null);
			}
			catch (XAException e)
			{
				logger.error("rollback failed", e);
			}
		}
	}

	public void setRollbackOnly() throws IllegalStateException, SystemException
	{
		this.rollbackOnly = true;
	}
}
