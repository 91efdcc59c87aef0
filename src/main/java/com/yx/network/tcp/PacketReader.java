/*
 * Reads length-prefixed frames from a TCP stream on a daemon thread and dispatches them. Each
 * frame is a 2-byte big-endian head length, a 2-byte body length, then the head and body bytes.
 * The head goes to InboundMessageHandler.parseHeader and the body to setPayload, then
 * handleMessage runs with the stored context. A frame with both lengths zero is a heartbeat reply.
 * start must follow construction, and shutdown sets a volatile flag that the loop checks between
 * frames. When the loop ends, the socket is closed and the cause of the end is passed to the
 * exception listener.
 */
package com.yx.network.tcp;

import android.content.Context;

import com.yx.contacts.Logger;
import com.yx.network.interfaces.USDKOnReadPacketExcption;
import com.yx.usdk.call.USDKCallManager;

import java.io.DataInputStream;
import java.io.EOFException;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;

/**
 * TCP 包读取
 */
public class PacketReader {

	protected static final String tag = USDKCallManager.TAG_USDK;
	/**
	 * monitor whether the service had shutdown
	 */
	protected volatile boolean shutdown = false;
	/**
	 * read thread
	 */
	private Thread readThread;

	/**
	 * data input stream
	 */
	private DataInputStream input;

	private Context context = null;
	private Socket socket;

	/**
	 * In milliseconds, so 300000 is 5 minutes. The only constructor always replaces this default,
	 * and the read loop applies the value as the socket read timeout, so a longer silence ends the
	 * loop with a SocketTimeoutException.
	 */
	private int soTimeout = 300000; // 默认5分钟

	/**
	 * Receives one ReadException per successful callback, because onReadException clears it after
	 * calling it.
	 */
	private USDKOnReadPacketExcption exceptionListener;

	/**
	 * 设置读取包异常回调
	 */
	public void setExceptionListener(final USDKOnReadPacketExcption exceptionListener) {
		this.exceptionListener = exceptionListener;
	}

	/**
	 * 清理读取包异常回调
	 */
	public void clearExceptionListener() {
		exceptionListener = null;
	}

	/**
	 * create a PacketReader and its read thread
	 */
	public PacketReader(DataInputStream input, Context context, Socket socket, int soTimeout) {
		this.input = input;
		this.socket = socket;
		this.soTimeout = soTimeout;
		// The thread is only created here, so nothing is read until start() is called; as a daemon
		// it does not keep the process alive.
		readThread = new Thread(readLoop);
		this.context = context;
		readThread.setDaemon(true);
	}

	/**
	 * the main read loop
	 */
	private Runnable readLoop = new Runnable() {

		// Holds the exception that ended the loop. It stays null when the loop ended by shutdown
		// or by a -1 read, and run() turns the second case into an EOFException.
		Exception lastException = null;

		@Override
		public void run() {

			try {
				// A failure to set these options is only printed; the loop still runs, but without
				// the timeout.
				socket.setKeepAlive(true);
				socket.setSoTimeout(soTimeout);
			} catch (SocketException e) {
				e.printStackTrace();
			}

			while (!shutdown) {

				try {
					byte buffer[] = new byte[2];

					// read may return fewer bytes than asked for, so a single byte is completed by
					// one more one-byte read.
					int length = input.read(buffer);
					if (length == 1) input.read(buffer, 1, 1); // a length may arrive split

					Logger.info(tag, "收到网络包 length=" + length);

					InboundMessageHandler handler = new InboundMessageHandler();

					// Combines the two bytes big-endian, e.g. 0x01, 0x2C gives 256 + 44 = 300. As
					// a short, only 0 to 32767 come out as lengths; larger values turn negative,
					// and the headlen > 0 test then treats them as no head.
					short headlen = (short) (buffer[0] << 8 | buffer[1] & 0xFF);
					buffer = new byte[2];
					int length2 = input.read(buffer);
					if (length2 == 1) length2 = input.read(buffer, 1, 1);
					// A -1 here means the stream ended; the loop stops and run() reports it as an
					// EOFException.
					if (length2 == -1) {
						break; // DC
					}

					short datalen = (short) (buffer[0] << 8 | buffer[1] & 0xFF);

					byte[] head = null;
					byte[] body = null;

					if (headlen > 0) {
						head = new byte[headlen];

						byte[] headbuffer = new byte[1024];
						int already = 0; // read buffer head data length
						int isover = 0;
						// Copies in chunks of at most 1024 bytes into head at offset already,
						// until headlen bytes have arrived or read returns -1. For example,
						// headlen 2500 takes at least three reads: 1024, 1024 and 452.
						while (already < headlen && isover != -1) {

							int current = headlen - already;
							if (current > 1024) {
								isover = input.read(headbuffer);
							} else {
								isover = input.read(headbuffer, 0, current);
							}

							if (isover >= 0) {
								System.arraycopy(headbuffer, 0, head, already, isover);
								already += isover;
							}
						}
						// A stream that ends in the middle of a head ends the loop, and the
						// partial frame is never dispatched.
						if (isover == -1) {
							break; // DC
						}

						try {
							handler.parseHeader(head);
						} catch (Exception e) {
							Logger.error(tag, "setHead e = " + e.getLocalizedMessage());
							// Skips this frame's body, so the next read starts at a frame start.
							input.skipBytes(datalen);
							continue;
						}
					}

					if (datalen > 0) {
						body = new byte[datalen];
						byte[] bodybuffer = new byte[1024];
						int already = 0;
						int isover = 0;
						// Same chunked read as for the head, filling body up to datalen bytes.
						while (already < datalen && isover != -1) {

							int current = datalen - already;
							if (current > 1024) {
								isover = input.read(bodybuffer);
							} else {
								isover = input.read(bodybuffer, 0, current);
							}

							if (isover >= 0) {
								System.arraycopy(bodybuffer, 0, body, already, isover);
								already += isover;
							}
						}
						if (isover == -1) {
							break; // DC
						}
						handler.setPayload(body);
					}

					// Checked after the frame has been read in full, so a frame that finishes
					// after shutdown is dropped rather than dispatched.
					if (shutdown) {
						Logger.info(USDKCallManager.TAG_USDK, "receive tcp Packet done=" + shutdown);
						break;
					}

					// Both lengths zero is the heartbeat reply, the same four zero bytes
					// PacketWriter sends for packType 2. It only updates Heartbeat and never
					// reaches the handler.
					if (headlen == 0 && datalen == 0) {
						Logger.info(tag, "服务器响应心跳包");
						Heartbeat.lastReceiveTime = System.currentTimeMillis();
						Heartbeat.getInstance().handleResponse();
					} else {
						handler.handleMessage(context);
					}
				} catch (Exception e) {
					// Any exception ends the loop and is kept for the listener, including a read
					// timeout or a stream closed by shutdown().
					this.lastException = e;
					Logger.error(USDKCallManager.TAG_USDK, "TCP读线程出现异常Exception=" + lastException.getMessage());
					Logger.error(USDKCallManager.TAG_USDK, lastException.toString());
					break;
				}
				if (!shutdown) {
					Logger.info(USDKCallManager.TAG_USDK, "读线程继续循环");
				}
			} // end while
			// An end by a -1 read without shutdown becomes an EOFException, so the listener hears
			// of it as a disconnect. An end by shutdown with no exception leaves this null, and no
			// callback fires.
			if (lastException == null && !shutdown) {
				lastException = new EOFException(); // the server closed the connection
			}
			try {
				if (null != socket) {
					socket.close();
					socket = null;
				}
			} catch (Exception e) {
				Logger.error(USDKCallManager.TAG_USDK, "读线程关闭套接字错误 e=" + e.getMessage());
			}

			Logger.error(USDKCallManager.TAG_USDK, "读线程退出循环");

			onReadException(lastException);
		}
	};

	/**
	 * 读取包异常回调
	 */
	public void onReadException(Exception e) {
		// Does nothing for a null exception or when no listener is set.
		if (null != e && null != exceptionListener) {
			try {
				String exceptionName = e.getClass().getSimpleName();
				Logger.info(tag, "exceptionName = " + exceptionName);
				ReadException rException = null;
				// Classified by simple class name: SocketTimeoutException maps to code 100, and
				// every other exception, including the EOFException for an ended stream, maps to
				// 199.
				if (SocketTimeoutException.class.getSimpleName().equals(exceptionName)) {
					Logger.info(tag, "回调Socket读超时异常");
					rException = new ReadException(100);
				} else {
					Logger.info(tag, "回调Socket断开异常");
					rException = new ReadException(199);
				}

				exceptionListener.onReadPacketException(rException);

				// Cleared only after a successful callback. If the callback throws, the listener
				// stays set.
				clearExceptionListener();
			} catch (Exception ex) {
				Logger.error(tag, "回调Socket断开异常 e= " + ex.getLocalizedMessage());
			}
		}
	}

	/**
	 * starts the PacketReader read thread
	 */
	public void start() {
		readThread.start();
	}

	/**
	 * Shuts down the PacketReader
	 */
	public void shutdown() {
		Logger.error(USDKCallManager.TAG_USDKTCPMANAGER, "读线程shutdown");
		// The loop sees this flag only between reads; a read that is already blocked returns only
		// when data arrives, the timeout elapses or the stream is closed below.
		this.shutdown = true;

		try {

			if (readThread != null) {

				Logger.info(USDKCallManager.TAG_USDKTCPMANAGER, "USDKPacketReader interrupt reader");
				try {
					readThread.interrupt();
				} catch (Exception e) {
					e.printStackTrace();
				}

				// After this, start() would throw a NullPointerException, so reading again needs a
				// new PacketReader.
				readThread = null;
			}

			if (input != null) {
				Logger.info(USDKCallManager.TAG_USDKTCPMANAGER, "USDKPacketReader close reader");

				try {
					input.close();
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				input = null;
			}

		} catch (Exception e) {
			Logger.info(USDKCallManager.TAG_USDKTCPMANAGER, "USDKPacketReader shutdown exception=" + e.getMessage());
		}

	}
}
