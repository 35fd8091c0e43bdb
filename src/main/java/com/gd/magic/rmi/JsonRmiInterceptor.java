/*
 * Turns a call on a proxied service method into a JSON request sent over a connection from
 * RemoteInterceptor's RmiConnectFactory. It then decodes the JSON reply into the method's return
 * type. An error field in the reply is rethrown as MagicException; void methods return null.
 */
package com.gd.magic.rmi;

import com.gd.magic.MagicException;
import com.gd.magic.util.IntegerUtil;
import com.gd.magic.util.JSONFormatter;
import com.gd.magic.util.JSONParser;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Method;

import net.sf.cglib.proxy.MethodProxy;

import org.apache.log4j.Logger;

public class JsonRmiInterceptor extends RemoteInterceptor {

	static Logger logger = Logger.getLogger(JsonRmiInterceptor.class);

	@Override
	public Object intercept(Method method, Object[] args, MethodProxy proxy)
			throws Throwable {
		String clsName = method.getDeclaringClass().getSimpleName();
		// The action name is the declaring class's simple name with a lower-case first letter,
		// then an underscore and the method name. For example, PropertyService.getProperty becomes
		// propertyService_getProperty.
		clsName = new StringBuilder().append(
				clsName.substring(0, 1).toLowerCase()).append(
				clsName.substring(1)).toString();
		String action = new StringBuilder().append(clsName).append('_').append(
				method.getName()).toString();
		String jsonText = new StringBuilder("{action:\"").append(action)
				.append("\",params:").append(JSONFormatter.objectToStr(args))
				.append("}").toString();
		RmiConnect connect = (RmiConnect) this.getConnect();
		byte[] dataPack = null;
		try {
			OutputStream output = connect.getOutput();
			logger.debug(new StringBuilder("send :").append(jsonText).toString());
			byte[] jsonBytes = jsonText.getBytes();
			byte[] tac = new byte[4];
			// Frame layout: a two-byte body length, the body in the platform charset, then four
			// zero bytes. The reply is read back in the same layout. The length counts bytes, not
			// characters.
			output.write(IntegerUtil.intToBytes(jsonBytes.length, 2));
			output.write(jsonBytes);
			output.write(tac);
			output.flush();
			DataInputStream input = connect.getInput();
			int dataLength = input.readUnsignedShort();
			dataPack = new byte[dataLength];
			input.readFully(dataPack);
			input.readFully(tac);
		} catch (IOException e) {
			// Flags the connection invalid before the finally block closes it; the finally block
			// runs on both the success and the failure path.
			if (connect != null) {
				connect.setInvalid(true);
			}
			throw e;
		} finally {
			this.closeConnect(connect);
		}
		// The reply is only decoded after the connection has been returned, so parse failures do
		// not hold a socket.
		String reply = new String(dataPack);
		logger.debug(new StringBuilder("receive :").append(reply).toString());
		Call replyCall = JSONParser.strToObject(reply, Call.class);
		if (replyCall.getError() != null) {
			throw new MagicException(replyCall.getError());
		}
		Class returnType = method.getReturnType();
		if (returnType != void.class) {
			return JSONParser.strToObject(replyCall.getResult(), returnType);
		} else {
			return null;
		}
	}
}
