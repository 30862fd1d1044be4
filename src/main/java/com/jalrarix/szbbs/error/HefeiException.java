/*
 * Checked exception that carries only a message, handed to Exception.
 */
package com.jalrarix.szbbs.error;

public class HefeiException extends Exception {

	private static final long	serialVersionUID	= 1L;

	public HefeiException(String mess) {
		super(mess);		
	}
}
