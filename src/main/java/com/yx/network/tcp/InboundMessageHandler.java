/*
 * Turns one inbound TCP packet into a decoded message, reacts to connection-control operations,
 * and hands the packet on to the UGoManager layer. A caller first gives the raw header bytes to
 * parseHeader, which fills header.json. It then passes the body to setPayload, which decodes it at
 * once using the header's cpstp and enc fields. handleMessage parses the body text into bodyModel,
 * dispatches on type and op, and for types 0 and 10 rebuilds a length-prefixed frame for
 * UGoManager. Calling setPayload before parseHeader decodes the body against whatever header is
 * currently held.
 */
package com.yx.network.tcp;

import android.content.Context;

import com.gl.softphone.UGoAPIParam;
import com.gl.softphone.UGoManager;
import com.yx.common.codec.StringCodec;
import com.yx.common.interfaces.USDKCallBack;
import com.yx.common.session.UserSessionManager;
import com.yx.contacts.DeviceInfo;
import com.yx.contacts.Logger;
import com.yx.network.http.USDKCsAddressUtil;
import com.yx.protocol.core.PacketFactory;
import com.yx.protocol.core.PacketHeader;
import com.yx.protocol.message.LoginPacket;
import com.yx.protocol.message.ServerOpHandler;
import com.yx.usdk.call.USDKCallManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.zip.GZIPInputStream;

import org.json.JSONObject;

public class InboundMessageHandler {
    private static final String	logTag = USDKCallManager.TAG_USDK;
    /**
     * Undecoded body bytes as received. It is null until setPayload runs; while null,
     * getBodyLength reports 0 and no body is copied into the forwarded frame.
     */
    private byte[]          rawPayload  = null;
    public PacketHeader     header      = null;
    public USDKJsonBodyModel   bodyModel   = null;  //模型对象
    /**
     * Decoded body text. decodeBody resets it to empty first, so a null payload leaves it empty.
     */
    public String           bodyText    = "";

    public InboundMessageHandler() {
        header = new PacketHeader();

        bodyModel   = new USDKJsonBodyModel();
    }

    /**
     * Must run after parseHeader and setPayload, since it reads header fields and the already
     * decoded bodyText.
     */
    public void handleMessage(Context context) {

        // The body is parsed before dispatch so that op 5 can read the random code from bodyModel.
        bodyModel.ResponseBody(this.bodyText);

        //消息类型
        int op = this.header.getInt("op");
        int type = this.header.getInt("type");
        int sn = this.header.getInt("sn");

        Logger.info(logTag, "消息头 head "+" op = "+op+" type = "+type+" sn = "+sn);
        Logger.info(logTag, "消息体 body="+this.bodyText);

        switch (type) {
            case 0:
                // Within type 0 an unknown op is only logged, and the packet still reaches the
                // forwarding below, unlike an unknown type.
                switch (op) {
                    default:
                        Logger.error(USDKCallManager.TAG_USDK, "客户端与服务端内部消息类型 发生错误 未知OP=" + op);
                        break;

                    case 1:

                        ServerOpHandler.handle(context, this);

                        break;

                    case 5: {

                        Logger.info(USDKCallManager.TAG_USDK, "主动登录");

                        LoginPacket packetLoginMsg = (LoginPacket) PacketFactory.createPacket(context, 0, 1, "");
                        // The login packet sends the random code from this message's body back. It
                        // is queued through the Heartbeat singleton rather than written directly.
                        packetLoginMsg.randcode = bodyModel.getRandcode();
                        USDKYxMessage message = new USDKYxMessage(packetLoginMsg.getHeader(),packetLoginMsg.getBody(),packetLoginMsg.getHeaderLength(),packetLoginMsg.getBodyLength());

                        Heartbeat.getInstance().sendMessage(message);

                    }
                    break;

                    case 6: {

                        Logger.info(USDKCallManager.TAG_USDK, "被踢下线");

                            Heartbeat.getInstance().disconnect(context);

                            // The connection is dropped before the session is logged out.
                            UserSessionManager.getInstance().logout(context);

                    }
                    break;
                    case 7: {  //服务器停机消息。

                        Logger.info(USDKCallManager.TAG_USDK, "服务器停机消息");

                            Heartbeat.getInstance().disconnect(context);

                        // After disconnecting, a fresh server address is fetched and a new TCP
                        // connection is opened; both callbacks only log the outcome.
                        USDKCsAddressUtil.getCsAndConnectTcp(context, new USDKCallBack() {
                                @Override
                                public void onSuccess(Object object) {
                                    Logger.info(USDKCallManager.TAG_RESPONSEDATA,"getCsAndConnectTcp onSuccess");
                                }

                                @Override
                                public void onFailed(Object object) {
                                    Logger.info(USDKCallManager.TAG_RESPONSEDATA,"getCsAndConnectTcp onFailed");
                                }
                            });

                    }
                    break;
                    case 8: {  //服务器下发心跳超时

                        Logger.info(USDKCallManager.TAG_USDK, "服务器下发心跳超时");

                        Heartbeat.getInstance().handleHeartbeatTimeout();

                    }
                    break;
                }

                break;

            // Type 10 skips dispatch but is still forwarded.
            case 10:

                break;

            default:
                Logger.error(logTag, "未处理消息类型 type="+type+" op = "+op);
                // Returns without forwarding, so unknown types never reach UGoManager.
                return;
        }

        // Reads op again from the header. For op 1 the system state is reported as 0 when
        // DeviceInfo returns 0, and as 1 for any other value.
        if (this.header.getInt("op") == 1) {
            if(DeviceInfo.getSystemState(context)==0){
                UGoManager.getInstance().pub_UGoUpdateSystemState(0);
            }else{
                UGoManager.getInstance().pub_UGoUpdateSystemState(1);
            }
        }

        // UGOAPI 需要按照顺序传递 headLen byte[2] + bodyLen byte[2] + head byte[x] + body
        byte[] headLenBye = new byte[2];
        // Writes a big-endian 2-byte length: a 300-byte header gives 0x01 then 0x2C. Only the low
        // 16 bits are kept, so the prefix carries lengths up to 65535.
        headLenBye[0] = (byte) (getHeaderLength() >> 8 & 0xFF);
        headLenBye[1] = (byte) (getHeaderLength() & 0xFF);

        byte[] bodyLenBye = new byte[2];
        bodyLenBye[0] = (byte) (getBodyLength() >> 8 & 0xFF);
        bodyLenBye[1] = (byte) (getBodyLength() & 0xFF);

        // Frame layout is the 2+2 prefix bytes, then the header, then the body. With a 300-byte
        // header and a 40-byte body the array is 344 bytes.
        byte[] finalBytes = new byte[headLenBye.length + bodyLenBye.length + getHeaderLength() + getBodyLength()];
        System.arraycopy(headLenBye, 0, finalBytes, 0, headLenBye.length);
        System.arraycopy(bodyLenBye, 0, finalBytes, headLenBye.length, bodyLenBye.length);
        System.arraycopy(getHeaderBytes(), 0, finalBytes, headLenBye.length + bodyLenBye.length, getHeaderLength());
        // A null payload has length 0, so skipping the copy still leaves the frame complete.
        if (getBodyBytes() != null) {
            System.arraycopy(getBodyBytes(), 0, finalBytes, headLenBye.length + bodyLenBye.length + getHeaderLength(), getBodyLength());
        }

        UGoManager.getInstance().pub_UGoTcpRecvMsg(finalBytes.length, finalBytes);

    }

    public void setPayload(byte[] payload){
        this.rawPayload = payload;
        this.decodeBody();
    }

    /**
     * Decodes the header through UGoManager into a JSON string and stores the parsed object. On
     * any failure it logs and keeps the previous header JSON.
     */
    public void parseHeader(byte[] message) {
        String jsonHeader = "";
        try{

            UGoAPIParam.ImPbPara imPbPara = new UGoAPIParam.ImPbPara();
            imPbPara.pb_buf = message;
            imPbPara.pb_length = message.length;

            jsonHeader = UGoManager.getInstance().pub_UgoImHeaderDecode(imPbPara);
            JSONObject json = new JSONObject(jsonHeader);
            header.json     = json;

        }catch(Exception e){
            Logger.error(logTag, "设置Head e="+e.getLocalizedMessage());
        }
    }

    /**
     * Serialises the header again on every call. getHeaderLength also goes through it, so the
     * framing in handleMessage serialises the header several times.
     */
    public byte[] getHeaderBytes(){
        return header.toBytes();
    }

    public byte[] getBodyBytes(){
        return this.rawPayload;
    }

    /**
     * Order matters: when cpstp is 1, gzip is undone before decryption. enc equal to 1 selects
     * StringCodec decryption, and any other value selects plain String conversion.
     */
    public void decodeBody() {
        bodyText = "";

        if(this.rawPayload==null)
            return;

        if(this.header.getInt("cpstp")==1){	//gzip 压缩
            //先解压缩
            byte[] bodyDecodedBytes = gunzip(this.rawPayload);

            //再判断enc的类型决定是否解密
            if(this.header.getInt("enc")==1){
                this.bodyText = StringCodec.decrypt(bodyDecodedBytes);
            }else{
                this.bodyText = new String(bodyDecodedBytes);
            }
        }else{	//非 gzip 压缩

            if(this.header.getInt("enc")==1){
                this.bodyText = StringCodec.decrypt(this.rawPayload);
            }else{
                this.bodyText = new String(this.rawPayload);
            }
        }

    }

    public String getBodyText() {
        if(bodyText==null) {
            return "";
        }
        return bodyText;
    }

    public int getHeaderLength() {
        return this.getHeaderBytes().length;
    }

    public int getBodyLength() {
        if(rawPayload == null)
            return 0;
        return this.rawPayload.length;
    }

    /**
     * Inflates in 1024-byte chunks until the stream ends. Any exception is printed and null is
     * returned in place of partial output.
     */
    public byte[] gunzip(byte[] data) {
        byte[] b = null;
        try {
            ByteArrayInputStream bis = new ByteArrayInputStream(data);
            GZIPInputStream gis = new GZIPInputStream(bis);
            byte[] buffer = new byte[1024];

            int offset = -1;
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            while ((offset = gis.read(buffer, 0, buffer.length)) != -1) {
                bos.write(buffer, 0, offset);
            }
            b = bos.toByteArray();

            bos.flush();
            bos.close();
            gis.close();
            bis.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return b;
    }
}
