/*
 * Shows the stored coin count in the screen's text view.
 */
package com.example.samplestickerapp;

import android.os.Bundle;
import android.widget.TextView;

import com.tochie.naijastickerapp.R;

public class CoinsActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // This must run first, because BaseActivity sets the preferences that getCount reads.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_coins);
        ((TextView) findViewById(R.id.coins_count)).setText(new BadgeCounter().getCount());
    }
}
