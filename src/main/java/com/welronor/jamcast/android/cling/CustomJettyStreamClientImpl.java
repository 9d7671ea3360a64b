/*
 * Builds the library's stream client from the given configuration, then sets the inherited
 * client's connect timeout to 3000 ms, so a connection attempt gives up after three seconds.
 */
package com.welronor.jamcast.android.cling;

import org.fourthline.cling.transport.impl.jetty.StreamClientConfigurationImpl;
import org.fourthline.cling.transport.impl.jetty.StreamClientImpl;
import org.fourthline.cling.transport.spi.InitializationException;

public class CustomJettyStreamClientImpl extends StreamClientImpl {

    public CustomJettyStreamClientImpl(StreamClientConfigurationImpl configuration) throws InitializationException {
        super(configuration);
        client.setConnectTimeout(3000);
    }
}
