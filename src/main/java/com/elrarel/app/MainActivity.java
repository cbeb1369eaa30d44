/*
 * Loads the saved server URL into a JavaScript-enabled WebView and registers a Ponte under the
 * name "Android", so the loaded pages can start and stop TerminaleBleService. The menu opens
 * SettingsActivity for a result, and only RESULT_OK reloads the URL from preferences. onResume and
 * onPause keep the static appInForeground flag up to date.
 */
package com.elrarel.app;

import android.Manifest;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

/**
 * Shows the server's pages in a WebView; its menu opens the settings, and the pages start and
 * stop the card reader terminal through the "Android" JavaScript interface.
 */
public class MainActivity extends AppCompatActivity {

    private static final int RICHIESTA_IMPOSTAZIONI = 1;
    private static final int RICHIESTA_PERMESSI = 2;

    /**
     * Volatile so that readers on other threads see the latest value; it is true only between
     * onResume and onPause.
     */
    static volatile boolean appInForeground = false;

    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        webView = findViewById(R.id.webview);
        webView.getSettings().setJavaScriptEnabled(true);
        // A plain WebViewClient keeps navigation in this WebView rather than handing URLs to a
        // browser app.
        webView.setWebViewClient(new WebViewClient());
        // Bridge methods run on a WebView background thread, not the UI thread, which is why the
        // permission request goes through runOnUiThread.
        webView.addJavascriptInterface(new Ponte(), "Android");
        caricaServer();
    }

    private void caricaServer() {
        webView.loadUrl(getSharedPreferences(SettingsActivity.PREFS, MODE_PRIVATE)
                .getString(SettingsActivity.KEY_URL, SettingsActivity.DEFAULT_URL));
    }

    @Override
    protected void onResume() {
        super.onResume();
        appInForeground = true;
    }

    @Override
    protected void onPause() {
        appInForeground = false;
        super.onPause();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add("Impostazioni");
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The item is not checked, so any item opens the settings.
        startActivityForResult(new Intent(this, SettingsActivity.class), RICHIESTA_IMPOSTAZIONI);
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == RICHIESTA_IMPOSTAZIONI && resultCode == RESULT_OK) caricaServer();
    }

    /** Called by the server's pages with the user's session token. */
    class Ponte {
        @JavascriptInterface
        public void avviaTerminaleBle(String token) {
            // The service is started before the permission check, so it runs even while
            // permissions are missing.
            TerminaleBleService.avvia(MainActivity.this, token);
            if (TerminaleBleService.haPermessi(MainActivity.this)) return;
            // From API 31, scanning and connecting need BLUETOOTH_SCAN and BLUETOOTH_CONNECT;
            // older versions need fine location for BLE scans.
            String[] permessi = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                    ? new String[]{Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT}
                    : new String[]{Manifest.permission.ACCESS_FINE_LOCATION};
            runOnUiThread(() -> ActivityCompat.requestPermissions(MainActivity.this, permessi,
                    RICHIESTA_PERMESSI));
        }

        @JavascriptInterface
        public void fermaTerminaleBle() {
            TerminaleBleService.ferma(MainActivity.this);
        }
    }
}
