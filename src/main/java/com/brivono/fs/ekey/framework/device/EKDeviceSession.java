/*
 * Drives one keybox session over an EKDeviceCommChannel. It connects the channel, then runs a
 * chain of broker commands: StartConnection, identity, configuration, optional remote programming
 * and crypto roll, code verification and a clock read. It then performs the requested action,
 * closes and disconnects, and reports an EKDeviceSessionSummary to the ended delegate. Each step
 * is a callback that starts the next; results travel as int codes where 0 is success, and a
 * failure is passed up until a step hands it to endSessionWithError, which records the first exit
 * code and disconnects. The summary, the per-session CryptoContext and the flags
 * programmingSkipped, verifyCodePending, encryptedCodeVerified and interrupted are shared by many
 * steps and change the path later steps take. One command is in flight at a time:
 * sendBrokerCommand records it as pendingCommand, replies are matched against its ack ids, and
 * frames pass through a cipher whose IV advances on each frame.
 */
package com.brivono.fs.ekey.framework.device;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.brivono.fs.ekey.framework.EKError;
import com.brivono.fs.ekey.framework.EKErrorCode;
import com.brivono.fs.ekey.framework.EKFramework;
import com.brivono.fs.ekey.framework.core.EKCbsCodeParser;
import com.brivono.fs.ekey.framework.core.EKCookieParser;
import com.brivono.fs.ekey.framework.core.EKCookieType;
import com.brivono.fs.ekey.framework.core.EKCoreTools;
import com.brivono.fs.ekey.framework.core.EKCryptoTools;
import com.brivono.fs.ekey.framework.core.EKDeviceAction;
import com.brivono.fs.ekey.framework.core.EKSession;
import com.brivono.fs.ekey.framework.core.EKTrackingAction;
import com.brivono.fs.ekey.framework.data.EKDatabase;
import com.brivono.fs.ekey.framework.data.models.EKCommandLog;
import com.brivono.fs.ekey.framework.data.models.EKCookie;
import com.brivono.fs.ekey.framework.data.models.EKDeviceActivity;
import com.brivono.fs.trframework.BitConverter;
import com.brivono.fs.trframework.CalendarTime;
import com.brivono.fs.trframework.DateTools;
import com.brivono.fs.trframework.StringTools;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.Locale;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import org.json.JSONObject;

import supra.framework.SPMetric;
import supra.framework.core.SPDate;
import supra.framework.db.SPSecureStorageKeys;

import uu.toolbox.core.UUData;
import uu.toolbox.core.UUDate;
import uu.toolbox.core.UUJson;
import uu.toolbox.core.UUString;
import uu.toolbox.core.UUTimer;
import uu.toolbox.logging.UULog;

public class EKDeviceSession implements EKSession {

    /**
     * Static, and therefore shared by every session. While it is false, logDebug, logError and
     * logSessionState return without formatting anything.
     */
    private static boolean debugEnabled;

    /**
     * Application context, used for the Bluetooth prerequisite check and for the connectivity
     * lookup in isNetworkConnected.
     */
    private final Context context;
    /**
     * The single channel this session drives. Its session id also serves as the session id and
     * names the restart timer.
     */
    private final EKDeviceCommChannel commChannel;
    /**
     * Moved through changeState, except on restart and on the stale-state reset in
     * startSessionInternal. A start is refused unless this is Disconnected, and
     * resolveDisconnectExitCode maps its value at disconnect time to an exit code.
     */
    private EKDeviceSessionState state = EKDeviceSessionState.Disconnected;
    /**
     * Replaced on every fresh start and reused across restarts. It is null until the first
     * startSession, so getMetrics and the send path must not run before a session has started.
     */
    private EKDeviceSessionSummary summary;

    /**
     * The started and ended delegates fire at most once per session, because notifySessionStarted
     * and notifySessionEnded clear the field before calling. The progress and channel-ready
     * delegates stay set.
     */
    private SessionStartedDelegate sessionStartedDelegate;
    private SessionProgressDelegate sessionProgressDelegate;
    private RpProgressDelegate rpProgressDelegate;
    private SessionEndedDelegate sessionEndedDelegate;

    /**
     * Required before startSession. checkPrerequisites fails the start with an invalid-parameter
     * error while this is null.
     */
    private EKDatabase database;
    /**
     * Cleared when the session ends or when a stale state is reset. While it is set, the three
     * delegate setters keep the delegates they already hold.
     */
    private boolean locked;
    /**
     * Set by interrupt() and cleared on a fresh start. Once set, applyOverrideExitCode turns every
     * routed code into EKErrorCode.Interrupted and shouldRestartSession refuses to restart.
     */
    private boolean interrupted;
    /**
     * True from a fresh start until ObtainKeyExecute is sent; interrupt() has an effect only while
     * it is true.
     */
    private boolean sessionRunning;
    /**
     * Guards endSession so the close and disconnect happen once per attempt. It is reset just
     * before each connect, restarts included.
     */
    private boolean sessionEnding;

    /**
     * discoveryMetric is filled by executeAction from the caller's metric, and the connect and
     * disconnect metrics by the channel callbacks. connectAttempts counts every connect, restarts
     * included. All of them are reset only on a fresh start.
     */
    private final SPMetric discoveryMetric = new SPMetric("discoveryTime");
    private final SPMetric overallMetric = new SPMetric("overallTime");
    private final SPMetric connectMetric = new SPMetric("connectTime");
    private final SPMetric disconnectMetric = new SPMetric("disconnectTime");
    private final SPMetric connectAttempts = new SPMetric("connectAttempts");
    /**
     * One metric per broker command, appended by startKeyboxCommand and ended by endKeyboxCommand,
     * so the last entry is the command in flight.
     */
    private final ArrayList<SPMetric> keyboxCommandMetrics = new ArrayList<>();

    /**
     * Recreated on every fresh start and kept across restarts. All crypto and protocol state for
     * the current keybox lives here.
     */
    private CryptoContext cryptoContext;
    /**
     * Set after a programming pass returned 0, or when a pending Programming-type verification
     * failed. The next pass through the connection flow then skips programming, keeps the running
     * IV instead of reseeding it, and skips the legacy expiry check.
     */
    private boolean programmingSkipped;

    /**
     * Set when buildVerifyCodeCommand sends a Programming-type code on legacy firmware. It lets
     * remoteProgramCookies run the legacy batch and lets handleVerifyError retry once with the
     * plain code.
     */
    private boolean verifyCodePending;
    /**
     * Decoded from the VerifyEncryptedCode field of the server reply. It stays as it was when the
     * request returned something other than a JSONObject.
     */
    private byte[] verifyEncryptedCode;
    /**
     * Set when the stored legacy cookie expiry is not older than the keybox's last programmed
     * expiry and has not passed yet. It selects the Programming code type in
     * buildVerifyCodeCommand.
     */
    private boolean encryptedCodeVerified;

    /**
     * Loaded by the first hasProgrammingCookies call and then kept on this object.
     */
    private ArrayList<EKCookie> legacyProgrammingCookies;
    /**
     * Collects the cookies the keybox accepted in the current batch; only these are deleted from
     * the database afterwards.
     */
    private ArrayList<EKCookie> programmedCookies;
    /**
     * Position in the cookie batch being sent, or -1 when no batch is running.
     */
    private int currentCookieIndex = -1;

    /**
     * Public-facing callbacks. The started and ended ones are one-shot; the progress and
     * channel-ready ones may fire several times in one session.
     */
    interface SessionStartedDelegate { void onSessionStarted(@NonNull EKDeviceSession session); }
    interface SessionProgressDelegate { void onSessionProgress(@NonNull EKDeviceCommChannel commChannel); }
    interface RpProgressDelegate { void onChannelReady(@NonNull EKDeviceCommChannel channel); }
    interface SessionEndedDelegate { void onSessionEnded(@NonNull EKDeviceSession session, @NonNull EKDeviceSessionSummary summary); }

    /**
     * Internal chain callbacks. An int error of 0 means success, and any other value is an
     * EKErrorCode value.
     */
    private interface FrameResponseDelegate { void onFrameResponse(int error, @Nullable byte[] frame); }
    private interface PrepareCommandDelegate { void onCommand(int error, @Nullable TRBrokerCommand command); }
    private interface ParseFrameDelegate { void onParsedFrame(int error, @Nullable byte[] frame); }
    private interface BrokerErrorDelegate { void onBrokerError(int error); }
    private interface ReadMemoryDelegate { void onMemoryRead(int error, @Nullable byte[] frame); }
    interface CompletionDelegate { void onComplete(); }

    /**
     * Raw result from the channel. A non-null EKError means a transport failure, which
     * handleBrokerFrame turns into EKErrorCode.ReceiveIoError.
     */
    interface BrokerResponseDelegate { void onBrokerResponse(@Nullable EKError error, @Nullable byte[] data); }

    /**
     * Per-session crypto and protocol state shared by the whole command chain. A new one is made
     * on each fresh start, so nothing from a previous keybox carries over, while restarts keep it.
     */
    private class CryptoContext {
        /**
         * Read from secure storage under KPin after the configuration reply. Its first four bytes
         * must equal kPinAddress, and its first 16 bytes XOR'ed with a fixed mask form the frame
         * key.
         */
        byte[] pinBlob;
        /**
         * The 18 bytes taken by getPDAEncryptionKey from the authorization cookies; they are
         * appended to the SendConfiguration command.
         */
        byte[] pdaKey;
        /**
         * Four bytes read at offset 2 of the SendConfiguration reply.
         */
        long kPinAddress;
        /**
         * Set by parseSendConfigurationReply when the mode is Encrypted, and never cleared within
         * this context. Before it is set, frames go out and come in unencrypted.
         */
        boolean encryptionEnabled;
        /**
         * Last command handed to sendBrokerCommand. validateBrokerFrame checks the first byte of
         * each reply against its ack ids, so only one command may be in flight.
         */
        TRBrokerCommand pendingCommand;
        /**
         * Starts as a copy of pinSeed after the configuration reply. The cipher calls update it in
         * place on every frame, so frames must be encrypted and decrypted exactly once each and in
         * order.
         */
        byte[] cryptoIv;
        /**
         * Authorization cookies for the keybox's serial number, system code and crypto versions.
         * The first one is sent with ObtainKeyAuthorize, and crypto-roll steps may replace the
         * list or shrink it.
         */
        ArrayList<EKCookie> authorizationCookies;
        /**
         * Roll cookies looked up by serial number. Without a roll cookie no crypto roll is
         * attempted; without the workaround cookie the roll's verify and remote-program steps pass
         * 0 straight through.
         */
        EKCookie cryptoRollCookie;
        EKCookie cryptoRollWorkaroundCookie;
        /**
         * The 16 bytes that follow the battery status in the StartConnection or CryptoUpdate
         * reply. They seed the IV and are used to encrypt access codes.
         */
        byte[] pinSeed;
        /**
         * Signed byte from calculateTicksToAdjust, sent as the last byte of ObtainKey.
         */
        byte clockTicksToAdjust;
        /**
         * Raw configuration cookie data, from which the time-zone offset is read.
         */
        byte[] configData;
        /**
         * Access code encrypted by encryptAccessCode. It is sent with ObtainKey, ReleaseShackle,
         * WriteRtc and VerifyCode.
         */
        byte[] encryptedCode;
        /**
         * Encrypted at first; handleSecureConnectResult switches to Secure once if the keybox
         * rejects the mode.
         */
        @NonNull
        EKDeviceConnectionMode connectionMode = EKDeviceConnectionMode.Encrypted;
        /**
         * Keyholder time-zone offset in milliseconds, taken from the configuration cookie. It is
         * used for the clock adjustment and for the RTC write.
         */
        long timezoneOffset = 0L;
        /**
         * Not changed anywhere in this class, so calculateTicksToAdjust computes the adjustment on
         * every clock read.
         */
        boolean trustKeyTime = true;
        boolean keyboxReplyReceived = true;

        CryptoContext() {
        }
    }

    // ==================================================================================================
    // PUBLIC
    // ==================================================================================================

    EKDeviceSession(@NonNull Context context, @NonNull EKDeviceCommChannel commChannel) {
        // Only the application context is kept, which outlives the Activity or Service that
        // created the session.
        this.context = context.getApplicationContext();
        this.commChannel = commChannel;
    }

    public EKDeviceCommChannel getCommChannel() {
        return commChannel;
    }

    /**
     * Builds a new list on each call: discovery, the channel's metrics, every keybox command, two
     * derived metrics, the connect metrics and the overall time from the summary. It needs a
     * non-null summary, so call it only after a session has started.
     */
    @NonNull
    protected ArrayList<SPMetric> getMetrics() {
        ArrayList<SPMetric> result = new ArrayList<>();
        result.add(discoveryMetric);
        result.addAll(commChannel.getMetrics());
        result.addAll(keyboxCommandMetrics);

        SPMetric firstCommandTime = new SPMetric("firstCommandTime");
        SPMetric commTime = new SPMetric("commTime");
        // firstCommandTime copies the first command metric that has a non-zero start or end time.
        // commTime sums the durations of all commands; for example, commands of 40, 55 and 60 ms
        // give 155 ms.
        for (SPMetric m : keyboxCommandMetrics) {
            if (firstCommandTime.getStartTime() == 0 && firstCommandTime.getEndTime() == 0) {
                firstCommandTime.setStartTime(m.getStartTime());
                firstCommandTime.setEndTime(m.getEndTime());
            }
            commTime.incrementSum(m.getDuration());
        }
        result.add(firstCommandTime);
        result.add(commTime);

        result.add(connectMetric);
        result.add(connectAttempts);

        SPMetric overallTime = new SPMetric("overallTime");
        // Overall time is taken from the summary's start and end times, not from overallMetric.
        overallTime.setStartTime(summary.getStartTime());
        overallTime.setEndTime(summary.getEndTime());
        result.add(overallTime);

        return result;
    }

    /**
     * Returns the 18 bytes at offsets 15 to 32 of the first cookie whose type is SystemCode,
     * SingleLock or SystemCodeWithCodePerBox; other types are skipped. A null list or no matching
     * cookie gives null, which resolveCryptoRollCookies reports as
     * EKErrorCode.PdaEncryptionKeyLookupFailure.
     */
    public byte[] getPDAEncryptionKey(ArrayList<EKCookie> cookies) {
        if (cookies != null) {
            for (EKCookie cookie : cookies) {
                if (cookie.getType() != EKCookieType.SystemCode.integerValue()
                        && cookie.getType() != EKCookieType.SingleLock.integerValue()
                        && cookie.getType() != EKCookieType.SystemCodeWithCodePerBox.integerValue()) {
                    continue;
                }
                byte[] key = new byte[18];
                BitConverter.copyBytes(cookie.getData(), 15, key, 0, 18);
                return key;
            }
        }
        return null;
    }

    /**
     * Only a running session can be interrupted. From then on every result is overridden to EKErrorCode.Interrupted
     * and no restart is allowed.
     */
    public synchronized void interrupt() {
        // Synchronized so the flag and the channel interrupt are set together. Once
        // ObtainKeyExecute has been sent, sessionRunning is false and this call does nothing.
        if (sessionRunning) {
            interrupted = true;
            commChannel.interrupt();
        }
    }

    public boolean isCommChannelConnected() {
        return commChannel.getConnectionState() == EKDeviceCommChannel.State.Connected;
    }

    public boolean isCommChannelDisconnected() {
        return commChannel.getConnectionState() == EKDeviceCommChannel.State.Disconnected;
    }

    public boolean isLocked() {
        return locked;
    }

    @Override
    @NonNull
    public String getSessionId() {
        // The id comes from the channel; it also names the restart timer.
        return commChannel.getSessionId();
    }

    public void setDatabase(EKDatabase database) {
        this.database = database;
    }

    public void setRPProgressDelegate(@Nullable RpProgressDelegate delegate) {
        rpProgressDelegate = delegate;
    }

    public void setSessionStartedDelegate(@Nullable SessionStartedDelegate delegate) {
        // While locked, the new delegate is dropped with only a debug log and the current one
        // stays.
        if (locked) {
            logDebug("setSessionStartedDelegate", "Session is locked, cannot take over session start delegate");
            return;
        }
        sessionStartedDelegate = delegate;
    }

    public void setSessionProgressDelegate(@Nullable SessionProgressDelegate delegate) {
        if (locked) {
            logDebug("setSessionProgressDelegate", "Session is locked, cannot take over session progress delegate");
            return;
        }
        sessionProgressDelegate = delegate;
    }

    public void setSessionEndedDelegate(@Nullable SessionEndedDelegate delegate) {
        if (locked) {
            logDebug("setSessionEndedDelegate", "Session is locked, cannot take over session end delegate");
            return;
        }
        sessionEndedDelegate = delegate;
    }

    public void startSession(@NonNull EKDeviceSessionOptions sessionOptions) {
        // A fresh start clears metrics, crypto state and summary. Restarts after connect failures
        // go through startSessionInternal(true, ...) instead.
        startSessionInternal(false /* restart */, sessionOptions);
    }

    public void notifySessionStarted() {
        // Called from the channel's onConnected. If interrupt() landed while connecting, the
        // started delegate is skipped and the session ends; notifySessionEnded then reports
        // EKErrorCode.Interrupted through applyOverrideExitCode, and no restart is made.
        if (interrupted) {
            logDebug("notifySessionStarted", "Session has been interrupted, aborting connection");
            endSession();
            return;
        }

        logDebug("notifySessionStarted", "Session Started for %s", commChannel.toString());
        changeState(EKDeviceSessionState.CommChannelConnected);

        // One-shot: the field is cleared before the call, so a second connect notification finds
        // no delegate.
        SessionStartedDelegate delegate = sessionStartedDelegate;
        sessionStartedDelegate = null;
        safeNotifySessionStarted(delegate, this);
    }

    // ==================================================================================================
    // SESSION ACTIVATION
    // ==================================================================================================

    private void startSessionInternal(boolean restartingSession, @NonNull EKDeviceSessionOptions sessionOptions) {

        // On restart the state, WaitForRestart at that point, is forced to Disconnected so the
        // check below passes.
        if (restartingSession) {
            logDebug("doStartSession", "This is restart, forcing session state to disconnected.");
            state = EKDeviceSessionState.Disconnected;
        }

        EKDeviceCommChannel.State commChannelState = commChannel.getConnectionState();
        // Without this reset, a channel that dropped without the session noticing would block
        // every later start. State and lock are reset together.
        if (commChannelState == EKDeviceCommChannel.State.Disconnected && state != EKDeviceSessionState.Disconnected) {
            state = EKDeviceSessionState.Disconnected;
            locked = false;
            logDebug("doStartSession", "Session State is not idle (%s), but comm channel state is disconnected, forcing session state to Disconnected", state);
        }

        // Any other state means a run is active, and the call returns without any callback.
        if (state != EKDeviceSessionState.Disconnected) {
            logDebug("doStartSession", "Session State is not disconnected, can't start now, state: %s", state);
            return;
        }

        // If not a restarting session, reset session data
        if (!restartingSession) {

            // Metrics, crypto context and summary are rebuilt only here and keep their values
            // across restarts, so connectAttempts keeps counting toward the restart limit.
            resetMetrics();

            cryptoContext = new CryptoContext();

            summary = new EKDeviceSessionSummary();
            summary.startSessionOptions = sessionOptions;
            summary.commChannel = commChannel;
            // Command logging into the summary follows the database's debug flag, not the static
            // debugEnabled.
            summary.setDebugEnabled(database != null && database.isDebugEnabled());
            summary.userSessionId = sessionOptions.getSessionId();

            interrupted = false;
            sessionRunning = true;

            // A failed prerequisite ends the session before any connect. The summary records
            // EKErrorCode.StartBrokerSessionError, with the cause in startSessionError.
            EKError sessionError = checkPrerequisites();
            if (sessionError != null) {
                summary.exitCode = EKErrorCode.StartBrokerSessionError;
                summary.startSessionError = sessionError;
                endSession();
                return;
            }
        }
        // Restarting session, just reset the summary to the default values if needed
        else {
            // A restart keeps metrics and crypto state; only per-attempt state in the summary is
            // dropped.
            summary.clearStateForRestart();
        }

        // Cleared here so that endSession can run again for this attempt.
        sessionEnding = false;
        connectCommChannel();
    }

    /**
     * Returns the first failing check: a missing database, then Bluetooth problems from
     * EKError.checkForBluetoothErrors. Null means the start may proceed.
     */
    private EKError checkPrerequisites() {
        // Verify we're in a known state before we begin
        if (database == null) {
            return EKError.invalidParamError("database", "Database not set! Must call setDatabase prior to starting a device session.");
        }

        EKError btError = EKError.checkForBluetoothErrors(context);
        if (btError != null) {
            return btError;
        }

        return null;
    }

    private void resetMetrics() {
        discoveryMetric.reset();
        overallMetric.reset();
        connectMetric.reset();
        disconnectMetric.reset();
        connectAttempts.reset();
        keyboxCommandMetrics.clear();
    }

    /**
     * Each call counts one connect attempt, which shouldRestartSession compares against the
     * options' limit. onConnected leads to notifySessionStarted. onDisconnected goes to
     * onCommChannelDisconnected, which handles both failed connects and later drops.
     */
    private void connectCommChannel() {
        changeState(EKDeviceSessionState.ConnectingCommChannel);
        connectMetric.start();
        connectAttempts.increment();
        commChannel.connect(summary.startSessionOptions.getCommChannelConnectTimeout(), new EKDeviceCommChannel.CommChannelDelegate() {
            @Override public void onConnected(@NonNull EKDeviceCommChannel commChannel) {
                onSessionConnected();
            }
            @Override public void onDisconnected(@NonNull EKDeviceCommChannel commChannel, @Nullable EKError error) {
                onCommChannelDisconnected(error);
            }
        });
    }

    private void onSessionConnected() {
        connectMetric.end();
        notifySessionStarted();
    }

    // ==================================================================================================
    // KEYBOX COMMAND METRICS
    // ==================================================================================================

    public void startKeyboxCommand() {
        // Names each metric by its position, so the first command is keyboxCommandTime-0. The
        // method is public, so callers outside the chain can also time commands.
        SPMetric metric = new SPMetric("keyboxCommandTime-" + keyboxCommandMetrics.size());
        metric.start();
        keyboxCommandMetrics.add(metric);
    }

    public void endKeyboxCommand() {
        // Ends the most recent metric. With no metric started it does nothing, and calling it
        // twice ends the same metric again.
        if (keyboxCommandMetrics.size() > 0) {
            keyboxCommandMetrics.get(keyboxCommandMetrics.size() - 1).end();
        }
    }

    // ==================================================================================================
    // ACTIONS
    // ==================================================================================================

    private void trackCbsEntry() {
        // Records a CBS-code entry only for ObtainKey with a non-empty code. Tracking failures are
        // logged and never stop the session.
        try {
            EKDeviceAction action = summary.startSessionOptions.getAction();
            if (action == EKDeviceAction.ObtainKey && UUString.isNotEmpty(summary.startSessionOptions.getCbsCode())) {
                database.addTracking(EKTrackingAction.EnterCbsCode);
            }
        } catch (Exception e) {
            logError("trackCbsEnteredIfNeeded", e);
        }
    }

    /**
     * Starts the command chain on an already connected channel. It copies the discovery times,
     * then resets the three programming flags so a previous run's programming state cannot steer
     * this one.
     */
    public void executeAction(@NonNull SPMetric discoveryMetric) {
        this.discoveryMetric.setStartTime(discoveryMetric.getStartTime());
        this.discoveryMetric.setEndTime(discoveryMetric.getEndTime());

        trackCbsEntry();

        programmingSkipped = false;
        verifyCodePending = false;
        encryptedCodeVerified = false;

        startInitialFlow(new CompletionDelegate() {
            // These actions end with code 0. A failure inside an action has already ended the
            // session with its own code, and later endSessionWithError calls are ignored while the
            // session is ending.
            private void endAfterInventory() {
                endSessionWithError(0);
            }

            private void endAfterActivity() {
                endSessionWithError(0);
            }

            private void saveActivityThenEnd() {
                // ReadActivity reads records until a read fails, replaces the stored activity for
                // this serial number, then ends.
                saveActivity(() -> endAfterActivity());
            }

            // A nonzero result, including EKErrorCode.NoResponse when there was nothing to program, runs the
            // requested action. Zero means cookies were just programmed, and the connection flow
            // runs again with programming skipped. On the next onComplete, remoteProgramCookies
            // then returns EKErrorCode.NoResponse and the action runs.
            private void handleRemoteProgramming(int error) {
                if (error != 0) {
                    switch (summary.startSessionOptions.getAction()) {
                        case ObtainKey:
                            obtainKeyFor(EKDeviceSession.this);
                            break;
                        case ReleaseShackle:
                            runReleaseShackle();
                            break;
                        case AddToInventory:
                            addToInventory(() -> endAfterInventory());
                            break;
                        case ProgramKeybox:
                            writeKeyboxMemory();
                            break;
                        case ReadActivity:
                            handleAddToInventory(() -> saveActivityThenEnd());
                            break;
                        default:
                            break;
                    }
                } else {
                    programmingSkipped = true;
                    verifyCodePending = false;
                    encryptedCodeVerified = false;
                    // Reruns the whole chain from a new StartConnection with this same delegate,
                    // so onComplete runs again afterwards.
                    startInitialFlow(this);
                }
            }

            @Override
            public void onComplete() {
                remoteProgramCookies(error -> handleRemoteProgramming(error));
            }
        });
    }

    // Connects, sends identity and configuration, then remote programs the keybox if needed
    private void startInitialFlow(@NonNull CompletionDelegate completionDelegate) {
        // Chain order: StartConnection with one Secure retry, SendIdentity, SendConfiguration,
        // remote programming, crypto roll, KOld expiry, the legacy expiry check, VerifyCode and
        // ReadRtc; completionDelegate.onComplete runs last. A failed connect ends the session.
        connectEncrypted(error -> handleConnectResult(completionDelegate, error));
    }

    private void handleConnectResult(CompletionDelegate completionDelegate, int error) {
        if (error != 0) {
            endSessionWithError(error);
        } else {
            // Errors from the identity step end the session inside sendIdentity; configuration
            // follows only on success.
            sendIdentityThen(() -> sendConfigurationThen(completionDelegate));
        }
    }

    private void sendConfigurationThen(@NonNull CompletionDelegate completionDelegate) {
        prepareConfigurationThen(() -> remoteProgramThen(completionDelegate));
    }

    private void remoteProgramThen(@NonNull CompletionDelegate completionDelegate) {
        // A result of 0 here means cookies were programmed, so the chain starts over. Any other
        // code, including EKErrorCode.NoResponse when there was nothing to program, moves on to
        // the crypto roll.
        remoteProgramCookies(error -> handleProgrammingResult(completionDelegate, error));
    }

    private void handleProgrammingResult(CompletionDelegate completionDelegate, int error) {
        if (error != 0) {
            // The roll's own result does not stop the chain: handleCryptoRollError stores it in
            // the summary and goes on. The exception is a roll that left no authorization cookies,
            // which ends the session in continueWithCryptoRollResult.
            attemptCryptoRoll(cryptoRollError -> handleCryptoRollError(completionDelegate, cryptoRollError));
        } else {
            // Programming changed the keybox, so the connection is rebuilt from StartConnection
            // with programming skipped, and the verification flags are cleared for the new pass.
            programmingSkipped = true;
            verifyCodePending = false;
            encryptedCodeVerified = false;
            startInitialFlow(completionDelegate);
        }
    }

    private void handleCryptoRollError(CompletionDelegate completionDelegate, int error) {
        summary.cryptoRollError = error;
        // After the roll, KOld cookies are dropped if expired, the legacy programming expiry is
        // checked, the code is verified and the clock is read, in that order.
        checkCryptoRoll(() -> checkProgrammingExpiryThenVerify(completionDelegate));
    }

    private void checkProgrammingExpiryThenVerify(@NonNull CompletionDelegate completionDelegate) {
        checkLastProgrammedExpireDate(() -> verifyCodeThenReadRtc(completionDelegate));
    }

    private void verifyCodeThenReadRtc(@NonNull CompletionDelegate completionDelegate) {
        verifyAndSendCode(() -> readRtcThenComplete(completionDelegate));
    }

    private void readRtcThenComplete(@NonNull CompletionDelegate completionDelegate) {
        // The clock read is the last step before the action; a failure ends the session.
        readRtc(error -> completeIfNoError(completionDelegate, error));
    }

    private void completeIfNoError(CompletionDelegate completionDelegate, int error) {
        if (error != 0) {
            endSessionWithError(error);
        } else {
            completionDelegate.onComplete();
        }
    }

    private void completeWithNoError() {
        // Used as the final step of the release-shackle path.
        endSessionWithError(0);
    }

    // ==================================================================================================
    // START CONNECTION
    // ==================================================================================================

    private void connectEncrypted(@NonNull BrokerErrorDelegate errorDelegate) {
        startConnectionWithMode(EKDeviceConnectionMode.Encrypted, error -> handleSecureConnectResult(errorDelegate, error));
    }

    private void handleSecureConnectResult(BrokerErrorDelegate errorDelegate, int error) {
        // Status 0x2B (EKErrorCode.InvalidOperationMode) on the encrypted StartConnection causes one retry in Secure mode.
        // The second result is passed on as it is.
        if (error == EKErrorCode.InvalidOperationMode) {
            startConnectionWithMode(EKDeviceConnectionMode.Secure, errorDelegate);
        } else {
            errorDelegate.onBrokerError(error);
        }
    }

    /**
     * The mode is stored before the command is built. prepareStartConnectionCommand writes it as
     * the command's only byte, and parseSendConfigurationReply later reads it to decide whether to
     * switch encryption on.
     */
    private void startConnectionWithMode(@NonNull EKDeviceConnectionMode mode, @NonNull BrokerErrorDelegate errorDelegate) {
        cryptoContext.connectionMode = mode;
        prepareStartConnectionCommand((error, command) -> handleStartConnection(errorDelegate, error, command));
    }

    private void prepareStartConnectionCommand(@NonNull PrepareCommandDelegate prepareCommandDelegate) {
        TRBrokerCommand command = new TRBrokerCommand(TRBrokerCommandId.StartConnection);
        command.writeUInt8(cryptoContext.connectionMode.integerValue());
        safeNotifyPrepareCommand(prepareCommandDelegate, 0, command);
    }

    private void handleStartConnection(BrokerErrorDelegate errorDelegate, int error, TRBrokerCommand command) {
        if (error != 0) {
            safeNotifyBroker(errorDelegate, error);
        } else {
            // The reply is parsed only after the transport and frame checks have passed.
            sendBrokerCommand(command, (commandError, frame) -> handleStartConnectionReply(errorDelegate, commandError, frame));
        }
    }

    private void handleStartConnectionReply(BrokerErrorDelegate errorDelegate, int error, byte[] data) {
        if (error != 0) {
            safeNotifyBroker(errorDelegate, error);
        } else {
            // On success the progress delegate learns that the keybox answered.
            int finalError = readStartConnectionReply(data);
            if (finalError == 0) {
                notifySessionProgress();
            }

            // return success or failure
            safeNotifyBroker(errorDelegate, finalError);
        }
    }

    /**
     * Reply layout after the two-byte header: family, product and firmware bytes at 2 to 4, then
     * serial number at 5 and system code at 9, four bytes each. KSys and KOld crypto versions
     * follow at 13 and 15, two bytes each, then a calendar time from 17 to 22 and battery status
     * from 23. The CryptoUpdate reply is parsed here too and refreshes the same fields.
     */
    private int readStartConnectionReply(@Nullable byte[] data) {
        if (data == null) {
            logDebug("parseStartConnectionReply", " ******** frame IS NULL!!! This is a developer error! ******** ");
            return applyOverrideExitCode(EKErrorCode.UnhandledError);
        }

        summary.snapshot.familyCode = (short)BitConverter.getUInt8(data, 2);
        summary.snapshot.productCode = (short)BitConverter.getUInt8(data, 3);
        summary.snapshot.firmwareVersion = (short)BitConverter.getUInt8(data, 4);
        summary.snapshot.serialNumber = BitConverter.getUInt32(1, data, 5);
        summary.snapshot.systemCode = BitConverter.getUInt32(1, data, 9);
        summary.snapshot.cryptoVersionKSys = BitConverter.getUInt16(0, data, 13);
        summary.snapshot.cryptoVersionKOld = BitConverter.getUInt16(0, data, 15);
        summary.snapshot.timestamp = BitConverter.calendarTimeAtIndex(data, 17);

        // The battery status length comes from the snapshot's buffer, so the pin seed starts at 23
        // plus that length; a 2-byte buffer, for example, puts the seed at bytes 25 to 40.
        int index = 23;
        index += BitConverter.copyBytes(data, index, summary.snapshot.rawBatteryStatus, 0, summary.snapshot.rawBatteryStatus.length);

        logDebug("parseStartConnectionReply", "     FamilyCode: %X", summary.snapshot.familyCode);
        logDebug("parseStartConnectionReply", "    ProductCode: %X", summary.snapshot.productCode);
        logDebug("parseStartConnectionReply", "FirmwareVersion: %d", summary.snapshot.firmwareVersion);
        logDebug("parseStartConnectionReply", "   SerialNumber: %d", summary.snapshot.serialNumber);
        logDebug("parseStartConnectionReply", "     SystemCode: %X", summary.snapshot.systemCode);
        logDebug("parseStartConnectionReply", "     CryptoKSys: %d", summary.snapshot.cryptoVersionKSys);
        logDebug("parseStartConnectionReply", "     CryptoKOld: %d", summary.snapshot.cryptoVersionKOld);
        logDebug("parseStartConnectionReply", "     BrokerTime: %s", SPDate.formatCompactDate(summary.snapshot.timestamp));
        logDebug("parseStartConnectionReply", "  BatteryStatus: %s", UUString.byteToHex(summary.snapshot.rawBatteryStatus));

        // The 16 bytes after the battery status become the pin seed for the IV and code
        // encryption. keyTime, saved next, is the phone clock that the tick adjustment and the
        // KOld expiry check compare against.
        cryptoContext.pinSeed = UUData.subData(data, index, 16);

        // saving time for keys and time adjustments
        summary.keyTime = System.currentTimeMillis();

        // When a keybox is being programmed from a stored snapshot, a different serial number
        // stops the session with EKErrorCode.ProgramWrongKeybox before anything is written.
        if (summary.startSessionOptions.getTrackingAction() == EKTrackingAction.ProgramKeybox &&
                summary.startSessionOptions.getMemorySnapshot().serialNumber != summary.snapshot.serialNumber) {
            return applyOverrideExitCode(EKErrorCode.ProgramWrongKeybox);
        }

        return applyOverrideExitCode(0);
    }

    // ==================================================================================================
    // IDENTITY AND CONFIGURATION
    // ==================================================================================================

    private void sendIdentityThen(@NonNull CompletionDelegate completionDelegate) {
        prepareIdentityCommand((error, command) -> sendIdentity(completionDelegate, error, command));
    }

    /**
     * The first KeyId cookie is sent unchanged. Without one the session ends with
     * EKErrorCode.CookieLookupFailure.
     */
    private void prepareIdentityCommand(@NonNull PrepareCommandDelegate prepareCommandDelegate) {
        EKCookie keyIdCookie = database.getFirstCookieOfType(EKCookieType.KeyId);
        if (keyIdCookie == null) {
            safeNotifyPrepareCommand(prepareCommandDelegate, EKErrorCode.CookieLookupFailure, null);
            return;
        }

        TRBrokerCommand command = new TRBrokerCommand(TRBrokerCommandId.SendIdentity);
        command.writeBytes(keyIdCookie.getData());
        safeNotifyPrepareCommand(prepareCommandDelegate, 0, command);
    }

    /**
     * Sent through sendCommandThenComplete, so a failed identity command ends the session via
     * handleVerifyError.
     */
    private void sendIdentity(CompletionDelegate completionDelegate, int error, TRBrokerCommand command) {
        if (error != 0) {
            endSessionWithError(error);
        } else {
            sendCommandThenComplete(command, completionDelegate);
        }
    }

    private void prepareConfigurationThen(@NonNull CompletionDelegate completionDelegate) {
        prepareConfigurationCommand((error, command) -> sendConfiguration(completionDelegate, error, command));
    }

    private void sendConfiguration(CompletionDelegate completionDelegate, int error, TRBrokerCommand command) {
        if (error != 0) {
            endSessionWithError(error);
            return;
        }
        // Unlike identity, the reply payload is needed here, so it goes through sendBrokerCommand
        // and is parsed.
        sendBrokerCommand(command, (sendStatus, data) -> handleConfigurationReply(completionDelegate, sendStatus, data));
    }

    private void handleConfigurationReply(CompletionDelegate completionDelegate, int error, byte[] data) {
        if (error != 0) {
            endSessionWithError(error);
            return;
        }
        int configurationError = parseSendConfigurationReply(data);
        if (configurationError != 0) {
            endSessionWithError(configurationError);
            return;
        }
        completionDelegate.onComplete();
    }

    /**
     * Depends on the snapshot from StartConnection, because the cookie lookup keys on its serial
     * number, system code and crypto versions. The payload is the configuration cookie followed by
     * the 18-byte PDA key.
     */
    private void prepareConfigurationCommand(@NonNull PrepareCommandDelegate prepareCommandDelegate) {
        final EKCookie configurationCookie = database.getFirstCookieOfType(EKCookieType.Configuration);
        if (configurationCookie == null) {
            safeNotifyPrepareCommand(prepareCommandDelegate, EKErrorCode.CookieLookupFailure, null);
            return;
        }

        // The configuration data also carries the time-zone offset in quarter hours; -20, for
        // example, becomes -20 × 15 × 60 × 1000 = -18,000,000 ms.
        cryptoContext.configData = configurationCookie.getData();
        // Offset is stored in quarter hours
        cryptoContext.timezoneOffset = EKCookieParser.getConfigTimezoneOffset(cryptoContext.configData) * 15 * 60 * 1000;

        // Must run before the command is built, because it sets pdaKey, which the command carries.
        int resolveError = resolveCryptoRollCookies(summary.snapshot.serialNumber, summary.snapshot.systemCode, summary.snapshot.cryptoVersionKSys, summary.snapshot.cryptoVersionKOld);
        if (resolveError != 0) {
            safeNotifyPrepareCommand(prepareCommandDelegate, resolveError, null);
            return;
        }

        TRBrokerCommand command = new TRBrokerCommand(TRBrokerCommandId.SendConfiguration);
        command.writeBytes(configurationCookie.getData());
        command.writeBytes(cryptoContext.pdaKey);
        safeNotifyPrepareCommand(prepareCommandDelegate, 0, command);
    }

    /**
     * A system code of 0 is rejected before any lookup. A null or empty cookie list gives EKErrorCode.AuthorizationCookieLookupFailure,
     * and cookies without a PDA key give EKErrorCode.PdaEncryptionKeyLookupFailure.
     */
    private int resolveCryptoRollCookies(long serialNumber, long systemCode, int kSys, int kOld) {
        if (systemCode == 0L) {
            return applyOverrideExitCode(EKErrorCode.NeedSystemCode);
        }

        // Roll and workaround cookies are loaded only when authorization cookies exist and a PDA
        // key was found.
        ArrayList<EKCookie> cookies = loadAuthorizationCookiesFromStorage(serialNumber, systemCode, kSys, kOld);
        if (cookies != null && cookies.size() != 0) {
            byte[] pdaKey = getPDAEncryptionKey(cookies);
            if (pdaKey == null) {
                return applyOverrideExitCode(EKErrorCode.PdaEncryptionKeyLookupFailure);
            }

            cryptoContext.authorizationCookies = cookies;
            cryptoContext.cryptoRollCookie = database.getCryptoRollCookie(serialNumber);
            cryptoContext.cryptoRollWorkaroundCookie = database.getCryptoRollWorkaroundCookie(serialNumber);
            cryptoContext.pdaKey = pdaKey;
            return applyOverrideExitCode(0);
        }

        return applyOverrideExitCode(EKErrorCode.AuthorizationCookieLookupFailure);
    }

    /**
     * Database exceptions are logged and turned into null, which resolveCryptoRollCookies treats
     * like an empty list.
     */
    private ArrayList<EKCookie> loadAuthorizationCookiesFromStorage(long serialNumber, long systemCode, int kSys, int kOld) {
        ArrayList<EKCookie> cookies;
        try {
            cookies = database.listAuthorizationCookies(serialNumber, systemCode, kSys, kOld);
        } catch (Exception e) {
            logError("loadAuthorizationCookiesFromStorage", e);
            cookies = null;
        }
        return cookies;
    }

    /**
     * This reply still arrives in the clear. Encryption switches on here, so the next frame sent
     * is the first encrypted one.
     */
    private int parseSendConfigurationReply(@Nullable byte[] data) {
        if (data == null) {
            logDebug("parseSendConfigurationReply", " ******** frame IS NULL!!! This is a developer error! ******** ");
            return applyOverrideExitCode(EKErrorCode.UnhandledError);
        }

        // Secure mode leaves encryptionEnabled as it was.
        if (cryptoContext.connectionMode.isEncrypted()) {
            cryptoContext.encryptionEnabled = true;
        }

        cryptoContext.kPinAddress = BitConverter.getUInt32(1, data, 2);
        cryptoContext.pinBlob = database.getSecureBlob(SPSecureStorageKeys.KPin);
        if (cryptoContext.pinBlob == null) {
            return applyOverrideExitCode(EKErrorCode.KPinLookupFailure);
        }

        // The first four bytes of the stored KPin blob hold the address it belongs to. A keybox
        // reporting a different kPinAddress is refused with EKErrorCode.KpinVerifyFailed before any code is encrypted
        // with that blob.
        long storedPinAddress = BitConverter.getUInt32(1, cryptoContext.pinBlob, 0);
        if (cryptoContext.kPinAddress != storedPinAddress) {
            return applyOverrideExitCode(EKErrorCode.KpinVerifyFailed);
        }

        // Only a pass that has not skipped programming seeds the IV from the pin seed. After a
        // rerun with programmingSkipped, the IV carries on from its current value.
        if (!programmingSkipped) {
            cryptoContext.cryptoIv = UUData.copy(cryptoContext.pinSeed);
        }

        logDebug("parseSendConfigurationReply", "kPinAddress: 0x%x", cryptoContext.kPinAddress);
        return applyOverrideExitCode(0);
    }

    // ==================================================================================================
    // REMOTE PROGRAMMING
    // ==================================================================================================

    private void remoteProgramCookies(@NonNull BrokerErrorDelegate errorDelegate) {
        // A batch runs when programming is not skipped and either the firmware is not legacy or a
        // Programming-type VerifyCode has set verifyCodePending. Other firmware therefore programs
        // on the call from remoteProgramThen, and legacy firmware on the later call from
        // executeAction's onComplete. Every other case reports EKErrorCode.NoResponse.
        if (!programmingSkipped && (!usesLegacyFirmware() || verifyCodePending)) {
            ArrayList<EKCookie> cookies;
            if (usesLegacyFirmware()) {
                cookies = legacyProgrammingCookies;
            } else {
                cookies = database.listProgrammingCookies(summary.snapshot.serialNumber, summary.snapshot.systemCode);
            }

            // Cleared for each batch, so the later deletion covers only this batch.
            if (programmedCookies == null) {
                programmedCookies = new ArrayList<>();
            } else {
                programmedCookies.clear();
            }

            if (cookies != null && cookies.size() > 0) {
                currentCookieIndex = 0;
                // The channel-ready delegate is told before the first cookie goes out.
                notifyCommChannelDelegate();
                sendCookies(errorDelegate, cookies);
            } else {
                errorDelegate.onBrokerError(EKErrorCode.NoResponse);
            }
            return;
        }

        errorDelegate.onBrokerError(EKErrorCode.NoResponse);
    }

    private void sendCookies(@NonNull BrokerErrorDelegate errorDelegate, ArrayList<EKCookie> cookies) {
        // Sends the cookie at currentCookieIndex. handleCookieResult advances the index and calls
        // back here, so cookies go out one after another.
        remoteProgramCookie(cookies.get(currentCookieIndex), error -> handleCookieResult(cookies, errorDelegate, error));
    }

    private void remoteProgramCookie(EKCookie cookie, @NonNull BrokerErrorDelegate errorDelegate) {
        prepareRemoteProgramCommand(cookie, (error, command) -> sendPreparedCommand(errorDelegate, error, command));
    }

    /**
     * Firmware that is not legacy gets the full stored cookie.
     */
    private void prepareRemoteProgramCommand(EKCookie cookie, @NonNull PrepareCommandDelegate prepareCommandDelegate) {
        TRBrokerCommand command = new TRBrokerCommand(TRBrokerCommandId.RemoteProgram);
        byte[] data = cookie.getData();
        if (usesLegacyFirmware()) {
            // Older firmware takes only the cookie length stored in byte 3
            int length = BitConverter.getUInt8(data, 3);
            // A length byte of 40, for example, sends bytes 0 to 39 and leaves out any later bytes
            // of the stored cookie.
            byte[] payload = new byte[length];
            BitConverter.copyBytes(data, 0, payload, 0, length);
            command.writeBytes(payload);
        } else {
            command.writeBytes(data);
        }
        safeNotifyPrepareCommand(prepareCommandDelegate, 0, command);
    }

    private void sendPreparedCommand(BrokerErrorDelegate errorDelegate, int error, TRBrokerCommand command) {
        if (error != 0) {
            safeNotifyBroker(errorDelegate, error);
        } else {
            sendCommandWithErrorDelegate(command, errorDelegate);
        }
    }

    /**
     * A failed cookie is skipped and is not added to programmedCookies, so it is not deleted from
     * the database. On legacy firmware, EKErrorCode.NoResponse on the first cookie stops the batch at once.
     */
    private void handleCookieResult(ArrayList<EKCookie> cookies, BrokerErrorDelegate errorDelegate, int error) {
        // Only accepted cookies are recorded and tracked.
        if (error == 0) {
            EKCookie cookie = cookies.get(currentCookieIndex);
            programmedCookies.add(cookie);
            trackRemoteProgramming(cookie);
        }
        else {
            if (usesLegacyFirmware()) {
                if (currentCookieIndex == 0 && error == EKErrorCode.NoResponse) {
                    clearProgrammingCookies(errorDelegate);
                    return;
                }
            }
        }

        // With more cookies left, the next index is sent. After the last cookie on legacy firmware
        // with at least one success, the last four bytes of the first programmed cookie go to
        // LastProgrammedExpireDate, and the batch is cleared whatever that write returns.
        if (cookies.size() > currentCookieIndex + 1) {
            currentCookieIndex++;
            sendCookies(errorDelegate, cookies);
        }
        else if (usesLegacyFirmware() && programmedCookies.size() > 0) {
            byte[] lastExpirePacket = new byte[4];
            byte[] cookieData = programmedCookies.get(0).getData();
            BitConverter.copyBytes(cookieData, cookieData.length - 4, lastExpirePacket, 0, 4);
            writeMemory(EKDeviceMemory.LastProgrammedExpireDate.getAddress(), EKDeviceMemory.LastProgrammedExpireDate.getSize(), lastExpirePacket, writeError -> clearProgrammingCookies(errorDelegate));
        } else {
            clearProgrammingCookies(errorDelegate);
        }
    }

    /**
     * Deletes only the accepted cookies, resets the index and reports 0 whether or not any cookie
     * was accepted; handleProgrammingResult treats that 0 as a completed programming pass.
     */
    private void clearProgrammingCookies(BrokerErrorDelegate errorDelegate) {
        database.deleteProgrammingCookies(programmedCookies);
        currentCookieIndex = -1;
        errorDelegate.onBrokerError(0);
    }

    /**
     * Tracks each accepted cookie by its id, the keybox serial number and the keybox time from the
     * snapshot.
     */
    private void trackRemoteProgramming(EKCookie cookie) {
        long cookieId = extractCookieId(cookie.getData());
        EKDeviceMemorySnapshot snapshot = summary.snapshot;
        database.addRemoteProgrammingTracking(cookieId, snapshot.serialNumber, snapshot.timestamp);
    }

    /**
     * Legacy cookies keep the 6-byte id ten bytes from the end, others at offset 9; a 40-byte
     * legacy cookie, for example, gives bytes 30 to 35. The six bytes are placed after two zero
     * bytes in an 8-byte buffer, which is read as a 64-bit value.
     */
    private long extractCookieId(byte[] cookieData) {
        byte[] idBytes = new byte[6];
        if (usesLegacyFirmware()) {
            BitConverter.copyBytes(cookieData, cookieData.length - 10, idBytes, 0, 6);
        } else {
            BitConverter.copyBytes(cookieData, 9, idBytes, 0, 6);
        }

        byte[] padded = new byte[8];
        BitConverter.copyBytes(idBytes, 0, padded, 2, 6);
        return BitConverter.getInt64(1, padded, 0);
    }

    /**
     * Loaded from the database by serial number and system code on the first call, then reused for
     * the rest of this object's life.
     */
    private boolean hasProgrammingCookies() {
        if (legacyProgrammingCookies == null) {
            legacyProgrammingCookies = database.list03ProgrammingCookies(summary.snapshot.serialNumber, summary.snapshot.systemCode);
        }
        return legacyProgrammingCookies.size() > 0;
    }

    /**
     * Firmware versions 6 and 8 take the legacy paths. These cover shortened remote-program
     * payloads, the status byte at offset 3 of remote-program replies, programming after code
     * verification and the expiry-date bookkeeping.
     */
    private boolean usesLegacyFirmware() {
        return summary.snapshot.firmwareVersion == 8 || summary.snapshot.firmwareVersion == 6;
    }

    /**
     * A null active network counts as not connected.
     */
    private boolean isNetworkConnected() {
        NetworkInfo networkInfo = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    /**
     * Runs only on legacy firmware with legacy cookies present, on a pass that has not skipped
     * programming; in every other case the chain goes straight on.
     */
    private void checkLastProgrammedExpireDate(@NonNull CompletionDelegate completionDelegate) {
        if (usesLegacyFirmware() && hasProgrammingCookies() && !programmingSkipped) {
            readMemory(EKDeviceMemory.LastProgrammedExpireDate, (error, data) -> handleLastProgrammedExpireDate(completionDelegate, error, data));
        } else {
            completionDelegate.onComplete();
        }
    }

    /**
     * Read failures are ignored, and the chain continues without marking the code verified.
     */
    private void handleLastProgrammedExpireDate(CompletionDelegate completionDelegate, int error, byte[] data) {
        if (error != 0) {
            completionDelegate.onComplete();
            return;
        }

        if (data != null && data.length > 0) {
            byte[] cookieData = legacyProgrammingCookies.get(0).getData();
            // The cookie expiry counts seconds after EKCoreTools.JAN_01_2000_MILLIS, so 86,400
            // means one day later. The time zone set on the calendar does not change the instant
            // it returns, so now is the current time.
            int cookieExpiry = BitConverter.getInt32(1, cookieData, cookieData.length - 4);
            int lastProgrammedExpiry = BitConverter.getInt32(1, data, 0);
            long cookieExpiryMillis = EKCoreTools.JAN_01_2000_MILLIS + cookieExpiry * 1000L;
            Calendar calendar = new GregorianCalendar();
            calendar.setTimeZone(TimeZone.getTimeZone("UTC"));
            long now = calendar.getTime().getTime();
            // The stored cookie must not be older than the keybox's last programmed expiry and
            // must not have expired. encryptedCodeVerified then makes the next VerifyCode use the
            // Programming code type.
            if (cookieExpiry >= lastProgrammedExpiry && cookieExpiryMillis >= now) {
                encryptedCodeVerified = true;
                // Only ObtainKey with a network connection asks the server for a verify code;
                // otherwise the chain continues with the requested access code.
                if (isNetworkConnected() && summary.startSessionOptions.getAction() == EKDeviceAction.ObtainKey) {
                    notifyCommChannelDelegate();
                    EKFramework.sharedInstance().getVerifyEncryptedCode(String.valueOf(summary.snapshot.serialNumber), cryptoContext.pinSeed, result -> handleVerifyEncryptedCode(completionDelegate, result));
                } else {
                    completionDelegate.onComplete();
                }
            } else {
                completionDelegate.onComplete();
            }
        } else {
            completionDelegate.onComplete();
        }
    }

    /**
     * A non-JSON result leaves verifyEncryptedCode as it was and only signals progress; either way
     * the chain continues.
     */
    private void handleVerifyEncryptedCode(CompletionDelegate completionDelegate, Object result) {
        if (result instanceof JSONObject) {
            verifyEncryptedCode = UUJson.safeGetDataFromBase64String((JSONObject) result, "VerifyEncryptedCode");
        } else {
            notifySessionProgress();
        }
        completionDelegate.onComplete();
    }

    // ==================================================================================================
    // CRYPTO ROLL
    // ==================================================================================================

    private void attemptCryptoRoll(@NonNull BrokerErrorDelegate errorDelegate) {
        // No roll cookie means there is nothing to roll, and 0 is passed on to
        // handleCryptoRollError.
        if (cryptoContext.cryptoRollCookie == null) {
            errorDelegate.onBrokerError(0);
            return;
        }

        // Roll steps: an optional programming-code verify, then CryptoUpdate, then an optional
        // workaround remote program followed by a memory write. The first failure is passed up.
        summary.cryptoRollAttempted = true;
        verifyRemoteProgrammingCode(error -> continueAfterCryptoRoll(errorDelegate, error));
    }

    private void continueAfterCryptoRoll(BrokerErrorDelegate errorDelegate, int error) {
        if (error != 0) {
            errorDelegate.onBrokerError(error);
            return;
        }
        sendCryptoUpdate(updateError -> continueAfterCryptoUpdate(errorDelegate, updateError));
    }

    private void continueAfterCryptoUpdate(BrokerErrorDelegate errorDelegate, int error) {
        if (error != 0) {
            errorDelegate.onBrokerError(error);
            return;
        }
        sendRemoteProgramming(finalError -> continueWithCryptoRollResult(errorDelegate, finalError));
    }

    private void continueWithCryptoRollResult(BrokerErrorDelegate errorDelegate, int error) {
        // An empty cookie list after the roll ends the session directly; otherwise the result is
        // passed up.
        if (cryptoContext.authorizationCookies.size() == 0) {
            endSessionWithError(EKErrorCode.AuthorizationCookieLookupFailure);
        } else {
            errorDelegate.onBrokerError(error);
        }
    }

    /**
     * Verifies the programming code from the workaround cookie, encrypted with the current pin
     * blob and seed, as a Programming-type VerifyCode.
     */
    private void verifyRemoteProgrammingCode(@NonNull BrokerErrorDelegate errorDelegate) {
        if (cryptoContext.cryptoRollWorkaroundCookie != null) {
            sendCommandWithErrorDelegate(createRemoteProgrammingVerifyCommand(), errorDelegate);
        } else {
            errorDelegate.onBrokerError(0);
        }
    }

    /**
     * The CryptoUpdate reply is expected with the StartConnection ack id and is parsed by
     * readStartConnectionReply, so it refreshes the snapshot, the pin seed and keyTime.
     */
    private void sendCryptoUpdate(@NonNull BrokerErrorDelegate errorDelegate) {
        sendBrokerCommand(createCryptoUpdateCommand(), (error, data) -> handleCryptoUpdateReply(errorDelegate, error, data));
    }

    private void handleCryptoUpdateReply(BrokerErrorDelegate errorDelegate, int error, byte[] data) {
        if (error != 0) {
            // Status 0x4A (EKErrorCode.CryptoKeysAlreadyRolled) is accepted as a completed roll without re-reading the snapshot.
            // Any other failure stops the roll.
            if (error != EKErrorCode.CryptoKeysAlreadyRolled) {
                errorDelegate.onBrokerError(error);
                return;
            }
        } else if ((error = readStartConnectionReply(data)) != 0) {
            errorDelegate.onBrokerError(error);
            return;
        }

        trackCryptoRoll(true);
        EKDeviceMemorySnapshot snapshot = summary.snapshot;
        // Authorization cookies are reloaded for the crypto versions just reported. An empty
        // result ends the session with EKErrorCode.AuthorizationCookieLookupFailure in continueWithCryptoRollResult.
        cryptoContext.authorizationCookies = loadAuthorizationCookiesFromStorage(snapshot.serialNumber, snapshot.systemCode, snapshot.cryptoVersionKSys, snapshot.cryptoVersionKOld);
        errorDelegate.onBrokerError(0);
    }

    /**
     * Remote-programs the workaround cookie. A failure records a failed roll; success goes on to
     * the memory write.
     */
    private void sendRemoteProgramming(@NonNull BrokerErrorDelegate errorDelegate) {
        if (cryptoContext.cryptoRollWorkaroundCookie != null) {
            sendCommandWithErrorDelegate(createRemoteProgramCommand(), error -> handleRemoteProgramResult(errorDelegate, error));
        } else {
            errorDelegate.onBrokerError(0);
        }
    }

    private void handleRemoteProgramResult(BrokerErrorDelegate errorDelegate, int error) {
        if (error != 0) {
            trackCryptoRoll(false);
            errorDelegate.onBrokerError(error);
        } else {
            writeCryptoRollWorkaroundMemory(errorDelegate);
        }
    }

    /**
     * Two blocks are written in order: the cookie's offset bytes go into the virtual-memory block,
     * then two zero bytes go to the address those bytes name.
     */
    private void writeCryptoRollWorkaroundMemory(@NonNull BrokerErrorDelegate errorDelegate) {
        byte[] offsetBytes = EKCookieParser.getCryptoRollWorkaroundPublicMemoryOffsetRawBytes(cryptoContext.cryptoRollWorkaroundCookie.getData());
        ArrayList<EKDeviceMemoryBlock> blocks = new ArrayList<>();

        EKDeviceMemoryBlock virtualBlock = new EKDeviceMemoryBlock(EKDeviceMemory.VirtualMemory);
        BitConverter.copyBytes(offsetBytes, 0, virtualBlock.buffer, 0, offsetBytes.length);
        blocks.add(virtualBlock);

        // Zero the two bytes at the offset named by the cookie
        long address = BitConverter.getUInt16(0, offsetBytes, 0);
        // If the first two offset bytes read as 0x0120, for example, the block clears addresses
        // 0x0120 and 0x0121.
        EKDeviceMemoryBlock clearBlock = new EKDeviceMemoryBlock(address, 2);
        BitConverter.zeroBytes(clearBlock.buffer, 0, clearBlock.buffer.length);
        blocks.add(clearBlock);

        writeMemoryBlocks(blocks, errorDelegate);
    }

    /**
     * Snapshots the summary at roll time with its metrics and writes a tracking row. Success is
     * true after an accepted CryptoUpdate and false after a failed workaround program.
     */
    private void trackCryptoRoll(boolean success) {
        summary.endTime = System.currentTimeMillis();
        summary.setMetrics(getMetrics());
        summary.fillDataFields();
        database.addCryptoRollTracking(summary, success);
    }

    /**
     * Equal KSys and KOld versions leave no old key to expire; otherwise CryptoRollInfo is read.
     */
    private void checkCryptoRoll(@NonNull CompletionDelegate completionDelegate) {
        if (summary.snapshot.cryptoVersionKSys == summary.snapshot.cryptoVersionKOld) {
            completionDelegate.onComplete();
        } else {
            readMemory(EKDeviceMemory.CryptoRollInfo, (error, data) -> handleCryptoInfo(completionDelegate, error, data));
        }
    }

    private void handleCryptoInfo(CompletionDelegate completionDelegate, int error, byte[] data) {
        if (error == 0) {
            // The two bytes at offset 6 count days after 2000-01-01. For example, 366 gives
            // 2001-01-01, because 2000 has 366 days.
            int days = BitConverter.getUInt16(0, data, 6);
            long kOldExpiryDateMilliSeconds = DateTools.getDateMilliseconds(2000, 1, 1, 0, 0, 0) + days * 86400000L;
            UULog.debug(getClass(), "readCryptoInfo", "KOld Expire Date=" + UUDate.formatRfc3999JavaDate(Long.valueOf(kOldExpiryDateMilliSeconds)));

            // Once the key time is past the KOld expiry, cookies for KOld are dropped. If none
            // remain the session ends with EKErrorCode.AuthorizationCookieLookupFailure. A failed read keeps all cookies.
            if (summary.keyTime > kOldExpiryDateMilliSeconds) {
                Iterator<EKCookie> iterator = cryptoContext.authorizationCookies.iterator();
                while (iterator.hasNext()) {
                    if (iterator.next().getEncryptionKeyNumber() == summary.snapshot.cryptoVersionKOld) {
                        iterator.remove();
                    }
                }
                if (cryptoContext.authorizationCookies.size() == 0) {
                    endSessionWithError(EKErrorCode.AuthorizationCookieLookupFailure);
                    return;
                }
            }
        }

        completionDelegate.onComplete();
    }

    // ==================================================================================================
    // VERIFY CODE
    // ==================================================================================================

    private void verifyAndSendCode(@NonNull CompletionDelegate completionDelegate) {
        // encryptAccessCode stores the encrypted code; createVerifyCodeCommand then chooses the
        // code type and bytes.
        int encryptError = encryptAccessCode();
        if (encryptError != 0) {
            endSessionWithError(encryptError);
        } else {
            sendCommandThenComplete(createVerifyCodeCommand(), completionDelegate);
        }
    }

    /**
     * Encrypts the requested access code with the pin blob and the StartConnection pin seed.
     * ObtainKey, ReleaseShackle and WriteRtc reuse the result. Returns only 0 or
     * EKErrorCode.Interrupted.
     */
    private int encryptAccessCode() {
        cryptoContext.encryptedCode = EKCryptoTools.encryptCode(
                cryptoContext.pinBlob,
                cryptoContext.pinSeed,
                summary.startSessionOptions.getAccessCode()
        );
        return applyOverrideExitCode(0);
    }

    /**
     * Shared error handler for every sendCommandThenComplete call. A failed VerifyCode that
     * carried a Programming code during ObtainKey is retried once with the user's code type:
     * clearing verifyCodePending and setting programmingSkipped makes buildVerifyCodeCommand take
     * its plain branch. Any other failure ends the session.
     */
    private void handleVerifyError(TRBrokerCommand command, CompletionDelegate completionDelegate, int error) {
        if (error != 0) {
            if (command != null
                    && command.commandId == TRBrokerCommandId.VerifyCode.code
                    && verifyCodePending
                    && summary.startSessionOptions.getAction() == EKDeviceAction.ObtainKey) {
                notifySessionProgress();
                verifyCodePending = false;
                programmingSkipped = true;
                sendCommandThenComplete(createVerifyCodeCommand(), completionDelegate);
            } else {
                endSessionWithError(error);
            }
        } else {
            completionDelegate.onComplete();
        }
    }

    // ==================================================================================================
    // OBTAIN KEY
    // ==================================================================================================

    static void obtainKeyFor(EKDeviceSession session) {
        // Static entry point used by the action dispatch; it runs the same path as runObtainKey.
        session.runObtainKey();
    }

    /**
     * ObtainKey path: EFlags read, ObtainKey, ObtainKeyAuthorize, backreads, then
     * ObtainKeyExecute, whose result becomes the exit code.
     */
    private void runObtainKey() {
        readEFlags(() -> obtainKey());
    }

    private void obtainKey() {
        prepareObtainKeyAndSend(error -> handleObtainKeyResult(error));
    }

    private void handleObtainKeyResult(int error) {
        if (error != 0) {
            endSessionWithError(error);
        } else {
            sendObtainKeyAuthorize(authorizeError -> handleObtainKeyAuthorizeResult(authorizeError));
        }
    }

    private void handleObtainKeyAuthorizeResult(int error) {
        if (error != 0) {
            endSessionWithError(error);
        } else {
            readBackreads(() -> executeObtainKey());
        }
    }

    private void executeObtainKey() {
        // The execute result ends the session, 0 included.
        sendObtainKeyExecute(error -> endSessionWithError(error));
    }

    private void prepareObtainKeyAndSend(@NonNull BrokerErrorDelegate errorDelegate) {
        buildObtainKeyCommand((error, command) -> sendPreparedObtainKeyCommand(errorDelegate, error, command));
    }

    private void sendPreparedObtainKeyCommand(BrokerErrorDelegate errorDelegate, int error, TRBrokerCommand command) {
        if (error != 0) {
            safeNotifyBroker(errorDelegate, error);
        } else {
            sendCommandWithErrorDelegate(command, errorDelegate);
        }
    }

    /**
     * Payload: the encrypted code, the packed CBS code, then the signed clock tick adjustment from
     * readRtc.
     */
    private void buildObtainKeyCommand(@NonNull PrepareCommandDelegate prepareCommandDelegate) {
        logDebug("prepareObtainKeyCommand", "vars.encryptedCode: %s, vars.clockTicksToAdjust: %d", UUString.byteToHex(cryptoContext.encryptedCode), cryptoContext.clockTicksToAdjust);
        TRBrokerCommand command = new TRBrokerCommand(TRBrokerCommandId.ObtainKey);
        command.writeBytes(cryptoContext.encryptedCode);

        // Service-level non-members use the CBS code stored for this keybox's serial number
        // instead of the one in the options.
        if (database.isServiceLevelNonMember()) {
            summary.startSessionOptions.setCbsCode(database.getCbsCode(summary.snapshot.serialNumber));
        }

        command.writeBytes(EKCbsCodeParser.packCbsCode(summary.startSessionOptions.getCbsCode()));
        command.writeByte(cryptoContext.clockTicksToAdjust);
        safeNotifyPrepareCommand(prepareCommandDelegate, 0, command);
    }

    private void sendObtainKeyAuthorize(@NonNull BrokerErrorDelegate errorDelegate) {
        sendCommandWithErrorDelegate(createObtainKeyAuthorizeCommand(), errorDelegate);
    }

    private void sendObtainKeyExecute(@NonNull BrokerErrorDelegate errorDelegate) {
        TRBrokerCommand command = createObtainKeyExecuteCommand();
        // Once the key is being released the session can no longer be interrupted
        sessionRunning = false;
        cryptoContext.keyboxReplyReceived = false;
        sendBrokerCommand(command, (error, data) -> handleObtainKeyExecuteReply(errorDelegate, error, data));
    }

    private void handleObtainKeyExecuteReply(BrokerErrorDelegate errorDelegate, int error, byte[] data) {
        if (error != 0) {
            safeNotifyBroker(errorDelegate, error);
        } else {
            safeNotifyBroker(errorDelegate, parseObtainKeyExecute(data));
        }
    }

    /**
     * Any non-null reply counts as success.
     */
    private int parseObtainKeyExecute(@Nullable byte[] data) {
        if (data == null) {
            logDebug("parseObtainKeyExecute", " ******** frame IS NULL!!! This is a developer error! ******** ");
            return applyOverrideExitCode(EKErrorCode.UnhandledError);
        }

        return applyOverrideExitCode(0);
    }

    // ==================================================================================================
    // RELEASE SHACKLE
    // ==================================================================================================

    private void runReleaseShackle() {
        // Release path: backreads, ReleaseShackle with the encrypted code, optional inventory, an
        // RTC write in the keyholder's time zone, then ReleaseShackleExecute; the session ends
        // with 0.
        readBackreads(this::runReleaseFlow);
    }

    private void runReleaseFlow() {
        releaseShackle(this::addToInventoryThenWriteRtc);
    }

    private void releaseShackle(@NonNull CompletionDelegate completionDelegate) {
        sendCommandThenComplete(createReleaseShackleCommand(), completionDelegate);
    }

    private void addToInventoryThenWriteRtc() {
        handleAddToInventory(this::runWriteRtc);
    }

    private void runWriteRtc() {
        writeRtc(this::finishRelease);
    }

    private void finishRelease() {
        executeReleaseShackle(this::completeWithNoError);
    }

    private void executeReleaseShackle(@NonNull CompletionDelegate completionDelegate) {
        sendCommandThenComplete(createReleaseShackleExecuteCommand(), completionDelegate);
    }

    // ==================================================================================================
    // INVENTORY
    // ==================================================================================================

    private void addToInventory(@NonNull CompletionDelegate completionDelegate) {
        // Inventory reads the keybox settings, then EFlags, then saves the snapshot with the flag
        // false.
        readKeyboxSettings(() -> readEFlagsThenUpdateSnapshot(completionDelegate));
    }

    private void handleAddToInventory(@NonNull CompletionDelegate completionDelegate) {
        // Runs only when the options ask for inventory.
        if (summary.startSessionOptions.addToInventory()) {
            addToInventory(completionDelegate);
        } else {
            completionDelegate.onComplete();
        }
    }

    private void readEFlagsThenUpdateSnapshot(@NonNull CompletionDelegate completionDelegate) {
        readEFlags(() -> updateKeyboxSnapshot(completionDelegate));
    }

    private void updateKeyboxSnapshot(@NonNull CompletionDelegate completionDelegate) {
        database.updateKeyboxSnapshot(summary.snapshot, false);
        completionDelegate.onComplete();
    }

    /**
     * A read failure ends the session. An empty read leaves eFlags as they were and continues.
     * Bits 2 and 1 are logged as the feedback and source requirements.
     */
    private void readEFlags(@NonNull CompletionDelegate completionDelegate) {
        readMemory(EKDeviceMemory.EFlags, (error, data) -> {
            if (error != 0) {
                endSessionWithError(error);
            } else {
                if (data != null && data.length > 0) {
                    summary.snapshot.eFlags = data[0];
                    boolean feedbackRequired = BitConverter.isBitSet(summary.snapshot.eFlags, 2);
                    boolean sourceRequired = BitConverter.isBitSet(summary.snapshot.eFlags, 1);
                    logDebug("readEFlags", String.format(Locale.US,"EFlags: %X, Feedback Required: %s, Source Required: %s", summary.snapshot.eFlags, feedbackRequired ? "Y" : "N", sourceRequired ? "Y" : "N"));
                }
                completionDelegate.onComplete();
            }
        });
    }

    /**
     * Settings layout: the shackle code as ASCII of ShackleCode's size, two-byte operational
     * flags, a four-byte packed CBS code, then three time-access slots, each returning how many
     * bytes it consumed.
     */
    private void readKeyboxSettings(@NonNull CompletionDelegate completionDelegate) {
        readMemory(EKDeviceMemory.ReadKeyboxSettings, (error, data) -> {
            if (error != 0) {
                endSessionWithError(error);
                return;
            }

            if (data != null && data.length > 0) {
                EKDeviceMemory shackleCodeMemory = EKDeviceMemory.ShackleCode;
                summary.snapshot.shackleCode = BitConverter.getAsciiString(data, 0, shackleCodeMemory.getSize());
                int index = shackleCodeMemory.getSize();
                summary.snapshot.operationalFlags = BitConverter.getUInt16(0, data, index);
                index += 2;
                byte[] cbsCodeBytes = new byte[4];
                index += BitConverter.copyBytes(data, index, cbsCodeBytes, 0, 4);
                summary.snapshot.cbsCode = EKCbsCodeParser.unpackCbsCode(cbsCodeBytes);
                index += summary.snapshot.timeAccess1.get(data, index);
                index += summary.snapshot.timeAccess2.get(data, index);
                summary.snapshot.timeAccess3.get(data, index);
                logDebug("readKeyboxSettings", "ShackleCode: " + summary.snapshot.shackleCode);
                logDebug("readKeyboxSettings", "OpFlags: " + summary.snapshot.operationalFlags);
                logDebug("readKeyboxSettings", "CBSCode: " + summary.snapshot.cbsCode);
                logDebug("readKeyboxSettings", "TimeSlot1: " + summary.snapshot.timeAccess1);
                logDebug("readKeyboxSettings", "TimeSlot2: " + summary.snapshot.timeAccess2);
                logDebug("readKeyboxSettings", "TimeSlot3: " + summary.snapshot.timeAccess3);
            }
            completionDelegate.onComplete();
        });
    }

    // ==================================================================================================
    // KEY PROGRAMMING
    // ==================================================================================================

    private void writeKeyboxMemory() {
        // Writes the options' snapshot blocks in order. On success the session data is copied into
        // that snapshot, which is saved with the flag true, and the session ends with 0.
        EKDeviceMemorySnapshot snapshot = summary.startSessionOptions.getMemorySnapshot();
        ArrayList<EKDeviceMemoryBlock> blocks = snapshot.writeBlocks();
        writeMemoryBlocks(blocks, error -> {
            if (error != 0) {
                endSessionWithError(error);
            } else {
                snapshot.copySessionData(summary);
                database.updateKeyboxSnapshot(snapshot, true);
                endSessionWithError(0);
            }
        });
    }

    /**
     * Consumes the list: the head is removed after each successful write and the rest is written
     * the same way, and the first failure stops the remaining writes. An empty list reports 0 at
     * once.
     */
    private void writeMemoryBlocks(@NonNull ArrayList<EKDeviceMemoryBlock> blocks, @NonNull BrokerErrorDelegate errorDelegate) {
        if (blocks.size() > 0) {
            writeMemoryBlock(blocks.get(0), error -> handleMemoryBlockWritten(errorDelegate, blocks, error));
        } else {
            errorDelegate.onBrokerError(0);
        }
    }

    private void handleMemoryBlockWritten(BrokerErrorDelegate errorDelegate, ArrayList<EKDeviceMemoryBlock> blocks, int error) {
        if (error != 0) {
            errorDelegate.onBrokerError(error);
        } else {
            blocks.remove(0);
            writeMemoryBlocks(blocks, errorDelegate);
        }
    }

    private void writeMemoryBlock(@NonNull EKDeviceMemoryBlock block, @NonNull BrokerErrorDelegate errorDelegate) {
        writeMemory(block.getAddress(), block.getSize(), block.buffer, errorDelegate);
    }

    /**
     * The reply payload is not parsed; only the status code is passed on.
     */
    private void writeMemory(long address, int size, @NonNull byte[] data, @NonNull BrokerErrorDelegate errorDelegate) {
        sendCommandWithErrorDelegate(createWriteMemoryCommand(address, size, data), errorDelegate);
    }

    // ==================================================================================================
    // MEMORY READ
    // ==================================================================================================

    private void readMemory(@NonNull EKDeviceMemory memory, @NonNull ReadMemoryDelegate readMemoryDelegate) {
        // Reads the named memory area by its address and size.
        readMemoryAt(memory.getAddress(), memory.getSize(), readMemoryDelegate);
    }

    /**
     * The payload after the command id byte must be exactly size bytes long; any other length is
     * reported as EKErrorCode.ParseFailed.
     */
    private void readMemoryAt(long address, int size, @NonNull ReadMemoryDelegate readMemoryDelegate) {
        sendBrokerCommand(createReadMemoryCommand(address, size), (error, data) -> handleReadMemory(address, size, readMemoryDelegate, error, data));
    }

    private void handleReadMemory(long address, int size, ReadMemoryDelegate readMemoryDelegate, int error, byte[] data) {
        byte[] payload;
        if (error == 0) {
            payload = extractReadMemoryPayload(data);
            logDebug("readMemory", String.format(Locale.US, "Read Memory Complete, addres: %X, size: %d, returned %d bytes with exitCode %X, bytes: %s",
                    address, size, payload != null ? payload.length : 0, error, UUString.byteToHex(payload)));
            // A 4-byte read, for example, expects a 5-byte reply, the first byte being the command
            // id.
            if (payload == null || payload.length != size) {
                error = EKErrorCode.ParseFailed;
            }
        } else {
            payload = null;
        }
        readMemoryDelegate.onMemoryRead(error, payload);
    }

    @Nullable
    private byte[] extractReadMemoryPayload(@Nullable byte[] data) {
        // The leading command id byte is stripped. A reply that does not start with the ReadMemory
        // id yields null, and the read then fails with EKErrorCode.ParseFailed.
        if (data != null && data.length > 0 && data[0] == TRBrokerCommandId.ReadMemory.code) {
            return UUData.subData(data, 1, data.length - 1);
        }
        return null;
    }

    // ==================================================================================================
    // RTC
    // ==================================================================================================

    private void readRtc(@NonNull BrokerErrorDelegate errorDelegate) {
        // Asks first with the time-zone flag, expecting a 9-byte reply. EKErrorCode.BadCommand
        // triggers one retry without it, expecting 8 bytes.
        sendBrokerCommand(createReadRtcCommand(false, true /* includeTimeZone */), (error, data) -> handleReadRtcResponse(errorDelegate, error, data));
    }

    private void handleReadRtcResponse(BrokerErrorDelegate errorDelegate, int error, byte[] data) {
        // Keyboxes that reject the time zone request are asked again without it
        if (error == EKErrorCode.BadCommand) {
            sendBrokerCommand(createReadRtcCommand(false, false /* includeTimeZone */), (secondCallError, frame) -> handleLegacyReadRtcResponse(errorDelegate, secondCallError, frame));
        } else if (error != 0) {
            errorDelegate.onBrokerError(error);
        } else {
            finishReadRtc(data, true /* includeTimeZone */, errorDelegate);
        }
    }

    private void handleLegacyReadRtcResponse(BrokerErrorDelegate errorDelegate, int error, byte[] data) {
        if (error != 0) {
            errorDelegate.onBrokerError(error);
        } else {
            finishReadRtc(data, false /* includeTimeZone */, errorDelegate);
        }
    }

    private void finishReadRtc(@Nullable byte[] data, boolean includeTimeZone, @NonNull BrokerErrorDelegate errorDelegate) {
        if (data == null) {
            errorDelegate.onBrokerError(EKErrorCode.ParseFailed);
            return;
        }

        // Six-byte RTC time from offset 2, then the signed time-zone byte at offset 8 when
        // requested. Without that byte the zone is recorded as 0, which also stops
        // handleRtcWritten from subtracting the offset.
        long rtcTime = BitConverter.rtcTimeAtIndex(data, 2);
        byte timeZone;
        if (includeTimeZone) {
            timeZone = BitConverter.getInt8(data, 8);
        } else {
            timeZone = 0;
        }
        summary.rawKeyboxTimeZone = timeZone;
        // Passes true when no time-zone byte came back, and calculateTicksToAdjust then adds the
        // configured offset to keyTime before comparing.
        calculateTicksToAdjust(rtcTime, !includeTimeZone);
        logDebug("finishReadRtc", "Read RTC Finished, includeTimeZone: " + includeTimeZone + ", time: " + DateTools.formatExtendedUtc(rtcTime) + ", timeZone: " + (int) timeZone);
        errorDelegate.onBrokerError(0);
    }

    /**
     * The result is cast to a byte, so it is sent to the keybox as a signed 8-bit value.
     * adjustedTicks scales that by 60/16, so 4 ticks give 15.0 and -8 give -30.0.
     */
    private void calculateTicksToAdjust(long milliseconds, boolean includeTimeZone) {
        summary.adjustedTicks = 0;
        cryptoContext.clockTicksToAdjust = 0;

        if (cryptoContext.trustKeyTime) {
            long readRtcTime = includeTimeZone ? summary.keyTime + cryptoContext.timezoneOffset : summary.keyTime;
            cryptoContext.clockTicksToAdjust = (byte) DateTools.calculateTicksToAdjust(milliseconds, readRtcTime);
            summary.adjustedTicks = cryptoContext.clockTicksToAdjust * 60.0f / 16.0f;
        }

        logDebug("calculateTicksToAdjust", "TrustKeyTime: %d, ClockTicksToAdjust: %d, self.sessionSummary.adjustedTicks %f", cryptoContext.trustKeyTime ? 1 : 0, cryptoContext.clockTicksToAdjust, summary.adjustedTicks);
    }

    private void writeRtc(@NonNull CompletionDelegate completionDelegate) {
        // The keybox clock is set to the keyholder's local wall-clock time, built from the
        // configuration offset.
        SimpleTimeZone timeZone = new SimpleTimeZone((int) cryptoContext.timezoneOffset, "KeyholderLocalTimeZone");
        long now = System.currentTimeMillis();
        Calendar calendar = GregorianCalendar.getInstance();
        calendar.setTimeZone(timeZone);
        calendar.setTimeInMillis(now);
        CalendarTime time = new CalendarTime(calendar);
        sendCommandThenComplete(createWriteRtcCommand(time), () -> handleRtcWritten(time, completionDelegate));
    }

    /**
     * The snapshot keeps the written time. When the keybox reported a non-zero zone the offset is
     * subtracted, so an offset of -18,000,000 ms adds five hours to the value from toLongDateTime.
     */
    private void handleRtcWritten(CalendarTime time, CompletionDelegate completionDelegate) {
        summary.snapshot.timestamp = time.toLongDateTime();
        if (summary.rawKeyboxTimeZone != 0) {
            summary.snapshot.timestamp -= cryptoContext.timezoneOffset;
        }
        completionDelegate.onComplete();
    }

    // ==================================================================================================
    // ACTIVITY
    // ==================================================================================================

    private void readBackreads(@NonNull CompletionDelegate completionDelegate) {
        // Backreads before ObtainKeyExecute and before ReleaseShackle read only as many records as
        // the database's configured count.
        saveActivityWithCount(database.getBackreadCount(), completionDelegate);
    }

    private void saveActivity(@NonNull CompletionDelegate completionDelegate) {
        // With Integer.MAX_VALUE as the count, the loop ends at the first failing read instead of
        // at a record count, and the collected activity then replaces the stored list.
        saveActivityWithCount(Integer.MAX_VALUE, () -> saveActivityToDatabase(completionDelegate));
    }

    private void saveActivityToDatabase(@NonNull CompletionDelegate completionDelegate) {
        database.replaceActivity(summary.snapshot.serialNumber, summary.activity);
        completionDelegate.onComplete();
    }

    private void saveActivityWithCount(int count, @NonNull CompletionDelegate completionDelegate) {
        readActivityRecords(count, 0, true, completionDelegate);
    }

    /**
     * Reads the record at index, then calls itself with index + 1; index 0 also resets the
     * keybox's read pointer. With a count of 3, records 0, 1 and 2 are read, then the delegate
     * completes.
     */
    private void readActivityRecords(int count, int index, boolean includeVersion, @NonNull CompletionDelegate completionDelegate) {
        if (index >= count) {
            safeCompleteVoid(completionDelegate);
        } else {
            readActivitySingle(index == 0, includeVersion, error -> handleActivityRecordResult(includeVersion, count, index, completionDelegate, error));
        }
    }

    /**
     * Failures never end the session here. Apart from the version retry, reading stops and the
     * chain continues with what was collected. A version retry at index 0 resets the pointer
     * again.
     */
    private void handleActivityRecordResult(boolean includeVersion, int count, int index, CompletionDelegate completionDelegate, int error) {
        if (error != 0) {
            // Retry the same record without the version byte if the keybox rejected it
            if (includeVersion && error == EKErrorCode.NotEnoughData) {
                readActivityRecords(count, index, false, completionDelegate);
            } else {
                safeCompleteVoid(completionDelegate);
            }
        } else {
            readActivityRecords(count, index + 1, includeVersion, completionDelegate);
        }
    }

    private void readActivitySingle(boolean resetPointer, boolean includeVersion, @NonNull BrokerErrorDelegate errorDelegate) {
        sendBrokerCommand(createReadActivityCommand(resetPointer, includeVersion), (error, data) -> handleActivityReply(errorDelegate, error, data));
    }

    private void handleActivityReply(BrokerErrorDelegate errorDelegate, int error, byte[] data) {
        if (error != 0) {
            safeNotifyBroker(errorDelegate, error);
        } else {
            safeNotifyBroker(errorDelegate, parseReadActivitySingle(data));
        }
    }

    /**
     * Record layout: the op code at byte 2, the key serial number at 3 to 6, a calendar time from
     * 8, and 33 bytes of ASCII agent info from 15, split on ^ into name and phone. NAME^PHONE
     * gives both, while text without ^ gives only a name. Other op codes are skipped but still
     * count as a successful read.
     */
    private int parseReadActivitySingle(@Nullable byte[] data) {
        if (data == null) {
            logDebug("parseReadActivitySingle", " ******** frame IS NULL!!! This is a developer error! ******** ");
            return applyOverrideExitCode(EKErrorCode.UnhandledError);
        }

        int opCode = BitConverter.getUInt8(data, 2);

        // ObtainKeyCloseKeybox records are stored as ObtainKeyClose.
        if (opCode == EKTrackingAction.ObtainKeyCloseKeybox.integerValue()) {
            opCode = EKTrackingAction.ObtainKeyClose.integerValue();
        }

        if (opCode != EKTrackingAction.ObtainKey.integerValue() && opCode != EKTrackingAction.ObtainKeyClose.integerValue() && opCode != EKTrackingAction.ReleaseShackle.integerValue()) {
            return applyOverrideExitCode(0);
        }

        long keySerialNumber = BitConverter.getUInt32(1, data, 3);
        long brokerTime = BitConverter.calendarTimeAtIndex(data, 8);
        String agentInfo = BitConverter.getAsciiString(data, 15, 33);
        String[] agentInfoParts = agentInfo.split("\\^");
        String name = agentInfoParts.length > 0 ? agentInfoParts[0] : "";
        String phone = agentInfoParts.length > 1 ? agentInfoParts[1] : "";
        // The read time is the phone's current time, stored as the key timestamp.
        long readTime = SPDate.compactNow();
        EKDeviceActivity activity = new EKDeviceActivity();
        activity.setDeviceSerialNumber(summary.snapshot.serialNumber);
        activity.setKeySerialNumber(keySerialNumber);
        activity.setKeyTimestamp(readTime);
        activity.setDeviceTimestamp(brokerTime);
        activity.setAction(opCode);
        activity.setAgentName(name);
        activity.setAgentPhoneNumber(phone);
        database.addBackreadTracking(activity);
        summary.activity.add(activity);
        logDebug("parseReadActivitySingle", "Back Read, opCode: %x, key serial: %d, brokerTime: %s, agentInfo: %s, keyboxSerial: %d, readTime: %s", opCode, keySerialNumber, brokerTime, agentInfo, summary.snapshot.serialNumber, readTime);
        return applyOverrideExitCode(0);
    }

    // ==================================================================================================
    // COMMANDS
    // ==================================================================================================

    @NonNull
    private TRBrokerCommand createCloseConnectionCommand() {
        return new TRBrokerCommand(TRBrokerCommandId.CloseConnection);
    }

    /**
     * The keybox answers CryptoUpdate with the StartConnection ack id, so the reply is checked
     * against that id.
     */
    private TRBrokerCommand createCryptoUpdateCommand() {
        TRBrokerCommand command = new TRBrokerCommand(TRBrokerCommandId.CryptoUpdate);
        command.ackCommandId = TRBrokerCommandId.StartConnection.code;
        command.writeBytes(cryptoContext.cryptoRollCookie.getData());
        return command;
    }

    /**
     * Carries the crypto-roll workaround cookie unchanged.
     */
    private TRBrokerCommand createRemoteProgramCommand() {
        TRBrokerCommand command = new TRBrokerCommand(TRBrokerCommandId.RemoteProgram);
        command.writeBytes(cryptoContext.cryptoRollWorkaroundCookie.getData());
        return command;
    }

    private TRBrokerCommand createRemoteProgrammingVerifyCommand() {
        String remoteProgrammingCode = EKCookieParser.getRemoteProgrammingCode(cryptoContext.cryptoRollWorkaroundCookie.getData());
        byte[] code = EKCryptoTools.encryptCode(cryptoContext.pinBlob, cryptoContext.pinSeed, remoteProgrammingCode);
        return buildVerifyCodeCommand(EKDeviceCodeType.Programming, code);
    }

    /**
     * Sends the first authorization cookie. The list is non-empty here because
     * resolveCryptoRollCookies and the roll and KOld checks end the session when it is empty.
     */
    @NonNull
    private TRBrokerCommand createObtainKeyAuthorizeCommand() {
        TRBrokerCommand command = new TRBrokerCommand(TRBrokerCommandId.ObtainKeyAuthorize);
        command.writeBytes(cryptoContext.authorizationCookies.get(0).getData());
        return command;
    }

    @NonNull
    private TRBrokerCommand createObtainKeyExecuteCommand() {
        return new TRBrokerCommand(TRBrokerCommandId.ObtainKeyExecute);
    }

    @NonNull
    private TRBrokerCommand createReleaseShackleCommand() {
        TRBrokerCommand command = new TRBrokerCommand(TRBrokerCommandId.ReleaseShackle);
        command.writeBytes(cryptoContext.encryptedCode);
        return command;
    }

    @NonNull
    private TRBrokerCommand createReleaseShackleExecuteCommand() {
        return new TRBrokerCommand(TRBrokerCommandId.ReleaseShackleExecute);
    }

    @NonNull
    private TRBrokerCommand createVerifyCodeCommand() {
        return buildVerifyCodeCommand(summary.startSessionOptions.getCodeType(), cryptoContext.encryptedCode);
    }

    /**
     * Three cases apply on legacy firmware with legacy cookies present, on a pass that has not
     * skipped programming. ObtainKey with a verified server code sends that code as Programming
     * type; another action with a verified expiry sends the given code as Programming type;
     * otherwise the requested type is used. Both Programming cases set verifyCodePending, which
     * lets remoteProgramCookies run the legacy batch.
     */
    @NonNull
    private TRBrokerCommand buildVerifyCodeCommand(@NonNull EKDeviceCodeType codeType, @NonNull byte[] code) {
        TRBrokerCommand command = new TRBrokerCommand(TRBrokerCommandId.VerifyCode);
        if (usesLegacyFirmware() && hasProgrammingCookies() && !programmingSkipped) {
            EKDeviceAction action = summary.startSessionOptions.getAction();
            if (action == EKDeviceAction.ObtainKey && verifyEncryptedCode != null && encryptedCodeVerified) {
                command.writeUInt8(EKDeviceCodeType.Programming.integerValue());
                command.writeBytes(verifyEncryptedCode);
                verifyCodePending = true;
            } else if (summary.startSessionOptions.getAction() != EKDeviceAction.ObtainKey && encryptedCodeVerified) {
                command.writeUInt8(EKDeviceCodeType.Programming.integerValue());
                command.writeBytes(code);
                verifyCodePending = true;
            } else {
                command.writeUInt8(codeType.integerValue());
                command.writeBytes(code);
            }
        } else {
            command.writeUInt8(codeType.integerValue());
            command.writeBytes(code);
        }
        return command;
    }

    /**
     * Accepts the ReadMemory or ReadMemoryError ack and expects size plus one byte for the id. The
     * payload is a four-byte address and a two-byte size.
     */
    @NonNull
    private TRBrokerCommand createReadMemoryCommand(long address, int size) {
        TRBrokerCommand command = new TRBrokerCommand(TRBrokerCommandId.ReadMemory, TRBrokerCommandId.ReadMemoryError);
        command.expectedResponseSize = size + 1;
        command.writeUInt32(address, 1);
        command.writeUInt16(size, 1);
        return command;
    }

    @NonNull
    private TRBrokerCommand createWriteMemoryCommand(long address, int size, byte[] data) {
        TRBrokerCommand command = new TRBrokerCommand(TRBrokerCommandId.WriteMemory);
        command.writeUInt32(address, 1);
        command.writeUInt16(size, 1);
        command.writeBytes(data);
        return command;
    }

    /**
     * The flag byte carries rtcFlag in bit 1 and the time-zone request in bit 2, as
     * BitConverter.setBits numbers bits. The expected reply is 9 bytes with the time zone and 8
     * without.
     */
    @NonNull
    private TRBrokerCommand createReadRtcCommand(boolean rtcFlag, boolean includeTimeZone) {
        TRBrokerCommand command = new TRBrokerCommand(TRBrokerCommandId.ReadRtc);
        command.expectedResponseSize = includeTimeZone ? 9 : 8;
        command.writeUInt8(BitConverter.setBits(BitConverter.setBits(0, 1, rtcFlag), 2, includeTimeZone));
        return command;
    }

    /**
     * Payload: the byte 1, six calendar time bytes, then the encrypted access code.
     */
    @NonNull
    private TRBrokerCommand createWriteRtcCommand(@NonNull CalendarTime time) {
        TRBrokerCommand command = new TRBrokerCommand(TRBrokerCommandId.WriteRtc);
        command.writeUInt8(1);
        byte[] timeBytes = new byte[6];
        time.put(timeBytes, 0);
        logDebug("prepareWriteRtcCommand", "Writing time bytes: " + UUString.byteToHex(timeBytes));
        command.writeBytes(timeBytes);
        command.writeBytes(cryptoContext.encryptedCode);
        return command;
    }

    @NonNull
    private TRBrokerCommand createReadActivityCommand(boolean resetPointer, boolean includeVersion) {
        TRBrokerCommand command = new TRBrokerCommand(TRBrokerCommandId.ReadActivitySingle);
        command.writeUInt8(0);
        command.writeUInt8(resetPointer ? 1 : 0);
        // Some keyboxes reject the trailing version byte with EKErrorCode.NotEnoughData. In that case the same record
        // is requested again without it.
        if (includeVersion) {
            command.writeUInt8(0);
        }
        return command;
    }

    // ==================================================================================================
    // SESSION END
    // ==================================================================================================

    private void endSession() {
        // Fob channels first get a queued CloseConnection frame, then the channel is told to
        // disconnect. The exit code stays as set, and the end is reported later through
        // onCommChannelDisconnected.
        logSessionState("endSession");
        if (sessionEnding) {
            logDebug("endSession", "Session is already ending, nothing to do, existing errorCode: %X", summary.exitCode);
            return;
        }

        sessionEnding = true;
        logDebug("endSession", "Session is ending now");

        if (shouldCloseConnection()) {
            logDebug("endSession", "closing connection to broker");
            closeConnection();
        }

        disconnectFromBroker("endSession");
    }

    private void endSessionWithError(int error) {
        // The first code wins: once the session is ending, later codes are only logged.
        logSessionState("endSessionWithErrorCode");
        if (sessionEnding) {
            logDebug("endSessionWithErrorCode", "Session is already ending, nothing to do, incoming errorCode: %X", error);
            return;
        }

        summary.exitCode = error;
        endSession();
    }

    /**
     * Only Fob channels get a CloseConnection frame before the disconnect; every other channel
     * type returns false.
     */
    private boolean shouldCloseConnection() {
        EKDeviceCommChannelType commChannelType = commChannel.getCommChannelType();
        if (commChannelType == EKDeviceCommChannelType.Fob) {
            return true;
        }

        if (commChannel.getCommChannelType() != EKDeviceCommChannelType.Fob) {
            return false;
        }

        if (!isCommChannelConnected()) {
            return false;
        }

        return cryptoContext.keyboxReplyReceived || summary.exitCode != 0;
    }

    /**
     * Queued without waiting for a reply and without changing pendingCommand. With encryption on,
     * building the frame still advances the IV.
     */
    private void closeConnection() {
        changeState(EKDeviceSessionState.ClosingConnection);
        byte[] frame = prepareOutgoingFrame(createCloseConnectionCommand().toByteArray());
        commChannel.queueCommand(frame);
    }

    /**
     * The state becomes Disconnecting, which resolveDisconnectExitCode leaves alone, so a session
     * ended on purpose with 0 reports 0.
     */
    private void disconnectFromBroker(String methodName) {
        logSessionState("disconnectFromBroker");
        changeState(EKDeviceSessionState.Disconnecting);
        disconnectMetric.start();
        commChannel.disconnect();
    }

    /**
     * Handles both failed connects and later drops. The exit code is resolved first, then either a
     * restart is scheduled or the end is reported.
     */
    private void onCommChannelDisconnected(@Nullable EKError error) {
        logDebug("handleCommChannelDisconnected", "Error: %s", UUString.safeToString(error));
        summary.disconnectError = error;
        summary.exitCode = resolveDisconnectExitCode(summary);
        disconnectMetric.end();

        String methodName = "doStartSession.onDisconnected";
        if (shouldRestartSession(methodName)) {
            scheduleRestart(methodName);
        } else {
            notifySessionEnded(methodName);
        }
    }

    /**
     * A code already set wins. Otherwise a drop before the session started becomes
     * BluetoothConnectTimeout when the channel gave an error and ConnectFailed when it did not. A
     * drop after the start becomes BluetoothConnectionLost, and Disconnecting and other states
     * keep 0.
     */
    private int resolveDisconnectExitCode(@NonNull EKDeviceSessionSummary summary) {
        int errorCode = summary.exitCode;

        if (errorCode != 0) {
            logDebug("errorFromDisconnect", "Error code already set to 0x%X upon disconnect", errorCode);
            return errorCode;
        }

        switch (state) {
            case Disconnected:
            case ConnectingCommChannel:
                if (summary.disconnectError != null) {
                    errorCode = EKErrorCode.BluetoothConnectTimeout;
                } else {
                    errorCode = EKErrorCode.ConnectFailed;
                }
                break;

            case CommChannelConnected:
            case StartingConnection:
            case Authenticating:
            case Authenticated:
                errorCode = EKErrorCode.BluetoothConnectionLost;
                break;

            default:
                break;
        }

        return errorCode;
    }

    /**
     * With a limit of 3, for example, the third failed connect has a count of 3, and no further
     * restart is made.
     */
    private boolean shouldRestartSession(@NonNull String methodName) {
        if (connectAttempts.getCount() >= summary.startSessionOptions.getConnectAttempts()) {
            logDebug("shouldRestartSession." + methodName, "Max connection attempts reached, skipping session restart, state %s", state);
            return false;
        }

        if (interrupted) {
            logDebug("shouldRestartSession." + methodName, "Session interrupted, restart not allowed");
            return false;
        }

        // Only failures to connect (EKErrorCode.BluetoothConnectTimeout, EKErrorCode.ConnectFailed) restart. These come from
        // resolveDisconnectExitCode when the channel drops before CommChannelConnected.
        switch (summary.exitCode) {
            case EKErrorCode.BluetoothConnectTimeout:
            case EKErrorCode.ConnectFailed:
                logDebug("shouldRestartSession." + methodName, "Session failed to connect, allowing restart");
                return true;

            default:
                logDebug("shouldRestartSession." + methodName, "Session ended with error: %X, restart not allowed", summary.exitCode);
                return false;
        }
    }

    private void scheduleRestart(@NonNull String methodName) {
        changeState(EKDeviceSessionState.WaitForRestart);

        // The delay grows with the attempts: 500 ms after the first failure and 1000 ms after the
        // second.
        long restartDelay = connectAttempts.getCount() * 500L;
        logDebug("restartSession." + methodName, "Kicking restart timer with delay %d", restartDelay);
        // The timer is named by the session id and fires startSessionInternal(true), which keeps
        // metrics and crypto state.
        UUTimer.startTimer(getRestartTimerName(), restartDelay, null, new UUTimer.TimerDelegate() {
            @Override
            public void onTimer(@NonNull UUTimer timer, @Nullable Object data) {
                logDebug("restartSession." + methodName, "Restarting session");
                startSessionInternal(true /* restartingSession */, summary.startSessionOptions);
            }
        });
    }

    @NonNull
    private String getRestartTimerName() {
        return String.format(Locale.US, "%s_RestartDelayTimer", commChannel.getSessionId());
    }

    /**
     * Runs once: the ended delegate is cleared before the call, and a missing delegate means the
     * end was already reported. Tracking, the keybox log and battery status go to the database
     * when one is set, and the lock is released before notifying.
     */
    private void notifySessionEnded(@NonNull String methodName) {
        if (sessionEndedDelegate == null) {
            logDebug("notifySessionEnded." + methodName, "Session has already ended, nothing to do.");
            return;
        }

        int oldExitCode = summary.exitCode;
        // An interrupt after the disconnect still turns the reported code into EKErrorCode.Interrupted.
        summary.exitCode = applyOverrideExitCode(oldExitCode);
        logDebug("notifySessionEnded." + methodName, "Session summary exit code changed from %X to %X", oldExitCode, summary.exitCode);
        // Metrics are attached before summary.end() is called.
        summary.setMetrics(getMetrics());
        summary.end();
        logDebug("notifySessionEnded." + methodName, "Session Ended for %s, currentState: %s, exitCode: 0x%X, disconnectError: %s", commChannel.getSessionId(), state, summary.exitCode, UUString.safeToString(summary.disconnectError));
        if (database != null) {
            database.addTracking(summary);
            database.addKeyboxLogEntry(summary);
            database.updateKeyboxBatteryStatus(summary);
        }

        SessionEndedDelegate delegate = sessionEndedDelegate;
        sessionEndedDelegate = null;
        locked = false;

        safeNotifySessionEnded(delegate, this);
    }

    // ==================================================================================================
    // SENDING COMMANDS
    // ==================================================================================================

    private void sendCommandThenComplete(@Nullable TRBrokerCommand command, @NonNull CompletionDelegate completionDelegate) {
        // handleVerifyError is the shared handler here, so any failure ends the session except in
        // the VerifyCode retry case.
        sendCommandWithErrorDelegate(command, error -> handleVerifyError(command, completionDelegate, error));
    }

    /**
     * The reply data is dropped and only the error code is passed on.
     */
    private void sendCommandWithErrorDelegate(@Nullable TRBrokerCommand command, @NonNull BrokerErrorDelegate errorDelegate) {
        sendBrokerCommand(command, (error, data) -> safeNotifyBroker(errorDelegate, error));
    }

    private void sendBrokerCommand(@Nullable TRBrokerCommand command, @NonNull FrameResponseDelegate responseDelegate) {
        // A null command is never sent. The caller's callback gets EKErrorCode.UnhandledError at once.
        if (command == null) {
            logDebug("sendBrokerCommand", " ******** COMMAND IS NULL!!! This is a developer error! ******** ");
            safeNotifyFrame(responseDelegate, EKErrorCode.UnhandledError, null);
            return;
        }

        // The metric starts before sending; handleBrokerFrame or finishKeyboxCommand ends it.
        startKeyboxCommand();
        // Recorded before sending, so validateBrokerFrame compares the reply with this command; a
        // second send before the reply would replace it.
        cryptoContext.pendingCommand = command;

        int commandId = command.commandId;
        if (commandId != TRBrokerCommandId.CloseConnection.code) {
            // CloseConnection leaves lastCommand pointing at the last other command.
            summary.lastCommand = commandId;
        }

        if (summary.isDebugEnabled()) {
            // The command log holds the plain bytes before encryption.
            summary.appendToCommandLog(EKCommandLog.Type.Tx, command.toByteArray());
        }

        // Encrypted here when encryption is on, which advances the IV, so frames must go out in
        // the order they were built.
        byte[] frame = prepareOutgoingFrame(command.toByteArray());
        sendFrame(frame, command.expectedResponseSize,
                (error, data) -> handleBrokerFrame(responseDelegate, error, data));
    }

    private void handleBrokerFrame(FrameResponseDelegate responseDelegate, EKError error, byte[] data) {
        // Any transport error from the channel becomes EKErrorCode.ReceiveIoError. The command metric is still ended.
        if (error != null) {
            endKeyboxCommand();
            safeNotifyFrame(responseDelegate, EKErrorCode.ReceiveIoError, null);
        } else {
            // Decryption and validation run before the command metric is ended.
            handleRxFrame(data, (parseError, frame) -> finishKeyboxCommand(responseDelegate, parseError, frame));
        }
    }

    private void finishKeyboxCommand(FrameResponseDelegate responseDelegate, int error, byte[] data) {
        endKeyboxCommand();
        safeNotifyFrame(responseDelegate, error, data);
    }

    /**
     * Timeouts come from the options, and processBrokerFrame is handed to the channel as the check
     * for received bytes.
     */
    private void sendFrame(@NonNull byte[] frame, int expectedResponseSize, @NonNull BrokerResponseDelegate responseDelegate) {
        long sendTimeout = summary.startSessionOptions.getSendCommandTimeout();
        long receiveTimeout = summary.startSessionOptions.getReceiveCommandTimeout();

        commChannel.sendCommand(frame, expectedResponseSize, data -> processBrokerFrame(data), sendTimeout, receiveTimeout, (channel, data, error) -> {
            safeNotifyBrokerResponse(responseDelegate, error, data);
        });
    }

    /**
     * Decryption advances the IV, so this must run exactly once per received frame. The Rx log
     * holds the decrypted bytes.
     */
    private void handleRxFrame(@Nullable byte[] frame, @NonNull ParseFrameDelegate parseFrameDelegate) {
        frame = decryptIncomingFrame(frame);

        if (summary.isDebugEnabled() && frame != null) {
            summary.appendToCommandLog(EKCommandLog.Type.Rx, frame);
        }

        safeNotifyParseFrame(parseFrameDelegate, validateBrokerFrame(frame), frame);
    }

    // ==================================================================================================
    // RECEIVING COMMANDS
    // ==================================================================================================

    // Checks whether a received frame is complete; the IV is restored so the real decrypt starts from the same state
    private boolean processBrokerFrame(@NonNull byte[] data) {
        // Fewer than two bytes return true without a check. Otherwise the frame is decrypted on
        // trial with a saved IV, which is then restored so handleRxFrame decrypts from the same
        // IV; the result is true when the frame validates.
        if (data.length < 2) {
            // not enough data
            return true;
        }

        byte[] originalIv = null;

        boolean restoreIv = cryptoContext.encryptionEnabled && cryptoContext.cryptoIv != null;
        if (restoreIv) {
            originalIv = new byte[cryptoContext.cryptoIv.length];
            BitConverter.copyBytes(cryptoContext.cryptoIv, 0, originalIv, 0, originalIv.length);
        }

        byte[] frame = decryptIncomingFrame(data);

        if (restoreIv) {
            BitConverter.copyBytes(originalIv, 0, cryptoContext.cryptoIv, 0, cryptoContext.cryptoIv.length);
        }

        int error = validateBrokerFrame(frame);
        if (error != 0) {
            return false;
        }

        return true;
    }

    /**
     * Checks in order: null gives NoResponse, fewer than two bytes gives InvalidFrame, and a first
     * byte matching neither ack id gives InvalidFrameAck. A non-zero status with the error ack id
     * becomes a keybox error, while a non-zero status with the normal ack id counts as success.
     */
    private int validateBrokerFrame(@Nullable byte[] frame) {
        if (frame == null) {
            return applyOverrideExitCode(EKErrorCode.NoResponse);
        }

        if (frame.length < 2) {
            return applyOverrideExitCode(EKErrorCode.InvalidFrame);
        }

        int responseId = BitConverter.getUInt8(frame, 0);
        TRBrokerCommand pendingCommand = cryptoContext.pendingCommand;
        if (responseId != pendingCommand.ackCommandId && responseId != pendingCommand.ackErrorId) {
            return applyOverrideExitCode(EKErrorCode.InvalidFrameAck);
        }

        int status;
        // Legacy remote-program replies carry their status at byte 3 while legacy cookies are
        // present and programming has not been skipped.
        if (usesLegacyFirmware() && cryptoContext.pendingCommand.commandId == TRBrokerCommandId.RemoteProgram.code && hasProgrammingCookies() && !programmingSkipped) {
            status = BitConverter.getUInt8(frame, 3);
        } else {
            status = BitConverter.getUInt8(frame, 1);
        }

        if (responseId == cryptoContext.pendingCommand.ackErrorId && status != 0) {
            // A failing status byte s is reported as s + EKErrorCode.FirstKeyboxError (0x9000). Status 0x2B, for example,
            // comes back as 36907, which is the value handleSecureConnectResult checks for; 0x2C
            // gives 36908 and 0x28 gives 36904.
            return status + EKErrorCode.FirstKeyboxError;
        }

        return applyOverrideExitCode(0);
    }

    // ==================================================================================================
    // ENCRYPTION
    // ==================================================================================================

    @NonNull
    private byte[] prepareOutgoingFrame(@NonNull byte[] frame) {
        // Returned unchanged until parseSendConfigurationReply switches encryption on.
        if (!cryptoContext.encryptionEnabled) {
            logDebug("prepareEncryptedFrame", "Non-encrypted TX: %s", UUString.byteToHex(frame));
            return frame;
        }

        logDebug("prepareEncryptedFrame", "Pre-encrypted TX: %s", UUString.byteToHex(frame));
        return encryptFrame(frame, true);
    }

    /**
     * Logs the raw bytes first, then decrypts only when encryption is on.
     */
    @Nullable
    private byte[] decryptIncomingFrame(@Nullable byte[] frame) {
        logDebug("decryptFrame", "RX: %s", UUString.byteToHex(frame));
        return cryptoContext.encryptionEnabled ? decryptFrame(frame, true) : frame;
    }

    /**
     * In Encrypted mode the frame goes through encryptFrame with the header byte kept clear. Other
     * modes run AES CFB-64 over all bytes, header included, under the masked pin key. Frames of
     * one byte or less come back unchanged.
     */
    @Nullable
    private byte[] decryptFrame(@Nullable byte[] frame, boolean hasHeader) {
        if (frame == null) {
            return null;
        }

        if (cryptoContext.connectionMode.isEncrypted()) {
            return encryptFrame(frame, hasHeader);
        }

        if (frame.length <= 1) {
            return frame;
        }

        byte[] result = new byte[frame.length];
        byte[] pin = new byte[cryptoContext.pinBlob.length];
        BitConverter.copyBytes(cryptoContext.pinBlob, 0, pin, 0, pin.length);

        // The frame key is the PIN blob XOR'ed with a fixed mask
        byte[] keyMask = StringTools.asciiToByte("Enc Key1Enc Key2");
        for (int i = 0; i < 16; i++) {
            pin[i] ^= keyMask[i];
        }

        byte[] key = new byte[16];
        BitConverter.copyBytes(pin, 0, key, 0, 16);

        byte[] encrypted = new byte[frame.length];
        BitConverter.copyBytes(frame, 0, encrypted, 0, frame.length);

        // ivBefore is kept only for the log, because the cipher call updates cryptoIv.
        byte[] ivBefore = new byte[cryptoContext.cryptoIv.length];
        BitConverter.copyBytes(cryptoContext.cryptoIv, 0, ivBefore, 0, ivBefore.length);

        byte[] decrypted = EKCryptoTools.aesDecryptCfb64(key, cryptoContext.cryptoIv, encrypted, encrypted.length);
        logDebug("decryptFrame", "ivBefore: %s, ivAfter: %s, encrypted: %s, decrypted: %s",
                StringTools.byteToHex(ivBefore), StringTools.byteToHex(cryptoContext.cryptoIv),
                StringTools.byteToHex(encrypted), StringTools.byteToHex(decrypted));
        BitConverter.copyBytes(decrypted, 0, result, 0, decrypted.length);
        return result;
    }

    /**
     * The key is a copy of the pin blob with its first 16 bytes XOR'ed with a fixed 16-byte mask,
     * and its first 16 bytes are used. With a header, byte 0 is copied and the rest is encrypted
     * into offset 1; a 5-byte frame, for example, keeps byte 0 and encrypts bytes 1 to 4. The pin
     * blob must hold at least 16 bytes.
     */
    @NonNull
    private byte[] encryptFrame(@NonNull byte[] frame, boolean hasHeader) {
        if (hasHeader && frame.length <= 1) {
            return frame;
        }

        byte[] result = new byte[frame.length];
        if (hasHeader) {
            // The header byte is sent in the clear
            result[0] = frame[0];
        }

        byte[] pin = new byte[cryptoContext.pinBlob.length];
        BitConverter.copyBytes(cryptoContext.pinBlob, 0, pin, 0, pin.length);

        byte[] keyMask = StringTools.asciiToByte("Enc Key1Enc Key2");
        for (int i = 0; i < 16; i++) {
            pin[i] ^= keyMask[i];
        }

        byte[] key = new byte[16];
        BitConverter.copyBytes(pin, 0, key, 0, 16);

        byte[] plain;
        int offset;
        if (hasHeader) {
            int length = frame.length - 1;
            plain = new byte[length];
            BitConverter.copyBytes(frame, 1, plain, 0, length);
            offset = 1;
        } else {
            plain = new byte[frame.length];
            BitConverter.copyBytes(frame, 0, plain, 0, frame.length);
            offset = 0;
        }

        String ivBefore = StringTools.byteToHex(cryptoContext.cryptoIv);
        // AES CFB-64 advances cryptoIv in place, which is why ivBefore is captured first.
        byte[] encrypted = EKCryptoTools.aesEncryptCfb64(key, cryptoContext.cryptoIv, plain, plain.length);
        logDebug("encryptFrame", "ivBefore: %s, ivAfter: %s, plain: %s, encrypted: %s", ivBefore,
                StringTools.byteToHex(cryptoContext.cryptoIv), StringTools.byteToHex(plain), StringTools.byteToHex(encrypted));
        BitConverter.copyBytes(encrypted, 0, result, offset, encrypted.length);
        return result;
    }

    // ==================================================================================================
    // HELPERS
    // ==================================================================================================

    private int applyOverrideExitCode(int exitCode) {
        // Once interrupt() has taken effect, every code routed through here becomes EKErrorCode.Interrupted, success
        // included. The remaining steps of a callback chain therefore unwind as failures, and
        // shouldRestartSession refuses to restart.
        return interrupted ? EKErrorCode.Interrupted : exitCode;
    }

    /**
     * Does nothing and logs nothing when the state is unchanged.
     */
    private void changeState(@NonNull EKDeviceSessionState newState) {
        EKDeviceSessionState oldState = state;
        if (oldState != newState) {
            state = newState;
            logDebug("changeState", "Broker session state changed from %s to %s", oldState, newState);
        }
    }

    /**
     * Exceptions while formatting are logged, never thrown.
     */
    private void logSessionState(@NonNull String methodName) {
        try {
            if (debugEnabled) {
                String interruptedYN = interrupted ? "Y" : "N";
                String sessionEndingYN = sessionEnding ? "Y" : "N";
                String exitCodeHex = "null";
                String lastCommandHex = "null";

                if (summary != null) {
                    exitCodeHex = String.format(Locale.US, "%X", summary.exitCode);
                    lastCommandHex = String.format(Locale.US, "%X", summary.lastCommand);
                }

                logDebug("logSessionState." + methodName,
                        "State: %s, ConnectionState: %s, IsLocked: %s, ExitCode: %s, LastCommand: %s, brokerResponseDelegate: %s, isInterrupted: %s, sessionEnding: %s",
                        state, commChannel.getConnectionState().toString(), locked ? "Y" : "N", exitCodeHex, lastCommandHex, "null", interruptedYN, sessionEndingYN);
            }
        } catch (Exception e) {
            logError("logSessionState", e);
        }
    }

    private static void logError(@NonNull String identifier, @NonNull Exception ex) {
        if (debugEnabled) {
            UULog.error(EKDeviceSession.class, identifier, ex);
        }
    }

    /**
     * Formats with String.format in Locale.US whenever args is non-null, which includes calls that
     * pass no arguments.
     */
    private static void logDebug(@NonNull String methodName, @NonNull String template, Object... args) {
        if (debugEnabled) {
            if (args != null) {
                UULog.debug(EKDeviceSession.class, methodName, String.format(Locale.US, template, args));
            } else {
                UULog.debug(EKDeviceSession.class, methodName, template);
            }
        }
    }

    // ==================================================================================================
    // SAFETY EXECUTE
    // ==================================================================================================

    private void notifySessionProgress() {
        // Calls the progress delegate directly, so an exception from it reaches the caller.
        SessionProgressDelegate delegate = sessionProgressDelegate;
        if (delegate != null) {
            delegate.onSessionProgress(commChannel);
        }
    }

    private void notifyCommChannelDelegate() {
        RpProgressDelegate delegate = rpProgressDelegate;
        if (delegate != null) {
            delegate.onChannelReady(commChannel);
        }
    }

    /**
     * An exception thrown by the callback is logged and not rethrown, so the chain goes no further
     * from the step that threw.
     */
    private static void safeNotifyPrepareCommand(@Nullable PrepareCommandDelegate delegate, int error, @Nullable TRBrokerCommand command) {
        if (delegate != null) {
            try {
                delegate.onCommand(error, command);
            } catch (Exception e) {
                EKDeviceSession.logError("safeNotify.prepareCommandDelegate", e);
            }
        }
    }

    private static void safeNotifyParseFrame(@Nullable ParseFrameDelegate delegate, int error, @Nullable byte[] frame) {
        if (delegate != null) {
            try {
                delegate.onParsedFrame(error, frame);
            } catch (Exception e) {
                EKDeviceSession.logError("safeNotify.parseFrameDelegate", e);
            }
        }
    }

    private static void safeCompleteVoid(@Nullable CompletionDelegate delegate) {
        if (delegate != null) {
            try {
                delegate.onComplete();
            } catch (Exception e) {
                EKDeviceSession.logError("safeNotify.voidDelegate", e);
            }
        }
    }

    private static void safeNotifyFrame(@Nullable FrameResponseDelegate delegate, int error, @Nullable byte[] data) {
        if (delegate != null) {
            try {
                delegate.onFrameResponse(error, data);
            } catch (Exception e) {
                EKDeviceSession.logError("safeNotify.brokerFrameResponseDelegate", e);
            }
        }
    }

    /**
     * Unlike the other helpers, a null delegate here is logged as a warning.
     */
    private static void safeNotifyBrokerResponse(@Nullable BrokerResponseDelegate delegate, @Nullable EKError error, @Nullable byte[] data) {
        try {
            if (delegate != null) {
                delegate.onBrokerResponse(error, data);
            } else {
                EKDeviceSession.logDebug("safeNotify.brokerResponseDelegate", " **** WARNING **** Broker response and no delegate set! Nobody will know!!! ");
            }
        } catch (Exception e) {
            EKDeviceSession.logError("safeNotify.brokerResponseDelegate", e);
        }
    }

    private static void safeNotifyBroker(@Nullable BrokerErrorDelegate delegate, int error) {
        if (delegate != null) {
            try {
                delegate.onBrokerError(error);
            } catch (Exception e) {
                EKDeviceSession.logError("safeNotify.brokerErrorDelegate", e);
            }
        }
    }

    private static void safeNotifySessionStarted(@Nullable SessionStartedDelegate delegate, @NonNull EKDeviceSession deviceSession) {
        if (delegate != null) {
            try {
                delegate.onSessionStarted(deviceSession);
            } catch (Exception e) {
                EKDeviceSession.logError("safeNotify.sessionStartedDelegate", e);
            }
        }
    }

    /**
     * Hands over the summary held by the session itself.
     */
    private static void safeNotifySessionEnded(@Nullable SessionEndedDelegate delegate, @NonNull EKDeviceSession deviceSession) {
        if (delegate != null) {
            try {
                delegate.onSessionEnded(deviceSession, deviceSession.summary);
            } catch (Exception e) {
                logError("safeNotify.sessionStartedDelegate", e);
            }
        }
    }
}
