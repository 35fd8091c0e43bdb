/*
 * Stores or clears the license text under the system property system.lic through the
 * PropertyService proxy. It also holds a LicenseInfo that callers set and read; nothing here turns
 * the stored text into that info.
 */
package com.gd.magic.util;

import com.gd.magic.MagicFactory;
import com.gd.magic.Service;
import com.gd.magic.ejb3.EjbService;
import com.gd.magic.property.PropertyService;

import org.apache.log4j.Logger;

public class LicenseService implements Service{
	static String LICPROP="system.lic";
	LicenseInfo licenseInfo;
	PropertyService propertyService = MagicFactory.getProxy(PropertyService.class);
	EjbService ejbProxy = MagicFactory.getProxy(EjbService.class);
	Logger logger = Logger.getLogger(Logger.class);
	public void saveLicense(String license){
		propertyService.setSystemProperty(LICPROP, license);
	}
	
	public void delLicense(){
		propertyService.setSystemProperty(LICPROP, null);
	}
	
	public LicenseInfo getLicenseInfo() {
		return licenseInfo;
	}

	public void setLicenseInfo(LicenseInfo licenseInfo) {
		this.licenseInfo = licenseInfo;
	}
}
