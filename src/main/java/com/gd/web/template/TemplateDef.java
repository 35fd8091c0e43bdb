/*
 * Settings for one URL extension: the template extension it maps to, and whether responses for it
 * carry Last-Modified and answer If-Modified-Since with 304.
 */
package com.gd.web.template;

/**
 * 模板定义
 * 
 */
public class TemplateDef
{
	/**
	 * 模板扩展名
	 */
	private String ext;

	/**
	 * url扩展名
	 */
	private String urlext;

	/**
	 * 是否支持缓存，并自定义cache
	 */
	private boolean bscache;

	public String getExt()
	{
		return ext;
	}

	public void setExt(String ext)
	{
		this.ext = ext;
	}

	public String getUrlext()
	{
		return urlext;
	}

	public void setUrlext(String urlext)
	{
		this.urlext = urlext;
	}

	public boolean isBscache()
	{
		return bscache;
	}

	public void setBscache(boolean bscache)
	{
		this.bscache = bscache;
	}

}
