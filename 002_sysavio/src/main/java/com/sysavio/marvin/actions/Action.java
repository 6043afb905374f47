package com.sysavio.marvin.actions;

/**
 * Empty superclass for Actions
 *
 */
public abstract class Action {

}
