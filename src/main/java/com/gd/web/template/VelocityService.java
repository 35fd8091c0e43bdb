/*
 * Renders web requests through a Velocity engine set up with the file loader and relative resource
 * manager. Each thread reuses one MVContext and records in currentOutput the writer now being
 * written, so parse, called while a template merges, writes into the same place. A page body may
 * set "layout"; the body is then rendered to a string and merged into that layout as
 * screen_content, and the layout found for each template is cached with its timestamp. For
 * cacheable URL extensions, Last-Modified and If-Modified-Since use second-granular times tagged
 * by locale.
 */
package com.gd.web.template;

import com.gd.magic.MagicException;
import com.gd.magic.MagicFactory;
import com.gd.magic.MagicHelper;
import com.gd.magic.Request;
import com.gd.magic.Response;
import com.gd.magic.Service;
import com.gd.magic.ServiceLifecyle;
import com.gd.web.MagicWebHelper;

import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;

import net.sf.ehcache.Cache;
import net.sf.ehcache.CacheManager;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.log4j.Logger;
import org.apache.velocity.Template;
import org.apache.velocity.app.VelocityEngine;

/**
 * velocity解析类
 * 
 */
public class VelocityService implements ServiceLifecyle, Service
{
	// 定义模板扩展名默认的值.
	static final String DEFAULT_EXT = "vm";

	public static final String HEADER_LAST_MODIFIED = "Last-Modified";

	public static final String HEADER_IF_MODIFIED = "If-Modified-Since";

	static Logger logger = Logger.getLogger(VelocityService.class);

	private VelocityEngine engine;

	MagicHelper helper = MagicFactory.getHelper();

	MagicWebHelper webHelper = MagicFactory.getService(MagicWebHelper.class);

	private Map<String, TemplateProp> templateCache = new ConcurrentHashMap<String, TemplateProp>();

	/**
	 * One context per thread is reused across requests, and every merge path clears it in finally
	 * so values do not carry over to the next request on that thread.
	 */
	static ThreadLocal<MVContext> currentContext = new ThreadLocal<MVContext>()
	{

		protected MVContext initialValue()
		{
			return new MVContext();
		}

	};

	/**
	 * Holds the writer of the merge in progress; parse reads it, so it must be set before a
	 * template that calls parse is merged.
	 */
	static ThreadLocal<Writer> currentOutput = new ThreadLocal<Writer>();

	VelocityService tx;

	Cache pageCache = null;

	CacheManager cacheManager = CacheManager.getInstance();

	/**
	 * One formatter per thread, as SimpleDateFormat is not thread-safe. HTTP dates are in GMT.
	 */
	static ThreadLocal<SimpleDateFormat> HTTP_FORMAT = new ThreadLocal<SimpleDateFormat>()
	{

		protected SimpleDateFormat initialValue()
		{
			SimpleDateFormat format = new SimpleDateFormat(
					"EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.ENGLISH);
			format.setTimeZone(TimeZone.getTimeZone("GMT"));
			return format;
		}

	};

	public void onCreate()
	{
		engine = new VelocityEngine();

		engine.setProperty("resource.loader", "file");

		engine.setProperty("resource.manager.class",RelativeResourceManager.class.getName());
		
		engine.setProperty("file.resource.loader.class",
				FileResourceLoader.class.getName());
		engine.setProperty("file.resource.loader.path", MagicFactory
				.getAppContext().getRealPath(""));
		engine.setProperty("file.resource.loader.cache", "true");
		// Loaded templates are cached, and the engine checks them for changes on disk at most
		// every 2 seconds.
		engine.setProperty("file.resource.loader.modificationCheckInterval",
				new Long(2));
		// 设置模板字符集
		engine.setProperty("input.encoding",helper.getEncoding());
		engine.setProperty("output.encoding", helper.getEncoding());
		
		try
		{
			engine.init();
		}
		catch (Exception e)
		{
			throw new MagicException("Exception while init VelocityEngine ", e);
		}
	}

	public void onShutdown()
	{
	}

	public VelocityService getTx()
	{
		if (tx == null)
			tx = MagicFactory.getProxy(VelocityService.class);
		return tx;
	}

	public void parse(String template, Map params) throws Exception
	{
		long begin = System.currentTimeMillis();
		MVContext context = currentContext.get();
		Writer output = currentOutput.get();
		try
		{
			// The params become visible to the nested template through MVContext's local-map
			// lookup, and are detached in finally even if the merge fails.
			context.setLocalMap(params);
			engine.getTemplate(template).merge(context, output);
		}
		finally
		{
			context.setLocalMap(null);
		}
		logger.debug(new StringBuilder("parse cost ").append(
				System.currentTimeMillis() - begin).append("ms").toString());
	}

	public static MVContext getCurrentContext()
	{
		return currentContext.get();
	}

	public void handleWebRequest(Request req, Response response)
			throws IOException
	{

		long begin = System.currentTimeMillis();

		mergeTemplate(req, response);

		logger.debug(new StringBuilder(String.valueOf(System
				.currentTimeMillis()
				- begin)).append("ms").toString());
	}

	Map<String, Integer> localeIndex = new ConcurrentHashMap<String, Integer>();

	/**
	 * 当前请求locale对应的编号，用于区分不同locale的最后更新时间
	 */
	private int getLocaleIndex()
	{
		Locale locale = helper.getLocale();
		if (locale == null)
			return 0;
		String str = locale.toString();
		Integer index = localeIndex.get(str);
		if (index == null)
		{
			synchronized (localeIndex)
			{
				index = localeIndex.get(str);
				if (index == null)
				{
					// Indexes are multiples of 1000: the first locale seen gets 1000, the second
					// 2000. All puts happen under the lock, and the re-read inside it keeps two
					// threads from giving one locale two numbers.
					index = (localeIndex.size() + 1) * 1000;
					localeIndex.put(str, index);
				}
			}
		}
		return index;
	}

	/**
	 * Merges the named template, without layout, into output with the current context.
	 */
	public void mergeTemplate(String template, Writer output)
	{
		MVContext context = currentContext.get();
		try
		{
			currentOutput.set(output);
			engine.getTemplate(template).merge(context, output);
		}
		catch (Exception e)
		{
			throw new MagicException("模板输出失败:" + template, e);
		}
		finally
		{
			context.clear();
		}
	}

	public void mergeTemplate(Request req, Response response) throws IOException
	{
		String template = req.getPathInfo();
		Writer output = response.getWriter();
		Template t = null;
		TemplateDef td = null;
		MVContext context = currentContext.get();
		try
		{
			// Example: path "/news/list.htm" gives name "/news/list" and URL extension "htm". A
			// TemplateDef's ext replaces that extension, otherwise "vm" is used, and the leading
			// slash is dropped later, giving "news/list.vm"; a path without a dot just gets ".vm".
			int dotIndex = template.lastIndexOf(".");
			String ext = null;
			String name = null;
			if (dotIndex >= 0)
			{
				name = template.substring(0, dotIndex);
				String urlExt = template.substring(dotIndex + 1);
				td = webHelper.getTemplateDef(urlExt);
				if (td != null)
					ext = td.getExt();
			}
			else
				name = template;
			if (ext == null)
				ext = DEFAULT_EXT;
			name = new StringBuilder(String.valueOf(name)).append(".").append(
					ext).toString();

			// 以"/"开头的字符串用file方式不认识
			if (name.startsWith("/")) {
				name = name.substring(1);
			}

			logger.debug(new StringBuilder("context*************:").append(
					output.toString()).toString());

			// Loaded before the cache check because its last-modified time is what the
			// If-Modified-Since header is compared against.
			t = engine.getTemplate(name);
			// 如果缓存过了能够处理缓存，那么不需要去处理了。
			if (td != null && td.isBscache())
			{
				String ifStr = req.getHeader(HEADER_IF_MODIFIED);
				if (ifStr != null)
				{
					try
					{
						long ifLong = HTTP_FORMAT.get().parse(ifStr).getTime();
						// The header has whole-second precision, so this equality can hold only
						// because getHttpLastModified yields whole seconds plus a multiple of
						// 1000.
						if (ifLong == getHttpLastModified(t.getLastModified()))
						{
							logger.info(new StringBuilder(String
									.valueOf(name))
									.append(":content not changed").toString());
							response.setStatus(304);
							// Returning here skips the body and the Last-Modified header, but
							// finally still clears the context.
							return;
						}
					}
					catch (Exception e)
					{
						// An unparsable header is logged and the page is rendered normally.
						logger.error(new StringBuilder(
								"if_modified head format error : ")
								.append(ifStr).toString());
					}
				}
			}
			TemplateProp cacheT = templateCache.get(name);
			// A hit needs an unchanged template timestamp; the layout found earlier is then reused
			// without buffering the body to look for one.
			if (cacheT != null && cacheT.lastModified == t.getLastModified())
			{
				// 缓存找到，并且没有更新过。
				if (cacheT.layout == null)
				{
					// 不需要layout
					currentOutput.set(output);
					t.merge(context, output);
				}
				else
				{
					// 存在layout
					StringWriter sw = new StringWriter();
					// The body goes to a buffer so its text can be placed into the layout;
					// currentOutput follows so that nested parse output lands in the buffer too.
					currentOutput.set(sw);
					t.merge(context, sw);
					String content = sw.toString();
					Template lt = engine.getTemplate(cacheT.layout);
					context.put("screen_content", content);
					currentOutput.set(output);
					lt.merge(context, output);
				}
			}
			else
			{
				logger.debug(new StringBuilder(
						"parse template to check layout : ").append(name)
						.toString());
				StringWriter sw = new StringWriter();
				currentOutput.set(sw);
				t.merge(context, sw);
				String content = sw.toString();
				// The layout is known only after the body has run, because the template sets it as
				// a context variable.
				String layout = (String) context.get("layout");
				if (layout != null)
				{
					if (!layout.startsWith("/"))
					{
						int slashIndex = name.lastIndexOf("/");
						if (slashIndex >= 0)
						{
							// Example: template "news/list.vm" with layout "main.vm" uses
							// "news/main.vm"; a layout starting with "/" is passed on unchanged.
							layout = new StringBuilder(name.substring(0,
									slashIndex + 1)).append(layout).toString();
						}
					}
					Template lt = engine.getTemplate(layout);
					context.put("screen_content", content);
					currentOutput.set(output);
					lt.merge(context, output);
				}
				else
				{
					output.write(content);
				}
				cacheT = new TemplateProp();
				cacheT.lastModified = t.getLastModified();
				cacheT.layout = layout;
				// Records the layout, or null, so later requests for the unchanged template render
				// directly or with the same layout.
				templateCache.put(name, cacheT);
			}
		}
		catch (Exception e)
		{
			logger.error("模板输出失败", e);
			try
			{
				// Failures are written into the page as a heading plus the HTML-escaped exception
				// message instead of being thrown; only a failure to write that message
				// propagates.
				output.write("<h1>模板输出失败</h1>");
				output.write(StringEscapeUtils.escapeHtml(e.getMessage()));

			}
			catch (IOException ioe)
			{
				throw new MagicException(ioe);
			}
		}
		finally
		{
			context.clear();
		}
		// The header is added even after a rendering error, as long as the template was loaded.
		if (t != null && td != null && td.isBscache())
		{
			response.addHeader(HEADER_LAST_MODIFIED, HTTP_FORMAT.get()
					.format(new Date(getHttpLastModified(t.getLastModified()))));
		}
	}

	long ONEDAY = 86400 * 1000;

	/**
	 * 获取http的最后更新时间：距现在超过一天时取当天的整日时间，否则截到秒，再加上locale编号
	 */
	private long getHttpLastModified(long lastModified)
	{
		long now = System.currentTimeMillis();
		// Times older than one day become the start of the current UTC day, otherwise they are
		// truncated to seconds. Example: a recent time ending in 5567 ms becomes 5000, plus 1000
		// for the first locale gives 6000.
		if (lastModified < (now - ONEDAY))
			lastModified = (now / ONEDAY) * ONEDAY;
		else
			lastModified = (lastModified / 1000) * 1000;
		return lastModified + getLocaleIndex();
	}
}
