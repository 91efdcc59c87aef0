/*
 * Checked exception carrying an integer code, returned by getCode and formatted into the message
 * as code=n.
 */
package com.yx.network.tcp;

/**
 * 100 read timeout, 199 link dropped, 200 closed.
 */
public class TcpConnectionException extends Exception {
    private final int code;

    public TcpConnectionException(int code) {
        super("code=" + code);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
