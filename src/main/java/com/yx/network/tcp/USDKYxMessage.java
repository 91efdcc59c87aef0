/*
 * Carries one TCP packet's head and body bytes with their lengths, a packet type and a receive
 * counter, and can be sent across a Binder as a Parcelable. The parcel holds four ints followed by
 * the head and body arrays. The Parcel constructor reads the arrays back according to the lengths.
 * packType, which PacketWriter switches on, is a separate public field outside the parcel.
 */
package com.yx.network.tcp;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 底层传Data数据
 */
public class USDKYxMessage implements Parcelable{
	/**
	 * 头部数据
	 */
	private byte[] headbyte = null;
	/**
	 * 包体数据
	 */
	private byte[] bodybyte = null;

	/**
	 * header数据长度
	 */
	private int headLength;
	
	/**
	 * bodybyte数据长度
	 */
	private int bodyLength;

	private int packetType;
	
	/**
	 * Counts getReceive calls and is written to the parcel, so the count continues in the
	 * receiving process.
	 */
	private int receive = 0;

	public int getPacketType() {
		return packetType;
	}


  public void setPacketType(int packetType) {
		this.packetType = packetType;
	}
	
	
	/**
	 * Chooses PacketWriter's encoding: 1 for version, 2 for heartbeat, anything else framed. It is
	 * not parcelled, so a copy read from a parcel has 0.
	 */
	public int packType = 0;
	
	
	
	
	public USDKYxMessage(byte[] headByte, byte[] bodyByte, byte[] algoByte,
			int headLength, int bodyLength, int type) {
		this.headbyte = headByte;
		this.bodybyte = bodyByte;
		this.headLength = headLength;
		this.bodyLength = bodyLength;
		this.packetType = type;
	}
	
	
	/**
	 * bodyLength takes the estimate. PacketWriter copies that many bytes from bodybyte, so the
	 * copy throws if the estimate exceeds the array's length.
	 */
	public USDKYxMessage(byte[] headbyte,  byte[] bodybyte, int headLength, int estimateSize){
		this.headbyte = headbyte;
		this.bodybyte = bodybyte;
		this.headLength = headLength;
		this.bodyLength = estimateSize;
	}

	public USDKYxMessage(){

	}
	
	public byte[] getHeadbyte() {
		return headbyte;
	}
	public void setHeadbyte(byte[] headbyte) {
		this.headbyte = headbyte;
	}
	public byte[] getBodybyte() {
		return bodybyte;
	}
	public void setBodybyte(byte[] bodybyte) {
		this.bodybyte = bodybyte;
	}
	public int getHeadLength() {
		return headLength;
	}
	public void setHeadLength(int headLength) {
		this.headLength = headLength;
	}
	public int getBodyLength() {
		return bodyLength;
	}
	public void setBodyLength(int bodyLength) {
		this.bodyLength = bodyLength;
	}
	
	
	
	/**
	 * Increments before returning, so the first call gives 1.
	 */
	public int getReceive(){
		receive++;
		return receive;
	}


	@Override
	public int describeContents() {
		return 0;
	}


	@Override
	public void writeToParcel(Parcel dest, int flags) {

		dest.writeInt(headLength);
		dest.writeInt(bodyLength);

		dest.writeInt(packetType);
		dest.writeInt(receive);

		// Each array is written only when non-null and read back only when its length is positive.
		// So headbyte must be non-null exactly when headLength > 0, and the same holds for the
		// body, or the arrays are read back misaligned.
		if(null != headbyte){
			dest.writeByteArray(this.headbyte);
		}
		if(null != bodybyte){
			dest.writeByteArray(this.bodybyte);
		}
	}
	
	public USDKYxMessage(Parcel source){  
		headLength = source.readInt();
		bodyLength = source.readInt();
		packetType = source.readInt();
		receive = source.readInt();
		// A zero or negative length leaves the array null.
		if(headLength > 0){
			// Sized as written, which need not equal the parcelled length (an estimate).
			headbyte = source.createByteArray();
		}
		if(bodyLength > 0){
			bodybyte = source.createByteArray();
		}
		

  }

	
	
	/**
	 * Required by Parcelable so Binder can rebuild instances; it delegates to the Parcel
	 * constructor.
	 */
	public static final Parcelable.Creator<USDKYxMessage> CREATOR = new Parcelable.Creator<USDKYxMessage>() {  
		  
        public USDKYxMessage createFromParcel(Parcel source) {  
        	return new USDKYxMessage(source);
        }  
  
        public USDKYxMessage[] newArray(int size) {  
            return new USDKYxMessage[size];  
        }  
    };
}
