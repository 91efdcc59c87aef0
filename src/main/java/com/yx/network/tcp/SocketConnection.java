/*
 * Owns one TCP socket plus a reader and a writer worker built on its streams, and reports
 * connection failures to a single listener. connect opens the socket and creates both workers,
 * starting them only if the socket checks out as open. Any failure closes everything and returns
 * false. Read errors from the reader and the final close both become TcpConnectionException
 * notifications, and the listener is dropped after the first one delivered.
 */
package com.yx.network.tcp;

import android.content.Context;

import com.yx.contacts.Logger;
import com.yx.network.interfaces.USDKOnReadPacketExcption;
import com.yx.network.interfaces.USDKOnTcpConnectionException;
import com.yx.usdk.call.USDKCallManager;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.Socket;

public class SocketConnection {
	private static final	String			logTag = USDKCallManager.TAG_USDK;
    private Socket socket;
    protected PacketReader packetReader;
    protected PacketWriter packetWriter;
    protected DataInputStream inputStream;
    protected OutputStream outputStream;
    private USDKOnTcpConnectionException exceptionListener;
    
    public void setExceptionListener(USDKOnTcpConnectionException exceptionListener) {
    	this.exceptionListener = exceptionListener;
    }
    
    public void clearExceptionListener() {
    	this.exceptionListener = null;
    }

    /**
     * Turns the reader's error code into a TcpConnectionException for the connection listener.
     */
    private USDKOnReadPacketExcption readExceptionHandler = new USDKOnReadPacketExcption() {
		
		@Override
		public void onReadPacketException(ReadException readException) {
			notifyException(new TcpConnectionException(readException.getCode()));
		}
	};

    /**
     * soTimeout is passed only to the reader. On failure close() runs, which also notifies the
     * listener with code 200.
     */
    public boolean connect(Context context, String ip, int port, int soTimeout){
    	try {
			Logger.info(logTag, "创建Soket连接CS ip:"+ip+"  port:"+port+"  readSocketTimeout:"+soTimeout);
			socket = new Socket(ip, port);
			inputStream = new DataInputStream(socket.getInputStream());
			outputStream = socket.getOutputStream();

			packetWriter = new PacketWriter(outputStream, context, socket);
			packetReader = new PacketReader(inputStream, context, socket, soTimeout);
			// Nagle is turned off and the workers are started only after the socket passes every
			// open check.
			if(isSocketOpen()){
                socket.setTcpNoDelay(true);
                startThreads();
                return true;
            }
        } catch (Exception e) {
            Logger.error(logTag, "create socket  Exception="+e.getMessage());
            Logger.error(logTag, "create socket  Exception="+e.toString());
        }
		Logger.error(logTag, "create socket to connect is failed ");
		close();
		return false;
    }

	/**
	 * Checks in order that the socket is not null, not closed, connected, input not shut down and
	 * output not shut down. The first failing check, or any exception, yields false.
	 */
	public boolean isSocketOpen(){
		boolean result = true;
		try{
			if(socket==null){
                Logger.info(logTag, "套接字连接状态 是否关闭  socket="+socket);
				return false;
			}
			result = socket.isClosed();
			if(result){
				Logger.info(logTag, "套接字连接状态 是否关闭  isClosed="+result);
				return false;
			}
			result = socket.isConnected();
			if(!result){
                Logger.info(logTag, "套接字连接状态 是否连接 isConnected="+result);
				return false;
			}
			result = socket.isInputShutdown();
			if(result){
                Logger.info(logTag, "套接字连接状态 是否关闭输入流  isInputShutdown="+result);
				return false;
			}
			else{
				result = socket.isOutputShutdown();
				if(result){
                    Logger.info(logTag, "套接字连接状态 是否关闭输出流 isOutputShutdown="+result);
					return false;
				}
			}
		}catch(Exception e){
            Logger.info(logTag, "异常 isConnection e = "+e.getLocalizedMessage());
			return false;
		}

		return true;
	}
    
    /**
     * Returns -1 when the socket is not open or the lookup throws.
     */
    public int getLocalPort() {
    	try {
			if (isSocketOpen()) {
				return socket.getLocalPort();
			}
		} catch (Exception e) {
			Logger.error(logTag, "getLocalPort E="+e.getMessage());
		}
    	return -1;
    }
    
    /**
     * Messages are queued for the writer thread. With no writer, before connect or after close,
     * they are dropped silently.
     */
    public void sendMessage(USDKYxMessage message) {
    	if (packetWriter != null) {
			Logger.info(USDKCallManager.TAG_USDKTCPMANAGER, "send pack");
    		packetWriter.enqueue(message);
    	}
    }


    private void startThreads() {
        if (packetReader!=null) {
        	// The listener is attached before start so that errors from the very first read are
        	// reported.
        	packetReader.setExceptionListener(readExceptionHandler);
			packetReader.start();
		}
        
        if (packetWriter!=null) {
        	packetWriter.start();
		}
    }

    /**
     * Shuts the connection down.
     */
    public void close() {
		Logger.info(USDKCallManager.TAG_USDK, "开始关闭TCP");

    	// The reader's listener is cleared before shutdown so errors caused by closing are not
    	// reported as read failures.
    	if (packetReader != null) {
			// Each resource closes in its own try block, so one failure does not stop the rest.
			// Fields are nulled so a second close skips them.
			try {
				Logger.info(USDKCallManager.TAG_USDK, "packetReader.shutdown()");
				packetReader.clearExceptionListener();
				packetReader.shutdown();
			} catch (Exception e) {
				Logger.info(USDKCallManager.TAG_USDK, "packetReader.shutdown() 异常e="+e.getMessage());
			}
    		packetReader = null;
		}
    	
    	if (packetWriter != null) {
    		try {
				Logger.info(USDKCallManager.TAG_USDK, "packetWriter.shutdown()");
    			packetWriter.shutdown();
			} catch (Exception e) {
				Logger.info(USDKCallManager.TAG_USDK, "packetWriter.shutdown() 异常e="+e.getMessage());
			}
    		packetWriter = null;
		}
    	
    	if (inputStream != null) {
    		try {
				Logger.info(USDKCallManager.TAG_USDK, "reader.close()");
    			inputStream.close();
			} catch (Exception e) {
				Logger.info(USDKCallManager.TAG_USDK, "reader.close() 异常e="+e.getMessage());
			}
    		inputStream = null;
		}
    	
    	if (outputStream != null) {
    		try {
				Logger.info(USDKCallManager.TAG_USDK, "writer.close()");
    			outputStream.close();
			} catch (Exception e) {
				Logger.info(USDKCallManager.TAG_USDK, "writer.close() 异常e="+e.getMessage());
			}
    		outputStream = null;
		}
    	
    	if (socket != null) {
    		try {
				Logger.info(USDKCallManager.TAG_USDK, "socket.close()");
                socket.close();
            } catch (Exception e) {
				Logger.info(USDKCallManager.TAG_USDK, "socket.close() 异常e="+e.getMessage());
            }
            socket = null;
		}
    	
    	// Reports code 200 on every close, including one made by a failed connect. It reaches the
    	// listener only if an earlier notification has not already cleared it.
    	notifyException(new TcpConnectionException(200));
    }
    
	/**
	 * Delivers at most one notification per listener: the listener is cleared after delivery even
	 * if it throws. A null exception is ignored and the listener is kept.
	 */
	private void notifyException(TcpConnectionException exception) {
		if (exceptionListener != null) {
			if (exception != null) {
				try {
					exceptionListener.onTcpConnectionException(exception);
				} catch (Exception e) {
					Logger.info(USDKCallManager.TAG_USDK, "notifyOnTcpConnectionException 异常e="+e.getMessage());
				}
				clearExceptionListener();
			}
		}
	}
	
	/**
	 * Null before connect and after close.
	 */
	public Socket getSocket() {
		return socket;
	}
}
