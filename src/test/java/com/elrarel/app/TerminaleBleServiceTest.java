/*
 * Drives TerminaleBleService under Robolectric against a local MockWebServer and shadowed
 * Bluetooth adapter, scanner and GATT connections. The dispatcher answers the config poll and tap
 * posts with codes and bodies read from volatile fields, and tests change these mid-run to steer
 * the service's next request. Helpers advertise the reader, answer each GATT connection the
 * service opens, push notification frames into its callback and read back the last bytes written.
 * aspetta advances the main looper in 10 s steps with short real sleeps, because the service's
 * HTTP calls finish on other threads.
 */
package com.elrarel.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Looper;
import android.os.ParcelUuid;

import java.io.IOException;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
// Instrumented so that the service's System.currentTimeMillis follows the looper's clock.
@Config(instrumentedPackages = "com.elrarel.app")
public class TerminaleBleServiceTest {

    private static final String INDIRIZZO = "00:11:22:33:AA:BB";
    /**
     * The standard Client Characteristic Configuration Descriptor, which a peer writes to turn on
     * notifications for a characteristic.
     */
    private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /**
     * A valid tap frame: type T, then reader_id r1, uid, tap_id abcd, ctr 7 and a 16-digit
     * lowercase hex sig, which are the fields the service posts as JSON.
     */
    private static final String TOCCO = "T|r1|04A1B2C3|abcd|7|0123456789abcdef";

    private final MockWebServer server = new MockWebServer();
    /**
     * Volatile because MockWebServer dispatches on its own threads while tests change these values
     * between steps.
     */
    private volatile int statoConfig = 200;
    private volatile int statoTocco = 200;
    private volatile String corpoTocco = "{\"esito\": \"registrato\", \"libero\": true}";

    private Application app;
    private BluetoothAdapter adapter;
    private BluetoothDevice lettore;
    private ServiceController<TerminaleBleService> controller;

    @Before
    public void prepara() throws IOException {
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest r) {
                // Matched with endsWith because the service places these paths under /nfc/.
                if (r.getPath().endsWith("/terminale_ble_config")) {
                    return new MockResponse().setResponseCode(statoConfig).setBody("{\"attivo\": true}");
                }
                if (r.getPath().endsWith("/terminale_tocco_tablet")) {
                    return new MockResponse().setResponseCode(statoTocco).setBody(corpoTocco);
                }
                return new MockResponse().setBody("{}");
            }
        });
        server.start(InetAddress.getByName("127.0.0.1"), 0);
        app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("bunker_prefs", Context.MODE_PRIVATE).edit()
                .putString("server_url", "http://127.0.0.1:" + server.getPort()).commit();
        // Granted here so the default path reaches scanning; tests that need a missing permission
        // deny one afterwards.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT);
        adapter = app.getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setEnabled(true);
        lettore = adapter.getRemoteDevice(INDIRIZZO);
        // The service's clock is the looper's uptime here; a device's wall clock is long past the
        // first 10 s poll interval.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(1));
    }

    @After
    public void chiudi() throws IOException {
        if (controller != null) controller.destroy();
        server.shutdown();
        // The flag is static, so it is put back to false after each test.
        MainActivity.appInForeground = false;
    }

    private TerminaleBleService avvia() {
        // Saves the token and asks for the service to start; the recorded start intent then drives
        // create and onStartCommand as the system would.
        TerminaleBleService.avvia(app, "tok");
        controller = Robolectric.buildService(TerminaleBleService.class,
                shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        return controller.get();
    }

    /** Lets the main looper run, 10 s of ticks at a time, until the condition holds. */
    private static void aspetta(BooleanSupplier fatto) throws InterruptedException {
        // At most 200 rounds, which is about 10 s of real sleep and 2000 s of looper time; the
        // sleep lets the service's background calls finish before the next ticks act on their
        // answers.
        for (int i = 0; i < 200 && !fatto.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        }
        assertTrue(fatto.getAsBoolean());
    }

    private static void aspettaStato(String stato) throws InterruptedException {
        aspetta(() -> stato.equals(TerminaleBleService.stato));
    }

    /** The reader's advertisement: the complete list of 128-bit service UUIDs, SERVICE_UUID alone. */
    private void annunciaLettore() {
        ByteBuffer uuid = ByteBuffer.allocate(16)
                .putLong(TerminaleBleService.SERVICE_UUID.getMostSignificantBits())
                .putLong(TerminaleBleService.SERVICE_UUID.getLeastSignificantBits());
        // One advertising structure: length 17 covers the type byte plus 16 UUID bytes, and type
        // 0x07 is the complete list of 128-bit service UUIDs.
        byte[] annuncio = new byte[18];
        annuncio[0] = 17;
        annuncio[1] = 0x07;
        // Advertising data is little-endian, so the big-endian buffer is copied in reverse; for
        // example, byte 2 gets the last byte of the least significant half.
        for (int i = 0; i < 16; i++) annuncio[2 + i] = uuid.get(15 - i);
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(
                new ScanResult(lettore, ScanRecord.parseFromBytes(annuncio), -50, 0));
    }

    private static BluetoothGattService servizio(boolean conTocco) {
        BluetoothGattService svc = new BluetoothGattService(TerminaleBleService.SERVICE_UUID,
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        // Without the tap characteristic the reader is left, as a later test shows; with it, the
        // NOTIFY characteristic carries the CCCD that the service writes to enable notifications.
        if (conTocco) {
            BluetoothGattCharacteristic tocco = new BluetoothGattCharacteristic(
                    TerminaleBleService.CHAR_TOCCO, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
            tocco.addDescriptor(new BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE));
            svc.addCharacteristic(tocco);
        }
        svc.addCharacteristic(new BluetoothGattCharacteristic(TerminaleBleService.CHAR_ACK,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        return svc;
    }

    /** Answers the n-th connection that the service opens with the given GATT service. */
    private BluetoothGatt rispondiAlCollegamento(int n, BluetoothGattService svc) throws InterruptedException {
        // Connections are listed in the order the service opens them, so index n exists only once
        // n + 1 connections have been opened.
        aspetta(() -> shadowOf(lettore).getBluetoothGatts().size() > n);
        BluetoothGatt gatt = shadowOf(lettore).getBluetoothGatts().get(n);
        shadowOf(gatt).addDiscoverableService(svc);
        shadowOf(gatt).notifyConnection(INDIRIZZO);
        return gatt;
    }

    private BluetoothGatt collegaLettore() throws InterruptedException {
        annunciaLettore();
        avvia();
        BluetoothGatt gatt = rispondiAlCollegamento(0, servizio(true));
        aspettaStato("connesso");
        return gatt;
    }

    private static void manda(BluetoothGatt gatt, String frame) {
        BluetoothGattCharacteristic tocco = gatt.getService(TerminaleBleService.SERVICE_UUID)
                .getCharacteristic(TerminaleBleService.CHAR_TOCCO);
        // Calls the service's GATT callback directly on the test thread, as if the reader had
        // notified on the tap characteristic.
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, tocco,
                frame.getBytes(StandardCharsets.UTF_8));
    }

    private static void aspettaAck(BluetoothGatt gatt, String ack) throws InterruptedException {
        aspetta(() -> ack.equals(scritto(gatt)));
    }

    private static String scritto(BluetoothGatt gatt) {
        // The last write on this connection, which is either the CCCD enable value or an ack.
        byte[] bytes = shadowOf(gatt).getLatestWrittenBytes();
        return bytes == null ? null : new String(bytes, StandardCharsets.UTF_8);
    }

    private RecordedRequest prossimoPost() throws InterruptedException {
        RecordedRequest r;
        do {
            r = server.takeRequest(5, TimeUnit.SECONDS);
            assertNotNull(r);
        } while (r.getPath().endsWith("/terminale_ble_config"));
        return r;
    }

    @Test
    public void conIlTokenVaInPrimoPianoEInterrogaLaConfigSenzaSiFerma() throws Exception {
        // Started without avvia, so no token is saved and the service stops itself.
        controller = Robolectric.buildService(TerminaleBleService.class).create().startCommand(0, 1);
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
        controller.destroy();

        TerminaleBleService servizio = avvia();
        assertEquals(4300, shadowOf(servizio).getLastForegroundNotificationId());
        assertNotNull(shadowOf(servizio).getLastForegroundNotification());
        assertFalse(shadowOf(servizio).isStoppedBySelf());
        // Running the looper lets the service issue its first config poll, which carries the
        // bearer token.
        shadowOf(Looper.getMainLooper()).idle();
        RecordedRequest r = server.takeRequest(5, TimeUnit.SECONDS);
        assertEquals("/nfc/terminale_ble_config", r.getPath());
        assertEquals("Bearer tok", r.getHeader("Authorization"));
    }

    @Test
    public void laConfigEIlDispositivoDecidonoLoStato() throws Exception {
        // A missing BLUETOOTH_SCAN gives "permessi"; granting it later reaches "ricerca" without a
        // restart, so later ticks check the permissions again.
        shadowOf(app).denyPermissions(Manifest.permission.BLUETOOTH_SCAN);
        avvia();
        aspettaStato("permessi");

        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN);
        aspettaStato("ricerca");
        assertEquals(1, shadowOf(adapter.getBluetoothLeScanner()).getActiveScans().size());
        assertEquals(new ParcelUuid(TerminaleBleService.SERVICE_UUID), shadowOf(adapter.getBluetoothLeScanner())
                .getActiveScans().get(0).scanFilters().get(0).getServiceUuid());

        shadowOf(adapter).setEnabled(false);
        aspettaStato("bluetooth_spento");
        shadowOf(adapter).setEnabled(true);
        aspettaStato("ricerca");

        // A 401 from the config poll turns the terminal off and ends the scan.
        statoConfig = 401;
        aspettaStato("spento");
        assertTrue(shadowOf(adapter.getBluetoothLeScanner()).getActiveScans().isEmpty());
    }

    @Test
    public void unLettoreSenzaToccoVieneLasciatoEUnoCompletoSiCollega() throws Exception {
        annunciaLettore();
        avvia();
        BluetoothGatt senzaTocco = rispondiAlCollegamento(0, servizio(false));
        BluetoothGatt completo = rispondiAlCollegamento(1, servizio(true));
        // The connection to the reader without the tap characteristic is closed and a second one
        // is opened; the last write on that one is the notification enable on the CCCD.
        assertTrue(shadowOf(senzaTocco).isClosed());
        aspettaStato("connesso");
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE,
                shadowOf(completo).getLatestWrittenBytes());
    }

    @Test
    public void unToccoValidoVaAlServerELAckTornaAlLettore() throws Exception {
        BluetoothGatt gatt = collegaLettore();
        // A seventh field and an uppercase sig are both rejected: prossimoPost returns the first
        // tap post, so the body check would fail if either bad frame had been posted.
        manda(gatt, "T|r1|04A1B2C3|bad1|7|0123456789abcdef|x");
        manda(gatt, "T|r1|04A1B2C3|bad2|7|0123456789ABCDEF");
        manda(gatt, TOCCO);
        RecordedRequest r = prossimoPost();
        assertEquals("/nfc/terminale_tocco_tablet", r.getPath());
        assertEquals("Bearer tok", r.getHeader("Authorization"));
        assertEquals("{\"reader_id\":\"r1\",\"uid\":\"04A1B2C3\",\"tap_id\":\"abcd\",\"ctr\":\"7\","
                + "\"sig\":\"0123456789abcdef\"}", r.getBody().readUtf8());
        // The ack format is A|tap_id|esito|libero, with libero as 1 or 0; registrato with true
        // gives A|abcd|registrato|1.
        aspettaAck(gatt, "A|abcd|registrato|1");

        corpoTocco = "{\"esito\": \"Strano|1\", \"libero\": false}";
        manda(gatt, "T|r1|04A1B2C3|abce|8|0123456789abcdef");
        // The esito Strano|1 is acked as altro, which keeps its pipe out of the frame; libero
        // false gives 0.
        aspettaAck(gatt, "A|abce|altro|0");
    }

    @Test
    public void ilServerInErroreDaErroreEIl401SpegneIlTerminale() throws Exception {
        BluetoothGatt gatt = collegaLettore();
        statoTocco = 503;
        manda(gatt, TOCCO);
        aspettaAck(gatt, "A|abcd|errore|0");
        // Three tap posts are recorded for that one frame, so the 503 tap was posted three times.
        for (int i = 0; i < 3; i++) assertTrue(prossimoPost().getPath().endsWith("/terminale_tocco_tablet"));

        // A 401 on a tap, unlike a 503, turns the terminal off and closes the connection.
        statoTocco = 401;
        manda(gatt, "T|r1|04A1B2C3|abce|8|0123456789abcdef");
        aspettaStato("spento");
        assertTrue(shadowOf(gatt).isClosed());
    }

    @Test
    public void laRimozioneVaAlServerSenzaAck() throws Exception {
        BluetoothGatt gatt = collegaLettore();
        // A removal frame: R, reader_id, ctr and sig, posted to terminale_rimossa_tablet.
        manda(gatt, "R|r1|9|0123456789abcdef");
        RecordedRequest r = prossimoPost();
        assertEquals("/nfc/terminale_rimossa_tablet", r.getPath());
        assertEquals("{\"reader_id\":\"r1\",\"ctr\":\"9\",\"sig\":\"0123456789abcdef\"}",
                r.getBody().readUtf8());
        // After half a second and an idle looper, the last write is still the CCCD enable, so no
        // ack was sent.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE,
                shadowOf(gatt).getLatestWrittenBytes());
    }

    @Test
    public void unToccoSvegliaIlTabletSoloSeLAppNonEInPrimoPiano() throws Exception {
        BluetoothGatt gatt = collegaLettore();
        NotificationManager nm = app.getSystemService(NotificationManager.class);

        MainActivity.appInForeground = true;
        // Cleared so that a null latest wake lock means this tap took none.
        ShadowPowerManager.clearWakeLocks();
        manda(gatt, TOCCO);
        // Checked right after manda without idling, so any wake-up happens inside the notification
        // callback itself.
        assertNull(ShadowPowerManager.getLatestWakeLock());
        assertNull(shadowOf(nm).getNotification(4301));

        MainActivity.appInForeground = false;
        manda(gatt, "T|r1|04A1B2C3|abce|8|0123456789abcdef");
        // In the background, the tap holds a wake lock and posts notification 4301, whose
        // full-screen intent opens MainActivity.
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        Notification sveglia = shadowOf(nm).getNotification(4301);
        assertEquals(MainActivity.class.getName(), shadowOf(sveglia.fullScreenIntent)
                .getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void fermaTogliIlTokenEFermaIlServizio() throws Exception {
        annunciaLettore();
        avvia();
        aspettaStato("ricerca");
        // Stopping removes the saved token and asks for the service to stop; stato reads spento
        // once onDestroy has run.
        TerminaleBleService.ferma(app);
        assertFalse(app.getSharedPreferences("terminale_ble", Context.MODE_PRIVATE).contains("token"));
        assertEquals(TerminaleBleService.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());
        controller.destroy();
        controller = null;
        assertEquals("spento", TerminaleBleService.stato);
    }
}
