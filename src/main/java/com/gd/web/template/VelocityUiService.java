/*
 * Helpers exposed to templates as "ui". x looks up UI text in the i18n/ui/ui bundle for the
 * current locale. The widget methods render fixed templates with the given params through
 * VelocityService.parse, so their output goes to the writer of the merge already in progress.
 */
package com.gd.web.template;

import com.gd.magic.MagicFactory;
import com.gd.magic.Service;
import com.gd.magic.i18n.I18nService;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

/**
 * 这是一个模板解析的辅助类，
 * 
 */
public class VelocityUiService implements Service
{

	VelocityService velocityService = MagicFactory
			.getService(VelocityService.class);

	I18nService i18nService = MagicFactory.getService(I18nService.class);
	
	private Map<String,String> templateMap = new HashMap<String, String>();
	{
		// These names lack a leading slash, so the relative resource manager resolves them against
		// the calling template's directory, e.g. "news/list.vm" leads to
		// "news/../templet/select.vm".
		templateMap.put("select","../templet/select.vm");
		templateMap.put("radio","../templet/radio.vm");
		templateMap.put("multiselect","../templet/multiselect.vm");
	}
	
	public String x(String name) throws SQLException{
		return  i18nService.getString("i18n/ui/ui",MagicFactory.getLocale(),name);
	}
	
	public String x(String name,Object[] params)
	{
		return i18nService.getString("i18n/ui/ui", MagicFactory.getLocale(),name, params);
	}
	
	public void select(Map params) throws Exception{
		velocityService.parse(templateMap.get("select"),params);
	}
	
	public void radio(Map params) throws Exception{
		velocityService.parse(templateMap.get("radio"),params);
	}
	public void multiSelect(Map params) throws Exception{
		velocityService.parse(templateMap.get("multiselect"),params);
	}
	
	public void template(String name,Map params) throws Exception{
		velocityService.parse(name,params);
	}
}
