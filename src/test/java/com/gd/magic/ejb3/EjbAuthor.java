/*
 * Test entity for a bidirectional one-to-many: an author with a name and a set of EjbBook,
 * declared through the static hasMany map.
 */
package com.gd.magic.ejb3;

import com.gd.magic.RootEntity;

import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Test entity: the one side of a bidirectional one-to-many with EjbBook.
 */
public class EjbAuthor extends RootEntity {
	/**
	 * Maps the collection property books to its element class.
	 */
	public static final Map hasMany = Collections.singletonMap("books", EjbBook.class);

	protected String name;

	/**
	 * Starts as an empty set, so getBooks().size() works on a new author.
	 */
	protected Set<EjbBook> books = new HashSet<EjbBook>();

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Set<EjbBook> getBooks() {
		return books;
	}

	public void setBooks(Set<EjbBook> books) {
		this.books = books;
	}
}
