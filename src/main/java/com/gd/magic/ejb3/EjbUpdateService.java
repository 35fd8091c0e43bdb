/*
 * Deletes entities of a named type from a comma-separated id list, parsing each token as a Long
 * and removing it through EjbService.
 */
package com.gd.magic.ejb3;

import com.gd.magic.MagicException;
import com.gd.magic.MagicFactory;
import com.gd.magic.Service;

import java.util.StringTokenizer;

public class EjbUpdateService implements Service {
	EjbService ejbService = MagicFactory.getService(EjbService.class);
	
	public void del(String entity, String ids) {
		if (null == ids) {
			throw new MagicException("请选择需要删除的对象");
		}
		// "3,5" removes two entities; a non-numeric token throws NumberFormatException.
		StringTokenizer st = new StringTokenizer(ids, ",");
		while (st.hasMoreTokens()) ejbService.removeById(entity, Long.valueOf(st.nextToken()));
	}
}
