/*
 * Handles one FastCGI connection's request from start to end. It reads the begin record, maps the
 * role into a ROLE header, reads the parameters, then switches the input stream to body data. It
 * builds the output stream and writer and passes both to MagicWebHelper. Errors are logged and,
 * when a writer exists, written into the response as escaped HTML. The finally block closes the
 * writer, which sends the closing records, and then the input stream, ignoring any failure.
 */
package com.gd.web.fastcgi;

import com.gd.magic.MagicException;
import com.gd.magic.MagicFactory;
import com.gd.magic.Service;
import com.gd.web.MagicWebHelper;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.apache.mina.core.session.IoSession;

public class FcgiService implements Service{

	static Logger logger = Logger.getLogger(FcgiService.class);
	MagicWebHelper webHelper;
	
	public FcgiService(){
		webHelper = MagicFactory.getService(MagicWebHelper.class);
	}

	public void handleRequest(IoSession session, InputStream inStream,OutputStream out,Properties properties){
		FcgiRequest request = new FcgiRequest();
		
		FcgiResponse response = request.response;
		try {
			request.inputStream = new FcgiInputStream(inStream, 8 * 1024, 0, request);

            
			//读取begin请求
			request.inputStream.fill();
			if (!request.isBeginProcessed) {
				throw new MagicException("Fastcgi协议处理错误:未知报文头");
			}

			request.header =  new Properties();
			// Roles 1 to 3 are the FastCGI responder, authorizer and filter. Any other value
			// aborts the request.
			switch (request.role) {
			case 1: //FCGI_RESPONDER
				request.header.put("ROLE", "RESPONDER");
				break;
			case 2: //FCGI_AUTHORIZER
				request.header.put("ROLE", "AUTHORIZER");
				break;
			case 3: //FCGI_FILTER
				request.header.put("ROLE", "FILTER");
				break;
			default:
				throw new MagicException("Fastcgi协议处理错误:错误的role"+ request.role);
			}
			// Reader types 4 and 5 are the FastCGI PARAMS and STDIN record types, so parameters
			// are read before the body is.
			request.inputStream.setReaderType(4);
			FcgiParser.readParams(request.inputStream, request.header);
			request.inputStream.setReaderType(5);
			// The writer exists only from here on, so a failure before this point produces no
			// error text for the client.
			response.outputStream = new FcgiOutputStream(session, 8 * 1024,request);
			response.writer = new FcgiWriter(response.outputStream);

			webHelper.handleRequest(request, response);
			response.writer.flush();
		} catch (Exception ex) {
			logger.error("Fastcgi协议处理错误",ex);
			if (response.writer != null) {
				response.writer.println("<h1>FastCGI error (Java)</h1>");
				// The message is escaped so it is shown as text. A null message becomes null,
				// which FcgiWriter prints as an empty line.
				response.writer.println(escapeHtml(ex.getMessage()));
			}

		} finally {
			if (response.writer != null) {
				try {
					// Closing the writer closes the output stream, which sends the end records and
					// waits for them.
					response.writer.close();
					if (request.isMultipart()) {
						try {
							Thread.sleep(1);
						} catch (Exception ex) {
						}
					}
				} catch (Exception ex) {
				}
			}
			if (request.inputStream != null) {
				try {
					request.inputStream.close();
				} catch (Exception ex) {
				}
			}
		}
	}

	/**
	 * Replaces the five HTML-special characters with entities, for example "a<b" becomes "a&lt;b".
	 */
	private static String escapeHtml(String s) {
		if (s == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(s.length() + 16);
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '&': sb.append("&amp;"); break;
			case '"': sb.append("&quot;"); break;
			case '\'': sb.append("&#39;"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}

}
