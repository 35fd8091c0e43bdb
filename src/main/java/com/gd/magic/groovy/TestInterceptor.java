/*
 * Runs each intercepted call on the target inside its own transaction context and rolls back any
 * transaction the call opened, even on success. Pending EJB changes are flushed first unless the
 * transaction is already rollback-only. Failures roll back too, and a failed rollback is ignored.
 * The finally block closes the transaction and removes the context that was added before the call.
 */
package com.gd.magic.groovy;

import com.gd.magic.MagicException;
import com.gd.magic.MagicFactory;
import com.gd.magic.ejb3.EjbFactory;
import com.gd.magic.kernel.ServiceInterceptor;
import com.gd.magic.transaction.MagicTransactionManager;
import com.gd.magic.transaction.TxService;
import com.gd.magic.util.ExceptionUtil;

import java.lang.reflect.Method;

import net.sf.cglib.proxy.MethodProxy;

import org.apache.log4j.Logger;

public class TestInterceptor extends ServiceInterceptor {

	static Logger logger = Logger.getLogger(TestInterceptor.class);

	@Override
	public Object intercept(final Method method, final Object[] args, final MethodProxy proxy) throws Throwable {
		// A missing target fails before any transaction context is added.
		if (this.target == null) {
			throw new MagicException(method.getName() + "没有指定target");
		}
		MagicTransactionManager tm = (MagicTransactionManager) MagicFactory.getService(
				com.gd.magic.transaction.TxService.class).getTransactionManager();
		Object r;
		try {
			try {
				// Must come before the call; the finally block removes it again on every path.
				tm.addContext();
				r = method.invoke(this.target, args);
				if (tm.existTx()) {
					if (!tm.isRollbackOnly()) {
						// The flush sends pending changes to the database, so errors they cause
						// come up before the rollback discards them.
						EjbFactory.flush();
					}
					tm.rollback();
				}
			} catch (Throwable t) {
				// 有异常，回滚
				if (tm.existTx()) {
					try {
						tm.rollback();
					} catch (Exception e) {
						// ignore
					}
				}
				// method.invoke wraps a target failure, and the trimmed exception is what the
				// caller sees.
				throw ExceptionUtil.trimInvocationException(t);
			}
		} finally {
			// 关闭事物
			if (tm.existTx()) {
				tm.close();
			}
			tm.removeContext();
		}
		return r;
	}
}
