/*
 * Holds a host's license limits as a read-only ViewObject. The constructor keeps the default card
 * and org limits unless given positive values, and marks a license present when either value is
 * positive.
 */
package com.gd.magic.util;

import com.gd.magic.ViewObject;

public class LicenseInfo implements ViewObject {
	private int cardNum = 10000;
	private int orgNum = 1000;
	private boolean hasLicense=false;
	private String hostId;
	public LicenseInfo(String hostId,int cardNum,int orgNum) {
		this.hostId = hostId;
		
		if(cardNum>0)
			this.cardNum = cardNum;
		if(orgNum>0)
			this.orgNum = orgNum;
		
		if(cardNum>0||orgNum>0)
			hasLicense = true;
	}
	public String getHostId() {
		return hostId;
	}

	public int getCardNum() {
		return cardNum;
	}
	public int getOrgNum() {
		return orgNum;
	}
	public boolean isHasLicense() {
		return hasLicense;
	}
}
