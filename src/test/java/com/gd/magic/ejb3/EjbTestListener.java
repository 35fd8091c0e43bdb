package com.gd.magic.ejb3;

import com.gd.magic.Entity;

import java.util.List;
import java.util.Vector;

/**
 * Records the entities of each change notification.
 */
public class EjbTestListener implements EjbListener {
	static final List<Entity> changes = new Vector<Entity>();

	public void notifyEntityChanges(List<Entity> list) {
		changes.addAll(list);
	}
}
