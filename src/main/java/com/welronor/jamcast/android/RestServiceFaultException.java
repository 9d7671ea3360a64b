/*
 * Checked exception whose only content is the reason, stored as its message.
 */
package com.welronor.jamcast.android;

public class RestServiceFaultException extends Exception {

    private static final long serialVersionUID = -248167859993474861L;

    public RestServiceFaultException(String reason) {
        super(reason);
    }
}
