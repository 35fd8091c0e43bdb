package com.gd.magic.task;

import com.gd.magic.RootEntity;
import com.gd.magic.anno.Column;

import java.util.Date;

/**
 * One row per singleton task code. A beginTime marks the task as running in some process; null
 * means free.
 */
public class SingleTaskLock extends RootEntity {

	@Column(unique = true)
	protected String code;

	protected Date beginTime;

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public Date getBeginTime() {
		return beginTime;
	}

	public void setBeginTime(Date beginTime) {
		this.beginTime = beginTime;
	}
}
