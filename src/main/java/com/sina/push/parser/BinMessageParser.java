/*
 * Decodes the body of a raw message from the push connection into a typed Packet, chosen by the
 * message's type code. parse creates the packet for the type and hands the body to a matching
 * deal* method, which walks the body with a running index in field order. Fields are either
 * fixed-width integers read through getIntData or length-prefixed strings. For a prefix,
 * getFlagLength takes the top two bits of its first byte as the prefix width, and getDataLength
 * reads the length from the remaining bits. A body too short for a checked read raises
 * PushParseException.
 */
package com.sina.push.parser;

import com.sina.push.connection.message.RawMessage;
import com.sina.push.exception.PushParseException;
import com.sina.push.response.ActionPacket;
import com.sina.push.response.AuthResultPacket;
import com.sina.push.response.ClickResultPacket;
import com.sina.push.response.ConnectResultPacket;
import com.sina.push.response.DisconnectPacket;
import com.sina.push.response.HeartBeatPacket;
import com.sina.push.response.LoginResultPacket;
import com.sina.push.response.Packet;
import com.sina.push.response.PushMsgPacket;
import com.sina.push.response.ReverseHeartbeatPacket;
import com.sina.push.response.SmartHeartbeatPacket;
import com.sina.push.response.SyncMsgPacket;
import com.sina.push.utils.AppUtils;
import com.sina.push.utils.LogUtil;

public class BinMessageParser {
	/**
	 * Selects the top two bits of a prefix byte, which encode the prefix width.
	 */
	private static final char FLAG_MASK = 0xC0;
	private static final int MSGTYPE_CONNECTRESULT = 11;
	private static final int MSGTYPE_AUTHRESULT = 13;
	private static final int MSGTYPE_LOGINRESULT = 15;
	private static final int MSGTYPE_HEARTBEATRESULT = 17;
	private static final int MSGTYPE_PUSHMSG = 19;
	private static final int MSGTYPE_DISCONNECTMSG = 20;
	private static final int MSGTYPE_CLICKRESULT = 23;
	private static final int MSGTYPE_DOWN_SYNCMSG = 24;
	private static final int MSGTYPE_ACTIONPACKET = 27;
    private static final int MSGTYPE_REVERSE_HEARTBEAT = 32;
    private static final int MSGTYPE_SMART_HEARTBEAT_RESULT = 35;
	
	
	/**
	 * 1024*512 = 524288 bytes; this caps every length read by the helpers below.
	 */
	private static final int MAX_WESYNC_MESSAGE_SIZE = 1024*512;

	public static Packet parse(RawMessage rawMsg)
			throws PushParseException {
		// Any type not listed in the switch leaves packet null, so callers get null for unknown
		// types.
		int type = rawMsg.getType();
		Packet packet = null;
		byte[] body = rawMsg.getBody();
		switch (type) {
			
			case MSGTYPE_CONNECTRESULT:
				packet = new ConnectResultPacket();
				dealConnectPacket((ConnectResultPacket) packet, body);
				break;
			case MSGTYPE_AUTHRESULT:
				packet = new AuthResultPacket();
				dealAuthPacket((AuthResultPacket) packet, body);
				break;
			case MSGTYPE_LOGINRESULT:
				packet = new LoginResultPacket();
				dealLoginPacket((LoginResultPacket) packet, body);
				break;
			case MSGTYPE_HEARTBEATRESULT:
				packet = new HeartBeatPacket();
				// Only heartbeat, push and action packets record the raw message size.
				packet.setSize(rawMsg.getSize());
				dealHeartBeatPacket((HeartBeatPacket) packet, body);
				break;
			case MSGTYPE_PUSHMSG:
				packet = new PushMsgPacket();
				packet.setSize(rawMsg.getSize());
				dealMsgPacket((PushMsgPacket) packet, body);
				break;
			case MSGTYPE_DISCONNECTMSG:
				packet = new DisconnectPacket();
				dealDisPacket((DisconnectPacket) packet, body);
				break;
			case MSGTYPE_CLICKRESULT:
				packet = new ClickResultPacket();
				dealClickPacket((ClickResultPacket) packet, body);
				break;
			case MSGTYPE_ACTIONPACKET:
				packet = new ActionPacket();
				packet.setSize(rawMsg.getSize());
				dealActionPacket((ActionPacket) packet, body);
				break;
			case MSGTYPE_DOWN_SYNCMSG:
				packet = new SyncMsgPacket();
				dealSyncMsgPacket((SyncMsgPacket)packet,body);
			    break;
            case MSGTYPE_REVERSE_HEARTBEAT:
                packet = new ReverseHeartbeatPacket();
                dealReverseHeartbeatPacket((ReverseHeartbeatPacket)packet,body);
                break;
            case MSGTYPE_SMART_HEARTBEAT_RESULT:
                packet = new SmartHeartbeatPacket();
                dealSmartHeartbeatPacket((SmartHeartbeatPacket)packet,body);
                break;
		}
		return packet;
	}

	/**
	 * Parse Clickpack
	 * 
	 * @param result
	 * @param body
	 * @throws PushParseException
	 */
	private static void dealClickPacket(ClickResultPacket result, byte[] body)
			throws PushParseException {
		// Layout: length-prefixed msgid, then the result as the very last body byte. Because the
		// result is read from the end, any bytes between the two are skipped.
		result.setPacketType("ClickResult");
		// 0: msgid
		int flaglength = getFlagLength(body, 0);
		int datalength = getDataLength(body, 0, flaglength);
		String msgid = getStringData(body, 0 + flaglength, datalength);
		result.setMsgId(msgid);
		byte b = body[body.length - 1];
		result.setResult(b);
	}

	private static void dealDisPacket(DisconnectPacket result, byte[] body)
			throws PushParseException {
		result.setPacketType("Disconnect");
		// Layout: a 1-byte type at offset 0, then two 2-byte values at offsets 1 and 3. A body
		// under 5 bytes fails the length check in getIntData.
		result.setType(getIntData(body, 0, 1));
		result.setFirstParam(getIntData(body, 1, 2));
		result.setSecondParam(getIntData(body, 1 + 2, 2));
	}

	private static void dealMsgPacket(PushMsgPacket packet, byte[] body)
			throws PushParseException {
		packet.setPacketType("PushMsg");
		// Layout: length-prefixed msgid, then length-prefixed content, with the channel in the
		// last body byte.
		int startIndex = 0;
		// flag of msgid
		int flaglength = getFlagLength(body, startIndex);
		// datalength of msgid
		int datalength = getDataLength(body, startIndex, flaglength);

		String msgid = getStringData(body, startIndex + flaglength, datalength);
		packet.setMsgId(msgid);
		// new start index
		startIndex += flaglength + datalength;

		// flag of content
		flaglength = getFlagLength(body, startIndex);
		// datalength of content
		datalength = getDataLength(body, startIndex, flaglength);
		String content = getStringData(body, startIndex + flaglength,
				datalength);
		packet.setContent(content);

		// the last byte of the body
		byte b = body[body.length - 1];
		packet.setChannel(b);
	}

	/**
	 * Parse heartbeat packet
	 * 
	 * @param packet
	 * @param body
	 * @throws PushParseException
	 */
	private static void dealHeartBeatPacket(HeartBeatPacket packet, byte[] body)
			throws PushParseException {
		packet.setPacketType("HeartBeat");

        // A 2-byte value at offset 0.
        int hearebeatStep = getIntData(body,0,2);
        packet.setHeartbeatStep(hearebeatStep);
	}

    /**
     * Parse revert heartbeat packet
     * @param packet
     * @param body
     * @throws PushParseException
     */
    private static void dealReverseHeartbeatPacket(ReverseHeartbeatPacket packet,byte[] body)
            throws PushParseException {
        packet.setPacketType("ReverseHeartbeatPacket");

        // A 4-byte value at offset 0. The log call below decodes the same bytes a second time.
        int hearebeatFrequence = getIntData(body,0,4);
        packet.setFrequency(hearebeatFrequence);
        LogUtil.info("dealReversePacket: getIntData = " + getIntData(body,0,4));
    }

	private static void dealSmartHeartbeatPacket(SmartHeartbeatPacket packet, byte[] body)
			throws PushParseException {
		packet.setPacketType("SmartHeartbeatPacket");
		// A 2-byte interval at offset 0.
		packet.setInterval(getIntData(body, 0, 2));
	}

	/**
	 * Parse login packet
	 * 
	 * @param packet
	 * @param body
	 */
	private static void dealLoginPacket(LoginResultPacket packet, byte[] body) {
		packet.setPacketType("LoginResult");
		// The whole result is the first body byte.
		packet.setResult(body[0]);
	}

	/**
	 * Parse auth packet
	 * 
	 * @param packet
	 * @param body
	 * @throws PushParseException
	 */
	private static void dealAuthPacket(AuthResultPacket packet, byte[] body)
			throws PushParseException {
		// Layout: result byte, length-prefixed authInfo, 1-byte expire area, length-prefixed ip,
		// 2-byte port. Example: a 1-byte prefix at index 1 giving length 5 puts authInfo at 2 to
		// 6, the expire byte at 7, and the ip prefix at 8.
		packet.setPacketType("AuthResult");
		// auth result
		byte b = body[0];
		packet.setResult(b);
		// index refers to start index of next data part
		int index = 1;
		// get authinfo length
		int flaglength = getFlagLength(body, index);
		// get authinfo datalength
		int datalength = getDataLength(body, index, flaglength);
		index += flaglength;
		// read authinfo
		LogUtil.info("AuthPacket datalength = "+String.valueOf(datalength));
		String info = getStringData(body, index, datalength);
		packet.setAuthInfo(info);
		// read expire area result
		index += datalength;
		b = body[index];
		packet.setExpireArea(b);
		index += 1;
		// get ip lengh
		flaglength = getFlagLength(body, index);
		datalength = getDataLength(body, index, flaglength);
		LogUtil.info("AuthPacket ipDatalength = "+String.valueOf(datalength));
		index += flaglength;
		String ip = getStringData(body, index, datalength);
		packet.setIp(ip);
		// get port
		index += datalength;
		int port = getIntData(body, index, 2);
		packet.setPort(port);
	}

	private static void dealConnectPacket(ConnectResultPacket packet,
			byte[] body) throws PushParseException {
		// Layout: encrypt types at byte 0, compress types at byte 1, keepalive at byte 2, a
		// length-prefixed RSA key from index 3, then a 2-byte network count.
		packet.setPacketType("ConnectResult");
		// get supported encypt types
		byte encypt_types = body[0];
		packet.setEncryptTypes(encypt_types);
		// get supported compress types
		byte compress_types = body[1];
		packet.setCompressTypes(compress_types);
		// get keepalive min
		byte keepAliveMin = body[2];
		packet.setKeepAliveMin(keepAliveMin);
		// index refers to start index of next data part
		int index = 3;
		// get rsakey length
		int flaglength = getFlagLength(body, index);
		// get rsakey datalength
		int datalength = getDataLength(body, index, flaglength);
		// read rsakey
		index += flaglength;
		String info = getStringData(body, index, datalength);
		packet.setRsaKey(info);
		// get unauthticated networks number
		index += datalength;
		int num = getIntData(body, index, 2);
		packet.setNetworkCount(num);
	}

	/**
	 * Parse action packet
	 * 
	 * @param packet
	 * @param body
	 * @throws PushParseException
	 */
	private static void dealActionPacket(ActionPacket packet, byte[] body)
			throws PushParseException {
		packet.setPacketType("ActionPacket");
		// n1(2) n2(2)
		int n1 = getIntData(body, 0, 2);
		packet.setFirstValue(n1);
		int n2 = getIntData(body, 2, 2);
		packet.setSecondValue(n2);
	}

	private static void dealSyncMsgPacket(SyncMsgPacket packet, byte[] body)
			throws PushParseException {
		packet.setPacketType("wesync downPacket");
		int index = 0 ;
		int flaglength = getFlagLength(body,index);
		int datalength = getDataLength(body,index,flaglength);
		LogUtil.info("dealSyncMsgPacket, datalength = "+datalength);
		// The length is checked before the array is allocated, so an oversized prefix cannot force
		// a large allocation.
		if(datalength > MAX_WESYNC_MESSAGE_SIZE){
			throw new PushParseException("BinMessageParser.dealSyncMsgPacket:read length overflow");
		}
		byte[] msg = null;
		// A zero length leaves data null rather than an empty array.
		if(datalength > 0){
			try {
				msg = new byte[datalength];
				LogUtil.debug("dealSyncMsgPacket:[body.length="+body.length+",datalength="+datalength+"]");
				// If the body is shorter than the prefix claims, the copy throws. That error is
				// rethrown as PushParseException.
				System.arraycopy(body,index+flaglength,msg,0,datalength);
			}catch (Exception e){
				e.printStackTrace();
				throw new PushParseException("BinMessageParser.dealSyncMsgPacket, ArrayIndexOutOfBoundsException when arrayCopy");
			}
			
		}
		packet.setData(msg);
		index = index+flaglength+datalength;
		flaglength = getFlagLength(body,index);
		datalength = getDataLength(body,index,flaglength);
		
		String msgid = null;
		// A bad msgid field is only printed, so msgid stays null and the packet with its data is
		// still returned.
		try {
			msgid =  getStringData(body,index+flaglength,datalength);
		} catch (PushParseException e) {
			e.printStackTrace();
		}
		packet.setMsgId(msgid);
			
	}

	/**
	 * String
	 * 
	 * @param src
	 * @param start
	 *            refers to start index of body
	 * @param datalength
	 * @return
	 * @throws PushParseException
	 */
	private static String getStringData(byte[] src, int start, int datalength)
			throws PushParseException {
		// Rejects lengths over the cap, and lengths past the end of src counted from start. Since
		// getDataLength gives at most 30 bits, lengths here are never negative.
		if (datalength > MAX_WESYNC_MESSAGE_SIZE) {
			throw new PushParseException(
					"BinMessageParser.getStringData:read length overflow");

		}
		if (datalength > (src.length - start)) {
			throw new PushParseException(
					"BinMessageParser.getStringData: server data error");

		}
		byte[] temp = new byte[datalength];
		System.arraycopy(src, start, temp, 0, temp.length);
		// Decodes the bytes with the platform default charset.
		String s = new String(temp);
		return s;
	}

	/**
	 * Int
	 * 
	 * @param src
	 * @param start
	 * @param datalength
	 * @return
	 * @throws PushParseException
	 */
	private static int getIntData(byte[] src, int start, int datalength)
			throws PushParseException {
        // Performs the same two bounds checks as getStringData before copying the bytes for
        // AppUtils.bytesToInt.
        if (datalength > MAX_WESYNC_MESSAGE_SIZE) {
            LogUtil.info("dealReversePacket: max length exception ");
            throw new PushParseException(
                    "BinMessageParser.getStringData:read length overflow");

        }
        if (datalength > (src.length - start)) {
            LogUtil.info("dealReversePacket: second length exception ");
            throw new PushParseException(
                    "BinMessageParser.getStringData: server data error");

        }
		byte[] temp = new byte[datalength];
		System.arraycopy(src, start, temp, 0, datalength);
        return AppUtils.bytesToInt(
				temp);

	}

	/**
	 * The top two bits of the byte at start give the number of bytes
	 * (1 to 4) that hold the following data length.
	 * 
	 * @param src
	 * @param start
	 * @return
	 */
	private static int getFlagLength(byte[] src, int start) {
		byte temp = src[start];
		// Example: 0x41 gives (0x41 & 0xC0) >> 6 = 1, so 2 prefix bytes. 0x85 gives 2, so 3 bytes.
		// Bits 00 give 1 byte and bits 11 give 4 bytes.
		int flag = (temp & FLAG_MASK) >> 6;
		return ((flag & 0x03) + 1);
	}

	/**
	 * Reads a big-endian length of len bytes; the first byte contributes
	 * only its low six bits.
	 * 
	 * @param src
	 * @param start
	 * @param len
	 * @return
	 */
	private static int getDataLength(byte[] src, int start, int len) {
		int result = 0;
		byte temp = 0;
		int v = 0;
		// Example: prefix bytes 0x41 0x02 with len 2 give 0x41 & 0x3F = 1, then (1 << 8) | 2 =
		// 258. A single byte 0x05 gives length 5.
		for (int i = 0; i < len; i++) {
			if (i == 0) {
				temp = src[i + start];
				v = temp & 0x3F;
				result = v;
			} else {
				temp = src[i + start];
				// Later bytes are masked with 0xFF so a negative byte does not sign-extend into
				// the result.
				v = temp & 0xFF;
				result = (result << 8) | v;
			}
		}

		return result;
	}
}
