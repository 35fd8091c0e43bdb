/*
 * Static facade over one shared MagicHelper that is built and initialized when this class is first
 * used; each accessor forwards to it. The application context is kept in a static MagicHelper
 * field, so setting it affects every later reader. s() runs the full startup sequence.
 */
package com.gd.magic;

import com.gd.magic.ejb3.EjbService;
import com.gd.magic.groovy.GroovyLoader;
import com.gd.magic.groovy.GroovyService;
import com.gd.magic.kernel.BackendService;
import com.gd.magic.kernel.MagicServer;
import com.gd.magic.kernel.ServerDef;
import com.gd.magic.rmi.RemoteDef;

import java.io.File;
import java.io.InputStream;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;

public abstract class MagicFactory
{
	public MagicFactory()
	{
	}

	static MagicHelper helper = new MagicHelper();
	/**
	 * Field order matters here: helper is assigned before this block calls onCreate, which loads
	 * the configuration and initializes the service helper.
	 */
	static
	{
		helper.onCreate();
	}

	public static AppContext getAppContext()
	{
		return MagicHelper.appContext;
	}

	public static <T> T getBackend(Class<T> backendCls)
	{
		return helper.getBackend(backendCls);
	}

	public static File getDeployFile(String fileName)
	{
		return helper.getDeployFile(fileName);
	}

	public static InputStream getDeployFileStream(String fileName)
	{
		return helper.getDeployFileStream(fileName);
	}

	public static GroovyLoader getDynaLoader()
	{
		return helper.getDynaLoader();
	}

	public static ThreadPoolExecutor getGlobalThreadPool()
	{
		return helper.getGlobalThreadPool();
	}

	public static MagicHelper getHelper()
	{
		return helper;
	}

	public static Locale getLocale()
	{
		return helper.getLocale();
	}

	public static File getPreferenceFile(String fileName)
	{
		return helper.getPreferenceFile(fileName);
	}

	public static File getPreferenceFile(String fileName, boolean copyFromClass)
	{
		return helper.getPreferenceFile(fileName, copyFromClass);
	}

	public static String getProperty(String name)
	{
		return helper.getProperty(name);
	}

	public static <T> T getProxy(Class<T> serviceCls)
	{
		return helper.getProxy(serviceCls);
	}

	public static <T> T getService(Class<T> serviceCls)
	{
		return helper.getService(serviceCls);
	}

	/**
	 * FileReceiver and the preference-file lookups read the context on every use, so this affects
	 * everything created or resolved afterwards.
	 */
	public static void setAppContext(AppContext appContext)
	{
		MagicHelper.appContext = appContext;
	}

	public static void shutdownServer()
	{
		helper.shutdownServer();
	}

	public static void startServer()
	{
		helper.startServer();
	}

	public static Map<String, RemoteDef> getRemoteDefs()
	{
		return helper.getRemoteDefs();
	}

	public static void throwI18NException(String messageId)
	{
		helper.throwI18NException(messageId);
	}

	public static void throwI18NException(String messageId, Object[] args)
	{
		helper.throwI18NException(messageId, args);
	}

	public static final String DIR_WORKSPACE = "workspace";
	public static final String DIR_TEMP = "temp";
	public static final String PROP_MAGIC_SERVER = "magic.server";
	public static final String OGNLCONTEXT_TOKEN = "ognlContext";

    /**
     * Prints the progress markers that s() writes to standard output between its steps.
     */
    static void println(String msg)
    {
        System.out.println(msg);
    }

    /**
     * The order of steps matters: the Groovy loader starts first, then the server is registered
     * with the helper and given the configured name and port. The database is opened and the
     * backends started before server.start is called.
     */
    public static void s()
    {
    	//启动groovyloader
    	GroovyService groovyService = MagicFactory.getService(GroovyService.class);
    	groovyService.startLoader();

    	println("1111111111111");

        //启动server
		MagicServer server = new MagicServer();

		println("1111111111112");

        //读取服务器配置
		ServerDef sd = helper.getCurrentServer();
		println("1111111111113");
		helper.setServer(server);
		println("1111111111114");
		server.setName(sd.getName());
		server.setPort(sd.getPort());
		println("1111111111115");
        //设置数据库连接
        EjbService es = MagicFactory.getService(EjbService.class);
        es.openDb();
        println("1111111111116");
        BackendService backendService = MagicFactory.getService(BackendService.class);
        backendService.startBackends();
        println("1111111111117");
        server.start();
        println("1111111111118");
    }

}
