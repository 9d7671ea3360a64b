/*
 * Stand-in for the Cling 2 UPnP library (org.fourthline.cling), which no registry serves: a small
 * replacement written for this project from the app's calls, with only the members the app uses.
 * It does the real work on loopback: SSDP search, device and service descriptions, SOAP actions.
 */
package org.fourthline.cling.transport.impl.jetty;

import java.util.concurrent.ExecutorService;

/**
 * Settings of a StreamClientImpl: its executor, timeout and User-Agent.
 */
public class StreamClientConfigurationImpl {
    private final ExecutorService requestExecutorService;

    public StreamClientConfigurationImpl(ExecutorService requestExecutorService) {
        this.requestExecutorService = requestExecutorService;
    }

    public ExecutorService getRequestExecutorService() {
        return requestExecutorService;
    }

    public int getTimeoutSeconds() {
        return 60;
    }

    /**
     * The User-Agent: operating system name and version, then UPnP/major.minor.
     */
    public String getUserAgentValue(int majorVersion, int minorVersion) {
        return String.format("%s/%s UPnP/%d.%d", System.getProperty("os.name"), System.getProperty("os.version"),
                majorVersion, minorVersion);
    }
}
