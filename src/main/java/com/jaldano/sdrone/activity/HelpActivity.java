/*
 * Shows the static help layout and holds no state or logic.
 */
package com.jaldano.sdrone.activity;

import android.app.Activity;
import android.os.Bundle;

import com.jaldano.sdrone.R;

public class HelpActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);
    }
}
