/*
 * Runs MainActivity under Robolectric with a saved server URL and checks several things through
 * shadows of the WebView and the activity: the loaded page, the foreground flag, the settings
 * round trip by menu and activity result, and what the two bridge calls do to the token, the
 * service and the permission request. Each test builds and resumes a fresh activity and tears it
 * down afterwards.
 */
package com.elrarel.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.Menu;
import android.webkit.WebView;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private Application app;
    private SharedPreferences prefs;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void avvia() {
        app = RuntimeEnvironment.getApplication();
        // The literal file and key must equal SettingsActivity.PREFS and KEY_URL, or the activity
        // would load its default URL instead.
        prefs = app.getSharedPreferences("bunker_prefs", Context.MODE_PRIVATE);
        prefs.edit().putString("server_url", "http://127.0.0.1:8123").commit();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // setup() runs create, start and resume, so the URL is already loaded and the flag set
        // before any test body runs.
        controller = Robolectric.buildActivity(MainActivity.class, launcher).setup();
        activity = controller.get();
    }

    @After
    public void chiudi() {
        // Pausing first clears the static appInForeground, which would otherwise carry over into
        // the next test.
        controller.pause().stop().destroy();
    }

    private String urlCaricato() {
        // The WebView shadow records the last URL given to loadUrl.
        return shadowOf((WebView) activity.findViewById(R.id.webview)).getLastLoadedUrl();
    }

    private MainActivity.Ponte ponte() {
        // Gets the very object registered with addJavascriptInterface, so calls reach
        // MainActivity's bridge without any page.
        return (MainActivity.Ponte) shadowOf((WebView) activity.findViewById(R.id.webview))
                .getJavascriptInterface("Android");
    }

    @Test
    public void loSchermoCaricaIlServerEResoInPrimoPiano() {
        assertEquals("http://127.0.0.1:8123", urlCaricato());
        assertTrue(((WebView) activity.findViewById(R.id.webview)).getSettings().getJavaScriptEnabled());
        assertTrue(MainActivity.appInForeground);
        controller.pause();
        assertFalse(MainActivity.appInForeground);
        // Resumed again so that the pause in chiudi starts from the resumed state.
        controller.resume();
    }

    @Test
    public void ilMenuApreLeImpostazioniEOkRicaricaIlNuovoUrl() {
        Menu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        assertEquals(1, menu.size());
        assertEquals("Impostazioni", menu.getItem(0).getTitle().toString());
        activity.onOptionsItemSelected(menu.getItem(0));

        ShadowActivity.IntentForResult aperta = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(SettingsActivity.class.getName(), aperta.intent.getComponent().getClassName());
        SettingsActivity impostazioni =
                Robolectric.buildActivity(SettingsActivity.class, aperta.intent).setup().get();
        ((EditText) impostazioni.findViewById(R.id.et_url)).setText("http://127.0.0.1:9000");
        impostazioni.findViewById(R.id.btn_save).performClick();
        shadowOf(activity).receiveResult(aperta.intent, shadowOf(impostazioni).getResultCode(), null);
        assertEquals("http://127.0.0.1:9000", urlCaricato());

        // A changed preference followed by RESULT_CANCELED must not be loaded, which shows that
        // only an OK result reloads.
        prefs.edit().putString("server_url", "http://non-salvato").commit();
        shadowOf(activity).receiveResult(aperta.intent, Activity.RESULT_CANCELED, null);
        assertEquals("http://127.0.0.1:9000", urlCaricato());
    }

    @Test
    public void avviaTerminaleBleSalvaIlTokenAvviaIlServizioEChiedeIPermessiMancanti() {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT);
        ponte().avviaTerminaleBle("tok-1");
        // With both permissions granted, haPermessi holds and no request is made.
        assertNull(shadowOf(activity).getLastRequestedPermission());

        // Denying one permission is enough to trigger a request, and the request asks for both
        // permissions, not only the missing one.
        shadowOf(app).denyPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        ponte().avviaTerminaleBle("tok-2");
        assertEquals("tok-2", app.getSharedPreferences("terminale_ble", Context.MODE_PRIVATE)
                .getString("token", null));
        assertEquals(TerminaleBleService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertArrayEquals(new String[]{Manifest.permission.BLUETOOTH_SCAN,
                        Manifest.permission.BLUETOOTH_CONNECT},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
    }

    @Test
    public void fermaTerminaleBleTogliIlTokenEFermaIlServizio() {
        ponte().avviaTerminaleBle("tok");
        ponte().fermaTerminaleBle();

        assertFalse(app.getSharedPreferences("terminale_ble", Context.MODE_PRIVATE)
                .contains("token"));
        assertEquals(TerminaleBleService.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }
}
