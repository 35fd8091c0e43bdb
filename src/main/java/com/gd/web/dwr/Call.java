/*
 * Mutable holder for one call, with package-private fields and no methods.
 */
package com.gd.web.dwr;

import java.lang.reflect.Method;

/**
 * 一次web远程调用:服务、方法、参数、结果及格式化后的回复
 */
public class Call {
	String serviceName;
	String methodName;
	Method method;
	Object[] params;
	Object result;
	String reply;
}
