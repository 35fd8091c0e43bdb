/*
 * Base for entities whose Long id and int version are read and set through plain bean accessors.
 */
package com.gd.magic;

/**
 * 以Long为主键的实体根类：主键由数据库序列生成，version做乐观锁
 */
public abstract class RootEntity extends Entity
{
	/** DomainClass按此名映射版本属性 */
	public static final String versionProperty = "version";

	protected Long id;

	/**
	 * Is 0 on a new object, since an int field cannot be null.
	 */
	protected int version;

	public Long getId()
	{
		return id;
	}

	public void setId(Long id)
	{
		this.id = id;
	}

	public int getVersion()
	{
		return version;
	}

	public void setVersion(int version)
	{
		this.version = version;
	}
}
