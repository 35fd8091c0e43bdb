/*
 * Serves the JSON remote calls sent by JsonRmiInterceptor. handleRequest reads one framed request
 * from a MINA session, dealJson runs it through invokeJson on the proxy from getTx, and the reply
 * is written back in the same frame. invokeJson resolves the action to a MethodDef through
 * ServiceHelper, converts each string parameter to its parameter type and invokes the method on
 * the service from MagicFactory. A failure inside the call becomes an error reply; a failure while
 * reading or writing closes the session.
 */
package com.gd.magic.rmi;

import com.gd.magic.FilterException;
import com.gd.magic.MagicException;
import com.gd.magic.MagicFactory;
import com.gd.magic.MagicHelper;
import com.gd.magic.Service;
import com.gd.magic.kernel.MethodDef;
import com.gd.magic.kernel.ServiceHelper;
import com.gd.magic.util.ExceptionUtil;
import com.gd.magic.util.IntegerUtil;
import com.gd.magic.util.JSONFormatter;
import com.gd.magic.util.JSONParser;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.apache.mina.core.session.IoSession;

public class JsonRmiService implements Service {

	static Logger logger = Logger.getLogger(JsonRmiService.class);

	MagicHelper helper = MagicFactory.getHelper();

	ServiceHelper serviceHelper = MagicFactory
			.getService(ServiceHelper.class);

	JsonRmiService tx;

	private String dealJson(String jsonText){
		try {
			// A null result gives "{}"; otherwise the JSON result is wrapped as {result:...},
			// which the client parses as a Call.
			String result = this.getTx().invokeJson(jsonText);
			if (result == null) {
				return "{}";
			} else {
				return new StringBuilder("{result:").append(result).append(
						"}").toString();
			}
		} catch (Throwable ex) {
			// 正常错误,向客户端进行反馈
			Throwable cause = ExceptionUtil.trimInvocationException(ex);
			logger.warn("rmi execution failed: ", new FilterException(cause));
			String msg = ExceptionUtil
					.getErrorMsgForView(cause);
			// Backslashes are escaped before quotes so that the backslashes added for quotes are
			// not doubled. For example, the message a"b becomes {error: "a\"b"}.
			return new StringBuilder("{error: \"").append(
					msg.replace("\\", "\\\\").replace("\"", "\\\"")).append("\"}")
					.toString();
		}
	}
	
	public JsonRmiService getTx() {
		if(tx==null){
			tx = MagicFactory.getProxy(JsonRmiService.class);
		}
		return tx;
	}
	
	public void handleRequest(IoSession session, InputStream inStream,
			OutputStream out, Properties properties) {
		logger.debug(new StringBuilder("SocketServerThread ").append(
				Thread.currentThread().hashCode())
				.append(" 开始服务").toString());
		// Records the caller's address through the helper before the request is handled.
		this.helper.setLoginIP(session.getRemoteAddress().toString());
		try {
			out = new BufferedOutputStream(out);
			DataInputStream input = new DataInputStream(new BufferedInputStream(
					inStream));
			// Reads a two-byte unsigned length, that many body bytes and a four-byte trailer,
			// matching the frame JsonRmiInterceptor writes.
			int dataLength = input.readUnsignedShort();
			byte[] dataPack = new byte[dataLength];
			byte[] tac = new byte[4];
			input.readFully(dataPack);
			input.readFully(tac);
			String receive = new String(dataPack);
			logger.debug(new StringBuilder("receive :").append(new String(dataPack)).toString());
			String reply = this.dealJson(receive);
			logger.debug(new StringBuilder("send :").append(reply).toString());
			byte[] replyB = reply.getBytes();
			out.write(IntegerUtil.intToBytes(replyB.length, 2));
			out.write(replyB);
			byte[] nTac = new byte[4];
			out.write(nTac);
			out.flush();
		} catch (Exception e) {
			logger.error("处理rmi请求时出错", e);
			session.close();
			return;
		} finally {
			// Runs on every path, including after the session is closed on error.
			this.helper.setSession(null);
			logger.debug(new StringBuilder("SocketServerThread ").append(
					Thread.currentThread().hashCode()).append(" 关闭").toString());
		}
	}

	/**
	 * invoke object from json text
	 */
	@SuppressWarnings("unchecked")
	String invokeJson(String jsonText) throws Exception {
		Call call = JSONParser.strToObject(jsonText, Call.class);
		MethodDef methodDef = this.serviceHelper.getMethodDef(call
				.getAction());
		// 目前只支持字符串而已。
		Object[] params = JSONParser.strToObject(call.getParams(),
				Object[].class, String.class);
		Method method = methodDef.getMethod();
		if (!Modifier.isPublic(method.getModifiers())) {
			throw new MagicException(new StringBuilder().append(method).append(
					"不是public方法,无法通过外部调用").toString());
		}
		// Each string is parsed again as JSON against the parameter type at the same position.
		for (int j = 0; j < method.getParameterTypes().length; j++) {
			params[j] = JSONParser.strToObject(((String) params[j]), method
					.getParameterTypes()[j]);
		}
		Object object = MagicFactory.getService(methodDef.getServiceDef()
				.getService());
		Object result = method.invoke(object, params);
		return result == null ? null : JSONFormatter.objectToStr(result);
	}

}
