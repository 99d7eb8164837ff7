/*
 * Finds an eKey device over BTLE, classic SPP or both, as the database comm mode selects, and runs
 * one device action on it through a session. scanForCommChannel checks Bluetooth, turning the
 * radio on if it is disabled, then starts the scans under a discovery timeout. The first channel
 * found stops the scans and becomes a session in sessionManager. Each action method builds session
 * options and calls connectSession. With no active session, connectSession scans with a wrapper
 * delegate that calls connectSession again once a channel is found. After some BTLE failures one
 * SPP retry is made, and completeOperation turns Bluetooth off again if this class turned it on.
 */
package com.brivono.fs.ekey.framework.device;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.brivono.fs.ekey.framework.EKError;
import com.brivono.fs.ekey.framework.EKErrorCode;
import com.brivono.fs.ekey.framework.core.EKDeviceAction;
import com.brivono.fs.ekey.framework.data.EKDatabase;
import com.brivono.fs.ekey.framework.device.btle.EKBtleCommChannel;
import com.brivono.fs.ekey.framework.device.btle.EKDevicePeripheral;
import com.brivono.fs.ekey.framework.device.btle.EKDevicePeripheralFactory;
import com.brivono.fs.ekey.framework.device.btle.EKDevicePeripheralFilter;
import com.brivono.fs.ekey.framework.device.classic.EKClassicDeviceFilter;
import com.brivono.fs.ekey.framework.device.classic.EKSppCommChannel;
import com.brivono.fs.ekey.framework.device.classic.EKSppDevice;

import java.util.ArrayList;
import java.util.Locale;

import supra.framework.SPMetric;

import uu.toolbox.bluetooth.UUBluetoothDeviceScanner;
import uu.toolbox.bluetooth.UUBluetoothPowerManager;
import uu.toolbox.bluetooth.UUBluetoothScanner;
import uu.toolbox.bluetooth.UUClassicBluetoothScanner;
import uu.toolbox.bluetooth.UUPeripheral;
import uu.toolbox.core.UUString;
import uu.toolbox.core.UUTimer;
import uu.toolbox.logging.UULog;

public class EKDeviceCommCoordinator {
  /**
   * Gates logDebug and logError; while false, neither writes anything.
   */
  private static boolean debugLogging;

  private final Context context;
  private final EKDeviceSessionManager sessionManager;
  private final UUClassicBluetoothScanner classicScanner;
  private final UUBluetoothScanner leScanner;
  private final UUBluetoothPowerManager powerManager;
  private final EKDatabase database;

  /**
   * Delegate of the current discovery. scanForCommChannel sets it when given one, connectSession
   * clears it once a session takes over, and the timeout and interrupt paths report to it.
   */
  private EKDeviceCommDelegate commDelegate;
  /**
   * Length of the DiscoveryTimeout timer armed in scanForCommChannel.
   */
  private long discoveryTimeoutMs = 180 * 1000; // 3 minutes
  /**
   * Started in scanForCommChannel, ended in stopAllScans, and handed to executeAction when the
   * session action runs.
   */
  private SPMetric discoveryMetric = new SPMetric("discoveryTime");
  /**
   * Set only after this class turns the radio on; completeOperation turns Bluetooth off once and
   * clears it.
   */
  private boolean bluetoothTurnedOnByUs = false;

  public EKDeviceCommCoordinator(@NonNull Context context, @NonNull EKDatabase database) {
    this.context = context;
    this.classicScanner = new UUClassicBluetoothScanner(context);
    this.leScanner = new UUBluetoothScanner(context);
    this.sessionManager = new EKDeviceSessionManager(context);
    this.powerManager = new UUBluetoothPowerManager(context);
    this.database = database;
  }

  /**
   * An active session is interrupted and reports through its own end path. With no session, the
   * scan delegate gets exit code EKErrorCode.Interrupted only when invokeCompletionOnInterrupt is true.
   */
  public void interruptEverything(boolean invokeCompletionOnInterrupt) {
    UULog.debug(getClass(), "interruptEverything", " ********* INTERRUPTING DEVICE COMMS ********* ");

    // Scans stop before the session is checked, so no new channel arrives while the interrupt is
    // handled.
    stopAllScans();
    EKDeviceSession session = this.sessionManager.anyActiveSession();
    if (session != null) {
        session.interrupt();
    } else if (this.commDelegate != null && invokeCompletionOnInterrupt) {
        UULog.debug(getClass(), "interruptEverything", "No active session but there is a comm delegate");
        EKDeviceSessionSummary summary = new EKDeviceSessionSummary();
        summary.exitCode = EKErrorCode.Interrupted;
        // Goes through completeOperation, so Bluetooth is also turned off here if this class
        // turned it on.
        completeOperation(this.commDelegate, summary);
    } else {
        UULog.debug(getClass(), "interruptEverything", "No active session and no comm delegate");
    }
  }

  private void startLeScan() {
    ArrayList filters = new ArrayList<>();
    filters.add(new EKDevicePeripheralFilter());
    this.leScanner.startScanning(new EKDevicePeripheralFactory(), null, filters, this::onPeripheralFound);
  }

  private void startClassicScan() {
    ArrayList filters = new ArrayList<>();
    filters.add(new EKClassicDeviceFilter());
    // Delay and mode are read once per scan start, so later changes to them apply from the next
    // scan.
    final long sppDiscoveryDelay = this.database.getSppConnectDelay();
    final EKDeviceCommMode commMode = this.database.getDeviceCommMode();
    this.classicScanner.startScanning(filters, (scanner, device) -> onClassicDeviceFound(sppDiscoveryDelay, commMode, scanner, device));
  }

  private void onPeripheralFound(UUBluetoothScanner scanner, UUPeripheral peripheral) {
    UULog.debug(getClass(), "onPeripheralFound", "Got beacon from: " + peripheral.getAddress() + ", " + peripheral.getName());
    // Peripherals of any other type are ignored.
    if (peripheral instanceof EKDevicePeripheral) {
      handleCommChannelFound(new EKBtleCommChannel(this.context, (EKDevicePeripheral) peripheral));
    }
  }

  private void onClassicDeviceFound(long sppDiscoveryDelay, EKDeviceCommMode commMode, UUBluetoothDeviceScanner scanner, BluetoothDevice device) {
    // The SPP connect is delayed only when all three hold: delay above zero, Dual mode, and a
    // device reporting DEVICE_TYPE_DUAL. With delay 2000 such a device gets its SPP channel 2000
    // ms later, unless a BTLE channel reaches handleCommChannelFound first and cancels this timer.
    if (sppDiscoveryDelay > 0 && commMode == EKDeviceCommMode.Dual && device.getType() == BluetoothDevice.DEVICE_TYPE_DUAL) {
      logDebug("startClassicScan.onDeviceFound", "Delaying SPP Connect for " + sppDiscoveryDelay + " millis.");
      UUTimer.startTimer(sppDiscoveryDelayTimerId(), sppDiscoveryDelay, null, (timer, payload) -> connectDelayedSpp(device, timer, payload));
    } else {
      logDebug("startClassicScan.onDeviceFound", "Direct SPP Connect without delay.");
      handleCommChannelFound(new EKSppCommChannel(this.context, new EKSppDevice(device)));
    }
  }

  /**
   * The id depends only on the class name, so it is the same for every instance, and stopAllScans
   * and handleCommChannelFound cancel it by this value.
   */
  private String sppDiscoveryDelayTimerId() {
    return getClass().getCanonicalName() + "_SppDiscoveryDelayTimerId";
  }

  private void connectDelayedSpp(BluetoothDevice device, UUTimer timer, Object payload) {
    logDebug("startClassicScan.onDeviceFound", "Delayed SPP Connect");
    handleCommChannelFound(new EKSppCommChannel(this.context, new EKSppDevice(device)));
  }


  // Device actions: obtaining a key, opening the shackle, programming and reading the keybox and its activity

  public void obtainKey(@NonNull final String accessCode, @Nullable final String cbsCode, @NonNull final String sessionId, @NonNull final EKDeviceCommDelegate delegate) {
    // Obtaining a key uses the Pin code type; the other actions use Shackle or Programming.
    EKDeviceSessionOptions options = new EKDeviceSessionOptions(EKDeviceAction.ObtainKey, accessCode, EKDeviceCodeType.Pin);
    options.setCbsCode(cbsCode);
    options.setSessionId(sessionId);
    connectSession(options, delegate);
  }

  public void openShackle(@NonNull final String accessCode, boolean addToInventory, @NonNull final EKOpenShackleReason reason, @Nullable EKOpenShackleReasonStringType reasonStringType, @Nullable final String reasonString, @NonNull final String sessionId, @NonNull final EKDeviceCommDelegate delegate) {
    // Adding to inventory switches the code type from Shackle to Programming.
    EKDeviceSessionOptions options = new EKDeviceSessionOptions(EKDeviceAction.ReleaseShackle, accessCode, addToInventory ? EKDeviceCodeType.Programming : EKDeviceCodeType.Shackle);
    options.setOpenShackleReason(reason);
    options.setOpenShackleReasonStringType(reasonStringType);
    options.setOpenShackleReasonString(reasonString);
    options.setAddToInventory(addToInventory);
    options.setSessionId(sessionId);
    connectSession(options, delegate);
  }

  public void programKeybox(@NonNull final String accessCode, @NonNull EKDeviceMemorySnapshot snapshot, @NonNull final String sessionId, @NonNull final EKDeviceCommDelegate delegate) {
    EKDeviceSessionOptions options = new EKDeviceSessionOptions(EKDeviceAction.ProgramKeybox, accessCode, EKDeviceCodeType.Programming);
    options.setMemorySnapshot(snapshot);
    options.setSessionId(sessionId);
    connectSession(options, delegate);
  }

  public void readKeybox(@NonNull final String accessCode, @NonNull final String sessionId, @NonNull final EKDeviceCommDelegate delegate) {
    // Reading the keybox runs the AddToInventory action with the Programming code type.
    EKDeviceSessionOptions options = new EKDeviceSessionOptions(EKDeviceAction.AddToInventory, accessCode, EKDeviceCodeType.Programming);
    options.setSessionId(sessionId);
    connectSession(options, delegate);
  }

  public void readKeyboxActivity(@NonNull final String accessCode, boolean addToInventory, @NonNull final String sessionId, @NonNull final EKDeviceCommDelegate delegate) {
    EKDeviceSessionOptions options = new EKDeviceSessionOptions(EKDeviceAction.ReadActivity, accessCode, addToInventory ? EKDeviceCodeType.Programming : EKDeviceCodeType.Shackle);
    options.setAddToInventory(addToInventory);
    options.setSessionId(sessionId);
    connectSession(options, delegate);
  }

  public void scanForCommChannel(@Nullable EKDeviceCommDelegate delegate) {
    // Errors are checked up front, with or without a delegate; what is done with them depends on
    // the delegate.
    EKError err = EKError.checkForBluetoothErrors(context);

    if (delegate != null) {
      this.commDelegate = delegate;

      if (err != null) {
        // Bluetooth is off: try to turn it on before scanning
        if (err.errorCode == EKErrorCode.BluetoothDisabled) {
          powerManager.turnBluetoothOn((b) -> onBluetoothTurnedOn(err, delegate, b));
          return;
        }

        // Any other Bluetooth error ends the operation at once and carries that error as the start
        // error.
        EKDeviceSessionSummary summary = new EKDeviceSessionSummary();
        summary.startSessionError = err;
        summary.exitCode = err.errorCode;
        completeOperation(this.commDelegate, summary);
        return;
      }
    }

    // With a null delegate nothing is reported: errors only skip the scan.
    if (err != null) {
      UULog.debug(getClass(), "scanForCommChannel", "Skip pre-scan because there are bluetooth errors.");
      return;
    }

    discoveryMetric.start();

    // stopAllScans cancels this timer, so it fires only if no channel is found within
    // discoveryTimeoutMs.
    UUTimer.startTimer("DiscoveryTimeout", discoveryTimeoutMs, null, (t, p) -> onDiscoveryTimeout(t, p));

    final EKDeviceCommMode commMode = this.database.getDeviceCommMode();
    // Both scans may run at once when the mode asks for both.
    if (commMode.shouldScanBtle()) {
      startLeScan();
    }
    if (commMode.shouldScanSpp()) {
      startClassicScan();
    }
  }

  /**
   * Stops all scans and reports exit code EKErrorCode.NoDevicesFound to the scan delegate, if there is one.
   */
  private void onDiscoveryTimeout(UUTimer t, Object p) {
    UULog.debug(getClass(), "scanForCommChannel.timeout", "Discovery timed out!");
    stopAllScans();

    // commDelegate is null once connectSession has handed over to a session, and then the timeout
    // reports nothing.
    if (this.commDelegate != null) {
      UULog.debug(getClass(), "scanForCommChannel.timeout", "There is an active session, let's end it");
      EKDeviceSessionSummary summary = new EKDeviceSessionSummary();
      summary.exitCode = EKErrorCode.NoDevicesFound;
      completeOperation(this.commDelegate, summary);
    }
  }

  /**
   * b is the result of turnBluetoothOn. On failure the original BluetoothDisabled error is
   * reported. On success the flag is set and the scan is started again.
   */
  private void onBluetoothTurnedOn(EKError err, EKDeviceCommDelegate delegate, boolean b) {
    if (!b) {
      EKDeviceSessionSummary summary = new EKDeviceSessionSummary();
      summary.startSessionError = err;
      summary.exitCode = err.errorCode;
      completeOperation(this.commDelegate, summary);
    } else {
      this.bluetoothTurnedOnByUs = true;
      scanForCommChannel(delegate);
    }
  }

  /**
   * Synchronized so that the active-session check and session creation below run as one step when
   * channels are reported in quick succession.
   */
  private synchronized void handleCommChannelFound(@NonNull EKDeviceCommChannel channel) {
    // Cancels a pending delayed SPP connect, so the first channel to arrive here is the one used.
    UUTimer.cancelActiveTimer(sppDiscoveryDelayTimerId());

    // Sessions are looked up by channel.getSessionId(), the device's Bluetooth address, so repeat
    // reports of the same device are dropped.
    final EKDeviceSession existingSession = this.sessionManager.findActiveSession(channel.getSessionId());
    if (existingSession != null) {
        logDebug("handleCommChannelFound", "There is already an active session for device %s, existing: %s", channel.getSessionId(), UUString.safeToString(existingSession));
        return;
    }

    // Stop scanning, we have a comm channel now:
    stopAllScans();

    // Registers the session that connectSession later finds through anyActiveSession.
    EKDeviceSession session = this.sessionManager.sessionWithCommChannel(channel);
    session.setSessionStartedDelegate(this::onCommChannelSessionStarted);

    // For a scan started by connectSession, this reaches its wrapper delegate, which calls
    // connectSession again.
    CommDelegateNotifier.notifyCommChannelFound(this.commDelegate, channel);
  }

  private void onCommChannelSessionStarted(EKDeviceSession session) {
    logDebug("handleCommChannelFound.onSessionStarted", "Session is started");
  }

  private void connectSession(@NonNull final EKDeviceSessionOptions options, @NonNull final EKDeviceCommDelegate delegate) {
    // The access code must be 1 to 12 characters; otherwise exit code EKErrorCode.StartBrokerSessionError is reported and no
    // scan starts. For example, a 13-character code is rejected.
    if (UUString.isEmpty(options.getAccessCode())) {
      EKDeviceSessionSummary summary = new EKDeviceSessionSummary();
      summary.exitCode = EKErrorCode.StartBrokerSessionError;
      summary.startSessionError = EKError.invalidParamError("connectSession", "Access code must not be null.");
      CommDelegateNotifier.notifyDeviceOperationCompleted(delegate, summary);
      return;
    } else if (options.getAccessCode().length() > 12) {
      EKDeviceSessionSummary summary = new EKDeviceSessionSummary();
      summary.exitCode = EKErrorCode.StartBrokerSessionError;
      summary.startSessionError = EKError.invalidParamError("connectSession", "Access code length must not exceed twelve digits.");
      CommDelegateNotifier.notifyDeviceOperationCompleted(delegate, summary);
      return;
    }

    // Only one active session is used; its channel decides which device the action runs on.
    final EKDeviceSession session = this.sessionManager.anyActiveSession();
    if (session != null) {
      // A locked session is left untouched, and this caller gets exit code EKErrorCode.BrokerSessionLocked.
      if (session.isLocked()) {
        logDebug("connectSession", "Session locked by another caller, cannot proceed with action");
        EKError err = new EKError(EKErrorCode.BrokerSessionLocked);
        EKDeviceSessionSummary summary = new EKDeviceSessionSummary();
        summary.exitCode = err.errorCode;
        CommDelegateNotifier.notifyDeviceOperationCompleted(delegate, summary);
      } else {
        // Clear the discovery delegate; the session reports to the caller's delegate
        this.commDelegate = null;

        // Database and delegates are set before the session starts, so its callbacks find them in
        // place.
        session.setDatabase(this.database);
        session.setSessionStartedDelegate((s) -> startSessionAction(delegate, session, s));
        session.setSessionEndedDelegate((obj, summary) -> onSessionEnded(session, options, delegate, obj, summary));
        session.setRPProgressDelegate(channel -> { CommDelegateNotifier.notifyRPLinkEstablished(delegate, channel); });
        session.setSessionProgressDelegate(channel -> { CommDelegateNotifier.notifyDeviceLinkEstablished(delegate, channel); });

        // A disconnected channel is started with the options. A connected one fires the started
        // delegate at once, which runs the action. In a connecting or disconnecting state neither
        // call is made here.
        if (session.isCommChannelDisconnected()) {
          session.startSession(options);
        } else if (session.isCommChannelConnected()) {
          session.notifySessionStarted();
        }
      }
    } else {
      // The wrapper forwards the found channel and calls connectSession again, which now finds the
      // session created by handleCommChannelFound; a completion goes through completeOperation.
      scanForCommChannel(new EKDeviceCommDelegate() {
        @Override
        public void onCommChannelFound(@NonNull EKDeviceCommChannel channel) {
          CommDelegateNotifier.notifyCommChannelFound(delegate, channel);
          connectSession(options, delegate);
        }

        @Override
        public void onDeviceOperationCompleted(@NonNull EKDeviceSessionSummary summary) {
          completeOperation(delegate, summary);
        }

        @Override
        public void onCommChannelConnected(@NonNull EKDeviceCommChannel channel) {
          EKDeviceCommDelegate.super.onCommChannelConnected(channel);
        }

        @Override
        public void onDeviceLinkEstablished(@NonNull EKDeviceCommChannel channel) {
          EKDeviceCommDelegate.super.onDeviceLinkEstablished(channel);
        }

        @Override
        public void onDirectKeyDeviceOperationStarted() {
          EKDeviceCommDelegate.super.onDirectKeyDeviceOperationStarted();
        }

        @Override
        public void onRPLinkEstablished(@NonNull EKDeviceCommChannel channel) {
          EKDeviceCommDelegate.super.onRPLinkEstablished(channel);
        }
      });
    }
  }

  /**
   * The channel is taken from the captured session, while the action runs on the session passed to
   * the callback.
   */
  private void startSessionAction(EKDeviceCommDelegate delegate, EKDeviceSession oldSession, @NonNull EKDeviceSession session) {
    CommDelegateNotifier.notifyCommChannelConnected(delegate, oldSession.getCommChannel());
    session.executeAction(this.discoveryMetric);
  }

  private void onSessionEnded(EKDeviceSession session, final @NonNull EKDeviceSessionOptions options, @NonNull EKDeviceCommDelegate delegate, EKDeviceSession obj, @NonNull EKDeviceSessionSummary summary) {
    logDebug("connectSession.onSessionEnded", "Session is ended:\n\n%s\n\n", UUString.safeToString(summary));
    // Removed first, so the retry below finds only the new SPP session through anyActiveSession.
    this.sessionManager.removeSession(session);

    if (isBtleRetryable(summary)) {
      logDebug("connectSession.onSessionEnded", "Trying fallback connection");
      // The fallback channel uses the same BluetoothDevice over SPP, and connectSession reruns the
      // same options and delegate on it.
      EKSppCommChannel sppChannel = new EKSppCommChannel(this.context, new EKSppDevice(summary.commChannel.device));
      this.sessionManager.sessionWithCommChannel(sppChannel);
      connectSession(options, delegate);
    } else {
      completeOperation(delegate, summary);
    }
  }

  private boolean isBtleRetryable(@NonNull EKDeviceSessionSummary summary) {
    // A missing or non-BTLE transport type never leads to a retry.
    if (summary.getCommChannelTransportType() == null || !summary.getCommChannelTransportType().isBtle()) {
      return false;
    }

    // BTLE exit codes after which an SPP fallback connection is tried
    switch (summary.exitCode) {
      case EKErrorCode.BluetoothConnectTimeout:
      case EKErrorCode.BtleServiceDiscoveryFailed:
      case EKErrorCode.BtleCharacteristicsNotifyStateSetupFailed:
      case EKErrorCode.BtleServiceNotFound:
      case EKErrorCode.BtleCharacteristicsNotFound:
      case EKErrorCode.ConnectFailed:
        return true;
    }

    return false;
  }

  private void completeOperation(@Nullable EKDeviceCommDelegate delegate, @NonNull EKDeviceSessionSummary summary) {
    // Bluetooth is turned off before the delegate is notified, and the flag is cleared so later
    // completions leave it alone.
    if (bluetoothTurnedOnByUs) {
        this.powerManager.turnBluetoothOff(this::onBluetoothToggledOff);
        bluetoothTurnedOnByUs = false;
    }
    CommDelegateNotifier.notifyDeviceOperationCompleted(delegate, summary);
  }

  private void onBluetoothToggledOff(boolean b) {
      UULog.debug(getClass(), "notifyDeviceOperationComplet", "Bluetooth toggled off, success: " + b);
  }

  private void stopAllScans() {
    stopLeScan();
    stopClassicScan();

    // Ends the metric on every stop, including interrupts and timeouts.
    this.discoveryMetric.end();

    // Both timers are cancelled, so neither a stale discovery timeout nor a delayed SPP connect
    // fires after scanning stops.
    UUTimer.cancelActiveTimer("DiscoveryTimeout");
    UUTimer.cancelActiveTimer(sppDiscoveryDelayTimerId());
  }

  private void stopLeScan() {
    // Stop failures are swallowed and only logged when debugLogging is on.
    try {
      this.leScanner.stopScanning();
    } catch (Exception ex) {
      logError("stopLeScan", ex);
    }
  }

  private void stopClassicScan() {
    try {
      this.classicScanner.stopScanning();
    } catch (Exception ex) {
      logError("stopClassicScan", ex);
    }
  }

  private void logError(@NonNull String tag, @NonNull Exception ex) {
    if (debugLogging) {
      UULog.error(getClass(), tag, ex);
    }
  }

  private void logDebug(@NonNull String tag, @NonNull String message, Object ... args) {
    if (debugLogging) {
      // A call with no extra arguments passes an empty array, not null, so every message goes
      // through String.format; a literal percent sign must be written as %%.
      if (args != null) {
        UULog.debug(getClass(), tag, String.format(Locale.US, message, args));
      } else {
        UULog.debug(getClass(), tag, message);
      }
    }
  }
}
