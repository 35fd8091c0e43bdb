/*
 * Reads and writes Property rows for a given entity through EjbService, with system-wide variants
 * that fix the owner to Property.SYSTEM and SYSTEM_ID. Lookups go through getProperty, which
 * inserts an empty row when the named one is missing, so reading a property also creates it. The
 * typed and value getters build on getProperty. The setters either merge one existing row or
 * replace every row of an entity.
 */
package com.gd.magic.property;

import com.gd.magic.MagicFactory;
import com.gd.magic.Service;
import com.gd.magic.ejb3.EjbService;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class PropertyService implements Service {

	static Logger logger = Logger.getLogger(PropertyService.class);

	/**
	 * Field names follow the order of the Object arrays passed with them: entityId first, then
	 * entityName, then name.
	 */
	public static final String[] FIND_PROPERTY_BY_NAME = { "entityId", "entityName", "name" };

	public static final String[] FIND_PROPERTY_BY_ENTITY = { "entityId", "entityName" };

	EjbService ejbService = MagicFactory
	.getService(EjbService.class);
	
	PropertyService tx = null;
	
	public PropertyService getTx() {
		if(tx==null){
			tx = MagicFactory.getProxy(PropertyService.class);
		}
		return tx;
	}
	
	public List getProperties(String entityName, Long entityId) {
		return this.ejbService.findByFields(Property.class,
				FIND_PROPERTY_BY_ENTITY, new Object[] { entityId, entityName });
	}

	public Property getProperty(String entityName, Long entityId,
			String propertyName) {
		Property result = this.ejbService.loadByFields(Property.class,
				FIND_PROPERTY_BY_NAME, new Object[] { entityId, entityName,
						propertyName });
		if (result == null) {
			Property property = new Property();
			property.setEntityName(entityName);
			property.setEntityId(entityId);
			property.setName(propertyName);
			EjbService proxy = this.ejbService.getTx();
			// A failed insert is ignored, for example a uniqueId clash when another caller created
			// the row first. The reload below decides the result and returns null if still no row
			// exists.
			try{
				proxy.persist(property);
			}catch (Exception e) {
			}
			return this.ejbService.loadByFields(Property.class, FIND_PROPERTY_BY_NAME, new Object [] { entityId,
					entityName, propertyName });
		}
		return result;
	}

	public int getPropertyAsInt(String entityName, Long entityId,
			String propertyName, int defaultValue) {
		Property prop = getProperty(entityName, entityId, propertyName);
		int result = defaultValue;
		// A missing row, a null value or unparsable text such as "12x" all give defaultValue.
		if (prop != null && prop.getValue() != null) {
			try {
				result = Integer.parseInt(prop.getValue());
			} catch (NumberFormatException e) {
			}
		}
		return result;
	}

	public String getPropertyValue(String entityName, Long entityId,
			String propertyName) {
		Property prop = getProperty(entityName, entityId, propertyName);
		return prop == null ? null : prop.getValue();
	}

	public List getSystemProperties() {
		// System properties are simply the rows owned by entityName "system" and entityId -1.
		return getProperties(Property.SYSTEM, Property.SYSTEM_ID);
	}

	public Property getSystemProperty(String propertyName) {
		return getProperty(Property.SYSTEM, Property.SYSTEM_ID, propertyName);
	}

	public String getSystemPropertyValue(String propertyName) {
		return getPropertyValue(Property.SYSTEM, Property.SYSTEM_ID,
				propertyName);
	}

	public int getSystemPropertyAsInt(String propertyName, int defaultValue) {
		return getPropertyAsInt(Property.SYSTEM, Property.SYSTEM_ID,
				propertyName, defaultValue);
	}

	public void removeProperties(String entityName, Long entityId) {
		this.ejbService.removeByFields(Property.class,
				FIND_PROPERTY_BY_ENTITY, new Object[] { entityId, entityName });
	}

	public void removeProperty(String entityName, Long entityId,
			String propertyName) {
		this.ejbService.removeByFields(Property.class,
				FIND_PROPERTY_BY_NAME, new Object[] { entityId, entityName,
						propertyName });
	}

	/**
	 * Replaces all properties of the entity: every existing row is removed first, then one row is
	 * persisted per map entry. Keys and values must be Strings, or the casts fail partway after
	 * the removal.
	 */
	public void setProperties(String entityName, Long entityId, Map properties) {
		// 清空所有属性
		this.removeProperties(entityName, entityId);
		for (Iterator itPropertyName = properties.keySet().iterator(); itPropertyName
				.hasNext();) {
			String propertyName = (String) itPropertyName.next();
			String propertyValue = (String) properties.get(propertyName);

			Property property = new Property();
			property.setEntityName(entityName);
			property.setEntityId(entityId);
			property.setName(propertyName);
			property.setValue(propertyValue);
			property.persist();
		}
	}

	public void setProperty(String entityName, Long entityId,
			String propertyName, String propertyValue) {
		Property property = getProperty(entityName, entityId, propertyName);
		// getProperty already creates a missing row, so the else branch runs only when that
		// creation and its reload still found nothing.
		if (property != null) {
			property.setValue(propertyValue);
			property.merge();
		} else {
			property = new Property();
			property.setEntityName(entityName);
			property.setEntityId(entityId);
			property.setName(propertyName);
			property.setValue(propertyValue);
			property.persist();
		}
	}

	public void setSystemProperty(String name, String value) {
		setProperty(Property.SYSTEM, Property.SYSTEM_ID, name, value);
	}

}
