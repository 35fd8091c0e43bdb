/*
 * Per-thread transaction manager built on a stack of contexts. addContext pushes the NOTX marker.
 * The first getTransaction() on that context replaces it with a new MagicTransaction, and
 * removeContext pops it. All other operations act on the top of the current thread's stack, so
 * each nested call sees its own transaction. The transactions counter counts transactions created
 * and not yet committed or rolled back.
 */
package com.gd.magic.transaction;

import java.util.Stack;
import java.util.concurrent.atomic.AtomicLong;

import javax.transaction.HeuristicMixedException;
import javax.transaction.HeuristicRollbackException;
import javax.transaction.InvalidTransactionException;
import javax.transaction.NotSupportedException;
import javax.transaction.RollbackException;
import javax.transaction.SystemException;
import javax.transaction.Transaction;
import javax.transaction.TransactionManager;

import org.apache.log4j.Logger;

/**
 * 每个线程维护一个上下文栈，栈顶为当前事务或NOTX
 */
public class MagicTransactionManager implements TransactionManager
{
	static Logger logger = Logger.getLogger(MagicTransactionManager.class);

	/**
	 * Holds a java.util.Stack per thread, created on first use by getSessionStack.
	 */
	ThreadLocal sessionStackLocal = new ThreadLocal();

	int timeOut = 30;
	AtomicLong transactions = new AtomicLong();

	/**
	 * Marker for a context that has no transaction yet; compared by identity.
	 */
	Object NOTX = new Object();

	public MagicTransactionManager()
	{
	}

	public void addContext()
	{
		getSessionStack().push(NOTX);
	}

	public void begin() throws NotSupportedException, SystemException
	{
		// begin and close need a transaction and throw SystemException when the stack is empty or
		// its top is NOTX.
		if (!existTx())
		{
			throw new SystemException("no transaction in this thread");
		}
		((MagicTransaction) getSessionStack().peek()).begin();
	}

	public void close() throws NotSupportedException, SystemException
	{
		if (!existTx())
		{
			throw new SystemException("no transaction in this thread");
		}
		((MagicTransaction) getSessionStack().peek()).close();
	}

	public void commit() throws RollbackException, HeuristicMixedException, HeuristicRollbackException, SecurityException, IllegalStateException,
			SystemException
	{
		// With no transaction, commit and rollback do nothing and the counter stays unchanged.
		if (!existTx())
		{
			return;
		}
		((Transaction) getSessionStack().peek()).commit();
		transactions.decrementAndGet();
	}

	public boolean existTx()
	{
		if (getSessionStack().isEmpty() || NOTX == getSessionStack().peek())
		{
			return false;
		}
		else
			return true;
	}

	private Stack getSessionStack()
	{
		Stack stack = (Stack) sessionStackLocal.get();
		if (stack == null)
		{
			stack = new Stack();
			sessionStackLocal.set(stack);
		}

		return stack;
	}

	public int getStackSize()
	{
		return getSessionStack().size();
	}

	public int getStatus() throws SystemException
	{
		if (!existTx())
		{
			throw new SystemException("no transaction in this thread");
		}
		return ((Transaction) getSessionStack().peek()).getStatus();
	}

	public Transaction getTransaction() throws SystemException
	{
		Stack stack = getSessionStack();
		if (stack.isEmpty())
		{
			throw new SystemException("no context in this thread, please use proxy");
		}
		if (NOTX == stack.peek())
		{
			// 第一次直接用Proxy Call过来，自动生成Transaction
			Transaction st = new MagicTransaction();
			// Replaces the top entry in place rather than pushing, so the stack size stays matched
			// with addContext/removeContext pairs. Example: stack [NOTX] becomes [tx] and the
			// counter goes from 0 to 1.
			stack.set(stack.size() - 1, st);
			transactions.incrementAndGet();
		}
		return (Transaction) stack.peek();
	}

	public boolean isRollbackOnly() throws SystemException
	{
		if (!existTx())
		{
			return false;
		}
		return ((MagicTransaction) getSessionStack().peek()).isRollbackOnly();
	}

	public void removeContext()
	{
		// Pops without checking; on an empty stack java.util.Stack throws EmptyStackException.
		getSessionStack().pop();
	}

	public long getTransactions()
	{
		return transactions.get();
	}

	public void resume(Transaction transaction) throws InvalidTransactionException, IllegalStateException, SystemException
	{
		throw new SystemException("operation not support");
	}

	public void rollback() throws IllegalStateException, SecurityException, SystemException
	{
		if (!existTx())
		{
			return;
		}
		((Transaction) getSessionStack().peek()).rollback();
		transactions.decrementAndGet();
	}

	public void setRollbackOnly() throws IllegalStateException, SystemException
	{
		if (!existTx())
		{
			return;
		}
		((Transaction) getSessionStack().peek()).setRollbackOnly();
	}

	public void setTransactionTimeout(int t) throws SystemException
	{
		timeOut = t;
	}

	public Transaction suspend() throws SystemException
	{
		throw new SystemException("operation not support");
	}
}
