/*
 * Adapts one Hibernate Session to the XA resource interface so that a MagicTransaction can drive
 * it. start opens a database transaction if none is active, commit flushes and commits, rollback
 * undoes and clears, and end closes the session. Two-phase steps do nothing: prepare always votes
 * OK, recover returns null and timeouts are unsupported. The dirty flag and dirtyEntities collect
 * changes that commit reports to EjbService, and afterCommits holds callbacks registered during
 * the transaction.
 */
package com.gd.magic.ejb3;

import com.gd.magic.Entity;
import com.gd.magic.transaction.MagicXAResource;
import com.gd.magic.util.SqlUtil;

import java.util.ArrayList;
import java.util.List;

import javax.transaction.xa.XAException;
import javax.transaction.xa.Xid;

import org.hibernate.JDBCException;
import org.hibernate.Session;
import org.hibernate.StaleObjectStateException;
import org.hibernate.StaleStateException;

/**
 * 以名称"ejb"参与MagicTransaction的Hibernate Session：start开始数据库事务，commit提交并通知实体变动，
 * rollback回滚，end关闭Session
 */
public class EjbXAResource implements MagicXAResource {
	public static final String NAME = "ejb";

	Session session;
	EjbService ejbService;
	/** 有绕过Session的更新语句执行过 */
	boolean dirty = false;
	/** 有未flush的修改，下次查询前要先flush */
	boolean needFlush = false;
	List<Entity> dirtyEntities = new ArrayList<Entity>();
	List<AfterCommit> afterCommits = null;

	public EjbXAResource(Session session, EjbService ejbService) {
		this.session = session;
		this.ejbService = ejbService;
	}

	/**
	 * 把数据库异常转换成业务异常：唯一约束为DupDataException，删除被引用数据为DelDataException，
	 * 版本冲突以外的过期数据为StaleDataException；StaleObjectStateException原样返回，由TxInterceptor重做事务
	 */
	public static Throwable translateException(Throwable t) {
		// Checked before StaleStateException because it is a subclass of it; reversing the two
		// tests would wrap version conflicts as well.
		if (t instanceof StaleObjectStateException) {
			return t;
		}
		if (t instanceof StaleStateException) {
			return new StaleDataException(t.getMessage(), t);
		}
		if (t instanceof JDBCException) {
			JDBCException je = (JDBCException) t;
			// A null SQL becomes an empty string. If the translation is a checked exception, the
			// test below fails and the original Throwable is returned.
			Exception e = SqlUtil.translateSQLException(je.getSQLException(), je.getSQL() == null ? "" : je.getSQL());
			if (e instanceof RuntimeException) {
				return e;
			}
		}
		return t;
	}

	public void addDirtyEntity(Entity entity) {
		dirtyEntities.add(entity);
	}

	public List<AfterCommit> getAfterCommits() {
		return afterCommits;
	}

	public void registerAfterCommit(AfterCommit afterCommit) {
		// Created lazily, so getAfterCommits returns null until the first registration.
		if (afterCommits == null) {
			afterCommits = new ArrayList<AfterCommit>();
		}
		afterCommits.add(afterCommit);
	}

	public String getName() {
		return NAME;
	}

	public void start(Xid xid, int flags) throws XAException {
		// Joins a transaction already begun on the session instead of beginning a second one.
		if (!session.getTransaction().isActive()) {
			session.beginTransaction();
		}
	}

	/**
	 * flush或提交的错误原样抛出，让调用者回滚
	 */
	public void commit(Xid xid, boolean onePhase) throws XAException {
		if (session.getTransaction().isActive()) {
			session.flush();
			session.getTransaction().commit();
		}
		// The notification comes only after flush and commit succeed, since an exception from
		// either skips it. It also runs when no transaction was active.
		if (dirty || !dirtyEntities.isEmpty()) {
			ejbService.notifyEntityChanges(dirtyEntities);
		}
	}

	public void rollback(Xid xid) throws XAException {
		if (session.getTransaction().isActive()) {
			// The session is cleared even when no transaction was active.
			session.getTransaction().rollback();
		}
		// Entities loaded after the rollback come fresh from the database.
		session.clear();
	}

	public void end(Xid xid, int flags) throws XAException {
		if (session.isOpen()) {
			session.close();
		}
	}

	public int prepare(Xid xid) throws XAException {
		return XA_OK;
	}

	public void forget(Xid xid) throws XAException {
	}

	public Xid[] recover(int flag) throws XAException {
		return null;
	}

	public boolean isSameRM(javax.transaction.xa.XAResource res) throws XAException {
		// Matches by identity only, so two resources are never treated as one even when they wrap
		// the same session.
		return res == this;
	}

	public int getTransactionTimeout() throws XAException {
		return 0;
	}

	public boolean setTransactionTimeout(int seconds) throws XAException {
		return false;
	}
}
