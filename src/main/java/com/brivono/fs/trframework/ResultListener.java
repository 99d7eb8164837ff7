/*
 * Callback that receives an HttpResponse through onResult.
 */
package com.brivono.fs.trframework;

interface ResultListener {
    void onResult(HttpResponse response);
}
