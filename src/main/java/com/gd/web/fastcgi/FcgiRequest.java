/*
 * Holds one FastCGI request: protocol fields set while reading records, the CGI parameters in
 * header, and the path, query and form parameters derived from them. header must be set before any
 * getter that reads it, and setServletPath must be called before prepareParameters when the URI is
 * not a service path. prepareParameters fills parameterMap from the URI and from a POST body, in
 * that order. The constructor creates the paired response, whose output stream carries the session
 * cookie set through newSession.
 */
package com.gd.web.fastcgi;

import com.gd.magic.MagicException;
import com.gd.magic.Response;
import com.gd.web.WebRequest;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;

public class FcgiRequest extends WebRequest{

	public static final String UTF8 = "UTF-8";
	public static final String REMOTE_ADDR = "REMOTE_ADDR";
	public static final String REQUEST_METHOD = "REQUEST_METHOD";
	public static final String REQUEST_URI = "REQUEST_URI";
	public static final String CONTENT_TYPE = "CONTENT_TYPE";
	public static final String CONTENT_LENGTH = "CONTENT_LENGTH";

	/**
	 * FcgiService checks this flag after the first fill of the input stream and rejects the
	 * request if it is still false.
	 */
	boolean isBeginProcessed;
	int requestID;
	boolean keepConnection;
	int role;
	/**
	 * FcgiOutputStream writes this into the END_REQUEST body.
	 */
	int appStatus;

	FcgiInputStream inputStream;
	FcgiResponse response;
	/**
	 * This is null until FcgiService sets it, so header getters fail before that point.
	 */
	Properties header;
	String servletPath;
	String pathInfo;
	String queryString;

	/**
	 * This encoding decodes the POST body and is also named in the Content-type line and used by
	 * FcgiWriter to encode text.
	 */
	String encoding="UTF-8";

	public FcgiRequest(){
		this.response= new FcgiResponse(this);
	}

	@Override
	public int getContentLength() {
		// Integer.parseInt throws NumberFormatException when CONTENT_LENGTH is absent or not
		// numeric.
		return  Integer.parseInt(this.getHeader(CONTENT_LENGTH));
	}

	@Override
	public String getContentType() {
		return this.getHeader(CONTENT_TYPE);
	}

	@Override
	public String getCookie(String key) {
		String value = "";
		String s = header.getProperty("HTTP_COOKIE");
		if(s==null){
			return null;
		}
		int i = 0, j;
		// An empty or "null" value does not end the search, which goes on to the next "key=".
		// Example: "session_id=null; session_id=x1" yields "x1".
		while (value.equals("") || value.equals("null")) {
			i = s.indexOf(key+"=",i);
			if (i < 0){
				return null;
			}
			i =  i + key.length() + 1;
			j =  s.indexOf(";",i);
			if (j < 0){
				value = s.substring(i).trim();
				i = s.length();
			}
			else{
				value = s.substring(i, j).trim();
				i = j+1;
			}
		}
		try {
			// Cookie values are always decoded as UTF-8, whatever the encoding field holds.
			return URLDecoder.decode(value,UTF8);
		} catch (UnsupportedEncodingException uee) {
			throw new MagicException(uee);
		}
	}

	@Override
	public String getEncoding() {
		return encoding;
	}

	@Override
	public String getHeader(String key){
		return header.getProperty(key);
	}
	@Override
	public InputStream getInputStream() {
		return inputStream;
	}

	@Override
	public String getMethod() {
		return getHeader(REQUEST_METHOD);
	}
	
	@Override
	public Map getParameterMap() {
		return parameterMap;
	}

	@Override
	public String getPathInfo() {
		return pathInfo;
	}

	@Override
	public String getRemoteAddr() {
		return this.getHeader(REMOTE_ADDR);
	}

	@Override
	public String getRequestURI() {
		return this.getHeader(REQUEST_URI);
	}

	@Override
	public Response getResponse() {
		return response;
	}
	@Override
	public String getServletPath() {
		return servletPath;
	}
	
	/**
	 * The request URI without its query string, as handles and the ACL match paths.
	 */
	@Override
	public String getInnerContextPath(){
		String uri = this.getRequestURI();
		int i = uri.indexOf('?');
		return i < 0 ? uri : uri.substring(0, i);
	}
	@Override
	public String getContextPath(){
		return null;
	}
	
	
	@Override
	public String getSessionId() {
		return getCookie("session_id");
	}
	
	@Override
	public void newSession(String sessionId) {
		// A null id becomes an empty string, so the header still carries a Set-Cookie line with an
		// empty session_id.
		response.outputStream.newSession(sessionId==null?"":sessionId);

	}
  
	private void parseParamLine(String s) {
    // A limit of 2 keeps later '=' in the value: "a=b=c" gives name "a" and value "b=c". Pieces
    // with no '=' or with a blank name are dropped.
    String[] nAndv = s.split("=", 2);
    if (nAndv.length == 2) {
    	if(nAndv[0].trim().length()==0){
    		return;
    	}
      this.addRequestParamter(nAndv[0], nAndv[1]);
    }

  }

  private void parsePostParams() throws IOException {
    // While parameterMap is still the shared empty map, it is replaced by a mutable one before
    // adding.
    if (parameterMap == Collections.EMPTY_MAP) {
      parameterMap = new HashMap<>(8);
    }

    byte[] buf = new byte[100];
    ByteArrayOutputStream sb = new ByteArrayOutputStream();
    int c = 0;
    // Reads in chunks of up to 100 bytes until the end of the stdin stream, and decodes the whole
    // body at once, so a character cut between chunks stays whole. The body is then split into
    // lines.
    do {
      c = inputStream.read(buf);
      // A read that returns 0 or -1 ends the body.
      if (c > 0)
        sb.write(buf, 0, c);
    } while (c > 0);
    String params = new String(sb.toByteArray(), encoding);
    // The body is split only on "\n", one name=value pair per line, so "a=1\nb=2" gives two
    // parameters.
    StringTokenizer st = new StringTokenizer(params, "\n");
    while (st.hasMoreTokens()) {
      parseParamLine(st.nextToken());
    }
  }

  public void prepareParameters() throws IOException {
	  //restful service parameters parser 
	  String SERVICE="/service/";
	  String requestURI = this.getRequestURI();
	  int qInd = -1;
	  this.queryString = null;
	  // Example: "/service/user/get/id=3" gives pathInfo "userService.get." and queryString
	  // "id=3". A URI with no second '/' after "/service/" is rejected.
	  if (requestURI.startsWith(SERVICE)) {
		  qInd = requestURI.indexOf("/", SERVICE.length());
		  if (qInd < 0){
			  throw new MagicException("service not specified :" + requestURI);
		  }
		  String service = requestURI.substring(SERVICE.length(), qInd);
		  this.pathInfo = service + "Service.";
		  int qInd2 = requestURI.indexOf("/", qInd + 1);
		  if (qInd2 < 0) {
			  this.pathInfo += requestURI.substring(qInd + 1);
		  } else {
			  this.pathInfo += requestURI.substring(qInd + 1, qInd2);
			  this.queryString = requestURI.substring(qInd2 + 1);
			  // Backticks and then "%60" both become '%', so "a`20b" turns into "a%20b".
			  this.queryString = this.queryString.replace('`', '%');
			  this.queryString = this.queryString.replaceAll("%60", "%");
		  }
		  this.pathInfo += ".";

	  } else {
		  qInd = requestURI.indexOf("?");
		  if (qInd >= 0) {
			  // This needs servletPath to be set: with servletPath "/app", "/app/x?a=1" gives
			  // pathInfo "/x" and query "a=1".
			  this.pathInfo = requestURI.substring(this.servletPath.length(), qInd);
			  this.queryString = requestURI.substring(qInd + 1);
		  } else {
			  this.pathInfo = requestURI.substring(this.servletPath.length());
		  }

	  }

	  // Empty results become null, so an empty path and an empty query look the same as absent
	  // ones.
	  if ("".equals(this.pathInfo)) {
		  this.pathInfo = null;
	  }

	  if ("".equals(queryString)) {
		  queryString = null;
	  }


	  if (queryString != null) {
		  if (parameterMap == Collections.EMPTY_MAP) {
			  parameterMap = new HashMap<>(3);
		  }
		  // Pairs are split on '&', and empty pieces fall through parseParamLine unused.
		  for (String s : queryString.split("&")) {
			  parseParamLine(s);
		  }

	  }


	  // A multipart body is not read here and stays in the input stream.
	  if ("POST".equals(this.getMethod())
			  && !isMultipart()) {
		  parsePostParams();
	  }
	  // This runs last, after the query and the body have both added their parameters.
	  this.turnListsToArray();

	  return;

  }

  public void setEncoding(String encoding) {
    this.encoding = encoding;
  }

  public void setInputStream(FcgiInputStream inputStream) {
    this.inputStream = inputStream;
  }
  public void setServletPath(String servletPath) {
	  String requestURI = this.getRequestURI();
	  // The URI must start with servletPath so that prepareParameters can cut the prefix off.
	  // header must already be set because the URI is read from it.
	  if(!requestURI.startsWith(servletPath)){
		  throw new MagicException("错误的servletPath:"+servletPath+",requestURI="+requestURI);
	  }
	  this.servletPath=servletPath;
  }

}
