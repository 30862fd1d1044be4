/*
 * Callback through which a receiver asks its owner to switch tabs.
 */
package com.jalrarix.szbbs.action;

public interface TabChanger {
	
	public abstract void changeTab(int tab);
	
}
