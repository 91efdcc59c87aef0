/*
 * Serialises queued USDKYxMessage packets onto a TCP output stream from one daemon writer thread.
 * enqueue adds a packet under the queue's monitor and notifies the writer. The writer thread
 * blocks in takeMessage, encodes each packet by its packType, then writes and flushes it. shutdown
 * sets closed and wakes the waiter, so takeMessage returns null and the loop ends. A write failure
 * also ends the loop, after which the queue is cleared and the stream and socket are closed. start
 * must be called before anything is written.
 */
package com.yx.network.tcp;

import android.content.Context;

import com.yx.common.session.UserSessionManager;
import com.yx.contacts.Logger;
import com.yx.usdk.call.USDKCallManager;

import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.util.LinkedList;
import java.util.Queue;

public class PacketWriter {
	/**
	 * monitor if the service had shutdown
	 */
	protected boolean closed = false;
	/**
	 * send thread
	 */
	private Thread writeThread;

	/**
	 * packet queue
	 */
	private Queue<USDKYxMessage> queue = new LinkedList<USDKYxMessage>();

	private Context context = null;
	/**
	 * output stream
	 */
	private OutputStream output;

	public static int packetCount = 0;
	
	private Socket socket;

	public PacketWriter(OutputStream output, Context context, Socket socket) {
		this.context = context;
		this.closed = false;
		this.output = output;
		this.socket = socket;
		// The thread passes itself to writeLoop, which keeps looping only while this thread is
		// still writeThread.
		this.writeThread = new Thread() {
			@Override
			public void run() {
				writeLoop(this);
			}
		};

		this.writeThread.setDaemon(true);
	}

	/**
	 * Ends when closed is set, when writeThread no longer refers to this thread, when takeMessage
	 * returns null, or after the first failed write.
	 */
	private void writeLoop(Thread thread) {
		// loop until shutdown

		while (!closed && thread == this.writeThread) {
			USDKYxMessage packet = takeMessage();
			Logger.info(USDKCallManager.TAG_USDKTCPMANAGER, "get writePacket packet=" + packet);
			// Null means takeMessage saw closed. This returns at once, without the queue clearing
			// and closing that follow the loop.
			if (null == packet) {
				Logger.error(USDKCallManager.TAG_USDK, "packet is null");
				return;
			}
			if (null != packet) {
				try {
					Logger.info(USDKCallManager.TAG_USDKTCPMANAGER, "writePacket packType=" + packet.packType);
					byte[] data = null;
					// packType 1 sends the version packet, 2 sends the heartbeat, and any other
					// value sends a framed head and body.
					switch (packet.packType) {

					case 1:
						Logger.info(USDKCallManager.TAG_USDK, "version packet");
						data=USDKCallManager.getPbConsult(UserSessionManager.getInstance().getContext());
						int senSize = data.length;
						// Layout is a 4-byte big-endian flag, a 4-byte big-endian length, then the
						// data. For example, 300 data bytes give length bytes 0, 0, 1, 44 and a
						// 308-byte packet.
						byte[] version = new byte[senSize + 8];

						int version_flag = 35;

						version[0] = (byte) (version_flag >> 24 & 0xff);
						version[1] = (byte) (version_flag >> 16 & 0xff);
						version[2] = (byte) (version_flag >> 8 & 0xff);
						version[3] = (byte) (version_flag & 0xff);

						version[4] = (byte) (senSize >> 24 & 0xff);
						version[5] = (byte) (senSize >> 16 & 0xff);
						version[6] = (byte) (senSize >> 8 & 0xff);
						version[7] = (byte) (senSize & 0xff);

						System.arraycopy(data, 0, version, 8, data.length);

						data = version;

						break;
					case 2:
						Logger.info(USDKCallManager.TAG_USDK, "发送心跳包");
						// Stamped before the write, so it records the attempt even if the write
						// below fails.
						Heartbeat.lastSendTime = System.currentTimeMillis();

						// Zero head length and zero body length, which PacketReader treats as a
						// heartbeat reply when such a frame comes back.
						data = new byte[4];
						data[0] = 0;
						data[1] = 0;
						data[2] = 0;
						data[3] = 0;
						Heartbeat.getInstance().sendHeartbeat();
						break;
					default:
						int headlen = packet.getHeadLength();
						int datalen = packet.getBodyLength();
						byte[] headData = packet.getHeadbyte();
						byte[] bodyData = packet.getBodybyte();
						// Frame layout matches PacketReader: 2-byte head length, 2-byte body
						// length, head, body. For example, headlen 10 and datalen 20 give 34
						// bytes, with the head at 4 to 13 and the body at 14 to 33. Only the low
						// 16 bits of each length are written.
						data = new byte[headlen + datalen + 4];

						byte[] header = new byte[4];
						header[0] = (byte) (headlen >> 8 & 0xff);
						header[1] = (byte) (headlen & 0xff);
						header[2] = (byte) (datalen >> 8 & 0xff);
						header[3] = (byte) (datalen & 0xff);

						System.arraycopy(header, 0, data, 0, header.length);
						System.arraycopy(headData, 0, data, 4, headlen);
						// A null body leaves datalen zero bytes in its place, while the header
						// still states datalen.
						if (null != bodyData) {
							System.arraycopy(bodyData, 0, data, 4 + headlen, datalen);
						}

						break;
					}

					output.write(data);
					output.flush();
				} catch (Exception ie) {
					Logger.error(USDKCallManager.TAG_USDK, "写线程出现异常Exception=" + ie.getMessage());
					break;
				}
			}
			if (!closed) {
				Logger.info(USDKCallManager.TAG_USDKTCPMANAGER, "写线程继续循环");
			}
		}
		Logger.error(USDKCallManager.TAG_USDKTCPMANAGER, "写线程退出循环");
		try {
			Logger.info(USDKCallManager.TAG_USDKTCPMANAGER, "queue writer will close");
			synchronized (queue) {
				// Packets still queued are dropped, not sent.
				queue.clear();
			}
			output.close();
			if (null != socket) {
				socket.close();
			}

		} catch (Exception e) {
			Logger.info(USDKCallManager.TAG_USDKTCPMANAGER, "queue writer will close  exception=" + e.getMessage());

		}
	}

	public void enqueue(USDKYxMessage packet) {
		// After shutdown, packets are dropped with only a log line.
		if (!closed) {
			Logger.info(USDKCallManager.TAG_USDKTCPMANAGER, "add message to queue");
			// Added and notified under the queue monitor, which takeMessage holds from its poll
			// until it waits, so no packet is added unseen in between.
			synchronized (queue) {
				queue.add(packet);
				// Notify queue
				queue.notifyAll();
			}
		} else {
			Logger.info(USDKCallManager.TAG_USDKTCPMANAGER, "do not add message to queue");
		}
	}

	public USDKYxMessage takeMessage() {
		USDKYxMessage message = null;

		synchronized (queue) {
			// Blocks while the writer is open and the queue is empty; an interrupt is logged and
			// the wait resumes. Once closed, it returns null without polling, even if packets
			// remain.
			while (!closed && (message = queue.poll()) == null) { // 这里要拿不到就一直阻塞
				try {
					Logger.info(USDKCallManager.TAG_USDKTCPMANAGER, "queue wait");
					queue.wait();
				} catch (Exception e) {
					Logger.info(USDKCallManager.TAG_USDKTCPMANAGER, "queue had Interrupted");
				}
			}
		}

		Logger.info(USDKCallManager.TAG_USDKTCPMANAGER, "queue return packet");
		return message;
	}

	/**
	 * Start the PacketWriter
	 */
	public void start() {
		this.writeThread.start();
	}

	/**
	 * Shuts down the PacketWriter.
	 */
	public void shutdown() {
		Logger.error(USDKCallManager.TAG_USDKTCPMANAGER, "写线程shutdown");
		// Set before notifyAll, so a woken takeMessage sees closed and returns null.
		this.closed = true;
		synchronized (queue) {
			queue.notifyAll();
		}

		try {
			output.close();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
