/*
 * Runs as a foreground service that, while the server reports it enabled, scans for a BLE
 * peripheral advertising SERVICE_UUID, connects, subscribes to the tap characteristic and acts on
 * each notified frame. A 10-second tick on the main thread polls the server config and starts
 * scanning whenever no connection exists and none is being set up; most state changes coming from
 * scan and GATT callbacks are posted back to that thread. A valid tap frame wakes the screen and
 * is POSTed to the server on a two-thread pool with retries, and the outcome is queued and written
 * back on the ack characteristic one GATT write at a time. Card-removed frames are only forwarded,
 * with no ACK. avvia and ferma store or clear the bearer token that onStartCommand requires in
 * order to keep running.
 */
package com.elrarel.app;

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
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.ParcelUuid;
import android.os.PowerManager;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Collections;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * Il dispositivo solo ascolta (nessun advertising): cerca il lettore che espone SERVICE_UUID,
 * si connette via GATT, riceve i tocchi sul canale notify di tocco e, per ogni messaggio,
 * lo inoltra al server, sveglia il tablet e rinvia l'ACK sul canale scrivibile di ack.
 */
public class TerminaleBleService extends Service {

    static final UUID SERVICE_UUID = UUID.fromString("6b23a001-0b1e-4c6e-9d5a-7b23c0ffee01");
    static final UUID CHAR_TOCCO = UUID.fromString("6b23a002-0b1e-4c6e-9d5a-7b23c0ffee01");
    static final UUID CHAR_ACK = UUID.fromString("6b23a003-0b1e-4c6e-9d5a-7b23c0ffee01");
    /**
     * Descriptor on the tap characteristic that onServicesDiscovered writes to switch
     * notifications on at the peripheral.
     */
    private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * Fallback base URL, used only when SettingsActivity has no stored URL.
     */
    private static final String SERVER_BASE_URL = "https://server.example";
    private static final String PREFS = "terminale_ble";
    private static final String K_TOKEN = "token";
    private static final String CHANNEL_TOCCO = "bunker23_bancomat";
    private static final String CHANNEL_SERVIZIO = "bunker23_terminale_ble";
    private static final int NOTIF_WAKE = 4301;
    private static final int NOTIF_SERVIZIO = 4300;

    // Validazione rigida dei campi
    private static final Pattern RE_READER = Pattern.compile("[A-Za-z0-9_-]{1,32}");
    /**
     * Each pattern must match a whole field, so any extra character or wrong length rejects the
     * frame, and a field can never contain the pipe separator.
     */
    private static final Pattern RE_UID = Pattern.compile("[0-9A-Fa-f]{8,20}");
    private static final Pattern RE_TAP = Pattern.compile("[A-Za-z0-9]{4,64}");
    private static final Pattern RE_CTR = Pattern.compile("[0-9]{1,10}");
    private static final Pattern RE_SIG = Pattern.compile("[0-9a-f]{16}");
    private static final Pattern RE_ESITO = Pattern.compile("[a-z_]{1,24}");

    /**
     * Last status label shown in the service notification; static and volatile so other components
     * can read it, and reset to "spento" in onDestroy.
     */
    static volatile String stato = "spento";

    /**
     * Scan results, connection flags and the ACK queue are mostly handled through posts to this
     * handler, which keeps them on the main thread.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Network pool for config polling and forwarding; two threads let a config read and a forward
     * run side by side, and onDestroy shuts it down.
     */
    private final ExecutorService rete = Executors.newFixedThreadPool(2);

    private String token = null;
    private String serverUrl = SERVER_BASE_URL;
    /**
     * Written by leggiConfig and inoltra on pool threads and read by the tick on the main thread,
     * hence volatile.
     */
    private volatile boolean abilitato = false;
    /**
     * Starts at 0, so the first tick always finds the gap larger than the interval and fetches
     * config at once.
     */
    private long ultimoControlloConfig = 0;

    private boolean scansioneAttiva = false;
    private BluetoothGatt gatt = null;
    private volatile boolean connesso = false;
    /**
     * True from collega until the notification descriptor write succeeds or the link is torn down;
     * it stops the tick from scanning during setup.
     */
    private boolean inConnessione = false;
    private BluetoothGattCharacteristic charAck = null;
    /**
     * Pending ACK frames, drained in order by scriviProssimoAck; emptied whenever the connection
     * is closed.
     */
    private final ArrayDeque<byte[]> codaAck = new ArrayDeque<>();
    /**
     * Set while one characteristic write is outstanding and cleared in onCharacteristicWrite.
     */
    private boolean scritturaInCorso = false;

    /**
     * Tick ogni 10 s: rilegge la config (ogni 60 s se abilitato, ogni 10 s altrimenti),
     * poi (se abilitato) regge la connessione: scansione quando non connesso, niente se connesso.
     */
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            try {
                long ora = System.currentTimeMillis();
                // The config read is asynchronous, so its result only affects a later tick, for
                // example when disabled, an "attivo": true reply reaches the next tick 10 s later.
                if (ora - ultimoControlloConfig > (abilitato ? 60_000 : 10_000)) {
                    ultimoControlloConfig = ora;
                    rete.execute(TerminaleBleService.this::leggiConfig);
                }
                // When disabled every BLE resource is released; enabling again goes through a
                // fresh scan.
                if (!abilitato) {
                    fermaScansione();
                    chiudiGatt();
                    impostaStato("spento");
                } else if (!haPermessi(TerminaleBleService.this)) {
                    impostaStato("permessi");
                } else if (!connesso && !inConnessione) {
                    avviaScansione();
                }
            } catch (Exception ignored) {
            }
            // Rescheduled even after an exception, so one failure does not stop the loop;
            // removeCallbacks ends it.
            main.postDelayed(this, 10_000);
        }
    };

    /**
     * The token is saved before the start so onStartCommand, including a sticky restart with no
     * intent, can read it from preferences.
     */
    public static void avvia(Context ctx, String token) {
        ctx.getSharedPreferences(PREFS, MODE_PRIVATE).edit().putString(K_TOKEN, token).apply();
        Intent intent = new Intent(ctx, TerminaleBleService.class);
        // From API 26 a background start must go through startForegroundService, which
        // onStartCommand answers by calling startForeground.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ctx.startForegroundService(intent);
        } else {
            ctx.startService(intent);
        }
    }

    public static void ferma(Context ctx) {
        // With the token removed, a sticky restart finds none and the service stops itself.
        ctx.getSharedPreferences(PREFS, MODE_PRIVATE).edit().remove(K_TOKEN).apply();
        ctx.stopService(new Intent(ctx, TerminaleBleService.class));
    }

    public static boolean haPermessi(Context ctx) {
        // From API 31 scanning and connecting need BLUETOOTH_SCAN and BLUETOOTH_CONNECT, and both
        // must be granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            return ContextCompat.checkSelfPermission(ctx, android.Manifest.permission.BLUETOOTH_SCAN)
                    == PackageManager.PERMISSION_GRANTED
                    && ContextCompat.checkSelfPermission(ctx, android.Manifest.permission.BLUETOOTH_CONNECT)
                    == PackageManager.PERMISSION_GRANTED;
        }
        // Pre-S la scansione BLE richiede la posizione
        return ContextCompat.checkSelfPermission(ctx, android.Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        creaCanali();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // startForeground runs before the token check, so the foreground requirement of
        // startForegroundService is met even when the service stops right after.
        Notification notifica = notificaServizio("Lettore terminale: avvio");
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                startForeground(NOTIF_SERVIZIO, notifica, ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE);
            } else {
                startForeground(NOTIF_SERVIZIO, notifica);
            }
        } catch (Exception e) {
            // If the system refuses foreground status the service does not keep running.
            stopSelf();
            return START_NOT_STICKY;
        }
        token = getSharedPreferences(PREFS, MODE_PRIVATE).getString(K_TOKEN, null);
        if (token == null || token.isEmpty()) {
            stopSelf();
            return START_NOT_STICKY;
        }
        // Read once per start, so a URL saved in SettingsActivity applies from the next start
        // command on.
        serverUrl = getSharedPreferences(SettingsActivity.PREFS, MODE_PRIVATE)
                .getString(SettingsActivity.KEY_URL, SERVER_BASE_URL);
        // Removing first keeps repeated start commands from stacking several parallel tick loops.
        main.removeCallbacks(tick);
        main.post(tick);
        // START_STICKY asks the system to recreate the service after it is killed; the token is
        // then read again from preferences.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        main.removeCallbacks(tick);
        fermaScansione();
        chiudiGatt();
        // shutdownNow interrupts a forward sleeping between retries, and inoltra then returns
        // without sending an ACK.
        rete.shutdownNow();
        stato = "spento";
        super.onDestroy();
    }

    @androidx.annotation.Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    // -------- Config --------

    private void leggiConfig() {
        try {
            // GET with the bearer token; only an HTTP 200 body sets abilitato, a missing "attivo"
            // field reads as false.
            HttpURLConnection c = (HttpURLConnection)
                    new URL(serverUrl + "/nfc/terminale_ble_config").openConnection();
            c.setConnectTimeout(4000);
            c.setReadTimeout(4000);
            c.setRequestProperty("Authorization", "Bearer " + token);
            int status = c.getResponseCode();
            if (status == HttpURLConnection.HTTP_OK) {
                JSONObject obj = new JSONObject(leggi(c));
                // Any other status, or a network error, leaves abilitato unchanged until the next
                // poll.
                abilitato = obj.optBoolean("attivo", false);
            } else if (status == HttpURLConnection.HTTP_UNAUTHORIZED) {
                // Sessione scaduta: disabilita
                abilitato = false;
            }
            c.disconnect();
        } catch (Exception ignored) {
        }
    }

    // -------- BLE: ascolto --------

    private BluetoothAdapter adapter() {
        BluetoothManager bm = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
        return bm != null ? bm.getAdapter() : null;
    }

    private void avviaScansione() {
        BluetoothAdapter adapter = adapter();
        // Called from the tick, so with Bluetooth off this repeats every 10 s until it is back on.
        if (adapter == null || !adapter.isEnabled()) {
            // Turning Bluetooth off ends a running scan without any callback, so the flag is
            // cleared here and a new scan starts once Bluetooth is back on.
            scansioneAttiva = false;
            impostaStato("bluetooth_spento");
            return;
        }
        // Prevents a second startScan with the same callback while one is running.
        if (scansioneAttiva) return;
        BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
        if (scanner == null) return;
        // The filter makes the scanner report only peripherals that advertise SERVICE_UUID.
        ScanFilter filtro = new ScanFilter.Builder()
                .setServiceUuid(new ParcelUuid(SERVICE_UUID)).build();
        ScanSettings settings = new ScanSettings.Builder()
                .setScanMode(ScanSettings.SCAN_MODE_BALANCED).build();
        try {
            // If startScan throws, scansioneAttiva stays false and the next tick tries again.
            scanner.startScan(Collections.singletonList(filtro), settings, scanCb);
            scansioneAttiva = true;
            impostaStato("ricerca");
        } catch (Exception ignored) {
        }
    }

    private void fermaScansione() {
        // The flag is cleared before stopScan so the state is consistent even if stopping throws.
        if (!scansioneAttiva) return;
        scansioneAttiva = false;
        try {
            BluetoothAdapter adapter = adapter();
            BluetoothLeScanner scanner = adapter != null ? adapter.getBluetoothLeScanner() : null;
            if (scanner != null) scanner.stopScan(scanCb);
        } catch (Exception ignored) {
        }
    }

    private final ScanCallback scanCb = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            // Results can arrive in bursts; once the first one sets inConnessione in collega, the
            // rest are dropped by the check below.
            main.post(() -> {
                if (connesso || inConnessione || !abilitato) return;
                fermaScansione();
                collega(result.getDevice());
            });
        }

        @Override
        public void onScanFailed(int errorCode) {
            // Clearing the flag lets the next tick start a new scan.
            main.post(() -> scansioneAttiva = false);
        }
    };

    private void collega(BluetoothDevice dev) {
        // Set before connectGatt so the tick will not rescan while the link is coming up; only a
        // failed call clears it here.
        inConnessione = true;
        try {
            // autoConnect false makes a direct connection attempt; TRANSPORT_LE forces a
            // low-energy link.
            gatt = dev.connectGatt(this, false, gattCb, BluetoothDevice.TRANSPORT_LE);
        } catch (Exception e) {
            inConnessione = false;
        }
    }

    /**
     * Resets every connection flag and drops queued ACKs, then releases the GATT client; it also
     * runs when nothing is open.
     */
    private void chiudiGatt() {
        connesso = false;
        inConnessione = false;
        charAck = null;
        codaAck.clear();
        scritturaInCorso = false;
        if (gatt != null) {
            try {
                gatt.close();
            } catch (Exception ignored) {
            }
            gatt = null;
        }
    }

    private final BluetoothGattCallback gattCb = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            // Status is not checked: any transition to connected starts setup, any other state
            // tears down.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                // A larger MTU than the BLE default lets longer frames arrive in one notification;
                // if the request cannot be issued, discovery starts directly, otherwise
                // onMtuChanged starts it.
                if (!g.requestMtu(100)) g.discoverServices();
            } else {
                // Disconnessione (o connessione fallita): richiudi e riparti a cercare
                main.post(() -> {
                    // With connesso and inConnessione now false, the next tick starts scanning
                    // again.
                    chiudiGatt();
                    impostaStato("ricerca");
                });
            }
        }

        @Override
        public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
            // Discovery goes ahead whatever MTU or status was granted.
            g.discoverServices();
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            // A missing service or tap characteristic ends the link; the resulting disconnect
            // callback cleans up and scanning resumes.
            BluetoothGattService svc = g.getService(SERVICE_UUID);
            BluetoothGattCharacteristic tocco = svc != null ? svc.getCharacteristic(CHAR_TOCCO) : null;
            if (tocco == null) {
                g.disconnect();
                return;
            }
            // May be null; then mandaAck finds no ack channel and outcomes are dropped while taps
            // are still forwarded.
            charAck = svc.getCharacteristic(CHAR_ACK);
            // This only enables delivery locally; the peripheral starts sending after the
            // descriptor below is written.
            g.setCharacteristicNotification(tocco, true);
            BluetoothGattDescriptor cccd = tocco.getDescriptor(CCCD);
            if (cccd == null) {
                g.disconnect();
                return;
            }
            // API 33 added a writeDescriptor overload that takes the value; older versions store
            // it on the descriptor first.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                g.writeDescriptor(cccd, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            } else {
                cccd.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                g.writeDescriptor(cccd);
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            // Only a successful subscription counts as connected; a failure disconnects and leads
            // back to scanning.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                main.post(() -> {
                    connesso = true;
                    inConnessione = false;
                    impostaStato("connesso");
                });
            } else {
                g.disconnect();
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            // ACK scritto sul canale ack: avanti col prossimo (la coda è serializzata,
            // una write GATT alla volta)
            main.post(() -> {
                // The write status is not checked, so the next queued frame is sent either way.
                scritturaInCorso = false;
                scriviProssimoAck();
            });
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] value) {
            // Runs on the Bluetooth callback thread; gestisciMessaggio hands network work to the
            // pool.
            gestisciMessaggio(value);
        }

        @Override
        @SuppressWarnings("deprecation")
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c) {
            // The version check keeps one notification from being handled by both overloads on
            // newer systems.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) gestisciMessaggio(c.getValue());
        }
    };

    // -------- Tocco → server → ACK --------

    private void gestisciMessaggio(byte[] value) {
        // Frames longer than 128 bytes are dropped without parsing.
        if (value == null || value.length == 0 || value.length > 128) return;
        // The -1 limit keeps trailing empty fields, so "T|a|b|c|d|" yields six fields whose empty
        // last one fails RE_SIG instead of looking like a five-field frame.
        String[] f = new String(value, StandardCharsets.UTF_8).trim().split("\\|", -1);
        try {
            // Tap frame: T|reader|uid|tap|ctr|sig, for example
            // "T|lettore1|04A1B2C3|ab12cd34|42|0123456789abcdef", with sig exactly 16 lowercase
            // hex digits.
            if (f.length == 6 && f[0].equals("T")
                    && RE_READER.matcher(f[1]).matches()
                    && RE_UID.matcher(f[2]).matches()
                    && RE_TAP.matcher(f[3]).matches()
                    && RE_CTR.matcher(f[4]).matches()
                    && RE_SIG.matcher(f[5]).matches()) {
                // Sveglia il tablet nell'istante del tocco, in parallelo al giro di rete
                svegliaSchermo();
                JSONObject body = new JSONObject();
                body.put("reader_id", f[1]);
                body.put("uid", f[2]);
                body.put("tap_id", f[3]);
                body.put("ctr", f[4]);
                body.put("sig", f[5]);
                // The tap id travels with the request so inoltra can address the ACK.
                rete.execute(() -> inoltra("/nfc/terminale_tocco_tablet", body, f[3]));
            } else if (f.length == 4 && f[0].equals("R")
                    && RE_READER.matcher(f[1]).matches()
                    && RE_CTR.matcher(f[2]).matches()
                    && RE_SIG.matcher(f[3]).matches()) {
                JSONObject body = new JSONObject();
                body.put("reader_id", f[1]);
                body.put("ctr", f[2]);
                body.put("sig", f[3]);
                rete.execute(() -> inoltra("/nfc/terminale_rimossa_tablet", body, null));
            }
            // frame malformati: ignorati
        } catch (Exception ignored) {
        }
    }

    /**
     * Runs on a pool thread and POSTs the JSON body, making up to three attempts 400 ms apart.
     */
    private void inoltra(String path, JSONObject body, @androidx.annotation.Nullable String tapId) {
        JSONObject risposta = null;
        for (int tentativo = 0; tentativo < 3; tentativo++) {
            try {
                byte[] data = body.toString().getBytes(StandardCharsets.UTF_8);
                HttpURLConnection c = (HttpURLConnection)
                        new URL(serverUrl + path).openConnection();
                c.setRequestMethod("POST");
                c.setConnectTimeout(3000);
                c.setReadTimeout(5000);
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", "application/json");
                c.setRequestProperty("Authorization", "Bearer " + token);
                try (OutputStream os = c.getOutputStream()) {
                    os.write(data);
                }
                int status = c.getResponseCode();
                // Only a 200 body is read; the status alone decides whether to retry.
                String testo = status == HttpURLConnection.HTTP_OK ? leggi(c) : null;
                c.disconnect();
                if (status == HttpURLConnection.HTTP_UNAUTHORIZED) {
                    // Sessione scaduta: niente tentativi inutili col token morto
                    abilitato = false;
                    break;
                }
                if (status == HttpURLConnection.HTTP_OK) {
                    try {
                        // An unreadable 200 body becomes an empty object, so the ACK reports
                        // "altro" rather than "errore".
                        risposta = new JSONObject(testo);
                    } catch (Exception e) {
                        risposta = new JSONObject();
                    }
                    break;
                }
                // Below 500 and not 200 or 401, including 3xx, ends the loop with no answer and
                // the ACK reports "errore"; a 5xx or a thrown exception moves on to the next
                // attempt.
                if (status < 500) break; // 4xx: non si migliora ritentando
            } catch (Exception ignored) {
            }
            // The pause also follows the third failed attempt before the ACK is sent.
            try {
                Thread.sleep(400);
            } catch (InterruptedException e) {
                // Interruption comes from shutdownNow in onDestroy, and no ACK follows.
                return;
            }
        }
        // Senza tap_id (carta rimossa) nessun ACK
        if (tapId != null) mandaAck(tapId, risposta);
    }

    /**
     * ACK: A|<tap_id>|<esito>|<libero>; nessuna risposta dal server dopo i tentativi
     * → A|<tap_id>|errore|0.
     */
    private void mandaAck(String tapId, @androidx.annotation.Nullable JSONObject risposta) {
        // A null answer (retries used up, 401 or another 4xx) gives "A|<tap>|errore|0".
        String esito = "errore";
        boolean libero = false;
        if (risposta != null) {
            esito = risposta.optString("esito", "altro");
            // Only short lowercase labels pass; for example {"esito":"OK!","libero":true} yields
            // "A|ab12cd34|altro|1".
            if (!RE_ESITO.matcher(esito).matches()) esito = "altro";
            libero = risposta.optBoolean("libero", false);
        }
        byte[] frame = ("A|" + tapId + "|" + esito + "|" + (libero ? "1" : "0"))
                .getBytes(StandardCharsets.UTF_8);
        // Queue and GATT handle are touched on the main thread; if the link dropped meanwhile the
        // frame is discarded.
        main.post(() -> {
            if (!connesso || charAck == null || gatt == null) return;
            codaAck.add(frame);
            scriviProssimoAck();
        });
    }

    /**
     * Android GATT accepts one outstanding operation per connection, so at most one write is in
     * flight and onCharacteristicWrite calls this again for the next frame.
     */
    private void scriviProssimoAck() {
        while (!scritturaInCorso && !codaAck.isEmpty() && gatt != null && charAck != null) {
            byte[] frame = codaAck.poll();
            boolean partita = false;
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    partita = gatt.writeCharacteristic(charAck, frame,
                            BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT)
                            == BluetoothGatt.GATT_SUCCESS;
                } else {
                    charAck.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                    charAck.setValue(frame);
                    partita = gatt.writeCharacteristic(charAck);
                }
            } catch (Exception ignored) {
            }
            // A started write ends the loop through the flag; a write that did not start drops
            // that frame and the loop tries the next one.
            if (partita) scritturaInCorso = true;
            // non partita: scarta questo ACK e prova col prossimo
        }
    }

    /**
     * Lines are joined without separators, which keeps a JSON body valid.
     */
    private static String leggi(HttpURLConnection c) throws IOException {
        StringBuilder sb = new StringBuilder();
        try (BufferedReader r = new BufferedReader(
                new InputStreamReader(c.getInputStream(), StandardCharsets.UTF_8))) {
            String riga;
            while ((riga = r.readLine()) != null) sb.append(riga);
        }
        return sb.toString();
    }

    // -------- Notifiche --------

    private void svegliaSchermo() {
        // App in primo piano: niente sveglia
        if (MainActivity.appInForeground) return;
        try {
            // The wake lock is released automatically after 8 s; ON_AFTER_RELEASE lets the screen
            // stay on a little longer afterwards.
            PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
            if (pm != null) {
                PowerManager.WakeLock wl = pm.newWakeLock(
                        PowerManager.SCREEN_BRIGHT_WAKE_LOCK
                                | PowerManager.ACQUIRE_CAUSES_WAKEUP
                                | PowerManager.ON_AFTER_RELEASE,
                        "bunker23:tocco_terminale_ble");
                wl.acquire(8_000);
            }
        } catch (Exception ignored) {
        }
        // CLEAR_TOP with SINGLE_TOP brings an existing MainActivity to the front instead of
        // stacking a new copy.
        Intent apri = new Intent(this, MainActivity.class)
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent contenuto = PendingIntent.getActivity(this, 44, apri,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // A full-screen intent on the high-importance channel can open the activity over the lock
        // screen; the fixed id NOTIF_WAKE makes each tap replace the previous notice, which goes
        // away after 20 s.
        Notification notifica = new NotificationCompat.Builder(this, CHANNEL_TOCCO)
                .setContentTitle("Terminale ordini")
                .setContentText("Tessera passata")
                .setSmallIcon(android.R.drawable.ic_dialog_info)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setCategory(NotificationCompat.CATEGORY_CALL)
                .setFullScreenIntent(contenuto, true)
                .setContentIntent(contenuto)
                .setAutoCancel(true)
                .setTimeoutAfter(20_000)
                .build();
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (nm != null) nm.notify(NOTIF_WAKE, notifica);
    }

    private void impostaStato(String nuovo) {
        // Skipping an unchanged label avoids reposting the same notification on every tick.
        if (nuovo.equals(stato)) return;
        stato = nuovo;
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Reusing the foreground id replaces the ongoing notice text; for example
        // "bluetooth_spento" shows as "bluetooth spento".
        if (nm != null) nm.notify(NOTIF_SERVIZIO,
                notificaServizio("Lettore terminale: " + nuovo.replace('_', ' ')));
    }

    private Notification notificaServizio(String testo) {
        Intent apri = new Intent(this, MainActivity.class);
        PendingIntent contenuto = PendingIntent.getActivity(this, 0, apri,
                PendingIntent.FLAG_IMMUTABLE);
        return new NotificationCompat.Builder(this, CHANNEL_SERVIZIO)
                .setContentTitle("Bunker23")
                .setContentText(testo)
                .setSmallIcon(android.R.drawable.stat_sys_data_bluetooth)
                .setContentIntent(contenuto)
                .setSilent(true)
                .setOngoing(true)
                .build();
    }

    private void creaCanali() {
        // Channels exist only from API 26; older versions use the priority set on each
        // notification.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager nm = getSystemService(NotificationManager.class);
        if (nm == null) return;
        // Low importance keeps the ongoing status notice quiet, while the tap channel uses high
        // importance so its full-screen notice can take over the screen.
        NotificationChannel servizio = new NotificationChannel(CHANNEL_SERVIZIO,
                "Lettore terminale", NotificationManager.IMPORTANCE_LOW);
        servizio.setSound(null, null);
        nm.createNotificationChannel(servizio);
        NotificationChannel tocco = new NotificationChannel(CHANNEL_TOCCO,
                "BUNKERMAT", NotificationManager.IMPORTANCE_HIGH);
        tocco.setDescription("Sveglia il tablet quando si passa una tessera al lettore");
        tocco.setShowBadge(false);
        nm.createNotificationChannel(tocco);
    }
}
