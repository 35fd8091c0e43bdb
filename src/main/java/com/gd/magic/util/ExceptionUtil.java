/*
 * Strips reflective wrapper layers from a thrown exception and turns an exception into a message
 * shown to users.
 */
package com.gd.magic.util;

import java.lang.reflect.InvocationTargetException;

/**
 * 异常处理的一些工具.
 */
public abstract class ExceptionUtil {
	
	/**
	 * 去除Exception外包异常层次.
	 * <br>直接从逻辑异常的堆栈信息容易看不出出错的位置,去除掉无用的异常包装层次,显示最有用的
	 * 
	 * @param e
	 * @return 去除InvocationTargetException包装层次后的异常,没有可去除的层次则原样返回
	 */
	public static Throwable trimInvocationException(Throwable e) {
		//--- java.lang.reflect.InvocationTargetException
		//------ java.lang.NullPointerException
		Throwable root = e;
		Throwable exp, cause;
		exp = e;
		cause = exp.getCause();
		while (cause != null) {
			//RuntimeException的包装层次直接向下查找
			if (!(exp instanceof RuntimeException)) {
				if (exp instanceof InvocationTargetException) {
					root = cause;
				}
				else {
					return root;
				}
			}
			exp = cause;
			cause = exp.getCause();
		}
		return root;	
	}
	
	/**
	 * 获得用于向普通用户呈现的错误信息,处理AssertionError中包含的无用信息
	 */
	public static String getErrorMsgForView(Throwable ex) {		
		String msg = ex.getMessage();
		if (msg == null) {
			msg = "系统错误";
		}
		else {
			if (ex instanceof AssertionError) {
				// For an assertion message such as "x must be set. Expression: ...", only "x must
				// be set" is kept.
				int i = msg.indexOf(". Expression"); 
				if (i > 0) {
					msg = msg.substring(0, i);
				}
			}
		}
		return msg;
	}	
	

}
