/*
 * Stand-in for the native VoIP engine's parameter types (UGo), which ship with the engine and are
 * not part of this SDK. Only the members the SDK uses.
 */
package com.gl.softphone;

public class UGoAPIParam {
    public static class ImPbPara {
        public byte[] pb_buf;
        public int pb_length;
    }
}
