/*
 * Subclass of Hibernate Configuration that adds no members of its own.
 */
package com.gd.magic.ejb3;

import org.hibernate.cfg.Configuration;

/**
 * Hibernate配置的基类，DynaConfiguration在其上动态绑定实体
 */
public class MyConfiguration extends Configuration {

	private static final long serialVersionUID = 1L;

}
