/*
 * Home screen with three image buttons, each opening another activity through one shared click
 * handler. onStart reads the saved ring preference into isRing and, only when it is on,
 * initializes the sound player, so the start button's playVoice call can play a sound only after
 * that setup. The settings button checks the current Wi-Fi network name and passes the result to
 * SettingActivity as the boolean extra "FH".
 */
package com.jaldano.sdrone.activity;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.network.WifiAdmin;
import com.jaldano.sdrone.R;
import com.jaldano.sdrone.utils.SaveData;
import com.jaldano.sdrone.utils.SoundPlayUtils;

public class HomeActivity extends AppCompatActivity implements View.OnClickListener {
    private WifiAdmin wifiAdmin;
    private ImageView imgMainHelp, imgMainStart, imgMainSet;
    /**
     * Refreshed from SaveData in every onStart, so a change made in the settings screen takes
     * effect when the user comes back to this screen.
     */
    boolean isRing;
    private WifiManager wifiManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        initView();
        bindEvent();
    }

    public void initView() {
        imgMainHelp = findViewById(R.id.img_main_help);
        imgMainStart = findViewById(R.id.img_main_start);
        imgMainSet = findViewById(R.id.img_main_set);
    }

    public void bindEvent() {
        imgMainHelp.setOnClickListener(this);
        imgMainStart.setOnClickListener(this);
        imgMainSet.setOnClickListener(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        isRing = SaveData.getRing();
        if (isRing)
            SoundPlayUtils.init(HomeActivity.this);
        // Runs on every start, so the start button is enabled whenever this screen becomes
        // visible.
        imgMainStart.setEnabled(true);
    }

    @Override
    public void onClick(View v) {
        Intent intent = null;
        switch (v.getId()) {
            case R.id.img_main_help:
                intent = new Intent(HomeActivity.this, HelpActivity.class);
                break;
            case R.id.img_main_start:
                playVoice(null);
                wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                intent = new Intent(HomeActivity.this, MainFHActivity.class);
                break;
            case R.id.img_main_set:
                intent = new Intent(HomeActivity.this, SettingActivity.class);
                wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                // True when the connected network's SSID contains "FH"; SettingActivity uses this
                // flag to choose between querying the SD card and showing failure toasts.
                if (wifiManager.getConnectionInfo().getSSID().contains("FH"))
                    intent.putExtra("FH", true);
                else
                    intent.putExtra("FH", false);
                break;

            default:
                break;
        }
        startActivity(intent);
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    //语音播放
    private void playVoice(Object tag) {
        Log.d("test", "playVoice=" + (tag == null));
        // Plays only when sounds are enabled and no tag is passed; the start button passes null,
        // so whether it sounds depends on isRing alone.
        if (isRing && tag == null)
            SoundPlayUtils.play(4);
    }
}
