/*
 * Interface with one callback that receives a list of changed entities.
 */
package com.gd.magic.ejb3;

import com.gd.magic.Entity;

import java.util.List;

public interface EjbListener {
    void notifyEntityChanges(List<Entity> changes);
}
