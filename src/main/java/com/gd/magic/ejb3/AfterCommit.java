/*
 * Callback interface with one method that receives a boolean success flag.
 */
package com.gd.magic.ejb3;

public interface AfterCommit {

    public void execute(boolean success);

}
