/*
 * Gets the outcome of one post on the main thread: the body text on status 200, otherwise the
 * status code and the raw bytes.
 */
package io.dcloud.uniplugin;

public interface HttpRequestCallBack {
    void onSuccess(String response);

    void onFailure(int statusCode, byte[] error);
}
