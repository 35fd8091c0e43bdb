/*
 * Serves remote calls whose request path names a service and method, parsing JSON parameters,
 * running an optional configured interceptor, invoking the method and formatting the reply as JSON
 * or XML. handleWebRequest calls execute through the proxy from getTx, prints the reply and hands
 * it to DiskCacheService for disk caching. On failure it writes a JSON object with an _error
 * message instead.
 */
package com.gd.web.dwr;

import com.gd.magic.FilterException;
import com.gd.magic.MagicException;
import com.gd.magic.MagicFactory;
import com.gd.magic.Request;
import com.gd.magic.Response;
import com.gd.magic.Service;
import com.gd.magic.kernel.MethodDef;
import com.gd.magic.kernel.ServiceHelper;
import com.gd.magic.util.ExceptionUtil;
import com.gd.magic.util.JSONFormatException;
import com.gd.magic.util.JSONFormatter;
import com.gd.magic.util.JSONParser;
import com.gd.magic.util.XMLFormatter;
import com.gd.web.cache.DiskCacheService;
import com.gd.web.util.JavascriptUtil;

import java.io.IOException;
import java.io.PrintWriter;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.URLDecoder;

import org.apache.log4j.Logger;

public class DWRService implements Service {
	public static final int FORMAT_JSON = 0;
	public static final int FORMAT_XML = 1;

	static Logger logger=Logger.getLogger(DWRService.class);

	ServiceHelper serviceHelper = MagicFactory.getService(ServiceHelper.class);

	String interceptor = MagicFactory.getHelper().getProperty("web.interceptor");

	DiskCacheService cacheService=MagicFactory.getProxy(DiskCacheService.class);

	/**
	 * Path parsing example: "/user/find.xml" gives service "user", method "find" and XML output; a
	 * path without a slash leaves methodName null.
	 */
	public Call execute(Request req) throws Exception {
		Call call = new Call();

		String s = req.getPathInfo();
		if (s.startsWith("/")) {
			s = s.substring(1);
		}

		// 切分service, method, format
		int i = s.indexOf("/");
		if (i < 0) {
			call.serviceName = s;
		} else {
			call.serviceName = s.substring(0, i);
			call.methodName = s.substring(i + 1);
			int j = call.methodName.lastIndexOf(".");
			if (j >= 0) {
				call.methodName = call.methodName.substring(0, j);
			}
		}
		int returnFormat = FORMAT_JSON;
		// The extension comes from the last dot of the whole path, and only ".xml" (any case)
		// selects XML.
		i = s.lastIndexOf('.');
		if (i >= 0) {
			String ext = s.substring(i);
			if (".xml".equalsIgnoreCase(ext)) {
				returnFormat = FORMAT_XML;
			}
		}


		// Methods are registered under service name, underscore, method name, e.g. "user_find".
		MethodDef methodDef = serviceHelper.getMethodDef(call.serviceName + "_"
				+ call.methodName);

		Method method = methodDef.getMethod();
		if (!Modifier.isPublic(method.getModifiers())) {
			throw new MagicException(method + "不是public方法,无法通过外部调用");
		}

		String paramStr = req.getParameter("ps");
		if (paramStr != null){
			// Angle brackets in the parameter string become 《 and 》 before parsing.
			paramStr = paramStr.replace("<", "《");
			paramStr = paramStr.replace(">", "》");
		}
		Object[] params = null;
		try{
			params = JSONParser.strToParams(paramStr,
					method.getParameterTypes());
		}catch(JSONFormatException jfe){
			throw new MagicException("json param error",jfe);
		}

		Object object = MagicFactory.getService(methodDef.getServiceDef()
				.getService());

		//interceptor must call after Parsing param
		if (interceptor != null) {
			// The interceptor receives service name, method name and parsed params; an exception
			// from it ends the call before the target method runs.
			MethodDef aclCheck = serviceHelper.findMethodDef(interceptor);
			if (aclCheck != null) {
				Object checker = MagicFactory.getService(aclCheck
						.getServiceDef().getService());
				aclCheck.getMethod().invoke(checker,
						new Object[] { call.serviceName, call.methodName,params });
			}
		}


		Object reply = method.invoke(object, params);

		switch (returnFormat) {
			case FORMAT_XML:
				call.reply = XMLFormatter.objectToStr(reply);
				break;
			case FORMAT_JSON:
			default:
				call.reply = JSONFormatter.objectToStr(reply, true);
		}
		call.method = method;
		call.result = reply;
		call.params = params;
		return call;
	}

	/**
	 * Lazily fetched proxy so execute runs through the factory proxy rather than directly on this
	 * instance.
	 */
	DWRService tx;

	public DWRService getTx() {
		if (tx == null) {
			tx = MagicFactory.getProxy(DWRService.class);
		}
		return tx;
	}

	public void handleWebRequest(Request req, Response sres) throws IOException {
		PrintWriter out = sres.getWriter();
		try {
			// 远程调用
			Call call = getTx().execute(req);

			out.print(call.reply);
			out.flush();
			// Caching happens after the reply is flushed, using the decoded request URI as the
			// file name under the cache folder.
			cacheService.cacheMethodResult(call.method,call.params,
					URLDecoder.decode(req.getRequestURI(),"UTF-8"),call.reply);
		} catch (final Throwable ex) {
			// Errors from execute or caching are reduced to their cause, logged, and returned as
			// {_error: "..."} with the message escaped for JavaScript.
			Throwable cause=ExceptionUtil.trimInvocationException(ex);

			logger.warn(new StringBuilder("request ").append(req.getRequestURI()).append(" execution failed: ").toString(),
					new FilterException(cause));
			String msg=ExceptionUtil.getErrorMsgForView(cause);
			String error=new StringBuilder("{_error: \"").append(JavascriptUtil.escapeJavaScript(msg)).append("\"}").toString();
			out.print(error);
			out.flush();
		}

	}

}
