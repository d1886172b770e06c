/*
 * Reads the user's text, rejects it with a toast when it is blank, and otherwise wraps it in a
 * plain-text send intent that is shown through a chooser.
 */
package com.example.samplestickerapp;

import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.Toast;

import com.tochie.naijastickerapp.R;

/** Lets the user ask for a new sticker pack through any app that sends text. */
public class RequestActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_request);
        EditText requestText = findViewById(R.id.request_text);
        findViewById(R.id.send_request).setOnClickListener(v -> {
            // Because of trim, text made only of spaces counts as empty.
            String request = requestText.getText().toString().trim();
            if (request.isEmpty()) {
                Toast.makeText(this, "Please describe the sticker pack you want.", Toast.LENGTH_SHORT).show();
                return;
            }
            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.putExtra(Intent.EXTRA_TEXT, "Sticker pack request: " + request);
            sendIntent.setType("text/plain");
            // The chooser appears every time, instead of going to a saved default app.
            startActivity(Intent.createChooser(sendIntent, "Send your request"));
        });
    }
}
