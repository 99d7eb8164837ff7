package com.brivono.fs.trframework;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * HttpResponse class contains result of an HTTP request.
 */
final class HttpResponse {

    protected HttpRequest request;
    protected Map<String, List<String>> headers;
    protected String statusText;
    protected Object body;
    protected int statusCode;
    protected String url;
    protected Exception exception;

    public void setRequest(HttpRequest request) {
        this.request = request;
    }

    /**
     * Method that retrieves the status text.
     *
     * @return String of the status text.
     */
    public String getStatusText() {
        return this.statusText;
    }

    /**
     * Method to retrieve the exception if any occurred.
     *
     * @return Exception that occurred due to an error.
     */
    public Exception getException() {
        return this.exception;
    }

    /**
     * Method to set the status text.
     *
     * @param value String of the status text.
     */
    public void setStatusText(String value) {
        this.statusText = value;
    }

    /**
     * Method to retrieve status code.
     *
     * @return int of the status code.
     */
    public int getStatusCode() {
        return this.statusCode;
    }

    /**
     * Method to retrieve the body of an HTTP response.
     *
     * @return Object representing body of the response.
     */
    public Object getBody() {
        return this.body;
    }

    /**
     * Method to retrieve the request for which the response is being generated.
     *
     * @return HttpRequest to retrieve as request.
     */
    public HttpRequest getRequest() {
        return this.request;
    }

    /**
     * Method to retrieve the body of the response as JSON Object.
     *
     * @return JSONObject representing body of the response.
     */
    public JSONObject getBodyAsJson() {
        // A JSONObject body is returned as is and a String body is parsed. Any other body type, or
        // a null body, gives null.
        JSONObject result = null;

        if (this.body != null) {
            if (this.body instanceof JSONObject) {
                result = (JSONObject) this.body;
            } else if (this.body instanceof String) {
                result = JsonFieldReader.parseJson(((String) this.body));
            }
        }
        return result;
    }

    /**
     * Method to determine if the request was successful.
     *
     * @return boolean. True if it was successful else false.
     */
    public boolean isSuccessful() {
        // Only 2xx counts, so redirects fail. A response whose status code was never set stays at
        // 0 and is unsuccessful.
        return ((this.statusCode >= 200) && (this.statusCode < 300));
    }

    /**
     * Method to set an exception.
     *
     * @param value Exception to be set.
     */
    public void setException(Exception value) {
        this.exception = value;
    }

    /**
     * Method to set the url of the http request.
     *
     * @param value String to be set as url.
     */
    public void setUrl(String value) {
        this.url = value;
    }

    /**
     * Method to set body of the response.
     *
     * @param value Object representing body of the response.
     */
    public void setBody(Object value) {
        this.body = value;
    }

    /**
     * Method to set the status code.
     *
     * @param value int. status code of the response.
     */
    public void setStatusCode(int value) {
        this.statusCode = value;
    }

    /**
     * Method to retrieve the url of the request for which the response is being generated.
     *
     * @return String representing the URL of the request.
     */
    public String getUrl() {
        return this.url;
    }

    /**
     * Method to set full headers sent with the response.
     *
     * @param value Headers of the response.
     */
    public void setHeaders(Map<String, List<String>> value) {
        this.headers = value;
    }

    /**
     * Method to retrieve individual header of a response.
     *
     * @return String header value.
     */
    public String getHeader(String key) {
        // Returns only the first value of a repeated header. A missing key, a null list or an
        // empty list all give null. Key matching is whatever the stored map does.
        if (this.headers != null) {
            if (this.headers.containsKey(key)) {
                List<String> values = this.headers.get(key);
                if (values != null) {
                    return values.size() > 0 ? values.get(0) : null;
                }
            }
        }

        return null;
    }

}
