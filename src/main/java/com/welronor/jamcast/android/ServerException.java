/*
 * Checked exception that carries only a message string.
 */
package com.welronor.jamcast.android;

public class ServerException extends Exception {
	public ServerException(String message) {
		super(message);
	}
}
