/*
 * Client-side proxy that binds to USDKCoreService in the app's own package and forwards TCP
 * control calls to it over the USDKCommunication binder interface. mCommunication is set in
 * onServiceConnected and cleared on disconnect or unbind. Its being non-null is what counts as
 * bound, and every forwarding method does nothing, or returns false, while it is null. On connect,
 * the session's ac and uid are pushed to the service. receiverMessage drains messages from the
 * service through InboundMessageHandler.
 */
package com.yx.network.tcp;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import com.yx.common.interfaces.USDKCallBack;
import com.yx.common.session.UserSessionManager;
import com.yx.common.session.SessionCleaner;
import com.yx.contacts.Logger;
import com.yx.service.USDKCoreService;
import com.yx.usdk.call.USDKCallManager;

public class USDKTcpProxy implements USDKTcpService{
    public USDKCommunication mCommunication;
    private Context context;
    private static final String TAG = USDKCallManager.TAG_USDK;
    
    
    /**
     * 绑定tcp服务
     */
    private void bindCorService(Context context){
    	try {
			Logger.info(TAG, "开始绑定服务");
			this.context = context; 
			Intent service = new Intent();
			// Implicit intent by action, narrowed to this app's package. Binding is asynchronous,
			// so mCommunication is set only later, in onServiceConnected.
			service.setAction(USDKCoreService.START_ACTION);
            service.setPackage(context.getPackageName());
			context.bindService(service, mCorService, Context.BIND_AUTO_CREATE);
		}catch (Exception e) {
            Logger.error(TAG, "开始绑定服务异常 e="+e.getMessage());
		}
    	
    }
    
    
    /**
     * 断开tcp服务
     */
    private void unBindCorService(){
		Logger.info(TAG, "解除绑定断开连接");
    	boolean isconnection = isConnecting();
    	Logger.info(TAG, "isConnection="+isconnection);
    	// The TCP connection is closed first, while mCommunication is still set and the call can
    	// still reach the service.
    	if(isconnection){
    		closeTcpConnect();
    	}
		
    	boolean hasbind = hasBind();
    	Logger.info(TAG, "hasBind="+hasbind);
    	
    	// Unbinds only when a context is known and the bind has completed. Nulling mCommunication
    	// turns later calls into no-ops.
    	if(null != context && hasbind){
			try {
				Logger.info(TAG, "unbindService");
				Intent service = new Intent();
				service.setAction(USDKCoreService.START_ACTION);
	            service.setPackage(context.getPackageName());
				context.unbindService(mCorService);
				mCommunication = null;
			} catch (Exception e) {
                  Logger.error(TAG, "unbindService异常 e="+e.getMessage());
			}
    	}else{
			Logger.info(TAG, "return");
    	}
    }
    /**
     * 是否已绑定核心服务
     */
    private boolean hasBind(){
    	// True only between onServiceConnected and a disconnect or unbind, so a bind that is still
    	// pending counts as not bound.
    	boolean hasbind = false;
    	if(mCommunication != null){
    		hasbind = true;
    	}
    	return hasbind;
    }
   
    private ServiceConnection mCorService = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service)
        {
        	Logger.info(TAG, "服务绑定连接");
            mCommunication = USDKCommunication.Stub.asInterface(service);
            try {
                // Uses the ac and uid held by UserSessionManager at connect time, not the values
                // passed to autoConnectTcpService.
                String ac = UserSessionManager.getInstance().getSsid();
                String uid = UserSessionManager.getInstance().getUid();
                mCommunication.setAc(ac,uid);
            } catch (RemoteException e) {
                Logger.info(TAG, "服务绑定连接异常 e="+e.getMessage());
            }
        }
        public void onServiceDisconnected(ComponentName name)
        {
			try {
				Logger.info(TAG, "服务绑定连接断开");
				// Runs while mCommunication is still set. Any failure of the remote call is only
				// logged, and the session is still cleaned afterwards.
				closeTcpConnect();
				context = UserSessionManager.getInstance().getContext();
				mCommunication = null;
				SessionCleaner.clean(context);
			} catch (Exception e) {
				Logger.info(TAG, "服务绑定连接断开异常 e="+e.getMessage());
			}
        }
    };
     
    /**
     * 设置登陆成功的AC
     */
    private void setAc(String ac,String uid){
    	// Skipped when not bound.
    	if(mCommunication != null){
    		try {
    			mCommunication.setAc(ac,uid);
			} catch (Exception e) {
				Logger.info(TAG, "远程服务设置AC异常 e="+e.getMessage());
			}
    	}
    }
    /**
     * 重连自动重连tcp
     */
    @Override
    public void reconnectTcp(){
    	if(mCommunication != null){
    		try {
    			mCommunication.reTcpConnection();
			} catch (Exception e) {
				Logger.info(TAG, "远程服务设置重连TCP异常 e="+e.getMessage());
			}
    	}
    }

    
    private boolean isConnection(){
    	boolean flag = false;
    	if(mCommunication != null){
    		try {
    			flag = mCommunication.isTCPConnection();
			} catch (Exception e) {
               Logger.error(TAG, "e="+e.getMessage());
			}
    	}
    	return flag;
    }
    
    /**
     * 获取接收的消息
     */
    @Override
    public void receiverMessage(boolean isLogined){
    	// Serialises callers on this proxy, so two drains never interleave messages.
    	synchronized(this){
    		boolean isRun = true;
    		while(isRun){
				try {
					if(mCommunication != null){
	    		        
						// Pulls one message per call and stops at the first null. Each message
						// goes through the same parse, payload and dispatch steps as in
						// PacketReader, but with a null context.
						USDKYxMessage message = mCommunication.getYxMessage(isLogined);
	    	        	if(message != null){
	    	        	    InboundMessageHandler handler = new InboundMessageHandler();
	    	        	    handler.parseHeader(message.getHeadbyte());
	    	        	    handler.setPayload(message.getBodybyte());
	    	        	    handler.handleMessage(null);
	    	        	}else{
	    	        		isRun=false;
	    	        		continue;
	    	        	}
					}else{
						isRun=false;
					}
				
				} catch (RemoteException e) {
					// A failed remote call ends the drain.
					e.printStackTrace();
					isRun=false;
				}
    		}
    	}
    }
    
    @Override
   public void autoConnectTcpService(Context context, String ac,String uid, USDKCallBack callBack) {
    	try {
			boolean isConnected = isConnecting();
			boolean hasBind = hasBind();
			Logger.info(TAG, "will rebind isConnected="+isConnected+"  hasBind="+hasBind);
			// Both branches act the same, and the connected state is only logged. A bound proxy
			// gets the new ac and uid; an unbound one starts a bind.
			if(!isConnected){
				if(hasBind){
					setAc(ac,uid);
				}else{
					bindCorService(context);
				}
			}else{
				if(hasBind){
					setAc(ac, uid);
				}else{
					bindCorService(context);
				}
			}

		} catch (Exception e) {
			Logger.info(TAG, "重新绑定coreService异常 e="+e.getLocalizedMessage());
		}
	}
    
    @Override
    public void discardTcpService(){
    	unBindCorService();
    }

	@Override
	public boolean isConnecting() {
		return isConnection();
	}

	@Override
	public void closeTcpConnect() {
		if(mCommunication != null){
    		try {
    			mCommunication.disTCPconnect();
			} catch (Exception e) {
               Logger.info(TAG, "远程服务设置断开TCP异常 e="+e.getMessage());
			}
    	}
	}
}
