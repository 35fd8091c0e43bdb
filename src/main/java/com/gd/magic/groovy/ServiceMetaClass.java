/*
 * A Groovy meta class that wraps the normal one for a class and answers some extra property names
 * and one extra method name before falling back to it. Reading "tx" gives a proxy of the class and
 * "logger" gives a Groovy logger named after the class. A name with a service definition gives
 * that service, and a capitalised name is asked of EjbService as a single object. A call to "X"
 * returns a localised message, and any other call returns the NOTFOUND marker from internalInvoke,
 * which sends invokeMethod and invokeStaticMethod on to the wrapped meta class. The services are
 * fetched from MagicFactory on first use and kept in fields.
 */
package com.gd.magic.groovy;

import com.gd.magic.MagicException;
import com.gd.magic.MagicFactory;
import com.gd.magic.ejb3.EjbService;
import com.gd.magic.i18n.I18nService;
import com.gd.magic.kernel.ServiceDef;
import com.gd.magic.kernel.ServiceHelper;
import com.gd.magic.log.SysLogService;

import groovy.lang.DelegatingMetaClass;

import org.apache.log4j.Logger;

public class ServiceMetaClass extends DelegatingMetaClass {

	static Logger logger = Logger.getLogger(ServiceMetaClass.class);

	/**
	 * Compared by identity, so internalInvoke can tell "not handled" apart from a real null
	 * result, which "X" returns when its lookup fails.
	 */
	static final Object NOTFOUND = new Object();

	ServiceHelper serviceHelper;

	EjbService ejbService;

	SysLogService logService;

	I18nService i18nService;

	public ServiceMetaClass(final Class a_class) {
		super(a_class);
		this.initialize();
	}

	EjbService getEjbService() {
		// The service is cached only once a non-null value comes back, so a null result is looked
		// up again on the next call.
		if (this.ejbService == null) {
			this.ejbService = MagicFactory.getService(EjbService.class);
		}
		return this.ejbService;
	}

	I18nService getI18nService() {
		if (this.i18nService == null) {
			this.i18nService = MagicFactory.getService(I18nService.class);
		}
		return this.i18nService;
	}

	@Override
	public Object getProperty(final Class sender, final Object object, final String property, final boolean useSuper,
			final boolean fromInsideClass) {
		// Only ordinary reads reach the special names; super reads skip them and go straight to
		// the wrapped meta class.
		if (!useSuper) {
			return this.getProperty(object, property);
		} else {
			return this.delegate.getProperty(sender, object, property, useSuper, fromInsideClass);
		}
	}

	@Override
	public Object getProperty(final Object object, final String property) {
		Class theClass = this.getTheClass();
		// These two names are checked first, so they shadow a service definition or bean that has
		// the same name.
		if ("tx".equals(property)) {
			return MagicFactory.getProxy(theClass);
		} else if ("logger".equals(property)) {
			return this.getSysLogService().getGroovyLogger(theClass.getName());
		}

		Object target = null;

		ServiceDef sd = this.getServiceHelper().findServiceDef(property);
		// If a definition exists but its service is null, the search goes on to the bean lookup
		// below.
		if (sd != null) {
			target = MagicFactory.getService(sd.getService());
			if (target != null) {
				return target;
			}
		}

		// Only names that start upper case are looked up, for example "Order" but not "order";
		// null and empty names skip this step.
		if ((property != null) && (property.length() > 0) && Character.isUpperCase(property.charAt(0))) {
			target = this.getEjbService().getSingleObject(property);
			if (target != null) {
				return target;
			}
		}

		return super.getProperty(object, property);
	}

	ServiceHelper getServiceHelper() {
		if (this.serviceHelper == null) {
			this.serviceHelper = MagicFactory.getService(ServiceHelper.class);
		}
		return this.serviceHelper;
	}

	SysLogService getSysLogService() {
		if (this.logService == null) {
			this.logService = MagicFactory.getService(SysLogService.class);
		}
		return this.logService;
	}

	protected Object internalInvoke(final Object a_object, final String a_methodName, final Object[] a_arguments) {
		// X(msgId[, param]) picks the bundle by prefix: X("LOG_START", p) reads i18n/log/log,
		// while X("E001") reads i18n/exception/exception.
		if (a_methodName.equals("X")) {
			if ((a_arguments.length == 0) || (a_arguments[0] == null)) {
				throw new MagicException("assert Error: no messageId provided");
			}
			final String msgId = a_arguments[0].toString();

			Object param = null;
			if (a_arguments.length > 1) {
				param = a_arguments[1];
			}
			// Any lookup failure is logged and gives null instead of an exception.
			try {
				if (msgId.startsWith("LOG_")) {
					return this.getI18nService().getString("i18n/log/log", MagicFactory.getLocale(), msgId, param);
				} else {
					return this.getI18nService().getString("i18n/exception/exception", MagicFactory.getLocale(), msgId,
							param);
				}
			} catch (Exception e) {
				logger.warn("no message Id defined :" + msgId);
				return null;
			}
		}
		return ServiceMetaClass.NOTFOUND;
	}

	@Override
	public Object invokeMethod(final Class sender, final Object a_object, final String a_methodName,
			final Object[] a_arguments, final boolean isCallToSuper, final boolean fromInsideClass) {
		if (!isCallToSuper) {
			return this.invokeMethod(a_object, a_methodName, a_arguments);
		} else {
			return this.delegate.invokeMethod(sender, a_object, a_methodName, a_arguments, isCallToSuper,
					fromInsideClass);
		}
	}

	@Override
	public Object invokeMethod(final Object a_object, final String a_methodName, final Object[] a_arguments) {
		Object o = this.internalInvoke(a_object, a_methodName, a_arguments);
		if (o == ServiceMetaClass.NOTFOUND) {
			return super.invokeMethod(a_object, a_methodName, a_arguments);
		} else {
			return o;
		}
	}

	@Override
	public Object invokeStaticMethod(final Object object, final String methodName, final Object[] arguments) {
		// Static calls have no receiver, so null is passed; internalInvoke does not use it.
		Object o = this.internalInvoke(null, methodName, arguments);
		if (o == ServiceMetaClass.NOTFOUND) {
			return this.delegate.invokeStaticMethod(object, methodName, arguments);
		} else {
			return o;
		}
	}
}
