/*
 * Declares the page name each implementing activity reports.
 */
package com.jalrarix.szbbs.activity;

public interface IAnalyse {
	public String getPageName();
}
