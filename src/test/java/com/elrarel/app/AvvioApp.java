package com.elrarel.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The app's start in its Robolectric host, against the stand-in server of stubs/ on 127.0.0.1:
 * does the host's part (launcher, device, user) and prints what the app shows. Asserts nothing;
 * run it as the README says.
 */
@RunWith(RobolectricTestRunner.class)
public class AvvioApp {

    static final int PORTA = 8765;
    static final String TOKEN = "token-prova";

    @Test
    public void avvia() throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        // commit writes synchronously, so the URL is stored before onCreate reads it.
        app.getSharedPreferences(SettingsActivity.PREFS, Context.MODE_PRIVATE).edit()
                .putString(SettingsActivity.KEY_URL, "http://127.0.0.1:" + PORTA).commit();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        WebView webView = activity.findViewById(R.id.webview);

        // The server's page starts the terminal with the user's token.
        ((MainActivity.Ponte) shadowOf(webView).getJavascriptInterface("Android")).avviaTerminaleBle(TOKEN);

        // The device and the user: Bluetooth on, what the app asked for granted.
        shadowOf(app.getSystemService(BluetoothManager.class).getAdapter()).setEnabled(true);
        // The app asks for permissions only when some are missing, so there may be no request to
        // grant.
        if (shadowOf(activity).getLastRequestedPermission() != null) {
            shadowOf(app).grantPermissions(shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        }

        // Robolectric only records a started service, so the test builds it from the intent the
        // app started.
        Robolectric.buildService(TerminaleBleService.class, shadowOf(app).getNextStartedService())
                .create().startCommand(0, 1);
        // Runs whatever the service posted to the main looper while starting.
        shadowOf(Looper.getMainLooper()).idle();
        // The config poll runs on the service's own threads; the next ticks act on its answer.
        for (int i = 0; i < 50 && !"ricerca".equals(TerminaleBleService.stato); i++) {
            Thread.sleep(200);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        }
        System.out.println("Pagina caricata: " + shadowOf(webView).getLastLoadedUrl());
        System.out.println("Stato del terminale: " + TerminaleBleService.stato);
    }
}
