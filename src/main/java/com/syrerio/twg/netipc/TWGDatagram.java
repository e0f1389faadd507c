/*
 * Builds and sends the datagrams of a UDP-based IPC protocol. Each Send method lays out a header
 * in an IntelByteBuffer: a type byte, usually a two-byte transfer ID, then fields at the
 * DGRAM_*_OFF offsets. The result goes to a TWGNetAddress or a TWGDatagramSocket. Transfer,
 * session, license-response and config datagrams go through SendEncryptedDatagram, which encrypts
 * per destination; SendEncryptionInfo encrypts its body with the DH session key, and the DH and
 * acknowledgement messages are signed with IPCDigest and rebuilt as type, signature, body. Two
 * static counters give out transfer IDs in disjoint ranges, and typeToString and
 * formatDatagramDebug turn raw datagrams into log text.
 */
package com.syrerio.twg.netipc;

import com.syrerio.twg.libs.CmdPacket;
import com.syrerio.twg.libs.IntelByteBuffer;
import com.syrerio.twg.libs.ServiceNode;
import com.syrerio.twg.libs.ServiceNodeException;
import com.syrerio.twg.log.TWGRas;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Vector;

/**
 * Builds, sends and formats the UDP datagrams used by the network IPC layer.
 */

public class TWGDatagram
{

    /**
     * Definitions of the datagram packet types
     */
    public final static byte DGRAM_SEND_INIT = 0x11;
    public final static byte DGRAM_SEND_INIT_ACK = 0x22;
    public final static byte DGRAM_SEND_DATA = 0x44;
    /**
     * Constants above 0x7f need the (byte) cast because Java bytes are signed; 0x88 is stored as
     * -120, so code that prints these as ints must mask with 0xff first, as typeToString does.
     */
    public final static byte DGRAM_SEND_DATA_ACK = (byte) 0x88;
    public final static byte DGRAM_SEND_END = (byte) 0x14;
    public final static byte DGRAM_SIMPLE_SEND = (byte) 0x41;
    public final static byte DGRAM_SIMPLE_SEND_ACK = (byte) 0x18;
    public final static byte DGRAM_PING = (byte) 0x81;
    public final static byte DGRAM_PING_ACK = (byte) 0x48;
    public final static byte DGRAM_DISCOVERY_REQUEST = (byte) 0xc0;
    public final static byte DGRAM_DISCOVERY_ACK = (byte) 0x0c;
    public final static byte DGRAM_AUTH_REQ = (byte) 0x33;
    public final static byte DGRAM_AUTH_GRANT = (byte) 0x35;
    public final static byte DGRAM_AUTH_REJ = (byte) 0x53;
    public final static byte DGRAM_AUTH_CHAL = (byte) 0x39;
    public final static byte DGRAM_AUTH_RESP = (byte) 0x93;
    public final static byte DGRAM_PING_BY_UID = (byte) 0x84;
    public final static byte DGRAM_SESS_HANDLE_REQ = (byte) 0x12;
    public final static byte DGRAM_SESS_HANDLE_RESP = (byte) 0x21;
    public final static byte DGRAM_CONFIG_UPDATE = (byte) 0x38;
    public final static byte DGRAM_LICENSE_CHECK = (byte) 0x83;
    public final static byte DGRAM_REMOTE_REQ = (byte) 0x92;
    public final static byte DGRAM_SEND_ENCRYPT = (byte) 0xa1;
    public final static byte DGRAM_SEND_ENCRYPT_ACK = (byte) 0x1a;
    public final static byte DGRAM_SEND_DH        = (byte) 0xa3;
    public final static byte DGRAM_SEND_DH_ACK    = (byte) 0x3a;
    public final static byte DGRAM_SEND_ENCRYPT_REJ = (byte) 0x4a;
    public final static byte DGRAM_SEND_DH_VER        = (byte) 0xA5;
    public final static byte DGRAM_SEND_DH_VER_ACK    = (byte) 0x5A;
    
    // Protocol dependent encapsulation
    protected final static byte DGRAM_ENCRYPTED = (byte) 0xa2;

    protected final static int GET_INFO_XFER_ID = 1;

    /**
     * Return a String describing the message type.
     */
    public static String typeToString(byte datagram_type)
    {
	// The result has the form "0x<hex> (<NAME>)". A type with no case here, such as
	// DGRAM_REMOTE_REQ, still gets its hex value, with the name UNKNOWN.
	String typename;

	switch (datagram_type)
	{
	case TWGDatagram.DGRAM_SEND_INIT:
	    typename = "SEND_INIT";
	    break;
	case TWGDatagram.DGRAM_SEND_INIT_ACK:
	    typename = "SEND_INIT_ACK";
	    break;
	case TWGDatagram.DGRAM_SEND_DATA:
	    typename = "SEND_DATA";
	    break;
	case TWGDatagram.DGRAM_SEND_DATA_ACK:
	    typename = "SEND_DATA_ACK";
	    break;
	case TWGDatagram.DGRAM_SEND_END:
	    typename = "SEND_END";
	    break;
	case TWGDatagram.DGRAM_SIMPLE_SEND:
	    typename = "SIMPLE_SEND";
	    break;
	case TWGDatagram.DGRAM_SIMPLE_SEND_ACK:
	    typename = "SIMPLE_SEND_ACK";
	    break;
	case TWGDatagram.DGRAM_PING:
	    typename = "PING";
	    break;
	case TWGDatagram.DGRAM_PING_ACK:
	    typename = "PING_ACK";
	    break;
	case TWGDatagram.DGRAM_DISCOVERY_REQUEST:
	    typename = "DISCOVERY_REQUEST";
	    break;
	case TWGDatagram.DGRAM_DISCOVERY_ACK:
	    typename = "DISCOVERY_ACK";
	    break;
	case TWGDatagram.DGRAM_AUTH_REQ:
	    typename = "AUTH_REQ";
	    break;
	case TWGDatagram.DGRAM_AUTH_GRANT:
	    typename = "AUTH_GRANT";
	    break;
	case TWGDatagram.DGRAM_AUTH_REJ:
	    typename = "AUTH_REJ";
	    break;
	case TWGDatagram.DGRAM_AUTH_CHAL:
	    typename = "AUTH_CHAL";
	    break;
	case TWGDatagram.DGRAM_AUTH_RESP:
	    typename = "AUTH_RESP";
	    break;
	case TWGDatagram.DGRAM_PING_BY_UID:
	    typename = "PING_BY_UID";
	    break;
	case TWGDatagram.DGRAM_SESS_HANDLE_REQ:
	    typename = "SESS_HANDLE_REQ";
	    break;
	case TWGDatagram.DGRAM_SESS_HANDLE_RESP:
	    typename = "SESS_HANDLE_RESP";
	    break;
	case TWGDatagram.DGRAM_LICENSE_CHECK:
	    typename = "LICENSE_CHECK";
	    break;
	case TWGDatagram.DGRAM_ENCRYPTED:
	    typename = "ENCRYPTED";
	    break;
	case TWGDatagram.DGRAM_SEND_ENCRYPT:
	    typename = "SEND_ENCRYPT";
	    break;
	case TWGDatagram.DGRAM_SEND_ENCRYPT_ACK:
	    typename = "SEND_ENCRYPT_ACK";
	    break;
	case TWGDatagram.DGRAM_SEND_DH:
	    typename = "SEND_DH";
	    break;
	case TWGDatagram.DGRAM_SEND_DH_ACK:
	    typename = "SEND_DH_ACK";
	    break;
	case TWGDatagram.DGRAM_SEND_ENCRYPT_REJ:
	    typename = "SEND_ENCRYPT_REJ";
	    break;
	case TWGDatagram.DGRAM_CONFIG_UPDATE:
	    typename = "CONFIG_UPDATE";
	    break;
	default:
	    typename = "UNKNOWN";
	    break;
	}

	StringBuffer buf = new StringBuffer("0x");

	// The mask keeps the hex positive: DGRAM_SEND_DATA_ACK is the byte -120, and without the mask
	// Integer.toHexString would give ffffff88 instead of 88, so the result reads "0x88
	// (SEND_DATA_ACK)".
	buf.append(Integer.toHexString(datagram_type & 0xff));
	buf.append(" (");
	buf.append(typename);
	buf.append(")");
	return (buf.toString());
    }

    /**
     * Transfer IDs from 0x8000 upward are kept for get-info pings, and ping-by-UID IDs are wrapped
     * to stay below this value, so the two counters never hand out the same ID.
     */
    static final int MIN_GET_INFO_XFER_ID = 0x8000;
    private static final int MAX_GET_INFO_XFER_ID = 0xffff;

    /**
     * Transfer ID counters for ping-by-UID broadcasts and get-info pings.
     */
    private static int ping_by_uid_xfer_id = 0;

    /**
     * Shared by every caller of sendGetInfoPing. It is forced back into range before each use, so
     * it yields 0x8000 through 0xfffe and then starts again at 0x8000.
     */
    private static int get_info_xfer_id = MIN_GET_INFO_XFER_ID;

    /**
     * Two magic-packet blocks, each 6 bytes of 0xff plus 16 copies of a 6-byte MAC: 2 * (6 + 96) =
     * 204.
     */
    private static final int DGRAM_SIZE_WAKEUP = 204;

    public static int GetXferID(byte[] buf)
    {
	// Reads the unsigned short stored right after the type byte, at DGRAM_XFER_ID_OFF, where every
	// Send method here that carries a transfer ID puts it.
	return (IntelByteBuffer.ReadUSHORT(buf, 1));
    }

    public static void SendSimpleAck(TWGNetAddress addr, int xfer_id) throws IOException
    {
	// Three bytes, the type and the acknowledged transfer ID, matching DGRAM_SIZE_SIMP_SEND_ACK;
	// it is encrypted like SendSimple's datagram.
	IntelByteBuffer buf = new IntelByteBuffer(3);
	buf.WriteUCHAR(DGRAM_SIMPLE_SEND_ACK);
	buf.WriteUSHORT(xfer_id);
	SendEncryptedDatagram(addr, buf);
    }
  
    /**
     * Datagram format constants (For simple send)
     */
    public final static int DGRAM_TYPE_OFF = 0x00;
    public final static int DGRAM_XFER_ID_OFF = 0x01;

    /**
     * Ping size
     */
    public final static int DGRAM_SIZE_PING = 0x04;
    /**
     * A ping is the type, the two-byte transfer ID and one options byte at offset 3; sendPing
     * always puts DGRAM_PING_OPT_REQ_BOOTPING there.
     */
    public final static int DGRAM_PING_OPTIONS_OFF = 0x03;
    public final static byte DGRAM_PING_OPT_REQ_BOOTPING = 0x01;

    public final static int DGRAM_SIMP_SEND_KEY_OFF = 0x03;
    public final static int DGRAM_SIMP_SEND_DATA_OFF = 0x07;
    /**
     * The simple-send header is type, transfer ID and a four-byte key at offset 3. The payload
     * starts at offset 7, which is why the header size and the data offset are equal.
     */
    public final static int DGRAM_SIZE_SIMP_SEND = 0x07;

    public final static int DGRAM_SIZE_SIMP_SEND_ACK = 0x03;

    public static void SendSimple(TWGNetAddress addr, int xfer_id, int key, byte[] data, int off, int len) throws IOException
    {
	// The datagram length is header plus payload, so 100 payload bytes give 107. Only data[off ..
	// off+len) is copied, so the caller's array may be larger.
	int dgram_length = DGRAM_SIZE_SIMP_SEND + len;
	IntelByteBuffer buf = new IntelByteBuffer(dgram_length);
	buf.WriteUCHAR(DGRAM_SIMPLE_SEND);
	buf.WriteUSHORT(xfer_id);
	buf.WriteLONG(key);
	buf.WriteCHARArray(data, off, len);
	SendEncryptedDatagram(addr, buf);
    }

    /**
     * SEND_INIT is type, transfer ID, then four-byte total length, suggested datagram size and
     * window size, and the key at 0x0f, for 19 bytes in all.
     */
    public final static int DGRAM_INIT_XFER_SIZE_OFF = 0x03;
    public final static int DGRAM_INIT_SUG_DGRAM_SIZE_OFF = 0x07;
    public final static int DGRAM_INIT_SUG_WINDOW_SIZE_OFF = 0x0b;
    public final static int DGRAM_INIT_KEY_OFF = 0x0f;
    public final static int DGRAM_SIZE_INIT = 0x13;

    public static void SendInit(TWGNetAddress addr, int xfer_id, int key, int total_len, int maxDatagramSize, int defaultWindowSize) throws IOException
    {
	IntelByteBuffer buf = new IntelByteBuffer(DGRAM_SIZE_INIT);
	buf.WriteUCHAR(DGRAM_SEND_INIT);
	buf.WriteUSHORT(xfer_id);
	// The write order must follow the offset constants: total_len at 3, maxDatagramSize at 7,
	// defaultWindowSize at 11, key at 15. Swapping two writes would change what the receiver reads
	// without any error.
	buf.WriteULONG(total_len);
	buf.WriteULONG(maxDatagramSize);
	buf.WriteULONG(defaultWindowSize);
	buf.WriteLONG(key);
	SendEncryptedDatagram(addr, buf);
    }

    public final static int DGRAM_SIZE_SEND_END = 0x03;

    public static void SendEnd(TWGNetAddress addr, int xfer_id) throws IOException
    {
	// SEND_END carries only the type and the transfer ID.
	IntelByteBuffer buf = new IntelByteBuffer(DGRAM_SIZE_SEND_END);
	buf.WriteUCHAR(DGRAM_SEND_END);
	buf.WriteUSHORT(xfer_id);
	SendEncryptedDatagram(addr, buf);
    }

    /**
     * TWGDatagramSocket methods for broadcasting datagrams.
     */
    public static void BroadcastPingByUID(TWGDatagramSocket sock, Vector uids) throws IOException
    {
	// Splits the UID list over as many broadcasts as needed, all with one transfer ID. Each
	// datagram holds at most (max send size - 4) / 8 UIDs and at most 255, the limit of the
	// one-byte count: with a 1024-byte limit, 300 UIDs go out as 127, 127 and 46. The list
	// elements must be Long objects.
	int uids_left = uids.size();
	int uid_limit = (sock.GetMaxSendDatagramSize() - DGRAM_SIZE_PING_BY_UID) / 8;
	// One buffer is reused for every chunk. Its offset is reset on each pass and only dgram_size
	// bytes are sent, so stale bytes left past the current chunk never go out.
	IntelByteBuffer buf = new IntelByteBuffer(sock.GetMaxSendDatagramSize());

	// Keep the transfer ID below the get-info range
	ping_by_uid_xfer_id = ping_by_uid_xfer_id + 1;
	// The check also catches the int turning negative. The first call yields 1, and the 32768th
	// call wraps back to 0.
	if (ping_by_uid_xfer_id < 0 || ping_by_uid_xfer_id >= MIN_GET_INFO_XFER_ID)
	    ping_by_uid_xfer_id = 0;

	while (uids_left > 0)
	{
	    buf.SetOffset(0);
	    int uids_in_dgram = uids_left;
	    if (uids_in_dgram > uid_limit)
		uids_in_dgram = uid_limit;
	    if (uids_in_dgram > 0xFF)
		uids_in_dgram = 0xFF;

	    buf.WriteUCHAR(DGRAM_PING_BY_UID);
	    buf.WriteUSHORT(ping_by_uid_xfer_id);
	    buf.WriteUCHAR(uids_in_dgram);
	    // Index of the first UID not yet sent, derived from how many remain: with 300 UIDs and 173
	    // left it is 127.
	    int first = uids.size() - uids_left;
	    for (int i = 0; i < uids_in_dgram; i++)
	    {
		buf.WriteLong64(((Long) uids.elementAt(first + i)).longValue());
	    }
	    // Only the written part is broadcast: 4 header bytes plus 8 per UID, e.g. 4 + 46 * 8 = 372
	    // for the last chunk above.
	    int dgram_size = DGRAM_SIZE_PING_BY_UID + (uids_in_dgram * 8);
	    sock.BroadcastDatagram(buf.GetBuffer(), dgram_size);
	    uids_left -= uids_in_dgram;
	}
    }

    public final static int DGRAM_DISC_COMBO_CODE_OFF = 0x01;
    public final static int DGRAM_DISC_DOMAIN_ID_OFF = 0x02;
    public final static int DGRAM_DISC_KEYWORD_OFF = 0x06;
    /**
     * The request ends where the keyword field would begin, so no keyword is sent and the datagram
     * is 6 bytes.
     */
    public final static int DGRAM_SIZE_DISCOVERY_REQUEST = DGRAM_DISC_KEYWORD_OFF;

    public static void SendDiscoveryRequest(TWGNetAddress addr) throws IOException
    {
	// Discovery requests are not encrypted, whether sent to one address here or broadcast below.
	byte dg[] = createDiscoveryDatagram();
	addr.SendDatagram(dg, dg.length);
    }

    public static void BroadcastDiscoveryRequest(TWGDatagramSocket sock) throws IOException
    {
	byte dg[] = createDiscoveryDatagram();
	sock.BroadcastDatagram(dg, dg.length);
    }

    private static byte[] createDiscoveryDatagram()
    {
	// Combination code and domain ID are both zero in every request built here.
	IntelByteBuffer buf = new IntelByteBuffer(DGRAM_SIZE_DISCOVERY_REQUEST);
	buf.WriteUCHAR(DGRAM_DISCOVERY_REQUEST);
	buf.WriteUCHAR(0x00); // Combination Code
	buf.WriteULONG(0L); // Domain ID
	return buf.GetBuffer();
    }

    public static void SendLicenseCheck(TWGNetAddress addr, boolean is_resp, long[] hashkeys) throws IOException
    {
	// The unicast form goes through SendEncryptedDatagram. BroadcastLicenseCheck sends the same
	// layout unencrypted, and always as a request (is_resp false).
	byte[] dg = createLicenseKeyDatagram(is_resp, hashkeys);
	IntelByteBuffer buf = new IntelByteBuffer(dg);
	SendEncryptedDatagram(addr, buf);
    }

    public static void BroadcastLicenseCheck(TWGDatagramSocket sock, long[] hashkeys) throws IOException
    {
	byte dg[] = createLicenseKeyDatagram(false, hashkeys);
	sock.BroadcastDatagram(dg, dg.length);
    }

    private static byte[] createLicenseKeyDatagram(boolean is_resp, long[] hashkeys) throws IOException
    {
	try
	{
	    String systemName = ServiceNode.LocalSystemName();
	    // Length is type, lictype, 8-byte UID, one-byte key count, the encoded system name, and 8
	    // bytes per hash key; two keys add 16 bytes after the name.
	    int len = 1 // type
		    + 1 // lictype
		    + 8 // uid
		    + 1 // count of hashkeys
		    + IntelByteBuffer.GetCompUnicodeLength(systemName) + 8
		    * hashkeys.length;
	    IntelByteBuffer dg = new IntelByteBuffer(len);
	    dg.WriteUCHAR(DGRAM_LICENSE_CHECK);
	    // Lictype byte: 0 for a response, 1 for a request. formatDatagramDebug prints this byte
	    // after response=.
	    dg.WriteUCHAR(is_resp ? 0 : 1);
	    // Copies exactly 8 bytes of the local unique ID.
	    dg.WriteCHARArray(ServiceNode.LocalUniqueID(), 0, 8);
	    // The key count is written before the system name, while the keys themselves follow the
	    // name.
	    dg.WriteUCHAR(hashkeys.length);
	    dg.WriteCompUnicode(systemName);
	    int cnt = hashkeys.length;
	    for (int i = 0; i < cnt; i++)
	    {
		dg.WriteLong64(hashkeys[i]);
	    }

	    return dg.GetBuffer();
	} catch (ServiceNodeException e)
	{
	    // ServiceNode failures reach callers as an IOException, with the original kept as the
	    // cause, so the send methods need to declare only IOException.
	    IOException iox = new IOException(e.toString());
	    iox.initCause(e);
	    throw iox;
	}
    }

    public static final int DGRAM_SIZE_PING_ACK_DIRV1 = 35;// IDPack capability
    public static final int DGRAM_SIZE_PING_ACK_DIRV2 = 57;// IDPack capability
    public static final int DGRAM_SIZE_PING_ACK_DIRV3 = 59;// IDPack capability
    /**
     * The IDPack data in a ping acknowledgement starts at offset 3, right after the type and the
     * transfer ID.
     */
    public static final int DGRAM_PING_ACK_IDPACK_OFF = DGRAM_SIZE_PING - 1;
    public static final int DGRAM_PING_ACK_UID_OFF = 22;

    // OEM Id field values
    public static final byte OEM_ID_DEFAULT = 0x00;
    public static final byte OEM_ID_IBM = 0x01;
    public static final byte OEM_ID_DELL = 0x02;
    public static final byte OEM_ID_COMPAQ = 0x03;
    public static final byte OEM_ID_HP = 0x04;

    // Extended ping attribute location
    public static final int PING_XATTR_PING_TYPE = 0x07;

    // Extended ping attribute for ping type
    public static final int PING_XATTR_PING_NORMAL = 0x00; // No power state
							    // info
    public static final int PING_XATTR_PING_BOOT = 0x01; // ACPI A0, originator
							  // of ping
    public static final int PING_XATTR_PING_SUSPEND = 0x02; // ACPI S1-S4,
							     // stop responding
							     // to datagrams
							     // after this
    public static final int PING_XATTR_PING_RESUME = 0x03; // ACPI S0, leaving
							    // suspend state
    public static final int PING_XATTR_PING_SHUTDOWN = 0x04; // ACPI S5
    // Separate bit so that it does not conflict with the ping type values.
    public static final int PING_XATTR_PING_ENCRYPT = 0x08; // could be encrypted

    // Architecture Type field values
    public static final byte ARCH_TYPE_UNKNOWN = 0x00;
    public static final byte ARCH_TYPE_IA32 = 0x01;
    public static final byte ARCH_TYPE_IA64 = 0x02;
    public static final byte ARCH_TYPE_PPC = 0x03;
    public static final byte ARCH_TYPE_PPC64 = 0x04;
    public static final byte ARCH_TYPE_S390 = 0x05;
    public static final byte ARCH_TYPE_x86_64 = 0x06;
    
    // used to communicate the capabilities of encryption supported by the agents
    public static final int ENC_VERSION2 = 1;
    
    //
    // The datagram fields for ping by UID requests.
    //
    public static final int DGRAM_PING_BY_UID_NUM_UIDS_OFF = 0x03;
    /**
     * The ping-by-UID header is 4 bytes (type, transfer ID, one-byte UID count), followed by
     * 8-byte UIDs, so the header size equals the offset of the first UID.
     */
    public static final int DGRAM_PING_BY_UID_FIRST_UID_OFF = 0x04;
    public static final int DGRAM_SIZE_PING_BY_UID = DGRAM_PING_BY_UID_FIRST_UID_OFF;

    // Datagram fields for discovery responses
    public final static int DGRAM_DISC_ACK_DOMAIN_ID_OFF = 0x01;
    public final static int DGRAM_SIZE_DISC_ACK_DIRV1 = 27;
    public final static int DGRAM_SIZE_DISC_ACK_DIRV2 = 45;
    public final static int DGRAM_SIZE_DISC_ACK_DIRV3 = 46;

    // Datagram fields for auth challenge requests
    public final static int DGRAM_SIZE_AUTH_CHAL = 0x03;

    // Datagram fields for auth challenge responses
    public final static int DGRAM_SIZE_AUTH_RESP = 0x03;

    // Datagram fields for session handle requests
    public final static int DGRAM_SIZE_SESS_REQ = 0x05;
    /**
     * A session-handle request is type, transfer ID and two-byte capabilities, 5 bytes in all.
     */
    public final static int DGRAM_SESS_REQ_CAPS_OFF = 0x03;

    // Datagram fields for session handle responses
    public final static int DGRAM_SIZE_SESS_RESP = 0x0b;
    /**
     * The response adds a two-byte status at 5 and a four-byte handle at 7, for 11 bytes.
     */
    public final static int DGRAM_SESS_RESP_CAPS_OFF = 0x03;
    public final static int DGRAM_SESS_RESP_STATUS_OFF = 0x05;
    public final static int DGRAM_SESS_RESP_HANDLE_OFF = 0x07;

    public final static int INVALID_SESSION_HANDLE = 0x00;

    /**
     * Values for the two-byte status field of a session-handle response.
     */
    public final static int SESSION_STATUS_OK = 0x00;
    public final static int SESSION_STATUS_UNAVAILABLE = 0x01;
    public final static int SESSION_STATUS_DISABLED = 0x02;

    public final static int SESS_CAPS_PRE22 = 0x00; // Used by agents
						     // that don't send a
						     // caps value
    public final static int SESS_CAPS_V22 = 0x01; // First pass on caps value
    /**
     * Both SendSessHandleReq and SendSessHandleResp advertise this value; it equals SESS_CAPS_V22.
     */
    public final static int SESS_CAPS_CURRENT = 0x01; // Used by current code
						       // base

    // Datagram fields for configuration update requests
    public final static int CONFIG_CHANGE_AGENT_SERVICES = 0x01;
    /**
     * Bits for the four-byte flags field of a config update, which follows the type byte directly.
     * The bits can be combined, e.g. 0x03 sets both.
     */
    public final static int CONFIG_CHANGE_AGENT_CONFIG_RECORDS = 0x02;
    public final static int DGRAM_SIZE_CONFIG_UPDATE = 0x05;

    public final static int DGRAM_SIZE_LICENSE_CHECK = 0x0b;

    // Datagram fields for remote access request
    public static final int DGRAM_SIZE_REMOTE_REQ = 0x04;
    /**
     * A remote request is type, subtype, a two-byte name length at 2 and the name from offset 4;
     * without the name the header is 4 bytes.
     */
    public static final int DGRAM_RMT_NAME_LEN_OFF = 0x02;
    public static final int DGRAM_RMT_NAME_OFF = 0x04;

    // Datagram fields for send data and its acknowledgement
    public final static int DGRAM_SEND_SEQ_ID_OFF = 0x03;
    /**
     * SEND_DATA has a four-byte sequence ID at 3 and its payload from 7. Each acknowledgement
     * record is a sequence ID at 3 and a sequence number at 7, 8 bytes per record.
     */
    public final static int DGRAM_SEND_DATA_OFF = 0x07;
    public final static int DGRAM_SIZE_SEND_DATA = 0x07;
    public final static int DGRAM_SEND_ACK_SEQ_OFF = 0x03;
    public final static int DGRAM_SIZE_SEND_ACK = 0x03;
    public final static int DGRAM_SEND_ACK_SEQ_ID_OFF = 0x03;
    public final static int DGRAM_SEND_ACK_SEQ_NUM_OFF = 0x07;
    public final static int DGRAM_SIZE_SEND_ACK_SEQ_REC = 0x08;

    // Datagram sizes for the encryption handshake
    public final static int DGRAM_SIZE_SEND_ENCRYPT = 13;
    public final static int DGRAM_SIZE_SEND_ENCRYPT_ACK = 1;
    public final static int DGRAM_SIZE_SEND_DH = 9;
    public final static int DGRAM_SIZE_SEND_DH_ACK = 9;
    public final static int DGRAM_SIZE_SEND_DH_VER = 15;
    public final static int DGRAM_SIZE_SEND_DH_VER_ACK = 15;
    public final static int DGRAM_SIZE_ENCRYPT_REJ = 4;
    public final static int DGRAM_ENCRYPT_REJ_DGTYPE_OFF = 2;
	
	
    public static void BroadcastWakeup(TWGNetAddress addr, byte[] macAddr) throws IOException 
    {
    	// Sends the wake-up datagram twice: once with the MAC as given, and once with every byte
    	// bit-reversed.
    	BroadcastWakeupDgram(addr, macAddr);

    	// Some NICs are confused about ethernet ordering of MAC addresses.
    	// what we'll go ahead and do is also munge up the MAC address in this confused way and send those packets.
    	final byte[] nybbleRev = { 0,8,4,12,2,10,6,14,1,9,5,13,3,11,7,15 };
    	byte[] macAddrTR = new byte[6];
    	for(int i=0;i<6;i++)
    	{
    		// Bit-reverses each byte using a 4-bit reversal table: the reversed low nybble becomes
    		// the high nybble and the reverse, so 0x01 becomes 0x80 and 0x12 becomes 0x48. The MAC
    		// must have at least 6 bytes.
    		macAddrTR[i] = (byte)( nybbleRev[ macAddr[i] & (byte)0x0f ] << 4 | nybbleRev[ (macAddr[i] >> 4) & (byte)0x0f ] );
    	}
    	BroadcastWakeupDgram(addr, macAddrTR);   	
    }
    	
    public static void BroadcastWakeupDgram(TWGNetAddress addr, byte[] macAddr) throws IOException {
	// Builds 204 bytes holding two magic-packet blocks back to back, the second with the MAC in
	// reverse byte order. They are sent first to port 9 of the address, then as a broadcast on the
	// discard port.
	TWGDatagramSocket sock = addr.getDatagramSocket();
	int offset = 0;
		
	byte[] buf = new byte[DGRAM_SIZE_WAKEUP];
	byte[] macAddrRev = new byte[6];
		
	// first, fill macAddrRev with the MAC address backwards,
	// since quite a lot of implementations do this wrong and
	// it'll help make ure that the packets get through.
		
	for(int i=0; i<6; i++) {
	    // Reverses the byte order only, not the bits: 00:11:22:33:44:55 becomes 55:44:33:22:11:00.
	    macAddrRev[i] = macAddr[5-i];
	}
		
	// put six FF's into the buffer, as the header for the magic packet
		
	for (int i=0; i<6; i++) {
	    buf[offset] = (byte)0xff;
	    offset++;
	}
		
	// then put the buffer containing the MAC address
	// into the buffer 16 times, in the normal MAC order.
		
	for (int i=0; i<16; i++) {
	    // After the six 0xff bytes the offset is 6; 16 copies take it to 102, where the second
	    // block starts.
	    System.arraycopy(macAddr, 0, buf, offset, 6);
	    offset += 6;
	}
		
	// Next, put six FF's into the byte array once again, as
	// the header for a packet for a NIC that confuses Ethernet order
		
	for (int i=0; i<6; i++) {
	    buf[offset] = (byte)0xff;
	    offset++;
	}
		
	// Now, we repeat the process but with the MAC address in the reverse byte order.
		
	for (int i=0; i<16; i++) {
	    System.arraycopy(macAddrRev, 0, buf, offset, 6);
	    offset += 6;
	}
		
	// Finally, send the datagram
	try {
	    // Resolves the address name again and sends to port 9. Failures here are only logged, so
	    // the broadcast below still goes out.
	    TWGIPAddress tmpAddr = new TWGIPAddress(InetAddress.getByName(addr.getAddressName()), 9, sock);
	    sock.SendDatagram(tmpAddr, buf, DGRAM_SIZE_WAKEUP);
	}catch (UnknownHostException uhe){
	    TWGRas.error(64L, "Error sending wakeup datagram to " + addr.getAddressName(), uhe);
	}catch (IOException ioe){
	    TWGRas.error(64L, "Error sending wakeup datagram to " + addr.getAddressName(), ioe);
	}
	// Unlike the directed send, an IOException from this broadcast propagates to the caller.
	sock.BroadcastDatagramOnDiscardPort(buf, DGRAM_SIZE_WAKEUP);
    }

    /*
     * Remote request subtypes
     */
    public static final byte DGRAM_RMT_FORWARD = 0x01; // remote forward
						       // request
    public static final byte DGRAM_RMT_PROCESS = 0x02; // remote process
						       // request
    public static final byte DGRAM_RMT_WAKE = 0x03; // remote wake request

    public static void ForwardRelayDatagram(byte[] data, int len, TWGNetAddress address) throws IOException
    {
	// Dispatches on the subtype byte right after the type. A FORWARD request is rewritten as a
	// PROCESS request that names this address, then broadcast. A WAKE request has its payload
	// broadcast unchanged on the discard port. Any other subtype is ignored.
	if (data[DGRAM_TYPE_OFF + 1] == DGRAM_RMT_FORWARD)
	{
	    // len must cover the 4-byte header and lie within the array; otherwise the datagram is
	    // dropped without a log.
	    if (len < DGRAM_SIZE_REMOTE_REQ || len > data.length)
		return;
	    // The payload starts after the header and the name, whose length sits at offset 2. A name
	    // length of 10 puts the payload at 14, so a len of 50 leaves 36 payload bytes.
	    int dataOffset = DGRAM_SIZE_REMOTE_REQ + IntelByteBuffer.ReadUSHORT(data, DGRAM_TYPE_OFF
		    + DGRAM_RMT_NAME_LEN_OFF);
	    if (dataOffset > len)
		return;
	    String addrname = address.getAddressName();
	    // One byte per character plus one for the terminating zero, e.g. 6 for a five-character
	    // name.
	    int namelen = addrname.length() + 1;
	    byte rdg[] = new byte[DGRAM_SIZE_REMOTE_REQ + namelen + len];
	    // The relayed datagram carries this address's name at offset 4, and the forwarded payload
	    // starts at 4 + namelen.
	    rdg[DGRAM_TYPE_OFF] = DGRAM_REMOTE_REQ;
	    rdg[DGRAM_TYPE_OFF + 1] = DGRAM_RMT_PROCESS;
	    IntelByteBuffer.WriteUSHORT(rdg, namelen, DGRAM_RMT_NAME_LEN_OFF);
	    IntelByteBuffer.WriteASCIIZ(rdg, addrname, DGRAM_RMT_NAME_OFF);
	    System.arraycopy(data, dataOffset, rdg, DGRAM_SIZE_REMOTE_REQ + namelen, len - dataOffset);
	    address.getDatagramSocket().BroadcastDatagram(rdg, rdg.length);
	}
	else if (data[DGRAM_TYPE_OFF + 1] == DGRAM_RMT_WAKE)
	{
	    // A WAKE request needs payload past the header; a len equal to the 4-byte header size is
	    // dropped here.
	    if (len > DGRAM_SIZE_REMOTE_REQ && len <= data.length)
	    {
		int dataOffset = DGRAM_SIZE_REMOTE_REQ + IntelByteBuffer.ReadUSHORT(data, DGRAM_TYPE_OFF
			+ DGRAM_RMT_NAME_LEN_OFF);
		if (len > dataOffset)
		{
		    // len is reused as the payload length: with dataOffset 14 and len 116, the 102 bytes
		    // after the name are broadcast.
		    len = len - dataOffset;
		    byte[] data2 = new byte[len];
		    System.arraycopy(data, dataOffset, data2, 0, len);
		    address.getDatagramSocket().BroadcastDatagramOnDiscardPort(data2, len);
		}
	    }
	}
    }

    /**
     * Seven bytes: type, transfer ID and a four-byte key at offset 3. Sent unencrypted.
     */
    public static void SendAuthGrant(TWGNetAddress addr, int xfer_id, int key) throws IOException
    {
	IntelByteBuffer buf = new IntelByteBuffer(DGRAM_SIZE_AUTH_GRANT);
	buf.WriteUCHAR(DGRAM_AUTH_GRANT);
	buf.WriteUSHORT(xfer_id);
	buf.WriteLONG(key);
	addr.SendDatagram(buf.GetBuffer(), DGRAM_SIZE_AUTH_GRANT);
    }

    public final static int DGRAM_AUTH_REQ_PW_OFF = 0x03;
    public final static int DGRAM_AUTH_REQ_USERID_OFF = 0x0d;
    public final static int DGRAM_SIZE_AUTH_REQ = 0x0d;

    public final static int DGRAM_AUTH_GRANT_KEY_OFF = 0x03;
    public final static int DGRAM_SIZE_AUTH_GRANT = 0x07;

    public final static int DGRAM_AUTH_REJ_KEY_OFF = 0x01;
    public final static int DGRAM_SIZE_AUTH_REJ = 0x05;

    public static void SendAuthReject(TWGNetAddress addr, int key) throws IOException
    {
	// A reject has no transfer ID: the four-byte key sits directly after the type, at offset 1,
	// for 5 bytes in all.
	byte buf[] = new byte[DGRAM_SIZE_AUTH_REJ];
	buf[DGRAM_TYPE_OFF] = DGRAM_AUTH_REJ;
	IntelByteBuffer.WriteLONG(buf, key, DGRAM_AUTH_REJ_KEY_OFF);
	addr.SendDatagram(buf, DGRAM_SIZE_AUTH_REJ);
    }

    /**
     * Plain pings always use transfer ID 0, outside the get-info range, and the returned ID is
     * dropped.
     */
    public static void SendPing(TWGNetAddress addr)
    {
	sendPing(addr, false);
    }

    /**
     * Returns the transfer ID written, which is 0 unless info_only is set.
     */
    private static int sendPing(TWGNetAddress addr, boolean info_only)
    {
	IntelByteBuffer buf = new IntelByteBuffer(DGRAM_SIZE_PING);
	buf.WriteUCHAR(DGRAM_PING);
	int xfer_id = 0;
	if (info_only)
	{
	    // Brings the counter back to 0x8000 if it reached 0xffff or lies outside the range, so
	    // 0xffff itself is never given out.
	    if (get_info_xfer_id >= MAX_GET_INFO_XFER_ID || get_info_xfer_id < MIN_GET_INFO_XFER_ID)
		get_info_xfer_id = MIN_GET_INFO_XFER_ID;
	    // Post-increment: the current value is sent and the next call gets one more, e.g. 0x8000
	    // and then 0x8001.
	    xfer_id = get_info_xfer_id++;
	}
	buf.WriteUSHORT(xfer_id);
	try
	{
	    // Every ping built here requests a boot ping in its option byte.
	    buf.WriteUCHAR(DGRAM_PING_OPT_REQ_BOOTPING);
	    addr.SendDatagram(buf.GetBuffer(), DGRAM_SIZE_PING);
	} catch (IOException e)
	{
	    // Send failures are not thrown. They are logged only when both TWGRas.isTraceNETIPC and
	    // isTraceHigh are set, and the ID is returned anyway.
	    if (TWGRas.isTraceNETIPC && TWGRas.isTraceHigh)
		TWGRas.debugH(64L, "TWGDatagram.SendPing Failed with IOException:", e);
	}
	return xfer_id;
    }

    /**
     * Package-level entry that draws an ID from the get-info range and returns it.
     */
    static int sendGetInfoPing(TWGNetAddress addr)
    {
	return sendPing(addr, true);
    }

    public static void SendAuthReq(TWGNetAddress addr, int xfer_id, byte[] password, String userid, byte[] bidblk) throws IOException
    {
	// The fixed 13 bytes assume the password fills offsets 3 to 12, that is 10 bytes.
	// userid.length() plus one counts the ASCIIZ string with its terminator, so a five-character
	// userid with a 16-byte blob gives 13 + 6 + 16 = 35.
	int len = DGRAM_SIZE_AUTH_REQ + userid.length() + 1 + bidblk.length;
	IntelByteBuffer buf = new IntelByteBuffer(len);
	buf.WriteUCHAR(DGRAM_AUTH_REQ);
	buf.WriteUSHORT(xfer_id);
	buf.WriteCHARArray(password);
	buf.WriteASCIIZ(userid);
	buf.WriteCHARArray(bidblk);
	// Authentication datagrams go out unencrypted, unlike the transfer datagrams.
	addr.SendDatagram(buf.GetBuffer(), len);
    }

    public static void SendAuthChallenge(TWGNetAddress addr, int xfer_id, byte[] chalblk) throws IOException
    {
	// Type, transfer ID and the challenge blob: a 20-byte blob gives 23 bytes.
	int len = DGRAM_SIZE_AUTH_CHAL + chalblk.length;
	IntelByteBuffer buf = new IntelByteBuffer(len);
	buf.WriteUCHAR(DGRAM_AUTH_CHAL);
	buf.WriteUSHORT(xfer_id);
	buf.WriteCHARArray(chalblk);
	addr.SendDatagram(buf.GetBuffer(), len);
    }

    public static void SendAuthResponse(TWGNetAddress addr, int xfer_id, byte[] rspblk) throws IOException
    {
	// Same layout as the challenge, with the response blob after the transfer ID.
	int len = DGRAM_SIZE_AUTH_RESP + rspblk.length;
	IntelByteBuffer buf = new IntelByteBuffer(len);
	buf.WriteUCHAR(DGRAM_AUTH_RESP);
	buf.WriteUSHORT(xfer_id);
	buf.WriteCHARArray(rspblk);
	addr.SendDatagram(buf.GetBuffer(), len);
    }

    public final static int DGRAM_INIT_ACK_DGRAM_SIZE_OFF = 0x03;
    public final static int DGRAM_INIT_ACK_WINDOW_SIZE_OFF = 0x07;
    public final static int DGRAM_SIZE_INIT_ACK = 0x0b;

    public static void SendInitAck(TWGNetAddress addr, int xfer_id, int pkt_len, int window_len) throws IOException
    {
	// Eleven bytes: type, transfer ID, then the accepted datagram size at 3 and the window size at
	// 7.
	IntelByteBuffer buf = new IntelByteBuffer(DGRAM_SIZE_INIT_ACK);
	buf.WriteUCHAR(DGRAM_SEND_INIT_ACK);
	buf.WriteUSHORT(xfer_id);
	buf.WriteULONG(pkt_len);
	buf.WriteULONG(window_len);
	SendEncryptedDatagram(addr, buf);
    }

    public static void SendSessHandleReq(TWGNetAddress addr, int xfer_id) throws IOException
    {
	IntelByteBuffer buf = new IntelByteBuffer(DGRAM_SIZE_SESS_REQ);
	buf.WriteUCHAR(DGRAM_SESS_HANDLE_REQ);
	buf.WriteUSHORT(xfer_id);
	// Capabilities always advertise SESS_CAPS_CURRENT, which sets this sender apart from agents
	// that send no caps value (SESS_CAPS_PRE22).
	buf.WriteUSHORT(SESS_CAPS_CURRENT);
	SendEncryptedDatagram(addr, buf);
	if (TWGRas.isTraceNETIPC && TWGRas.isTraceHigh)
	    TWGRas.debugH(64L, "sent session handle request to " + addr);
    }

    public static void SendSessHandleResp(TWGNetAddress addr, int xfer_id, int status, int listenHandle) throws IOException
    {
	IntelByteBuffer buf = new IntelByteBuffer(DGRAM_SIZE_SESS_RESP);
	buf.WriteUCHAR(DGRAM_SESS_HANDLE_RESP);
	buf.WriteUSHORT(xfer_id);
	buf.WriteUSHORT(SESS_CAPS_CURRENT);
	buf.WriteUSHORT(status);
	// The listen handle is written as an unsigned four-byte value at offset 7.
	buf.WriteULONG(listenHandle);
	SendEncryptedDatagram(addr, buf);
	if (TWGRas.isTraceNETIPC && TWGRas.isTraceHigh)
	    TWGRas.debugH(64L, "sent session handle response to " + addr);
    }

    public static void SendConfigUpdate(TWGNetAddress addr, int flags) throws IOException
    {
	IntelByteBuffer buf = new IntelByteBuffer(DGRAM_SIZE_CONFIG_UPDATE);
	buf.WriteUCHAR(DGRAM_CONFIG_UPDATE);
	// There is no transfer ID: the flags follow the type directly, giving 5 bytes.
	buf.WriteLONG(flags);
	SendEncryptedDatagram(addr, buf);
	if (TWGRas.isTraceNETIPC && TWGRas.isTraceHigh)
	    TWGRas.debugH(64L, "sent config update datagram to " + addr);
    }
    
    public static void SendDHInfo(TWGNetAddress addr) throws IOException {
        // Logs and sends nothing when there is no local public key, or when the address has no
        // SystemNode. Otherwise the agent's encrypt version picks the layout. Below ENC_VERSION2
        // it sends SEND_DH with UID and key, signed by IPCDigest(0). Otherwise it sends
        // SEND_DH_VER with version 1, UID, key length and key, signed by IPCDigest(1).
        byte[] key = DHKeyManager.getInstance().getLocalPublicKey();
       
        if (key == null) {
            TWGRas.error(64L, "TWGDatagram.SendDHInfo:  no key information available for the server.");
        } else {
            int len = 0;
            IntelByteBuffer tmpbuf = null;
            IPCDigest digest = null;
            byte[] signature = null;
            
            SystemNode sn = SystemNode.FindByAddress(addr);
            if (sn != null)
            {
                // send DGRAM_DH to agents without encryption version 2 support
                if (sn.snid.getEncryptVersion() < ENC_VERSION2) 
                {
                    TWGRas.debug(64L, "TWGDatagram.SendDHinfo.The agent is an old agent.Send DGRAM_DH.");
                    // Type byte plus 8-byte UID plus the key: a 128-byte key gives 137.
                    len = 9 + key.length;
                    tmpbuf = new IntelByteBuffer(len);

                    tmpbuf.WriteUCHAR(DGRAM_SEND_DH);
                    tmpbuf.WriteLong64(DHKeyManager.getInstance().getLocalUID());
                    tmpbuf.WriteCHARArray(key);

                    digest = new IPCDigest(0);
                    // The signature covers the temporary buffer, type byte included.
                    signature = digest.getSignature(0L, tmpbuf.GetBuffer());
                } 
                else  
                {
                    TWGRas.debug(64L, "TWGDatagram.SendDHinfo.The agent is a new agent.Send DGRAM_DH_VER.");
                    // A 128-byte key gives 1 + 2 + 8 + 4 + 128 = 143.
                    len = 1 + 2 // version
                        + 8 // uid
                        + 4 // length
                        + key.length;
                    tmpbuf = new IntelByteBuffer(len);
    
                    tmpbuf.WriteUCHAR(DGRAM_SEND_DH_VER);
                    tmpbuf.WriteUSHORT(1);
                    tmpbuf.WriteLong64(DHKeyManager.getInstance().getLocalUID());
                    tmpbuf.WriteULONG(key.length);
                    tmpbuf.WriteCHARArray(key);
                    digest = new IPCDigest(1);
                    signature = digest.getSignature(0L, tmpbuf.GetBuffer());
                }
                
                // len already counts the type byte, which is written once. The final layout is
                // type, signature, then the body without its type byte.
                int bufferLength = len + signature.length;

                IntelByteBuffer buffer = new IntelByteBuffer(bufferLength );

                // Repeats the version test so the type byte matches the body chosen above.
                if (sn.snid.getEncryptVersion() < ENC_VERSION2) 
                {
                   buffer.WriteUCHAR(DGRAM_SEND_DH);
                }
                else 
                {
                    buffer.WriteUCHAR(DGRAM_SEND_DH_VER);
                }
                buffer.WriteCHARArray(signature);
                // Skips index 0 of the temporary buffer because the type is already written.
                buffer.WriteCHARArray(tmpbuf.GetBuffer(), 1, tmpbuf.GetBuffer().length - 1); // omit the packet type

                if (TWGRas.isTraceNETIPC) {
                    TWGRas.debug(64L,"TWGDatagram.SendDHInfo:  sent DH information to " + addr + ". keyExchange=" + sn.snid.KeysExchange());                    
                }
                addr.SendDatagram(buffer.GetBuffer(), bufferLength);
            } 
            else 
            {
                TWGRas.error(64L, "TWGDatagram.SendDHinfo.null system node for " + addr.getAddressName());
            }
        }
    }
    
    public static void SendDHInfoAck(TWGNetAddress addr) throws IOException {
        // Always uses the SEND_DH layout and IPCDigest(0), whatever the peer's encryption version;
        // SendDHVerInfoAck builds the versioned form.
        byte[] key = DHKeyManager.getInstance().getLocalPublicKey();
        if (key == null) {
            TWGRas.error(64L, "TWGDatagram.SendDHInfoAck:  no key information available for the server.");
        } else {
            // Nine is the type byte plus the 8-byte UID, matching DGRAM_SIZE_SEND_DH_ACK.
            int len = 9 // uid + type byte
                + key.length;
            IntelByteBuffer tmpbuf = new IntelByteBuffer(len);
            
            tmpbuf.WriteUCHAR(DGRAM_SEND_DH_ACK);
            tmpbuf.WriteLong64(DHKeyManager.getInstance().getLocalUID());
            tmpbuf.WriteCHARArray(key);
            
            IPCDigest digest = new IPCDigest(0);
            byte[] signature = digest.getSignature(0L, tmpbuf.GetBuffer());
            int bufferLength = len + signature.length;
            IntelByteBuffer buffer = new IntelByteBuffer(bufferLength );
            
            buffer.WriteUCHAR(DGRAM_SEND_DH_ACK);
            buffer.WriteCHARArray(signature);
            buffer.WriteCHARArray(tmpbuf.GetBuffer(), 1, tmpbuf.GetBuffer().length - 1); // omit the packet type
            
            addr.SendDatagram(buffer.GetBuffer(), bufferLength);
            if (TWGRas.isDebugEnabled(64L))
                TWGRas.debug(64L, "TWGDatagram.SendDHInfoAck:  sent DH information to " + addr);
        }
    }

    public static void SendDHVerInfoAck(TWGNetAddress addr) throws IOException {
        byte[] key = DHKeyManager.getInstance().getLocalPublicKey();
        if (key == null) {
            TWGRas.error(64L, "TWGDatagram.SendDHVerInfoAck:  no key information available for the server.");
        } else {
            int len = 1 // packet type
                + 2 // version
                + 8 // uid
                + 4 // length
                + key.length;
            IntelByteBuffer tmpbuf = new IntelByteBuffer(len);
            
            tmpbuf.WriteUCHAR(DGRAM_SEND_DH_VER_ACK);
            // The version field is 1, and the key length comes before the key, so the body is 15
            // bytes plus the key, matching DGRAM_SIZE_SEND_DH_VER_ACK.
            tmpbuf.WriteUSHORT(1);
            tmpbuf.WriteLong64(DHKeyManager.getInstance().getLocalUID());
            tmpbuf.WriteULONG(key.length);
            tmpbuf.WriteCHARArray(key);
            // IPCDigest(1) keeps the signature in step with the versioned layout, as in
            // SendDHInfo's version-2 branch.
            IPCDigest digest = new IPCDigest(1);
            byte[] signature = digest.getSignature(0L, tmpbuf.GetBuffer());
            int bufferLength = len + signature.length;
            IntelByteBuffer buffer = new IntelByteBuffer(bufferLength);
            
            buffer.WriteUCHAR(DGRAM_SEND_DH_VER_ACK);
            buffer.WriteCHARArray(signature);
            buffer.WriteCHARArray(tmpbuf.GetBuffer(), 1, tmpbuf.GetBuffer().length - 1); // omit the packet type
            
            addr.SendDatagram(buffer.GetBuffer(), bufferLength);
            if (TWGRas.isDebugEnabled(64L))
                TWGRas.debug(64L, "TWGDatagram.SendDHVerInfoAck:  sent DH information to " + addr);
        }
    }
    

    /**
     * Sends this side's symmetric key, encrypted under the DH session key found by the peer's UID;
     * without a session key it only logs. First it may create a key. Agents below ENC_VERSION2 get
     * a cipher-2 key when the server cipher preference is neither 1 nor 2. Otherwise a new key is
     * made only when none is held for the UID. With no SystemNode for the address no key is
     * created, and any existing one is used.
     */
    public static void SendEncryptionInfo(TWGNetAddress addr) throws IOException {
        TWGRas.debug(64L,"TWGDatagram.SendEncryptionInfo.addr="+addr.toString());
        long uid = DHKeyManager.getInstance().getUIDFromKeys(addr.toString());
        KeyInformation sessionKey = DHKeyManager.getInstance().getKeyInformation(uid);
        
        if (sessionKey == null) {
        
            TWGRas.error(64L, "TWGDatagram.SendEncryptionInfo:  no session key information available for this address.");
            
        } else {
            SymmetricKeyInformation sessionKeyInfo = null;

            SystemNode sn = SystemNode.FindByAddress(addr);

            if (sn != null) {
                TWGRas.debugH(64L,"TWGDatagram.SendEncryptionInfo."+addr.toString()+" enc_version="+ sn.snid.getEncryptVersion());
                // older agents get a triple DES key unless the server
                // cipher preference is cipher 1 or 2
                if (sn.snid.getEncryptVersion() < ENC_VERSION2 &&
                	TWGSecMgrServiceNode.getCipher() != 1 && TWGSecMgrServiceNode.getCipher() != 2) {

                    TWGRas.debug(64L,"TWGDatagram.SendEncryptionInfo."+addr.toString()+" is an old agent. switch to triple DES.");
                    if(!SymmetricKeyManager.getInstance().generateNewKey(uid, 2)) {
                        TWGRas.error(64L,"TWGDatagram.SendEncryptionInfo Unable to generate TRIPLE_DES key for UID: "+uid);
                    }
                }
                else if(!SymmetricKeyManager.getInstance().containsAgentKey(uid)) 
                {
	                // Generate a symmetric key for DGRAM_SEND_ENCRYPT
	                if(!SymmetricKeyManager.getInstance().generateNewKey(uid)) {
                    TWGRas.error(64L,"TWGDatagram.SendEncryptionInfo Unable to generate key for UID: "+uid);
	                } 
                }
            }

            // Read after any key creation above, so a new key is the one sent. A null result or a
            // null key ends the call with an error log.
            SymmetricKeyInformation keyInformation = SymmetricKeyManager.getInstance().getLocalSymmetricKeyInformation(uid);

            if (keyInformation == null || keyInformation.getKey() == null) {

                TWGRas.error(64L, "TWGDatagram.SendEncryptionInfo:  no key information available for the server.");

            } else {
                byte[] key = null;
                // A 24-byte triple DES key is sent as its first 16 bytes.
                if (keyInformation.getCipher() == 2 &&
                		keyInformation.getKey().length == 24) 
                {
                    key = new byte[16];
                    System.arraycopy(keyInformation.getKey(), 0, key, 0, 16);
                } else {
                    key = keyInformation.getKey();
                }
                
                // A 16-byte key gives 1 + 8 + 4 + 16 = 29 plaintext bytes.
                int len = 1 // type byte
                    + 8 // UID
                    + 4 // cipher
                    + key.length;
                IntelByteBuffer buf = new IntelByteBuffer(len);
                
                buf.WriteUCHAR(DGRAM_SEND_ENCRYPT);
                buf.WriteLong64(SymmetricKeyManager.getInstance().getLocalUID());
                buf.WriteLONG(keyInformation.getCipher());
                buf.WriteCHARArray(key);
                
                byte[] byteBuffer = buf.GetBuffer();
                byte[] cipherText = null;
                // The encryption form follows the version the DH key manager holds for this UID.
                // Below ENC_VERSION2, a zeroed 8-byte block and UID 0 are passed. Otherwise the
                // local UID as 8 bytes and the peer's UID are passed.
                int enc_version = DHKeyManager.getInstance().getVersion(uid);
                if (enc_version < ENC_VERSION2) {
                    sessionKeyInfo = new SymmetricKeyInformation(3, sessionKey.getKey());
                    cipherText = EncryptObject.encrypt(byteBuffer, 0, byteBuffer.length, new byte[8], 0L, sessionKeyInfo);
                } else {
                    sessionKeyInfo = new SymmetricKeyInformation(4, sessionKey.getKey());
                    byte[] uidBytes = new byte[8];
                    IntelByteBuffer.WriteLong64(uidBytes, DHKeyManager.getInstance().getLocalUID(), 0);
                    cipherText = EncryptObject.encrypt(byteBuffer, 0, byteBuffer.length, uidBytes, uid, sessionKeyInfo);
                }

                if (cipherText != null) {

                    // The type byte is put in front in the clear, so the datagram is one byte
                    // longer than the cipher text.
                    byte[] sendBuffer = new byte[1 + cipherText.length];
                    System.arraycopy(cipherText, 0, sendBuffer, 1, cipherText.length);
                    sendBuffer[0] = DGRAM_SEND_ENCRYPT;

                    addr.SendDatagram(sendBuffer, sendBuffer.length);
                    if (TWGRas.isDebugEnabled(64L))
                        TWGRas.debug(64L, "TWGDatagram.SendEncryptionInfo:  sent encryption capability to " + addr);
                } else {
                    TWGRas.error(64L, "TWGDatagram.SendEncryptionInfo:  encryption of encryption information failed.");
                }
            }
        }
    }

    /**
     * Indicate to the remote system that we will use encryption to send data.
     * 
     * @param addr
     *            TWGNetAddress destination for the packet
     * @throws IOException
     *             Write to socket failed.
     */
    public static void SendEncryptionInfoAck(TWGNetAddress addr) throws IOException {
        // The signed body is only the type byte, so the datagram is that byte followed by the
        // signature. The final copy of the body after its type byte writes zero bytes.
        int len = 1; // Type byte

        IntelByteBuffer tmpbuf = new IntelByteBuffer(len);

        tmpbuf.WriteUCHAR(DGRAM_SEND_ENCRYPT_ACK);

        // get the UID associated with this address 
        long uid = DHKeyManager.getInstance().getUIDFromKeys(addr.toString());

        // The digest version follows the version recorded for the peer's UID, which is looked up
        // by the address string.
        int enc_version = DHKeyManager.getInstance().getVersion(uid);
        IPCDigest digest = new IPCDigest(enc_version);
        byte[] signature = digest.getSignature(0L, tmpbuf.GetBuffer());

        int bufferLength = len + signature.length;
        IntelByteBuffer buffer = new IntelByteBuffer(bufferLength );
        // Logged before the send, so the message appears even if the send then throws.
        if (TWGRas.isDebugEnabled(64L))
            TWGRas.debug(64L, "TWGDatagram.SendEncryptionInfoAck:  sent encryption acknowledgement to " + addr);

        buffer.WriteUCHAR(DGRAM_SEND_ENCRYPT_ACK);
        buffer.WriteCHARArray(signature);
        buffer.WriteCHARArray(tmpbuf.GetBuffer(), 1, tmpbuf.GetBuffer().length - 1); // omit the packet type

        addr.SendDatagram(buffer.GetBuffer(), bufferLength);
    }
    
    protected static void SendEncryptedDatagram(TWGNetAddress addr, IntelByteBuffer buf) throws IOException
    {
	// Encrypts the whole backing array, not only the bytes written, so the buffer's capacity must
	// equal the datagram length, as every caller here allocates it. A null result, such as for a
	// null address, becomes an IOException and nothing is sent.
	byte[] cipherData = encryptBuffer(addr, buf.GetBuffer(), 0, buf.GetBuffer().length);
	if (cipherData != null)
	    addr.SendDatagram(cipherData, cipherData.length);
	else
	    throw (new IOException("TWGDatagram.SendEncryptedDatagram:  Creating or encrypting send data packet failed to " + addr));
    }

    public static void SendEncryptionReject(TWGNetAddress addr, int xfer_id, byte dgType) throws IOException
    {
	int len = DGRAM_SIZE_ENCRYPT_REJ;

	IntelByteBuffer buf = new IntelByteBuffer(len);
	// Four bytes: type, transfer ID, and the type of the rejected datagram at offset 3, sent
	// unencrypted.
	buf.WriteUCHAR(DGRAM_SEND_ENCRYPT_REJ);
	buf.WriteUSHORT(xfer_id);
	buf.WriteUCHAR(dgType);
	
	addr.SendDatagram(buf.GetBuffer(), len);
    }

    protected static byte[] encryptBuffer(TWGNetAddress address, byte[] plainBuf, int offset, int length)
    {
	byte[] cipherBuf = null;

	if (address != null)
	{
	    // A new EncryptObject is made on each call from the address string, and it produces the
	    // result. The plaintext is logged in decoded form only when high debug is on and that
	    // destination requires encryption.
	    EncryptObject encObj = new EncryptObject(address.toString());

	    if (encObj != null)
	    {
		if (TWGRas.isDebugEnabledH(64L) && encObj.isEncryptionRequired())
		{
		    TWGRas.debugH(64L, "[ENCRYPT SEND] " + address.getProtocolName() + "::"
			    + address.getAddressName() + formatDatagramDebug(plainBuf, offset));
		}

		cipherBuf = encObj.encrypt(plainBuf, offset, length);
	    }
	    else
	    {
		TWGRas.error(64L, "TWGDatagram.encryptBuffer:  " + "EncryptionObject = null for destination "
			+ address);
	    }
	}
	else
	{
	    TWGRas.error(64L, "TWGDatagram.encryptBuffer: address is null!");
	}

	// Null when the address is null; SendEncryptedDatagram turns that into an IOException.
	return (cipherBuf);
    }

    /**
     * Datagram sent after a short, varying delay.
     */

    public static class DelayedDgram extends TimerNode
    {
	private TWGNetAddress address;
	private byte[] buf;
	private int length;
	private int timeout;

	/**
	 * Scheduling starts in the constructor, so creating the object is enough to send. The buffer
	 * is held by reference and must not change before it goes out.
	 */
	public DelayedDgram(TWGNetAddress address, byte[] buf, int length)
	{
	    this.address = address;
	    this.buf = buf;
	    this.length = length;
	    // try to spread out timeouts
	    timeout = 500 + (int) ((System.currentTimeMillis() / 20) % 400) * 50;
	    startDefaultWaiter(timeout);
	}

	/**
	 * Runs when the waiter fires. A failed send is logged and not retried.
	 */
	public void process()
	{
	    try
	    {
		address.SendDatagram(buf, length);
		if (TWGRas.isTraceNETIPC && TWGRas.isTraceHigh)
		    TWGRas.debugH(64L, "sent delayed datagram after timeout " + timeout);
	    } catch (IOException e)
	    {
		TWGRas.error(64L, "Exception sending delayed datagram: " + e);
	    }
	}
    }

    /**
     * Returns a one-line description that starts with a space, or an empty string for an empty
     * array. The type is read at offset and every field offset is shifted by it, so the same code
     * works on a datagram inside a larger buffer.
     */
    static String formatDatagramDebug(byte[] data, int offset)
    {
	StringBuffer sb = new StringBuffer();

	if (data.length > 0)
	{
	    int transfer_id = 0;

	    switch (data[offset])
	    {
	    case DGRAM_SEND_INIT:
	    {
		sb.append(" SEND_INIT");
		sb.append(" id=");
		transfer_id = IntelByteBuffer.ReadUSHORT(data, DGRAM_XFER_ID_OFF + offset);
		sb.append(transfer_id);
		break;
	    }
	    case DGRAM_SEND_INIT_ACK:
	    {
		sb.append(" SEND_INIT_ACK");
		sb.append(" id=");
		transfer_id = IntelByteBuffer.ReadUSHORT(data, DGRAM_XFER_ID_OFF+offset);
		sb.append(transfer_id);
		break;
	    }
	    case DGRAM_SEND_DATA:
	    {
		sb.append(" SEND_DATA");
		sb.append(" id=");
		transfer_id = IntelByteBuffer.ReadUSHORT(data, DGRAM_XFER_ID_OFF+offset);
		sb.append(transfer_id);
		int seq_id = (int) IntelByteBuffer.ReadULONG(data, DGRAM_SEND_SEQ_ID_OFF+offset);
		if (seq_id == 0) // This is the first datagram of this request
		// and we know the command id
		{
		    // The command header starts at payload offset 7 of the first datagram.
		    CmdPacket cmd = new CmdPacket(data, DGRAM_SEND_DATA_OFF + offset);
		    sb.append(" (CR=");
		    sb.append(cmd.CmdRetCode());
		    sb.append(" CID=");
		    sb.append(cmd.CmdID());
		    sb.append(" DA=");
		    sb.append(cmd.ReadASCIIZ(cmd.DestAddrOff()));
		    sb.append(" RA=");
		    sb.append(cmd.ReadASCIIZ(cmd.ReturnAddrOff()));
		    sb.append(")");
		}
		else
		{
		    sb.append(" seq_id=");
		    sb.append(seq_id);
		}
		break;
	    }
	    case DGRAM_SEND_DATA_ACK:
	    {
		sb.append(" SEND_DATA_ACK");
		sb.append(" id=");
		transfer_id = IntelByteBuffer.ReadUSHORT(data, 1+offset);
		sb.append(transfer_id);
		// Counts 8-byte records from offset 3 to the end of the whole array, not to a passed
		// length: 19 bytes at offset 0 give (19 - 3 - 8) / 8 + 1 = 2.
		int ack_seq = (data.length - offset - DGRAM_SEND_ACK_SEQ_OFF - 8) / 8 + 1;
		for (int i = 0; i < ack_seq; i++)
		{
		    int seqid = (int) (IntelByteBuffer.ReadULONG(data, DGRAM_SEND_ACK_SEQ_ID_OFF+offset+i * 8));
		    int seqnum = (int) (IntelByteBuffer.ReadULONG(data, DGRAM_SEND_ACK_SEQ_NUM_OFF+offset+i * 8));
		    // Records with sequence number 0 are left out of the text.
		    if (seqnum != 0)
		    {
			sb.append(" seq_id=");
			sb.append(seqid);
			sb.append(" seq_num=");
			sb.append(seqnum);
		    }
		}
		break;
	    }
	    case DGRAM_CONFIG_UPDATE:
	    {
		sb.append(" CONFIG_UPDATE");
		break;
	    }
	    case DGRAM_LICENSE_CHECK:
	    {
		sb.append(" LICENSE_CHECK ");
		sb.append(" response=");
		// Prints the lictype byte, which createLicenseKeyDatagram sets to 0 for a response and to
		// 1 for a request.
		sb.append(data[1+offset]);
		break;
	    }
	    case DGRAM_SEND_END:
	    {
		sb.append(" SEND_END");
		sb.append(" id=");
		transfer_id = IntelByteBuffer.ReadUSHORT(data, DGRAM_XFER_ID_OFF+offset);
		sb.append(transfer_id);
		break;
	    }
	    case DGRAM_REMOTE_REQ:
	    {
		sb.append(" REMOTE_REQ ");
		// DGRAM_RMT_FORWARD equals 1, so this reads the subtype byte just after the type; 1, 2 and
		// 3 are the FORWARD, PROCESS and WAKE subtypes. No name is printed after the RA= label.
		if (data[DGRAM_RMT_FORWARD + offset] == 1)
		{
		    sb.append(" FORWARD RA=");
		}
		else if (data[DGRAM_RMT_FORWARD + offset] == 2)
		{
		    sb.append(" PROCESS RA=");
		}
		else if (data[DGRAM_RMT_FORWARD + offset] == 3)
		{
		    sb.append(" WAKE RA=");
		}
		break;
	    }
	    case DGRAM_SIMPLE_SEND:
	    {
		sb.append(" SIMPLE_SEND");
		sb.append(" id=");
		transfer_id = IntelByteBuffer.ReadUSHORT(data, DGRAM_XFER_ID_OFF+offset);
		sb.append(transfer_id);
		sb.append(" key=");
		sb.append(IntelByteBuffer.ReadLONG(data, DGRAM_SIMP_SEND_KEY_OFF + offset));
		CmdPacket cmd = new CmdPacket(data, DGRAM_SIMP_SEND_DATA_OFF + offset);
		sb.append(" (CR=");
		// Only the low 16 bits of the return code are shown, in hex.
		sb.append(Integer.toHexString((int) (cmd.CmdRetCode() & 0xFFFFL)));
		sb.append(" CID=");
		sb.append(cmd.CmdID());
		sb.append(" DA=");
		sb.append(cmd.ReadASCIIZ(cmd.DestAddrOff()));
		sb.append(" RA=");
		sb.append(cmd.ReadASCIIZ(cmd.ReturnAddrOff()));
		sb.append(")");
		break;
	    }
	    case DGRAM_SIMPLE_SEND_ACK:
	    {
		sb.append(" SIMPLE_SEND_ACK");
		sb.append(" id=");
		transfer_id = IntelByteBuffer.ReadUSHORT(data, DGRAM_XFER_ID_OFF+offset);
		sb.append(transfer_id);
		break;
	    }
	    case DGRAM_PING:
	    {
		sb.append(" PING ");
		break;
	    }
	    case DGRAM_PING_ACK:
	    {
		sb.append(" PING_ACK ");
		// The UID is read at offset 22 and shown in hex.
		long uid = IntelByteBuffer.ReadLong64(data, DGRAM_PING_ACK_UID_OFF+offset);
		sb.append("UID=");
		sb.append(Long.toHexString(uid));
		break;
	    }
	    case DGRAM_AUTH_RESP:
	    {
		sb.append(" AUTH_RESP");
		sb.append(" id=");
		transfer_id = IntelByteBuffer.ReadUSHORT(data, DGRAM_XFER_ID_OFF+offset);
		sb.append(transfer_id);
		break;
	    }
	    case DGRAM_AUTH_REJ:
	    {
		sb.append(" AUTH_REJ");
		break;
	    }
	    case DGRAM_AUTH_GRANT:
	    {
		sb.append(" AUTH_GRANT");
		sb.append(" id=");
		transfer_id = IntelByteBuffer.ReadUSHORT(data, DGRAM_XFER_ID_OFF+offset);
		sb.append(transfer_id);
		sb.append(" key=");
		sb.append(IntelByteBuffer.ReadLONG(data, DGRAM_AUTH_GRANT_KEY_OFF + offset));
		break;
	    }
	    case DGRAM_AUTH_REQ:
	    {
		sb.append(" AUTH_REQ");
		sb.append(" id=");
		transfer_id = IntelByteBuffer.ReadUSHORT(data, DGRAM_XFER_ID_OFF+offset);
		sb.append(transfer_id);
		break;
	    }
	    case DGRAM_AUTH_CHAL:
	    {
		sb.append(" AUTH_CHAL");
		sb.append(" id=");
		transfer_id = IntelByteBuffer.ReadUSHORT(data, DGRAM_XFER_ID_OFF+offset);
		sb.append(transfer_id);
		break;
	    }
	    case DGRAM_DISCOVERY_REQUEST:
	    {
		sb.append(" DISCOVERY_REQUEST ");
		break;
	    }
	    case DGRAM_DISCOVERY_ACK:
	    {
		sb.append(" DISCOVERY_ACK ");
		break;
	    }
	    case DGRAM_SESS_HANDLE_REQ:
	    {
		sb.append(" SESS_HANDLE_REQ ");
		break;
	    }
	    case DGRAM_SESS_HANDLE_RESP:
	    {
		sb.append(" SESS_HANDLE_RESP ");
		break;
	    }
	    case DGRAM_SEND_ENCRYPT:
	    {
		sb.append(" SEND_ENCRYPT ");
		break;
	    }
	    case DGRAM_SEND_ENCRYPT_ACK:
	    {
		sb.append(" SEND_ENCRYPT_ACK ");
		break;
	    }
	    case DGRAM_SEND_DH:
	    {
		sb.append(" SEND_DH");
		break;
	    }
	    case DGRAM_SEND_DH_VER:
	    {
		sb.append(" SEND_DH_VER");
		break;
	    }
	    case DGRAM_SEND_DH_ACK:
	    {
		sb.append(" SEND_DH_ACK");
		break;
	    }
	    case DGRAM_SEND_DH_VER_ACK:
	    {
		sb.append(" SEND_DH_VER_ACK");
		break;
	    }
	    case DGRAM_SEND_ENCRYPT_REJ:
	    {
		sb.append(" SEND_ENCRYPT_REJ");
		sb.append(" id=");
		transfer_id = IntelByteBuffer.ReadUSHORT(data, DGRAM_XFER_ID_OFF+offset);
		sb.append(transfer_id);
		sb.append(" TYPE=");
		// rejected type follows the transfer id
		sb.append(data[3 + offset]);
		break;
	    }
	    case DGRAM_ENCRYPTED:
	    {
		sb.append(" DGRAM_ENCRYPTED ");
		break;
	    }
	    case DGRAM_PING_BY_UID:
	    {
		sb.append(" PING_BY_UID ");
		break;
	    }
	    default:
	    {
		// Unknown types print as signed decimal, so a byte of 0xf0 shows as -16.
		sb.append(" UNKNOWN type=" + data[offset]);
		break;
	    }
	    }
	}
	return (sb.toString());
    }
}
