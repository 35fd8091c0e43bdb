package com.gd.web.template;

/**
 * 模板和布局属性对照表，用于处理缓存
 * 
 */
public class TemplateProp
{
	/**
	 * 当前模板名称
	 */
	String name;

	/**
	 * 最后更新时间
	 */
	long lastModified;

	/**
	 * 对应布局模板名称
	 */
	String layout;
}
