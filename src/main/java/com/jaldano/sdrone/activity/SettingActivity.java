/*
 * Settings screen that shows stored preferences in four switches, resets trim values, and shows or
 * formats the device's SD card through SettingMemoryPresenter. Each row click is forwarded to its
 * switch with performClick, and every switch change is written back to SaveData in
 * onCheckedChanged. When the base activity reports its service connection, the presenter receives
 * the command helper and queries SD space. The query's callback sets isHaveSDCard and the capacity
 * text, and the format row relies on that flag. The boolean extra "FH" from the caller blocks both
 * the query and formatting, replacing them with failure toasts.
 */
package com.jaldano.sdrone.activity;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.runtop.presenter.SettingMemoryPresenter;
import com.runtop.presenter.inter.SettingMemoryView;
import com.runtop.ui.BaseActivity;
import com.jaldano.sdrone.R;
import com.jaldano.sdrone.utils.ControlUtil;
import com.jaldano.sdrone.utils.SaveData;

public class SettingActivity extends BaseActivity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener, SettingMemoryView {

    private ImageView back;
    private LinearLayout llReset, llRing, llSave, llRight, tfFormat, llView;
    private TextView tv_appVersion;
    private TextView tv_tfInfo;
    private SeekBar sbSpeed, sbAng;
    private Switch swcRing, swcSave, swcRight, swcView;
    private CheckBox cbSet;
    SettingMemoryPresenter presenter;
    /**
     * Starts false and becomes true only when getSDSpaceCallBack reports an error other than 0x3,
     * so formatting stays blocked until a space query has answered.
     */
    boolean isHaveSDCard = false;
    /**
     * Read from the launching intent's "FH" extra, defaulting to false when the extra is absent.
     */
    Boolean isFh = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The window feature must be requested before setContentView adds content, otherwise
        // Android throws at this call.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activtiy_set);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        // Created before binding starts, so the presenter already exists when OnServiceConnected
        // calls it.
        presenter = new SettingMemoryPresenter(this);
        InitView();
        bindOnclik();
        doBund();
        try {
            isFh = getIntent().getBooleanExtra("FH", false);

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public void InitView() {
        back = findViewById(R.id.back);
        llReset = findViewById(R.id.ll_reset);
        llRing = findViewById(R.id.ll_ring);
        llRight = findViewById(R.id.ll_right_hand);
        llSave = findViewById(R.id.ll_save);
        llView = findViewById(R.id.ll_720p);
        tfFormat = findViewById(R.id.tf_format);

        swcSave = findViewById(R.id.swc_save);
        // Each switch is set from SaveData before bindOnclik attaches the listeners, so this
        // initial setChecked does not reach onCheckedChanged and rewrite the stored value.
        swcSave.setChecked(SaveData.getAutoSave());

        swcRight = findViewById(R.id.swc_right_hand);
        swcRight.setChecked(SaveData.getRightHand());

        swcView = findViewById(R.id.swc_720p);
        swcView.setChecked(SaveData.getView720p());

        swcRing = findViewById(R.id.swc_ring);
        swcRing.setChecked(SaveData.getRing());

        tv_appVersion = findViewById(R.id.tv_appVersion);
        tv_appVersion.setText("V" + getVersion());
        tv_tfInfo = findViewById(R.id.tv_tfInfo);
    }

    private String getVersion() {
        PackageManager m = this.getPackageManager();
        try {
            PackageInfo p = m.getPackageInfo(this.getPackageName(), 0);
            return p.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // Looking up the app's own package is not expected to fail, so a missing package is
            // treated as an impossible state and thrown rather than returned as an empty version.
            throw new AssertionError();
        }
    }

    public void bindOnclik() {
        back.setOnClickListener(this);
        llReset.setOnClickListener(this);
        llRing.setOnClickListener(this);
        llSave.setOnClickListener(this);
        llView.setOnClickListener(this);
        llRight.setOnClickListener(this);
        tfFormat.setOnClickListener(this);

        swcRing.setOnCheckedChangeListener(this);
        swcSave.setOnCheckedChangeListener(this);
        swcRight.setOnCheckedChangeListener(this);
        swcView.setOnCheckedChangeListener(this);
    }

    @Override
    public void OnServiceConnected() {
        // rtDeviceCmdUtils comes from BaseActivity and is handed to the presenter before
        // getSDSpace or formatSD can run.
        presenter.setRtDeviceCmdUtils(rtDeviceCmdUtils);
        if (isFh == false) {
            presenter.getSDSpace();
        } else {
            // With the FH flag set no query is sent; instead a not-found toast appears after 1000
            // ms, posted through the format row's view.
            tfFormat.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(getApplicationContext(), R.string.sd_find_faile, Toast.LENGTH_SHORT).show();
                }
            }, 1000);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back:
                finish();
                break;
            case R.id.ll_save:
                // performClick flips the switch's checked state, which reaches onCheckedChanged
                // and persists the new value, so tapping the row acts like tapping the switch.
                swcSave.performClick();
                break;
            case R.id.ll_reset:
                // Each trim value is set to half the span of its range, rounded; for example MAX
                // 32 and MIN 0 give 16, and a span of 31 gives 15.5, rounded to 16. Speed is reset
                // to 30.
                SaveData.setCsbhLR(Math.round((ControlUtil.FINE_TUNING_LEFT_RIGHT.MAX - ControlUtil.FINE_TUNING_LEFT_RIGHT.MIN) / 2f));
                SaveData.setCsbhUD(Math.round((ControlUtil.FINE_TUNING_BEFORE_AFTER.MAX - ControlUtil.FINE_TUNING_BEFORE_AFTER.MIN) / 2f));
                SaveData.setCsbhSP(Math.round((ControlUtil.FINE_TUNING_LEFT_RIGHT_TURN.MAX - ControlUtil.FINE_TUNING_LEFT_RIGHT_TURN.MIN) / 2f));
                SaveData.setSpeed(30);
                break;
            case R.id.ll_ring:
                swcRing.performClick();
                break;
            case R.id.ll_right_hand:
                swcRight.performClick();
                break;
            case R.id.ll_720p:
                swcView.performClick();
                break;
            case R.id.tf_format:
                // Without a card, as the space query reported, nothing is sent.
                if (!isHaveSDCard && isFh == false) break;
                // With the FH flag set, the check above lets execution through whether or not a
                // card was found, so this branch shows the format-failure toast instead of sending
                // a command.
                if (isFh == false) {
                    presenter.formatSD();
                } else {
                    Toast.makeText(this, R.string.format_fail, Toast.LENGTH_SHORT).show();
                }
            default:
                break;
        }
    }


    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        switch (buttonView.getId()) {
            case R.id.swc_save:
                SaveData.setAutoSave(isChecked);
                break;
            case R.id.swc_right_hand:
                SaveData.setRightHand(isChecked);
                break;
            case R.id.swc_ring:
                SaveData.setRing(isChecked);
                break;
            case R.id.swc_720p:
                SaveData.setView720p(isChecked);
                break;
            default:
                break;
        }

    }

    @Override
    public void getSDSpaceCallBack(int error, double space, double totalSpace) {
        Log.d("test", "space = " + space + "   totalSpace = " + totalSpace);
        isHaveSDCard = true;
        // 0x3 clears the card flag set just above and asks for a card; 0x10 shows the card-type
        // message but leaves the flag true, so formatting is still allowed.
        if (error == 0x3) {
            isHaveSDCard = false;
            Toast.makeText(this, R.string.please_input_sdcard, Toast.LENGTH_SHORT).show();
        } else if (error == 0x10) {
            Toast.makeText(this, R.string.sd_card_type_error, Toast.LENGTH_SHORT).show();
        } else {
            // space is treated as a percentage of totalSpace and capped at 100. With space 40 and
            // totalSpace 32 the text is "12.80 GB/32.00 GB"; with space 150 it becomes "32.00
            // GB/32.00 GB".
            if (space > 100) space = 100;
            tv_tfInfo.setText(String.format("%.2f", (float) space / 100f * totalSpace) + " GB" + "/" + String.format("%.2f", totalSpace) + " GB");

        }
    }

    @Override
    public Context getMyContext() {
        return this;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the presenter and then the service binding that doBund set up in onCreate.
        presenter.dettach();
        unBund();
    }
}
