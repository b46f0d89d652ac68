package io.dcloud.uniplugin;

public interface HttpRequestCallBack {
    void onSuccess(String stringBuilder);

    void onFailure(int statusCode, byte[] error);
}
