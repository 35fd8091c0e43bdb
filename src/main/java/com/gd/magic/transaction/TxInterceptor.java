/*
 * Wraps each service call in its own transaction context and reruns it after an optimistic-lock
 * conflict. Each pass pushes a context, invokes the target, then commits or rolls back any
 * transaction the call opened. On an exception it rolls back, unwraps and translates the
 * exception, and reruns the call if it is a StaleObjectStateException on an Entity. The finally
 * block closes the transaction, runs after-commit callbacks, pops the context and logs calls that
 * take longer than a minute.
 */
package com.gd.magic.transaction;

import com.gd.magic.Entity;
import com.gd.magic.MagicException;
import com.gd.magic.MagicFactory;
import com.gd.magic.Request;
import com.gd.magic.ejb3.AfterCommit;
import com.gd.magic.ejb3.EjbFactory;
import com.gd.magic.ejb3.EjbXAResource;
import com.gd.magic.ejb3.StaleDataException;
import com.gd.magic.kernel.ServiceInterceptor;
import com.gd.magic.util.ExceptionUtil;
import com.gd.web.MagicWebHelper;
import com.gd.web.dwr.DWRService;

import java.lang.reflect.Method;
import java.util.List;

import net.sf.cglib.proxy.MethodProxy;

import org.apache.log4j.Logger;
import org.hibernate.StaleObjectStateException;

/**
 * 为每次调用建立事务上下文，乐观锁冲突时重做事务
 */
public class TxInterceptor extends ServiceInterceptor
{
	static Logger logger = Logger.getLogger(TxInterceptor.class);

	MagicTransactionManager tm = (MagicTransactionManager) MagicFactory.getService(TxService.class).getTransactionManager();

	public Object intercept(Method method, Object[] args, MethodProxy proxy) throws Throwable
	{
		if (target == null)
		{
			throw new MagicException(method.getName() + "没有指定target");
		}

		// lastVersion and lastSose remember the previous conflict, so a repeat on the same entity
		// at an unchanged version stops the retries.
		int lastVersion = -1;
		StaleObjectStateException lastSose = null;
		int tryTimes = 0;
		while (true)
		{
			tryTimes += 1;
			boolean success = false;
			long begin = System.currentTimeMillis();
			try
			{
				tm.addContext();
				// A transaction exists after this only if the target asked the manager for one
				// through getTransaction.
				Object r = method.invoke(target, args);
				if (tm.existTx())
				{
					if (!tm.isRollbackOnly())
					{
						tm.commit();
						success = true;
					}
					else
					{
						tm.rollback();
					}
				}
				return r;
			}
			catch (Throwable t)
			{
				if (tm.existTx())
				{
					try
					{
						tm.rollback();
					}
					catch (Exception e)
					{
					}
				}

				Throwable t1 = ExceptionUtil.trimInvocationException(t);
				t1 = EjbXAResource.translateException(t1);

				if (t1 instanceof StaleObjectStateException)
				{
					StaleObjectStateException sose = (StaleObjectStateException) t1;
					Class c;
					String s = sose.getEntityName();
					// Keeps only the simple class name for the EjbFactory lookup, e.g. a.b.Order
					// becomes Order.
					s = s.substring(s.lastIndexOf(".") + 1);
					c = EjbFactory.getClassBySimpleName(s);
					if (c != null && Entity.class.isAssignableFrom(c))
					{
						Entity staleEntity = (Entity) EjbFactory.load(c, sose.getIdentifier());
						// The same entity and id still at the version of the last conflict would
						// fail the same way on a rerun, so it gives up.
						if (lastSose != null && staleEntity != null && sose.getEntityName().equals(lastSose.getEntityName())
								&& sose.getIdentifier().equals(lastSose.getIdentifier()) && staleEntity.getVersion() == lastVersion)
						{
							throw new StaleDataException("error redo optimistic-lock tx, version still " + lastVersion + ", maybe programming mistake", t1);
						}
						lastSose = sose;
						if (staleEntity != null && staleEntity.getVersion() != -1)
						{
							lastVersion = staleEntity.getVersion();
							logger.debug("redo optimistic-lock tx, entity=" + sose.getEntityName() + ",id=" + sose.getIdentifier() + ",version="
									+ staleEntity.getVersion());
							// At most four passes: tryTimes is 1 on the first, and the fourth
							// conflict throws instead of retrying.
							if (tryTimes >= 4)
								throw new StaleDataException("version still " + lastVersion + ", tryTimes:" + tryTimes, t1);
							continue;// redo
						}
						else
							throw new StaleDataException("StaleDataException", t1);
					}
				}
				throw t1;
			}
			finally
			{
				try
				{
					if (tm.existTx())
					{
						tm.close();
						// Callbacks get success true only when this pass committed; rollback paths
						// pass false.
						fireAfterCommits(tm, success);
					}
				}
				finally
				{
					// The nested finally pops the context even if close or the callbacks throw,
					// which keeps the stack balanced for the next retry or caller.
					tm.removeContext();
				}

				long end = System.currentTimeMillis();
				if (end - begin > 60000)
					warnLongTx(method, args, end - begin);
			}
		}
	}

	private void fireAfterCommits(MagicTransactionManager tm, boolean success) throws Exception
	{
		// Returns the existing transaction here, because this runs only when existTx is true.
		MagicTransaction tx = (MagicTransaction) tm.getTransaction();
		EjbXAResource res = (EjbXAResource) tx.getResource(EjbXAResource.NAME);
		if (res != null)
		{
			List<AfterCommit> afterCommits = res.getAfterCommits();
			if (afterCommits != null)
				for (int i = 0; i < afterCommits.size(); i++)
					try
					{
						afterCommits.get(i).execute(success);
					}
					catch (Exception e)
					{
						logger.error("afterCommit execution fail", e);
					}
		}
	}

	private void warnLongTx(Method method, Object[] args, long time)
	{
		// Web entry points log the request URI and its parameters; other methods log their
		// signature and arguments.
		if (method.getDeclaringClass().equals(MagicWebHelper.class) || method.getDeclaringClass().equals(DWRService.class))
		{
			Request request = MagicFactory.getHelper().getRequest();
			if (request != null)
			{
				logger.warn("long time transaction :");
				logger.warn("   " + request.getRequestURI());
				String name = null;
				for (java.util.Iterator it = request.getParameterMap().keySet().iterator(); it.hasNext();)
				{
					name = (String) it.next();
					logger.warn("       " + name + " = " + request.getParameter(name));
				}
				logger.warn("cost :" + time + "ms");
			}
		}
		else
		{
			logger.warn("long time transaction :");
			logger.warn("   " + method.getDeclaringClass().getName());
			logger.warn("       " + method.toGenericString());
			for (Object arg : args)
			{
				logger.warn("       " + arg);
			}
			logger.warn("cost :" + time + "ms");
		}
	}
}
