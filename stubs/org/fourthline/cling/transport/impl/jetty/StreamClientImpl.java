/*
 * Stand-in for the Cling 2 UPnP library (org.fourthline.cling), which no registry serves: a small
 * replacement written for this project from the app's calls, with only the members the app uses.
 * It does the real work on loopback: SSDP search, device and service descriptions, SOAP actions.
 */
package org.fourthline.cling.transport.impl.jetty;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.jetty.client.ContentExchange;
import org.eclipse.jetty.client.HttpClient;
import org.eclipse.jetty.client.HttpExchange;
import org.eclipse.jetty.io.Buffer;
import org.eclipse.jetty.io.ByteArrayBuffer;
import org.eclipse.jetty.util.thread.ExecutorThreadPool;
import org.fourthline.cling.model.message.StreamRequestMessage;
import org.fourthline.cling.model.message.StreamResponseMessage;
import org.fourthline.cling.model.message.UpnpResponse;
import org.fourthline.cling.transport.spi.InitializationException;
import org.fourthline.cling.transport.spi.StreamClient;

/**
 * A StreamClient on the Jetty HTTP client, running on the configuration's executor.
 */
public class StreamClientImpl implements StreamClient {
    private static final Logger log = Logger.getLogger(StreamClientImpl.class.getName());
    protected final StreamClientConfigurationImpl configuration;
    protected final HttpClient client;

    public StreamClientImpl(StreamClientConfigurationImpl configuration) throws InitializationException {
        this.configuration = configuration;
        client = new HttpClient();
        client.setThreadPool(new ExecutorThreadPool(configuration.getRequestExecutorService()));
        client.setTimeout(configuration.getTimeoutSeconds() * 1000L);
        try {
            client.start();
        } catch (Exception e) {
            throw new InitializationException("Could not start the Jetty HTTP client: " + e, e);
        }
    }

    /**
     * Sends the request and waits for it; null if it gets no complete response.
     */
    @Override
    public StreamResponseMessage sendRequest(StreamRequestMessage request) {
        HttpContentExchange exchange = createRequest(request);
        try {
            client.send(exchange);
            if (exchange.waitForDone() != HttpExchange.STATUS_COMPLETED) {
                log.fine("No response to " + request.getMethod() + " " + request.getUrl());
                return null;
            }
            // Builds the response from the status, reason phrase and body text alone, so no
            // response header reaches the caller; Cling also copies the response headers into the
            // message it returns.
            return new StreamResponseMessage(new UpnpResponse(exchange.getResponseStatus(), exchange.getReason()),
                    exchange.getResponseText());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return null;
        } catch (IOException e) {
            log.log(Level.FINE, "Request to " + request.getUrl() + " failed", e);
            return null;
        }
    }

    protected HttpContentExchange createRequest(StreamRequestMessage requestMessage) {
        return new HttpContentExchange(configuration, requestMessage);
    }

    /**
     * The exchange for one request; keeps the response's reason phrase and reads its text.
     */
    public static class HttpContentExchange extends ContentExchange {
        private String reason = "";

        public HttpContentExchange(StreamClientConfigurationImpl configuration, StreamRequestMessage requestMessage) {
            super(true);
            setMethod(requestMessage.getMethod());
            setURL(requestMessage.getUrl().toString());
            // Sets User-Agent unconditionally, then adds the request's own headers, so a request
            // that carries a User-Agent goes out with two of them; Cling sets its default
            // User-Agent only when the request has none.
            setRequestHeader("User-Agent", configuration.getUserAgentValue(1, 0));
            for (Map.Entry<String, List<String>> header : requestMessage.getHeaders().entrySet()) {
                for (String value : header.getValue()) {
                    addRequestHeader(header.getKey(), value);
                }
            }
            if (requestMessage.getBody() != null) {
                try {
                    setRequestContent(new ByteArrayBuffer(requestMessage.getBody().getBytes("UTF-8")));
                } catch (UnsupportedEncodingException e) {
                    throw new IllegalStateException(e);
                }
            }
        }

        @Override
        protected synchronized void onResponseStatus(Buffer version, int status, Buffer reason) throws IOException {
            super.onResponseStatus(version, status, reason);
            this.reason = reason == null ? "" : reason.toString();
        }

        public synchronized String getReason() {
            return reason;
        }

        /**
         * The response body decoded in the Content-Type's charset (UTF-8 if it names none).
         */
        public synchronized String getResponseText() throws UnsupportedEncodingException {
            byte[] content = getResponseContentBytes();
            if (content == null) {
                return "";
            }
            String charset = "UTF-8";
            String type = getResponseFields() == null ? null : getResponseFields().getStringField("Content-Type");
            if (type != null) {
                for (String param : type.split(";")) {
                    String[] pair = param.trim().split("=", 2);
                    if (pair.length == 2 && pair[0].trim().equalsIgnoreCase("charset")) {
                        charset = pair[1].trim().replace("\"", "");
                    }
                }
            }
            return new String(content, charset);
        }
    }
}
