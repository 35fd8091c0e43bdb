/*
 * Plain view object for one json rmi frame: action and params for a request, result or error for a
 * reply. Each field has a getter and setter and is null until set.
 */
package com.gd.magic.rmi;

import com.gd.magic.ViewObject;

/**
 * json rmi的一帧:请求{action,params},应答{result}或{error}.
 * 各属性保存对应json值的原文,由调用方按需要的类型再解析
 */
public class Call implements ViewObject {

	private String action;

	private String params;

	private String result;

	private String error;

	public String getAction() {
		return action;
	}

	public void setAction(String action) {
		this.action = action;
	}

	public String getParams() {
		return params;
	}

	public void setParams(String params) {
		this.params = params;
	}

	public String getResult() {
		return result;
	}

	public void setResult(String result) {
		this.result = result;
	}

	public String getError() {
		return error;
	}

	public void setError(String error) {
		this.error = error;
	}
}
