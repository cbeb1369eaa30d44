/*
 * Lets the user view and change the server base URL kept in a private preferences file, the same
 * key the BLE service reads when it starts; the field is prefilled with the stored value or
 * DEFAULT_URL.
 */
package com.elrarel.app;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

public class SettingsActivity extends AppCompatActivity {

    static final String PREFS = "bunker_prefs";
    static final String KEY_URL = "server_url";
    static final String DEFAULT_URL = "https://server.example";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        EditText etUrl = findViewById(R.id.et_url);
        Button btnSave = findViewById(R.id.btn_save);
        Button btnCancel = findViewById(R.id.btn_cancel);

        SharedPreferences prefs = getSharedPreferences(PREFS, MODE_PRIVATE);
        etUrl.setText(prefs.getString(KEY_URL, DEFAULT_URL));

        btnSave.setOnClickListener(v -> {
            String url = etUrl.getText().toString().trim();
            // A blank or whitespace-only entry is ignored, so nothing is saved and the screen
            // stays open.
            if (!url.isEmpty()) {
                prefs.edit().putString(KEY_URL, url).apply();
                // RESULT_OK tells the caller a new URL was stored; the cancel button finishes
                // without a result, which reaches the caller as RESULT_CANCELED.
                setResult(RESULT_OK);
                finish();
            }
        });

        btnCancel.setOnClickListener(v -> finish());
    }
}
