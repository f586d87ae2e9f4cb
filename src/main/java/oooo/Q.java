package oooo;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.MultiThreadedHttpConnectionManager;
import org.apache.commons.httpclient.params.HttpClientParams;
import org.apache.commons.httpclient.protocol.Protocol;

public class Q {

    /**
     * Lazily built shared client, assigned only inside the synchronized getHttpClient.
     */
    private static HttpClient httpClient;

    /**
     * Synchronized so that concurrent first calls build a single client; later calls get that same
     * instance.
     */
    public static synchronized HttpClient getHttpClient() {
        if (httpClient == null) {
            httpClient = new HttpClient(new HttpClientParams(), new MultiThreadedHttpConnectionManager());
            // Protocol.registerProtocol writes to HttpClient's static registry, so this https
            // handler on port 443 applies to every client in the JVM, not only this one.
            Protocol.registerProtocol("https", new Protocol("https", new HttpsSocketFactory(), 443));
            MultiThreadedHttpConnectionManager manager = (MultiThreadedHttpConnectionManager) httpClient.getHttpConnectionManager();
            // Raises the manager's defaults of 2 connections per host and 20 total, so many
            // threads can share one pool.
            manager.setMaxConnectionsPerHost(1000);
            manager.setMaxTotalConnections(1000);
        }
        return httpClient;
    }

    /**
     * Unlike getHttpClient, each call builds a new client with its own pool and registers https
     * globally again.
     */
    public static HttpClient createHttpClient() {
        HttpClient httpClient = new HttpClient(new HttpClientParams(), new MultiThreadedHttpConnectionManager());
        Protocol.registerProtocol("https", new Protocol("https", new HttpsSocketFactory(), 443));
        MultiThreadedHttpConnectionManager manager = (MultiThreadedHttpConnectionManager) httpClient.getHttpConnectionManager();
        manager.setMaxConnectionsPerHost(1000);
        manager.setMaxTotalConnections(1000);
        return httpClient;
    }
}
