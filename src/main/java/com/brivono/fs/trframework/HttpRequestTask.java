/*
 * Runs a single HttpRequest through HttpExecutor on an AsyncTask worker, trying up to three times
 * while shouldRetry approves the latest response, then passes that response to the ResultListener.
 * The listener is called from doInBackground, so it runs on the worker thread; onPostExecute only
 * defers to the superclass.
 */
package com.brivono.fs.trframework;

import android.os.AsyncTask;

import java.io.IOException;
import java.net.SocketTimeoutException;

import javax.net.ssl.SSLException;

class HttpRequestTask extends AsyncTask<HttpRequest, Void, HttpResponse> {
    private ResultListener callback;

    public HttpRequestTask(ResultListener callback) {
        this.callback = callback;
    }

    @Override
    protected HttpResponse doInBackground(HttpRequest... params) {
        HttpResponse response = null;
        // Anything other than exactly one request skips execution and the listener, and the task
        // returns null.
        if (params != null && params.length == 1) {
            HttpRequest request = params[0];
            int retryCount = 3;
            int i = 0;
            // The do-while always makes one attempt, and i counts attempts. A request that fails
            // with an IOException every time therefore runs three times.
            do {
                TRLog.logInfo(HttpRequestTask.class, "doInBackground", "Attempt " + i);
                response = HttpExecutor.execute(request);
                i++;
            } while (i < retryCount && shouldRetry(response));
            deliverResult(response);
        }
        return response;
    }

    @Override
    protected void onPostExecute(HttpResponse result) {
        super.onPostExecute(result);
    }

    /**
     * SocketTimeoutException is itself an IOException, so it must be tested first to be excluded.
     * A null response, a response with no exception, or any other exception type is not retried.
     */
    protected boolean shouldRetry(HttpResponse response) {
        if (response != null) {
            Exception exception = response.getException();
            if (exception != null) {
                // Timeouts are not retried
                if (exception instanceof SocketTimeoutException) {
                    return false;
                } else if (exception instanceof SSLException || exception instanceof IOException) {
                    return true;
                }
            }
        } else {
            return false;
        }
        return false;
    }

    /**
     * Exceptions from the listener are caught and logged, so they never escape doInBackground.
     */
    protected void deliverResult(HttpResponse response) {
        try {
            if(null != callback) {
                callback.onResult(response);
            }
        } catch (Exception e) {
            TRLog.logDebugError(HttpRequestTask.class, "invokeDelegate", e);
        }
    }
}
