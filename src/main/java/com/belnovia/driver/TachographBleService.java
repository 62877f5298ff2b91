/*
 * Keeps a foreground Bluetooth LE session to a tachograph. It connects over GATT, subscribes to a
 * diagnostics FIFO and credit pair and to an optional card-download pair, then cycles through live
 * data-identifier reads and, when the history policy allows, runs a full driver-card download.
 * GATT steps go through one queue driven on the main-thread handler, so at most one descriptor or
 * characteristic write is in flight. Callbacks are re-posted to that handler and dropped if they
 * come from an older connection. Both channels are credit flow-controlled, and snapshots, states,
 * telemetry and card files go to the server on background executors.
 */
package com.belnovia.driver;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Base64;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Foreground service holding a VDO ITS diagnostics session. A GATT
 * connection alone does not count as a readable tachograph state.
 */
public final class TachographBleService extends Service {
    /**
     * Intent actions read by onStartCommand. ACTION_STOP tears the session down. ACTION_HISTORY
     * reopens the download channel when the intent names the device already connected. Any other
     * non-null intent carrying EXTRA_ADDRESS and EXTRA_DEVICE_KEY retargets the service and
     * reconnects.
     */
    public static final String ACTION_CONNECT = "com.belnovia.driver.TACHO_CONNECT";
    public static final String ACTION_STOP = "com.belnovia.driver.TACHO_STOP";
    public static final String ACTION_HISTORY = "com.belnovia.driver.TACHO_HISTORY";
    public static final String EXTRA_ADDRESS = "address";
    public static final String EXTRA_DEVICE_KEY = "device_key";
    public static final String EXTRA_DEVICE_NAME = "device_name";
    private static final String CHANNEL = "belnovia_tachograph";
    /**
     * Pause after a full pass over LIVE_DIDS before the next pass begins. requestNextDid records
     * the due time in nextPollAt so the watchdog can start the pass itself once that time has
     * passed.
     */
    private static final long POLL_INTERVAL_MS = 30_000L;
    /**
     * Wait for one live DID or RHMI answer before requestTimeout gives up on it. A
     * response-pending answer extends the wait to 15 s instead.
     */
    private static final long REQUEST_TIMEOUT_MS = 6_000L;
    /**
     * Delay before the next download request is sent. The shorter block gap is used in the
     * card_data phase and the longer session gap in every other phase, as chosen in
     * characteristicChanged.
     */
    private static final long DOWNLOAD_BLOCK_GAP_MS = 100L;
    private static final long DOWNLOAD_SESSION_GAP_MS = 250L;
    /**
     * Period of refreshAlerts, which also retries queued card uploads: 180 000 ms is three
     * minutes.
     */
    private static final long ALERT_REFRESH_MS = 180_000L;
    /**
     * Credits granted to the peer when either channel opens. operationFinished recognises a
     * one-byte write of exactly this value on the download credit characteristic as the opening
     * grant.
     */
    private static final int INITIAL_CREDITS = 24;
    /**
     * Standard Client Characteristic Configuration Descriptor. nextOperation writes it to switch
     * on indications or notifications for a subscribed characteristic.
     */
    private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * One queued GATT step, either a subscription (value null) or a write. writeType stays 0 until
     * nextOperation resolves it on the first send. operationFinished may switch it to no-response
     * and requeue the same object.
     */
    private static final class GattOperation {
        final BluetoothGattCharacteristic characteristic;
        final boolean subscribe;
        final byte[] value;
        int writeType;

        private GattOperation(
                final BluetoothGattCharacteristic characteristic,
                final boolean subscribe,
                final byte[] value
        ) {
            this.characteristic = characteristic;
            this.subscribe = subscribe;
            this.value = value;
        }

        static GattOperation subscribe(final BluetoothGattCharacteristic target) {
            return new GattOperation(target, true, null);
        }

        static GattOperation write(final BluetoothGattCharacteristic target, final byte[] data) {
            // A null payload becomes an empty array, so the value.length check in
            // operationFinished never sees null. The clone keeps the queued bytes apart from the
            // caller's array.
            return new GattOperation(target, false, data == null ? new byte[0] : data.clone());
        }
    }

    /**
     * Three serial executors. io carries state, history, telemetry and command posts. cardIo
     * carries card file writes, uploads and alert refreshes. liveIo carries live snapshots. Each
     * runs one task at a time, so posts of one kind keep their order.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    private final ExecutorService cardIo = Executors.newSingleThreadExecutor();
    private final ExecutorService liveIo = Executors.newSingleThreadExecutor();
    /**
     * Hands snapshots to uploadLive on liveIo. resetTransport and onDestroy clear it so nothing
     * queued for a closed connection is sent.
     */
    private final LatestValueWorker<LiveUpload> liveUploads = new LatestValueWorker<>(
        liveIo,
        this::uploadLive
    );
    /**
     * Session fields are changed from runnables posted to this main-looper handler and from
     * lifecycle callbacks, which run on the main thread, so they need no locking. Only stopped and
     * connectionEpoch are read from liveIo, hence volatile.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Pending GATT steps. nextOperation polls it only when operationInFlight is false. disconnect
     * and onServicesDiscovered clear it.
     */
    private final ArrayDeque<GattOperation> operations = new ArrayDeque<>();
    /**
     * Joins diagnostics FIFO frames into whole responses. resumeLivePolling and resetTransport
     * reset it so a half-received message cannot merge with the next one.
     */
    private final TachographItsProtocol.Reassembler reassembler = new TachographItsProtocol.Reassembler();
    private final TachographItsProtocol.Snapshot liveSnapshot = new TachographItsProtocol.Snapshot();
    /**
     * The download channel has its own reassembler and its own outbound frame queue. Frames stay
     * in downloadFrames until download credits allow them to be written.
     */
    private final TachographItsProtocol.Reassembler downloadReassembler = new TachographItsProtocol.Reassembler();
    private final ArrayDeque<byte[]> downloadFrames = new ArrayDeque<>();
    /**
     * Key of the remote download request being served. It is empty when there is none, is
     * persisted as remote_request_key, and is restored in onCreate.
     */
    private String remoteRequestKey = "";
    /**
     * Snapshot queued for upload. epoch is connectionEpoch at capture time and capturedAt is the
     * elapsed-realtime clock. uploadLive passes both to uploadCurrent so old or foreign-connection
     * snapshots can be dropped.
     */
    private static final class LiveUpload {
        final String token;
        final JSONObject body;
        final long epoch;
        final long capturedAt;

        LiveUpload(final String token, final JSONObject body, final long epoch, final long capturedAt) {
            this.token = token;
            this.body = body;
            this.epoch = epoch;
            this.capturedAt = capturedAt;
        }
    }
    private volatile boolean stopped;
    private BluetoothGatt gatt;
    /**
     * True only when the package name ends with .vdotest. It enables verbose download logs,
     * unthrottled indication telemetry and a copy of each card file in external storage.
     */
    private boolean traceVdo;
    private String address = "";
    private String deviceKey = "";
    private String deviceName = "Tachograf";
    private BluetoothGattCharacteristic diagnosticFifo;
    private BluetoothGattCharacteristic diagnosticCredits;
    /**
     * Starts at 23, the default ATT MTU, and is raised in onMtuChanged.
     * TachographItsProtocol.frame splits every payload by this value.
     */
    private int negotiatedMtu = 23;
    private GattOperation activeOperation;
    private boolean operationInFlight;
    /**
     * Frames the diagnostics peer currently accepts. It grows with each credit indication, capped
     * at 255, and shrinks by the frame count of each request.
     */
    private int peerCredits;
    private boolean transportInitialized;
    private boolean sessionAccepted;
    /**
     * Index of the next entry of LIVE_DIDS to request. startCardDownload also waits until it
     * reaches 11 before a download may begin.
     */
    private int pollIndex;
    /**
     * pendingDid is the DID awaiting an answer and pendingRhmi is the RHMI request awaiting one; 0
     * means none. pendingRhmi is 3 for a status query and 1 for an open request.
     */
    private int pendingDid;
    private int pendingRhmi;
    /**
     * Null until a status query succeeds. The value 0 together with a present card leads
     * requestNextDid to try one RHMI open.
     */
    private Integer rhmiStatus;
    private boolean rhmiChecked;
    private boolean rhmiOpenAttempted;
    /**
     * Set when daily or weekly driving is refused with NRC 0x22. It is a second trigger for the
     * single RHMI open attempt.
     */
    private boolean counterConditionsRejected;
    private boolean servicesRequested;
    /**
     * pollWaiting is true while the pause between passes runs. nextPollAt holds its due time, or 0
     * when none is scheduled.
     */
    private boolean pollWaiting;
    private boolean remoteStartPending;
    private boolean downloadInitialized;
    private boolean historyAttempted;
    /**
     * Each recovery of an unanswered channel runs at most once per selected device. onStartCommand
     * resets both flags when a new target arrives.
     */
    private boolean downloadOpeningRecovered;
    private boolean diagnosticOpeningRecovered;
    private BluetoothGattCharacteristic downloadFifo;
    private BluetoothGattCharacteristic downloadCredits;
    /**
     * Download credits from the peer, capped at 254. flushDownload spends one per frame.
     */
    private int downloadPeerCredits;
    /**
     * True from queuing an opening grant until its write completes. While true, canStart is told
     * the grant is not done, so no download starts on a half-open channel.
     */
    private boolean downloadCreditGrantPending;
    private TachographCardDownload cardDownload;
    private int downloadReceivedFrames;
    /**
     * Elapsed-realtime deadline, 20 minutes after a download starts. It is checked on each
     * received frame and on each flush.
     */
    private long downloadDeadline;
    private long lastIndicationTelemetry;
    /**
     * Time of the last accepted diagnostic answer. The watchdog passes it to liveStalled.
     */
    private long lastDiagnosticResponse;
    private long lastHistoryProgress;
    private long nextPollAt;
    private BackgroundSessionLease backgroundLease;
    /**
     * Raised by each resetTransport, so snapshots captured before a reconnect no longer match and
     * uploadLive can drop them.
     */
    private volatile long connectionEpoch;
    private boolean bluetoothReceiverRegistered;

    /**
     * On Bluetooth turning on while no GATT exists and a device is known, the pending backoff
     * reconnect is replaced by an immediate one. On turning off, the session is torn down and the
     * lease released. disconnect cancels any scheduled reconnect, so the next attempt waits for
     * the adapter to come back.
     */
    private final BroadcastReceiver bluetoothStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            if (stopped || !BluetoothAdapter.ACTION_STATE_CHANGED.equals(intent.getAction())) return;
            final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
            if (state == BluetoothAdapter.STATE_ON && gatt == null && !address.isEmpty()) {
                backgroundLease.start();
                handler.removeCallbacks(reconnect);
                handler.post(reconnect);
            } else if (state == BluetoothAdapter.STATE_OFF) {
                reportInterruptedDownload();
                postState("error", "bluetooth_disabled");
                disconnect();
                backgroundLease.stop();
                notifyState("Bluetooth wyłączony · czekam na ponowne włączenie");
            }
        }
    };

    /**
     * Runs every 15 s from onStartCommand until stopped. An empty token stops the service. A stall
     * reported by TachographSessionPolicy fails the transport. Otherwise, when the session is idle
     * with nothing pending or in flight, it restarts polling.
     */
    private final Runnable sessionWatchdog = new Runnable() {
        @Override public void run() {
            if (stopped) {
                return;
            }
            if (new SecureStore(TachographBleService.this).token().isEmpty()) {
                stopSelf();
                return;
            }
            final long now = SystemClock.elapsedRealtime();
            final boolean downloadActive = cardDownload != null && cardDownload.active();
            if (TachographSessionPolicy.liveStalled(now, lastDiagnosticResponse, sessionAccepted, downloadActive)) {
                failTransport("its_live_stalled");
            } else if (sessionAccepted && !downloadActive && pendingDid == 0 && pendingRhmi == 0 && !operationInFlight) {
                // If the inter-pass pause is overdue, the pass starts here even if poll has not
                // run. Example: nextPollAt is 100 000 and this tick runs at 105 000, so poll is
                // cancelled and requestNextDid runs directly.
                if (pollWaiting && nextPollAt > 0L && now >= nextPollAt) {
                    handler.removeCallbacks(poll);
                    pollWaiting = false;
                    nextPollAt = 0L;
                }
                if (!pollWaiting) {
                    requestNextDid();
                }
            }
            handler.postDelayed(this, 15_000L);
        }
    };
    /**
     * connectionTimeout is armed for 25 s by connect and for 15 s by discoverServices, and is
     * cleared once a connection or a discovery result arrives.
     */
    private final Runnable connectionTimeout = () -> failTransport("connection_timeout");
    private final Runnable discoveryTimeout = () -> { final BluetoothGatt active = gatt; if (active != null) discoverServices(active); };
    private final Runnable operationTimeout = () -> operationFailure("gatt_operation_timeout");
    /**
     * Fires 12 s after initializeTransport if the peer has not granted credits. The first time, it
     * writes the single byte 0xff to the credit characteristic, the value treated as a rejection
     * when received, then a fresh grant, and waits another 12 s. A second expiry, or missing
     * characteristics, fails the transport.
     */
    private final Runnable creditTimeout = () -> {
        if (sessionAccepted) return;
        if (!stopped && gatt != null && diagnosticCredits != null && !diagnosticOpeningRecovered) {
            diagnosticOpeningRecovered = true;
            Log.i("CargoTacho", "Recovering unaccepted diagnostics channel once");
            queueWrite(diagnosticCredits, new byte[] { (byte) 0xff });
            grantCredits(INITIAL_CREDITS);
            handler.postDelayed(this.creditTimeout, 12_000L);
            return;
        }
        failTransport("its_credit_timeout");
    };
    private final Runnable poll = () -> { pollWaiting = false; nextPollAt = 0L; requestNextDid(); };
    private final Runnable advanceDid = this::requestNextDid;
    /**
     * Gives up on the outstanding request. An unanswered RHMI request counts as checked so the
     * pass can go on. An unanswered DID is marked timed out in the snapshot and the next one is
     * requested.
     */
    private final Runnable requestTimeout = () -> {
        if (pendingRhmi != 0) {
            pendingRhmi = 0;
            rhmiChecked = true;
            requestNextDid();
        } else if (pendingDid == 0) {
            return;
        } else {
            liveSnapshot.markTimedOut(pendingDid);
            pendingDid = 0;
            requestNextDid();
        }
    };
    private final Runnable downloadTimeout = () -> historyFailure("download_response_timeout");
    /**
     * Armed for 5 s after the opening grant completes without any peer credits. It resets the
     * download channel once per target, and never after a download attempt has started.
     */
    private final Runnable downloadOpenTimeout = () -> {
        if (!stopped && gatt != null && !historyAttempted && downloadPeerCredits == 0 && !downloadOpeningRecovered) {
            downloadOpeningRecovered = true;
            Log.i("CargoTacho", "Recovering unaccepted download channel once");
            resetCardDownloadChannel();
        }
    };
    /**
     * Resends the current acknowledgement only when nothing for the download FIFO waits in
     * downloadFrames, is in flight, or is queued; otherwise it checks again after 200 ms. After a
     * resend it waits 2 s. A null from retryAcknowledgement ends the retries.
     */
    private final Runnable downloadRetry = () -> {
        final TachographCardDownload active = cardDownload;
        if (active == null || !active.active()) return;
        if (downloadFrames.isEmpty()
                && ((activeOperation == null || activeOperation.characteristic != downloadFifo)
                && operations.stream().noneMatch(operation -> operation.characteristic == downloadFifo))) {
            final byte[] retry = cardDownload.retryAcknowledgement();
            if (retry != null) { downloadTrace("retry", retry); downloadFrames.addAll(TachographItsProtocol.frame(retry, negotiatedMtu)); flushDownload();
                handler.postDelayed(this.downloadRetry, 2_000L); }
        } else {
            handler.postDelayed(this.downloadRetry, 200L);
        }
    };
    private final Runnable reconnect = this::connect;
    private boolean remotePollInFlight;
    /**
     * Every 15 s, asks the server for a remote command, but only once the session is accepted, the
     * download channel is open and a card is present. remotePollInFlight prevents overlapping
     * requests. The answer is handled on the main thread and ignored if the device key changed in
     * the meantime.
     */
    private final Runnable pollRemoteRequests = new Runnable() {
        @Override
        public void run() {
            if (stopped) {
                return;
            }
            if (!remotePollInFlight && sessionAccepted && downloadInitialized
                    && Boolean.TRUE.equals(liveSnapshot.driverCardPresent())) {
                final String token = new SecureStore(TachographBleService.this).token();
                final String observedDeviceKey = deviceKey;
                if (!token.isEmpty() && !observedDeviceKey.isEmpty()) {
                    remotePollInFlight = true;
                    io.execute(() -> {
                        JSONObject command = null;
                        try {
                            final ApiClient.Result result = ApiClient.post("driver-app-tachograph-command.php", token,
                                new JSONObject().put("action", "poll").put("device_key", observedDeviceKey));
                            if (result.ok()) {
                                command = result.json.optJSONObject("command");
                            }
                        } catch (final Exception ignored) {
                            // Offline remains non-disruptive.
                        }
                        final JSONObject received = command;
                        handler.post(() -> {
                            remotePollInFlight = false;
                            if (received != null && observedDeviceKey.equals(deviceKey)) {
                                acceptRemoteRequest(received);
                            }
                        });
                    });
                }
            }
            handler.postDelayed(this, 15_000L);
        }
    };
    /**
     * On cardIo, first retries queued card uploads, then fetches the server status for alert
     * evaluation. Sharing cardIo with saveDownloadedCard keeps file writes and uploads from
     * running at the same time.
     */
    private final Runnable refreshAlerts = new Runnable() {
        @Override
        public void run() {
            if (stopped) {
                return;
            }
            final String token = new SecureStore(TachographBleService.this).token();
            if (!token.isEmpty()) {
                cardIo.execute(() -> {
                    uploadPendingCards();
                    try {
                        final ApiClient.Result result = ApiClient.get("driver-app-tachograph.php", token);
                        if (result.ok()) {
                            TachographAlertManager.evaluate(TachographBleService.this, result.json);
                        }
                    } catch (final Exception ignored) {
                        // Alert refresh is best effort.
                    }
                });
            }
            handler.postDelayed(this, ALERT_REFRESH_MS);
        }
    };
    /**
     * Each callback either copies its data or only reads its arguments, then hands the work to
     * dispatch. State changes therefore happen on the main thread and only for the current
     * connection.
     */
    private final BluetoothGattCallback callback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(final BluetoothGatt current, final int status, final int state) {
            dispatch(current, () -> {
                if (state == BluetoothProfile.STATE_CONNECTED) {
                    handler.removeCallbacks(connectionTimeout);
                    // A successful connection resets the backoff, so the next loss starts again
                    // from the first delay.
                    reconnectAttempt = 0;
                    notifyState("Połączono · uruchamianie ITS " + deviceName);
                    if (!hasBluetoothPermission()) return;
                    try {
                        // If the MTU request cannot start, discover services right away.
                        current.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH);
                        // Asks for the largest ATT MTU, 517. onMtuChanged then starts service
                        // discovery with the value granted.
                        if (!current.requestMtu(517)) {
                            discoverServices(current);
                            return;
                        }
                    } catch (final SecurityException exception) {
                        postState("error", "bluetooth_permission_revoked");
                        stopSelf();
                        return;
                    }
                    // Discover services anyway if no MTU callback arrives.
                    handler.postDelayed(discoveryTimeout, 5_000L);
                } else if (state == BluetoothProfile.STATE_DISCONNECTED) {
                    // A lost link reports any interrupted download first, then clears all
                    // per-connection state and schedules a backoff reconnect.
                    reportInterruptedDownload();
                    postState("error", "disconnected_status_" + status);
                    notifyState("Utracono połączenie · ponawiam…");
                    disconnect();
                    scheduleReconnect();
                }
            });
        }

        @Override
        public void onMtuChanged(final BluetoothGatt current, final int mtu, final int status) {
            dispatch(current, () -> {
                handler.removeCallbacks(discoveryTimeout);
                // A failed MTU change keeps the default MTU.
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    // The MTU never drops below the default 23. For example, a grant of 185 makes
                    // frames up to that size allowed.
                    negotiatedMtu = Math.max(23, mtu);
                }
                discoverServices(current);
            });
        }

        @Override
        public void onServicesDiscovered(final BluetoothGatt current, final int status) {
            dispatch(current, () -> {
            // This removes the discovery timeout armed by discoverServices.
            handler.removeCallbacks(connectionTimeout);
            if (status != BluetoothGatt.GATT_SUCCESS) {
                failTransport("service_discovery_" + status);
                return;
            }
            final JSONArray services = describeServices(current);
            // The whole service and characteristic list is sent as telemetry before the required
            // service is checked, so a device without it still leaves a record.
            postTelemetry("services", null, services.toString().getBytes(StandardCharsets.UTF_8), new JSONObject());
            final BluetoothGattService its = current.getService(TachographItsProtocol.DIAGNOSTICS_SERVICE);
            diagnosticFifo = its == null ? null : its.getCharacteristic(TachographItsProtocol.DIAGNOSTICS_FIFO);
            diagnosticCredits = its == null ? null : its.getCharacteristic(TachographItsProtocol.DIAGNOSTICS_CREDITS);
            final BluetoothGattService download = current.getService(TachographCardDownload.SERVICE);
            downloadFifo = download == null ? null : download.getCharacteristic(TachographCardDownload.FIFO);
            downloadCredits = download == null ? null : download.getCharacteristic(TachographCardDownload.CREDITS);
            if (diagnosticFifo == null || diagnosticCredits == null) {
                failTransport("its_diagnostics_service_missing");
                return;
            }
            // The queue is cleared before subscribing. The diagnostics FIFO and credits are
            // subscribed first, and the download pair only when both of its characteristics exist.
            operations.clear();
            operationInFlight = false;
            queueSubscribe(diagnosticFifo);
            queueSubscribe(diagnosticCredits);
            if (downloadFifo != null && downloadCredits != null) {
                queueSubscribe(downloadFifo);
                queueSubscribe(downloadCredits);
            }
            // When the subscriptions are done, the empty-queue branch of nextOperation opens the
            // diagnostics transport and then the download channel.
            nextOperation(current);
            });
        }

        @Override
        public void onDescriptorWrite(final BluetoothGatt current, final BluetoothGattDescriptor descriptor, final int status) {
            dispatch(current, () -> {
            // Only a descriptor write on the characteristic of the active subscription completes
            // it; any other descriptor callback is ignored.
            if (activeOperation == null || !activeOperation.subscribe
                    || activeOperation.characteristic != descriptor.getCharacteristic()) {
                return;
            }
            operationFinished(current, status, "descriptor_write");
            });
        }

        @Override
        public void onCharacteristicWrite(final BluetoothGatt current, final BluetoothGattCharacteristic characteristic, final int status) {
            dispatch(current, () -> {
            // A write completes the active step only if that step is a write to the same
            // characteristic object.
            if (activeOperation == null || activeOperation.subscribe
                    || activeOperation.characteristic != characteristic) {
                return;
            }
            operationFinished(current, status, "characteristic_write");
            });
        }

        @Override
        public void onCharacteristicChanged(final BluetoothGatt current, final BluetoothGattCharacteristic characteristic) {
            // Copy the value before it is handled on the main thread.
            final byte[] incoming = characteristic.getValue();
            // A null value becomes an empty array, so characteristicChanged always gets a non-null
            // array.
            final byte[] value = incoming == null ? new byte[0] : incoming.clone();
            dispatch(current, () -> characteristicChanged(characteristic, value));
        }

        @Override
        public void onCharacteristicChanged(
                final BluetoothGatt current,
                final BluetoothGattCharacteristic characteristic,
                final byte[] value
        ) {
            final byte[] defensive = value == null ? new byte[0] : value.clone();
            dispatch(current, () -> characteristicChanged(characteristic, defensive));
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        traceVdo = getPackageName().endsWith(".vdotest");
        backgroundLease = new BackgroundSessionLease(this, handler, "tachograph");
        // The receiver is registered as exported because the adapter state broadcast comes from
        // the system.
        ContextCompat.registerReceiver(
            this,
            bluetoothStateReceiver,
            new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED),
            ContextCompat.RECEIVER_EXPORTED
        );
        bluetoothReceiverRegistered = true;
        getSystemService(NotificationManager.class).createNotificationChannel(new NotificationChannel(
            CHANNEL, "Połączenie z tachografem", NotificationManager.IMPORTANCE_LOW));
        TachographAlertManager.ensureChannel(this);
        // The remote request key is restored, and remote_file_pending is recomputed from the files
        // on disk. It becomes true only if a pending card file has a request marker holding that
        // same key, so a file saved before a process restart still counts as belonging to the
        // request.
        remoteRequestKey = getSharedPreferences("belnovia_tacho", MODE_PRIVATE).getString("remote_request_key", "");
        final File[] pending = new File(getFilesDir(), "tacho-pending")
            .listFiles((dir, name) -> name.endsWith(".ddd"));
        boolean pendingUploadFound = false;
        if (pending != null) {
            for (final File file : pending) {
                if (!remoteRequestKey.isEmpty() && remoteRequestKey.equals(readRemoteRequest(file))) {
                    pendingUploadFound = true;
                }
            }
        }
        getSharedPreferences("belnovia_tacho", MODE_PRIVATE).edit()
            .putBoolean("remote_file_pending", pendingUploadFound).apply();
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // Stopping with an open remote request that has no saved file reports the request as
        // failed and clears it.
        if (intent != null && ACTION_STOP.equals(intent.getAction())) {
            if (!remoteRequestKey.isEmpty()
                    && !getSharedPreferences("belnovia_tacho", MODE_PRIVATE).getBoolean("remote_file_pending", false)) {
                remoteProgress(remoteRequestKey, "error", "Kierowca rozłączył tachograf przed zakończeniem pobierania.");
                clearRemoteRequest(remoteRequestKey);
            }
            // The last target is reloaded from preferences, so the state reports below carry the
            // right device key even when the stop reaches a freshly created instance.
            final var preferences = getSharedPreferences("belnovia_tacho", MODE_PRIVATE);
            address = preferences.getString("address", address);
            deviceKey = preferences.getString("device_key", deviceKey);
            deviceName = preferences.getString("device_name", deviceName);
            // manually_disconnected makes a later restart with a null intent stop at once instead
            // of reconnecting.
            preferences.edit().putBoolean("manually_disconnected", true).apply();
            if (cardDownload != null && cardDownload.active()) {
                historyState("error", "Pobieranie przerwane przez kierowcę.", "", deviceKey);
            }
            // stopped is set before disconnect, so failTransport and scheduleReconnect do nothing
            // during teardown.
            stopped = true;
            backgroundLease.stop();
            postState("not_connected", "stopped_by_driver");
            disconnect();
            stopForeground(STOP_FOREGROUND_REMOVE);
            stopSelf();
            return START_NOT_STICKY;
        }
        if (intent != null) {
            getSharedPreferences("belnovia_tacho", MODE_PRIVATE).edit()
                .putBoolean("manually_disconnected", false).apply();
            // Same device, already connected: nothing reconnects. A history request with no
            // download running reopens the download channel. Setting downloadOpeningRecovered
            // stops the open timeout from resetting it a second time.
            if (!stopped && gatt != null && address.equals(value(intent.getStringExtra(EXTRA_ADDRESS), ""))
                    && deviceKey.equals(value(intent.getStringExtra(EXTRA_DEVICE_KEY), ""))) {
                if (ACTION_HISTORY.equals(intent.getAction())
                        && (cardDownload == null || !cardDownload.active())) {
                    downloadOpeningRecovered = true;
                    resetCardDownloadChannel();
                }
                backgroundLease.start();
                return START_STICKY;
            }
            // Choosing another device abandons the remote request unless its card file is already
            // saved.
            if (!remoteRequestKey.isEmpty() && !deviceKey.equals(value(intent.getStringExtra(EXTRA_DEVICE_KEY), ""))
                    && !getSharedPreferences("belnovia_tacho", MODE_PRIVATE).getBoolean("remote_file_pending", false)) {
                remoteProgress(remoteRequestKey, "error", "Kierowca wybrał inny tachograf.");
                clearRemoteRequest(remoteRequestKey);
            }
            address = value(intent.getStringExtra(EXTRA_ADDRESS), "");
            deviceKey = value(intent.getStringExtra(EXTRA_DEVICE_KEY), "");
            deviceName = value(intent.getStringExtra(EXTRA_DEVICE_NAME), "Tachograf");
            // A new target allows each channel recovery once again.
            downloadOpeningRecovered = false;
            diagnosticOpeningRecovered = false;
            getSharedPreferences("belnovia_tacho", MODE_PRIVATE).edit()
                .putString("address", address).putString("device_key", deviceKey)
                .putString("device_name", deviceName).apply();
        } else {
            // A null intent is a restart of the sticky service, which resumes the last stored
            // target unless the driver disconnected by hand.
            if (getSharedPreferences("belnovia_tacho", MODE_PRIVATE).getBoolean("manually_disconnected", false)) {
                stopSelf();
                return START_NOT_STICKY;
            }
            address = getSharedPreferences("belnovia_tacho", MODE_PRIVATE).getString("address", "");
            deviceKey = getSharedPreferences("belnovia_tacho", MODE_PRIVATE).getString("device_key", "");
            deviceName = getSharedPreferences("belnovia_tacho", MODE_PRIVATE).getString("device_name", "Tachograf");
        }
        // startForeground runs before any early return below. The shared id 8043 lets notifyState
        // replace this notification in place.
        startForeground(8043, notification("Łączenie z " + deviceName + "…"));
        stopped = false;
        backgroundLease.start();
        // Each periodic runnable is removed before being posted, so repeated start commands keep
        // only one copy of each loop.
        handler.removeCallbacks(sessionWatchdog);
        handler.postDelayed(sessionWatchdog, 15_000L);
        handler.removeCallbacks(refreshAlerts);
        handler.post(refreshAlerts);
        handler.removeCallbacks(pollRemoteRequests);
        handler.post(pollRemoteRequests);
        // Without a complete target the service stops itself, after having entered the foreground.
        if (address.isEmpty() || deviceKey.isEmpty()) {
            stopSelf();
            return START_STICKY;
        }
        connect();
        return START_STICKY;
    }

    /**
     * Null or blank extras fall back to the default. Non-blank values are returned untrimmed.
     */
    private static String value(final String raw, final String fallback) {
        return raw == null || raw.trim().isEmpty() ? fallback : raw;
    }

    /**
     * Tapping opens the main activity, and the action button sends ACTION_STOP back to this
     * service. The request codes differ so the two pending intents do not replace each other.
     */
    private Notification notification(final String text) {
        final PendingIntent open = PendingIntent.getActivity(
            this, 8043, new Intent(this, MainActivity.class),
            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        final PendingIntent stop = PendingIntent.getService(
            this, 8044, new Intent(this, TachographBleService.class).setAction(ACTION_STOP),
            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        return new NotificationCompat.Builder(this, CHANNEL)
            .setSmallIcon(R.drawable.ic_tachograph).setContentTitle("RouteMate · tachograf")
            .setContentText(text).setOngoing(true).setCategory(NotificationCompat.CATEGORY_SERVICE)
            .setContentIntent(open).addAction(0, "Rozłącz", stop).build();
    }

    private void notifyState(final String text) {
        getSystemService(NotificationManager.class).notify(8043, notification(text));
    }

    /**
     * BLUETOOTH_CONNECT is a runtime permission only from Android 12 (API S); older versions pass.
     */
    private boolean hasBluetoothPermission() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.S
            || ActivityCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT)
            == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * The old connection is always closed and all session state reset first. stopped is then
     * cleared again because disconnect does not change it. An off or missing adapter leads to a
     * backoff retry instead of a failure.
     */
    private void connect() {
        if (stopped) return;
        if (!hasBluetoothPermission()) {
            postState("error", "missing_bluetooth_permission");
            stopSelf();
            return;
        }
        try {
            disconnect();
            stopped = false;
            final BluetoothManager manager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            final BluetoothAdapter adapter = manager == null ? null : manager.getAdapter();
            if (adapter == null || !adapter.isEnabled()) {
                backgroundLease.stop();
                postState("error", "bluetooth_disabled");
                scheduleReconnect();
                return;
            }
            backgroundLease.start();
            // Direct connection (autoConnect false) over LE. A null result from connectGatt fails
            // the transport, which also schedules a retry.
            gatt = adapter.getRemoteDevice(address).connectGatt(this, false, callback, BluetoothDevice.TRANSPORT_LE);
            if (gatt == null) {
                failTransport("gatt_start_failed");
                return;
            }
            postState("paired", "connecting");
            // Fail the attempt if no connection callback arrives in time.
            handler.postDelayed(connectionTimeout, 25_000L);
        } catch (final Exception exception) {
            postState("error", "connect_failed:" + exception.getClass().getSimpleName());
            scheduleReconnect();
        }
    }

    /**
     * The check runs when the posted task executes, not when the callback arrives. Callbacks
     * queued before a disconnect therefore find gatt changed and are dropped.
     */
    private void dispatch(final BluetoothGatt source, final Runnable action) {
        handler.post(() -> {
            if (!stopped && source == gatt) action.run();
        });
    }

    /**
     * Does nothing once stopped. Otherwise it reports, tears down and schedules a reconnect. A
     * reason containing "_3", such as characteristic_write_3 from operationFinished, selects the
     * message asking the driver to check the tachograph's permission.
     */
    private void failTransport(final String reason) {
        if (stopped) return;
        reportInterruptedDownload();
        postState("error", reason);
        notifyState(reason.contains("_3") ? "VDO odrzucił odczyt ITS · sprawdź zgodę ITS w tachografie"
            : "Odczyt ITS niedostępny · ponawiam połączenie");
        disconnect();
        scheduleReconnect();
    }

    /**
     * Runs once per connection, whether called from onMtuChanged or from the discovery timeout. A
     * 15 s connectionTimeout covers the discovery itself.
     */
    private void discoverServices(final BluetoothGatt current) {
        if (servicesRequested || !hasBluetoothPermission()) return;
        servicesRequested = true;
        try {
            if (!current.discoverServices()) { failTransport("service_discovery_start_failed"); return; }
            handler.postDelayed(connectionTimeout, 15_000L);
        }
        catch (final SecurityException exception) { postState("error", "bluetooth_permission_revoked"); stopSelf(); }
    }

    /**
     * Builds a JSON array of each service's UUID and type with its characteristics' UUIDs and
     * property bits. JSON exceptions are swallowed, so an entry may lack a key but the array is
     * still returned.
     */
    private JSONArray describeServices(final BluetoothGatt current) {
        final JSONArray services = new JSONArray();
        for (final BluetoothGattService service : current.getServices()) {
            final JSONObject object = new JSONObject();
            final JSONArray characteristics = new JSONArray();
            try { object.put("uuid", service.getUuid().toString()).put("type", service.getType()); }
            catch (final Exception ignored) { /* fixed keys */ }
            for (final BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
                try { characteristics.put(new JSONObject()
                    .put("uuid", characteristic.getUuid().toString())
                    .put("properties", characteristic.getProperties())); }
                catch (final Exception ignored) { /* fixed keys */ }
            }
            try { object.put("characteristics", characteristics); } catch (final Exception ignored) { /* fixed keys */ }
            services.put(object);
        }
        return services;
    }

    private void queueSubscribe(final BluetoothGattCharacteristic characteristic) {
        operations.add(GattOperation.subscribe(characteristic));
    }

    /**
     * A null characteristic is ignored, so callers can write to the optional download pair without
     * checking it. Queuing also tries to start the queue at once.
     */
    private void queueWrite(final BluetoothGattCharacteristic characteristic, final byte[] value) {
        if (characteristic == null) return;
        operations.add(GattOperation.write(characteristic, value));
        if (gatt != null) nextOperation(gatt);
    }

    /**
     * Starts the next queued step unless one is in flight or the connection changed. With an empty
     * queue, it opens the diagnostics transport once and then the download channel once, each only
     * if its characteristics were found.
     */
    private void nextOperation(final BluetoothGatt current) {
        if (stopped || current != gatt || operationInFlight || !hasBluetoothPermission()) return;
        final GattOperation operation = operations.poll();
        if (operation == null) {
            if (!transportInitialized && diagnosticFifo != null && diagnosticCredits != null) initializeTransport();
            // The download grant is queued behind the diagnostics grant that initializeTransport
            // just started, so both channels open in that order.
            if (!downloadInitialized && downloadFifo != null && downloadCredits != null) {
                downloadInitialized = true;
                downloadCreditGrantPending = true;
                historyState("waiting_access", "Oczekiwanie na kartę i dostęp do historii");
                queueWrite(downloadCredits, new byte[] { (byte) INITIAL_CREDITS });
            }
            return;
        }
        operationInFlight = true;
        activeOperation = operation;
        if (traceVdo && isDownload(operation.characteristic)) {
            Log.i("CargoTacho", "Download GATT start: "
                    + (operation.characteristic == downloadCredits ? "credits" : "fifo")
                    + " subscribe=" + operation.subscribe
                    + " length=" + (operation.value == null ? 0 : operation.value.length));
        }
        // Every step gets 15 s, after which operationTimeout fails it. operationFinished and
        // operationFailure cancel this timer.
        handler.postDelayed(operationTimeout, 15_000L);
        try {
            if (operation.subscribe) {
                if (!current.setCharacteristicNotification(operation.characteristic, true)) {
                    operationFailure("indication_setup_failed");
                    return;
                }
                final BluetoothGattDescriptor descriptor = operation.characteristic.getDescriptor(CCCD);
                if (descriptor == null) {
                    operationFailure("indication_descriptor_missing");
                    return;
                }
                // Indications are chosen when the characteristic supports them, notifications
                // otherwise.
                final boolean indication = (operation.characteristic.getProperties()
                    & BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0;
                final byte[] enabled = indication
                    ? BluetoothGattDescriptor.ENABLE_INDICATION_VALUE
                    : BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE;
                final boolean started;
                // From Android 13 (TIRAMISU) the value is passed with the call and a status code
                // is returned. Before that, the value is set on the descriptor and a boolean is
                // returned.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    started = current.writeDescriptor(descriptor, enabled)
                        == BluetoothGatt.GATT_SUCCESS;
                } else {
                    descriptor.setValue(enabled);
                    started = current.writeDescriptor(descriptor);
                }
                if (!started) {
                    operationFailure("descriptor_write_start_failed");
                }
            } else {
                // The write type is resolved once per step from the properties and from whether
                // the target is a credit characteristic. A result of 0 means the characteristic
                // cannot be written.
                if (operation.writeType == 0) {
                    operation.writeType = TachographGattPolicy.writeType(
                        operation.characteristic.getProperties(),
                        operation.characteristic == diagnosticCredits
                            || operation.characteristic == downloadCredits);
                }
                if (operation.writeType == 0) {
                    operationFailure("characteristic_not_writable");
                    return;
                }
                operation.characteristic.setWriteType(operation.writeType);
                final boolean started;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    started = current.writeCharacteristic(operation.characteristic, operation.value, operation.writeType)
                        == BluetoothGatt.GATT_SUCCESS;
                } else {
                    operation.characteristic.setValue(operation.value);
                    started = current.writeCharacteristic(operation.characteristic);
                }
                if (!started) {
                    operationFailure("characteristic_write_start_failed");
                }
            }
        } catch (final Exception exception) {
            operationFailure("gatt_operation:" + exception.getClass().getSimpleName());
        }
    }

    /**
     * Clears the in-flight step before anything else so the queue can move on. A failed write may
     * be retried once without response, as TachographGattPolicy decides. Other download failures
     * end only the history attempt. Any other failure tears down the whole transport.
     */
    private void operationFinished(final BluetoothGatt current, final int status, final String operation) {
        handler.removeCallbacks(operationTimeout);
        final GattOperation finished = activeOperation;
        activeOperation = null;
        operationInFlight = false;
        // Completion callbacks are serialised through the active operation.
        if (traceVdo && finished != null && isDownload(finished.characteristic)) {
            Log.i("CargoTacho", "Download GATT finished: "
                    + (finished.characteristic == downloadCredits ? "credits" : "fifo")
                    + " status=" + status);
        }
        if (status != BluetoothGatt.GATT_SUCCESS) {
            if (finished != null && !finished.subscribe
                    && TachographGattPolicy.canRetryWithoutResponse(
                    finished.characteristic.getProperties(), finished.writeType, status)) {
                finished.writeType = BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE;
                // The retried step goes to the front of the queue, so the frames after it keep
                // their order.
                operations.addFirst(finished);
                nextOperation(current);
                return;
            }
            final JSONObject diagnostics = new JSONObject();
            try {
                diagnostics.put("status", status).put("operation", operation);
                if (finished != null) diagnostics.put("characteristic", finished.characteristic.getUuid().toString())
                    .put("properties", finished.characteristic.getProperties())
                    .put("write_type", finished.writeType);
            } catch (final Exception ignored) { /* fixed keys */ }
            postTelemetry("error", null, new byte[0], diagnostics);
            if (finished != null && isDownload(finished.characteristic)) {
                // historyAttempted keeps startCardDownload from starting another download on its
                // own. downloadInitialized keeps nextOperation from reopening the channel.
                downloadInitialized = true;
                historyAttempted = true;
                historyFailure(operation + "_" + status);
                nextOperation(current);
                return;
            }
            failTransport(operation + "_" + status);
            return;
        }
        // The opening grant has landed. If the peer has still not granted any credits,
        // downloadOpenTimeout gets 5 s before the one-time channel reset.
        if (finished != null && finished.characteristic == downloadCredits && !finished.subscribe
                && finished.value.length == 1
                && (finished.value[0] & 0xff) == INITIAL_CREDITS) {
            downloadCreditGrantPending = false;
            handler.removeCallbacks(downloadOpenTimeout);
            if (downloadPeerCredits == 0) handler.postDelayed(downloadOpenTimeout, 5_000L);
        }
        nextOperation(current);
        // A download may have been held back only because a step was in flight, so the start
        // conditions are checked again after each completed step.
        startCardDownload();
    }

    /**
     * Grants the first credits and starts the 12 s credit watchdog. acceptSession can succeed at
     * once if the peer's credits arrived during subscription.
     */
    private void initializeTransport() {
        transportInitialized = true;
        grantCredits(INITIAL_CREDITS);
        postState("syncing", "its_waiting_credits");
        notifyState("Bluetooth połączony · uruchamianie odczytu ITS");
        handler.postDelayed(creditTimeout, 12_000L);
        acceptSession();
    }

    /**
     * A session counts as accepted only after the transport is open and the peer granted at least
     * one credit. The first acceptance stamps the response clock, cancels the credit watchdog and
     * reports readiness. Every call then tries the next DID.
     */
    private void acceptSession() {
        if (!transportInitialized || peerCredits < 1) return;
        if (!sessionAccepted) {
            sessionAccepted = true;
            lastDiagnosticResponse = SystemClock.elapsedRealtime();
            handler.removeCallbacks(creditTimeout);
            postState("connected", "its_diagnostics_ready");
            notifyState("Tachograf połączony · synchronizacja danych ITS");
        }
        requestNextDid();
    }

    /**
     * Sends download FIFO and credit data to the download path. Diagnostics credits and FIFO data
     * are matched by UUID, while the download pair is matched by object identity.
     */
    private void characteristicChanged(final BluetoothGattCharacteristic characteristic, final byte[] rawValue) {
        final byte[] value = rawValue == null ? new byte[0] : rawValue;
        if (isDownload(characteristic)) {
            if (characteristic == downloadCredits) {
                if (value.length == 0) return;
                // A download credit byte of 255 is a rejection and ends the history attempt
                // instead of adding credits.
                if ((value[0] & 0xff) == 255) {
                    historyFailure("download_connection_rejected");
                    return;
                }
                // Credits add up to at most 254. For example, 250 available plus a grant of 24
                // gives 254.
                downloadPeerCredits = Math.min(254, downloadPeerCredits + (value[0] & 0xff));
                if (downloadPeerCredits > 0) handler.removeCallbacks(downloadOpenTimeout);
                if (traceVdo) {
                    Log.i("CargoTacho", "Download credits: grant=" + (value[0] & 0xff)
                            + " available=" + downloadPeerCredits
                            + " queued=" + downloadFrames.size());
                }
                startCardDownload();
                flushDownload();
                return;
            }
            // Each received download frame hands one credit back to the peer, whether or not a
            // download is active.
            queueWrite(downloadCredits, new byte[] { 1 });
            downloadReceivedFrames++;
            final TachographCardDownload active = cardDownload;
            if (active != null && active.active()) {
                // Each frame first checks the 20-minute total limit, then pushes the 60 s silence
                // timeout forward.
                if (SystemClock.elapsedRealtime() > downloadDeadline) {
                    historyFailure("download_total_timeout");
                    return;
                }
                handler.removeCallbacks(downloadTimeout);
                handler.postDelayed(downloadTimeout, 60_000L);
            }
            // The reassembler returns null until a frame completes a message.
            final byte[] response = downloadReassembler.accept(value);
            if (response != null) {
                if (cardDownload == null || !cardDownload.active()) return;
                handler.removeCallbacks(downloadTimeout);
                handler.removeCallbacks(downloadRetry);
                final String previousPhase = cardDownload.phase();
                downloadTrace("response", response);
                final byte[] next = cardDownload.accept(response);
                if (cardDownload.error() != null) {
                    historyFailure(cardDownload.error());
                    return;
                }
                // Progress is reported on each phase change, and otherwise at most once every 2 s.
                if (!previousPhase.equals(cardDownload.phase())
                        || SystemClock.elapsedRealtime() - lastHistoryProgress > 2_000L) {
                    lastHistoryProgress = SystemClock.elapsedRealtime();
                    historyState("downloading", historyProgress());
                }
                // The delayed send captures the download and connection, so it is skipped if
                // either changed or the download ended during the gap.
                final TachographCardDownload sendingDownload = cardDownload;
                final BluetoothGatt sendingGatt = gatt;
                final long sendDelay = "card_data".equals(cardDownload.phase())
                        ? DOWNLOAD_BLOCK_GAP_MS : DOWNLOAD_SESSION_GAP_MS;
                if (next != null) {
                    handler.postDelayed(() -> {
                        if (cardDownload == sendingDownload && gatt == sendingGatt
                                && sendingDownload.active()) sendDownload(next);
                    }, sendDelay);
                }
                if (cardDownload.complete()) {
                    saveDownloadedCard();
                    return;
                }
                // The timeout is rearmed only while the download still awaits an answer.
                if (cardDownload.pending()) handler.postDelayed(downloadTimeout, 60_000L);
            }
            return;
        }
        // Diagnostics data is sent as throttled telemetry before it is handled; postTelemetry
        // itself drops plain credit grants.
        postTelemetry("indicate", characteristic, value, new JSONObject());
        if (TachographItsProtocol.DIAGNOSTICS_CREDITS.equals(characteristic.getUuid())) {
            if (value.length < 1) return;
            final int received = value[0] & 0xff;
            if (received == 255) {
                failTransport("its_connection_rejected");
                return;
            }
            // Credits add up to at most 255. For example, 240 plus 24 gives 255. Each grant
            // retries acceptSession.
            peerCredits = Math.min(255, peerCredits + received);
            acceptSession();
        } else if (TachographItsProtocol.DIAGNOSTICS_FIFO.equals(characteristic.getUuid())) {
            // One credit is returned for every received FIFO frame, before the frame is parsed.
            grantCredits(1);
            final byte[] response = reassembler.accept(value);
            if (response != null) handleDiagnosticResponse(response);
            startCardDownload();
        }
    }

    private boolean isDownload(final BluetoothGattCharacteristic characteristic) {
        return characteristic != null && (characteristic == downloadFifo || characteristic == downloadCredits);
    }

    /**
     * A failing download step removes every queued download step, subscriptions included, and
     * records a history failure while the diagnostics session goes on. Any other failure ends the
     * transport.
     */
    private void operationFailure(final String reason) {
        final GattOperation active = activeOperation;
        if (active != null && isDownload(active.characteristic)) {
            handler.removeCallbacks(operationTimeout);
            activeOperation = null;
            operationInFlight = false; downloadInitialized = true; historyAttempted = true;
            operations.removeIf(pending -> isDownload(pending.characteristic));
            historyFailure(reason);
            if (gatt != null) nextOperation(gatt);
            return;
        }
        failTransport(reason);
    }

    /**
     * Maps the download phase to driver-facing text. In the card_data phase the size is whole
     * kilobytes by integer division, so 5 000 bytes shows as 4 KB.
     */
    private String historyProgress() {
        final TachographCardDownload active = cardDownload;
        if (active == null) return "Oczekiwanie na kartę kierowcy";
        switch (active.phase()) {
            case "diagnostic_session":
                return "Otwieranie sesji pobierania";
            case "start_communication":
                return "Uruchamianie pobierania w VDO";
            case "request_upload":
                return "VDO przygotowuje kartę do pobrania";
            case "card_data":
                return "Pobieranie historii: " + active.size() / 1024 + " KB";
            default:
                return "Kończenie pobierania historii";
        }
    }

    /**
     * Builds a JSON trace of the download counters and of the frame's decoded content, then logs
     * and posts it under the rules below. Any exception while building only leaves the trace
     * shorter.
     */
    private void downloadTrace(final String direction, final byte[] frame) {
        final JSONObject trace = new JSONObject();
        try {
            trace.put("download", true)
                    .put("phase", cardDownload == null ? "not_started" : cardDownload.phase())
                    .put("direction", direction).put("frames", downloadReceivedFrames)
                    .put("bytes", cardDownload == null ? 0 : cardDownload.size())
                    .put("credits", downloadPeerCredits)
                    .put("queued_frames", downloadFrames.size())
                    .put("gatt_queue", operations.size())
                    .put("gatt_busy", operationInFlight);
            final byte[] payload = frame == null ? null : TachographCardDownload.decode(frame);
            if (payload != null && payload.length > 0) {
                trace.put("response_service", payload[0] & 0xff);
                // A three-byte payload starting with 0x7f is recorded as a rejected service plus
                // its NRC.
                if (payload.length == 3 && (payload[0] & 0xff) == 0x7f) {
                    trace.put("rejected_service", payload[1] & 0xff)
                            .put("nrc", payload[2] & 0xff);
                }
                // For a 0x76 payload, bytes 2 and 3 form a big-endian chunk number. For example,
                // 0x01 and 0x2c give 300.
                if (payload.length >= 4 && (payload[0] & 0xff) == 0x76) {
                    trace.put("chunk", ((payload[2] & 0xff) << 8) | (payload[3] & 0xff))
                            .put("data_length", payload.length);
                }
            }
            if ((("request".equals(direction) || "retry".equals(direction)) && frame != null && frame.length >= 5)) {
                // The service byte sits at offset 4 when the low six bits of the first byte are
                // zero, and at offset 3 otherwise. For example, a first byte of 0x40 gives offset
                // 4.
                final int service = (frame[0] & 0x3f) == 0 ? 4 : 3;
                trace.put("request_service", frame[service] & 0xff);
                if ((frame[service] & 0xff) == 0x83 && frame.length >= service + 5) {
                    trace.put("ack_counter", ((frame[service + 2] & 0xff) << 8)
                            | (frame[service + 3] & 0xff));
                }
            }
        } catch (final Exception ignored) {
            // Traces are diagnostic only.
        }
        // A trace is logged for failures, retries, before any download exists, on errors, and in
        // the test build while under 1 KB has arrived. It is posted to the server only for
        // failures, before any data arrives, or on errors, so a healthy transfer stops sending
        // telemetry.
        if ("failure".equals(direction) || "retry".equals(direction) || cardDownload == null
                || (traceVdo && cardDownload.size() < 1024) || cardDownload.error() != null) {
            Log.i("CargoTacho", "Download " + direction + ": " + trace);
        }
        if ("failure".equals(direction) || cardDownload == null
                || cardDownload.size() == 0 || cardDownload.error() != null) {
            postTelemetry("failure".equals(direction) ? "error" : "read",
                downloadFifo, new byte[0], trace);
        }
    }

    /**
     * Drops queued download writes but keeps subscriptions, forgets all download state and
     * credits, and allows a new attempt. Without the download characteristics it only reports an
     * error. Otherwise it writes 0xff and then the opening grant. downloadCreditGrantPending stays
     * true until the grant completes.
     */
    private void resetCardDownloadChannel() {
        handler.removeCallbacks(downloadTimeout);
        handler.removeCallbacks(downloadRetry);
        operations.removeIf(operation -> isDownload(operation.characteristic) && !operation.subscribe);
        downloadFrames.clear();
        downloadReassembler.reset();
        cardDownload = null;
        downloadPeerCredits = 0;
        downloadCreditGrantPending = true;
        historyAttempted = false;
        if (downloadCredits == null || downloadFifo == null) {
            historyState("error", "Brak kanału pobierania historii w tachografie");
            return;
        }
        queueWrite(downloadCredits, new byte[] { (byte) 0xff });
        queueWrite(downloadCredits, new byte[] { (byte) INITIAL_CREDITS });
        historyState("waiting_access", "Ponowne otwieranie kanału historii");
    }
    /**
     * Short form that reports under the current remote request and device key.
     */
    private void historyState(final String status,
                              final String detail) { historyState(status, detail, remoteRequestKey, deviceKey); }
    /**
     * Logs errors and completions, or everything in the test build, and stores the status locally.
     * An open remote request gets every status except complete as progress; the card upload itself
     * carries the request key.
     */
    private void historyState(final String status,
                              final String detail, final String requestKey, final String deviceKey) {
        if (traceVdo || "error".equals(status) || "complete".equals(status)) {
        Log.i("CargoTacho", "History state: " + status + " " + detail);
        }
        getSharedPreferences("belnovia_tacho", MODE_PRIVATE).edit()
            .putString("history_status", status).putString("history_detail", detail).apply();
        final String token = new SecureStore(this).token();
        if (!requestKey.isEmpty() && !"complete".equals(status))
            remoteProgress(requestKey, status, detail);
        // Skipping a shut-down executor avoids the rejection that execute would throw after
        // onDestroy.
        if (token.isEmpty() || io.isShutdown()) return;
        io.execute(() -> {
            // Best-effort status report.
            try { ApiClient.post("driver-app-tachograph.php", token, new JSONObject()
                .put("action", "history_state").put("device_key", deviceKey)
                .put("status", status).put("detail", detail)); } catch (final Exception ignored) { /* best effort */ }
        });
    }

    /**
     * Fails the running download and drops queued download writes. A response timeout gets a
     * message naming the phase; any other reason gets the phase and the raw reason. The remote
     * request is cleared, and live polling restarts from a fresh pass.
     */
    private void historyFailure(final String reason) {
        handler.removeCallbacks(downloadTimeout);
        handler.removeCallbacks(downloadRetry);
        downloadTrace("failure", null);
        final String phase = cardDownload == null ? "connection" : cardDownload.phase();
        if (cardDownload != null) cardDownload.fail(reason);
        downloadFrames.clear();
        operations.removeIf(operation -> isDownload(operation.characteristic) && !operation.subscribe);
        historyState("error",
            "download_response_timeout".equals(reason)
                ? "VDO nie odpowiedział podczas: " + historyProgress()
                    + ". Użyj przycisku Pobierz historię karty, aby ponowić."
                : "Błąd pobierania historii (" + phase + "): " + reason);
        if (!remoteRequestKey.isEmpty()) clearRemoteRequest(remoteRequestKey);
        // The live snapshot is cleared unless it already records that no card is present.
        if (!Boolean.FALSE.equals(liveSnapshot.driverCardPresent())) liveSnapshot.clear();
        resumeLivePolling();
    }

    /**
     * Starts at most one download until historyAttempted is reset. It needs the download channel
     * open with its grant done, no step in flight, at least 11 DIDs requested in this pass, and
     * approval from TachographHistoryPolicy given card presence, RHMI state and download credits.
     */
    private void startCardDownload() { final boolean diagnosticActive = pendingDid != 0 || pendingRhmi != 0;
        if (stopped || historyAttempted || !downloadInitialized || operationInFlight || pollIndex < 11
                || !TachographHistoryPolicy.canStart(liveSnapshot.driverCardPresent(), rhmiChecked,
                diagnosticActive, rhmiStatus, !downloadCreditGrantPending, downloadPeerCredits)) return;
        // Live polling is paused first, so no new DID request competes with the download on the
        // link.
        pauseLivePolling();
        historyAttempted = true; remoteStartPending = false; cardDownload = new TachographCardDownload();
        downloadReassembler.reset();
        downloadReceivedFrames = 0;
        // 20 × 60 × 1 000 = 1 200 000 ms, twenty minutes of elapsed realtime.
        downloadDeadline = SystemClock.elapsedRealtime() + 20L * 60L * 1_000L;
        final byte[] start = cardDownload.start();
        Log.i("CargoTacho", "Card download started: block_gap_ms=" + DOWNLOAD_BLOCK_GAP_MS
                + " live_poll=paused");
        historyState("downloading", historyProgress());
        sendDownload(start);
    }

    /**
     * Frames the payload at the current MTU, queues and flushes it, and arms downloadRetry to
     * resend the acknowledgement after 2 s without an answer.
     */
    private void sendDownload(final byte[] payload) {
        downloadTrace("request", payload);
        downloadFrames.addAll(TachographItsProtocol.frame(payload, negotiatedMtu));
        flushDownload();
        handler.removeCallbacks(downloadRetry);
        // Repeat the current acknowledgement if no response arrives.
        handler.postDelayed(downloadRetry, 2_000L);
    }

    /**
     * Writes one queued frame per available credit. For example, 3 credits and 5 frames write 3
     * now, and the other 2 wait for the next credit indication, which calls this method again.
     */
    private void flushDownload() {
        if (SystemClock.elapsedRealtime() > downloadDeadline && cardDownload != null && cardDownload.active()) {
            historyFailure("download_total_timeout");
            return;
        }
        while (downloadPeerCredits > 0 && !downloadFrames.isEmpty()) {
            downloadPeerCredits--;
            queueWrite(downloadFifo, downloadFrames.removeFirst());
        }
        if (cardDownload != null && cardDownload.active()) {
            handler.removeCallbacks(downloadTimeout);
            handler.postDelayed(downloadTimeout, 60_000L);
        }
    }

    /**
     * Marks the remote request as having a file before any write, then resumes live polling. The
     * write and upload then run on cardIo, so the main thread never waits on storage or network.
     */
    private void saveDownloadedCard() {
        final byte[] data = cardDownload.data();
        Log.i("CargoTacho", "Card download completed: bytes=" + data.length);
        final String key = deviceKey;
        final String requestKey = remoteRequestKey;
        if (!requestKey.isEmpty()) {
            // Mark that a saved file belongs to the remote request.
            getSharedPreferences("belnovia_tacho", MODE_PRIVATE).edit()
                .putBoolean("remote_file_pending", true).apply();
        }
        historyState("uploading", "Wysyłanie historii do CargoDesk");
        liveSnapshot.clear();
        resumeLivePolling();
        cardIo.execute(() -> {
            try {
                final File directory = new File(getFilesDir(), "tacho-pending");
                if (!directory.exists() && !directory.mkdirs()) throw new IOException("Storage");
                // The name is the device key, an underscore, the wall-clock milliseconds and .ddd.
                // uploadPendingCards picks it up only if the device key is 64 lowercase hex
                // characters.
                final File output = new File(directory, key + "_" + System.currentTimeMillis() + ".ddd");
                if (!requestKey.isEmpty()) {
                    // The request marker is written and synced before the card data exists under
                    // its final name, so a visible .ddd file always has its marker already.
                    try (FileOutputStream request = new FileOutputStream(output.getPath() + ".request")) {
                        request.write(requestKey.getBytes(StandardCharsets.UTF_8));
                        request.getFD().sync();
                    }
                }
                // Data goes to a .part file, is synced and then renamed. The upload scan matches
                // only .ddd names, so a half-written file is never sent.
                final File temporary = new File(output.getPath() + ".part");
                try (FileOutputStream stream = new FileOutputStream(temporary)) {
                    stream.write(data);
                    stream.getFD().sync();
                }
                if (!temporary.renameTo(output)) throw new IOException("Storage rename");
                if (traceVdo && getExternalFilesDir(null) != null) {
                    try (FileOutputStream copy = new FileOutputStream(new File(getExternalFilesDir(null), "vdo-live-card.ddd"))) {
                        copy.write(data);
                    } catch (final IOException ignored) {
                        Log.w("CargoTacho", "Test card copy unavailable");
                    }
                }
                uploadPendingCards();
            } catch (final Exception ignored) {
                handler.post(() -> {
                    historyState("error", "Nie udało się zapisać DDD na telefonie.", requestKey, key);
                    if (!requestKey.isEmpty()) clearRemoteRequest(requestKey);
                });
            }
        });
    }

    /**
     * Runs on cardIo and tries every queued file in turn. The device key is read from the first 64
     * characters of the name and the request key from its marker. Success, or a file stored but
     * not parsed, deletes the file and marker. A 5xx, 408 or 429 answer keeps the file for a later
     * pass. Other rejections are reported and the request cleared, with the file left in place.
     */
    private void uploadPendingCards() {
        final File[] files = new File(getFilesDir(), "tacho-pending")
            .listFiles((directory, name) -> name.matches("[a-f0-9]{64}(_[0-9]+)?\\.ddd"));
        if (files == null) return;
        for (final File file : files) {
            final String requestKey = readRemoteRequest(file);
            final String storedDeviceKey = file.getName().substring(0, 64);
            try {
                final ApiClient.Result result = ApiClient.uploadTachographCard(
                    new SecureStore(this).token(), file, storedDeviceKey, requestKey);
                Log.i("CargoTacho", "Card upload: HTTP " + result.code
                        + " error=" + result.json.optString("error"));
                final var parsedFile = result.json.optJSONObject("file");
                // A stored file whose parsing failed still counts as uploaded.
                final boolean parseDeferred = "card_parse_failed".equals(result.json.optString("error"))
                    && parsedFile != null && parsedFile.optInt("id") > 0;
                if (!result.ok() && !parseDeferred) {
                    // Transient server failures keep the file queued; other
                    // rejections are reported as errors.
                    if (result.code >= 500 || result.code == 408 || result.code == 429) {
                        handler.post(() -> historyState("pending_upload",
                            "Serwer jest chwilowo niedostępny. DDD czeka na ponowne wysłanie.", requestKey, storedDeviceKey));
                        continue;
                    }
                    handler.post(() -> {
                        historyState("error", result.json.optString("message",
                            "CargoDesk odrzucił plik DDD."), requestKey, storedDeviceKey);
                        if (!requestKey.isEmpty()) clearRemoteRequest(requestKey);
                    });
                    continue;
                }
                if (!file.delete()) Log.w("CargoTacho", "Pending file deletion failed");
                final File marker = new File(file.getPath() + ".request");
                if (marker.exists() && !marker.delete()) Log.w("CargoTacho", "Request marker deletion failed");
                handler.post(() -> {
                    if (!requestKey.isEmpty()) clearRemoteRequest(requestKey);
                    historyState(parseDeferred ? "error" : "complete",
                        parseDeferred ? "DDD zapisano, ale nie udało się przeliczyć historii."
                            : "Historia karty zapisana w CargoDesk", requestKey, storedDeviceKey);
                });
                // The status refresh for alerts runs only after a fully successful upload, not
                // after a deferred parse.
                if (!result.ok()) continue; try {
                    final ApiClient.Result status = ApiClient.get("driver-app-tachograph.php",
                        new SecureStore(this).token());
                    if (status.ok()) TachographAlertManager.evaluate(this, status.json);
                } catch (final Exception ignored) { /* alerting is best effort */ }
            } catch (final Exception ignored) {
                // A network exception leaves the file queued and tells the driver it waits for the
                // server.
                handler.post(() -> historyState("pending_upload",
                    "Historia czeka na połączenie z CargoDesk", requestKey, storedDeviceKey));
            }
        }
    }

    /**
     * Grants are one byte, capped at 254, so a grant never equals the 255 rejection value. For
     * example, 24 sends 24 and 300 sends 254. Nothing is sent without the credit characteristic.
     */
    private void grantCredits(final int requested) { if (requested >= 1 && diagnosticCredits != null) queueWrite(diagnosticCredits, new byte[] { (byte) Math.min(254, requested) }); }

    /**
     * Sends the next live request only when the session is accepted, nothing is pending or paused,
     * and credits exist. A download that can start takes priority. Each pass begins with an RHMI
     * status query, may try one RHMI open, and then walks LIVE_DIDS.
     */
    private void requestNextDid() {
        if (stopped || !sessionAccepted || pollWaiting || pendingDid != 0 || pendingRhmi != 0
                || diagnosticFifo == null || peerCredits < 1) return;
        if (cardDownload != null && cardDownload.active()) return;
        startCardDownload(); if (cardDownload != null && cardDownload.active()) return;
        if (!rhmiChecked) { requestRhmi(false); return; }

        // One open attempt per card insertion, made when the card is present and the status read
        // 0, or when driving counters were refused.
        if (!rhmiOpenAttempted && Boolean.TRUE.equals(liveSnapshot.driverCardPresent())
                && (Integer.valueOf(0).equals(rhmiStatus) || counterConditionsRejected)) {
            rhmiOpenAttempted = true; requestRhmi(true); return;
        }

        if (pollIndex >= TachographItsProtocol.LIVE_DIDS.length) {
            // End of a pass: the snapshot is posted, the index returns to 0, and the RHMI status
            // is queried again at the start of the next pass, which waits POLL_INTERVAL_MS.
            postLiveSnapshot(); pollIndex = 0; rhmiChecked = false; pollWaiting = true;
            handler.removeCallbacks(poll); nextPollAt = SystemClock.elapsedRealtime() + POLL_INTERVAL_MS; handler.postDelayed(poll, POLL_INTERVAL_MS);
            return;
        }
        if (peerCredits < 1) return;
        final int did = TachographItsProtocol.LIVE_DIDS[pollIndex++];
        final List<byte[]> frames = TachographItsProtocol.frame(TachographItsProtocol.readDidRequest(did), negotiatedMtu);
        if (peerCredits < frames.size()) {
            // Not enough credits; try the same DID again after the next credit grant.
            pollIndex--; return;
        }
        // Credits are spent for every frame of the request. For example, a request framed into 2
        // frames with 5 credits leaves 3.
        pendingDid = did;
        peerCredits -= frames.size();
        for (final byte[] frame : frames) queueWrite(diagnosticFifo, frame);
        handler.removeCallbacks(requestTimeout);
        handler.postDelayed(requestTimeout, REQUEST_TIMEOUT_MS);
    }

    /**
     * pendingRhmi holds 1 for an open request and 3 for a status query. handleDiagnosticResponse
     * compares it with byte 1 of the answer.
     */
    private void requestRhmi(final boolean update) {
        pendingRhmi = update ? 1 : 3;
        final List<byte[]> frames = TachographItsProtocol.frame(TachographItsProtocol.rhmiSessionRequest(update), negotiatedMtu);
        peerCredits -= frames.size();
        for (final byte[] frame : frames) queueWrite(diagnosticFifo, frame);
        handler.removeCallbacks(requestTimeout);
        handler.postDelayed(requestTimeout, REQUEST_TIMEOUT_MS);
    }

    /**
     * While an RHMI request is pending, only two answers are accepted: a negative response (0x7f)
     * to service 0x31, or a 0x71 answer echoing the pending code followed by 0xf2 0x11. Anything
     * else is ignored and left to requestTimeout.
     */
    private void handleDiagnosticResponse(final byte[] response) {
        if (pendingRhmi != 0) {
            final boolean busy = response.length >= 3 && (response[0] & 0xff) == 0x7f
                && (response[1] & 0xff) == 0x31;
            final boolean success = response.length >= 4 && response[0] == 0x71
                && response[1] == pendingRhmi
                && (response[2] & 0xff) == 0xf2
                && response[3] == 0x11;
            if (!busy && !success) return;
            lastDiagnosticResponse = SystemClock.elapsedRealtime();
            if (busy && (response[2] & 0xff) == 0x78) {
                // Response pending: wait longer for the final answer.
                handler.removeCallbacks(requestTimeout);
                handler.postDelayed(requestTimeout, 15_000L);
                return;
            }
            // The status is kept only from a successful status query. A successful open sets
            // rhmiChecked false, so the status is queried again before the DIDs; every other
            // result moves on to the DIDs.
            final int rhmiRequest = pendingRhmi;
            pendingRhmi = 0;
            handler.removeCallbacks(requestTimeout);
            if (rhmiRequest == 3 && success) {
                rhmiStatus = TachographItsProtocol.rhmiSessionStatus(response);
            }
            if (rhmiRequest == 1 && success) {
                // After opening a session, query its status again.
                rhmiChecked = false;
            } else {
                rhmiChecked = true;
            }
            Log.i("CargoTacho", "RHMI " + rhmiRequest + ": "
                + (busy ? "NRC " + (response[2] & 0xff) : String.valueOf(rhmiStatus)));
            // 120 ms pass before the next request is sent.
            handler.postDelayed(advanceDid, 120L);
            return;
        }
        final int requestedDid = pendingDid;
        final var parsed = TachographItsProtocol.parseResponse(response, requestedDid);
        // An unparsable answer is reported as telemetry. pendingDid stays set, so requestTimeout
        // later moves on.
        if (parsed == null) {
            final JSONObject details = new JSONObject();
            try { details.put("reason", "unknown_uds_response"); } catch (final Exception ignored) { /* fixed key */ }
            postTelemetry("error", diagnosticFifo, response, details);
            return;
        }
        // Response pending: keep the DID slot open and wait longer.
        if (!parsed.positive && parsed.negativeResponseCode == 0x78) {
            handler.removeCallbacks(requestTimeout);
            handler.postDelayed(requestTimeout, 15_000L);
            return;
        }
        // Answers for any DID other than the one requested are ignored, and the request stays
        // pending.
        if (requestedDid == 0 || parsed.did != requestedDid) return;
        lastDiagnosticResponse = SystemClock.elapsedRealtime();
        liveSnapshot.apply(parsed);
        if (traceVdo) {
            Log.i("CargoTacho", "DID " + TachographItsProtocol.didHex(parsed.did) + ": "
                + (parsed.positive
                    ? liveSnapshot.rawValues().get(TachographItsProtocol.didHex(parsed.did))
                    : "NRC " + parsed.negativeResponseCode));
        }
        // A card reported absent resets the RHMI open state, ends any running download and allows
        // a new download once a card is back.
        if (parsed.did == TachographItsProtocol.DID_DRIVER1_CARD_PRESENT && Boolean.FALSE.equals(liveSnapshot.driverCardPresent())) {
            rhmiOpenAttempted = false;
            counterConditionsRejected = false;
            if (cardDownload != null && cardDownload.active()) historyFailure("download_card_removed");
            historyAttempted = false;
        }
        // NRC 0x22 on daily or weekly driving triggers one RHMI open attempt in requestNextDid.
        if (!parsed.positive && parsed.negativeResponseCode == 0x22
                && (parsed.did == TachographItsProtocol.DID_DRIVER1_DAILY_DRIVING || parsed.did == TachographItsProtocol.DID_DRIVER1_WEEKLY_DRIVING)) {
            counterConditionsRejected = true;
        }
        pendingDid = 0;
        handler.removeCallbacks(requestTimeout);
        // Post the snapshot right away for these DIDs or when no card is inserted.
        final boolean immediateEvidence = parsed.positive && (parsed.did == TachographItsProtocol.DID_OUT_OF_SCOPE
            || parsed.did == TachographItsProtocol.DID_DRIVER1_CURRENT_ACTIVITY_DURATION || parsed.did == TachographItsProtocol.DID_DRIVER1_CONTINUOUS_DRIVING
            || parsed.did == TachographItsProtocol.DID_DRIVER1_DAILY_DRIVING || parsed.did == TachographItsProtocol.DID_DRIVER1_WEEKLY_DRIVING
            || parsed.did == TachographItsProtocol.DID_DRIVER1_TWO_WEEK_DRIVING || parsed.did == TachographItsProtocol.DID_ODOMETER
            || parsed.did == TachographItsProtocol.DID_DRIVER1_REMAINING_CURRENT_DRIVING
            || Boolean.FALSE.equals(liveSnapshot.driverCardPresent()));
        // The remaining DIDs are only posted at the end of a pass. Either way the next DID follows
        // after 120 ms.
        if (immediateEvidence) postLiveSnapshot();
        handler.removeCallbacks(advanceDid);
        handler.postDelayed(advanceDid, 120L);
    }

    /**
     * Does nothing without a token or with no useful data, meaning card presence, activity and
     * out-of-scope all unknown. With no card, activity is sent as unknown and the driver counters
     * are left out. put skips null values, so only decoded fields are sent.
     */
    private void postLiveSnapshot() {
        final String token = new SecureStore(this).token();
        final Boolean cardPresent = liveSnapshot.driverCardPresent();
        if (token.isEmpty() || (cardPresent == null && "unknown".equals(liveSnapshot.activity())
                && liveSnapshot.outOfScope() == null)) return;
        final JSONObject body = new JSONObject();
        try {
            body.put("action", "live_snapshot").put("device_key", deviceKey)
                .put("activity", Boolean.FALSE.equals(cardPresent) ? "unknown" : liveSnapshot.activity())
                .put("app_version", appVersion());
            put(body, "driver_card_present", cardPresent);
            if (liveSnapshot.outOfScope() != null) body.put("out_of_scope", liveSnapshot.outOfScope());
            if (!Boolean.FALSE.equals(cardPresent)) {
                put(body, "continuous_driving_seconds", liveSnapshot.seconds(TachographItsProtocol.DID_DRIVER1_CONTINUOUS_DRIVING));
                put(body, "cumulative_break_seconds", liveSnapshot.seconds(TachographItsProtocol.DID_DRIVER1_CUMULATIVE_BREAK));
                put(body, "current_activity_seconds", liveSnapshot.seconds(TachographItsProtocol.DID_DRIVER1_CURRENT_ACTIVITY_DURATION));
                put(body, "driving_today_seconds", liveSnapshot.seconds(TachographItsProtocol.DID_DRIVER1_DAILY_DRIVING));
                put(body, "driving_week_seconds", liveSnapshot.seconds(TachographItsProtocol.DID_DRIVER1_WEEKLY_DRIVING));
                put(body, "driving_fortnight_seconds", liveSnapshot.seconds(TachographItsProtocol.DID_DRIVER1_TWO_WEEK_DRIVING));
                put(body, "remaining_current_driving_seconds", liveSnapshot.seconds(TachographItsProtocol.DID_DRIVER1_REMAINING_CURRENT_DRIVING));
                put(body, "remaining_week_seconds", liveSnapshot.seconds(TachographItsProtocol.DID_DRIVER1_REMAINING_WEEK));
                put(body, "remaining_fortnight_seconds", liveSnapshot.seconds(TachographItsProtocol.DID_DRIVER1_REMAINING_TWO_WEEKS));
                put(body, "remaining_shift_seconds", liveSnapshot.seconds(TachographItsProtocol.DID_DRIVER1_REMAINING_SHIFT));
                put(body, "maximum_daily_driving_seconds", liveSnapshot.seconds(TachographItsProtocol.DID_DRIVER1_MAXIMUM_DAILY_DRIVING));
                put(body, "uninterrupted_rest_seconds", liveSnapshot.seconds(TachographItsProtocol.DID_DRIVER1_UNINTERRUPTED_REST));
                put(body, "minimum_daily_rest_seconds", liveSnapshot.seconds(TachographItsProtocol.DID_DRIVER1_MINIMUM_DAILY_REST));
                put(body, "minimum_weekly_rest_seconds", liveSnapshot.seconds(TachographItsProtocol.DID_DRIVER1_MINIMUM_WEEKLY_REST));
                put(body, "time_until_daily_rest_seconds", liveSnapshot.seconds(TachographItsProtocol.DID_DRIVER1_TIME_UNTIL_DAILY_REST));
                put(body, "time_until_weekly_rest_seconds", liveSnapshot.seconds(TachographItsProtocol.DID_DRIVER1_TIME_UNTIL_WEEKLY_REST));
                final Integer untilBreak = liveSnapshot.seconds(TachographItsProtocol.DID_DRIVER1_TIME_UNTIL_BREAK);
                // Without the time until a break, the remaining current driving time is sent in its
                // place.
                put(body, "time_until_break_seconds", untilBreak == null ? liveSnapshot.seconds(TachographItsProtocol.DID_DRIVER1_REMAINING_CURRENT_DRIVING) : untilBreak);
                put(body, "warning_code", liveSnapshot.warningCode());
            }
            put(body, "speed_kmh", liveSnapshot.speedKmh());
            put(body, "odometer_km", liveSnapshot.odometerKm());
            final JSONArray decoded = new JSONArray();
            for (final int did : liveSnapshot.decodedDids()) decoded.put(TachographItsProtocol.didHex(did));
            final JSONArray unsupported = new JSONArray();
            for (final int did : liveSnapshot.unsupportedDids()) unsupported.put(TachographItsProtocol.didHex(did));
            body.put("decoded_dids", decoded).put("unsupported_dids", unsupported)
                .put("did_values", new JSONObject(liveSnapshot.rawValues()))
                .put("rejected_dids", new JSONObject(liveSnapshot.rejectedDids()));
            put(body, "rhmi_status", rhmiStatus);
        } catch (final Exception ignored) {
            return;
        }
        notifyState(Boolean.FALSE.equals(cardPresent) ? "Tachograf połączony · brak karty kierowcy"
            : "Tachograf połączony · synchronizacja danych ITS");
        // Only the newest snapshot waits for upload.
        liveUploads.submit(new LiveUpload(token, body, connectionEpoch, SystemClock.elapsedRealtime()));
    }

    /**
     * Runs on liveIo. uploadCurrent rejects a snapshot that is too old, from an earlier
     * connection, or posted after stop. Failures, including a server answer without stored true,
     * are only logged.
     */
    private void uploadLive(final LiveUpload upload) {
        try {
            if (!TachographSessionPolicy.uploadCurrent(SystemClock.elapsedRealtime(), upload.capturedAt, upload.epoch, connectionEpoch, stopped)) return;
            final ApiClient.Result result = ApiClient.post("driver-app-tachograph.php", upload.token, upload.body);
            if (!result.ok() || !result.json.optBoolean("stored", false))
                Log.w("CargoTacho", "Live upload failed: HTTP " + result.code + " "
                    + result.json.optString("error", "server_update_required"));
        } catch (final Exception exception) {
            Log.w("CargoTacho", "Live upload failed: " + exception.getClass().getSimpleName());
        }
    }

    /**
     * Adds the key only for non-null values, so unknown readings are omitted rather than sent as
     * null.
     */
    private static void put(final JSONObject object, final String key, final Object value) throws Exception { if (value != null) object.put(key, value); }

    /**
     * In normal builds, indications are posted at most once per 30 s. For example, indications at
     * 0 s, 10 s and 35 s post only the first and the last. Nothing is sent without a token, and
     * the post runs on io.
     */
    private void postTelemetry(final String type, final BluetoothGattCharacteristic characteristic, final byte[] value, final JSONObject metadata) {
        // Plain diagnostics credit grants are not reported; credit rejections are.
        if (characteristic != null && TachographItsProtocol.DIAGNOSTICS_CREDITS.equals(characteristic.getUuid())
                && value != null && value.length == 1 && (value[0] & 0xff) != 255) return;
        if ("indicate".equals(type) && !traceVdo) {
            final long now = SystemClock.elapsedRealtime();
            if (now - lastIndicationTelemetry < 30_000L) return;
            lastIndicationTelemetry = now;
        }
        final String token = new SecureStore(this).token();
        if (token.isEmpty()) return;
        final JSONObject body = new JSONObject();
        try {
            body.put("action", "ble_telemetry").put("device_key", deviceKey)
                .put("event_type", type)
                .put("payload_base64", Base64.encodeToString(value == null ? new byte[0] : value, Base64.NO_WRAP))
                .put("metadata", metadata);
            if (characteristic != null) body.put("service_uuid", characteristic.getService().getUuid().toString())
                .put("characteristic_uuid", characteristic.getUuid().toString());
        } catch (final Exception ignored) {
            return;
        }
        io.execute(() -> {
            try { ApiClient.post("driver-app-tachograph.php", token, body); }
            catch (final Exception ignored) { /* telemetry must never affect the ITS session */ }
        });
    }

    private int reconnectAttempt;
    /**
     * Stores the status locally and posts it in the background. source shows whether the
     * diagnostics transport was opened. manufacturer is a fixed label chosen by a case-insensitive
     * match on the device name.
     */
    private void postState(final String status, final String detail) {
        Log.i("CargoTacho", status + ": " + detail);
        getSharedPreferences("belnovia_tacho", MODE_PRIVATE).edit()
            .putString("connection_status", status).putString("transport_detail", detail).apply();
        final String token = new SecureStore(this).token();
        if (token.isEmpty()) return;
        final JSONObject body = new JSONObject();
        try {
            body.put("action", "connection_state").put("status", status)
                .put("source", transportInitialized ? "bluetooth_its" : "bluetooth_pairing")
                .put("device_key", deviceKey)
                .put("manufacturer", deviceName.toUpperCase(Locale.ROOT).contains("VDO") ? "VDO" : "Tachograf")
                .put("model", deviceName).put("android", Build.VERSION.RELEASE)
                .put("app_version", appVersion()).put("transport_detail", detail);
        } catch (final Exception ignored) {
            return;
        }
        io.execute(() -> {
            try {
                ApiClient.post("driver-app-tachograph.php", token, body);
            } catch (final Exception ignored) {
                // State reporting is best effort.
            }
        });
    }

    /**
     * Attempts stop counting at 12, so the delay from TachographSessionPolicy.reconnectDelay stops
     * growing after that. Any earlier scheduled reconnect is replaced.
     */
    private void scheduleReconnect() {
        if (stopped) return;
        reconnectAttempt = Math.min(reconnectAttempt + 1, 12);
        handler.removeCallbacks(reconnect);
        handler.postDelayed(reconnect, TachographSessionPolicy.reconnectDelay(reconnectAttempt));
    }

    /**
     * Any lookup failure, or a null version name, gives an empty string.
     */
    private String appVersion() {
        try {
            final String version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            return version == null ? "" : version;
        } catch (final Exception ignored) {
            return "";
        }
    }

    /**
     * Reads up to 33 bytes and accepts only exactly 32 lowercase hex characters. The extra byte
     * makes a longer marker fail the match: 40 characters read as 33 and give an empty string.
     */
    private String readRemoteRequest(final File file) {
        final File marker = new File(file.getPath() + ".request");
        if (!marker.isFile()) return "";
        try (FileInputStream input = new FileInputStream(marker)) {
            final byte[] buffer = new byte[33]; final int read = input.read(buffer);
            final String value = new String(buffer, 0, Math.max(0, read), StandardCharsets.UTF_8);
            return value.matches("[a-f0-9]{32}") ? value : "";
        } catch (final Exception ignored) { return ""; }
    }

    /**
     * Clears only when the key matches the current request, so late results for an older request
     * cannot end a newer one.
     */
    private void clearRemoteRequest(final String requestKey) {
        if (!requestKey.equals(remoteRequestKey)) return;
        remoteRequestKey = "";
        remoteStartPending = false;
        getSharedPreferences("belnovia_tacho", MODE_PRIVATE).edit()
            .remove("remote_request_key").remove("remote_file_pending").apply();
    }

    private void remoteProgress(final String requestKey, final String status, final String detail) {
        final String token = new SecureStore(this).token();
        if (token.isEmpty() || io.isShutdown()) return;
        io.execute(() -> {
            try { ApiClient.post("driver-app-tachograph-command.php", token, new JSONObject()
                .put("action", "progress").put("request_key", requestKey)
                .put("status", status).put("detail", detail)); } catch (final Exception ignored) {
                // Progress reporting is best effort.
            }
        });
    }

    /**
     * TachographRemotePolicy picks among NONE, ATTACH and a new start from the key, the
     * connection, a running download and any pending upload. Both outcomes other than NONE adopt
     * the key and reset remote_file_pending. ATTACH keeps the running download. A new start
     * reopens the channel, and remoteStartPending counts as a pending upload for later commands
     * until startCardDownload or clearRemoteRequest clears it.
     */
    private void acceptRemoteRequest(final JSONObject command) {
        final String requestKey = command.optString("request_key", "");
        final boolean activeDownload = cardDownload != null && cardDownload.active();
        boolean pendingUpload = remoteStartPending
            || getSharedPreferences("belnovia_tacho", MODE_PRIVATE).getBoolean("remote_file_pending", false);
        final boolean connected = !stopped && sessionAccepted && downloadInitialized
            && Boolean.TRUE.equals(liveSnapshot.driverCardPresent());
        final TachographRemotePolicy.Action action = TachographRemotePolicy.action(
            requestKey, remoteRequestKey, connected, activeDownload, pendingUpload);
        if (action == TachographRemotePolicy.Action.NONE) return;
        remoteRequestKey = requestKey;
        getSharedPreferences("belnovia_tacho", MODE_PRIVATE).edit()
            .putString("remote_request_key", requestKey).putBoolean("remote_file_pending", false).apply();
        if (action == TachographRemotePolicy.Action.ATTACH) {
            // A download is already running; its file is reported for this request.
            historyState("downloading", historyProgress());
            return;
        }
        remoteStartPending = true;
        resetCardDownloadChannel();
    }

    /**
     * Cancels scheduled poll work but leaves pendingDid and pendingRhmi as they are.
     */
    private void pauseLivePolling() {
        handler.removeCallbacks(poll); handler.removeCallbacks(advanceDid); handler.removeCallbacks(requestTimeout);
        pollWaiting = false;
        nextPollAt = 0L;
    }

    /**
     * Starts a fresh pass from index 0 with the RHMI status queried again. The diagnostics
     * reassembler is reset because a response may have been cut off, and the response clock is
     * refreshed so the watchdog does not see a stall at once.
     */
    private void resumeLivePolling() {
        pauseLivePolling();
        pendingDid = 0; pendingRhmi = 0; pollIndex = 0; rhmiChecked = false;
        reassembler.reset();
        lastDiagnosticResponse = SystemClock.elapsedRealtime();
        if (stopped || !sessionAccepted || gatt == null) return;
        notifyState("Tachograf połączony · odczyt na żywo wznowiony");
        handler.post(advanceDid);
    }

    private void reportInterruptedDownload() {
        final TachographCardDownload active = cardDownload;
        if (active != null && active.active())
            historyState("waiting_access", "Utracono Bluetooth. Pobieranie karty wznowi się po ponownym połączeniu.");
    }

    /**
     * Forgets every per-connection value, including characteristics, credits, queues, download,
     * session flags and the snapshot, and cancels every timer except reconnect. The target device
     * is kept. Raising connectionEpoch invalidates snapshots already queued.
     */
    private void resetTransport() {
        handler.removeCallbacks(downloadOpenTimeout);
        handler.removeCallbacks(connectionTimeout); handler.removeCallbacks(discoveryTimeout);
        handler.removeCallbacks(operationTimeout); handler.removeCallbacks(creditTimeout);
        handler.removeCallbacks(requestTimeout);
        handler.removeCallbacks(poll); handler.removeCallbacks(advanceDid);
        handler.removeCallbacks(downloadTimeout); handler.removeCallbacks(downloadRetry);
        downloadFifo = null; downloadCredits = null;
        downloadInitialized = false; historyAttempted = false; downloadPeerCredits = 0;
        downloadCreditGrantPending = false;
        cardDownload = null; downloadFrames.clear(); downloadReassembler.reset();
        nextPollAt = 0L;
        connectionEpoch++;
        liveUploads.clear();
        operations.clear();
        activeOperation = null;
        operationInFlight = false;
        transportInitialized = false;
        sessionAccepted = false;
        pollWaiting = false;
        servicesRequested = false;
        diagnosticFifo = null;
        diagnosticCredits = null;
        negotiatedMtu = 23;
        peerCredits = 0; pollIndex = 0; pendingDid = 0; pendingRhmi = 0; rhmiStatus = null;
        rhmiChecked = false; rhmiOpenAttempted = false; counterConditionsRejected = false; reassembler.reset();
        liveSnapshot.clear();
    }

    /**
     * gatt is set to null before close, so dispatch drops callbacks that arrive during teardown.
     * disconnect is called only with permission, but close is always tried. Each call ends in
     * resetTransport.
     */
    private void disconnect() {
        handler.removeCallbacks(reconnect);
        operations.clear();
        final BluetoothGatt current = gatt;
        gatt = null;
        if (current != null) {
            try { if (hasBluetoothPermission()) current.disconnect(); }
            catch (final Exception ignored) { /* already disconnected */ }
            try { current.close(); }
            catch (final Exception ignored) { /* already closed */ }
        }
        resetTransport();
    }

    /**
     * stopped is set first so no callback or reconnect runs during teardown. All handler work is
     * removed before the executors shut down.
     */
    @Override
    public void onDestroy() {
        stopped = true;
        if (bluetoothReceiverRegistered) {
            unregisterReceiver(bluetoothStateReceiver);
            bluetoothReceiverRegistered = false;
        }
        backgroundLease.stop();
        handler.removeCallbacksAndMessages(null);
        disconnect();
        liveUploads.clear();
        io.shutdown();
        liveIo.shutdown();
        cardIo.shutdown();
        super.onDestroy();
    }

    /**
     * The service is only started, never bound.
     */
    @Override public IBinder onBind(final Intent intent) { return null; }
}
