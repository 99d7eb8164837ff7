package com.brivono.fs.trframework;

import java.net.Proxy;
import java.util.HashMap;

/**
 * HttpRequest class represents an HTTP request.
 */
final class HttpRequest {

    /**
     * All fields start null or 0 and are not validated by the setters. Maps and arrays are stored
     * by reference, so later changes by the caller show up here.
     */
    protected String url;
    protected String path;
    protected HashMap<String, String> parameters;
    protected HashMap<String, String> headers;

    protected String body;
    protected byte[] payload;
    protected int timeout;
    protected Proxy proxy;

    /**
     * Method to set the request parameters.
     *
     * @param value Parameters to be sent with the request.
     */
    public void setParameters(HashMap<String, String> value) {
        this.parameters = value;
    }

    /**
     * Method to set the request path.
     *
     * @param path String to be set as path.
     */
    public void setPath(String path) {
        this.path = path;
    }

    /**
     * The parameter is named path, but the value is stored as the URL.
     */
    public void setUrl(String path) {
        this.url = path;
    }


    /**
     * Method to retrieve the request path.
     *
     * @return String path of the request.
     */
    public String getPath() {
        return this.path;
    }

    /**
     * Method to retrieve a proxy.
     *
     * @return Proxy of the request.
     */
    public Proxy getProxy() {
        return this.proxy;
    }

    /**
     * Method to retrieve headers of the request.
     *
     * @return map of headers.
     */
    public HashMap<String, String> getHeaders() {
        return this.headers;
    }

    /**
     * Method to retrieve timeout set for the request.
     *
     * @return int value of the timeout.
     */
    public int getTimeout() {
        return this.timeout;
    }

    /**
     * Method to retrieve a URL.
     *
     * @return String URL of the request.
     */
    public String getUrl() {
        return this.url;
    }

    /**
     * Method to set a timeout for the request.
     *
     * @param value int value to be set as a timeout.
     */
    public void setTimeout(int value) {
        // Stays 0 unless set here.
        this.timeout = value;
    }

    /**
     * Method to set headers of the request.
     *
     * @param value Headers to be sent with the request.
     */
    public void setHeaders(HashMap<String, String> value) {
        this.headers = value;
    }

    /**
     * Method to retrieve parameters of the request.
     *
     * @return map of parameters.
     */
    public HashMap<String, String> getParameters() {
        return this.parameters;
    }

    /**
     * Method to set the body of an HTTP request
     *
     * @param body String text representing body of the request.
     */
    public void setBody(String body) {
        this.body = body;
    }

    /**
     * Method to access the body of the request
     *
     * @return String representing body of the request
     */
    public String getBody() {
        return this.body;
    }

    /**
     * Method to access the payload of a request.
     * @return byte [] representing the payload of a packet.
     */
    public byte[] getPayload() {
        return this.payload;
    }

    /**
     * Method to set a payload for the request.
     * @param payload byte [] representing the payload of a packet.
     */
    public void setPayload(byte[] payload) {
        // Stored alongside the body. Setting one does not clear the other.
        this.payload = payload;
    }

}
