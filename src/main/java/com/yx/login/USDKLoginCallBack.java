package com.yx.login;

public interface USDKLoginCallBack {
    /**
     * @param result the server's result code as text, "1" on failure
     */
    void loginResult(String result);
}
