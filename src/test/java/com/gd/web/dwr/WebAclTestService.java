package com.gd.web.dwr;

import com.gd.magic.MagicException;
import com.gd.magic.Service;

/**
 * The web.interceptor action of testConf.xml: refuses calls that pass "forbidden".
 */
public class WebAclTestService implements Service
{
	public void check(String serviceName, String methodName, Object[] params)
	{
		for (Object p : params)
			if ("forbidden".equals(p))
				throw new MagicException("no access to " + serviceName + "." + methodName);
	}
}
