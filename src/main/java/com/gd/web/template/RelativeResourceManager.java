/*
 * Resource manager that resolves template names without a leading slash against the directory of
 * the template currently rendering on this thread. Each rewrite is remembered per thread and
 * applied to the context's template-name stack on the next lookup.
 */
package com.gd.web.template;

import org.apache.velocity.VelocityContext;
import org.apache.velocity.exception.ParseErrorException;
import org.apache.velocity.exception.ResourceNotFoundException;
import org.apache.velocity.runtime.resource.Resource;
import org.apache.velocity.runtime.resource.ResourceManagerImpl;

public class RelativeResourceManager extends ResourceManagerImpl
{
	ThreadLocal<String[]> replaces = new ThreadLocal<String[]>(){

		protected String[] initialValue() {
			return new String[2];
		}
		
	};
	
	public synchronized Resource getResource(String resourceName, int resourceType,String encoding)
	    throws ResourceNotFoundException, ParseErrorException, Exception
	{
		String[] replaced = replaces.get();
		// A name rewritten by the previous call on this thread is swapped on the context's stack
		// from its original form to its rewritten form. A relative lookup made from inside that
		// template then gets its directory as prefix.
		if(replaced[0] != null){
			//恢复上一次转换
			VelocityContext velocityContext = VelocityService.getCurrentContext();
			Resource current = velocityContext.getCurrentResource();
			if(current != null && velocityContext.getCurrentTemplateName().equals(replaced[0]))
			{
				//恢复上一个template
				velocityContext.popCurrentTemplateName();
				velocityContext.pushCurrentTemplateName(replaced[1]);
			}
			replaced[0] = null;
			replaced[1] = null;
			
		}
	    if (!resourceName.startsWith("/")) {
	    	VelocityContext velocityContext = VelocityService.getCurrentContext();
	    	String templateName = velocityContext.getCurrentTemplateName();
	    	if(templateName != null){
	    		int slash = templateName.lastIndexOf("/");
	    		if(slash >= 0){
	    			// Example: current template "a/b.vm" and requested "c.vm" give "a/c.vm"; a
	    			// current name without a slash leaves the request unchanged.
	    			templateName = templateName.substring(0,slash+1);
	    			//保存转换
	    			replaced[0] = resourceName;
	    			resourceName = templateName + resourceName;
	    			replaced[1] = resourceName;
	    		}
	    	}
	    }
	    return super.getResource(resourceName, resourceType, encoding);
	}

}
