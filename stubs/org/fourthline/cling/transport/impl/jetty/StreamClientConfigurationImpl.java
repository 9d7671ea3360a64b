/*
 * Stand-in for the Cling 2 UPnP library (org.fourthline.cling), which no registry serves: a small
 * replacement written for this project from the app's calls, with only the members the app uses.
 * It does the real work on loopback: SSDP search, device and service descriptions, SOAP actions.
 */
package org.fourthline.cling.transport.impl.jetty;

import java.util.concurrent.ExecutorService;

public class StreamClientConfigurationImpl {
    private final ExecutorService requestExecutorService;

    public StreamClientConfigurationImpl(ExecutorService requestExecutorService) {
        this.requestExecutorService = requestExecutorService;
    }

    public ExecutorService getRequestExecutorService() {
        return this.requestExecutorService;
    }

    public int getTimeoutSeconds() {
        return 60;
    }

    public String getUserAgentValue(int majorVersion, int minorVersion) {
        return String.format("%s/%s UPnP/%d.%d", System.getProperty("os.name"), System.getProperty("os.version"), majorVersion, minorVersion);
    }
}
