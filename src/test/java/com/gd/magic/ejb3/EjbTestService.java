package com.gd.magic.ejb3;

import com.gd.magic.MagicException;
import com.gd.magic.MagicFactory;
import com.gd.magic.Service;

import org.codehaus.groovy.runtime.InvokerHelper;

/**
 * Work the tests run in one proxied call, so in one transaction.
 */
public class EjbTestService implements Service {
	EjbService ejb = MagicFactory.getService(EjbService.class);

	/** Saves an author with its books through the entities' own persist(). */
	public Long saveAuthor(String name, String... titles) {
		EjbAuthor a = new EjbAuthor();
		a.setName(name);
		a.persist();
		for (String title : titles) {
			EjbBook b = new EjbBook();
			b.setTitle(title);
			b.setAuthor(a);
			b.persist();
		}
		return a.getId();
	}

	public int bookCount(Long authorId) {
		return ejb.load(EjbAuthor.class, authorId).getBooks().size();
	}

	/** Saves, registers the callback, then fails if asked. */
	public void saveAuthorThenFail(String name, AfterCommit callback, boolean fail) {
		ejb.registerAfterCommit(callback);
		saveAuthor(name);
		if (fail) {
			throw new MagicException("fail on purpose");
		}
	}

	public long sqlCount(String name) {
		return ((Number) ejb.createSQLQuery("select count(*) from EjbAuthor where name = ?").setParameter(0, name).uniqueResult()).longValue();
	}

	/** A static call on a Groovy domain class, resolved by its EntityMetaClass. */
	public Object callStatic(Class c, String method, Object... args) {
		return InvokerHelper.invokeStaticMethod(c, method, args);
	}
}
