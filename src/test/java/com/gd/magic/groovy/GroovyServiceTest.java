/*
 * Tests GroovyService and its helpers on the started server: calling script services by action
 * name, saving a Groovy domain class, and recompiling a changed script together with its
 * dependent. It also hotswaps the same change in a second JVM started with an agent, and covers
 * batch loading, GroovyMain, scripts with bindings, the script test suite and script log
 * locations. change edits the copied script and triggers checkScripts, and the tests that edit put
 * the original text back.
 */
package com.gd.magic.groovy;

import static org.junit.Assert.*;

import com.gd.magic.Agent;
import com.gd.magic.MagicException;
import com.gd.magic.MagicFactory;
import com.gd.magic.TestServer;
import com.gd.magic.kernel.MethodDef;
import com.gd.magic.kernel.ServiceHelper;
import com.gd.magic.log.GroovyLoggingEvent;
import com.gd.magic.log.SysLogService;

import groovy.lang.Binding;
import groovy.lang.GroovyClassLoader;

import java.io.File;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import junit.framework.TestResult;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.spi.LocationInfo;
import org.apache.log4j.spi.LoggingEvent;
import org.codehaus.groovy.runtime.InvokerHelper;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The scripts root src/test/resources/groovy (service HelloService, domain class Book, and
 * Greeting, which HelloService uses) is copied to where GroovyService looks and loaded by the start.
 */
public class GroovyServiceTest
{
	@BeforeClass
	public static void start()
	{
		TestServer.start();
	}

	static Object call(String action, Object... args) throws Exception
	{
		// Finds the method for an action name such as helloService_hello and invokes it on the
		// service's proxy, so the call goes through the framework.
		MethodDef md = MagicFactory.getService(ServiceHelper.class).getMethodDef(action);
		return md.getMethod().invoke(MagicFactory.getProxy(md.getServiceDef().getService()), args);
	}

	/** Rewrites a script of the loaded root, with a later time, and polls for changes. */
	static void change(GroovyService gs, String script, String from, String to) throws Exception
	{
		// Edits the copy under the loaded root, not the source tree.
		File f = new File(gs.root, "scripts/" + script);
		long time = f.lastModified();
		Files.write(f.toPath(), new String(Files.readAllBytes(f.toPath()), "UTF-8").replace(from, to).getBytes("UTF-8"));
		// Sets the time 2000 ms past the old one so checkScripts sees the file as newer, whatever
		// time the write itself left.
		f.setLastModified(time + 2000);
		gs.checkScripts();
	}

	@Test
	public void serviceAnswersByActionName() throws Exception
	{
		assertEquals("hello Tom", call("helloService_hello", "Tom"));
		// Loading the class from the dynamic loader and calling it through a proxy must give the
		// same answer.
		Class c = MagicFactory.getDynaLoader().loadClass("scripts.HelloService");
		assertEquals("hello Ann", InvokerHelper.invokeMethod(MagicFactory.getProxy(c), "hello", "Ann"));
		// getService returns an instance of the very class the loader gave.
		assertSame(c, MagicFactory.getService(c).getClass());
	}

	@Test
	public void domainClassSavesAndLoads() throws Exception
	{
		Object id = call("helloService_saveBook", "Dune");
		assertNotNull(id);
		assertEquals("Dune", call("helloService_bookTitle", id));
	}

	@Test
	public void changedScriptRecompilesItsDependent() throws Exception
	{
		GroovyService gs = MagicFactory.getService(GroovyService.class);
		Class service = gs.getGroovyLoader().loadClass("scripts.HelloService");
		try
		{
			// Only Greeting changes, yet HelloService must answer with the new text and be a new
			// class.
			change(gs, "Greeting.groovy", "\"hello \"", "\"hi \"");
			assertEquals("hi Tom", call("helloService_hello", "Tom"));
			assertNotSame(service, gs.getGroovyLoader().loadClass("scripts.HelloService"));
		}
		finally
		{
			// Put back in finally so later tests see the original text.
			change(gs, "Greeting.groovy", "\"hi \"", "\"hello \"");
		}
		assertEquals("hello Tom", call("helloService_hello", "Tom"));
	}

	/** The same change in a JVM started with the agent is hotswapped: the classes stay. */
	@Test
	public void changedScriptHotswappedWithAgent() throws Exception
	{
		File jar = new File("target/groovy-agent.jar");
		Manifest m = new Manifest();
		m.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
		// The jar holds only a manifest; Agent itself is found on the class path passed below.
		m.getMainAttributes().putValue("Premain-Class", Agent.class.getName());
		// Lets the agent redefine classes that are already loaded.
		m.getMainAttributes().putValue("Can-Redefine-Classes", "true");
		new JarOutputStream(new java.io.FileOutputStream(jar), m).close();
		List<String> cmd = new ArrayList<String>();
		cmd.add(new File(System.getProperty("java.home"), "bin/java").getPath());
		cmd.add("-javaagent:" + jar.getAbsolutePath());
		// Copies the --add-opens flags so the child JVM gets the same module access.
		for (String arg : ManagementFactory.getRuntimeMXBean().getInputArguments())
			if (arg.startsWith("--add-opens"))
				cmd.add(arg);
		cmd.add("-cp");
		cmd.add(System.getProperty("java.class.path"));
		// The child runs this class's main with a home directory of its own.
		cmd.add(getClass().getName());
		cmd.add(new File("target/groovy-agent/home").getAbsolutePath());
		File log = new File("target/groovy-agent.log");
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(log).start();
		// The log is the assertion message, so a failing child shows its output; exit code 0 means
		// hotswapped.
		assertEquals(new String(Files.readAllBytes(log.toPath())), 0, p.waitFor());
	}

	/** The agent JVM of changedScriptHotswappedWithAgent, with a scripts root of its own. */
	public static void main(String[] args) throws Exception
	{
		System.setProperty("magicConf", "/conf/testConf.xml");
		System.setProperty("magicDb", "test");
		// The scripts are copied beside this home, apart from the root of the parent JVM.
		System.setProperty("magichome", args[0]);
		TestServer.prepareScripts(args[0]);
		GroovyService gs = MagicFactory.getService(GroovyService.class);
		// No server is started here; only the script loader runs.
		gs.startLoader();
		Class greeting = gs.getGroovyLoader().loadClass("scripts.Greeting");
		Class service = gs.getGroovyLoader().loadClass("scripts.HelloService");
		// Made before the change, so it must pick up the new greeting without being recreated.
		Object hello = service.newInstance();
		change(gs, "Greeting.groovy", "\"hello \"", "\"hi \"");
		// Success needs hotswap enabled, the old instance answering with the new text, and both
		// classes kept rather than replaced.
		boolean ok = Agent.isHotswapEnabled() && "hi Tom".equals(InvokerHelper.invokeMethod(hello, "hello", "Tom"))
				&& greeting == gs.getGroovyLoader().loadClass("scripts.Greeting")
				&& service == gs.getGroovyLoader().loadClass("scripts.HelloService");
		System.out.println(ok ? "hotswapped" : "not hotswapped");
		System.exit(ok ? 0 : 1);
	}

	/** A batch may bring a new root class together with its subclass. */
	@Test
	public void batchTakesNewRootWithSubclass() throws Exception
	{
		GroovyClassLoader gcl = new GroovyClassLoader();
		// Parsed first, so the subclass resolves NewRoot through the same loader.
		Class root = gcl.parseClass("package t; class NewRoot extends com.gd.magic.RootEntity { String a }");
		Class sub = gcl.parseClass("package t; class NewSub extends NewRoot { String b }");
		DynaConfiguration c = new DynaConfiguration();
		// Both arrive in one batch, and both must be registered.
		c.addDynas(Arrays.asList(root, sub));
		assertEquals(2, c.dynaClasses.size());
	}

	@Test
	public void groovyMainRunsScriptMain() throws Exception
	{
		ClassLoader cl = Thread.currentThread().getContextClassLoader();
		try
		{
			// Runs the main method of scripts.Greeting; the context class loader is restored
			// afterwards in case the call changed it.
			GroovyMain.main(new String[] { "scripts.Greeting" });
		}
		finally
		{
			Thread.currentThread().setContextClassLoader(cl);
		}
		// Greeting's main sets the greeting.main property.
		assertEquals("hello main", System.getProperty("greeting.main"));
	}

	@Test
	public void runScriptWithBinding() throws Exception
	{
		GroovyService gs = MagicFactory.getService(GroovyService.class);
		Binding b = new Binding();
		b.setVariable("x", 4);
		// Binding variables are visible to the script: x = 4 gives 8.
		assertEquals(8, gs.runScript("x * 2", b));
		assertEquals(3, gs.runScript("1 + 2"));
		// The script reaches the service by its bean name helloService.
		assertEquals("hello Bob", gs.createScriptObj("helloService.hello('Bob')").run());
	}

	@Test
	public void allTestSuiteRunsScriptTests() throws Exception
	{
		TestResult r = new TestResult();
		// The groovytest folder yields two tests: one fails, named testFails, and none errors.
		AllTestSuite.suite("src/test/resources/groovytest").run(r);
		assertEquals(2, r.runCount());
		assertEquals(0, r.errorCount());
		assertEquals(1, r.failureCount());
		assertTrue(r.failures().nextElement().failedTest().toString().startsWith("testFails"));
	}

	/** A script's log line carries the script's own location. */
	@Test
	public void groovyLoggerLocatesScriptLine() throws Exception
	{
		final List<LoggingEvent> events = new ArrayList<LoggingEvent>();
		final List<LocationInfo> at = new ArrayList<LocationInfo>();
		AppenderSkeleton a = new AppenderSkeleton()
		{
			protected void append(LoggingEvent e)
			{
				events.add(e);
				at.add(e.getLocationInformation());
			}

			public void close()
			{
			}

			public boolean requiresLayout()
			{
				return false;
			}
		};
		// The appender records each event and its location from the script's logger.
		MagicFactory.getService(SysLogService.class).getGroovyLogger("scripts.HelloService").addAppender(a);
		call("helloService_hello", "Tom");
		assertTrue(events.get(0) instanceof GroovyLoggingEvent);
		assertEquals("scripts.HelloService", at.get(0).getClassName());
		// The location names the script class and method, not the logging code.
		assertEquals("hello", at.get(0).getMethodName());
	}
}
