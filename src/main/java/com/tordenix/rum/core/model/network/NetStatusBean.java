/*
 * A mutable bag of request timings. ResourceManager.report reads the fetch, DNS, TCP, SSL,
 * request-start, response and call-end stamps from it, together with the host and request type.
 */
package com.tordenix.rum.core.model.network;

/**
 * The timings of one request, each a SyncClock.now() value; -1 marks a phase that was not seen.
 */
public class NetStatusBean {
    public String requestHost;
    public Integer requestPort;
    public String requestType;
    public int redirectCount;
    /**
     * Every stamp defaults to -1, so a phase left unset yields a duration of 0 in
     * ResourceManager.millis.
     */
    public long fetchStartTime = -1;
    public long firstCallStartTime = -1;
    public long dnsStartTime = -1;
    public long dnsEndTime = -1;
    public long tcpStartTime = -1;
    public long tcpEndTime = -1;
    public long sslStartTime = -1;
    public long sslEndTime = -1;
    public long connectionAcquiredTime = -1;
    public long requestStartTime = -1;
    public long requestHeadersEndTime = -1;
    public long requestBodyStartTime = -1;
    public long requestBodyEndTime = -1;
    public long responseStartTime = -1;
    public long responseHeadersEndTime = -1;
    public long responseBodyStartTime = -1;
    public long responseEndTime = -1;
    public long callEndTime = -1;
    public long connectionReleasedTime = -1;

    public void setRequestType(String requestType) {
        this.requestType = requestType;
    }
}
