/*
 * Stand-in for the native VoIP engine (UGo), which is not rebuilt here. It decodes the JSON
 * header bytes that PacketHeader writes and keeps what it is handed, so a run can show it.
 */
package com.gl.softphone;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class UGoManager {
    private static final UGoManager INSTANCE = new UGoManager();

    /** Every frame handed to pub_UGoTcpRecvMsg, in order. */
    public final List<byte[]> received = new CopyOnWriteArrayList<byte[]>();

    /** The last system state handed in; -1 before any. */
    public volatile int systemState = -1;

    public static UGoManager getInstance() {
        return INSTANCE;
    }

    public String pub_UgoImHeaderDecode(UGoAPIParam.ImPbPara para) {
        return new String(para.pb_buf, 0, para.pb_length, StandardCharsets.UTF_8);
    }

    public int pub_UGoTcpRecvMsg(int length, byte[] data) {
        received.add(data);
        return 0;
    }

    public int pub_UGoUpdateSystemState(int state) {
        systemState = state;
        return 0;
    }
}
