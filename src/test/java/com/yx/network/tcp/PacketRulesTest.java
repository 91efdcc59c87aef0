/*
 * Checks the TCP packet layer. It covers PacketWriter's byte layout for version, heartbeat and
 * message packets and whether every frame arrives under concurrent enqueues. It also covers
 * PacketReader joining frames split across reads, InboundMessageHandler decoding bodies, and the
 * exception codes SocketConnection reports. A message frame is a 2-byte head length, a 2-byte body
 * length, a JSON head and a body, as frame builds it. Writer and reader stamp Heartbeat's send and
 * receive times, and frames the reader accepts land in UGoManager's received list, which
 * TcpLinkTest also reads.
 */
package com.yx.network.tcp;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.gl.softphone.UGoManager;
import com.yx.SdkTestSupport;
import com.yx.contacts.Digest;
import com.yx.usdk.call.USDKCallManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.GZIPOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PacketRulesTest extends SdkTestSupport {
    private final List<byte[]> ugo = UGoManager.getInstance().received;
    /**
     * The connection's listener writes to this list and the waits read it, so it uses a
     * thread-safe list.
     */
    private final List<Integer> codes = new CopyOnWriteArrayList<Integer>();

    private static byte[] frame(String head, byte[] body) {
        byte[] h = head.getBytes(UTF_8);
        // ByteBuffer is big-endian by default, so each length goes high byte first; lengths must
        // stay below 65536 to fit the shorts.
        return ByteBuffer.allocate(4 + h.length + body.length).putShort((short) h.length)
                .putShort((short) body.length).put(h).put(body).array();
    }

    @Test
    public void writerSendsVersionHeartbeatAndMessageFrames() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PacketWriter writer = new PacketWriter(out, app, null);
        writer.start();
        USDKYxMessage version = new USDKYxMessage(), beat = new USDKYxMessage();
        // packType 1 is written as the version packet and 2 as the heartbeat, as the byte checks
        // below show.
        version.packType = 1;
        beat.packType = 2;
        byte[] head = "{\"type\":0,\"op\":9}".getBytes(UTF_8), body = new byte[300];
        Arrays.fill(body, (byte) 7);
        long before = System.currentTimeMillis();
        writer.enqueue(version);
        writer.enqueue(beat);
        writer.enqueue(new USDKYxMessage(head, body, head.length, body.length));
        byte[] pb = USDKCallManager.getPbConsult(app);
        // Version is 8 + pb bytes, heartbeat is 4, and the message is 4 + 17-byte head + 300-byte
        // body = 321; waiting for the exact total shows all three were written.
        await(() -> out.size() == 8 + pb.length + 4 + 4 + head.length + body.length);
        writer.shutdown();

        ByteBuffer b = ByteBuffer.wrap(out.toByteArray());
        // The version packet starts with 35, then the payload length, then the pb consult bytes.
        assertEquals(35, b.getInt());
        assertEquals(pb.length, b.getInt());
        byte[] got = new byte[pb.length];
        b.get(got);
        assertArrayEquals(pb, got);
        // The heartbeat is a bare zero int, and writing it stamps lastSendTime.
        assertEquals(0, b.getInt());
        assertTrue(Heartbeat.lastSendTime >= before);
        byte[] rest = new byte[b.remaining()];
        b.get(rest);
        assertArrayEquals(frame(new String(head, UTF_8), body), rest);
    }

    @Test
    public void writerSendsEveryPacketEnqueuedFromSeveralThreads() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PacketWriter writer = new PacketWriter(out, app, null);
        writer.start();
        byte[] head = {'{', '}'};
        List<Thread> senders = new ArrayList<Thread>();
        for (int t = 0; t < 8; t++) {
            senders.add(new Thread(() -> {
                // Each message has a 2-byte head and no body, so it is a 6-byte frame.
                for (int n = 0; n < 5000; n++) writer.enqueue(new USDKYxMessage(head, null, 2, 0));
            }));
        }
        for (Thread sender : senders) sender.start();
        for (Thread sender : senders) sender.join();
        // 8 threads × 5000 frames × 6 bytes = 240000 bytes; reaching exactly this shows no
        // enqueued frame was dropped.
        await(() -> out.size() == 8 * 5000 * 6);
        writer.shutdown();
    }

    @Test
    public void readerJoinsFramesDeliveredInPartsAndTakesHeartbeatAnswers() throws Exception {
        ugo.clear();
        char[] pad = new char[1500];
        Arrays.fill(pad, 'p');
        byte[] body = new byte[3000];
        for (int i = 0; i < body.length; i++) body[i] = (byte) ('a' + i % 26);
        // The head is 1527 bytes (1500 pad plus 27 of JSON) and the body 3000, giving a 4531-byte
        // frame; a head over 255 bytes uses both length bytes.
        byte[] big = frame("{\"type\":10,\"op\":2,\"pad\":\"" + new String(pad) + "\"}", body);
        byte[] other = frame("{\"type\":3,\"op\":1}", "x".getBytes(UTF_8));
        byte[] last = frame("{\"type\":0,\"op\":4}", "end".getBytes(UTF_8));
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        // Four zero bytes lead the stream as a heartbeat answer, which updates lastReceiveTime and
        // does not reach UGo.
        all.write(new byte[4]);
        all.write(big);
        all.write(other);
        all.write(last);
        // Parts as TCP may deliver them: cut every 700 bytes and inside each frame's length fields.
        List<Integer> cuts = new ArrayList<Integer>(Arrays.asList(1, 5 + big.length, 7 + big.length + other.length));
        // Cut 1 splits the leading zero int, 5 + big.length lands one byte into other's lengths,
        // and 7 + big.length + other.length lands three bytes into last's; this loop adds 700,
        // 1400 and so on up to 4200.
        for (int c = 700; c < big.length; c += 700) cuts.add(c);
        Collections.sort(cuts);
        List<InputStream> parts = new ArrayList<InputStream>();
        byte[] bytes = all.toByteArray();
        int from = 0;
        for (int c : cuts) {
            // SequenceInputStream ends a read at a part boundary, so the reader gets short reads
            // and must keep reading until a frame is complete.
            parts.add(new ByteArrayInputStream(bytes, from, c - from));
            from = c;
        }
        parts.add(new ByteArrayInputStream(bytes, from, bytes.length - from));

        long before = System.currentTimeMillis();
        // PacketReader runs on its own thread, so the checks wait on ugo and lastReceiveTime.
        new PacketReader(new DataInputStream(new SequenceInputStream(Collections.enumeration(parts))), app,
                new Socket(), 5000).start();
        // Only big and last reach UGo; the type 3 frame is not handed on.
        await(() -> ugo.size() == 2 && Heartbeat.lastReceiveTime >= before);
        assertArrayEquals(big, ugo.get(0));
        assertArrayEquals(last, ugo.get(1));
    }

    private static String decode(int cpstp, int enc, byte[] payload) {
        InboundMessageHandler handler = new InboundMessageHandler();
        // The head's cpstp and enc flags choose the decoding that getBodyText applies to the
        // payload.
        handler.parseHeader(("{\"type\":10,\"cpstp\":" + cpstp + ",\"enc\":" + enc + "}").getBytes(UTF_8));
        handler.setPayload(payload);
        return handler.getBodyText();
    }

    @Test
    public void bodiesAreGunzippedThenDecrypted() throws Exception {
        String text = "{\"msg\":\"来电 call\"}";
        byte[] enc = text.getBytes(UTF_8);
        // XORs each byte with the key's characters in turn, giving the encrypted form of the UTF-8
        // text.
        for (int i = 0; i < enc.length; i++) enc[i] ^= Digest.XOR_KEY.charAt(i % Digest.XOR_KEY.length());
        ByteArrayOutputStream zipped = new ByteArrayOutputStream();
        try (GZIPOutputStream gz = new GZIPOutputStream(zipped)) {
            gz.write(enc);
        }
        // enc 1 alone undoes the XOR. cpstp 1 with enc 1 yields the text from gzipped XOR bytes,
        // so gunzip comes first. cpstp 1 with enc 0 only gunzips. The text mixes Chinese and ASCII
        // to cover multi-byte UTF-8.
        assertEquals(text, decode(0, 1, enc));
        assertEquals(text, decode(1, 1, zipped.toByteArray()));
        zipped.reset();
        try (GZIPOutputStream gz = new GZIPOutputStream(zipped)) {
            gz.write("{\"a\":1}".getBytes(UTF_8));
        }
        assertEquals("{\"a\":1}", decode(1, 0, zipped.toByteArray()));
    }

    /**
     * Each open clears the recorded codes, connects to the listening port with the given read
     * timeout and records every code the connection reports.
     */
    private SocketConnection open(ServerSocket ss, int readTimeout) {
        codes.clear();
        SocketConnection conn = new SocketConnection();
        conn.setExceptionListener(e -> codes.add(e.getCode()));
        assertTrue(conn.connect(app, "127.0.0.1", ss.getLocalPort(), readTimeout));
        return conn;
    }

    @Test
    public void timeoutDropEndAndCloseAreReportedOnceAs100And199And200() throws Exception {
        // Port 0 lets the system pick a free port on loopback, with a backlog of 5.
        try (ServerSocket ss = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"))) {
            // A peer that accepts but stays silent, with a 300 ms read timeout, is reported once
            // as 100, and the later close adds nothing.
            SocketConnection conn = open(ss, 300);
            ss.accept();
            await(() -> codes.size() == 1);
            conn.close();
            assertEquals(Arrays.asList(100), codes);

            conn = open(ss, 10000);
            Socket peer = ss.accept();
            // Linger 0 makes close reset the connection, which is reported as 199.
            peer.setSoLinger(true, 0);
            peer.close();
            await(() -> codes.size() == 1);
            conn.close();
            assertEquals(Arrays.asList(199), codes);

            conn = open(ss, 10000);
            // An orderly close, seen as end of stream, is also reported as 199.
            ss.accept().close();
            await(() -> codes.size() == 1);
            conn.close();
            assertEquals(Arrays.asList(199), codes);

            conn = open(ss, 10000);
            ss.accept();
            // A close from this side with no earlier error is reported once as 200, even when
            // called twice.
            conn.close();
            conn.close();
            assertEquals(Arrays.asList(200), codes);
        }
    }
}
