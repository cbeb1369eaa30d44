/*
 * Checks SettingsActivity's save and cancel buttons against the "bunker_prefs" file, which
 * Robolectric empties between tests. Save trims the URL, stores it and finishes with RESULT_OK;
 * blank input is rejected; cancel stores nothing.
 */
package com.elrarel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    private SharedPreferences prefs;

    @Before
    public void preferenze() {
        prefs = RuntimeEnvironment.getApplication()
                .getSharedPreferences("bunker_prefs", Context.MODE_PRIVATE);
    }

    private SettingsActivity apri() {
        // Built without an intent; setup() runs the lifecycle up to resume, so the views exist.
        return Robolectric.buildActivity(SettingsActivity.class).setup().get();
    }

    @Test
    public void salvaUnUrlLoScriveEChiudeConOk() {
        SettingsActivity activity = apri();
        // With nothing saved, the field shows the default URL.
        assertEquals("https://server.example",
                ((EditText) activity.findViewById(R.id.et_url)).getText().toString());
        ((EditText) activity.findViewById(R.id.et_url)).setText("  http://127.0.0.1:8080  ");
        activity.findViewById(R.id.btn_save).performClick();

        assertEquals("http://127.0.0.1:8080", prefs.getString("server_url", null));
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void unaVoceVuotaNonSalvaELasciaLoSchermoAperto() {
        prefs.edit().putString("server_url", "http://prima").commit();
        SettingsActivity activity = apri();
        ((EditText) activity.findViewById(R.id.et_url)).setText("   ");
        activity.findViewById(R.id.btn_save).performClick();

        assertEquals("http://prima", prefs.getString("server_url", null));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void annullaChiudeSenzaSalvare() {
        SettingsActivity activity = apri();
        ((EditText) activity.findViewById(R.id.et_url)).setText("http://altro");
        activity.findViewById(R.id.btn_cancel).performClick();

        // Nothing was saved before this test, so any key here could only have come from the
        // cancelled text.
        assertFalse(prefs.contains("server_url"));
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
    }
}
