/*
 * A name/value setting attached to any entity, keyed by entityName, entityId and name. System-wide
 * settings use entityName "system" and entityId -1. On first save, preUpdate derives uniqueId from
 * the three key parts. Because that column is unique, a second row with the same key fails to
 * insert.
 */
package com.gd.magic.property;

import com.gd.magic.RootEntity;
import com.gd.magic.anno.Column;
import com.gd.magic.anno.Entity;

@Entity(cacheUsage="nonstrict-read-write")
public class Property extends RootEntity {

	public static final String SYSTEM = "system";
	
	public static final Long SYSTEM_ID = new Long(-1);

	protected Long entityId;

	@Column(size = 32)
	protected String entityName;

	@Column(size = 64)
	protected String name;

	@Column(size = 128)
	protected String value;

	@Column(unique = true, size = 64)
	protected String uniqueId;

	public String getUniqueId() {
		return uniqueId;
	}

	public void setUniqueId(String uniqueId) {
		this.uniqueId = uniqueId;
	}

	public Long getEntityId() {
		return entityId;
	}

	public String getEntityName() {
		return entityName;
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}

	public void setEntityId(Long entityId) {
		this.entityId = entityId;
	}

	public void setEntityName(String entityName) {
		this.entityName = entityName;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setValue(String value) {
		this.value = value;
	}

	@Override
	public void preUpdate(boolean isNew) {
		// Only new rows get a key. For example, the system property timeout gets
		// "system_-1_timeout".
		if (isNew) {
			this.uniqueId = this.entityName + "_" + this.entityId + "_"
					+ this.name;
		}
		super.preUpdate(isNew);
	}
}
