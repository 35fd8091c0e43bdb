/*
 * Holds the outcome of one import run: the rows read, the rows that succeeded, and the first
 * failing row with its error.
 */
package com.gd.magic.db;

import com.gd.magic.MagicException;
import com.gd.magic.ViewObject;
import com.gd.magic.util.ExceptionUtil;

public class ImportResult implements ViewObject{
	int success;
	int total;
	String[] line;
	Throwable error;
	public int getSuccess() {
		return success;
	}

	public void setSuccess(int success) {
		this.success = success;
	}

	public String getErrorMsg() {
		return error==null?null:ExceptionUtil.getErrorMsgForView(error);
	}

	/**
	 * Ignores its argument; the message is always derived from error.
	 */
	public void setErrorMsg(String errorMsg) {
	}

	public String[] getLine() {
		return line;
	}

	public void setLine(String[] line) {
		this.line = line;
	}

	public int getTotal() {
		return total;
	}

	public void setTotal(int total) {
		this.total = total;
	}
	public Throwable getError() {
		return error;
	}

	public void setError(Throwable e) {
		error = e;
	}

	public MagicException toException(){
		if(error==null){
			return null;
		}
		// success counts the rows before the failure, so success 3 reports the 1-based row 4; line
		// is joined with commas, or shown empty when null.
		return new MagicException("第"+(success+1)+"条数据处理出错,数据[ "+ arrayToString(line) +" ],错误为[ "+error.getMessage()+" ]",error);
	}

	private String arrayToString(String[] strs) {
		if(strs==null){
			return "";
		}
		StringBuffer sb = new StringBuffer();
		for(String s:strs){
			if(sb.length()>0){
				sb.append(',');
			}
			sb.append(s);
		}
		return sb.toString();
	}
}
