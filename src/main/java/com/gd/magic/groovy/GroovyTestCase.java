/*
 * Test base that runs each test on a proxy of its own class: runBare copies the test name to the
 * proxy and calls invokeTest there. A class whose static persistant property is true gets
 * MagicFactory's proxy; otherwise a proxy with a TestInterceptor is used.
 */
package com.gd.magic.groovy;

import com.gd.magic.MagicFactory;
import com.gd.magic.kernel.ServiceHelper;

public class GroovyTestCase extends groovy.util.GroovyTestCase
{
	GroovyTestCase proxy;
	private GroovyTestCase getProxy()
	{
		// The proxy is created lazily and reused for the instance's later calls.
		if (proxy == null)
		{
			Class clazz = this.getClass();
			Boolean b = (Boolean)DomainClassUtils.getStaticProp(clazz, "persistant");
			if (b != null && b)
			{
				proxy = (GroovyTestCase)MagicFactory.getProxy(clazz);
			}
			else
			{
				ServiceHelper serviceHelper = MagicFactory.getService(ServiceHelper.class);
				TestInterceptor interceptor = new TestInterceptor();
				proxy = (GroovyTestCase)serviceHelper.createProxy(clazz, interceptor);
			}
		}
		return proxy;
	}
	
	/**
	 * 重定义测试执行：setUp、runTest、tearDown
	 */
    public void invokeTest() throws Throwable {
        setUp();
        try {
            runTest();
        } finally {
            tearDown();
        }
    }
    
    public void runBare() throws Throwable
    {
    	getProxy().setName(getName());
    	getProxy().invokeTest();
    }
}
