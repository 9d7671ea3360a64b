/*
 * Stand-in for the Cling 2 UPnP library (org.fourthline.cling), which no registry serves: a small
 * replacement written for this project from the app's calls, with only the members the app uses.
 * It does the real work on loopback: SSDP search, device and service descriptions, SOAP actions.
 */
package org.fourthline.cling.transport.spi;

import org.fourthline.cling.model.message.StreamRequestMessage;
import org.fourthline.cling.model.message.StreamResponseMessage;

/**
 * Sends HTTP requests.
 */
public interface StreamClient {
    /**
     * Sends the request and returns the response, or null if there is none.
     */
    StreamResponseMessage sendRequest(StreamRequestMessage request);
}
