/*
 * Holds the runtime state behind MagicFactory: the loaded MagicConfig, a ServiceHelper that
 * creates services and proxies, the per-thread session, login IP, request and locale, a global
 * thread pool built on first use, and the registered MagicServer. Configuration reads go to
 * config, and service or proxy creation goes to serviceHelper. Deploy-file lookups check the
 * workspace directory before the class path.
 */
package com.gd.magic;

import com.gd.magic.encrypt.Des;
import com.gd.magic.groovy.GroovyLoader;
import com.gd.magic.groovy.GroovyService;
import com.gd.magic.i18n.I18nService;
import com.gd.magic.kernel.BackendService;
import com.gd.magic.kernel.DefaultAppContext;
import com.gd.magic.kernel.DeployDef;
import com.gd.magic.kernel.MagicConfig;
import com.gd.magic.kernel.MagicServer;
import com.gd.magic.kernel.ServerDef;
import com.gd.magic.kernel.ServiceHelper;
import com.gd.magic.rmi.RemoteDef;
import com.gd.magic.session.MagicSession;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.URL;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;

import org.apache.log4j.Logger;

public class MagicHelper implements ServiceLifecyle
{

	public <T> T createRemote(Class serviceCls, Class interceptorCls, String ip,
			int port, Properties properties)
	{
		return (T) serviceHelper.createRemote(serviceCls, interceptorCls, ip,
				port, properties);
	}

	static Logger logger = Logger.getLogger(MagicHelper.class);

	public AppContext getAppContext()
	{
		return appContext;
	}

	public <T> T getBackend(Class<T> backendCls)
	{
		return (T) getService(BackendService.class).findBackendServiceByClass(
				backendCls);
	}

	public Map getBackendDefs()
	{
		return config.getBackendDefs();
	}

	public DeployDef getCurrentDeploy()
	{
		return config.getCurrentDeploy();
	}

	public ServerDef getCurrentServer()
	{
		return config.getCurrentServer();
	}

	public File getDeployFile(String fileName)
	{
		// A leading slash makes the name absolute for Class.getResource and appends it to the
		// workspace path; a workspace copy wins, and null means neither exists.
		if (!fileName.startsWith("/"))
			fileName = "/" + fileName;

		File preferFile = getPreferenceFile(fileName);
		if (preferFile.exists())
			return preferFile;

		URL url = MagicFactory.class.getResource(fileName);
		if (url == null)
		{
			return null;
		}
		else
		{
			// URL.getFile keeps percent escapes, and only encoded spaces are restored here.
			String path = url.getFile();
			path = path.replaceAll("%20", " "); // 空格
			return new File(path);
		}
	}

	public InputStream getDeployFileStream(String fileName)
	{
		if (!fileName.startsWith("/"))
			fileName = "/" + fileName;

		File preferFile = getPreferenceFile(fileName);
		if (preferFile.exists())
		{
			try
			{
				return new FileInputStream(preferFile);
			}
			catch (FileNotFoundException fnfe)
			{
				throw new MagicException(fnfe);
			}
		}
		else
		{
			// This is null when no resource of that name is on the class path.
			return MagicFactory.class.getResourceAsStream(fileName);
		}
	}

	public GroovyLoader getDynaLoader()
	{
		return getService(GroovyService.class).getGroovyLoader();
	}

	private String encoding;

	public String getEncoding()
	{
		// Computed once: the "encoding" property is used when set, otherwise GB2312.
		if (encoding == null)
		{
			encoding = getProperty("encoding");
			if (encoding == null)
				encoding = "GB2312";
		}

		return encoding;
	}

	public ThreadPoolExecutor getGlobalThreadPool()
	{
		// Double-checked locking on a volatile field, so only one pool is built even when several
		// threads race to create it.
		if (this.globalThreadPool == null)
		{
			synchronized (this.threadPoolLock)
			{
				if (this.globalThreadPool == null)
				{
					// Falls back to 500 when threadPoolSize is missing or is not a number, because
					// the parse failure is swallowed.
					int threadPoolSize = 500;
					try
					{
						threadPoolSize = Integer
								.parseInt(getProperty("threadPoolSize"));
					}
					catch (Exception e)
					{
					}
					logger.debug("服务器最大并发线程数为" + threadPoolSize);
					// A cached pool hands tasks straight to threads, so once the maximum is busy
					// new tasks are rejected rather than queued.
					// The pool is configured before it is published to the field.
					ThreadPoolExecutor pool = (ThreadPoolExecutor) Executors
							.newCachedThreadPool();
					pool.setCorePoolSize(5);
					pool.setMaximumPoolSize(threadPoolSize);
					this.globalThreadPool = pool;
				}
			}
		}
		return this.globalThreadPool;
	}

	public List<String> getSchemas()
	{
		return config.getSchemas();
	}

	public List<String> getInitDbs()
	{
		return config.getInitDbs();
	}

	public List<String> getBootstrapActions()
	{
		return config.getBootstrapActions();
	}

	public void setLocale(Locale locale)
	{
		// Thread-local, so a thread that never set a locale gets null.
		this.localeLocal.set(locale);
	}

	public Locale getLocale()
	{
		return this.localeLocal.get();
	}

	public String getLoginIP()
	{
		return this.ipLocal.get();
	}

	public List getPluginDomRoots()
	{
		return config.getPluginDomRoots();
	}

	public File getPreferenceFile(String fileName)
	{
		return getPreferenceFile(fileName, false);
	}

	public File getPreferenceFile(String fileName, boolean copyFromClass)
	{
		if (!fileName.startsWith("/"))
			fileName = "/" + fileName;

		// "/a/b.xml" maps to workspace/a/b.xml under the current app context, and the parent
		// directories are created even when nothing is copied.
		File file = new File(MagicFactory.getAppContext().getRealPath(
				MagicFactory.DIR_WORKSPACE)
				+ fileName);
		if (!file.exists())
		{
			File path = file.getParentFile();
			if (!path.exists())
				path.mkdirs();
		}
		// The workspace file is missing at this point, so getDeployFileStream reads the class path
		// resource and does not recurse into a copy.
		if (copyFromClass && !file.exists())
		{
			BufferedInputStream bis = null;
			PrintStream fos = null;
			try
			{
				bis = new BufferedInputStream(getDeployFileStream(fileName));
				fos = new PrintStream(new FileOutputStream(file));
				byte[] buffer = new byte[255];
				int len = 0;
				while ((len = bis.read(buffer)) != -1)
				{
					fos.write(buffer, 0, len);
				}
				fos.flush();
			}
			catch (IOException ioe)
			{
				// A failed copy, as for a file with no class path resource, leaves no file behind.
				if (fos != null)
					fos.close();
				file.delete();
				throw new MagicException("从class目录向workspace目录拷贝配置文件失败", ioe);
			}
			finally
			{
				// Both streams are closed again here, and any error from closing is ignored.
				if (bis != null)
					try
					{
						bis.close();
					}
					catch (Exception e)
					{
					}
				if (fos != null)
					try
					{
						fos.close();
					}
					catch (Exception e)
					{
					}
			}
		}

		return file;
	}

	public Properties getProperties()
	{
		return config.getProperties();
	}

	public String getProperty(String name)
	{
		return config.getProperties().getProperty(name);
	}

	public <T> T getProxy(Class<T> serviceCls)
	{
		return serviceHelper.createProxy(serviceCls);
	}

	public Request getRequest()
	{
		return this.reqestLocal.get();
	}

	public Map<String, RemoteDef> getRemoteDefs()
	{
		return config.getRemoteDefs();
	}

	public <T> T getService(Class<T> serviceCls)
	{
		return serviceHelper.create(serviceCls);
	}

	public Map getServiceDefs()
	{
		return config.getServiceDefs();
	}

	public MagicSession getSession()
	{
		return this.sessionLocal.get();
	}

	public Long getUserId()
	{
		MagicSession session = getSession();

		return session != null ? session.getUserId() : null;
	}

	public Integer getUserType()
	{
		MagicSession session = getSession();

		// With no session this gives 0 rather than null, unlike getUserId.
		return session != null ? session.getUserType().intValue() : 0;
	}

	public void internalSetSession(MagicSession session)
	{
		this.sessionLocal.set(session);
	}

	public boolean isLogin()
	{
		if (getSession() != null)
			return true;
		else
			return false;
	}

	public void onCreate()
	{
		config.loadConf();
		serviceHelper.onCreate();
	}

	public void onShutdown()
	{
	}

	void setAppContext(AppContext appContext)
	{
		MagicHelper.appContext = appContext;
	}

	public void setLoginIP(String ip)
	{
		this.ipLocal.set(ip);
	}

	public void setRequest(Request httpReq)
	{
		this.reqestLocal.set(httpReq);
	}

	/**
	 * Static, so MagicFactory.setAppContext and setAppContext here change the same context; it
	 * starts as a DefaultAppContext.
	 */
	public static AppContext appContext = new DefaultAppContext();

	MagicConfig config = new MagicConfig();
	ThreadLocal<MagicSession> sessionLocal = new ThreadLocal<MagicSession>();
	ThreadLocal<String> ipLocal = new ThreadLocal<String>();
	ThreadLocal<Request> reqestLocal = new ThreadLocal<Request>();
	ThreadLocal<Locale> localeLocal = new ThreadLocal<Locale>();
	volatile ThreadPoolExecutor globalThreadPool;
	Object threadPoolLock = new Object();

	ServiceHelper serviceHelper = new ServiceHelper();

	public MagicHelper()
	{
	}

	/**
	 * Puts a session carrying only the user id on this thread without telling the request.
	 */
	public void forgeSession(Long userId)
	{
		MagicSession sess = new MagicSession();
		sess.setUserId(userId);
		this.sessionLocal.set(sess);
	}

	public void setSession(MagicSession sess)
	{
		MagicSession oldSess = this.sessionLocal.get();
		String oldId = oldSess == null ? null : oldSess.getId();
		String newId = sess == null ? null : sess.getId();
		// Acts only when the session id changes. Old "a" and new "a" do nothing, while old "a" and
		// new null calls newSession(null). A request must already be set on this thread.
		if (newId != null && !newId.equals(oldId) || newId == null && oldId != null)
		{
			getRequest().newSession(newId);
			this.sessionLocal.set(sess);
		}
	}

	MagicServer server = null;

	public void shutdownServer()
	{
		// Does nothing until setServer has stored a server.
		if (this.server != null)
			this.server.stop();
	}
	
	public void setServer(MagicServer server)
	{
		this.server = server;
	}

	public void startServer()
	{
		// Defines a class from the bytes that Des.getSeed1 returns, using the Groovy loader, and
		// calls its public no-argument method fxgs on a new instance. Any failure ends the JVM
		// with status 1.
		byte[] b1 = Des.getSeed1();
		
		Class cls = getDynaLoader().defineAClass(null, b1);

		
		try
		{
			cls.getMethod("fxgs").invoke(cls.newInstance(), null);
		}
		catch (Exception ex)
		{
			System.exit(1);
		}		
	}

	public void throwI18NException(String messageId)
	{
		throwI18NException(messageId, null);
	}

	public void throwI18NException(String messageId, Object[] args)
	{
		// Always ends in a MagicException whose message I18nService resolves from
		// i18n/exception/exception for the current thread's locale.
		I18nService ist = MagicFactory.getService(I18nService.class);

		throw new MagicException(ist.getString("i18n/exception/exception", MagicFactory.getLocale(), messageId, args));
	}

	public MagicServer getServer()
	{
		return this.server;
	}
}
