/*
 * Base type for a single no-argument action run by whoever holds it.
 */
package com.jalrarix.szbbs;

public abstract class AbstractCallBack {

	public abstract void doCallBack();
	
}
