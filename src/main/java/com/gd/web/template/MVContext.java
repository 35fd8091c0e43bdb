/*
 * Velocity context that resolves names a template has not set itself. Lookups go first to values
 * put in this context, then to a per-call local map, then to the built-in names request and ui,
 * and finally to framework service definitions. A template can therefore refer to any registered
 * service by its name.
 */
package com.gd.web.template;

import com.gd.magic.MagicFactory;
import com.gd.magic.MagicHelper;
import com.gd.magic.kernel.ServiceDef;
import com.gd.magic.kernel.ServiceHelper;

import java.util.Map;

import org.apache.velocity.VelocityContext;

/**
 * mvc的MVContext: 增加对当前的ui进行处理。
 * 
 */
public class MVContext extends VelocityContext
{
	MagicHelper helper = MagicFactory.getHelper();
	ServiceHelper serviceHelper = MagicFactory.getService(ServiceHelper.class);

	VelocityUiService uiService = null;

	private VelocityUiService getUIService()
	{
		if (uiService == null)
			uiService = MagicFactory.getService(VelocityUiService.class);
		return uiService;
	}

	Map localMap = null;

	public void setLocalMap(Map map)
	{
		localMap = map;
	}

	@Override
	public boolean internalContainsKey(Object key)
	{
		boolean contains = super.internalContainsKey(key);
		if (contains) {
			return true;
		}
		// A local entry whose value is null does not count as present.
		if (localMap != null && localMap.get(key) != null) {
			return true;
		}
		String name = key.toString();
		if ("ui".equals(name)) {
			return true;
		}
		if ("page".equals(name)) {
			return true;
		}
		if ("request".equals(name)) {
			return true;
		}
		ServiceDef serviceDef = serviceHelper.findServiceDef(name);
		if(serviceDef != null){
			return true;
		}
		return false;
	}
	
	@Override
	public Object internalGet(String key)
	{
		if(super.internalContainsKey(key))
			return super.internalGet(key);
		if (localMap != null) {
			Object localValue = localMap.get(key);
			if (localValue != null) {
				return localValue;
			}
		}
		if ("request".equals(key)) {
			return helper.getRequest();
		}
		if ("ui".equals(key)) {
			return getUIService();
		}
		ServiceDef serviceDef = serviceHelper.findServiceDef(key);
		// A matching service definition yields a service from serviceHelper.create on each lookup;
		// unknown names give null.
		return  serviceDef != null?serviceHelper.create(serviceDef.getService()):null;

	}

	void clear()
	{
		Object[] keys = internalGetKeys();
		for (Object key : keys) {
			internalRemove(key);
		}
	}
}
