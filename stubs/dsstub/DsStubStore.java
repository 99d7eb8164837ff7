// Stand-in for the older program's back end (DS sync service, market-area service, heartbeat
// service): the records those servers keep. Seeded from a plain XML file (stubs/dsstub/seed.xml);
// the requests of DsStubServer and the add/issue methods below change them, and every answer is
// built from them.
package dsstub;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.File;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.parsers.DocumentBuilderFactory;

public class DsStubStore
{
    /** Field names of a committed keybox snapshot, in the order of CKSKeyboxSnapshot uploads and downloads. */
    static final String[] SNAPSHOT_FIELDS = {
        "kbserno", "KeyboxListCode", "progdate", "ReadDate", "shackle", "timed_access_on",
        "timedaccessdays1", "starttime1", "endtime1", "timedaccessdays2", "starttime2", "endtime2",
        "timedaccessdays3", "starttime3", "endtime3", "timedaccessdays4", "starttime4", "endtime4",
        "cbson", "cbs", "SnapshotDigest", "Advance", "GraceEnabled", "OwningKeySerial",
        "CheckOwnerForProgramming", "CheckOwnerForRead", "CheckOwnerForReleaseShackle", "AskForFeedback",
        "AskForSource", "BatteryCapacity", "BatteryCapacityDate", "ClientName", "OccupantName",
        "ListingDate", "MlsName", "ListingAddress", "BcAgentName", "BcOfficeName", "BcAddress", "BcCity",
        "BcState", "BcPhone", "BcFax", "BcEmail", "AgentMemo", "BuyerMemo" };

    /** One key (one agent's phone), identified by serial number and primary system code. */
    public static class Key
    {
        public long serial;
        public int systemCode;
        public int pod = 1;
        public String pin = "";
        public String agentId = "";
        public String name = "";
        public String phone = "";
        public char serviceLevel = 'I';
        public boolean daylightSavings;
        public int daylightSavingsOffset;
        public int extraShowings;
        public boolean registrationRequired;
        public boolean registered = true;
        public boolean secureKey;
        public long sequenceCounter;
        public boolean cbsRequired;
        public int maxListings = 500;
        public final Set<Integer> areas = new LinkedHashSet<>();
        public final Set<Integer> statuses = new LinkedHashSet<>();
        public final Set<Integer> classes = new LinkedHashSet<>();
        public int minPrice = 0;
        public int maxPrice = 99999999;
        /** Heartbeat answer: logging level (-1 = leave), minutes to the next check, one-shot command bits. */
        public int logLevel = -1;
        public int heartbeatMinutes = 60;
        public int statusFlags;
        public final List<String> syncMessages = new ArrayList<>();
        public final List<Long> oneTimePasswords = new ArrayList<>();
        public String appVersion = "";
        public long keyboxAssignmentDate;
        /** An authorization code was issued and not used yet: the next AuthorizeClient gives the first challenge. */
        public boolean authorizationPending;
        byte[] syncCode;
        byte[] kPinCode;
        long syncCodeLocation;
        long kPinCodeLocation;
        long lastAcknowledged;
        long rosterSentAt = -1;
        long listingSentAt = -1;
        final Map<String, String> uploads = new LinkedHashMap<>();
    }

    public static class SystemCode
    {
        public int code;
        public byte[] key = new byte[16];
        public int keyNumber;
    }

    public static class Keybox
    {
        public long serial;
        /** The key that owns it and the settings it holds, named as in SNAPSHOT_FIELDS. */
        public final Map<String, String> settings = new LinkedHashMap<>();
        public boolean showingsOnWeb = true;
        public boolean showingsOnHandheld = true;

        public long owner() { return parseLong(settings.get("OwningKeySerial"), 0); }
    }

    public static class Agent
    {
        public String agentId, userName, phone, officeName, officePhone, email;
        long modified;

        String record()
        {
            return String.join("^", userName, phone, agentId, officeName, officePhone, email);
        }
    }

    public static class Field
    {
        public String name;
        public int type;
        public int searchType;
        public int length;
        public int comparisonType;
        public String[] enums = new String[0];
    }

    public static class Listing
    {
        /** Values by field name; enumeration fields hold the text, which goes out as its index. */
        public final Map<String, String> values = new LinkedHashMap<>();
        long modified;
    }

    public static class Message
    {
        public long keySerial;
        public String who, subject, text;
        public long created;
    }

    /** A keybox opened by a key: uploaded by UploadTracking or a heartbeat, seen as a showing by the box's owner. */
    public static class Tracking
    {
        public long keySerial, keyboxSerial;
        public int action;
        public long time;
    }

    public static class Feedback
    {
        public long keyboxSerial, time, fromKey;
        public String interest = "", price = "", recPrice = "", contact = "", notes = "", source = "";
    }

    public static class Removed
    {
        final String record;
        final long time;

        Removed(String record, long time)
        {
            this.record = record;
            this.time = time;
        }
    }

    public final Map<Long, Key> keys = new LinkedHashMap<>();
    public final Map<Integer, SystemCode> systemCodes = new LinkedHashMap<>();
    public final Map<Long, Keybox> keyboxes = new LinkedHashMap<>();
    public final Map<String, Agent> agents = new LinkedHashMap<>();
    public final List<Removed> removedAgents = new ArrayList<>();
    public final List<Field> fields = new ArrayList<>();
    public final Map<String, Listing> listings = new LinkedHashMap<>();
    public final List<Removed> removedListings = new ArrayList<>();
    public final List<Message> messages = new ArrayList<>();
    public final List<Tracking> trackings = new ArrayList<>();
    public final List<Feedback> feedback = new ArrayList<>();
    /** Files offered through CheckVersions/GetFile to keys whose reported app version differs. */
    public final Map<String, byte[]> files = new LinkedHashMap<>();
    public final Map<String, String> fileVersions = new LinkedHashMap<>();
    private final SecureRandom random = new SecureRandom();

    //=========================================
    //              Seed
    //=========================================

    public static DsStubStore fromFile(String path) throws Exception
    {
        DsStubStore store = new DsStubStore();
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        Element root = factory.newDocumentBuilder().parse(new File(path)).getDocumentElement();
        long now = System.currentTimeMillis();
        for (Element e : children(root, "system"))
        {
            SystemCode s = new SystemCode();
            s.code = Integer.parseInt(e.getAttribute("code"));
            s.key = hexToBytes(e.getAttribute("key"));
            s.keyNumber = Integer.parseInt(e.getAttribute("keyNumber"));
            store.systemCodes.put(s.code, s);
        }
        for (Element e : children(root, "key"))
        {
            Key k = store.addKey(Long.parseLong(e.getAttribute("serial")), Integer.parseInt(e.getAttribute("systemCode")),
                e.getAttribute("pin"), e.getAttribute("agentId"), e.getAttribute("name"), e.getAttribute("phone"));
            k.pod = (int)parseLong(e.getAttribute("pod"), 1);
            k.serviceLevel = e.getAttribute("serviceLevel").isEmpty() ? 'I' : e.getAttribute("serviceLevel").charAt(0);
            k.authorizationPending = "true".equals(e.getAttribute("authorizationPending"));
            k.maxListings = (int)parseLong(e.getAttribute("maxListings"), k.maxListings);
            k.statusFlags = (int)parseLong(e.getAttribute("statusFlags"), 0);
        }
        for (Element e : children(root, "keybox"))
        {
            Keybox box = store.addKeybox(Long.parseLong(e.getAttribute("serial")), Long.parseLong(e.getAttribute("owner")));
            for (String name : SNAPSHOT_FIELDS)
            {
                if (e.hasAttribute(name))
                {
                    box.settings.put(name, e.getAttribute(name));
                }
            }
        }
        for (Element e : children(root, "agent"))
        {
            store.addAgent(e.getAttribute("agentId"), e.getAttribute("userName"), e.getAttribute("phone"),
                e.getAttribute("officeName"), e.getAttribute("officePhone"), e.getAttribute("email"));
        }
        for (Element e : children(root, "field"))
        {
            Field f = new Field();
            f.name = e.getAttribute("name");
            f.type = Integer.parseInt(e.getAttribute("type"));
            f.searchType = (int)parseLong(e.getAttribute("searchType"), 0);
            f.length = (int)parseLong(e.getAttribute("length"), 20);
            f.comparisonType = (int)parseLong(e.getAttribute("comparisonType"), 0);
            f.enums = e.getAttribute("enums").isEmpty() ? new String[0] : e.getAttribute("enums").split(",");
            store.fields.add(f);
        }
        for (Element e : children(root, "listing"))
        {
            Map<String, String> values = new LinkedHashMap<>();
            for (Field f : store.fields)
            {
                values.put(f.name, e.getAttribute(f.name));
            }
            store.addListing(values);
        }
        for (Element e : children(root, "message"))
        {
            store.addMessage(Long.parseLong(e.getAttribute("key")), e.getAttribute("who"), e.getAttribute("subject"), e.getTextContent().trim());
        }
        for (Element e : children(root, "showing"))
        {
            long minutesAgo = parseLong(e.getAttribute("minutesAgo"), 60);
            store.addTracking(Long.parseLong(e.getAttribute("key")), Long.parseLong(e.getAttribute("keybox")), 0, now - minutesAgo * 60000L);
        }
        for (Element e : children(root, "feedback"))
        {
            Feedback f = new Feedback();
            f.keyboxSerial = Long.parseLong(e.getAttribute("keybox"));
            f.fromKey = Long.parseLong(e.getAttribute("key"));
            f.time = now - parseLong(e.getAttribute("minutesAgo"), 60) * 60000L;
            f.interest = e.getAttribute("interest");
            f.price = e.getAttribute("price");
            f.notes = e.getAttribute("notes");
            f.source = e.getAttribute("source");
            store.feedback.add(f);
        }
        return store;
    }

    //=========================================
    //              Records (also the API for tests)
    //=========================================

    public synchronized Key addKey(long serial, int systemCode, String pin, String agentId, String name, String phone)
    {
        Key k = new Key();
        k.serial = serial;
        k.systemCode = systemCode;
        k.pin = pin;
        k.agentId = agentId;
        k.name = name;
        k.phone = phone;
        keys.put(serial, k);
        return k;
    }

    public synchronized Key key(long serial)
    {
        return keys.get(serial);
    }

    public synchronized Keybox addKeybox(long serial, long owner)
    {
        Keybox box = new Keybox();
        box.serial = serial;
        for (String name : SNAPSHOT_FIELDS)
        {
            box.settings.put(name, "");
        }
        box.settings.put("kbserno", String.valueOf(serial));
        box.settings.put("OwningKeySerial", String.valueOf(owner));
        keyboxes.put(serial, box);
        Key k = keys.get(owner);
        if (k != null)
        {
            k.keyboxAssignmentDate = System.currentTimeMillis();
        }
        return box;
    }

    public synchronized void addAgent(String agentId, String userName, String phone, String officeName, String officePhone, String email)
    {
        Agent a = new Agent();
        a.agentId = agentId;
        a.userName = userName;
        a.phone = phone;
        a.officeName = officeName;
        a.officePhone = officePhone;
        a.email = email;
        a.modified = System.currentTimeMillis();
        Agent old = agents.put(agentId, a);
        if (old != null)
        {
            removedAgents.add(new Removed(old.record(), a.modified));
        }
    }

    public synchronized void removeAgent(String agentId)
    {
        Agent old = agents.remove(agentId);
        if (old != null)
        {
            removedAgents.add(new Removed(old.record(), System.currentTimeMillis()));
        }
    }

    /** Adds or replaces a listing; the id is the value of the third field header (Listing.ID_INDEX). */
    public synchronized void addListing(Map<String, String> values)
    {
        Listing l = new Listing();
        l.values.putAll(values);
        l.modified = System.currentTimeMillis();
        Listing old = listings.put(values.get(fields.get(2).name), l);
        if (old != null)
        {
            removedListings.add(new Removed(listingRecord(old), l.modified));
        }
    }

    public synchronized void removeListing(String listingId)
    {
        Listing old = listings.remove(listingId);
        if (old != null)
        {
            removedListings.add(new Removed(listingRecord(old), System.currentTimeMillis()));
        }
    }

    public synchronized Message addMessage(long keySerial, String who, String subject, String text)
    {
        Message m = new Message();
        m.keySerial = keySerial;
        m.who = who;
        m.subject = subject;
        m.text = text;
        m.created = System.currentTimeMillis();
        messages.add(m);
        return m;
    }

    public synchronized Tracking addTracking(long keySerial, long keyboxSerial, int action, long time)
    {
        Tracking t = new Tracking();
        t.keySerial = keySerial;
        t.keyboxSerial = keyboxSerial;
        t.action = action;
        t.time = time;
        trackings.add(t);
        return t;
    }

    /**
     * Issues a one-time authorization code for the key: the 30 digits that the app's
     * AuthorizationCode.parse reads back (pod, system code, serial, phone digits, registration
     * flag), encrypted AES-CFB4 with the zero key, checksum in the low 12 bits of the last word.
     */
    public synchronized String issueAuthorizationCode(long serial)
    {
        Key k = keys.get(serial);
        String digits = (k.phone.replaceAll("[^0-9]", "") + "0000000000").substring(0, 10);
        long dateCode = Long.parseLong(digits.substring(0, 4));
        long phoneCode = Long.parseLong(digits.substring(4, 10));
        long word0 = ((long)(k.pod - 1) << 23) | ((long)(k.systemCode & 0xFFFF) << 7) | ((serial >> 17) & 0x7F);
        long word1 = ((serial & 0x1FFFF) << 15) | (dateCode << 1) | (k.registrationRequired ? 1 : 0);
        long word2 = phoneCode << 12;
        byte[] plain = new byte[12];
        putUInt32(plain, 0, word0);
        putUInt32(plain, 4, word1);
        putUInt32(plain, 8, word2);
        byte[] cipher = encryptCfb4(plain);
        long[] words = { getUInt32(cipher, 0), getUInt32(cipher, 4), getUInt32(cipher, 8) & 0xFFFFF000L };
        long checksum = 0;
        for (long w : words)
        {
            checksum += (w / 1000000L) + (w % 1000000L) / 1000L + (w % 1000L);
        }
        words[2] |= checksum % 0x1000L;
        k.authorizationPending = true;
        return String.format("%010d%010d%010d", words[0], words[1], words[2]);
    }

    //=========================================
    //              Derived records
    //=========================================

    synchronized String listingRecord(Listing l)
    {
        List<String> values = new ArrayList<>();
        for (Field f : fields)
        {
            String v = l.values.getOrDefault(f.name, "");
            values.add((f.type == 2) ? String.valueOf(Math.max(0, Arrays.asList(f.enums).indexOf(v))) : v);
        }
        return String.join("^", values);
    }

    private int enumIndex(Listing l, int fieldIndex)
    {
        Field f = fields.get(fieldIndex);
        return Arrays.asList(f.enums).indexOf(l.values.getOrDefault(f.name, ""));
    }

    /** Listings inside the key's market area: selected areas (field 1), statuses (3), classes (5), price (4). */
    synchronized List<Listing> marketListings(Key k, Set<Integer> areas, Set<Integer> statuses, Set<Integer> classes, int minPrice, int maxPrice)
    {
        List<Listing> out = new ArrayList<>();
        for (Listing l : listings.values())
        {
            long price = parseLong(l.values.get(fields.get(4).name), 0);
            if ((areas.isEmpty() || areas.contains(enumIndex(l, 1)))
                && (statuses.isEmpty() || statuses.contains(enumIndex(l, 3)))
                && (classes.isEmpty() || classes.contains(enumIndex(l, 5)))
                && (price >= minPrice) && (price <= maxPrice))
            {
                out.add(l);
            }
        }
        return out;
    }

    /** Showings of the key: openings (action 0) of the keyboxes it owns by other keys, newest first. */
    synchronized List<Tracking> showingsFor(Key k)
    {
        List<Tracking> out = new ArrayList<>();
        for (Tracking t : trackings)
        {
            Keybox box = keyboxes.get(t.keyboxSerial);
            if ((t.action == 0) && (box != null) && (box.owner() == k.serial) && (t.keySerial != k.serial))
            {
                out.add(t);
            }
        }
        out.sort((a, b) -> Long.compare(b.time, a.time));
        return out;
    }

    synchronized List<Message> messagesFor(Key k)
    {
        List<Message> out = new ArrayList<>();
        for (Message m : messages)
        {
            if ((m.keySerial == k.serial) || (m.keySerial == 0))
            {
                out.add(m);
            }
        }
        return out;
    }

    /**
     * The KPin the key was given at its authorization, as its configuration cookie carries it and a keybox of its
     * system holds it: the KPin code's location (4 bytes), then the first 12 bytes of the code.
     */
    public synchronized byte[] kPin(Key k)
    {
        byte[] kPin = new byte[16];
        putUInt32(kPin, 0, k.kPinCodeLocation);
        if (k.kPinCode != null)
        {
            System.arraycopy(k.kPinCode, 0, kPin, 4, 12);
        }
        return kPin;
    }

    /** The binary cookies the key holds: KeyID (type 0), configuration (type 1), system code authentication (type 49). */
    synchronized List<byte[]> cookiesFor(Key k)
    {
        List<byte[]> out = new ArrayList<>();
        byte[] keyId = new byte[49];
        putHeader(keyId, 0, 0);
        putUInt32(keyId, 4, k.serial);
        putUInt32(keyId, 8, k.systemCode);
        byte[] contact = (k.name + " " + k.phone).getBytes();
        System.arraycopy(contact, 0, keyId, 12, Math.min(contact.length, 33));
        out.add(keyId);

        SystemCode system = systemCodes.get(k.systemCode);
        byte[] config = new byte[42];
        putHeader(config, 1, 1);
        System.arraycopy(pinBytes(k.pin), 0, config, 4, 4);
        byte[] kPin = kPin(k);
        System.arraycopy(system != null ? aesEncryptBlock(system.key, kPin) : kPin, 0, config, 8, 16);
        config[24] = (byte)(1 | (k.cbsRequired ? 2 : 0));
        long[] window = updateWindow();
        put3(config, 26, window[0]);
        put3(config, 29, window[1]);
        out.add(config);

        int number = 2;
        for (SystemCode s : systemCodes.values())
        {
            if (s.code != k.systemCode)
            {
                continue;
            }
            byte[] auth = new byte[43];
            putHeader(auth, 49, number++);
            putUInt32(auth, 4, s.code);
            auth[8] = (byte)(k.cbsRequired ? 2 : 0);
            put3(auth, 9, window[0]);
            put3(auth, 12, window[1]);
            System.arraycopy(s.key, 0, auth, 15, 16);
            auth[31] = (byte)(s.keyNumber >> 8);
            auth[32] = (byte)s.keyNumber;
            out.add(auth);
        }
        return out;
    }

    /** The key is updated from the start of today to the end of the next day's auto-sync window (05:00), in 15-minute slots since 2000. */
    static long[] updateWindow()
    {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        long start = c.getTimeInMillis();
        c.add(Calendar.DATE, 1);
        c.set(Calendar.HOUR_OF_DAY, 5);
        Calendar y2k = Calendar.getInstance();
        y2k.clear();
        y2k.set(2000, Calendar.JANUARY, 1);
        long base = y2k.getTimeInMillis();
        return new long[] { (start - base) / 900000L, (c.getTimeInMillis() - base) / 900000L };
    }

    //=========================================
    //              Helpers
    //=========================================

    byte[] randomBytes(int n)
    {
        byte[] b = new byte[n];
        random.nextBytes(b);
        return b;
    }

    private static byte[] pinBytes(String pin)
    {
        byte[] b = new byte[4];
        for (int i = 0; i < Math.min(4, pin.length()); i++)
        {
            b[i] = (byte)pin.charAt(i);
        }
        return b;
    }

    private static void putHeader(byte[] b, int type, int number)
    {
        b[0] = (byte)(number >> 8);
        b[1] = (byte)number;
        b[2] = (byte)type;
        b[3] = (byte)b.length;
    }

    private static void put3(byte[] b, int at, long v)
    {
        b[at] = (byte)(v >> 16);
        b[at + 1] = (byte)(v >> 8);
        b[at + 2] = (byte)v;
    }

    static void putUInt32(byte[] b, int at, long v)
    {
        b[at] = (byte)(v >> 24);
        b[at + 1] = (byte)(v >> 16);
        b[at + 2] = (byte)(v >> 8);
        b[at + 3] = (byte)v;
    }

    static long getUInt32(byte[] b, int at)
    {
        return ((b[at] & 0xFFL) << 24) | ((b[at + 1] & 0xFFL) << 16) | ((b[at + 2] & 0xFFL) << 8) | (b[at + 3] & 0xFFL);
    }

    static byte[] aesEncryptBlock(byte[] key, byte[] block)
    {
        try
        {
            Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
            return cipher.doFinal(block);
        }
        catch (Exception ex)
        {
            throw new IllegalStateException(ex);
        }
    }

    /** AES-128 CFB with 4-bit feedback, zero key and IV, over the nibbles of plain (high nibble first). */
    private static byte[] encryptCfb4(byte[] plain)
    {
        byte[] key = new byte[16];
        byte[] iv = new byte[16];
        byte[] out = new byte[plain.length];
        for (int n = 0; n < plain.length * 2; n++)
        {
            byte[] block = aesEncryptBlock(key, iv);
            int stream = (block[0] >> 4) & 0xF;
            // As in the app's CryptoTools: the next register is the encrypted block shifted by a
            // nibble, except that byte 0 keeps its high nibble (the app replaces block[0] by its
            // sign-extended high nibble before shifting).
            for (int i = 0; i < 15; i++)
            {
                iv[i] = (byte)(((((i == 0) ? block[0] >> 4 : block[i]) & 0xFF) << 4) | ((block[i + 1] & 0xFF) >> 4));
            }
            int p = (n % 2 == 0) ? (plain[n / 2] >> 4) & 0xF : plain[n / 2] & 0xF;
            int c = p ^ stream;
            iv[15] = (byte)((block[15] << 4) | c);
            out[n / 2] |= (byte)((n % 2 == 0) ? c << 4 : c);
        }
        return out;
    }

    static byte[] hexToBytes(String hex)
    {
        byte[] b = new byte[hex.length() / 2];
        for (int i = 0; i < b.length; i++)
        {
            b[i] = (byte)Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
        }
        return b;
    }

    static String toHex(byte[] b, int length)
    {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < length; i++)
        {
            sb.append(String.format("%02X", b[i] & 0xFF));
        }
        return sb.toString();
    }

    static long parseLong(String s, long otherwise)
    {
        try
        {
            return Long.parseLong(s.trim());
        }
        catch (Exception ex)
        {
            return otherwise;
        }
    }

    static List<Element> children(Element parent, String localName)
    {
        List<Element> out = new ArrayList<>();
        if (parent == null)
        {
            return out;
        }
        NodeList list = parent.getChildNodes();
        for (int i = 0; i < list.getLength(); i++)
        {
            Node n = list.item(i);
            if ((n instanceof Element) && ((localName == null) || localName.equals(localName(n))))
            {
                out.add((Element)n);
            }
        }
        return out;
    }

    static String localName(Node n)
    {
        return (n.getLocalName() != null) ? n.getLocalName() : n.getNodeName();
    }

    static Element child(Element parent, String localName)
    {
        List<Element> list = children(parent, localName);
        return list.isEmpty() ? null : list.get(0);
    }

    static String text(Element parent, String localName)
    {
        Element e = child(parent, localName);
        return (e == null) ? "" : e.getTextContent();
    }
}
