/*
 * Lazily builds one shared Cling UPnP service with several parts customised, then hands back the
 * same stored instance on later calls. getService creates the service from the configuration built
 * by getConfiguration, and the registry is paused as soon as the service exists. Outgoing search
 * requests and every HTTP request made by the stream client carry a USN header read from the
 * "pref_device_usn" preference. The stream client also reports HttpHelper's user agent.
 */
package com.welronor.jamcast.android;

import org.fourthline.cling.UpnpService;
import org.fourthline.cling.UpnpServiceConfiguration;
import org.fourthline.cling.UpnpServiceImpl;
import org.fourthline.cling.android.AndroidRouter;
import org.fourthline.cling.android.AndroidUpnpServiceConfiguration;
import org.fourthline.cling.model.message.discovery.OutgoingSearchRequest;
import org.fourthline.cling.model.message.header.UpnpHeader;
import org.fourthline.cling.model.message.StreamRequestMessage;
import org.fourthline.cling.protocol.ProtocolFactory;
import org.fourthline.cling.protocol.ProtocolFactoryImpl;
import org.fourthline.cling.protocol.async.SendingSearch;
import org.fourthline.cling.registry.Registry;
import org.fourthline.cling.transport.Router;
import org.fourthline.cling.transport.impl.jetty.StreamClientConfigurationImpl;
import org.fourthline.cling.transport.impl.jetty.StreamClientImpl;
import org.fourthline.cling.transport.spi.InitializationException;
import org.fourthline.cling.transport.spi.NetworkAddressFactory;
import org.fourthline.cling.transport.spi.StreamClient;
import org.fourthline.cling.transport.spi.StreamServer;

import com.welronor.jamcast.android.cling.CustomJettyStreamClientImpl;

public class Upnp {

    /**
     * Holds the single service instance; it stays null until the first getService call creates it.
     */
    private static UpnpService upnpService;

    public static UpnpService getService() {
        if (upnpService == null) {
            upnpService = new UpnpServiceImpl(getConfiguration()) {

                @Override
                protected Router createRouter(ProtocolFactory protocolFactory, Registry registry)
                        throws InitializationException {
                    // Android router whose multicast-lock hook is overridden with an empty body,
                    // so this router never takes or releases a WiFi multicast lock itself.
                    return new AndroidRouter(configuration, protocolFactory, JamcastApplication.getContext()) {

                        @Override
                        protected void setWiFiMulticastLock(boolean enable) {
                        }
                    };
                }

                @Override
                protected ProtocolFactory createProtocolFactory() {
                    return new ProtocolFactoryImpl(this) {
                        @Override
                        public SendingSearch createSendingSearch(UpnpHeader searchTarget, int mxSeconds) {
                            return new SendingSearch(upnpService, searchTarget, mxSeconds) {
                                @Override
                                protected void prepareOutgoingSearchRequest(OutgoingSearchRequest message) {
                                    // The super call runs first so the standard search headers are
                                    // in place before the USN header is appended.
                                    super.prepareOutgoingSearchRequest(message);
                                    // The preference is read on each search, so a changed USN
                                    // applies to the next search without rebuilding the service.
                                    message.getHeaders().add("USN", Preferences.get().getString("pref_device_usn", null));
                                }
                            };
                        }
                    };
                }
            };
            // Pausing right after construction keeps registry maintenance from running until the
            // registry is resumed.
            upnpService.getRegistry().pause();
        }
        return upnpService;
    }

    private static UpnpServiceConfiguration getConfiguration() {
        return new AndroidUpnpServiceConfiguration() {

            @Override
            public int getAliveIntervalMillis() {
                return 0;
            }

            public StreamServer createStreamServer(NetworkAddressFactory networkAddressFactory) {
                return null;
            }

            @Override
            public StreamClient createStreamClient() throws InitializationException {

                // The client runs on the configuration's synchronous protocol executor, and its
                // user agent is always HttpHelper's value, whatever UPnP version numbers are
                // passed in.
                return new CustomJettyStreamClientImpl(new StreamClientConfigurationImpl(getSyncProtocolExecutorService()) {

                    @Override
                    public String getUserAgentValue(int majorVersion, int minorVersion) {
                        return HttpHelper.getUserAgent();
                    }

                }) {

                    /* (non-Javadoc)
                     * @see org.fourthline.cling.transport.impl.jetty.StreamClientImpl#createRequest(org.fourthline.cling.model.message.StreamRequestMessage)
                     */
                    @Override
                    protected StreamClientImpl.HttpContentExchange createRequest(StreamRequestMessage requestMessage) {

                        // The base class builds the exchange first; the USN header is then added
                        // to it, reread from preferences on every request just like the search
                        // header.
                        StreamClientImpl.HttpContentExchange exchange = super.createRequest(requestMessage);

                        exchange.addRequestHeader("USN", Preferences.get().getString("pref_device_usn", null));

                        return exchange;
                    }
                };
            }
        };
    }

}
