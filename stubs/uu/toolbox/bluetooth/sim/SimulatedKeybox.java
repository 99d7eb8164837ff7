// Simulation, not part of uu.toolbox: a stand-in lockbox for runs and tests, reached through the uu.toolbox
// Bluetooth stand-in once installed with SimulatedRadio.install(box). It advertises the legacy keybox service,
// takes the app's frames on the RX characteristics and answers on the TX ones (legacy framing, Secure mode only:
// it refuses Encrypted mode with status 0x2B), from the state of one box. The app computes every frame it sends
// and every result it draws from the answers. In direct-key mode (setDirectKeyMode) the same box is a broker for
// TRFramework instead: it advertises service FEA7 with its status record and "serial.systemCodeHex" as its name,
// and takes TRBrokerSession's frames on one write characteristic, answering each on one notify characteristic.
// Over classic Bluetooth (SPP) the same box serves an RFCOMM link's streams (serveClassic), which the host's
// Bluetooth hands it: the frames go both ways as they are, one frame a write.
package uu.toolbox.bluetooth.sim;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

import uu.toolbox.logging.UULog;

public class SimulatedKeybox implements SimulatedRemoteDevice
{
    private static final UUID SERVICE_UUID = UUID.fromString("1BC5D5A5-0200-6CA0-E211-CE08C0DCD248");
    private static final UUID TX_STATUS_UUID = UUID.fromString("1BC5D5A5-0200-FF97-E211-CE0880D5505D");
    private static final UUID RX_STATUS_UUID = UUID.fromString("1BC5D5A5-0200-B99F-E211-CE0840B5DB73");
    private static final UUID TX_BUFFER_UUID = UUID.fromString("1BC5D5A5-0200-B38B-E211-CE0800F47D87");
    private static final UUID RX_BUFFER_UUID = UUID.fromString("1BC5D5A5-0200-9CA7-E211-CE086083B399");
    private static final UUID CLIENT_CONFIG_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    // Direct key: the broker service; the tree names no characteristic UUIDs (the session picks them by their
    // properties), so these two are the simulation's own
    private static final UUID BROKER_SERVICE_UUID = UUID.fromString("0000FEA7-0000-1000-8000-00805F9B34FB");
    private static final UUID BROKER_WRITE_UUID = UUID.fromString("0000FEA7-0001-1000-8000-00805F9B34FB");
    private static final UUID BROKER_NOTIFY_UUID = UUID.fromString("0000FEA7-0002-1000-8000-00805F9B34FB");
    private static final int BROKER_CHUNK_SIZE = 20;

    // Code types of VerifyCode and the status each mismatch is refused with
    public static final int CODE_PIN = 0;
    public static final int CODE_SHACKLE = 1;
    public static final int CODE_PROGRAMMING = 2;
    private static final int[] WRONG_CODE_STATUS = { 0x71, 0x72, 0x73 };

    // Activity record op codes
    public static final int OP_OBTAIN_KEY = 0;
    public static final int OP_RELEASE_SHACKLE = 1;

    private static final int STATUS_COMMAND_DENIED = 0x05;
    private static final int STATUS_INVALID_OPERATION_MODE = 0x2B;
    private static final int STATUS_BAD_COMMAND = 0x2C;
    private static final int STATUS_KEY_NOT_UPDATED = 0x76;
    private static final int STATUS_WRONG_CBS_CODE = 0x77;
    private static final int STATUS_NO_MORE_ENTRIES = 0x7E;

    // Memory: e-flags, and the settings block (owner's key serial 4 big-endian at 0x08; from 0x10 shackle code 4
    // ASCII, op flags 2, packed CBS code 4, time slots)
    public static final long EFLAGS_ADDRESS = 0x1402;
    private static final long OWNER_ADDRESS = 0x08;
    public static final long SHACKLE_CODE_ADDRESS = 0x10;
    public static final long CBS_CODE_ADDRESS = 0x16;

    /**
     * One activity record as the box logs it.
     */
    public static class Activity
    {
        public final int opCode;
        public final long keySerialNumber;
        public final long timeMillis;
        @NonNull public final String agentInfo;

        public Activity(int opCode, long keySerialNumber, long timeMillis, @NonNull String agentInfo)
        {
            this.opCode = opCode;
            this.keySerialNumber = keySerialNumber;
            this.timeMillis = timeMillis;
            this.agentInfo = agentInfo;
        }
    }

    private final BluetoothDevice device;
    private final List<BluetoothGattService> services = new ArrayList<>();
    private final SecureRandom random = new SecureRandom();

    // The box's state
    private final long serialNumber;
    private final long systemCode;
    private final int cryptoVersionKSys;
    private final int cryptoVersionKOld;
    private final byte[] kPin;
    private final int firmwareVersion = 10;
    private String pin = "";
    private String programmingCode = "";
    private long clockOffsetMillis;
    private final HashMap<Long, Byte> memory = new HashMap<>();
    private final ArrayList<Activity> activity = new ArrayList<>();
    private boolean shackleReleased;
    private boolean keyReleased;
    private boolean directKey;

    // The state of the current connection
    private Link link;
    private ByteArrayOutputStream rxFrame = new ByteArrayOutputStream();
    private byte[] pinSeed;
    private int verifiedCodeType = -1;
    private byte[] verifiedCode;
    private long keySerialNumber;
    private boolean keyAuthorized;
    private boolean shackleAuthorized;
    private int activityPointer;

    /**
     * @param kPin the KPin blob the key holds for this box; its first 4 bytes (big-endian) are
     *             the KPin address the box reports.
     */
    public SimulatedKeybox(@NonNull Context context, @NonNull String address, long serialNumber, long systemCode, int kSys, int kOld, @NonNull byte[] kPin)
    {
        this.device = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter().getRemoteDevice(address);
        this.serialNumber = serialNumber;
        this.systemCode = systemCode;
        this.cryptoVersionKSys = kSys;
        this.cryptoVersionKOld = kOld;
        this.kPin = kPin.clone();

        BluetoothGattService service = new BluetoothGattService(SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(notifyCharacteristic(TX_STATUS_UUID));
        service.addCharacteristic(notifyCharacteristic(TX_BUFFER_UUID));
        service.addCharacteristic(new BluetoothGattCharacteristic(RX_STATUS_UUID, BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        service.addCharacteristic(new BluetoothGattCharacteristic(RX_BUFFER_UUID, BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        services.add(service);
    }

    private static BluetoothGattCharacteristic notifyCharacteristic(@NonNull UUID uuid)
    {
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(uuid, BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ);
        characteristic.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG_UUID, BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        return characteristic;
    }

    // ------------------------------------------------------------------------------------------
    // Setting up and reading the box's state
    // ------------------------------------------------------------------------------------------

    /**
     * Makes the box a direct-key broker: the broker service replaces the legacy one, and so does
     * its advertisement.
     */
    public synchronized void setDirectKeyMode()
    {
        directKey = true;
        services.clear();
        BluetoothGattService service = new BluetoothGattService(BROKER_SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(new BluetoothGattCharacteristic(BROKER_WRITE_UUID, BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        service.addCharacteristic(notifyCharacteristic(BROKER_NOTIFY_UUID));
        services.add(service);
    }

    /**
     * The PIN code (VerifyCode type 0) that opens the key container.
     */
    public synchronized void setPin(@NonNull String pin)
    {
        this.pin = pin;
    }

    public synchronized void setProgrammingCode(@NonNull String programmingCode)
    {
        this.programmingCode = programmingCode;
    }

    /**
     * The shackle code lives in the settings memory, so programming the box changes it.
     */
    public synchronized void setShackleCode(@NonNull String shackleCode)
    {
        writeMemory(SHACKLE_CODE_ADDRESS, Arrays.copyOf(shackleCode.getBytes(StandardCharsets.US_ASCII), 4));
    }

    /**
     * The serial of the key that owns the box, at the start of its settings memory: the app reads it there
     * and never writes it.
     */
    public synchronized void setOwner(long keySerialNumber)
    {
        writeMemory(OWNER_ADDRESS, u32(null, keySerialNumber, 4));
    }

    public synchronized void writeMemory(long address, @NonNull byte[] data)
    {
        for (int i = 0; i < data.length; i++)
        {
            memory.put(address + i, data[i]);
        }
    }

    @NonNull
    public synchronized byte[] readMemory(long address, int size)
    {
        byte[] data = new byte[size];
        for (int i = 0; i < size; i++)
        {
            Byte b = memory.get(address + i);
            data[i] = b != null ? b : 0;
        }

        return data;
    }

    public synchronized void addActivity(@NonNull Activity record)
    {
        activity.add(record);
    }

    @NonNull
    public synchronized ArrayList<Activity> listActivity()
    {
        return new ArrayList<>(activity);
    }

    public synchronized boolean isShackleReleased()
    {
        return shackleReleased;
    }

    public synchronized boolean isKeyReleased()
    {
        return keyReleased;
    }

    public synchronized long getClockMillis()
    {
        return System.currentTimeMillis() + clockOffsetMillis;
    }

    // ------------------------------------------------------------------------------------------
    // SimulatedRemoteDevice
    // ------------------------------------------------------------------------------------------

    @NonNull
    @Override
    public BluetoothDevice getBluetoothDevice()
    {
        return device;
    }

    @Override
    public int getRssi()
    {
        return -50;
    }

    /**
     * Flags, the complete list of 128-bit services (little-endian) and a short local name.
     */
    @NonNull
    @Override
    public byte[] getScanRecord()
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[] { 0x02, 0x01, 0x06 }, 0, 3);
        if (directKey)
        {
            return brokerScanRecord(out);
        }

        byte[] uuid = uuidLittleEndian(SERVICE_UUID);
        out.write(uuid.length + 1);
        out.write(0x07);
        out.write(uuid, 0, uuid.length);
        byte[] name = ("KB" + serialNumber).getBytes(StandardCharsets.US_ASCII);
        out.write(name.length + 1);
        out.write(0x09);
        out.write(name, 0, name.length);
        return out.toByteArray();
    }

    /**
     * The 16-bit service FEA7 (little-endian), manufacturer data [company (2), status record 0x01:
     * serial (4), firmware version (BCD), flags (mode bits 4-5: 0)] and the name
     * "serial.systemCodeHex".
     */
    private byte[] brokerScanRecord(@NonNull ByteArrayOutputStream out)
    {
        out.write(new byte[] { 0x03, 0x03, (byte) 0xA7, (byte) 0xFE }, 0, 4);
        out.write(new byte[] { 10, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, 0x01 }, 0, 5);
        out.write(u32(null, serialNumber, 4), 0, 4);
        out.write(new byte[] { bcd(firmwareVersion), 0x00 }, 0, 2);
        byte[] name = String.format(Locale.US, "%d.%08X", serialNumber, systemCode).getBytes(StandardCharsets.US_ASCII);
        out.write(name.length + 1);
        out.write(0x09);
        out.write(name, 0, name.length);
        return out.toByteArray();
    }

    private static byte[] uuidLittleEndian(@NonNull UUID uuid)
    {
        byte[] bytes = new byte[16];
        for (int i = 0; i < 8; i++)
        {
            bytes[15 - i] = (byte) (uuid.getMostSignificantBits() >>> (56 - 8 * i));
            bytes[7 - i] = (byte) (uuid.getLeastSignificantBits() >>> (56 - 8 * i));
        }

        return bytes;
    }

    @NonNull
    @Override
    public List<BluetoothGattService> getServices()
    {
        return services;
    }

    @Override
    public synchronized void onConnected(@NonNull Link link)
    {
        this.link = link;
        rxFrame.reset();
        pinSeed = null;
        verifiedCodeType = -1;
        verifiedCode = null;
        keyAuthorized = false;
        shackleAuthorized = false;
        activityPointer = 0;
    }

    @Override
    public synchronized void onDisconnected()
    {
        link = null;
    }

    /**
     * Legacy framing: RX status 1 starts a frame, RX buffer writes carry its bytes, RX status 2
     * ends it. The answer goes out as TX status 1, TX buffer chunks of 20 bytes, TX status 2.
     */
    @Override
    public synchronized int onWrite(@NonNull BluetoothGattCharacteristic characteristic, @NonNull byte[] value)
    {
        if (BROKER_WRITE_UUID.equals(characteristic.getUuid()))
        {
            rxFrame.write(value, 0, value.length);
            byte[] frame = rxFrame.toByteArray();
            if (isBrokerFrameComplete(frame, value.length))
            {
                rxFrame.reset();
                byte[] reply = handleFrame(frame);
                if (reply != null && link != null)
                {
                    link.notifyCharacteristic(BROKER_NOTIFY_UUID, reply);
                }
            }
        }
        else if (RX_BUFFER_UUID.equals(characteristic.getUuid()))
        {
            rxFrame.write(value, 0, value.length);
        }
        else if (RX_STATUS_UUID.equals(characteristic.getUuid()) && value.length >= 2)
        {
            int status = (value[0] & 0xFF) | ((value[1] & 0xFF) << 8);
            if (status == 1)
            {
                rxFrame.reset();
            }
            else if (status == 2)
            {
                byte[] reply = handleFrame(rxFrame.toByteArray());
                rxFrame.reset();
                sendReply(reply);
            }
        }

        return 0;
    }

    /**
     * A broker frame comes in chunks of 20 bytes: a shorter chunk ends it, and so does the end of
     * the cookie a frame carries (its length at byte 3 of the cookie).
     */
    private static boolean isBrokerFrameComplete(@NonNull byte[] frame, int chunkLength)
    {
        int command = frame[0] & 0xFF;
        boolean cookieFrame = command == 0x31 || command == 0x32 || command == 0x4B || command == 0x4D;
        return chunkLength < BROKER_CHUNK_SIZE || (cookieFrame && frame.length >= 5 && frame.length >= 1 + (frame[4] & 0xFF));
    }

    private void sendReply(@Nullable byte[] reply)
    {
        if (reply == null || link == null)
        {
            return;
        }

        link.notifyCharacteristic(TX_STATUS_UUID, new byte[] { 1, 0 });
        for (int i = 0; i < reply.length; i += 20)
        {
            link.notifyCharacteristic(TX_BUFFER_UUID, Arrays.copyOfRange(reply, i, Math.min(reply.length, i + 20)));
        }

        link.notifyCharacteristic(TX_STATUS_UUID, new byte[] { 2, 0 });
    }

    // ------------------------------------------------------------------------------------------
    // Classic (SPP)
    // ------------------------------------------------------------------------------------------

    /**
     * Serves one RFCOMM link on a thread of its own until the key closes its end. The key writes
     * each frame [command, payload] whole and waits for the answer, which goes back as it is.
     */
    public void serveClassic(@NonNull InputStream fromKey, @NonNull OutputStream toKey)
    {
        Thread thread = new Thread(() ->
        {
            synchronized (this)
            {
                onConnected((uuid, value) -> { });
            }

            try
            {
                byte[] buffer = new byte[1024];
                for (int count = fromKey.read(buffer); count > 0; count = fromKey.read(buffer))
                {
                    ByteArrayOutputStream frame = new ByteArrayOutputStream();
                    frame.write(buffer, 0, count);
                    while (fromKey.available() > 0)
                    {
                        frame.write(buffer, 0, fromKey.read(buffer));
                    }

                    byte[] reply;
                    synchronized (this)
                    {
                        reply = handleFrame(frame.toByteArray());
                    }

                    if (reply != null)
                    {
                        toKey.write(reply);
                        toKey.flush();
                    }
                }
            }
            catch (IOException ex)
            {
                UULog.debug(getClass(), "serveClassic", "Link ended: " + ex.getMessage());
            }

            synchronized (this)
            {
                onDisconnected();
            }
        }, "SimulatedKeybox-SPP");
        thread.setDaemon(true);
        thread.start();
    }

    // ------------------------------------------------------------------------------------------
    // Frames: [command, payload] in, [command, status, data] out
    // ------------------------------------------------------------------------------------------

    @Nullable
    private byte[] handleFrame(@NonNull byte[] frame)
    {
        if (frame.length == 0)
        {
            return null;
        }

        int command = frame[0] & 0xFF;
        UULog.debug(getClass(), "handleFrame", String.format("Keybox %d got command 0x%02X, %d bytes", serialNumber, command, frame.length));
        switch (command)
        {
            case 0x30:
                return startConnection(frame);
            case 0x31:
                return sendIdentity(frame);
            case 0x32:
                return sendConfiguration(frame);
            case 0x35:
                return null;
            case 0x40:
                return readMemoryCommand(frame);
            case 0x44:
                return writeMemoryCommand(frame);
            case 0x48:
                return readRtc();
            case 0x49:
                return writeRtc(frame);
            case 0x4A:
                return directKey ? brokerObtainKey() : obtainKey(frame);
            case 0x4B:
                return directKey ? brokerAuthorizeKey(frame) : reply(command, keyAuthorized ? 0 : STATUS_COMMAND_DENIED);
            case 0x4C:
                return obtainKeyExecute();
            case 0x4D:
                return releaseShackle(frame);
            case 0x4E:
                return releaseShackleExecute();
            case 0x53:
                return readActivity(frame);
            case 0x58:
                return directKey ? brokerVerifyPin(frame) : verifyCode(frame);
            default:
                return reply(command, STATUS_BAD_COMMAND);
        }
    }

    /**
     * Only Secure mode (0) is offered. The reply carries family, product, firmware, serial,
     * system code, KSys, KOld, clock, battery status and a fresh 16-byte pin seed.
     */
    private byte[] startConnection(@NonNull byte[] frame)
    {
        if (frame.length < 2 || frame[1] != 0)
        {
            return reply(0x30, STATUS_INVALID_OPERATION_MODE);
        }

        pinSeed = new byte[16];
        random.nextBytes(pinSeed);
        verifiedCodeType = -1;
        byte[] battery = new byte[11];
        return reply(0x30, 0, new byte[] { 0x02, 0x01, (byte) firmwareVersion }, u32(null, serialNumber, 4), u32(null, systemCode, 4),
                u16le(cryptoVersionKSys), u16le(cryptoVersionKOld), calendarBytes(getClockMillis()), battery, pinSeed);
    }

    /**
     * Keeps the key's serial number from the KeyId cookie (offset 4, big-endian) for the log.
     */
    private byte[] sendIdentity(@NonNull byte[] frame)
    {
        if (frame.length < 9)
        {
            return reply(0x31, 0x42);
        }

        keySerialNumber = toLong(frame, 5, 4);
        return reply(0x31, 0);
    }

    /**
     * [0x32, configuration cookie, ...]: a configuration cookie's validity window (offsets 26 and
     * 29 of the cookie, 3 bytes big-endian, in 15-minute units since 2000 in the zone whose offset
     * in 15-minute units is at 25) must hold the box's clock, or the key is refused as not
     * updated. The reply carries the KPin address.
     */
    private byte[] sendConfiguration(@NonNull byte[] frame)
    {
        if (frame.length >= 33 && frame[3] == 0x01)
        {
            long units = Math.floorDiv(getClockMillis() - utcMillis(2000, 1, 1, 0, 0), 900000L) + frame[26];
            if (units < toLong(frame, 27, 3) || units > toLong(frame, 30, 3))
            {
                return reply(0x32, STATUS_KEY_NOT_UPDATED);
            }
        }

        return reply(0x32, 0, u32(kPin, 0, 4));
    }

    private byte[] verifyCode(@NonNull byte[] frame)
    {
        int codeType = frame.length > 1 ? frame[1] & 0xFF : -1;
        if (pinSeed == null || codeType > CODE_PROGRAMMING || frame.length < 18)
        {
            return reply(0x58, STATUS_COMMAND_DENIED);
        }

        byte[] code = Arrays.copyOfRange(frame, 2, 18);
        if (!Arrays.equals(code, expectedCode(codeType)))
        {
            verifiedCodeType = -1;
            return reply(0x58, WRONG_CODE_STATUS[codeType]);
        }

        verifiedCodeType = codeType;
        verifiedCode = code;
        return reply(0x58, 0);
    }

    /**
     * The code as the key must send it for this connection: the box's code encrypted with the
     * KPin and this connection's pin seed.
     */
    private byte[] expectedCode(int codeType)
    {
        String code;
        if (codeType == CODE_PIN)
        {
            code = pin;
        }
        else if (codeType == CODE_SHACKLE)
        {
            code = new String(readMemory(SHACKLE_CODE_ADDRESS, 4), StandardCharsets.US_ASCII);
        }
        else
        {
            code = programmingCode;
        }

        return encryptCode(code);
    }

    /**
     * The key's code transform: the pin seed, read as one 128-bit big-endian number, is rotated
     * left by (sum of the signed seed and KPin bytes) & 0x7F bits, then XORed with the first 16
     * KPin bytes and with [0, code length, code in ASCII (at most 14 bytes), zeros].
     */
    private byte[] encryptCode(@NonNull String code)
    {
        int rotation = 0;
        for (byte b : pinSeed)
        {
            rotation += b;
        }

        for (byte b : kPin)
        {
            rotation += b;
        }

        rotation &= 0x7F;
        BigInteger seed = new BigInteger(1, pinSeed);
        BigInteger rotated = seed.shiftLeft(rotation).or(seed.shiftRight(128 - rotation)).and(BigInteger.ONE.shiftLeft(128).subtract(BigInteger.ONE));
        byte[] rotatedBytes = rotated.toByteArray();
        byte[] result = new byte[16];
        int copy = Math.min(16, rotatedBytes.length);
        System.arraycopy(rotatedBytes, rotatedBytes.length - copy, result, 16 - copy, copy);

        byte[] pattern = new byte[16];
        byte[] ascii = code.getBytes(StandardCharsets.US_ASCII);
        pattern[1] = (byte) code.length();
        System.arraycopy(ascii, 0, pattern, 2, Math.min(14, ascii.length));
        for (int i = 0; i < 16; i++)
        {
            result[i] ^= kPin[i] ^ pattern[i];
        }

        return result;
    }

    private boolean codeMatchesVerified(@NonNull byte[] frame, int offset)
    {
        return verifiedCode != null && frame.length >= offset + 16 && Arrays.equals(verifiedCode, Arrays.copyOfRange(frame, offset, offset + 16));
    }

    /**
     * [0x48, flags]: [0x48, 0, time ticks (2, little-endian, 16 a minute), days since 2000 (2,
     * little-endian), 0, 0, time zone]. The box keeps UTC, so its time zone byte is 0.
     */
    private byte[] readRtc()
    {
        long clock = getClockMillis();
        long base = utcMillis(2000, 1, 1, 0, 0);
        long days = (clock - base) / 86400000L;
        long ticks = ((clock - base) % 86400000L) * 16 / 60000L;
        return reply(0x48, 0, new byte[] { (byte) ticks, (byte) (ticks >> 8), (byte) days, (byte) (days >> 8), 0, 0, 0 });
    }

    /**
     * [0x49, 1, time(6), code(16)]: sets the clock after checking the verified code.
     */
    private byte[] writeRtc(@NonNull byte[] frame)
    {
        if (!codeMatchesVerified(frame, 8))
        {
            return reply(0x49, STATUS_COMMAND_DENIED);
        }

        clockOffsetMillis = fromCalendarBytes(frame, 2) - System.currentTimeMillis();
        return reply(0x49, 0);
    }

    /**
     * [0x4A, code(16), packed CBS code(4), clock ticks]: the PIN must have been verified, and the
     * CBS code must match when the box has one.
     */
    private byte[] obtainKey(@NonNull byte[] frame)
    {
        keyAuthorized = false;
        if (verifiedCodeType != CODE_PIN || !codeMatchesVerified(frame, 1))
        {
            return reply(0x4A, WRONG_CODE_STATUS[CODE_PIN]);
        }

        byte[] cbs = readMemory(CBS_CODE_ADDRESS, 4);
        if (!Arrays.equals(cbs, new byte[4]) && (frame.length < 21 || !Arrays.equals(cbs, Arrays.copyOfRange(frame, 17, 21))))
        {
            return reply(0x4A, STATUS_WRONG_CBS_CODE);
        }

        keyAuthorized = true;
        return reply(0x4A, 0);
    }

    /**
     * Direct key [0x58, PIN digits (one a byte)]: the box's PIN, as digits.
     */
    private byte[] brokerVerifyPin(@NonNull byte[] frame)
    {
        byte[] digits = new byte[pin.length()];
        for (int i = 0; i < digits.length; i++)
        {
            digits[i] = (byte) (pin.charAt(i) - '0');
        }

        boolean match = pinSeed != null && Arrays.equals(digits, Arrays.copyOfRange(frame, 1, frame.length));
        verifiedCodeType = match ? CODE_PIN : -1;
        return reply(0x58, match ? 0 : WRONG_CODE_STATUS[CODE_PIN]);
    }

    /**
     * Direct key [0x4A]: the PIN must have been verified; a box with a CBS code refuses, as the
     * frame carries none.
     */
    private byte[] brokerObtainKey()
    {
        keyAuthorized = false;
        if (verifiedCodeType != CODE_PIN)
        {
            return reply(0x4A, WRONG_CODE_STATUS[CODE_PIN]);
        }

        return reply(0x4A, Arrays.equals(readMemory(CBS_CODE_ADDRESS, 4), new byte[4]) ? 0 : STATUS_WRONG_CBS_CODE);
    }

    /**
     * Direct key [0x4B, device cookie]: a serial authorization cookie (type 52) for this box's
     * serial (offset 4, big-endian) authorizes the key.
     */
    private byte[] brokerAuthorizeKey(@NonNull byte[] frame)
    {
        keyAuthorized = verifiedCodeType == CODE_PIN && frame.length >= 9 && (frame[3] & 0xFF) == 52 && toLong(frame, 5, 4) == serialNumber;
        return reply(0x4B, keyAuthorized ? 0 : STATUS_COMMAND_DENIED);
    }

    private byte[] obtainKeyExecute()
    {
        if (!keyAuthorized)
        {
            return reply(0x4C, STATUS_COMMAND_DENIED);
        }

        keyAuthorized = false;
        keyReleased = true;
        activity.add(new Activity(OP_OBTAIN_KEY, keySerialNumber, getClockMillis(), ""));
        return reply(0x4C, 0);
    }

    private byte[] releaseShackle(@NonNull byte[] frame)
    {
        shackleAuthorized = (verifiedCodeType == CODE_SHACKLE || verifiedCodeType == CODE_PROGRAMMING) && codeMatchesVerified(frame, 1);
        return reply(0x4D, shackleAuthorized ? 0 : WRONG_CODE_STATUS[CODE_SHACKLE]);
    }

    private byte[] releaseShackleExecute()
    {
        if (!shackleAuthorized)
        {
            return reply(0x4E, STATUS_COMMAND_DENIED);
        }

        shackleAuthorized = false;
        shackleReleased = true;
        activity.add(new Activity(OP_RELEASE_SHACKLE, keySerialNumber, getClockMillis(), ""));
        return reply(0x4E, 0);
    }

    /**
     * [0x53, 0, reset, (version)]: one 48-byte record [0x53, 0, op, key serial(4), 0, time(6), 0,
     * agent(33)] per call, in the order logged, from the first after a reset; then status
     * NoMoreEntries.
     */
    private byte[] readActivity(@NonNull byte[] frame)
    {
        if (verifiedCodeType < 0)
        {
            return reply(0x53, STATUS_COMMAND_DENIED);
        }

        if (frame.length > 2 && frame[2] != 0)
        {
            activityPointer = 0;
        }

        if (activityPointer >= activity.size())
        {
            return reply(0x53, STATUS_NO_MORE_ENTRIES);
        }

        Activity record = activity.get(activityPointer++);
        byte[] agent = Arrays.copyOf(record.agentInfo.getBytes(StandardCharsets.US_ASCII), 33);
        return reply(0x53, 0, new byte[] { (byte) record.opCode }, u32(null, record.keySerialNumber, 4), new byte[1], calendarBytes(record.timeMillis), new byte[1], agent);
    }

    /**
     * [0x40, address(4, big-endian), size(2, big-endian)]: answered [0x40, data] without a status,
     * errors on the error id 0x42.
     */
    private byte[] readMemoryCommand(@NonNull byte[] frame)
    {
        if (frame.length < 7)
        {
            return reply(0x42, STATUS_BAD_COMMAND);
        }

        byte[] data = readMemory(toLong(frame, 1, 4), (int) toLong(frame, 5, 2));
        byte[] reply = new byte[data.length + 1];
        reply[0] = 0x40;
        System.arraycopy(data, 0, reply, 1, data.length);
        return reply;
    }

    /**
     * [0x44, address(4), size(2), data]: only with the programming code verified.
     */
    private byte[] writeMemoryCommand(@NonNull byte[] frame)
    {
        if (verifiedCodeType != CODE_PROGRAMMING)
        {
            return reply(0x44, STATUS_COMMAND_DENIED);
        }

        if (frame.length < 7 || frame.length < 7 + toLong(frame, 5, 2))
        {
            return reply(0x44, STATUS_BAD_COMMAND);
        }

        writeMemory(toLong(frame, 1, 4), Arrays.copyOfRange(frame, 7, 7 + (int) toLong(frame, 5, 2)));
        return reply(0x44, 0);
    }

    // ------------------------------------------------------------------------------------------
    // Byte helpers
    // ------------------------------------------------------------------------------------------

    private static byte[] reply(int command, int status, byte[]... parts)
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(command);
        out.write(status);
        for (byte[] part : parts)
        {
            out.write(part, 0, part.length);
        }

        return out.toByteArray();
    }

    /**
     * Big-endian bytes of value; with a source array, its first bytes instead.
     */
    private static byte[] u32(@Nullable byte[] source, long value, int size)
    {
        if (source != null)
        {
            return Arrays.copyOf(source, size);
        }

        byte[] bytes = new byte[size];
        for (int i = 0; i < size; i++)
        {
            bytes[i] = (byte) (value >>> (8 * (size - 1 - i)));
        }

        return bytes;
    }

    private static byte[] u16le(int value)
    {
        return new byte[] { (byte) value, (byte) (value >> 8) };
    }

    private static long toLong(@NonNull byte[] bytes, int offset, int size)
    {
        long value = 0;
        for (int i = 0; i < size; i++)
        {
            value = (value << 8) | (bytes[offset + i] & 0xFF);
        }

        return value;
    }

    /**
     * The box's clock format, in BCD: minute, hour, day, month, year (2 bytes).
     */
    private static byte[] calendarBytes(long utcMillis)
    {
        Calendar calendar = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
        calendar.setTimeInMillis(utcMillis);
        int year = calendar.get(Calendar.YEAR);
        return new byte[] { bcd(calendar.get(Calendar.MINUTE)), bcd(calendar.get(Calendar.HOUR_OF_DAY)), bcd(calendar.get(Calendar.DAY_OF_MONTH)),
                bcd(calendar.get(Calendar.MONTH) + 1), bcd(year / 100), bcd(year % 100) };
    }

    private static long fromCalendarBytes(@NonNull byte[] bytes, int offset)
    {
        return utcMillis(fromBcd(bytes[offset + 4]) * 100 + fromBcd(bytes[offset + 5]), fromBcd(bytes[offset + 3]), fromBcd(bytes[offset + 2]), fromBcd(bytes[offset + 1]), fromBcd(bytes[offset]));
    }

    private static byte bcd(int value)
    {
        return (byte) (((value / 10) << 4) | (value % 10));
    }

    private static int fromBcd(byte value)
    {
        return ((value >> 4) & 0x0F) * 10 + (value & 0x0F);
    }

    private static long utcMillis(int year, int month, int day, int hour, int minute)
    {
        Calendar calendar = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
        calendar.clear();
        calendar.set(year, month - 1, day, hour, minute, 0);
        return calendar.getTimeInMillis();
    }
}
