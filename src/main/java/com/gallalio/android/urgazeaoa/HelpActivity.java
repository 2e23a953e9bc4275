package com.gallalio.android.urgazeaoa;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Says what each button of the main screen does.
 */
public class HelpActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);
    }
}
