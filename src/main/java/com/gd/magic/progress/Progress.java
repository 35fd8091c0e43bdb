/*
 * Plain view object for one job: an id, a completion percent and a description text.
 */
package com.gd.magic.progress;

import com.gd.magic.ViewObject;

/**
 * State of one long job, kept in the session by ProgressService.
 */
public class Progress implements ViewObject {

	/**
	 * The id is boxed, so it stays null until assigned.
	 */
	private Long id;

	private int percent;

	private String description;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public int getPercent() {
		return percent;
	}

	public void setPercent(int percent) {
		this.percent = percent;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}
}
