/*
 * Keeps the table of known remote systems, indexed by tag, unique ID, reduced UUID and address
 * string, and keeps each system's status current from ping and discovery acknowledgements and a
 * timed ping cycle. Every change bumps a shared global counter and stamps the node, domain, delete
 * time or license-conflict time with it. GetUpdates turns that counter into incremental replies
 * for the engine. It postpones a reply while nothing has changed and sends it once a later change
 * calls ProcessPostponedUpdateReplies. Initialize must run before any node is built, because the
 * constructor resolves addresses through the transport it stores. Key-exchange and license-check
 * datagrams are sent as side effects of incoming acknowledgements.
 */
package com.syrerio.twg.netipc;

import com.syrerio.twg.libs.ByteArrayOutputStr;
import com.syrerio.twg.libs.Command;
import com.syrerio.twg.libs.CompUnicodeString;
import com.syrerio.twg.libs.IntKeyTable;
import com.syrerio.twg.libs.IntelByteBuffer;
import com.syrerio.twg.libs.LongKeyTable;
import com.syrerio.twg.libs.LongValueSet;
import com.syrerio.twg.libs.QueueElement;
import com.syrerio.twg.libs.QueueTimer;
import com.syrerio.twg.libs.ServiceNode;
import com.syrerio.twg.libs.ServiceNodeException;
import com.syrerio.twg.log.TWGRas;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/*
 * Keeps the known system nodes indexed by tag, UID, reduced UUID and
 * address, pings them and builds the update records for the engine.
 */

public class SystemNode
{

    /**
     * Type codes written as the first 4-byte word of each record that GetUpdates attaches (domain,
     * system, tag list) and as the first byte of the license-conflict record.
     */
    private static final int UPDATE_REC_DOMAIN_TAGS = 1;
    private static final int UPDATE_REC_SYSTEM_TAGS = 2;
    private static final int UPDATE_REC_DOMAIN = 3;
    private static final int UPDATE_REC_SYSTEM = 4;
    private static final int UPDATE_REC_GLOBAL_DEFS = 5;
    private static final int UPDATE_REC_LICENSE_CONFLICTS = 6;

    private static final int UNICODE_TEXT_DATA = 1;
    private static final int UNICODE_TEXT_DATA_2 = 2;

    /**
     * Period of the shared PingEvent timer, and the default spacing between dynamic UID
     * broadcasts; Initialize and ChangeDomain replace the latter with the domain's presence
     * interval.
     */
    private static final int PING_PROCESSING_INTERVAL = 10000;
    private static final int DYNAMIC_PING_PROCESSING_INTERVAL = 30000;
    /**
     * Caps the pings sent in one ProcessPings pass; nodes beyond the cap wait for later passes
     * through the shared enumeration.
     */
    private static final int MAX_PINGS_PER_INTERVAL = 200;

    /**
     * A node gets this many ping attempts before it is marked offline; after that only one attempt
     * is made per presence interval.
     */
    private static final int NUM_ONLINE_PING_RETRIES = 3;
    private static final int NUM_OFFLINE_PING_RETRIES = 1;

    /**
     * Delay in milliseconds between DH information resends for one node, and how many sends are
     * made before giving up.
     */
    private static final int DH_PROCESSING_INTERVAL = 180000;
    private static final int DH_RETRIES = 3;

    /**
     * Sentinel for a ping interval that turns the related pinging off; compared against the domain
     * default, the dynamic interval and each node's presence interval.
     */
    private static final int PING_INTERVAL_DISABLED = -1;

    /**
     * Default UUID for acks too short to carry one; it reduces to 0, which the indexes treat as
     * having no UUID.
     */
    private static final byte NULL_UUID [] =
        { 0, 0, 0, 0,  0, 0, 0, 0,  0, 0, 0, 0,  0, 0, 0, 0 };

    private static final byte NULL_MAC [] =  {0,0,0,0,0,0};

    /**
     * Next tag AssignTag hands out when no tag is given; it is always kept above any explicit tag
     * seen.
     */
    private static int next_tag = 1;
    /**
     * Bumped by every change; nodes, the domain, deletions and license conflicts are stamped with
     * its value so GetUpdates can tell what happened after a caller's last timestamp.
     */
    private static int global_timestamp = 1;
    /**
     * Global timestamp of the last node removal; when it is newer than the caller's timestamp,
     * GetUpdates sends the full current tag list.
     */
    private static int delete_timestamp = 1;
    /**
     * Global timestamp of the last accepted domain change, which decides whether GetUpdates
     * includes the domain record.
     */
    private static int twg_domain_timestamp = 1;
    private static int pingProcessingInterval = PING_PROCESSING_INTERVAL;
    private static int dynamicPingProcessingInterval = DYNAMIC_PING_PROCESSING_INTERVAL;
    private static int maxPingsPerInterval = MAX_PINGS_PER_INTERVAL;

    /**
     * The four indexes over the same nodes. A node sits in nodeUuids only when its UID is 0 and
     * its reduced UUID is not. nodeAddresses is keyed by the address's toString().
     */
    private static IntKeyTable nodeTags = new IntKeyTable();
    private static LongKeyTable nodeUids = new LongKeyTable();
    private static LongKeyTable nodeUuids = new LongKeyTable();
    private static Hashtable nodeAddresses = new Hashtable();
    /**
     * Postponed update commands keyed by destination address, so each destination holds at most
     * one waiting command and a newer one replaces the older.
     */
    private static Hashtable update_replies = new Hashtable();

    /**
     * License conflicts keyed by "keyhash:uid", so one entry exists per local key and remote
     * system pair.
     */
    private static Hashtable licenseConflicts = new Hashtable();
    /**
     * Hashes of the local license keys, both matched against incoming checks and sent in outgoing
     * ones.
     */
    private static LongValueSet licenseKeyHashCodes = new LongValueSet();
    private static long lastLicenseConflict = 0;

    private static DomainNodeItemData twg_dnid;
    private static TWGIPCTransport net;

    private static boolean pinging_started = false;

    private static long lastDynamicPingTime = 0;
    private static PingEvent pingTimer;
    /**
     * Cursor over nodeTags shared by ProcessPings and PingNodesImmediately, so a pass capped at
     * maxPingsPerInterval resumes where the previous one stopped; it is renewed once exhausted.
     */
    private static Enumeration pingNodesEnum = null;
    /**
     * Presence interval used for nodes whose own interval is 0; starts at fifteen minutes until
     * Initialize, ChangeDomain or the engine's restore overwrite it.
     */
    private static int defPingInterval = 15 * 60 * 1000;

    private static PingByUIDEvent pingUidTimer;
    /**
     * True while a PingByUIDEvent is queued, so PingNode queues at most one at a time.
     */
    private static boolean enqueuePingUid = false;

    private static QueueTimer queueTimer = new QueueTimer("SystemNode");

    /**
     * Item data describing the system; also the source of the UID, UUID and status bits used by
     * the indexes and pinging.
     */
    SystemNodeItemData snid;
    /**
     * Global timestamp of this node's last change; GetUpdates sends its record only when it is
     * newer than the caller's.
     */
    private int timestamp;
    private int tag_num;
    private TWGNetAddress address;
    /**
     * Time a ping cycle ended, either by an ack or by running out of retries; 0 makes the next
     * PingAddressIfNeeded ping at once.
     */
    private long lastPingEndTime;
    /**
     * Attempts left in the current ping cycle; PingAddress decrements it and acks reset it.
     */
    private int pingRetriesLeft;
    private int cfg_change_cnt;
    /**
     * Own presence interval in milliseconds; 0 means use defPingInterval, and the disabled
     * sentinel stops periodic pings for this node.
     */
    private int pingInterval;

    private int dhProcessingInterval = DH_PROCESSING_INTERVAL;
    private int dhRetriesLeft = DH_RETRIES;
    /**
     * The DH resend event of this node, if any; StartDHInfoProcessing only queues a new one when
     * this is null or no longer pending.
     */
    public DHInfoEvent dhEvent = null;
    /**
     * Set once an online node has been included in a UID broadcast or has answered a ping, so
     * later dynamic passes skip it; PingNode clears it.
     */
    boolean dynamic_ping_tested = false;
    /**
     * Set after the first ping is sent, so a node still in an unknown state at the next attempt is
     * forced offline.
     */
    boolean ping_tested = false;

    private static final String TWG_GROUP_NAME = "$$TWG$$";
    private static final int TWG_DOMAIN_TAG = 1;
    /**
     * Group list given to every registered node; it holds the fixed domain tag.
     */
    private static final int[] TWG_GROUP_LIST = {1};
    /**
     * Placeholder name of a system not yet named by a discovery ack; such nodes are left out of
     * update records.
     */
    static final String NO_SYS_NAME = "$$BLANK_NAME$$";
    public static final int SYSTEMNODE_NORMAL = 0;
    public static final int SYSTEMNODE_ABNORMAL = 1;
    /**
     * Feature-flag bit that allows a discovery request to an unknown sender of a boot ping.
     */
    private static final int FEATURE_FLAGS_ADDUNKNOWNAGENTS = 64;


  /*
  * Constructor for below constructor that passes -1 as the default
  * node tag number
  */

    public SystemNode(SystemNodeItemData snidn)
        throws TWGNetAddressException
    {
        // -1 makes AssignTag pick the next free tag.
        this(snidn, -1);
    }



  /*
    * This constructor does not send a ping or set the
    * cfg_change_cnt (change sequence number).  If a node is already
    * known at the address, the new node is not registered.
    */
    public SystemNode(SystemNodeItemData snidn, int tag)
        throws TWGNetAddressException
    {
        snid = snidn;

        // Resolves the stored protocol name and address through the transport set by Initialize; a
        // bad address throws TWGNetAddressException and nothing is registered.
        address = net.GetAddressFromProtocolName(
                      snid.ProtocolName(),
                      snid.ProtocolAddress());

    // Stores the transport's form of the address back in the item data, so later lookups by
    // address string match this node's key.
    snid.SetProtocolAddress(address.getAddressName());

        // An address already in the table leaves this object unregistered, with no tag and no
        // exception; callers such as the engine restore cannot tell this case apart from success.
        if (FindByAddress(address) != null)
        {
               return ;
        }

        snid.SetGroupIDs(TWG_GROUP_LIST);
        lastPingEndTime= 0L;
        // A fresh node starts a full online ping cycle with no end time, so the first timed pass
        // pings it.
        pingRetriesLeft = NUM_ONLINE_PING_RETRIES;
        pingInterval = snidn.PresCheckInterval();
        dhProcessingInterval = DH_PROCESSING_INTERVAL;
        dhRetriesLeft = DH_RETRIES;
        // Uses the current global value without bumping it, so a caller already at the current
        // timestamp does not get this node as changed; callers that need it reported call
        // UpdateTimestamp afterwards.
        SetTimestampCurrent();
        tag_num = AssignTag(tag);

        // Throws if another thread registered the same address between the check above and this
        // call.
        AddNodeToHashTables(this);
    }

    /**
    * Update the system node using the contents of SystemNodeItemData
    * tmpSnid and isPingAck that indicates if the update is due to a ping ack
    * packet or other than a ping ack packet. true means due to a ping ack packet.
    * Returns true if anything changed.
    */
    public boolean UpdateNode(SystemNodeItemData tmpSnid, boolean isPingAck)
    {

        boolean changed = false;
        // Each field below is copied only when it differs, and any copy makes the result true so
        // the caller bumps the timestamp.
        boolean isOnline = tmpSnid.IsOnline();


        if (snid.IsOnline() != isOnline)
        {
            // The bit-2 state is cleared before bit 1 is set or cleared to follow the new online
            // state, matching how PingAddress and ProcessPingAck set the status.
            snid.SetStatus(snid.Status() & ~2);
            if (isOnline)
            {
                snid.SetStatus(snid.Status() | 1);
            }
            else
            {
                snid.SetStatus(snid.Status() & ~1);
            }
            if (TWGRas.isTraceNETIPC)
            {
                TWGRas.debugH(64L, "Node update: online status = " +
                    (snid.Status() & 1));
            }

            changed = true;
        }


        // Update SNID key exchange capability.
        boolean old_key_exchange = snid.KeysExchange();
        // Bit 8 of the status carries the key-exchange state, set or cleared to match the incoming
        // data.
        boolean new_key_exchange = tmpSnid.KeysExchange();
        if (old_key_exchange != new_key_exchange)
        {
            if (new_key_exchange) {
                snid.SetStatus(snid.Status() | 8);
            } else {
                snid.SetStatus(snid.Status() & ~8);
            }

            if (TWGRas.isTraceNETIPC)
            {
                TWGRas.debugH(64L, "Node update: key exchange = " +
                    (snid.Status() & 8));
            }

            changed = true;
        }


        int attribs = tmpSnid.Attribs();
        if (snid.Attribs() != attribs)
        {
            snid.SetAttribs(attribs);
            if (TWGRas.isTraceNETIPC)
                TWGRas.debugH(64L, "Node update: attribs");

            changed = true;
        }

        long uid = tmpSnid.UniqueID();
        long old_uid = snid.UniqueID();
        // A UID change moves the node to the new key in nodeUids; with a new UID of 0 the node is
        // inserted under 0.
        if (old_uid != uid)
        {
            snid.SetUniqueID(uid);

            nodeUids.RemoveObject(old_uid);

            nodeUids.InsertObject(uid, this);

            if (TWGRas.isTraceNETIPC)
                TWGRas.debugH(64L, "Node update: UID");

            changed = true;
        }

        byte [] uuid = tmpSnid.getUUID();
        long old_ruuid = GetReducedUUID();
        long ruuid = uuidtolong(uuid);
        // Compares reduced UUIDs, not the full 16 bytes, so a new UUID with the same reduced value
        // is not copied.
        if (old_ruuid != ruuid)
        {
            // The old UUID entry exists only when the node had no UID, so it is removed only in
            // that case.
            if (old_uid == 0L)
                nodeUuids.RemoveObject(old_ruuid);
            snid.setUUID(uuid);
            // The UUID index is used only for nodes without a UID and with a nonzero reduced UUID,
            // as in AddNodeToHashTables.
            if ((uid == 0L) && (ruuid != 0L))
                nodeUuids.InsertObject(ruuid, this);

            if (TWGRas.isTraceNETIPC)
                TWGRas.debugH(64L, "Node update: UUID");

            changed = true;
        }

        int enc_id = tmpSnid.getEnclosureID();
        if (enc_id != snid.getEnclosureID())
        {
            snid.setEnclosureID(enc_id);

            if (TWGRas.isTraceNETIPC)
                TWGRas.debugH(64L, "Node update: enclosure ID");

            changed = true;
        }

        int oem_id = tmpSnid.getOEMID();
        if (oem_id != snid.getOEMID())
        {
            snid.setOEMID(oem_id);

            if (TWGRas.isTraceNETIPC)
                TWGRas.debugH(64L, "Node update: OEM ID");

            changed = true;
        }


        int tz = tmpSnid.getTimeZone();
        if (tz != snid.getTimeZone())
        {
            snid.setTimeZone(tz);

            if (TWGRas.isTraceNETIPC)
                TWGRas.debugH(64L, "Node update: Timezone");

            changed = true;
        }

        int arch_type = tmpSnid.getArchType();
        if (arch_type != snid.getArchType())
        {
            snid.setArchType(arch_type);

            if (TWGRas.isTraceNETIPC)
                TWGRas.debugH(64L, "Node update: Architecture Type");

            changed = true;
        }

        int enc_version = tmpSnid.getEncryptVersion();
        if (enc_version != snid.getEncryptVersion()) {

        snid.setEncryptVersion(enc_version);

        if (TWGRas.isTraceNETIPC)
                TWGRas.debugH(64L, "Node update: Encrypt Version");

        changed = true;
        }

        // Start time and MAC data are taken only from ping acks; other updates only fill in a
        // missing name.
        if (isPingAck)
        {

            int start_time = tmpSnid.getStartTime();
            // A start time of 0 is treated as not reported and never overwrites the stored value.
            if ((start_time != 0) && (snid.getStartTime() != start_time))
            {
                snid.setStartTime(start_time);

                if (TWGRas.isTraceNETIPC)
                    TWGRas.debugH(64L, "Node update: start time");

                changed = true;
            }

            byte [] mac_addr = tmpSnid.MACAddress();

            // Reads the first six bytes, so the incoming MAC array must hold at least six; an
            // all-zero MAC becomes null so it compares equal to a stored null.
            boolean nullMacAddr = true;
    for (int i=0; i<6; i++)
    {
                if (mac_addr[i] != 0)
                    nullMacAddr = false;
            }
            if (nullMacAddr) {
        mac_addr = null;
    }


            if (!ByteArraysMatch(snid.MACAddress(), mac_addr))
            {
                snid.SetMACAddress(mac_addr);

                if (TWGRas.isTraceNETIPC)
                    TWGRas.debugH(64L, "Node update: MAC address");

                changed = true;
            }


            int num_mac_addresses = tmpSnid.getNumMacAddresses();
            int old_num_mac_addresses = snid.getNumMacAddresses();
            byte mac_addresses [][] = tmpSnid.getMacAddresses();

            // A changed count replaces the count and the whole list.
            if (num_mac_addresses != old_num_mac_addresses) {

                snid.setNumMacAddresses(num_mac_addresses);
                snid.setMacAddresses(mac_addresses,num_mac_addresses);

                if (TWGRas.isTraceNETIPC)
                    TWGRas.debug(64L,
                                 "Node update: Number of mac addresses and mac addresses");

                changed = true;
            }

            // Update all MAC addresses unless each new one
            // matches one of the old MAC addresses.
            else if ( (num_mac_addresses > 0) && (num_mac_addresses == old_num_mac_addresses) ) {

                byte[][] old_mac_addresses = snid.getMacAddresses();

                boolean match=true;

                // With equal counts, each new address is searched for among the old ones; the
                // outer loop stops at the first address with no match. Example: old {A,B}, new
                // {B,A} keeps match true and changes nothing, while new {A,C} fails on C and
                // replaces the list.
                for (int i=0; i<num_mac_addresses && match; i++)
                {
                    match = false;
                    for (int j=0; j<old_num_mac_addresses; j++) {
                        if (ByteArraysMatch (mac_addresses[i], old_mac_addresses[j])) {
                            match = true;
                        }
                    }
                }

                if (!match) {
                    snid.setMacAddresses(mac_addresses,num_mac_addresses);
                    changed = true;
                }
            }

        }
        else {
                // Replace the node name only if it was '$$BLANK_NAME$$' and the passed in node name is not empty
                if (snid.Name().equals( NO_SYS_NAME ) && tmpSnid.Name() != null && tmpSnid.Name().length() > 0) {
                snid.SetName(tmpSnid.Name());
                changed = true;
            }
        }

        // True when any field was copied; the caller decides whether to bump the timestamp.
        return(changed);
    }

    private void ImmediateTimeout()
    {
        // Makes the next PingAddressIfNeeded treat the interval as expired.
        lastPingEndTime = 0L;
    }


    /**
     * One-shot timer event that PingNode queues to broadcast pings by UID soon after an offline
     * node is pinged directly.
     */
    static class PingByUIDEvent implements QueueElement {

        public void process(int qtype)
        {
            long currentTime = System.currentTimeMillis();
            // Recording the time also pushes back the next dynamic pass in ProcessPings.
            lastDynamicPingTime = currentTime;
            ProcessDynamicPings(currentTime);
            // Clearing the guard lets the next PingNode queue another event.
            enqueuePingUid=false;
            TWGRas.debug(64L,
                "PingByUIDEvent.process.enqueuePingUid="+enqueuePingUid);
        }
    }

    public void PingNode()
    {
         // Only an offline node with a UID or nonzero reduced UUID adds a UID broadcast; clearing
         // dynamic_ping_tested lets the broadcast include it even after it comes back online.
         long ping_id = GetPingID();
       if(ping_id != 0L && !snid.IsOnline()){
         dynamic_ping_tested=false;

        //start up PingByUIDEvent timer and ping
        TWGRas.debugH(64L,
                  "pingNode for "+snid.ProtocolAddress()+".enqueue event."
                  +".enqueuePingUid="+enqueuePingUid);


        if(enqueuePingUid==false)
        {
         enqueuePingUid=true;
         pingUidTimer = new PingByUIDEvent();
         // Fires once after 15000 milliseconds; the guard collapses many PingNode calls in that
         // window into one broadcast.
         queueTimer.enqueue(pingUidTimer, 5000*3, false);
         TWGRas.debug(64L, "pingNode.enqueue event.");
            }
       }
       // Starts a fresh online ping cycle and sends the first ping right away.
       lastPingEndTime = 0L;
       pingRetriesLeft = NUM_ONLINE_PING_RETRIES;
       PingAddress();
    }

    protected static void PingNodesImmediately()
    {
        // Continues the cursor shared with ProcessPings, or starts a new pass over all tags when
        // it is used up.
        if ( (pingNodesEnum == null) ||
             (pingNodesEnum.hasMoreElements() == false) )
        {
            pingNodesEnum = nodeTags.GetObjects();
        }

        int pingsSent = 0;

        // Walks the whole rest of the enumeration: every node gets its timeout reset, but only the
        // first maxPingsPerInterval are pinged now; the rest are pinged by later ProcessPings
        // passes, which see their end time of 0 as expired.
        while (pingNodesEnum.hasMoreElements())
        {
            SystemNode sn = (SystemNode) pingNodesEnum.nextElement();

            sn.ImmediateTimeout();

            if (pingsSent < maxPingsPerInterval)
            {
                sn.PingNode();
                TWGRas.debug(64L, "PingNodesImmediately() to " + sn.Address().getAddressName());
                pingsSent++;
            }
        }
    }

    public boolean PingAddressIfNeeded(long currentTime)
    {
        // An interval of 0 falls back to the domain default. Example: with pingInterval 0 and the
        // default of 600000, a node whose cycle ended 5 minutes ago returns false without pinging.
        long pi = pingInterval;
        if (pi == 0L)
            pi = defPingInterval;

        if ((currentTime - lastPingEndTime) < pi)
          return false;

        // lastPingEndTime is not touched while pings are sent, so every later pass also finds the
        // interval expired and spends another retry until an ack or the last retry ends the cycle.
        return PingAddress();
    }


    public boolean PingAddress()
    {

        // A node pinged before and still in an unknown state is moved to offline before the next
        // attempt.
        if (ping_tested && !(snid.IsKnownState()))
        {
            snid.SetStatus(snid.Status() & ~2);

            snid.SetStatus(snid.Status() & ~1);

            if (TWGRas.isTraceNETIPC)
                TWGRas.debugH(64L,
                                        "Node status change from unknown to offline: " + address);
            UpdateTimestamp();
        }

        // Post-decrement sends while the counter was positive. From 3 (online), three calls send
        // pings and the fourth ends the cycle; from 1 (offline), one call sends and the next ends
        // it.
        if (pingRetriesLeft-- > 0)
        {
            ping_tested = true;
            TWGDatagram.SendPing(address);
            return true;
        }
        else
        {
            // Ending the cycle stamps the end time so the next attempt waits a full interval, and
            // later cycles get only one try until an ack restores the online retry count.
            lastPingEndTime = System.currentTimeMillis();
            pingRetriesLeft = NUM_OFFLINE_PING_RETRIES;

            // Only a change from online bumps the timestamp, so an already offline node is not
            // reported again each cycle.
            if (snid.IsOnline())
            {
                snid.SetStatus(snid.Status() & ~2);

                snid.SetStatus(snid.Status() & ~1);

                if (TWGRas.isTraceNETIPC)
                    TWGRas.debugH(64L,
                                            "Node status change from online to offline: " + address);
                UpdateTimestamp();
            }

            // False means no ping was sent, so ProcessPings does not count it against the per-pass
            // cap.
            return false;
        }
    }


    public TWGNetAddress Address()
    {
        return address;
    }


    public int Timestamp()
    {
        return timestamp;
    }


    public void UpdateTimestamp()
    {
        // Bumps the shared counter and gives this node the new value, then wakes postponed update
        // requests that can now be answered.
        timestamp = UpdateGlobalTimestamp();
    ProcessPostponedUpdateReplies();

    }


    public void UpdateChangeConfigCount()
    {
        snid.UpdateChangeConfigCount();
    }


    public void SetTimestampCurrent()
    {
        // Takes the counter's current value without bumping it or waking postponed requests.
        timestamp = GlobalTimestamp();
    }



    public long GetPingID()
    {
        // Prefers the UID; the reduced UUID is the fallback for systems without one, and 0 means
        // the node cannot be pinged by ID.
        long id = snid.UniqueID();
        if (id != 0L) {
            return id;
        }
        return GetReducedUUID();
    }


    public long GetReducedUUID()
    {
        return uuidtolong( snid.getUUID() );
    }


    private static long uuidtolong(byte[] uuid)
    {
        // Folds the 16-byte UUID into 8 bytes by XOR of each adjacent pair. Example: bytes 0x12
        // and 0x34 give 0x26 in buf[0]. Any UUID whose paired bytes are equal reduces to 0 and is
        // then kept out of the UUID index.
        byte[] buf = new byte[8];

        // exclusive OR alternating bytes to "hash" the 128bit UUID
        // down to 64bits.
        for (int i=0;i<8;i++)
        {
            buf[i] = (byte) (uuid[i*2] ^ uuid[i*2 + 1]);
        }

        // Expects at least 16 bytes; shorter arrays throw ArrayIndexOutOfBoundsException in the
        // loop above.
        return IntelByteBuffer.ReadLong64(buf,0);
    }

    public static synchronized int AssignTag(int tag)
    {
        int new_tag = 0;

        // A negative tag takes next_tag and advances it; an explicit tag is returned unchanged and
        // pushes next_tag past it. Example: next_tag 5 with tag 9 returns 9 and sets next_tag to
        // 10; tag 3 returns 3 and leaves 5.
        if (tag < 0)
        {
            new_tag = next_tag++;
        }
        else
        {
            if (tag >= next_tag)
            {
                next_tag = tag + 1;
            }

            new_tag = tag;
        }

        return new_tag;
    }


    public void SetAddress(TWGNetAddress newaddr)
    {
        // Keeps the address and the item data's protocol fields in step so later records report
        // the new address.
        address = newaddr;
    snid.SetProtocolAddress(newaddr.getAddressName());
    snid.SetProtocolName(newaddr.getProtocolName());

        // Re-insert in names hash table with new address string
        nodeAddresses.put(address.toString(), this);

        // Marks the node changed so the new address reaches the engine.
        UpdateTimestamp();
    }


    public void SetUnknownAddress()
    {
        // Remove from names hash table using old address string
        nodeAddresses.remove(address.toString());

        // The node leaves the address index and its protocol address becomes "$UID:" followed by
        // its UID in hex, so it no longer claims an address another node now uses.
        snid.SetProtocolAddress(new StringBuffer().append("$UID:").append(Long.toHexString(snid.UniqueID())).toString());

        // Overwrites the whole status with 2, clearing the online and key bits.
        snid.SetStatus(2);

        UpdateTimestamp();
    }


  public void ChangeNode(SystemNodeItemData snid2)
  {
        // Only the presence interval is taken from the new data; the cached pingInterval follows
        // it so the next PingAddressIfNeeded uses it.
        int new_interval = snid2.PresCheckInterval();
        if (new_interval != snid.PresCheckInterval())
        {
            snid.SetPresCheckInterval(new_interval);
            pingInterval = new_interval;
        }

        // Force immediate ping of this node.
    PingNode();
  }


    public static boolean ByteArraysMatch (byte[] b1, byte[] b2)
    {
        // Two nulls match, one null against an array does not, and arrays match only with equal
        // length and equal bytes.
        if (b2 == null)
        {
            if (b1 != null) {
                return false;
            }
            else {
                return true;
            }
        }
        if (b1 == null && b2 != null) {
            return false;
        }

        if (b1.length != b2.length) {
            return false;
        }

        for (int i=0; i<b1.length; i++)
        {
            if (b1[i] != b2[i]) {
                return false;
            }
        }

        return true;
    }


    public static void Initialize(TWGIPCTransport xport)
    {
        // Builds the fixed domain record with a default presence interval of 600000 milliseconds;
        // later ChangeDomain or the engine's restore may replace it.
        twg_dnid = new DomainNodeItemData();
        twg_dnid.SetName(TWG_GROUP_NAME);
        twg_dnid.SetDefPresenceCheckInterval(600000);
        net = xport;

        // The timer period can be overridden by the system property
        // twg.netipc.pingProcessingInterval, read with Integer.getInteger.
        pingProcessingInterval = Integer.getInteger("twg.netipc.pingProcessingInterval", PING_PROCESSING_INTERVAL).intValue();

        defPingInterval = twg_dnid.DefPresenceCheckInterval();
        // Dynamic UID broadcasts are spaced by the domain's default interval, not by the timer
        // period.
        dynamicPingProcessingInterval = defPingInterval;
    }


    public static void ChangeDomain(Command cmd)
    {
        // Input parm 0 holds the domain data and parm 1 the domain tag; only the fixed domain tag
        // is accepted.
        DomainNodeItemData dnid = new DomainNodeItemData(
                        cmd.InputParm(0), 0, true);

        int domainTag = IntelByteBuffer.ReadLONG(cmd.InputParm(1), 0);

        if (domainTag == TWG_DOMAIN_TAG)
        {
            twg_dnid = dnid;
            defPingInterval = twg_dnid.DefPresenceCheckInterval();
            dynamicPingProcessingInterval = defPingInterval;
            // Stamping the domain lets GetUpdates resend the domain record to callers behind this
            // timestamp.
            twg_domain_timestamp = UpdateGlobalTimestamp();

            // Return code 1 means the change was applied, 0 that the tag was not the known domain.
            cmd.SetReturnCode(1L);
            ProcessPostponedUpdateReplies();
        }
        else
        {
            cmd.SetReturnCode(0L);
        }
    }


    public static void StartPingProcessing()
    {
        // Guards against a second timer chain; the first PingEvent fires at once and then requeues
        // itself.
        if (!pinging_started)
        {
            pinging_started = true;
            pingTimer = new PingEvent();
            queueTimer.enqueue(pingTimer, 0, false);
        }
    }



    public static synchronized void AddNodeToHashTables(SystemNode sn) throws TWGNetAddressException
    {
        // Unlike the constructor, a duplicate address here throws instead of returning quietly.
        if (FindByAddress(sn.Address()) != null)
        {
            throw new TWGNetAddressException("Node at address " +
            sn.Address() + " already defined");
        }

        nodeTags.InsertObject(sn.tag_num, sn);
        nodeAddresses.put(sn.Address().toString(), sn);

        // A node is indexed by UID when it has one, otherwise by reduced UUID when that is
        // nonzero, never by both.
        if (sn.snid.UniqueID() != 0L)
        {
            nodeUids.InsertObject(sn.snid.UniqueID(), sn);
        }
        else if (uuidtolong(sn.snid.getUUID()) != 0L)
        {
            nodeUuids.InsertObject(sn.GetReducedUUID(), sn);
        }

        if (TWGRas.isTraceNETIPC)
            TWGRas.debug(64L,
                "Added node " + sn.snid.Name() + " at address "
                + sn.Address());
    }


    public static synchronized SystemNode RemoveNodeByTag(int tag)
    {
        // Removes the node from every index and stamps the delete time so the next GetUpdates
        // sends the full tag list.
        SystemNode sn = (SystemNode) nodeTags.RemoveObject(tag);

        if (sn != null)
        {
            nodeAddresses.remove(sn.Address().toString());
            nodeUids.RemoveObject(sn.snid.UniqueID());
            nodeUuids.RemoveObject(sn.GetReducedUUID());
            delete_timestamp = UpdateGlobalTimestamp();
            ProcessPostponedUpdateReplies();
        }

        return sn;
    }


    public static SystemNode FindByTag(int tag)
    {
        return (SystemNode) nodeTags.FindObject(tag);
    }


    public static SystemNode FindByID(long uid, byte [] uuid)
    {
        // UID first; the reduced UUID is tried only when no UID match exists and a UUID was given.
        SystemNode sn = (SystemNode) nodeUids.FindObject(uid);

        if (sn == null && uuid != null)
        {
            sn = (SystemNode) nodeUuids.FindObject(uuidtolong(uuid));
        }

        return sn;
    }


    public static SystemNode FindByAddress(TWGNetAddress addr)
    {
        // Looks up by the address's toString(), the same key used when the node was added.
        return (SystemNode)nodeAddresses.get(addr.toString());
    }

    public static SystemNode FindByAddress(String fqAddr)
    {
        SystemNode sn = null;
        if (fqAddr != null && nodeAddresses != null) {
            // Expects a "::"-separated name; with two or more separators the part after the last
            // one is cut off. Example: "a::b::c" looks up "a::b", "a::b" is looked up as is, and a
            // string with no "::" or starting with "::" returns null.
            int firstIndex = fqAddr.indexOf("::");
            if (firstIndex > 0) {
                int lastIndex = fqAddr.lastIndexOf("::");
                String lookupAddr = null;
                if (firstIndex != lastIndex) {
                    lookupAddr = fqAddr.substring(0, fqAddr.lastIndexOf("::"));
                } else {
                    lookupAddr = fqAddr;
                }
                sn = (SystemNode)nodeAddresses.get(lookupAddr);
            }
        }
        return sn;
    }

  public static long GetUIDByAddress( String fqAddr ){
     // Returns 0 when no node is known at the address.
     long uid = 0L;
     SystemNode sn = FindByAddress( fqAddr );

     if( sn != null ) {
        uid = sn.snid.UniqueID();
     }
     return uid;
  }

    public static int DeleteTimestamp()
    {
        return delete_timestamp;
    }


    public static int UpdateGlobalTimestamp()
    {
        // Not synchronized; every caller takes the returned value as its new stamp.
        global_timestamp++;
        return global_timestamp;
    }


    public static int GlobalTimestamp()
    {
        return global_timestamp;
    }


    public static int[] GetAllTags()
    {
        // Current tags in the order the tag table returns them; used both for the tag record and
        // to walk the nodes in GetUpdates.
        return nodeTags.GetAllKeys();
    }



    /*
    * Process a license conflict check datagram.  If the sender
    * asked for a reply and has one of our keys, reply with our
    * key list.
    */
    public static void ProcessLicenseCheck(byte[] b, int len,
                                   TWGNetAddress addr)
    {

        // Without the local UID the datagram cannot be told apart from this system's own
        // broadcast, so it is dropped.
        long  local_uid = 0L;

        try {
            local_uid = IntelByteBuffer.ReadLong64(ServiceNode.LocalUniqueID(), 0);
        }
        catch(ServiceNodeException ex)
    {
        TWGRas.error(64L,
            "Error retrieving local UID");
        return;
    }



        // 11 bytes is the fixed head: one leading byte, the flags byte, the 8-byte UID and the key
        // count (1 + 1 + 8 + 1).
        if (len < 11)
        {
            return;
        }

        IntelByteBuffer buf = new IntelByteBuffer(b);
        // Skips the leading byte; the flags, UID, key count, system name and key hashes follow in
        // that order.
        buf.SetOffset(1);
        short flags = buf.ReadUCHAR();
        long uid = buf.ReadLong64();
        // Ignores checks that carry this system's own UID.
        if (uid == local_uid) {
            return;
        }

        int numKeys = buf.ReadUCHAR();
        String systemName = buf.ReadCompUnicode();

        boolean had_conflict = false;
        // Each incoming key hash that matches a local one records or refreshes a conflict for that
        // sender.
        for (int i=0; i<numKeys; i++)
        {
            long keyhash = buf.ReadLong64();
            if (licenseKeyHashCodes.containsValue(keyhash))
            {
        had_conflict = true;
                addUpdateLicenseConflict(keyhash, uid, systemName, addr);
            }
        }


        if (had_conflict)
        {
            // Flag bit 1 asks for a reply; the reply carries the local hash list and is only sent
            // when a conflict was found.
            if ((flags & 1) > 0) {
                try  {
                    TWGDatagram.SendLicenseCheck(addr, true, licenseKeyHashCodes.AccessValues());
                }
                catch (IOException ex) {
                    TWGRas.debug(64L, "Error sending license check datagram.");
                }
            }
        // Conflicts have already stamped lastLicenseConflict, so waiting update requests can now
        // get the conflict record.
        ProcessPostponedUpdateReplies();
        }

    }


    static void UpdateLicenseKeyList(Command cmd)
    {
        // Rebuilds the local key set from scratch on every call.
        licenseKeyHashCodes.reset();
        int cnt = cmd.NumInputParms();
        for (int i=0; i<cnt; i++)
        {
            byte[] inp = cmd.InputParm(i);
            // Parms shorter than 8 bytes add no hash; bytes 8 to 11, when present, are passed on
            // as product ID and version information.
            if (inp.length >= 8)
                licenseKeyHashCodes.InsertValue(IntelByteBuffer.ReadLong64(inp, 0));
            if (inp.length >= 12) {
                TWGSvcMgrServiceNode.setProductIDVersionInfo(inp[8], inp[9], inp[10], inp[11]);
            }
        }
        // Broadcasts the new list only when the command carried at least one parm.
        if (cnt > 0) {
            try {
                net.BroadcastLicenseCheck(licenseKeyHashCodes.AccessValues());
            }
            catch (TWGIPCTransportException te) {
                TWGRas.error(64L, "Error broadcasting license check", te);
            }
        }
    }


    private static void addUpdateLicenseConflict
                  (long keyhash, long uid, String systemName, TWGNetAddress addr )
    {
        synchronized (licenseConflicts) {
            // Composite key of key hash and remote UID; the same remote system reporting the same
            // key again updates one entry.
            String hashcode = new String (new StringBuffer().append( keyhash ).append( ":" ).append( uid ).toString());

            LicenseConflict conflict = (LicenseConflict)licenseConflicts.get(hashcode);
            // A repeat report refreshes the time, address and name; a new pair gets a new entry
            // with the current time.
            if (conflict != null) {
                conflict.lastReported = System.currentTimeMillis();
                conflict.address = addr;
                conflict.systemName = systemName;
            } else {
                licenseConflicts.put(hashcode, new LicenseConflict(keyhash, uid, systemName, addr));
            }

            // Stamps the conflict time with a fresh global value so GetUpdates sends the conflict
            // record.
            lastLicenseConflict = UpdateGlobalTimestamp();
        }
    }


    private static byte[] getLicenseConflictRecord()
    {
        ByteArrayOutputStr outstr = new ByteArrayOutputStr();

        synchronized (licenseConflicts)
        {
            // The record is one type byte, a 4-byte count and then every conflict, not just the
            // new ones.
            outstr.write(SystemNode.UPDATE_REC_LICENSE_CONFLICTS);

            byte buf[] = new byte[4];
            IntelByteBuffer.WriteULONG(buf, licenseConflicts.size(), 0);
            outstr.write(buf, 0, 4);
            Enumeration enumeration = licenseConflicts.elements();
            while (enumeration.hasMoreElements())
            {
                LicenseConflict conflict = (LicenseConflict) enumeration.nextElement();
                conflict.writeRecord(outstr);
            }
        }
        return (outstr.toByteArray());
    }

    /**
     * One conflict between a local key hash and a remote system; lastReported starts at creation
     * time and is refreshed by repeat reports.
     */
    static class LicenseConflict {

        long lastReported = System.currentTimeMillis();
        String systemName;
        long keyhash;
        long uid;
        TWGNetAddress address;

        LicenseConflict(long keyhash, long uid, String systemName, TWGNetAddress address)
        {
            this.keyhash = keyhash;
            this.uid = uid;
            this.systemName = systemName;
            this.address = address;
        }

        void writeRecord(ByteArrayOutputStr outstr)
        {
            int len_name, len_proto, len_addr, reclen;

            String proto = address.getProtocolName();
            String addr = address.getAddressName();

            len_name = CompUnicodeString.GetEncodedLength(systemName);
            len_proto = CompUnicodeString.GetEncodedLength(proto);
            len_addr = CompUnicodeString.GetEncodedLength(addr);

            // Fixed part: length, uid, keyhash, time and three string offsets.
            reclen = 40 + len_name + len_addr + len_proto;

            IntelByteBuffer buf = new IntelByteBuffer(reclen);

            // Layout: total length, UID, key hash and report time, then three offsets to the name,
            // protocol and address strings, which follow in that order. Example: a name of 10
            // encoded bytes and a protocol of 6 give offsets 40, 50 and 56.
            buf.WriteULONG(reclen);
            buf.WriteLong64(uid);
            buf.WriteLong64(keyhash);
            buf.WriteLong64(lastReported);
            buf.WriteULONG(40L);
            buf.WriteULONG(40 + len_name);
            buf.WriteULONG(40 + len_name + len_proto);
            buf.WriteCompUnicode(systemName);
            buf.WriteCompUnicode(proto);
            buf.WriteCompUnicode(addr);

            outstr.write(buf.GetBuffer(), 0, reclen);
        }



    }





  public static void ProcessConfigChange(byte[] b, int len,
                                           TWGNetAddress address)
  {
    // Only known senders are handled; the change count and timestamp bump makes the node show up
    // in the next update.
    SystemNode sn = FindByAddress(address);

        if (sn == null)
            return;

        sn.UpdateChangeConfigCount();
        sn.UpdateTimestamp();
  }


    public static void ProcessPingAck(byte[] b, int length,
                                      TWGNetAddress addr)
     {
         TWGRas.entry(64L, "ProcessPingAck entry from " + addr.getAddressName());

         // Fixed layout: transfer ID at offset 1, then from offset 3 nine skipped bytes,
         // attributes, a 6-byte MAC, the 8-byte UID, the time zone byte and the start time, ending
         // at offset 35.
         IntelByteBuffer buf = new IntelByteBuffer(b);
         int xfer_id = buf.ReadUSHORT(1);
         buf.SetOffset(3);
         buf.ReadCHARArray(9);
         int attribs = buf.ReadLONG();
         byte [] mac_addr = buf.ReadCHARArray(6);
         long uid = buf.ReadLong64();
         byte timezone = buf.ReadCHAR();
         int start_time = buf.ReadLONG();
         byte oem_id = 0;
         // Defaults for acks that stop before the optional fields.
         byte enc_id = 2;
     byte arch_type = 0;
         byte uuid[] = NULL_UUID;
         byte num_mac_addresses = 0;
         int enc_version = 0;
         int pingtype = 0;

         SystemNodeItemData snid = new SystemNodeItemData();

         // Each optional field is read only while bytes remain; the UUID needs all 16 of its bytes
         // to be present.
         if (buf.GetOffset() <= length - 16)
         {
            uuid = buf.ReadCHARArray(16);
         }

         if (buf.GetOffset() < length)
         {
            enc_id = buf.ReadCHAR();
         }

         if (buf.GetOffset() < length)
         {
            oem_id = buf.ReadCHAR();
         }

    if (buf.GetOffset() < length)
    {
            // Only the ping-type bits of this word are kept.
            pingtype = buf.ReadLONG() & TWGDatagram.PING_XATTR_PING_TYPE;
         }

     if (buf.GetOffset() < length) {
        arch_type = buf.ReadCHAR();
     }

     if (buf.GetOffset() < length) {
        num_mac_addresses = buf.ReadCHAR();
     }

     // The MAC list is read only when count times 6 bytes fit in the datagram; otherwise the count
     // is reset to 0 and no list is stored.
     if ((buf.GetOffset() + (num_mac_addresses*6)) <= length &&
         num_mac_addresses > 0)
     {
         /* set up the temp array to hold the MAC Addresses */
         byte mac_addresses[][] = new byte[num_mac_addresses][6];
         byte mac_cnt=0;

         // The loop also stops at the end of data, and the count is cut to the addresses actually
         // read.
         for (mac_cnt = 0; ((mac_cnt < num_mac_addresses) && buf.GetOffset() < length); mac_cnt++) {
                     mac_addresses[mac_cnt] = buf.ReadCHARArray(6);
         }

                 /* Set the number of mac addresses to match the number of mac addresses read */
                 num_mac_addresses = mac_cnt;

         snid.setMacAddresses( mac_addresses, num_mac_addresses );
         }
     else {
        num_mac_addresses = 0;
     }

         if (buf.GetOffset() < length)
    {
            enc_version = buf.ReadUSHORT();
        TWGRas.debug(64L,
     "ProcessPingAck from " + addr.getAddressName() + ".enc_version=" + enc_version);
     } else {
        TWGRas.debug(64L,
     "ProcessPingAck from " + addr.getAddressName() + " does not have enc_version.");

     }


         snid.SetAttribs(attribs);
         snid.SetUniqueID(uid);
         snid.SetMACAddress(mac_addr);
         snid.setUUID(uuid);
         snid.setEnclosureID(enc_id);
         snid.setOEMID(oem_id);
         snid.setTimeZone(timezone * 15);

         snid.setStartTime(start_time);
         snid.setArchType(arch_type);

         snid.setNumMacAddresses(num_mac_addresses);
         snid.setEncryptVersion(enc_version);

         // Acks with a transfer ID of 32768 or more go to the net manager service node and do not
         // touch the node table.
         if (xfer_id >= 32768)
         {
             ((TWGNetMgrServiceNode)TWGNetMgrServiceNode.my_svcnode).
                         ProcessPingAck(xfer_id, addr, snid);
             return;
         }

         // Finds the node by address and ID, moving it to this address if the ID is known
         // elsewhere.
         SystemNode sn = ProcessDynamicAddress(addr, uid, uuid);

         if (sn == null)
         {
             // A failure reading the feature flags leaves the flag unset, so the ack is ignored.
             boolean do_unknown = false;
       try {
             if ( (ServiceNode.GetFeatureFlags() & FEATURE_FLAGS_ADDUNKNOWNAGENTS)
                 != 0)
             {
                 do_unknown = true;
             }
             } catch (ServiceNodeException snx) {
     }

       // An unknown sender gets a discovery request only for a boot ping and with the flag set;
       // its ack then adds the node.
       if ((pingtype == TWGDatagram.PING_XATTR_PING_BOOT) && do_unknown)
             {
                 try
                 {
                     TWGDatagram.SendDiscoveryRequest(addr);
                     if (TWGRas.isTraceNETIPC)
                         TWGRas.debug(64L,
                      "sent discovery request (due to unsolicited ping ack) to " + addr);
                 }
                 catch (IOException iox)
                 {
                     TWGRas.error(64L,
                      "Error sending discovery request to unknown node at " + addr);
                 }
             }
             else
             {
                 if (TWGRas.isTraceNETIPC)
                     TWGRas.debug(64L,
                         "ignoring ping ack from unknown node, UID=" + uid +
                         ", addr=" + addr.toString() +
                         " hashcode="+addr.toString().hashCode());
             }
         }
         else
         {
             // Any ack ends the current cycle: retries go back to the online count and the end
             // time is now, so the next ping waits a full interval.
             sn.dynamic_ping_tested = true;
             sn.pingRetriesLeft = NUM_ONLINE_PING_RETRIES;
             sn.lastPingEndTime = System.currentTimeMillis();

            if (!(sn.snid.Name().equals( NO_SYS_NAME ))) {

     /* already named */
                 boolean isOnline = !((pingtype == TWGDatagram.PING_XATTR_PING_SUSPEND) ||
                 (pingtype == TWGDatagram.PING_XATTR_PING_SHUTDOWN));

                  // Suspend and shutdown pings report offline; other ping types report online. The
                  // result is set on the parsed data and copied into the node by UpdateNode below.
                  snid.SetStatus(snid.Status() & ~2);
                  if (isOnline)
                  {
                      snid.SetStatus(snid.Status() | 1);
                  }
                  else
                  {
                    snid.SetStatus(snid.Status() & ~1);
                  }

                  TWGRas.debugH(64L, "ProcessPingAck.set status " + snid.Status());

            boolean sendKey = false;
                if(TWGSecMgrServiceNode.isEncryptionEnabled()){

                  // A boot ping from an encrypting system drops the stored key status so the key
                  // is sent again; otherwise DHInfoStateChange decides.
                  if(pingtype == TWGDatagram.PING_XATTR_PING_BOOT && snid.isEncryptionEnabled()){
                      /* boot ping.   resend key.*/
                      TWGRas.debugH(64L,
                          "SystemNode.processPingAck:  resending key on a boot ping." );
                      SymmetricKeyStatus.getInstance().removeUID(snid.UniqueID());
                      sendKey = true;
                    }else{
                      sendKey = DHInfoStateChange(sn.snid, snid);
                  }
                }

                  // Setting bit 8 on the parsed data lets UpdateNode record the key exchange, and
                  // DH sending starts for this node.
                  if( sendKey && TWGSecMgrServiceNode.isEncryptionEnabled()) {
              snid.SetStatus(snid.Status() | 8);
              TWGRas.debugH(64L, "SystemNode.processPingAck: set status=" + snid.Status());

                      sn.StartDHInfoProcessing();
                  }


                  // A shutdown ping from an encrypting system removes both the key status and the
                  // key.
                  if(pingtype == TWGDatagram.PING_XATTR_PING_SHUTDOWN && snid.isEncryptionEnabled()){
                      /* shutdown.   remove key */
                      TWGRas.debugH(64L,
                          "SystemNode.processPingAck:  remove key at shutdown for "+snid.ProtocolAddress());
                      SymmetricKeyStatus.getInstance().removeUID(snid.UniqueID());
                      SymmetricKeyManager.getInstance().removeKey(snid.UniqueID());
                    }


                  // UpdateNode runs after the key decisions so their status bits are included in
                  // the comparison.
                  if (sn.UpdateNode(snid, true))
                  {
                      sn.UpdateTimestamp();
                  }



                  // The manager check reads the stored node data after UpdateNode has copied the
                  // attributes.
                  boolean isMgr = sn.snid.isManager();

                  // Send a license check only to online managers.
                  if(isOnline && isMgr) {
                     try
                     {
                         TWGDatagram.SendLicenseCheck(addr, false, licenseKeyHashCodes.AccessValues());
                     }
                     catch (IOException iox)
                     {
                         TWGRas.debug(64L, "Error sending license check datagram.");
                     }
                  }

          } else
          {
            /* Not yet named */
            snid.SetStatus(2);
            // An unnamed node is sent a discovery request; its ack takes the name through
            // UpdateNode with isPingAck false, because a ping-ack update never replaces the name.
            try
            {
                TWGDatagram.SendDiscoveryRequest(addr);
                if (TWGRas.isTraceNETIPC)
                    TWGRas.debug(64L,
                      "sent discovery request (due to unnamed add) to " + addr);
            }
            catch (IOException iox)
            {
                TWGRas.error(64L,
                      "Error sending discovery request to unknown node at " + addr);
            }
            // The return value is not used, so this update does not bump the node's timestamp on
            // its own.
            sn.UpdateNode(snid, true);
          }
         }

         TWGRas.exit(64L, "ProcessPingAck exit");
    }


    /**
     * Returns true when DH information should be sent to the system, and removes key state when
     * the system no longer encrypts.
     */
    private static boolean DHInfoStateChange(SystemNodeItemData oldSNID, SystemNodeItemData newSNID){

        boolean sendKey = false;

        boolean areEncrypting = oldSNID.isEncryptionEnabled() || newSNID.isEncryptionEnabled();

        if( areEncrypting){

            // Both sides encrypting with a key already stored: send only when the stored data
            // still has attributes 0.
            if( oldSNID.isEncryptionEnabled() && newSNID.isEncryptionEnabled() && SymmetricKeyStatus.getInstance().contains(newSNID.UniqueID())){

                  if( oldSNID.Attribs() == 0 ){
                    if(TWGRas.isDebugEnabledH(64L))
                        TWGRas.debugH(64L, "SystemNode.EncryptionInfoStateChange: new system.");
                    sendKey=true;
                  }

            } else{
                // Encryption newly turned on: send.
                if( !oldSNID.isEncryptionEnabled()){

                    /* not encrypted to encrypted */
                    if(TWGRas.isDebugEnabledH(64L))
                        TWGRas.debugH(64L, "SystemNode.EncryptionInfoStateChange: state changed from not encrypted to encrypted.");
                    sendKey = true;

                } else if( !newSNID.isEncryptionEnabled()){
                    /* encrypted to not encrypted */
                    if(TWGRas.isDebugEnabledH(64L))
                        TWGRas.debugH(64L, "SystemNode.EncryptionInfoStateChange: state changed from encrypted to not encrypted.");

                    // Encryption turned off: the key status and key for the UID are removed and
                    // nothing is sent.
                    long plainTextUID = newSNID.UniqueID();
                    SymmetricKeyStatus.getInstance().removeUID(plainTextUID);
                    SymmetricKeyManager.getInstance().removeKey(plainTextUID);
                  } else{
                          /* without key, without dhinfo last sent. send it now */
                          if(TWGRas.isDebugEnabledH(64L))
                            TWGRas.debugH(64L, "SystemNode.EncryptionInfoStateChange: no state change, but key never sent.");
                          // Both sides encrypting but no key stored yet: send.
                          sendKey = true;
                  }
            }
        } else {/* not encrypted */
            // Neither side encrypts: leftover key state for the UID is removed.
            if(SymmetricKeyStatus.getInstance().contains(newSNID.UniqueID())){
                TWGRas.debug(64L,
                  "SystemNode.EncryptionInfoStateChange:not encrypted for "+newSNID.Name()+".SymmetricKeyStatus still contains it. Remove it from SymmetricKeyStatus.");
                SymmetricKeyStatus.getInstance().removeUID(newSNID.UniqueID());
                SymmetricKeyManager.getInstance().removeKey(newSNID.UniqueID());
            }
        }
        return sendKey;
    }

    public static void ProcessDiscoveryAck(byte[] b, int length,
                                           TWGNetAddress addr )
    {

        TWGRas.debugH(64L, "ProcessDiscoveryAck from " + addr.getAddressName());

        // Layout from offset 1: a skipped 4-byte word, nine skipped bytes, a zero-terminated ASCII
        // name, attributes, a skipped compressed Unicode string, the UID and the time zone; later
        // fields are optional, each read only while bytes remain.
        IntelByteBuffer buf = new IntelByteBuffer(b);
        buf.SetOffset(1);
        buf.ReadLONG();
        buf.ReadCHARArray(9);
        String name = buf.ReadASCIIZ();
        int attribs = buf.ReadLONG();
        buf.ReadCompUnicode();
        long uid = buf.ReadLong64();
        byte timezone = buf.ReadCHAR();
        byte oem_id = 0;
        byte enc_id = 2;
    byte arch_type = 0;
        byte uuid[] = NULL_UUID;
        int start_time = 0;
        byte def_mac_addr[] = NULL_MAC;
        byte num_mac_addresses = 0;
        int enc_version = 0;

        // The UUID is read only when all 16 bytes are present.
        if (buf.GetOffset() <= length - 16)
        {
	        uuid = buf.ReadCHARArray(16);
        }

        if (buf.GetOffset() < length)
        {
            enc_id = buf.ReadCHAR();
        }

        if (buf.GetOffset() < length)
        {
            oem_id = buf.ReadCHAR();
        }

        if (buf.GetOffset() < length) {
            arch_type = buf.ReadCHAR();
        }

        if (buf.GetOffset() < length) {
            start_time = buf.ReadLONG();
        }

        if (buf.GetOffset() < length) {
            def_mac_addr = buf.ReadCHARArray(6);
        }

        if (buf.GetOffset() < length)
        {
            num_mac_addresses = buf.ReadCHAR();
        }

        // Sized by the reported count before the bounds check; when the list does not fit, the
        // count becomes 0 and the array is passed unused.
        byte mac_addresses[][] = new byte[num_mac_addresses][6];

        if ((buf.GetOffset() + (num_mac_addresses*6)) <= length
             && num_mac_addresses > 0)
        {
            byte mac_cnt;

            for (mac_cnt = 0; mac_cnt < num_mac_addresses &&
                              buf.GetOffset() < length; mac_cnt++)
            {
                mac_addresses[mac_cnt] = buf.ReadCHARArray(6);
                 }
                 num_mac_addresses = mac_cnt;
            }
        else	{
            num_mac_addresses = 0;
        }

        if (buf.GetOffset() < length) {
            enc_version = buf.ReadUSHORT();

            TWGRas.debugH(64L,
                      "ProcessDiscoveryAck from " + addr.getAddressName() + ". enc_version="+ enc_version);
        }else{
            TWGRas.debugH(64L,
                      "ProcessDiscoveryAck from " + addr.getAddressName() + " doesn't have enc_version.");
        }



        SystemNodeItemData snid = new SystemNodeItemData();
        snid.SetAttribs(attribs);
        snid.SetName(name);
        snid.SetUniqueID(uid);
        snid.SetMACAddress(def_mac_addr);
        snid.setUUID(uuid);
        snid.setEnclosureID(enc_id);
        snid.setOEMID(oem_id);
    snid.SetProtocolName(addr.getProtocolName());
    snid.SetProtocolAddress(addr.getAddressName());
        snid.setTimeZone(timezone * 15);

        // A discovery ack always marks the system online.
        snid.SetStatus(snid.Status() & ~2);
        snid.SetStatus(snid.Status() | 1);
        snid.setArchType(arch_type);
        snid.setStartTime(start_time);
        snid.setNumMacAddresses(num_mac_addresses);
        snid.setMacAddresses( mac_addresses, num_mac_addresses );
        snid.setEncryptVersion(enc_version);
        // Moves an existing node to this address when its ID is known, or returns null when the
        // address belongs to a different system.
        SystemNode sn = ProcessDynamicAddress(addr, uid, uuid);

        if (sn == null)
        {
            try
            {
                // A new system is registered, stamped so the next update reports it, and pinged
                // right away.
                sn = new SystemNode(snid);
                sn.UpdateTimestamp();
                sn.PingAddress();
            }
            catch (TWGNetAddressException ne)
            {
                TWGRas.error(64L,
                   "Exception processing discovery ack: " + ne);
            }
        }
        else
        {
            // An existing node only takes fields that differ, and the name only when it still has
            // the placeholder.
            if (sn.UpdateNode(snid, false))
            {
                sn.UpdateTimestamp();
            }
        }
    }

    public static SystemNode ProcessDynamicAddress(TWGNetAddress addr,
                                     long uid, byte[] uuid)
    {

        // Decides which node, if any, this address and ID pair belongs to.
        SystemNode sn_by_addr = FindByAddress(addr);

        // With no UID and a zero reduced UUID only the address can identify the node.
        if (uid == 0L && uuidtolong(uuid) == 0L)
        {
            return sn_by_addr;
        }

        SystemNode sn = FindByID(uid, uuid);

        // Address and ID point to the same node: nothing moves.
        if (sn_by_addr != null && sn != null && sn_by_addr.equals(sn))
        {
            return sn;
        }

        // The ID is known at another address: the node holding this address is moved off it and
        // the ID's node takes it. Example: node X at A with UID 7 acks from B where node Y sits; Y
        // gets a "$UID:" address and X moves to B.
        if (sn != null)
        {
            if (sn_by_addr != null)
            {
                sn_by_addr.SetUnknownAddress();
            }

            sn.SetAddress(addr);
            return sn;
        }

        if (sn_by_addr != null)
        {
            // A node at this address without any ping ID is taken to be the sender.
            if (sn_by_addr.GetPingID() == 0L)
            {
                return sn_by_addr;
            }

            // The node at this address has a different ID, so it is moved off and null makes the
            // caller treat the sender as new.
            sn_by_addr.SetUnknownAddress();
        }

        return null;
    }


    public static void ProcessPings()
    {
        long currentTime = System.currentTimeMillis();

        // Dynamic UID broadcasts run on their own spacing and can be turned off with the disabled
        // sentinel.
        if ( (dynamicPingProcessingInterval != PING_INTERVAL_DISABLED) &&
                   ((currentTime - lastDynamicPingTime) >=
                             dynamicPingProcessingInterval)               )
        {
            lastDynamicPingTime = currentTime;
            ProcessDynamicPings(currentTime);
        }

        // A disabled domain default stops per-node pings, but dynamic broadcasts above still run.
        if (defPingInterval == PING_INTERVAL_DISABLED)
        {
           return;
        }

        // Resumes the shared cursor, starting a new pass over the tags when it is used up.
        if ( (pingNodesEnum == null) ||
             (pingNodesEnum.hasMoreElements() == false) )
        {
            pingNodesEnum = nodeTags.GetObjects();
        }

        int pingsSent = 0;

        // Stops after maxPingsPerInterval pings; the cursor keeps its place for the next timer
        // tick.
        while ((pingNodesEnum.hasMoreElements()) &&
               (pingsSent < maxPingsPerInterval))
        {
            SystemNode sn = (SystemNode) pingNodesEnum.nextElement();

            // Nodes with their own disabled interval are skipped; only calls that actually sent a
            // ping count toward the cap.
            if ((sn.snid.PresCheckInterval() != PING_INTERVAL_DISABLED) &&
               sn.PingAddressIfNeeded(currentTime))
            {
                pingsSent++;
            }
        }
    }


    public static void ProcessDynamicPings(long currentTime)
    {
        // The ID list is created once and grows across protocols, so each protocol's broadcast
        // also carries the IDs gathered on earlier protocols.
        Vector uids = new Vector();

        Enumeration protocols = net.getProtocols();

        while (protocols.hasMoreElements())
        {
            TWGIPCTransportProtocol protocol =
                                    (TWGIPCTransportProtocol) protocols.nextElement();

            // Only addresses the protocol reports that map to a known node are considered.
            Enumeration addresses = protocol.getAddresses();
            while (addresses.hasMoreElements())
            {
                TWGNetAddress address = (TWGNetAddress) addresses.nextElement();
                SystemNode sn = FindByAddress(address);

                if (sn == null)
                {
                    continue;
                }

                long ping_id = sn.GetPingID();

                // Online nodes are skipped once tested, when their interval is disabled, or when
                // they have no ping ID; offline nodes are added on every pass.
                if (sn.snid.IsOnline() && (sn.dynamic_ping_tested ||
                        (sn.snid.PresCheckInterval() == PING_INTERVAL_DISABLED) ||
                        (ping_id == 0L)) )
                {
                    continue;
                }

                uids.addElement(new Long(ping_id));
                // Only online nodes are marked tested, so offline nodes stay in every broadcast
                // until an ack marks them.
                if (sn.snid.IsOnline()) {
                sn.dynamic_ping_tested = true;
                }
            }

            // Nothing is broadcast on a protocol while the list is still empty.
            if (uids.size() > 0)
            {
                if (TWGRas.isTraceNETIPC)
                    TWGRas.debugH(64L,
                            "Broadcasting ping by UID on " + protocol.getName());

                try {
                    TWGDatagram.BroadcastPingByUID(protocol.getDatagramSocket(), uids);
                }  catch (IOException iox) {
                    TWGRas.error(64L,
                    "Broadcast ping by UID failed on " +
                    protocol.getName());
                }
            }
        }
    }



    /*
    * Sends the postponed update replies that now have updates, and
    * gives SvcMgr the managers that are online now.
    */

  private static synchronized void ProcessPostponedUpdateReplies()
  {

    // Each waiting command is taken out first; GetUpdates puts it back if there is still nothing
    // new for it.
    Enumeration ue = update_replies.keys();

    while (ue.hasMoreElements())
    {
        String key = (String) ue.nextElement();
        Command cmd = (Command) update_replies.remove(key);

        // A true result means output was attached and the command can be answered now.
        if ( GetUpdates(cmd) ) {

                try
                {
                    TWGNetMgrServiceNode.my_svcnode.SendPostponedReply(cmd);
                    if (TWGRas.isTraceNETIPC)
                        TWGRas.debugH(64L,
                          "SystemNode sent postponed reply to " + key);

        }
                catch (ServiceNodeException sne)
                {
            TWGRas.error(64L,
              "SystemNode exception on SendPostponedReply: " + sne);
                }
            }
    }
    // Called on every pass, whether or not any reply was sent.
    TWGNetMgrServiceNode.SystemsChanged();
  }



    /*
   * Restores the system node records sent by the engine and
   * starts ping processing.
   */
    public static void ProcessSetInitSNIDRecords(Command cmd)
    {
        int off;

        if (TWGRas.isTraceNETIPC)
            TWGRas.debugH(64L,
                         "SystemNode.ProcessSetInitSNIDRecords called");

        // Without parm 0 nothing is restored and pinging is not started.
        if (cmd.NumInputParms() < 1)
        {
           TWGRas.error(64L,
                       "Failed to restore SystemNodeItemData from engine");
            return;
        }

        // Parm 0 holds the record count at offset 0 and the default presence interval at offset 4;
        // parm i holds a tag at offset 0 and the item data from offset 4.
        int num_tags = IntelByteBuffer.ReadLONG(cmd.InputParm(0), 0);

        defPingInterval = IntelByteBuffer.ReadLONG(cmd.InputParm(0), 4);
        twg_dnid.SetDefPresenceCheckInterval(defPingInterval);

        if (TWGRas.isTraceNETIPC)
            TWGRas.debug(64L,
                         "Restored ping interval " + defPingInterval);

        if (num_tags > 0)
        {
            // Output is the count followed by one status word per record. Example: 3 records give
            // a 16-byte buffer.
            byte[] buf = new byte[4 * (num_tags + 1)];
            off = IntelByteBuffer.WriteLONG(buf, num_tags, 0);

            for (int i = 1; i <= num_tags; i++)
            {
                byte[] oparm =  cmd.InputParm(i);
                int tag = IntelByteBuffer.ReadLONG(oparm, 0);

                try
                {
                    // The stored tag is reused so the engine's tags stay valid; a node whose
                    // address is already known is not added yet still reports 0.
                    SystemNodeItemData snid = new SystemNodeItemData(oparm, 4, true);
                    new SystemNode(snid, tag);
                    // 0 reports a restored record, 1 a record whose address could not be resolved.
                    off = IntelByteBuffer.WriteLONG(buf, 0, off);
                }
                catch (TWGNetAddressException e)
                {
                    off = IntelByteBuffer.WriteLONG(buf, 1, off);
                    TWGRas.error(64L,
                    "Exception restoring system node: " + e);
                }
            }

            cmd.AttachOutputParm(buf);
        }

        if (TWGRas.isTraceNETIPC)
            TWGRas.debug(64L,
                         "SystemNode restored SNID records from engine");

        // Pinging starts only after the table is filled, and starts at most once.
        StartPingProcessing();

        /*
       * Reply to the update commands that were postponed until the
       * system node list was restored.
     */
        ProcessPostponedUpdateReplies();
    }



    /*
    * Attaches the records changed since the caller's timestamp, or
    * postpones the reply when nothing has changed.
    */
    public static boolean GetUpdates(Command cmd)
    {
        // Input parm 0 is timestamp and protocol elements flag.
        byte[] inp0 = cmd.InputParm(0);

        int cap_flags = 0;
        // Parm 0 holds the caller's last timestamp and, when 8 bytes or longer, capability flags;
        // flag bit 1 asks for Unicode records.
        int prev_timestamp = IntelByteBuffer.ReadLONG(inp0, 0);
        if ( inp0.length >= 8 ) {
            cap_flags = IntelByteBuffer.ReadLONG(inp0, 4);
    }

        boolean use_unicode = false;
        if ((cap_flags & 1) != 0)
            use_unicode = true;


        // Nothing has changed since the caller's timestamp: the reply is held and sent by
        // ProcessPostponedUpdateReplies after the next change.
        if (prev_timestamp == global_timestamp)
        {
            cmd.PostponeReply();
            AddPostponedUpdate(cmd);
            return(false);
        }

        // The first output parm gives the caller its new timestamp and, for Unicode callers, a
        // format word.
        byte[] parm0 =  new byte[8];
        IntelByteBuffer.WriteLONG(parm0, global_timestamp, 0);
        if (use_unicode) {
            IntelByteBuffer.WriteLONG(parm0, 3, 4);
    }
        cmd.AttachOutputParm(parm0);

        // Differences rather than direct comparisons decide what is newer, so the checks stay
        // correct when the int counter wraps past its maximum.
        if ( (twg_domain_timestamp - prev_timestamp) > 0)
        {
            int len = twg_dnid.GetDNIDLength(use_unicode);
            byte[] buf = new byte[len + 8];
            IntelByteBuffer.WriteLONG(buf, UPDATE_REC_DOMAIN, 0);
            IntelByteBuffer.WriteLONG(buf, 1, 4);
            twg_dnid.WriteDNID(buf, 8, use_unicode);

            cmd.AttachOutputParm(buf);
        }

        int[] tags = GetAllTags();
        int num_tags = tags.length;

        // After any removal the full current tag list is sent, letting the caller drop tags
        // missing from it.
        if ((DeleteTimestamp() - prev_timestamp) > 0)
        {
            byte[] buf = new byte[(num_tags + 1) * 4];
            IntelByteBuffer.WriteLONG(buf, UPDATE_REC_SYSTEM_TAGS, 0);
            IntelByteBuffer.WriteLONGArray(buf, tags, 4);
            cmd.AttachOutputParm(buf);
        }

        for (int i = 0; i < num_tags; i++)
        {
            SystemNode sn = FindByTag(tags[i]);

            // One system record per node stamped after the caller's timestamp; each record is the
            // type word, the tag and the item data.
            if ((sn != null) && (sn.Timestamp() - prev_timestamp) > 0)
            {

                // Nodes still carrying the placeholder name are left out until discovery names
                // them.
                if (!(sn.snid.Name().equals( NO_SYS_NAME )))
                {
              if (TWGRas.isTraceNETIPC)
                        TWGRas.debugH(64L,
                            "Adding SNID record for " + sn.snid.Name() + " at address " +
                                    sn.Address() + " tag " + sn.tag_num + " status " +
                                    sn.snid.Status());

                    int len = sn.snid.GetSNIDLength(use_unicode);
                    byte[] buf = new byte[len + 8];
                    IntelByteBuffer.WriteLONG(buf, UPDATE_REC_SYSTEM, 0);
                    IntelByteBuffer.WriteLONG(buf, sn.tag_num, 4);
                    sn.snid.WriteSNID(buf, 8, use_unicode);

                    cmd.AttachOutputParm(buf);

                    // Once a record showing keys ready has been attached, bit 4 is cleared; that
                    // bumps the node's timestamp so the cleared state goes out in a later update.
                    if (sn.snid.AreKeysReady()) {
              sn.SetKeyStatus(false);
          }
                }
            }
        }

    // The whole conflict table is sent when any conflict was recorded after the caller's
    // timestamp.
    if (lastLicenseConflict - prev_timestamp > 0) {
        cmd.AttachOutputParm(getLicenseConflictRecord());
    }

        cmd.SetReturnCode(0L);
        return(true);
    }


    public static void AddPostponedUpdate(Command cmd)
    {
        // Keyed by destination, so a second waiting command from the same caller replaces the
        // first.
        update_replies.put(cmd.DestinationAddress(), cmd);
    }

    /*
       * SetKeyStatus
       *
       * update agent's status flag for encryption key ready
       * keyReady is whether the encryption key is ready.
       *
      */

      public void SetKeyStatus( boolean keyReady ){

          // Bit 4 follows keyReady; both branches mark the node changed so the state reaches the
          // engine.
          if( keyReady ){

              snid.SetStatus(snid.Status() | 4);
              UpdateTimestamp();
          } else {

              snid.SetStatus(snid.Status() & ~4);
              UpdateTimestamp();
          }
       }


      public void SetKeyExchange(boolean keyExchange){
          // Sets or clears bit 8 without touching the timestamp, so the change is only reported
          // with the node's next timestamped update.
          if (keyExchange) {
              snid.SetStatus(snid.Status() | 8);
          } else {
              snid.SetStatus(snid.Status() & ~8);
          }
          if (TWGRas.isTraceNETIPC) {
              TWGRas.debugH(64L, "SystemNode.SetKeyExchange: " + "keyExchange=" + keyExchange + ".set to " + snid.KeysExchange());
          }
      }



    /**
     * Repeating timer for all periodic pinging; StartPingProcessing queues the first one.
     */
    static class PingEvent implements QueueElement {

        public void process(int qtype)
        {
            ProcessPings();
            // Requeues itself after each pass, so passes are spaced by the processing interval
            // plus the time the pass took.
            queueTimer.enqueue(this, pingProcessingInterval, false);
        }
    }


  /*
   * This is when we are sending out dh information timer.
   */
  class DHInfoEvent implements QueueElement {

          /**
           * Node whose DH information this event resends; only the public constructor sets it.
           */
          SystemNode sn = null;
          /**
           * True from creation until a run decides no more sends are needed; StartDHInfoProcessing
           * reads it to avoid a second event for the node.
           */
          boolean pending = true;

          private DHInfoEvent(){}

      public DHInfoEvent(SystemNode sn)
      {
              this.sn = sn;
      }

      /**
       * Each run sends at most once and requeues itself while ProcessDHInfo asks for a retry.
       */
      public void process(int qtype)
      {
        if( sn == null ) {
          TWGRas.error( 64L, "SystemNode: DHInfoEvent.process:  system node is null; it should not be." );

                  return;
              }
              boolean dhRetry = sn.ProcessDHInfo();
              if( dhRetry ) {

                  queueTimer.enqueue( this, dhProcessingInterval , false );
                  TWGRas.debugH(64L, "SystemNode.DHInfoEvent: queued up");
            } else {
                          pending = false;
              }
      }

      public boolean isPending(){

                  return pending;
              }

      /**
       * Lets other code mark the event pending or finished.
       */
      protected synchronized void setDHPending(boolean setPending){

                  pending = setPending;
          }

  }

      private void StartDHInfoProcessing(){

          // Only one DH event per node runs at a time; a finished or missing event is replaced.
          if(dhEvent == null || !dhEvent.isPending()){

                  TWGRas.debugH(64L, "SystemNode.StartEncryptionInfoProcessing");

                  // Reset the retries every time.
              dhRetriesLeft = DH_RETRIES;

                  // The first send happens as soon as the timer runs the event.
                  dhEvent = new DHInfoEvent(this);
                  queueTimer.enqueue(dhEvent, 0L, false);
          }
      }

      private boolean ProcessDHInfo(){
      boolean dhRetry = false;
      // Nothing is sent while encryption is off, which also ends the event.
      if(TWGSecMgrServiceNode.isEncryptionEnabled()){
            // Sends while no key is stored for the UID and retries remain. From 3, sends happen at
            // 0, 180 and 360 seconds and the fourth run stops; a stored key stops it earlier.
            if(!SymmetricKeyStatus.getInstance().contains(snid.UniqueID()) && dhRetriesLeft-- > 0) {
                try {
                        TWGDatagram.SendDHInfo(address);
                    if(TWGRas.isDebugEnabledH(64L))
                        TWGRas.debugH(64L,
                              "SystemNode.ProcessDHInfo: sending DH information to address "+address+".  Retries left = "+dhRetriesLeft );
                } catch (IOException iox) {
                    TWGRas.error(64L,
                      "SystemNode.ProcessDHInfo: error sending DH information to address "+address, iox);
                }
                // A failed send still counts as an attempt and keeps the event going.
                dhRetry=true;
            }
    }
    return dhRetry;
      }

}
