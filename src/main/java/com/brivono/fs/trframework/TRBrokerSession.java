/*
 * Runs one GATT conversation with a broker per session object. Each static operation builds a
 * Finisher and a list of Steps, registers the session and connects; the ConnectionListener gets
 * the link callbacks, and onConnected puts the authentication Steps ahead of the operation's when
 * the session authenticates first. nextStep, onNotification and the reply timeout then drive the
 * queue one frame at a time. An empty queue, a failed write, a wrong reply, a timeout or an
 * interrupt all lead to endSession, which disconnects, and to finish, which runs once, removes the
 * session from the static registry and tells every waiting delegate. Discovery connects without
 * authentication stay connected for later host commands or opens.
 */
package com.brivono.fs.trframework;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

import uu.toolbox.bluetooth.UUBluetooth;
import uu.toolbox.bluetooth.UUBluetoothError;
import uu.toolbox.bluetooth.UUConnectionDelegate;
import uu.toolbox.bluetooth.UUPeripheral;

/**
 * A direct-key Bluetooth session with one broker (lockbox module).
 *
 * The session connects to the broker's GATT service (0000FEA7-...; a service with a writable and
 * a notifying characteristic), turns notifications on and then runs a sequence of command frames.
 * A frame is [command, payload...], written in chunks of 20 bytes; the broker answers each frame
 * with one notification [command, status, data...]. A nonzero status ends the session with exit
 * code 0x9000 + status. Every session starts with the authentication sequence: StartConnection
 * (0x30, mode 0), SendIdentity (0x31, the identity cookie), SendConfiguration (0x32, the
 * configuration cookie) and VerifyCode (0x58, the PIN digits). The StartConnection reply is kept
 * as the session summary's raw data, from which the broker config is read. The operation then
 * adds its own frames (obtain key, release shackle, read activity, write RTC, program...).
 */
final class TRBrokerSession {

    /**
     * This service is preferred when present; findCharacteristics otherwise falls back to any
     * service that has both a writable and a notifying characteristic.
     */
    static final UUID BROKER_SERVICE_UUID = UUID.fromString("0000FEA7-0000-1000-8000-00805F9B34FB");
    /**
     * Longer frames are split. A 45-byte frame goes out as 20, 20 and 5 bytes, each written only
     * after the previous write succeeds.
     */
    private static final int CHUNK_SIZE = 20;
    /**
     * A nonzero reply status s becomes exit code STATUS_BASE + s, so status 0x05 gives 0x9005; a
     * reply to the wrong command gives 0x90FF.
     */
    private static final int STATUS_BASE = 0x9000;

    /**
     * Holds every session made through createSession. Access is synchronized on the list itself,
     * and finish removes each session.
     */
    private static final ArrayList<TRBrokerSession> sessions = new ArrayList<>();

    //region Delegates

    interface VoidDelegate {
        void onContinue();
    }

    interface SessionResultDelegate {
        void onResult(@NonNull TRDevice device, @Nullable TRError error, @Nullable DKTracking tracking, @Nullable ArrayList<DKTracking> extraTrackings);
    }

    /** A device result; implementers override either name. */
    interface DeviceResultDelegate {
        /**
         * Both defaults chain to onDeviceResult, which does nothing. An implementer overrides
         * onDeviceResult or onResult; overriding neither drops the result.
         */
        default void onResult(@NonNull TRDevice device, @Nullable TRError error) {
            onDeviceResult(device, error);
        }

        default void onDeviceResult(@NonNull TRDevice device, @Nullable TRError error) {
        }
    }

    interface DeviceActionDelegate {
        void onComplete(@NonNull TRDevice device, @Nullable TRError error);
    }

    interface ConfigResultDelegate {
        void onComplete(@Nullable TRBrokerConfig config, @Nullable TRError error);
    }

    interface ComponentVersionResultDelegate {
        void onResult(@Nullable TRComponentVersion version, @Nullable TRError error);
    }

    interface AuditLogResultDelegate {
        void onComplete(@Nullable ArrayList<DKAuditLogRecord> records, @Nullable TRError error, @Nullable DKTracking tracking, @Nullable ArrayList<DKTracking> extraTrackings);
    }

    interface AuditLogProgressDelegate {
        void onTotalAuditLogReadChanged(int count);
    }

    interface SessionSummaryDelegate {
        void onSessionSummary(@Nullable TRError error, @Nullable SessionData summary);
    }

    interface BrokerErrorDelegate {
        void onBrokerError(int code);
    }

    interface SessionStartDelegate {
        void onSessionStart(@NonNull TRBrokerSession session, @NonNull BrokerErrorDelegate errorDelegate);
    }

    interface FirmwareProgressDelegate {
        void onProgress(long current, long maximum);
    }

    interface InterruptDelegate {
        void onInterrupted(@NonNull TRBrokerSession session);
    }

    interface CancelDelegate {
        void onCancelled(@NonNull TRBrokerSession session);
    }

    /** Told when a host session's connection is up. */
    interface SessionDelegate {
        void onSession(@NonNull TRBrokerSession session);
    }

    interface SessionEndedDelegate {
        void onSessionEnded(@NonNull TRBrokerSession session, @NonNull SessionData summary);
    }

    interface BytesDelegate {
        void onComplete(@Nullable TRError error, @Nullable byte[] data);
    }

    interface OpenDelegate {
        void onComplete(@Nullable TRError error, @Nullable SessionData summary);
    }

    /** What the session does once connected, and whom it tells at the end. */
    private interface Finisher {
        void onFinished(@NonNull TRBrokerSession session, @Nullable TRError error);
    }

    private interface ReplyHandler {
        /** Returns false to stop the sequence (the session then ends). */
        boolean onReply(@NonNull byte[] reply);
    }

    /**
     * One queued frame together with the handler for its single reply.
     */
    private static final class Step {
        /**
         * Byte 0 is the command code, which onNotification compares with byte 0 of each reply.
         */
        final byte[] frame;
        final ReplyHandler handler;

        /** The frame is the command's BrokerCommand: its code, then the payload if there is one. */
        Step(@NonNull TrCommandType command, @Nullable byte[] payload, @Nullable ReplyHandler handler) {
            BrokerCommand frame = new BrokerCommand(command);
            if (payload != null) {
                frame.writeBytes(payload);
            }
            this.frame = frame.toByteArray();
            this.handler = handler;
        }
    }

    //endregion

    //region State

    ConnectionState state = ConnectionState.Disconnected;
    /**
     * Collects the session's metrics, errors, raw StartConnection reply and exit code; it is
     * handed to the delegates when the session ends.
     */
    @NonNull SessionData summary = new SessionData();
    /**
     * Volatile, so a write by interrupt on another thread is seen by nextStep, which checks this
     * flag before each frame.
     */
    volatile boolean interrupted;
    BrokerPeripheral peripheral;
    /**
     * True from sendBytes until its reply arrives or the session finishes; while true, isLocked
     * returns true.
     */
    boolean sendingCommand;
    /**
     * When set, onConnected hands the session to this delegate and starts no steps itself.
     */
    @Nullable SessionDelegate sessionStartDelegate;
    @Nullable SessionDelegate sessionAuthenticatedDelegate;
    @Nullable SessionEndedDelegate sessionEndedDelegate;

    @Nullable private ConnectionConfig config;
    @Nullable private TRDevice device;
    @Nullable private TRDeviceScanner scanner;
    @Nullable private Finisher finisher;
    /**
     * False for discovery quick connects and for connect(); those sessions run their queued steps
     * without the authentication frames.
     */
    private boolean authenticateFirst = true;
    /**
     * Set when the work ended normally; isSequenceInProgress reads it.
     */
    private boolean completed;
    /**
     * Makes finish run only once.
     */
    private boolean finished;
    @Nullable private InterruptDelegate interruptDelegate;
    @Nullable private VoidDelegate afterAuthentication;
    /**
     * Holds sendBytes delegates still waiting for a reply; finish fails each one with the session
     * error.
     */
    private final ArrayList<BytesDelegate> pendingBytes = new ArrayList<>();
    /**
     * Holds the openLock delegate until ObtainKeyExecute is answered; otherwise finish reports to
     * it.
     */
    @Nullable private OpenDelegate pendingOpen;
    /**
     * Frames not yet sent, in sending order; authentication and activity reads push frames onto
     * the front.
     */
    private final ArrayDeque<Step> steps = new ArrayDeque<>();
    /**
     * The frame awaiting its reply. It is null when idle, which tells sendBytes and openLock to
     * start the queue themselves.
     */
    @Nullable private Step currentStep;
    /**
     * Commands are written to this characteristic.
     */
    @Nullable private BluetoothGattCharacteristic rxCharacteristic;
    /**
     * Replies arrive as value changes of this notifying characteristic.
     */
    @Nullable private BluetoothGattCharacteristic txCharacteristic;
    /**
     * The current polling task; replacing or clearing it stops the old one.
     */
    @Nullable private Runnable rssiPoller;
    /**
     * A main-looper handler that runs the reply timeout and the polling.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * One shared instance, so removeCallbacks can cancel the pending timeout before a new one is
     * armed.
     */
    private final Runnable replyTimeout = () -> onCommandTimeout();

    private TRBrokerSession(@NonNull BrokerPeripheral peripheral) {
        this.peripheral = peripheral;
        // The peripheral listens to the summary from the start; connectWith sets this again.
        summary.listener = peripheral;
        summary.createMetrics();
    }

    //endregion

    //region Registry

    static void staticLogInfo(@NonNull String method, @NonNull String format, Object... args) {
        // Formats only when args are given, so a plain message that contains % is logged
        // unchanged.
        String text = (args != null && args.length > 0) ? String.format(Locale.US, format, args) : format;
        TRLog.logInfo(TRBrokerSession.class, method, text);
    }

    @NonNull
    static TRBrokerSession createSession(@NonNull BrokerPeripheral peripheral) {
        TRBrokerSession session = new TRBrokerSession(peripheral);
        // Registered under the list's lock, so lookups on other threads see the new session.
        synchronized (sessions) {
            sessions.add(session);
        }
        return session;
    }

    @NonNull
    static ArrayList<TRBrokerSession> getAllSessions() {
        synchronized (sessions) {
            // Returns a copy, so callers can iterate without holding the lock while sessions are
            // added or removed.
            return new ArrayList<>(sessions);
        }
    }

    /** The sessions not (yet or any more) disconnected. */
    @NonNull
    static ArrayList<TRBrokerSession> getActiveSessions() {
        ArrayList<TRBrokerSession> result = new ArrayList<>();
        for (TRBrokerSession session : getAllSessions()) {
            // Connecting, discovering, authenticating, connected and disconnecting all count as
            // active.
            if (session.state != ConnectionState.Disconnected) {
                result.add(session);
            }
        }
        return result;
    }

    @Nullable
    static TRBrokerSession getSessionForPeripheral(@Nullable BrokerPeripheral peripheral) {
        if (peripheral == null || peripheral.getAddress() == null) {
            return null;
        }
        for (TRBrokerSession session : getAllSessions()) {
            // Matches the address ignoring case; the first registered match wins.
            if (session.peripheral != null && peripheral.getAddress().equalsIgnoreCase(session.peripheral.getAddress())) {
                return session;
            }
        }
        return null;
    }

    @Nullable
    private static TRBrokerSession getSessionForDevice(@NonNull TRDevice device) {
        for (TRBrokerSession session : getAllSessions()) {
            TRDevice other = session.getDevice();
            // Matches the serial number ignoring case; sessions without a device or serial are
            // skipped.
            if (other != null && other.getSerialNumber() != null && other.getSerialNumber().equalsIgnoreCase(device.getSerialNumber())) {
                return session;
            }
        }
        return null;
    }

    //endregion

    //region Operations

    /**
     * Starts a session for config.device that authenticates, runs the steps and finishes through
     * finisher. Without a device peripheral it finishes at once with a connection failure.
     */
    private static void run(@NonNull ConnectionConfig config, @NonNull CommandType mode, @NonNull Finisher finisher,
                            @Nullable Step... actions) {
        // Null means prepare has already finished the session with a connection failure, so no
        // steps are queued.
        TRBrokerSession session = prepare(config, mode, finisher);
        if (session != null) {
            if (actions != null) {
                for (Step step : actions) {
                    // Null steps are skipped.
                    if (step != null) {
                        session.steps.add(step);
                    }
                }
            }
            // The steps wait in the queue; once connected, authentication is put ahead of them.
            session.connectWith(config);
        }
    }

    /**
     * Makes the session for config.device, or finishes at once (and returns null) when the
     * device has no peripheral.
     */
    @Nullable
    private static TRBrokerSession prepare(@NonNull ConnectionConfig config, @NonNull CommandType mode, @NonNull Finisher finisher) {
        TRDevice device = config.device;
        BrokerPeripheral peripheral = device != null ? device.getPeripheral() : null;
        // With no peripheral, a throwaway session that is never registered carries the error to
        // finish. The finisher still runs once, with a connection failure.
        if (peripheral == null) {
            TRBrokerSession session = new TRBrokerSession(new BrokerPeripheral());
            session.device = device;
            session.finisher = finisher;
            session.summary.connectionMode = mode;
            session.summary.startSessionError = new TRError(TRFrameworkError.TRFrameworkErrorDeviceConnectionFailure);
            session.finish();
            return null;
        }
        // Only this path registers the session.
        TRBrokerSession session = createSession(peripheral);
        session.finisher = finisher;
        session.summary.connectionMode = mode;
        return session;
    }

    private static ConnectionConfig withDevice(@NonNull ConnectionConfig config, @NonNull TRDevice device) {
        // Changes the config passed in and returns that same object.
        config.device = device;
        return config;
    }

    @Nullable
    private static DKTracking trackingFor(@NonNull SessionData summary) {
        TRDatabase db = TRDatabase.getInstance();
        // Null when there is no database or nothing is recorded for the summary.
        AuditLogRecordData record = db != null ? db.recordTrackingByCode(summary) : null;
        return record != null ? new DKTracking(record) : null;
    }

    /** Primary open: obtains the key from the lockbox (0x4A, 0x4B with the device cookie, 0x4C). */
    static void openSession(@NonNull ConnectionConfig config, @NonNull SessionResultDelegate delegate) {
        final TRDevice device = config.device;
        run(config, CommandType.ObtainKey, (session, error) -> {
            // Tracking is looked up only on success. The delegate gets the summary's tracking list
            // either way, and a new TRDevice when the config had none.
            DKTracking tracking = error == null ? trackingFor(session.summary) : null;
            DeviceCallbacks.invokeSafely(delegate, device != null ? device : new TRDevice(), error, tracking, session.summary.trackingList);
        }, new Step(TrCommandType.ObtainKey, null, null), new Step(TrCommandType.ObtainKeyAuthorize, cookieOf(device), null),
                new Step(TrCommandType.ObtainKeyExecute, null, null));
    }

    /** Secondary open: releases the shackle (0x4D with the device cookie, 0x4E). */
    static void openSecondarySession(@NonNull ConnectionConfig config, @NonNull DeviceActionDelegate delegate) {
        final TRDevice device = config.device;
        run(config, CommandType.ReleaseShackle, (session, error) -> {
            if (error == null) {
                trackingFor(session.summary);
            }
            CallbackInvoker.invokeSafely(delegate, device != null ? device : new TRDevice(), error);
        }, new Step(TrCommandType.ReleaseShackle, cookieOf(device), null), new Step(TrCommandType.ReleaseShackleExecute, null, null));
    }

    /**
     * Reads the lockbox activity with ReadActivitySingle (0x53) until the broker answers with a
     * nonzero status (no more records). Each record is [0x53, 0, op, key serial (4), time (6 BCD), ...].
     */
    static void openAuditLogSession(@NonNull ConnectionConfig config, @Nullable AuditLogProgressDelegate progress,
                                    @NonNull AuditLogResultDelegate delegate) {
        final ArrayList<DKAuditLogRecord> records = new ArrayList<>();
        final TRDevice device = config.device;
        // Falls back to 0 when the device or its peripheral is missing; every record carries this
        // serial.
        final long deviceSerial = device != null && device.getPeripheral() != null ? device.getPeripheral().getSerialNumber() : 0L;
        // The finisher captures the records list, so the delegate gets whatever was read, also on
        // failure.
        TRBrokerSession session = prepare(config, CommandType.ReadAuditLog, (s, error) -> {
            DKTracking tracking = error == null ? trackingFor(s.summary) : null;
            CallbackSafeInvoker.safeInvokeAuditLog(delegate, records, error, tracking, s.summary.trackingList);
        });
        if (session != null) {
            // The activity step adds itself again after each record.
            session.steps.add(session.activityStep(records, deviceSerial, progress));
            session.connectWith(config);
        }
    }

    @NonNull
    private Step activityStep(@NonNull ArrayList<DKAuditLogRecord> records, long deviceSerial, @Nullable AuditLogProgressDelegate progress) {
        return new Step(TrCommandType.ReadActivitySingle, null, reply -> {
            // onNotification lets this command through with a nonzero status, so the handler
            // decides. A short reply or a nonzero status ends the read, and returning true lets
            // the session finish normally.
            if (reply.length < 2 || reply[1] != 0) {
                // No more records: the read ends well.
                return true;
            }
            records.add(auditRecord(reply, deviceSerial));
            TotalAuditLogCallbacks.safeInvokeTotalAuditLogRead(progress, records.size());
            // Pushed to the front, so the next read goes before anything else queued. Three
            // records followed by a status-1 reply make four frames and three records.
            steps.addFirst(activityStep(records, deviceSerial, progress));
            return true;
        });
    }

    @NonNull
    private static DKAuditLogRecord auditRecord(@NonNull byte[] reply, long deviceSerial) {
        org.json.JSONObject json = new org.json.JSONObject();
        JsonFieldReader.put(json, "deviceSerial", deviceSerial);
        // Each field is set only when the reply is long enough: 3 bytes for the op code, 7 for the
        // key serial at bytes 3 to 6, and 13 for the six-byte timestamp at bytes 7 to 12. Anything
        // after byte 12 is read as UTF-8 text and trimmed.
        if (reply.length >= 3) {
            JsonFieldReader.put(json, "operationCode", reply[2] & 0xff);
        }
        if (reply.length >= 7) {
            JsonFieldReader.put(json, "keySerial", ByteCodec.readUInt32(1, reply, 3));
        }
        if (reply.length >= 13) {
            JsonFieldReader.put(json, "deviceTimestamp", ByteCodec.readTimestamp(reply, 7));
        }
        if (reply.length > 13) {
            JsonFieldReader.put(json, "keyInfoString", StringTools.utf8String(reply, 13, reply.length - 13).trim());
        }
        // This is the time of reading on the phone, not the time of the event.
        JsonFieldReader.put(json, "keyReadTime", System.currentTimeMillis());
        DKAuditLogRecord record = new DKAuditLogRecord();
        record.fillFromJson(json);
        return record;
    }

    /** Sets the broker's clock (WriteRtc, 0x49) to the phone's UTC time. */
    static void requestRtcUpdate(@NonNull TRDevice device, @NonNull ConnectionConfig config, @NonNull DeviceResultDelegate delegate) {
        updateRtcSession(device, config, delegate);
    }

    static void updateRtcSession(@NonNull TRDevice device, @NonNull ConnectionConfig config, @NonNull DeviceResultDelegate delegate) {
        // The clock value is taken when the step is built, which is before connecting and
        // authenticating.
        run(withDevice(config, device), CommandType.WriteRtc, (session, error) -> delegate.onResult(device, error),
                new Step(TrCommandType.WriteRtc, rtcBytes(System.currentTimeMillis()), null));
    }

    /** Reads the broker config: the configuration the broker reports when the connection starts. */
    static void readConfigSession(@NonNull TRDevice device, @NonNull ConnectionConfig config, @NonNull String pin,
                                  @NonNull ConfigResultDelegate delegate) {
        // Queues no operation frames. The config comes from the StartConnection reply kept as
        // summary.rawData, combined with the device in brokerConfig.
        withPin(withDevice(config, device), pin);
        run(config, CommandType.ReadBrokerConfig, (session, error) -> BrokerCallbackInvoker.safeInvoke(delegate,
                error == null ? session.brokerConfig() : null, error));
    }

    static void readFlashConfigSession(@NonNull TRDevice device, @NonNull ConnectionConfig config, @Nullable String pin,
                                       @NonNull ConfigResultDelegate delegate) {
        // Works like readConfigSession, but a null pin keeps the credentials already on the
        // config.
        withPin(withDevice(config, device), pin);
        run(config, CommandType.ReadBrokerConfig, (session, error) -> BrokerCallbackInvoker.safeInvoke(delegate,
                error == null ? session.brokerConfig() : null, error));
    }

    /** Writes a broker config (WriteMemory, 0x44, with the config's device entity as JSON text). */
    static void writeConfigSession(@NonNull TRDevice device, @NonNull ConnectionConfig config, @NonNull String pin,
                                   @NonNull TRBrokerConfig brokerConfig, @NonNull SessionSummaryDelegate delegate) {
        withPin(withDevice(config, device), pin);
        // configBytes is the device entity's JSON text as UTF-8, or an empty payload when the
        // encoding gives null.
        run(config, CommandType.WriteBrokerConfig, (session, error) -> ErrorCallbackInvoker.invokeSafely(delegate, error, session.summary),
                new Step(TrCommandType.WriteMemory, configBytes(brokerConfig), null));
    }

    /** Programs a new broker (WriteMemory with its config) and reports the config read back. */
    static void programSession(@NonNull TRDevice device, @NonNull ConnectionConfig config, @Nullable String pin,
                               @NonNull TRBrokerConfig brokerConfig, @NonNull ConfigResultDelegate delegate) {
        withPin(withDevice(config, device), pin);
        // The config returned is built from this session's StartConnection reply and device, as in
        // readConfigSession.
        run(config, CommandType.ProgramBroker, (session, error) -> BrokerCallbackInvoker.safeInvoke(delegate,
                error == null ? session.brokerConfig() : null, error), new Step(TrCommandType.WriteMemory, configBytes(brokerConfig), null));
    }

    /** Sends a remote programming manifest (RemoteProgram, 0x36). */
    static void assignModuleSession(@NonNull TRDevice device, @NonNull ConnectionConfig config, @Nullable String pin,
                                    @NonNull byte[] manifest, @NonNull SessionSummaryDelegate delegate) {
        withPin(withDevice(config, device), pin);
        run(config, CommandType.RemoteProgram, (session, error) -> ErrorCallbackInvoker.invokeSafely(delegate, error, session.summary),
                new Step(TrCommandType.RemoteProgram, manifest, null));
    }

    /** Confirms the property assignment with the device's (new) cookie (RemoteProgram, 0x36). */
    static void assignPropertySession(@NonNull TRDevice device, @NonNull ConnectionConfig config, @Nullable String pin,
                                      @NonNull SessionSummaryDelegate delegate) {
        withPin(withDevice(config, device), pin);
        // The cookie is read when the step is built; a device without a cookie sends the frame
        // with no payload.
        run(config, CommandType.VerifyAuthPermission, (session, error) -> ErrorCallbackInvoker.invokeSafely(delegate, error, session.summary),
                new Step(TrCommandType.RemoteProgram, cookieOf(device), null));
    }

    /** Sends every firmware line (SendFirmwareLine, 0x59), reporting the bytes sent. */
    static void flashImageSession(@NonNull TRDevice device, @NonNull ConnectionConfig config, @Nullable String pin,
                                  @Nullable List<byte[]> dataFrames, @Nullable FirmwareProgressDelegate progress,
                                  @NonNull SessionSummaryDelegate delegate) {
        withPin(withDevice(config, device), pin);
        // Uses two passes: the first sums all line bytes, and the second gives each line's step
        // the running count up to that line. Lines of 100, 100 and 50 bytes report 100/250,
        // 200/250 and 250/250, each when that line's reply arrives.
        long total = 0;
        ArrayList<Step> lines = new ArrayList<>();
        if (dataFrames != null) {
            for (byte[] line : dataFrames) {
                total += line.length;
            }
            final long expected = total;
            long sent = 0;
            for (byte[] line : dataFrames) {
                sent += line.length;
                final long sentSoFar = sent;
                lines.add(new Step(TrCommandType.SendFirmwareLine, line, reply -> {
                    if (progress != null) {
                        ProgressCallbacks.invokeSafely(progress, sentSoFar, expected);
                    }
                    return true;
                }));
            }
        }
        // A null frame list runs only the authentication sequence and then ends.
        run(config, CommandType.FlashFirmware, (session, error) -> ErrorCallbackInvoker.invokeSafely(delegate, error, session.summary),
                lines.toArray(new Step[0]));
    }

    /** Reads the version of a component (GetVersion, 0x66): [0x66, 0, major, minor, digits...]. */
    static void verifyImageSession(@NonNull TRDevice device, @NonNull ConnectionConfig config, @Nullable String pin,
                                   @NonNull TRDeviceComponent component, @NonNull ComponentVersionResultDelegate delegate) {
        withPin(withDevice(config, device), pin);
        final TRComponentVersion[] version = new TRComponentVersion[1];
        run(config, CommandType.ReadOneVersion, (session, error) -> ComponentVersionCallbackInvoker.safeInvoke(delegate, error == null ? version[0] : null, error),
                new Step(TrCommandType.GetVersion, new byte[] { (byte) component.getRawValue() }, reply -> {
                    // A shorter reply leaves the version null, and the delegate gets a null
                    // version with no error.
                    if (reply.length >= 4) {
                        // Copies from byte 2 on, which is everything after the command and status
                        // bytes.
                        version[0] = new TRComponentVersion(component, ByteArrayUtils.copyOfRange(reply, 2, reply.length - 2));
                    }
                    return true;
                }));
    }

    /** Ends a flash (CloseConnection, 0x35, with the new system code when there is one). */
    static void finishFlashSession(@NonNull TRDevice device, @NonNull ConnectionConfig config, @Nullable String pin,
                                   @Nullable Long newSystemCode, @NonNull SessionSummaryDelegate delegate) {
        withPin(withDevice(config, device), pin);
        byte[] payload = null;
        if (newSystemCode != null) {
            payload = new byte[4];
            // Four bytes through ByteCodec.writeUInt32; without a code, CloseConnection is sent
            // with no payload.
            ByteCodec.writeUInt32(1, payload, 0, newSystemCode);
        }
        run(config, CommandType.FlashFirmware, (session, error) -> ErrorCallbackInvoker.invokeSafely(delegate, error, session.summary),
                new Step(TrCommandType.CloseConnection, payload, null));
    }

    /** Interrupts the session of the device; false when it has none. */
    static boolean cancelSession(@NonNull TRDevice device, @NonNull CancelDelegate delegate) {
        TRBrokerSession session = getSessionForDevice(device);
        if (session == null) {
            return false;
        }
        // Returns as soon as the interrupt starts; the delegate is told from finish, once the link
        // is down.
        session.interrupt(s -> delegate.onCancelled(s));
        return true;
    }

    /** Quick authentication started by discovery: authenticates, then ends. */
    static void startAuthentication(@NonNull TRDeviceScanner scanner, @NonNull ConnectionConfig options) {
        runForScanner(scanner, options, true);
    }

    /** Quick connect started by discovery: connects and keeps the connection for an open. */
    static void startSession(@NonNull TRDeviceScanner scanner, @NonNull TRDevice device, @NonNull ConnectionConfig options) {
        runForScanner(scanner, withDevice(options, device), false);
    }

    private static void runForScanner(@NonNull TRDeviceScanner scanner, @NonNull ConnectionConfig options, boolean authenticate) {
        TRDevice device = options.device;
        BrokerPeripheral peripheral = device != null ? device.getPeripheral() : null;
        // Skipped when there is nothing to connect to, or when the peripheral already has a
        // session, so discovery starts no second session for an address.
        if (peripheral == null || getSessionForPeripheral(peripheral) != null) {
            return;
        }
        TRBrokerSession session = createSession(peripheral);
        session.scanner = scanner;
        // true means authenticate and then end; false means connect, run nothing and stay
        // connected for later commands.
        session.authenticateFirst = authenticate;
        session.summary.connectionMode = CommandType.StartHostSession;
        // The scanner learns that either kind has ended through handleSessionEnded.
        session.finisher = (s, error) -> scanner.handleSessionEnded(s, s.summary);
        session.connectWith(options);
    }

    @Nullable
    private static byte[] cookieOf(@Nullable TRDevice device) {
        AuthCookie cookie = device != null ? device.getAuthCookie() : null;
        // Returns null when the device or its cookie is missing; the step then carries no payload.
        return cookie != null ? cookie.getRawCookie() : null;
    }

    private static void withPin(@NonNull ConnectionConfig config, @Nullable String pin) {
        if (pin != null && config.device != null) {
            // A null pin or device leaves the config unchanged.
            config.initSession(config.device, pin);
        }
    }

    @NonNull
    private static byte[] configBytes(@NonNull TRBrokerConfig config) {
        byte[] bytes = StringTools.utf8Bytes(DeviceEntity.fromBrokerConfig(config).toJsonObject().toString());
        return bytes != null ? bytes : new byte[0];
    }

    /** Six BCD bytes: year (two digits), month, day, hour, minute, second, in UTC. */
    @NonNull
    static byte[] rtcBytes(long time) {
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        calendar.setTimeInMillis(time);
        // Calendar months start at zero, hence the +1; the year keeps only its last two digits.
        int[] values = { calendar.get(Calendar.YEAR) % 100, calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DAY_OF_MONTH),
                calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), calendar.get(Calendar.SECOND) };
        byte[] bytes = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            // BCD puts the tens in the high nibble and the units in the low nibble, so 47 becomes
            // 0x47 and 9 becomes 0x09.
            bytes[i] = (byte) (((values[i] / 10) << 4) | (values[i] % 10));
        }
        return bytes;
    }

    @NonNull
    private TRBrokerConfig brokerConfig() {
        // Built from the StartConnection reply in the summary and from the session's device;
        // callers use it only when there is no error.
        TRBrokerConfig brokerConfig = new TRBrokerConfig();
        brokerConfig.applySummary(summary);
        brokerConfig.applyDevice(device);
        return brokerConfig;
    }

    //endregion

    //region Host session

    @Nullable
    TRDevice getDevice() {
        return device;
    }

    /** Connects with the framework's broker settings. */
    void connect() {
        TRFramework framework = TRFramework.sharedInstance();
        // Without the framework, the session ends at once with an API-not-initialized start error.
        if (framework == null) {
            summary.startSessionError = new TRError(TRFrameworkError.TRFrameworkErrorApiNotInitialized);
            finish();
            return;
        }
        // There is no authentication on connect; queued steps run as soon as the link is up.
        authenticateFirst = false;
        connectWith(framework.createBrokerSession());
    }

    /** Runs the authentication sequence with the given credentials on the connected broker. */
    void authenticate(@NonNull DeviceAuthentication authentication) {
        if (config != null) {
            // With no config yet the credentials are not kept, and VerifyCode is sent without
            // digits.
            config.deviceAuthentication = authentication;
        }
        afterAuthentication = () -> {
            if (sessionAuthenticatedDelegate != null) {
                sessionAuthenticatedDelegate.onSession(this);
            }
        };
        // The authentication frames go to the front of the queue, ahead of any frames already
        // waiting.
        startAuthenticationSteps();
    }

    void startSessionSummary() {
        summary.sessionStart = System.currentTimeMillis();
        summary.metrics.startSession();
    }

    /** Sends a host command (HostCommand, 0x4F) and hands the reply's data to the delegate. */
    void sendBytes(@NonNull byte[] data, @NonNull BytesDelegate delegate) {
        sendingCommand = true;
        pendingBytes.add(delegate);
        steps.add(new Step(TrCommandType.HostCommand, data, reply -> {
            sendingCommand = false;
            pendingBytes.remove(delegate);
            // Passes the data after the command and status bytes, or an empty array for a reply of
            // two bytes or less. If the session fails first, finish completes the delegate with
            // the error and null instead.
            delegate.onComplete(null, reply.length > 2 ? ByteArrayUtils.copyOfRange(reply, 2, reply.length - 2) : new byte[0]);
            return true;
        }));
        // Starts sending only when no frame awaits a reply; otherwise this step runs when the
        // queue reaches it.
        if (currentStep == null) {
            nextStep();
        }
    }

    /** Obtains the key on the connected, authenticated broker. */
    void openLock(@NonNull OpenDelegate delegate) {
        // The summary records this as the session's mode from here on.
        summary.connectionMode = CommandType.ObtainKey;
        pendingOpen = delegate;
        steps.add(new Step(TrCommandType.ObtainKey, null, null));
        steps.add(new Step(TrCommandType.ObtainKeyAuthorize, cookieOf(device), null));
        steps.add(new Step(TrCommandType.ObtainKeyExecute, null, reply -> {
            // Cleared first, so finish does not report the same open a second time.
            pendingOpen = null;
            trackingFor(summary);
            delegate.onComplete(null, summary);
            return true;
        }));
        if (currentStep == null) {
            nextStep();
        }
    }

    //endregion

    //region Connection

    /** Connects to the peripheral with the config's timeouts; the connection listener takes over. */
    void connectWith(@NonNull ConnectionConfig config) {
        // Kept for the timeouts and credentials that later steps use.
        this.config = config;
        if (config.device != null) {
            // A config without a device keeps the session's current one.
            device = config.device;
        }
        summary.config = config;
        summary.listener = peripheral;
        summary.updateLocation();
        state = ConnectionState.Connecting;
        summary.metrics.recordConnectAttempt();
        // The listener gets the post-connect delay and the start time of this attempt.
        final ConnectionListener listener = new ConnectionListener(this, config.postConnectDelay, System.currentTimeMillis());
        try {
            // The same bleTimeout is passed for both timeout arguments.
            UUBluetooth.connectPeripheral(config.context, peripheral, false, config.bleTimeout, config.bleTimeout, new UUConnectionDelegate() {
                @Override
                public void onConnected(@NonNull UUPeripheral p) {
                    listener.onConnected(p);
                }

                @Override
                public void onDisconnected(@NonNull UUPeripheral p, @Nullable UUBluetoothError error) {
                    // The pending reply timeout is cancelled and the state set before the listener
                    // runs, so an endSession it triggers finds the link down and finishes at once.
                    handler.removeCallbacks(replyTimeout);
                    state = ConnectionState.Disconnected;
                    listener.onDisconnected(p, error != null ? connectionError(ConnectionErrorType.Disconnected, error.toString()) : null);
                }
            });
        } catch (Exception e) {
            // A connect that threw gets no disconnect callback, so the session finishes here.
            staticLogInfo("connectWith", "Connect failed: %s", e);
            summary.startSessionError = new TRError(TRFrameworkError.TRFrameworkErrorDeviceConnectionFailure, e);
            state = ConnectionState.Disconnected;
            finish();
        }
    }

    @NonNull
    private static ConnectionError connectionError(@NonNull ConnectionErrorType type, @NonNull String detail) {
        ConnectionError error = new ConnectionError(type);
        staticLogInfo("connectionError", "%s: %s", type, detail);
        return error;
    }

    /** Discovers the broker service and turns notifications on, then continues with next. */
    void setupConnection(boolean enableNotifications, @NonNull VoidDelegate next) {
        state = ConnectionState.ServiceDiscovery;
        summary.metrics.recordServiceDiscoveryAttempt();
        // Defaults of 30 s for discovery and 10 s for characteristic setup apply when there is no
        // config.
        long timeout = config != null ? config.discoveryTimeout : 30000;
        peripheral.discoverServices(timeout, (p, error) -> {
            if (error != null) {
                summary.serviceDiscoveryError = connectionError(ConnectionErrorType.OperationFailed, error.toString());
                failSession(TRFrameworkError.TRFrameworkErrorDeviceConnectionFailure);
                return;
            }
            // Both characteristics must be found; otherwise the session fails with a connection
            // failure.
            if (!findCharacteristics(p.discoveredServices())) {
                summary.serviceDiscoveryError = connectionError(ConnectionErrorType.OperationFailed, "Broker service not found");
                failSession(TRFrameworkError.TRFrameworkErrorDeviceConnectionFailure);
                return;
            }
            // Without notifications no reply can arrive; this path only marks the link connected.
            if (!enableNotifications) {
                state = ConnectionState.Connected;
                next.onContinue();
                return;
            }
            state = ConnectionState.CharNotificationSetup;
            summary.metrics.recordCharacteristicSetupAttempt();
            long characteristicTimeout = config != null ? config.characteristicTimeout : 10000;
            // The first callback receives every notification and passes it to onNotification; the
            // second reports whether enabling succeeded.
            p.setNotifyState(txCharacteristic, true, characteristicTimeout, (p2, characteristic, error2) -> onNotification(characteristic.getValue()),
                    (p3, characteristic, error3) -> {
                        if (error3 != null) {
                            summary.characteristicNotifyStateSetupError = connectionError(ConnectionErrorType.OperationFailed, error3.toString());
                            failSession(TRFrameworkError.TRFrameworkErrorDeviceConnectionFailure);
                            return;
                        }
                        state = ConnectionState.Connected;
                        next.onContinue();
                    });
        });
    }

    private boolean findCharacteristics(@Nullable List<BluetoothGattService> services) {
        if (services == null) {
            return false;
        }
        BluetoothGattService chosen = null;
        // The loop has no break, so the last service with the broker UUID is the one chosen.
        for (BluetoothGattService service : services) {
            if (BROKER_SERVICE_UUID.equals(service.getUuid())) {
                chosen = service;
            }
        }
        ArrayList<BluetoothGattService> candidates = new ArrayList<>();
        if (chosen != null) {
            candidates.add(chosen);
        } else {
            // With no broker service, every service is tried in discovery order.
            candidates.addAll(services);
        }
        for (BluetoothGattService service : candidates) {
            BluetoothGattCharacteristic rx = null;
            BluetoothGattCharacteristic tx = null;
            for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
                int properties = characteristic.getProperties();
                // The first writable characteristic becomes rx. While rx is still empty, a
                // characteristic that both writes and notifies is taken as rx, never as tx.
                if (rx == null && (properties & (BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE)) != 0) {
                    rx = characteristic;
                } else if (tx == null && (properties & (BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_INDICATE)) != 0) {
                    tx = characteristic;
                }
            }
            // The first service holding both characteristics wins, and the fields are set only
            // then.
            if (rx != null && tx != null) {
                rxCharacteristic = rx;
                txCharacteristic = tx;
                return true;
            }
        }
        return false;
    }

    /** The connection is ready: authenticate (unless a host session waits), then run the steps. */
    void onConnected(long connectTimestamp) {
        summary.metrics.connectTime.markEndNow();
        // The summary's start time is set only once per session.
        if (summary.sessionStart == 0) {
            startSessionSummary();
        }
        if (sessionStartDelegate != null) {
            // The delegate drives the session from here; no steps run.
            sessionStartDelegate.onSession(this);
            return;
        }
        if (authenticateFirst) {
            // After VerifyCode the authenticated delegate is told, and the operation steps still
            // queued then run.
            afterAuthentication = () -> {
                if (sessionAuthenticatedDelegate != null) {
                    sessionAuthenticatedDelegate.onSession(this);
                }
            };
            startAuthenticationSteps();
        } else {
            runOrEnd();
        }
    }

    /**
     * Reached without authentication: it runs queued steps, or ends an operation session that has
     * nothing to send. A discovery quick connect (scanner set, authenticateFirst false) matches no
     * branch and stays connected.
     */
    private void runOrEnd() {
        if (!steps.isEmpty()) {
            nextStep();
        } else if (finisher != null && scanner == null) {
            completed = true;
            endSession("runOrEnd");
        } else if (scanner != null && authenticateFirst) {
            completed = true;
            endSession("runOrEnd");
        }
    }

    private void startAuthenticationSteps() {
        state = ConnectionState.Authenticating;
        summary.metrics.startAuthenticateTime();
        TRDatabase db = TRDatabase.getInstance();
        AuthCookie identity = db != null ? db.getIdentityCookie() : null;
        AuthCookie configuration = db != null ? db.getAlternateCookie() : null;
        String pin = null;
        DeviceAuthentication authentication = config != null ? config.deviceAuthentication : null;
        if (authentication != null && authentication.authentication != null) {
            pin = authentication.authentication.code;
        }
        // The PIN text is converted by ByteCodec.digitsToBytes; with no code, VerifyCode is sent
        // with no payload.
        byte[] pinDigits = pin != null ? ByteCodec.digitsToBytes(pin) : null;

        ArrayDeque<Step> authSteps = new ArrayDeque<>();
        authSteps.add(new Step(TrCommandType.StartConnection, new byte[] { 0x00 }, reply -> {
            // The reply is kept whole; brokerConfig reads the broker configuration from it later.
            summary.rawData = reply;
            return true;
        }));
        // Both cookies come from the database; without a database these frames are sent with no
        // payload.
        authSteps.add(new Step(TrCommandType.SendIdentity, identity != null ? identity.getData() : null, null));
        authSteps.add(new Step(TrCommandType.SendConfiguration, configuration != null ? configuration.getData() : null, null));
        authSteps.add(new Step(TrCommandType.VerifyCode, pinDigits, reply -> {
            // Authenticated is set before the continuation, so nextStep can end the session if the
            // queue is then empty.
            state = ConnectionState.Authenticated;
            summary.metrics.authenticateTime.markEndNow();
            VoidDelegate after = afterAuthentication;
            // Cleared before it runs, so it fires only once.
            afterAuthentication = null;
            if (after != null) {
                after.onContinue();
            }
            return true;
        }));
        // The authentication frames go before any operation frames.
        while (!authSteps.isEmpty()) {
            // Taking from the back and pushing onto the front keeps the order: auth steps A,B,C,D
            // with X,Y already queued give A,B,C,D,X,Y.
            steps.addFirst(authSteps.removeLast());
        }
        nextStep();
    }

    //endregion

    //region Frames

    private void nextStep() {
        // An interrupt takes effect between frames: the next frame is not sent.
        if (interrupted) {
            endSession("nextStep");
            return;
        }
        Step step = steps.poll();
        currentStep = step;
        if (step == null) {
            // With an empty queue, only a connected or authenticated operation session, or a
            // discovery authentication, ends here; a discovery quick connect just waits.
            if (state == ConnectionState.Authenticated || state == ConnectionState.Connected) {
                if (finisher != null && (scanner == null || authenticateFirst)) {
                    completed = true;
                    endSession("nextStep");
                }
            }
            return;
        }
        writeChunks(step.frame, 0);
        // The reply timer is armed once the first chunk is queued; one timeout covers all chunks
        // and the reply.
        long timeout = config != null ? config.authTimeout : 30000;
        handler.removeCallbacks(replyTimeout);
        handler.postDelayed(replyTimeout, timeout);
    }

    private void writeChunks(@NonNull byte[] frame, int offset) {
        if (rxCharacteristic == null) {
            failSession(TRFrameworkError.TRFrameworkErrorDeviceCommunicationFailure);
            return;
        }
        // offset moves through the frame 20 bytes at a time; length takes whatever remains when
        // fewer than 20 bytes are left.
        int length = Math.min(CHUNK_SIZE, frame.length - offset);
        byte[] chunk = ByteArrayUtils.copyOfRange(frame, offset, length);
        long timeout = config != null ? config.characteristicTimeout : 10000;
        summary.metrics.txTotalPackets++;
        peripheral.writeCharacteristic(rxCharacteristic, chunk != null ? chunk : new byte[0], timeout, (p, characteristic, error) -> {
            if (error != null) {
                failSession(TRFrameworkError.TRFrameworkErrorDeviceCommunicationFailure);
            } else if (offset + length < frame.length) {
                writeChunks(frame, offset + length);
            }
        });
    }

    private void onNotification(@Nullable byte[] reply) {
        Step step = currentStep;
        // Notifications that arrive while nothing awaits a reply are ignored.
        if (step == null || reply == null || reply.length == 0) {
            return;
        }
        summary.metrics.rxTotalPackets++;
        handler.removeCallbacks(replyTimeout);
        // A reply for another command fails the session with exit code 0x90FF.
        if (reply[0] != step.frame[0]) {
            staticLogInfo("onNotification", "Unexpected reply %s to command %02X", StringTools.byteToHex(reply), step.frame[0]);
            summary.exitCode = STATUS_BASE + 0xFF;
            failSession(null);
            return;
        }
        // A one-byte reply counts as status 0.
        int status = reply.length > 1 ? reply[1] & 0xff : 0;
        // ReadActivitySingle is exempt here, because its handler treats a nonzero status as the
        // end of the records.
        boolean activity = step.frame[0] == (byte) TrCommandType.ReadActivitySingle.code;
        if (status != 0 && !activity) {
            summary.exitCode = STATUS_BASE + status;
            failSession(null);
            return;
        }
        currentStep = null;
        // A handler that returns false ends the session without sending the rest of the queue.
        if (step.handler != null && !step.handler.onReply(reply)) {
            endSession("onNotification");
            return;
        }
        nextStep();
    }

    private void onCommandTimeout() {
        if (currentStep != null) {
            staticLogInfo("onCommandTimeout", "No reply to command %02X", currentStep.frame[0]);
            // A missing reply sets the communication-failure code as the exit code.
            summary.exitCode = TRFrameworkError.TRFrameworkErrorDeviceCommunicationFailure.intVal();
            failSession(null);
        }
    }

    private void failSession(@Nullable TRFrameworkError kind) {
        // An earlier exit code, such as a broker status, is kept.
        if (kind != null && summary.exitCode == 0) {
            summary.exitCode = kind.intVal();
        }
        // Pending frames are dropped, so nothing more is sent.
        steps.clear();
        currentStep = null;
        endSession("failSession");
    }

    //endregion

    //region Ending

    /** A session counts as in sequence once its work is done and it is closing on purpose. */
    boolean isSequenceInProgress(@NonNull String caller) {
        // True when the session was meant to end: the work is done, an exit code is already
        // recorded, it was interrupted or it failed to start. False means the link went down
        // unexpectedly.
        return completed || summary.exitCode != 0 || interrupted || summary.startSessionError != null;
    }

    /** The link went down in the middle of the work. */
    void onCommandSequenceFailed(@NonNull String caller) {
        staticLogInfo(caller, "Command sequence failed in state %s", state);
        // The disconnect code is used only when no other cause was recorded.
        if (summary.exitCode == 0) {
            summary.exitCode = TRFrameworkError.TRFrameworkErrorBTLEDisconnected.intVal();
        }
        finish();
    }

    /** The session's exit code: its own, else a start error's, else 0. */
    int computeExitCode(@NonNull SessionData data) {
        // Example: exit code 0x9005 wins over a start error; with exit code 0 and a start error,
        // the start error's code is used.
        if (data.exitCode != 0) {
            return data.exitCode;
        }
        if (data.startSessionError != null) {
            return data.startSessionError.getErrorCode().intVal();
        }
        return 0;
    }

    void endSession() {
        endSession("endSession");
    }

    /** Disconnects; the session finishes when the link is down (at once if it already is). */
    void endSession(@NonNull String caller) {
        handler.removeCallbacks(replyTimeout);
        stopPolling();
        // If the link is already down, finish now; if it is disconnecting, the disconnect callback
        // is still to come, so nothing more is done.
        if (state == ConnectionState.Disconnected || state == ConnectionState.Disconnecting) {
            if (state == ConnectionState.Disconnected) {
                finish();
            }
            return;
        }
        staticLogInfo(caller, "Ending session in state %s", state);
        state = ConnectionState.Disconnecting;
        summary.metrics.startDisconnectTime();
        UUBluetooth.disconnectPeripheral(peripheral);
    }

    private void finish() {
        if (finished) {
            return;
        }
        finished = true;
        state = ConnectionState.Disconnected;
        summary.sessionEnd = System.currentTimeMillis();
        // The exit code is fixed before the error is built from the summary.
        summary.exitCode = computeExitCode(summary);
        synchronized (sessions) {
            // The session leaves the registry before any delegate runs, so new lookups no longer
            // find it.
            sessions.remove(this);
        }
        TRError error = TRError.fromSessionData(summary);
        if (device != null) {
            device.updateFromSummary(summary);
        }
        sendingCommand = false;
        // Copied and cleared before calling out, so a delegate that sends again cannot change the
        // list being walked.
        ArrayList<BytesDelegate> bytesDelegates = new ArrayList<>(pendingBytes);
        pendingBytes.clear();
        for (BytesDelegate bytesDelegate : bytesDelegates) {
            bytesDelegate.onComplete(error, null);
        }
        OpenDelegate openDelegate = pendingOpen;
        pendingOpen = null;
        if (openDelegate != null) {
            openDelegate.onComplete(error, summary);
        }
        if (finisher != null) {
            finisher.onFinished(this, error);
        }
        if (sessionEndedDelegate != null) {
            sessionEndedDelegate.onSessionEnded(this, summary);
        }
        if (interruptDelegate != null) {
            // The interrupt delegate is told last, after the operation's own result.
            interruptDelegate.onInterrupted(this);
        }
    }

    void interrupt(@NonNull InterruptDelegate delegate) {
        interruptDelegate = delegate;
        interrupted = true;
        // The user-cancel code is set only when no other cause is recorded.
        if (summary.exitCode == 0) {
            summary.exitCode = TRFrameworkError.TRFrameworkErrorUserCancelled.intVal();
        }
        endSession("interrupt");
    }

    /** A session is locked while it sends a command or runs an operation. */
    boolean isLocked() {
        // Discovery sessions are locked only while sending a host command; operation sessions stay
        // locked until they finish.
        return sendingCommand || (finisher != null && scanner == null && !finished);
    }

    /** Lets the peripheral go: polling stops and the link is closed. */
    void releasePeripheral() {
        stopPolling();
        // Ending is skipped when the link is already down or going down.
        if (state != ConnectionState.Disconnected && state != ConnectionState.Disconnecting) {
            endSession("releasePeripheral");
        }
    }

    /** Reports the peripheral to the listener every interval seconds until released. */
    void pollRssi(@NonNull Context context, float intervalSeconds, @NonNull PeripheralListener listener) {
        stopPolling();
        // The interval is at least 100 ms: 0.05 s gives 100 ms, and 2.5 s gives 2500 ms.
        final long interval = Math.max(100L, (long) (intervalSeconds * 1000));
        rssiPoller = new Runnable() {
            @Override
            public void run() {
                // A task that has been replaced or stopped no longer matches rssiPoller, so it
                // stops rescheduling itself.
                if (peripheral != null && rssiPoller == this) {
                    listener.onPeripheralEvent(peripheral);
                    handler.postDelayed(this, interval);
                }
            }
        };
        handler.postDelayed(rssiPoller, interval);
    }

    private void stopPolling() {
        if (rssiPoller != null) {
            // Removes only the pending post; a run already in progress sees rssiPoller as null and
            // stops.
            handler.removeCallbacks(rssiPoller);
            rssiPoller = null;
        }
    }

    //endregion
}
