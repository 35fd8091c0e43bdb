/*
 * Entity root with an Integer id that the program sets before each save.
 */
package com.gd.magic;

/**
 * 以Integer为主键的实体根类，主键由程序在保存前指定
 */
public abstract class AssignedIdEntity extends Entity
{
	/**
	 * Holds the same string that DomainBinder compares against to mark an assigned id.
	 */
	public static final String idStrategy = "assigned";

	protected Integer id;

	public Integer getId()
	{
		return id;
	}

	public void setId(Integer id)
	{
		this.id = id;
	}
}
