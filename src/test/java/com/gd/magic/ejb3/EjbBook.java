package com.gd.magic.ejb3;

import com.gd.magic.RootEntity;
import com.gd.magic.anno.Column;

/**
 * Test entity: the many side of EjbAuthor.books, with a unique title.
 */
public class EjbBook extends RootEntity {
	@Column(unique = true, size = 64)
	protected String title;

	protected EjbAuthor author;

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public EjbAuthor getAuthor() {
		return author;
	}

	public void setAuthor(EjbAuthor author) {
		this.author = author;
	}
}
