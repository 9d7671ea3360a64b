package com.welronor.jamcast.android;

/**
 * Thrown when the server could not be reached.
 */
public class ServerUnresponsiveException extends ServerException {
    /**
     * Fixed message; carries no cause and no server details.
     */
    public ServerUnresponsiveException() {
        super("Could not connect to server.");
    }
}
