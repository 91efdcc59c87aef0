package com.yx.login;

public interface USDKRequestIdentifyCallBack {
    /**
     * @param result the server's result code as text, "1" on failure
     */
    void identifyResult(String result);
}
