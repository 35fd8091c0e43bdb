/*
 * Tests EjbService through the framework proxies against the test database. It covers persistence
 * and queries, relations, the mapping of unique-key, reference and version failures to
 * DupDataException, DelDataException and StaleDataException, and rollback with after-commit
 * callbacks. It also covers change listeners, transaction commit, Groovy domain classes and the
 * JDBC connection. Multi-step work goes through EjbTestService so that it happens inside one
 * proxied call. Names come from unique so rows left by earlier runs do not clash.
 */
package com.gd.magic.ejb3;

import static org.junit.Assert.*;

import com.gd.magic.Entity;
import com.gd.magic.MagicFactory;
import com.gd.magic.TestServer;
import com.gd.magic.db.JdbcService;
import com.gd.magic.property.Property;
import com.gd.magic.transaction.MagicTransaction;
import com.gd.magic.transaction.MagicXAResource;
import com.gd.magic.transaction.TxService;

import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.transaction.SystemException;
import javax.transaction.xa.XAException;

import org.codehaus.groovy.runtime.InvokerHelper;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Persistence through the proxies against the test database (-DmagicDb=test).
 */
public class EjbServiceTest {
	static EjbService ejb;
	static EjbTestService svc;

	@BeforeClass
	public static void start() throws Exception {
		// the Groovy domain class scripts.Book comes from the scripts root TestServer prepares
		TestServer.start();
		ejb = MagicFactory.getProxy(EjbService.class);
		svc = MagicFactory.getProxy(EjbTestService.class);
	}

	static String unique(String s) {
		// Appends nanoTime; for example "e" becomes e followed by the current nanosecond count.
		return s + System.nanoTime();
	}

	static Property property(String entityName, String name, String value) {
		Property p = new Property();
		p.setEntityName(entityName);
		// Fixed entity id 1, so the uniqueId below is built as entityName_1_name.
		p.setEntityId(1L);
		p.setName(name);
		p.setValue(value);
		return p;
	}

	@Test
	public void saveLoadMergeQueryRemove() {
		String en = unique("e");
		Property p = property(en, "a", "1");
		ejb.persist(p);
		// persist fills in the id on the object passed to it.
		assertNotNull(p.getId());
		Property loaded = ejb.load(Property.class, p.getId());
		assertEquals("1", loaded.getValue());
		loaded.setValue("2");
		ejb.merge(loaded);
		// a cacheable class goes through fieldCache
		assertEquals("2", ejb.loadByField(Property.class, "uniqueId", en + "_1_a").getValue());
		// The same lookup again must give the same value when it is answered from the cache.
		assertEquals("2", ejb.loadByField(Property.class, "uniqueId", en + "_1_a").getValue());
		assertEquals(1, ejb.find("from Property as o where o.entityName = ?", new Object[] { en }).size());
		// execute returns the number of updated rows: one matches.
		assertEquals(1, ejb.execute("update Property set value = ? where entityName = ?", new Object[] { "3", en }));
		// load must see the bulk update, not an older copy.
		assertEquals("3", ejb.load(Property.class, p.getId()).getValue());
		ejb.remove(loaded);
		// load gives null for a removed id rather than throwing.
		assertNull(ejb.load(Property.class, p.getId()));
		assertNull(ejb.loadByStmt("from Property as o where o.entityName = ?", new Object[] { en }));
	}

	@Test
	public void relationsAndSqlInOneTransaction() {
		String name = unique("a");
		Long id = svc.saveAuthor(name, unique("t"), unique("t"));
		// bookCount reads the author's collection, sqlCount uses plain SQL on the EjbAuthor table,
		// and findByField follows author.id from the books, so all three views must agree.
		assertEquals(2, svc.bookCount(id));
		assertEquals(1, svc.sqlCount(name));
		assertEquals(2, ejb.findByField(EjbBook.class, "author.id", id).size());
	}

	@Test
	public void duplicateGivesDupDataException() {
		String en = unique("d");
		ejb.persist(property(en, "a", "1"));
		try {
			// The same entityName and name give the same uniqueId, which the unique key refuses.
			ejb.persist(property(en, "a", "2"));
			fail();
		} catch (DupDataException e) {
		}
		// The first row keeps its value after the refused insert.
		assertEquals("1", ejb.loadByField(Property.class, "uniqueId", en + "_1_a").getValue());
	}

	@Test
	public void deletingReferencedGivesDelDataException() {
		// An author with one book, whose reference blocks deleting the author.
		Long id = svc.saveAuthor(unique("a"), unique("t"));
		try {
			ejb.removeById(EjbAuthor.class, id);
			fail();
		} catch (DelDataException e) {
		}
		// The author is still there after the refused delete.
		assertNotNull(ejb.load(EjbAuthor.class, id));
	}

	@Test
	public void staleVersionGivesStaleDataException() {
		Long id = svc.saveAuthor(unique("a"));
		EjbAuthor first = ejb.load(EjbAuthor.class, id);
		// Both loads carry the same version; merging the first moves it on, so the second merge is
		// stale.
		EjbAuthor second = ejb.load(EjbAuthor.class, id);
		first.setName("first");
		ejb.merge(first);
		second.setName("second");
		try {
			ejb.merge(second);
			fail();
		} catch (StaleDataException e) {
		}
		assertEquals("first", ejb.load(EjbAuthor.class, id).getName());
	}

	@Test
	public void reconfigRebindsClassesWithCollections() {
		// After rebinding both classes, the books collection must still load.
		ejb.reconfig(Arrays.asList(new Class[] { EjbAuthor.class, EjbBook.class }));
		Long id = svc.saveAuthor(unique("r"), unique("t"));
		assertEquals(1, svc.bookCount(id));
	}

	@Test
	public void throwRollsBackAndCallbacksRun() {
		final List<Boolean> results = new ArrayList<Boolean>();
		// Records each callback's success flag in call order.
		AfterCommit callback = new AfterCommit() {
			public void execute(boolean success) {
				results.add(success);
			}
		};
		String failed = unique("f");
		try {
			// true makes the service throw after saving and registering the callback, so the save
			// is rolled back.
			svc.saveAuthorThenFail(failed, callback, true);
			fail();
		} catch (RuntimeException e) {
			assertEquals("fail on purpose", e.getMessage());
		}
		assertNull(ejb.loadByField(EjbAuthor.class, "name", failed));
		String saved = unique("s");
		svc.saveAuthorThenFail(saved, callback, false);
		assertNotNull(ejb.loadByField(EjbAuthor.class, "name", saved));
		// The failed call's callback ran with false, then the successful one with true.
		assertEquals("[false, true]", results.toString());
	}

	@Test
	public void listenerHearsChanges() {
		// getService gives the implementation, so its listener fields can be replaced.
		EjbService impl = MagicFactory.getService(EjbService.class);
		String conf = impl.listenerConf;
		EjbListener listener = impl.listener;
		impl.listenerConf = EjbTestListener.class.getName();
		impl.listener = null;
		// The fields are restored in finally so later tests keep the original listener.
		try {
			Property p = property(unique("l"), "a", "1");
			ejb.persist(p);
			// The persisted object itself appears among the recorded changes.
			assertTrue(EjbTestListener.changes.contains(p));
		} finally {
			impl.listenerConf = conf;
			impl.listener = listener;
		}
	}

	@Test
	public void updateServiceDeletesByIds() {
		String name = unique("a");
		Long a = svc.saveAuthor(name);
		Long b = svc.saveAuthor(name);
		long txs = MagicFactory.getService(TxService.class).getTransactions();
		MagicFactory.getProxy(EjbUpdateService.class).del("EjbAuthor", a + "," + b);
		assertEquals(0, ejb.findByField(EjbAuthor.class, "name", name).size());
		// The delete must leave TxService's transaction count as it was before.
		assertEquals(txs, MagicFactory.getService(TxService.class).getTransactions());
	}

	@Test
	public void failedResourceCommitThrows() throws Exception {
		MagicTransaction tx = new MagicTransaction();
		// Proxy resource whose commit throws XAException with XAER_RMERR; getName answers "x" and
		// every other call returns null.
		tx.enlistResource((MagicXAResource) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] { MagicXAResource.class }, (p, m, a) -> {
			if (m.getName().equals("commit")) {
				throw new XAException(XAException.XAER_RMERR);
			}
			return m.getName().equals("getName") ? "x" : null;
		}));
		try {
			// commit must turn the resource failure into SystemException.
			tx.commit();
			fail();
		} catch (SystemException e) {
		}
	}

	@Test
	public void groovyDomainClass() {
		// Book is the Groovy class from the scripts root that TestServer copies.
		Class book = ejb.getClassBySimpleName("Book");
		String title = unique("g");
		Entity b = (Entity) ejb.create("Book");
		// title is a Groovy property, so it is set through InvokerHelper on the plain Entity
		// reference.
		InvokerHelper.setProperty(b, "title", title);
		ejb.persist(b);
		// findByTitle and loadByTitle are static calls resolved at run time on the Groovy class.
		List found = (List) svc.callStatic(book, "findByTitle", title);
		assertEquals(1, found.size());
		assertEquals(b.getId(), ((Entity) found.get(0)).getId());
		ejb.removeByField("Book", "title", title);
		// After removeByField, loadByTitle gives null.
		assertNull(svc.callStatic(book, "loadByTitle", title));
	}

	@Test
	public void jdbcServiceUsesCurrentDb() throws Exception {
		JdbcService jdbc = MagicFactory.getService(JdbcService.class);
		// The current database is the one named by magicDb, which TestServer sets to test.
		assertEquals("test", jdbc.getCurrentDb().getName());
		Connection c = jdbc.getConnection();
		try {
			// select database() is MySQL's function for the connected schema, here magic_test.
			PreparedStatement ps = c.prepareStatement("select database()");
			ResultSet rs = ps.executeQuery();
			rs.next();
			assertEquals("magic_test", rs.getString(1));
		} finally {
			c.close();
		}
	}
}
