/*
 * Runs a flight-control screen over a live video view. Buttons, two joysticks and three trim bars
 * set fields that an anonymous PlaneControlBean reads on each getSendByte call to build an 8-byte
 * frame, and ControlRun fetches that bean once the control-panel button starts it. Base-class
 * stream callbacks set mLoadDone, which gates snapshot, recording, 3D, roll, headless, fly-back
 * and stop. Modes that share mJoystickLRUD (path drawing, gravity sensor, voice) switch each other
 * off. Lifecycle methods close flight modes on pause and re-click selected toggles on resume, with
 * a false tag to mute the click sound.
 */
package com.jaldano.sdrone.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.example.yeelens.bean.PlaneControlBean;
import com.example.yeelens.control.ControlRun;
import com.example.yeelens.control.onControlBeanLinster;
import com.example.yeelens.network.BufferOut;
import com.example.yeelens.network.DeviceUtils;
import com.lib.dzlibrary.utils.FastClick;
import com.lib.dzlibrary.utils.MXToast;
import com.lib.dzlibrary.utils.ToggleClick;
import com.jaldano.sdrone.R;
import com.jaldano.sdrone.entity.Control;
import com.jaldano.sdrone.utils.CommandListener;
import com.jaldano.sdrone.utils.ControlUtil;
import com.jaldano.sdrone.utils.GSensor;
import com.jaldano.sdrone.utils.RecognizerUtil;
import com.jaldano.sdrone.utils.SaveData;
import com.jaldano.sdrone.utils.SoundPlayUtils;
import com.jaldano.sdrone.view.DrawPathView;
import com.jaldano.sdrone.view.JoystickControlView;
import com.jaldano.sdrone.view.SeekBarControlView;

import java.util.Arrays;

public class MainFHActivity extends FHVGAActivity implements
		View.OnClickListener, JoystickControlView.OnMoveChangeListener, CommandListener {
	/**
	 * 飞控数据
	 */
	PlaneControlBean mControlBean;

	private LinearLayout llTop;
	private ImageView ivFloatBack, ivFloatOpen, ivFloatGyro, ivFloatDown,
			ivFloatfly, ivFloatflyback;

	private LinearLayout llLeft, llRight, llSecondTab,ll3d;
	private RelativeLayout llrightSeekbar, rlControlPanel,llPlace;
	private RelativeLayout rl_sdl;
	private ImageView ivFloatTakepic, ivFloat3D, ivFloat3D1, ivFloat3D2;
	private ImageView ivFloatTakepic1;
	private ImageView ivFloatTakepic2;
	private ImageView ivFloatRecored, ivFloatRecored1, ivFloatRecored2;
	private ImageView ivFloatPlayer, ivFloatPlayer1, ivFloatPlayer2;
	private ImageView ivFloatSpeed;
	private ImageView ivFloatVoice, ivFloatIntell, ivFloatRotate, ivFloatPlace,
			ivFloatMore, ivFloatPath, ivFloatStop, ivFloatRev, ivFloatFix,
			ivFloatLight;
	private TextView tvRecognizer;
	private Chronometer ctRecoredTime, ctRecoredTime2;
	private JoystickControlView mJoystickLRUD, mJoystickSpeed;
	private SeekBarControlView csbhLR, csbhUD, csbhSP;
	private DrawPathView drawView;
	private LinearLayout layoutPath;

	private RecognizerUtil recognizerUtil;

	/**
	 * is360RollResetMode means a roll is armed. is360RollResetModeReseting is true only during the
	 * short burst in which the frame carries mX360/mY360 instead of the live stick.
	 */
	private boolean is360RollResetMode, is360RollResetModeReseting;
	private boolean isFlyBackResetModel;
	private long reconnectCount = 0;
	private boolean isRev, isAutoSave, isRightHand, isRing;
	/**
	 * speeds is the fraction of the stick half-range sent (0.3, 0.6 or 1). tempSpeeds keeps the
	 * previous value while an armed roll forces 1.
	 */
	private float speeds = 0.3f, tempSpeeds = 1f;
	/**
	 * Stick values sent during a roll burst. 128 is the centre that resetDefaultSpeed restores.
	 */
	private int mX360 = 128, mY360 = 128;
	private ControlRun controlRun;
	private boolean isPath;
	private boolean isResume;
	private boolean isStopSend;
	private int flyUp = 0;

	/* 在两秒内连按两次返回退出应用程序 */
	double exitTime;

	/**
	 * Gravity sensor that drives mJoystickLRUD by moving its knob, so frames read it exactly like
	 * a touch.
	 */
	private GSensor mGSensor = new GSensor() { // 重力感应代替的方向感应
		@Override
		public void onOrientation(int valueBeforeAndAfter, int valueLeftAndRight) {
			float kV = valueBeforeAndAfter;
			float kH = valueLeftAndRight;

			// A dead band of 118..138 on each axis snaps to exact centre. For example, a reading
			// of 135 becomes 127.5, which puts the knob at half width or height.
			if (valueBeforeAndAfter <= 128 + 10
					&& valueBeforeAndAfter >= 128 - 10) {
				kV = 127.5f;
			}
			if (valueLeftAndRight <= 128 + 10
					&& valueLeftAndRight >= 128 - 10) {
				kH = 127.5f;
			}
			// Maps 0..255 onto the view size. Y is inverted, so kV 255 gives y 0, the top edge; on
			// a 300 px wide view, kH 255 gives x 300.
			float x = mJoystickLRUD.getWidth() * kH / 255;
			float y = mJoystickLRUD.getHeight() - mJoystickLRUD.getHeight()
					* kV / 255;
			mJoystickLRUD.move(x, y);
		}

		@Override
		public void onAcceleration(float defX, float defY, float defZ) {
		}
	};
	/**
	 * Selected state of ivFloatOpen after the last click; true means ControlRun was started.
	 */
	private boolean isOn;

	/**
	 * Set by the stream callbacks below; snapshot, record, 3D, roll, headless, fly-back and stop
	 * all test it.
	 */
	private boolean mLoadDone;

	/**
	 * Receives stream events from the base class. lastFps and times live in the callback so
	 * repeated reports can be compared.
	 */
	private FHVGAActivity.OnChidCallBack callback = new FHVGAActivity.OnChidCallBack() {
		int lastFps;
		int times = 0;

		@Override
		public void onRecordStatusChange(final boolean status) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					// 等待录像按钮初始化完成
					while (ivFloatRecored == null) {
						try {
							Thread.sleep(100);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
					ivFloatRecored.post(new Runnable() {
						@Override
						public void run() {
							if (status) {
								ctRecoredTime.setVisibility(View.VISIBLE);
								ivFloatRecored.setImageResource(R.mipmap.page_videoen);
								ctRecoredTime.setBase(SystemClock.elapsedRealtime());
								ctRecoredTime.start();
								Log.d("record", "出图: ");
							} else {
								ivFloatRecored.setImageResource(R.mipmap.page_tele);
								ctRecoredTime.setVisibility(View.INVISIBLE);
								ctRecoredTime.stop();
								ctRecoredTime.setBase(SystemClock.elapsedRealtime());
							}
							// The loading overlay is hidden one second after the record state
							// changes.
							ivFloatRecored.postDelayed(new Runnable() {
								@Override
								public void run() {
									showLoadView(false, "");
									Log.d("showTime", "run: ");
								}
							}, 1000);
						}
					});
				}
			}).start();
		}

		@Override
		public void onNoSdcard() {
		}

		@Override
		public void onLoadDone() {
			setNoVideoBackground(false);
			showLoadView(false, "");
			mLoadDone = true;
		}

		@Override
		public void onLoading(String message) {
			setNoVideoBackground(true);
			showLoadView(true, "");
			mLoadDone = false;
		}

		@Override
		public void onWifiScanning() {
		}

		@Override
		public void onMessageCallback(long gl_bitrate, int gl_volume, int gl_fps, int gl_resolution) {
			if (lastFps != gl_fps) {
				if (gl_fps > 0) {
					if (!mLoadDone) {
						times = 0;
						showLoadView(false, "");
						Log.d("showTime", "onMessageCallback: ");
						setNoVideoBackground(false);
					}
					mLoadDone = true;
				} else {
					mLoadDone = false;
				}
			}
			lastFps = gl_fps;
		}
	};

	@Override
	public void onResume() {
		super.onResume();
		isAutoSave = SaveData.getAutoSave();
		isRightHand = SaveData.getRightHand();
		isRing = SaveData.getRing();
		isRev = SaveData.getRev();
		isStopSend = false;
		if (ivFloatGyro.isSelected()) {
			ivFloatGyro.setTag(false);
			ivFloatGyro.performClick();
		}
		if (ivFloatPlace.isSelected()) {
			ivFloatPlace.setTag(false);
			ivFloatPlace.performClick();
		}
		if (ivFloatOpen.isSelected()) {
			ivFloatOpen.setTag(false);
			ivFloatOpen.performClick();
		}
		if (ivFloatMore.isSelected()) {
			ivFloatMore.setTag(false);
			ivFloatMore.performClick();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		isStopSend = true;
		if (mGSensor.isOpen()) {
			mGSensor.onPause();
		}
		cmdCloseFlyBack();
		cmdCloseflyDown();
		cmdClose360Roll();
		cmdCloseNoHead();
	}
	@Override
	protected void onStop() {
		if(isSaveVideo) {
		ctRecoredTime.setVisibility(View.GONE);
		ctRecoredTime.stop();
		ctRecoredTime.setBase(SystemClock.elapsedRealtime());
		ctRecoredTime2.setVisibility(View.GONE);
		ctRecoredTime2.stop();
		ctRecoredTime2.setBase(SystemClock.elapsedRealtime());
		Toast.makeText(this, R.string.record_success,Toast.LENGTH_SHORT).show();
		ivFloatRecored.setImageResource(R.mipmap.page_tele);
		ivFloatRecored1.setImageResource(R.mipmap.page_tele);
		ivFloatRecored2.setImageResource(R.mipmap.page_tele);
		}
		super.onStop();
		controlRun.stop();
	}
	/**
	 * Raises both stop flags, drops the stream callback, and releases the sensor and the
	 * recognizer.
	 */
	public void onDestroy() {
		super.onDestroy();
		isStopSend = true;
		isStopThread = true;
		if (callback != null) {
			callback = null;
		}
		mGSensor.onDestory();
		if (recognizerUtil != null) {
			recognizerUtil.exitRecognize();
		}
		System.gc();
	}

	/**
	 * SET_REV stores the boolean under key "rev" and persists it; CLOSE_FLY_BACK ends fly-back.
	 * Returning false lets the Handler's own handleMessage run as well.
	 */
	private   Handler handler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
			case SET_REV:
				isRev = msg.getData().getBoolean("rev");
				SaveData.setRev(isRev);
				break;
			case CLOSE_FLY_BACK:
				cmdCloseFlyBack();
				break;
			}
			return false;
		}
	});

	@Override
	public void snapSucc() {
		Toast.makeText(MainFHActivity.this, R.string.take_picture_success, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Message codes used by handler.
	 */
	private static final int SET_REV = 0;
	private boolean isStopThread;
	private static final int CLOSE_FLY_BACK = 1;

	@Override
	public void onCreateChild(Bundle savedInstanceState) {
		addParentView(R.layout.activity_main);
		isAutoSave = SaveData.getAutoSave();
		isRightHand = SaveData.getRightHand();
		isRing = SaveData.getRing();
		ControlUtil.CONTROL_FLAG = 0;
		initView();
		initEvent();
		initData();
		UIFix();
	}
	@Override
	public void onCreateBefore(Bundle savedInstanceState) {
		FHVGAActivity.callback = callback;
	}


	/**
	 * setLight(true) matches ivFloatLight being preselected in initView. sendCommand only builds
	 * the bean and ControlRun; sending starts from the ivFloatOpen click.
	 */
	private void initData() {
		SoundPlayUtils.init(this);
		mGSensor.initSensor(this);
		setSpeedImage(SaveData.getSpeed());
		ControlUtil.setLight(true);
		sendCommand();
	}

	@Override
	protected void onStart() {
		if (ivFloat3D.isSelected()) {
			ivFloat3D.setTag(false);
			ivFloat3D.performClick();
		}
		super.onStart();
		setSpeedImage(30);
	}
	/**
	 * Positions are set inside post() because getX, getWidth and getHeight are only valid after
	 * layout.
	 */
	private void UIFix() {
		ctRecoredTime.setFormat("REC %s");
		ivFloatRecored.post(new Runnable() {
			@Override
			public void run() {
				ctRecoredTime2.setX(ivFloatTakepic2.getX() + 10);
			}
		});
		llrightSeekbar.post(new Runnable() {

			@Override
			public void run() {
				// The trim bar is rotated to vertical. Left-handed, with width 1920 and bar height
				// 100, x is (1920 - 50) * 0.85 = 1589. Right-handed, with bar width 600, it is
				// shifted by -(600 - (int)(1870 * 0.15 + 50)) = -270, and the two stick containers
				// swap x positions.
				llrightSeekbar.setRotation(-90);
				int widthPixels = getResources().getDisplayMetrics().widthPixels;
				if (isRightHand) {
					int crosswidth = llrightSeekbar.getWidth() - (int) ((widthPixels
							- llrightSeekbar.getHeight() / 2) * 0.15f + llrightSeekbar.getHeight() / 2);
					llrightSeekbar.setX(-crosswidth);

					float tempX = llLeft.getX();
					llLeft.setX(llRight.getX());
					llRight.setX(tempX);
				} else {
					llrightSeekbar.setX((int) ((widthPixels - llrightSeekbar.getHeight() / 2) *  0.85));
				}
			}
		});
	}

	/**
	 * Binds every view field. ivFloatLight starts selected to match the light command sent in
	 * initData.
	 */
	public void initView() {
		tvRecognizer = findViewById(R.id.RecognizeText);
		ivFloatBack = findViewById(R.id.ivFloatBack);
		ivFloatVoice = findViewById(R.id.ivFloatVoice);
		ivFloat3D = findViewById(R.id.ivFloat3D);
		ivFloat3D1 = findViewById(R.id.ivFloat3D1);
		ivFloat3D2 = findViewById(R.id.ivFloat3D2);
		rlControlPanel = findViewById(R.id.rlControlPanel);

		ivFloatTakepic = findViewById(R.id.ivFloatTakepic);
		ivFloatRecored = findViewById(R.id.ivFloatRecored);
		ivFloatPlayer = findViewById(R.id.ivFloatPlayer);

		ivFloatTakepic1 = findViewById(R.id.ivFloatTakepic1);
		ivFloatTakepic2 = findViewById(R.id.ivFloatTakepic2);
		ivFloatRecored1 = findViewById(R.id.ivFloatRecored1);
		ivFloatRecored2 = findViewById(R.id.ivFloatRecored2);
		ivFloatPlayer1 = findViewById(R.id.ivFloatPlayer1);
		ivFloatPlayer2 = findViewById(R.id.ivFloatPlayer2);

		ivFloatSpeed = findViewById(R.id.ivFloatSpeed);
		ivFloatIntell = findViewById(R.id.ivFloatIntell);
		ivFloatRotate = findViewById(R.id.ivFloatRotate);
		ivFloatOpen = findViewById(R.id.ivFloatOpen);
		ivFloatPlace = findViewById(R.id.ivFloatPlace);
		layoutPath = findViewById(R.id.layout_path);
		ivFloatMore = findViewById(R.id.ivFloatMore);
		ivFloatPath = findViewById(R.id.ivFloatPath);
		ivFloatRev = findViewById(R.id.ivFloatRev);
		ivFloatFix = findViewById(R.id.ivFloatFix);
		llPlace = findViewById(R.id.ll_place);

		llSecondTab = findViewById(R.id.second_top);
		mJoystickSpeed = findViewById(R.id.iv_control_speed_and_turning);
		mJoystickSpeed.setDirection(false);
		mJoystickSpeed.setDefaultPosition(2);
		mJoystickLRUD = findViewById(R.id.iv_control_four_directions);
		csbhLR = findViewById(R.id.csbh2);
		csbhSP = findViewById(R.id.csbh1);

		drawView = findViewById(R.id.draw);
		llrightSeekbar = findViewById(R.id.llrightSeekbar);
		ctRecoredTime = findViewById(R.id.tvRecoredTime);
		ctRecoredTime2 = findViewById(R.id.tvRecoredTime2);
		csbhUD = findViewById(R.id.csbh3);

		ivFloatStop = findViewById(R.id.ivFloatStop);
		ivFloatfly = findViewById(R.id.ivFloatfly);
		ivFloatDown = findViewById(R.id.ivFloatdown);
		ivFloatflyback = findViewById(R.id.ivFloatflyback);
		ivFloatGyro = findViewById(R.id.ivFloatGyro);
		ivFloatLight = findViewById(R.id.ivFloatLight);
		ivFloatLight.setSelected(true);
		llTop = findViewById(R.id.top);
		ll3d = findViewById(R.id.ll_3d);
		llLeft = findViewById(R.id.ll_leftStick);
		llRight = findViewById(R.id.ll_rightStick);
		rl_sdl = findViewById(R.id.rl_sdl);

	}

	/**
	 * Registers this activity for clicks and builds the trim bars. Voice, the two sticks and the
	 * recognizer get their own listeners.
	 */
	public void initEvent() {
		ivFloatOpen.setOnClickListener(this);
		ivFloatBack.setOnClickListener(this);
		ivFloatTakepic.setOnClickListener(this);
		ivFloatTakepic1.setOnClickListener(this);
		ivFloatTakepic2.setOnClickListener(this);
		ivFloat3D.setOnClickListener(this);
		ivFloat3D1.setOnClickListener(this);
		ivFloat3D2.setOnClickListener(this);
		ivFloatRecored.setOnClickListener(this);
		ivFloatRecored1.setOnClickListener(this);
		ivFloatRecored2.setOnClickListener(this);
		ivFloatSpeed.setOnClickListener(this);
		ivFloatPlayer.setOnClickListener(this);
		ivFloatPlayer1.setOnClickListener(this);
		ivFloatPlayer2.setOnClickListener(this);
		ivFloatIntell.setOnClickListener(this);
		ivFloatfly.setOnClickListener(this);
		ivFloatDown.setOnClickListener(this);
		ivFloatflyback.setOnClickListener(this);
		ivFloatPlace.setOnClickListener(this);
		ivFloatMore.setOnClickListener(this);
		ivFloatPath.setOnClickListener(this);
		ivFloatRev.setOnClickListener(this);
		ivFloatFix.setOnClickListener(this);
		ivFloatLight.setOnClickListener(this);
		llrightSeekbar.setOnClickListener(this);
		csbhLR.setOnClickListener(this);
		csbhUD.setOnClickListener(this);
		ivFloatGyro.setOnClickListener(this);
		ivFloatRotate.setOnClickListener(this);
		ivFloatStop.setOnClickListener(this);
		bindControlView();

		// Voice control takes over mJoystickLRUD, so an active path mode or gravity sensor is
		// switched off first. The tag returned by toggleViewTag then picks start or stop.
		ivFloatVoice.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (ivFloatPath.getTag() != null
						&& (Boolean) ivFloatPath.getTag()) {
					ivFloatPath.performClick();
				}
				if (mGSensor.isOpen()) {
					ivFloatGyro.performClick();
				}

				playVoice(null);
				System.out.println("ivFloatVoice TTAAGG="
						+ ivFloatVoice.getTag());
				System.out.println("ivFloatPath TTAAGG="
						+ ivFloatPath.getTag());
				System.out.println("ivFloatGyro TTAAGG="
						+ mGSensor.isOpen());
				boolean b = ToggleClick.toggleViewTag(v);
				if (b) {
					toVoiceListenerStart();
				} else {
					toVoiceListenerStop();
				}
			}
		});
		mJoystickLRUD.setOnMoveChangeListener(this);
		// Any movement of mJoystickSpeed cancels fly-back.
		mJoystickSpeed.setOnMoveChangeListener(new JoystickControlView.OnMoveChangeListener() {
			@Override
			public void onMoveChange(float positionX, float positionY) {
				if (isFlyBackResetModel) {
					cmdCloseFlyBack();
				}
			}
		});
		createRecognizer();
	}

	/**
	 * 降落停止
	 */
	private void cmdCloseflyDown() {
		// Clears the landing button's state and tag and sends ControlUtil.setFlyDown.
		ivFloatfly.setSelected(false);
		ivFloatfly.setTag(false);
		ControlUtil.setFlyDown();
	}

	/**
	 * 关闭360翻滚 ivFloatRotate
	 */
	private void cmdClose360Roll() {
		// Only an armed roll took the stick range, so only then is speeds given back.
		if (is360RollResetMode) {
			speeds = tempSpeeds;
		}
		ivFloatRotate.setImageResource(R.mipmap.page_rotate);
		ivFloatRotate.setTag(false);
		is360RollResetMode = false;
		is360RollResetModeReseting = false;
		ControlUtil.setFly360Roll(false);
	}

	/**
	 * Turns headless mode off in ControlUtil and deselects its button.
	 */
	private void cmdCloseNoHead() {
		ControlUtil.setFlyNoHead(false);
		ivFloatIntell.setSelected(false);
	}

	/**
	 * 关闭一键返航
	 */
	private void cmdCloseFlyBack() {
		// Clears the button, the tag that toggleViewTag flips on the next fly-back click, and the
		// flag checked by onMoveChange and the throttle listener.
		ivFloatflyback.setSelected(false);
		isFlyBackResetModel = false;
		ControlUtil.setFlyBack(false);
		ivFloatflyback.setTag(false);
	}

	/**
	 * 按钮变暗并禁用一秒
	 * @param view
	 */
	private void setColorFilter(final ImageView view) {
		// Dims the button and blocks clicks on it; after 1000 ms a runnable on the view's queue
		// restores it.
		view.setAlpha(0.5f);
		view.setEnabled(false);
		view.setClickable(false);
		view.postDelayed(new Runnable() {
			@Override
			public void run() {
				view.setAlpha(1f);
				view.setEnabled(true);
				view.setClickable(true);
			}
		}, 1000);
	}

	private void setPressedWaitEnable() {

	}

	@Override
	public void onClick(View v) {
		// object holds a button's tag before it is cleared. playVoice(Object) plays only when it
		// is null, so programmatic clicks that set the tag to false stay silent.
		Object object = null;
		Log.d("test", "-----------onClick-------");
		switch (v.getId()) {
		case R.id.ivFloatTakepic1:
		case R.id.ivFloatTakepic2:
		case R.id.ivFloatTakepic:
			if (!mLoadDone) {
				MXToast.tip(R.string.connect_not_ready);
				break;
			}
			// The file name is the current time to the second; the image goes to the
			// phone_snapshot folder.
			String name = DateFormat.format("yyyy-MM-dd-HH-mm-ss",
					System.currentTimeMillis()).toString();
			DeviceUtils.saveImg("RuntopUFO/phone_snapshot", name);
			Log.d("test", "---------btnTakePic.performClick-------");
			if (isRing) {
				SoundPlayUtils.play(2);
			}
			break;
		case R.id.ivFloatRecored1:
		case R.id.ivFloatRecored2:
		case R.id.ivFloatRecored:
			// 防止一键双击
			if (!FastClick.isFastClick(1000)) {
				object = ivFloatRecored.getTag();
				playVoice(object);
				ivFloatRecored.setTag(null);
				if (mLoadDone) {
					if (isSaveVideo) {
						ctRecoredTime.setVisibility(View.INVISIBLE);
						ctRecoredTime.stop();
						ctRecoredTime.setBase(SystemClock.elapsedRealtime());
						ctRecoredTime2.setVisibility(View.INVISIBLE);
						ctRecoredTime2.stop();
						ctRecoredTime2.setBase(SystemClock.elapsedRealtime());
						ivFloatRecored.setImageResource(R.mipmap.page_tele);
						ivFloatRecored1.setImageResource(R.mipmap.page_tele);
						ivFloatRecored2.setImageResource(R.mipmap.page_tele);
						DeviceUtils.stopSaveMp4Video();
					} else {
						ctRecoredTime.setVisibility(View.VISIBLE);
						ctRecoredTime.setBase(SystemClock.elapsedRealtime());
						ctRecoredTime.setFormat(getResources().
								getString(R.string.recordformat));
						ctRecoredTime.start();
						ivFloatRecored.setImageResource(R.mipmap.page_videoen);
						ivFloatRecored1.setImageResource(R.mipmap.page_videoen);
						ivFloatRecored2.setImageResource(R.mipmap.page_videoen);
						ctRecoredTime2.setBase(SystemClock.elapsedRealtime());
						ctRecoredTime2.setFormat(getResources().
								getString(R.string.recordformat));
						ctRecoredTime2.start();
						ctRecoredTime2.setText("REC 00:00:00");
						// The second chronometer is shown only while 3D mode is on.
						if (is3Dmode) {
							ctRecoredTime2.setVisibility(View.VISIBLE);
						} else {
							ctRecoredTime2.setVisibility(View.INVISIBLE);
						}
						String mp4FileName = DateFormat.format(
								"yyyy-MM-dd-HH-mm-ss",
								System.currentTimeMillis()).toString();
						DeviceUtils.startSaveMp4Video("RuntopUFO/phone_record", mp4FileName);
					}
					isSaveVideo = !isSaveVideo;
				}
			}
			break;
		case R.id.ivFloatPlayer1:
		case R.id.ivFloatPlayer2:
		case R.id.ivFloatPlayer:
			object = ivFloatPlayer.getTag();
			playVoice(object);
			ivFloatPlayer.setTag(null);
			// Ignored while either joystick is being touched; isResume records that the file
			// browser was opened.
			if (!mJoystickSpeed.isTouch && !mJoystickLRUD.isTouch) {
				startActivity(new Intent(this, FileFromPickActivity.class));
				isResume = true;
				Log.d("test", "-----------ivFloatPlayer2-------");
			}
			break;
		case R.id.ivFloat3D1:
		case R.id.ivFloat3D2:
		case R.id.ivFloat3D:
			Log.d("test", "-----------ivFloat3D2-------");
			object = ivFloat3D.getTag();
			playVoice(object);
			ivFloat3D.setTag(null);
			// All three 3D buttons flip together, and the top bars and the More button toggle
			// visibility. The control panel comes back only when controls are open and 3D is now
			// off.
			if (!mJoystickSpeed.isTouch && !mJoystickLRUD.isTouch) {
				ivFloat3D.setSelected(!ivFloat3D.isSelected());
				ivFloat3D1.setSelected(!ivFloat3D1.isSelected());
				ivFloat3D2.setSelected(!ivFloat3D2.isSelected());

				ToggleClick.toggleViewVisibility(ll3d);
				ToggleClick.toggleViewVisibility(llTop);
				ToggleClick.toggleViewVisibility(llSecondTab);
				ToggleClick.toggleViewVisibility(ivFloatMore);
				// rlControlPanel
				if (ivFloatOpen.isSelected() && !ivFloat3D.isSelected()) {
					rlControlPanel.setVisibility(View.VISIBLE);
					layoutPath.setVisibility(View.VISIBLE);
					if (ivFloatPlace.isSelected()) {
						llPlace.setVisibility(View.VISIBLE);
					}
				} else {
					rlControlPanel.setVisibility(View.INVISIBLE);
					llPlace.setVisibility(View.INVISIBLE);
					ivFloatVoice.setVisibility(View.INVISIBLE);
					layoutPath.setVisibility(View.INVISIBLE);
					if (!ivFloat3D.isSelected()) {
						ivFloatMore.setVisibility(View.VISIBLE);
					} else {
						ivFloatMore.setVisibility(View.INVISIBLE);
					}
				}
				// With a live stream the device gets the new 3D state; without one, the fake_3d
				// view stands in for it.
				if (mLoadDone) {
					is3Dmode = !is3Dmode;
					DeviceUtils.set3Dmode(is3Dmode);
					if (is3Dmode && isSaveVideo) {
						ctRecoredTime2.setVisibility(View.VISIBLE);

					} else {
						ctRecoredTime2.setVisibility(View.INVISIBLE);
					}
				} else {
					if (ivFloat3D.isSelected()) {
						findViewById(R.id.fake_3d).setVisibility(View.VISIBLE);
					} else {
						findViewById(R.id.fake_3d).setVisibility(View.GONE);
					}
				}
			}
			break;

		case R.id.ivFloatBack:
			object = ivFloatBack.getTag();
			playVoice(object);
			ivFloatBack.setTag(null);
			finish();
			Log.d("test", "-----------ivFloatBack-------");
			break;

		case R.id.ivFloatSpeed:
			Log.d("test", "-----------ivFloatSpeed-------");
			object = ivFloatSpeed.getTag();
			playVoice(object);
			ivFloatSpeed.setTag(null);
			// The speed step is kept in ctRecoredTime's tag and cycles 30→60→100→30, with null
			// counted as 30. So the first press sets 60, and setSpeedImage makes speeds 0.6.
			switch (ctRecoredTime.getTag() == null ? 30 : (Integer) ctRecoredTime.getTag()) {
			case 30:
				ctRecoredTime.setTag(60);
				break;
			case 60:
				ctRecoredTime.setTag(100);
				break;
			case 100:
				ctRecoredTime.setTag(30);
				break;
			}
			Integer mSpeed = (Integer) ctRecoredTime.getTag();
			setSpeedImage(mSpeed);
			break;
		case R.id.ivFloatPlace:
			Log.d("test", "-----------ivFloatPlace-------");
			object = ivFloatPlace.getTag();
			playVoice(object);
			ivFloatPlace.setTag(null);
			
			// Turning this mode off ends fly-back, and each press flips whether mJoystickSpeed may
			// reset. llPlace shows only when controls are open too.
			ivFloatPlace.setSelected(!ivFloatPlace.isSelected());
			if (!ivFloatPlace.isSelected()) {
				cmdCloseFlyBack();
			}
			mJoystickSpeed.setCanReset(!mJoystickSpeed.isCanReset());
			if (ivFloatOpen .isSelected() && ivFloatPlace.isSelected()) {
				llPlace.setVisibility(View.VISIBLE);
			} else {
				llPlace.setVisibility(View.INVISIBLE);
				ivFloatVoice.setVisibility(View.INVISIBLE);
			}
			break;
		case R.id.ivFloatGyro:
			Log.d("test", "-----------ivFloatGyro-------");

			playVoice(object);

			// The gravity sensor shares mJoystickLRUD with voice and path, so both are switched
			// off first. The direction follows mGSensor.isOpen rather than the button, and touch
			// on the stick is disabled while the sensor drives it.
			if (ivFloatVoice.getTag() != null
					&& (Boolean) ivFloatVoice.getTag()) {
				ivFloatVoice.performClick();
			}
			if (ivFloatPath.getTag() != null
					&& (Boolean) ivFloatPath.getTag()) {
				ivFloatPath.performClick();
			}
			System.out.println("ivFloatVoice TTAAGG="
					+ ivFloatVoice.getTag());
			System.out.println("ivFloatPath TTAAGG="
					+ ivFloatPath.getTag());
			System.out.println("ivFloatGyro TTAAGG="
					+ mGSensor.isOpen());
			if (!mJoystickSpeed.isTouch && !mJoystickLRUD.isTouch) {
				if (!mGSensor.isOpen()) {
					mJoystickLRUD.setCanTouch(false);
					mGSensor.onResume();
				} else {
					mJoystickLRUD.setCanTouch(true);
					mJoystickLRUD.reset();
					mGSensor.onPause();
				}
				ivFloatGyro.setSelected(mGSensor.isOpen());
				ivFloatGyro.setTag(true);
			}
			break;
		case R.id.ivFloatOpen:
			Log.d("test", "-----------ivFloatOpen-------");
			object = ivFloatOpen.getTag();
			playVoice(object);
			ivFloatOpen.setTag(null);
			// isOn is the inverse of the previous selected state. Opening starts ControlRun;
			// closing stops it only if it is sending, hides the place layer and clears the drawn
			// path.
			ToggleClick.toggleViewVisibility(rlControlPanel);
			if (rlControlPanel.getVisibility() == View.VISIBLE) {
				layoutPath.setVisibility(View.VISIBLE);
			} else {
				layoutPath.setVisibility(View.INVISIBLE);
			}
			isOn = !ivFloatOpen.isSelected();
			if(isOn){
				controlRun.start();
				Log.d("test", "controlRun  start");
			}else{
				if (controlRun.isSendControl()) {
					controlRun.stop();
					Log.d("test", "controlRun  stop");
				}
			}
			if (isOn && ivFloatPlace.isSelected()) {
				llPlace.setVisibility(View.VISIBLE);
			} else {
				llPlace.setVisibility(View.INVISIBLE);
				// 下次绘图不继承前一次的轨迹
				drawView.clear();
			}
			ivFloatOpen.setSelected(isOn);
			break;

		// ROTATE
		case R.id.ivFloatRotate: // 360翻滚
			Log.d("test", "-----------ivFloatRotate-------");
			playVoice(null);
			if (!mLoadDone) {
				MXToast.tip(R.string.connect_not_ready);
				break;
			}
			if (isFlyBackResetModel || isPath) {
				break;
			}
			// speeds is saved when arming, because the roll forces full stick range (1f) and
			// disarming restores it. The roll is refused during fly-back or path mode.
			boolean isOpen = ToggleClick.toggleViewTag(v);
			is360RollResetMode = isOpen;
			if (isOpen) {
				tempSpeeds = speeds;
				speeds = 1f;
				ivFloatRotate.setImageResource(R.mipmap.btn360en);
			} else {
				ControlUtil.setFly360Roll(false);
				speeds = tempSpeeds;
				ivFloatRotate.setImageResource(R.mipmap.page_rotate);
			}
			setPressedWaitEnable();
			break;
		// Path mode hides the direction stick, the trim bar and ll_LR, and shows drawView. isPath
		// is the inverse of the value returned for the stick, and ivFloatPath's tag stores it so
		// the voice and gyro clicks can detect path mode.
		case R.id.ivFloatPath: // 点击轨迹
			Log.d("test", "-----------ivFloatPath-------");
			playVoice(object);

			if (ivFloatVoice.getTag() != null
					&& (Boolean) ivFloatVoice.getTag()) {
				ivFloatVoice.performClick();
			}
			if (mGSensor.isOpen()) {
				ivFloatGyro.performClick();
			}
			System.out.println("ivFloatVoice TTAAGG="
					+ ivFloatVoice.getTag());
			System.out.println("ivFloatPath TTAAGG="
					+ ivFloatPath.getTag());
			System.out.println("ivFloatGyro TTAAGG="
					+ mGSensor.isOpen());
			boolean pathDismiss = ToggleClick.toggleViewVisibility(mJoystickLRUD);
			ToggleClick.toggleViewVisibility(llrightSeekbar);
			ToggleClick.toggleViewVisibility(findViewById(R.id.ll_LR));
			isPath = !pathDismiss;
			ToggleClick.toggleViewVisibility(drawView);
			if (!isPath) {
				drawView.clear();
			}
			ivFloatPath.setTag(isPath);
			ivFloatPath.setImageResource(pathDismiss ? R.mipmap.page_path
					: R.mipmap.page_pathen);
			break;
		case R.id.ivFloatMore: // 更多里的圆环中心图标
			Log.d("test", "-----------ivFloatMore-------");
			object = ivFloatMore.getTag();
			playVoice(object);
			ivFloatMore.setTag(null);
			// Shows or hides the second toolbar and mirrors that in the selected state.
			ToggleClick.toggleViewVisibility(llSecondTab);
			ivFloatMore.setSelected(!ivFloatMore.isSelected());
			break;
		case R.id.ivFloatLight:
			Log.d("test", "-----------ivFloatLight-------");
			object = ivFloatLight.getTag();
			playVoice(object);
			ivFloatLight.setTag(null);
			// Flips the light state and sends it through ControlUtil.setLight.
			boolean on = !ivFloatLight.isSelected();
			ivFloatLight.setSelected(on);
			ControlUtil.setLight(on);
			break;
		case R.id.ivFloatRev:
			Log.d("test", "-----------ivFloatRev-------");
			object = ivFloatRev.getTag();
			playVoice(object);
			ivFloatRev.setTag(null);
			ivFloatRev.setSelected(true);
			// mRevState alternates 0 and 1 on each press and is sent at once; the button stays
			// highlighted for one second.
			mRevState = (byte) (mRevState == 0 ? 1 : 0);
			DeviceUtils.sendRev(mRevState);
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					ivFloatRev.setSelected(false);
				}
			}, 1000);
			break;
		case R.id.ivFloatIntell:
			Log.d("test", "-----------ivFloatIntell-------");
			object = ivFloatIntell.getTag();
			playVoice(object);
			ivFloatIntell.setTag(null);
			if (!mLoadDone) {
				MXToast.tip(R.string.connect_not_ready);
				break;
			}
			// Headless mode needs a loaded stream; the new selected state is sent to ControlUtil.
			boolean nohead = !ivFloatIntell.isSelected();
			ivFloatIntell.setSelected(nohead);
			ControlUtil.setFlyNoHead(nohead);
			break;
		case R.id.ivFloatFix:
			Log.d("test", "-----------ivFloatFix-------");
			object = ivFloatFix.getTag();
			playVoice(object);
			ivFloatFix.setTag(null);
			// Calibration is sent only when neither stick is touched.
			if (!mJoystickSpeed.isTouch && !mJoystickLRUD.isTouch) {
				ControlUtil.setFlyCalibration();
			}
			break;

		case R.id.ivFloatflyback: // 一键返航
			Log.d("test", "-----------ivFloatflyback-------");
			playVoice(null);
			// Fly-back is refused without a stream, while a roll is armed, in path mode, or when
			// mJoystickSpeed's Y on a 0..100 scale is 40 or less. A throttle at 30, for example,
			// makes the click do nothing.
			if (!mLoadDone || is360RollResetMode || isPath
					|| mJoystickSpeed.getYValue(0, 100) <= 40) {
				break;
			}
			boolean isBackOpen = ToggleClick.toggleViewTag(v);
			if (isBackOpen) {
				ControlUtil.setFlyBack(true);
				ivFloatflyback.setSelected(true);
				isFlyBackResetModel = true;
			} else {
				ControlUtil.setFlyBack(false);
				ivFloatflyback.setSelected(false);
				isFlyBackResetModel = false;
			}
			break;
		case R.id.ivFloatStop: // 急停
			Log.d("test", "-----------ivFloatStop-------");
			object = ivFloatStop.getTag();
			playVoice(object);
			ivFloatStop.setTag(null);
			// Emergency stop first clears headless, roll, landing and fly-back state, then sends
			// the stop command.
			if (mLoadDone) {
				cmdCloseNoHead();
				cmdClose360Roll();
				cmdCloseflyDown();
				cmdCloseFlyBack();
				ControlUtil.setFlyStop();
			}
			break;
		case R.id.ivFloatfly: // 上升摇杆图标
			Log.d("test", "-----------ivFloatfly-------");
			playVoice(null);
			// Sends the rise command and sets flyUp to 1.
			ToggleClick.toggleViewTag(v);
			ControlUtil.setFlyUp();
			flyUp = 1;
			break;
		case R.id.ivFloatdown: // 降落摇杆图标
			Log.d("test", "-----------ivFloatdown-------");
			playVoice(null);
			// Landing ends fly-back before sending the land command.
			ToggleClick.toggleViewTag(v);
			cmdCloseFlyBack();
			ControlUtil.setFlyDown();
			break;
		default:
			break;
		}
	}
	/**
	 * 通过左摇杆移动方向：左-> 0 右-> 1 上-> 2 下-> 3
	 */
	public void flyTo(int direction, String message) {
		// The knob is centred and then pushed one sixth of the width from an edge. With width 300
		// the offset is 50, so left is x 50 and right is x 250; up and down use the width on the Y
		// axis too. The stick re-centres after 700 ms.
		mJoystickLRUD.move(mJoystickLRUD.getCenterX(),
				mJoystickLRUD.getCenterY());
		int width = mJoystickLRUD.getWidth() / 6;
		switch (direction) {
		case 0:// 左
			mJoystickLRUD.moveX(width);
			break;
		case 1:// 右
			mJoystickLRUD.moveX(mJoystickLRUD.getWidth() - width);
			break;
		case 2:// 上
			mJoystickLRUD.moveY(width);
			break;
		case 3:// 下
			mJoystickLRUD.moveY(mJoystickLRUD.getWidth() - width);
			break;
		default:
			break;
		}
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				mJoystickLRUD.reset();
			}
		}, 700);
	}

	/**
	 * Clicks the rise button and highlights it for 700 ms; the direction stick is also re-centred
	 * after that.
	 */
	public void flyUp(String message) {
		ivFloatfly.performClick();
		ivFloatfly.setSelected(true);
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				mJoystickLRUD.reset();
				ivFloatfly.setSelected(false);
			}
		}, 700);
	}

	/**
	 * Same as flyUp for the landing button.
	 */
	public void flyDown(String message) {
		ivFloatDown.performClick();
		ivFloatDown.setSelected(true);
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				mJoystickLRUD.reset();
				ivFloatDown.setSelected(false);
			}
		}, 700);
	}

	private void toVoiceListenerStop() {
		// Hides the recognizer text, gives touch back to the direction stick, re-centres it and
		// stops recognition.
		ivFloatVoice.setSelected(false);
		tvRecognizer.setVisibility(ivFloatVoice.isSelected() ? View.VISIBLE
				: View.GONE);
		mJoystickLRUD.setCanTouch(!ivFloatVoice.isSelected());
		mJoystickLRUD.reset();
		recognizerUtil.stopRecognize();
	}

	private void toVoiceListenerStart() {
		// While listening, touch on the direction stick is disabled and the stick is centred. The
		// tip text is cleared after 5 s.
		ivFloatVoice.setSelected(true);
		tvRecognizer.setVisibility(ivFloatVoice.isSelected() ? View.VISIBLE
				: View.GONE);
		tvRecognizer.setText(R.string.ic_voice_tips);
		mJoystickLRUD.setCanTouch(!ivFloatVoice.isSelected());
		mJoystickLRUD.reset();
		recognizerUtil.startRecognize();
		tvRecognizer.postDelayed(new Runnable() {
			@Override
			public void run() {
				tvRecognizer.setText("");
			}
		}, 5000);
	}

	@Override
	public void onMessage(String message) {
	}


	@Override
	public void onMoveChange(float positionX, float positionY) {
		int xValue = mJoystickLRUD.getXValue(0, 255);
		int yValue = mJoystickLRUD.getYValue(0, 255);
		double maxMove = 255 * 0.75; // 这里相当于就留出1/4的空余来
		double minMove = 255 * 0.25; // 这里相当于就留出1/4的空余来
		if ((xValue >= maxMove || yValue >= maxMove || xValue <= minMove
				|| yValue <= minMove)
				&& is360RollResetMode && !is360RollResetModeReseting) { // 摇杆偏离进入外侧1/4区域时触发360翻滚事件
			is360RollResetModeReseting = true;
			xValue = maxFilter(xValue);
			yValue = maxFilter(yValue);

			resetDefaultSpeed(xValue, yValue);
			ControlUtil.setFly360Roll(true);
		}
		if (isFlyBackResetModel) {
			if (yValue >= maxMove || yValue <= minMove) {
				cmdCloseFlyBack();
			}
		}
	}

	/**
	 * Snaps a value to an extreme once it is in an outer quarter: 192 becomes 255, 60 becomes 0,
	 * and 191 stays 191.
	 */
	int maxFilter(int value) {
		double maxMove = 255 * 0.75; // 这里相当于就留出1/4的空余来
		double minMove = 255 * 0.25; // 这里相当于就留出1/4的空余来
		if (value >= maxMove) {
			value = 255;
		} else if (value <= minMove) {
			value = 0;
		}
		return value;
	}

	/**
	 * Stores the snapped values and raises the roll flag. A worker thread waits 300 ms, re-centres
	 * them, then runs cmdClose360Roll on the UI thread; that clears the burst and the arm and
	 * restores speeds, so each arming gives one roll.
	 */
	private void resetDefaultSpeed(int nowX, int nowY) {
		mX360 = nowX;
		mY360 = nowY;
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					Thread.sleep(300);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				mX360 = 128;
				mY360 = 128;
				ivFloatRotate.post(new Runnable() {
					@Override
					public void run() {
						cmdClose360Roll();
					}
				});
			}
		}).start();
	}

	private void bindControlView() {
		// Each bar's range is MAX - MIN, so progress 0 stands for MIN. Saved raw progress is
		// restored.
		csbhLR.setMax(ControlUtil.FINE_TUNING_LEFT_RIGHT.MAX
				- ControlUtil.FINE_TUNING_LEFT_RIGHT.MIN);
		csbhUD.setMax(ControlUtil.FINE_TUNING_BEFORE_AFTER.MAX
				- ControlUtil.FINE_TUNING_BEFORE_AFTER.MIN);
		csbhSP.setMax(ControlUtil.FINE_TUNING_LEFT_RIGHT_TURN.MAX
				- ControlUtil.FINE_TUNING_LEFT_RIGHT_TURN.MIN);
		csbhLR.setCurrentProgress(SaveData.getCsbhLR());
		csbhUD.setCurrentProgress(SaveData.getCsbhUD());
		csbhSP.setCurrentProgress(SaveData.getCsbhSP());
		bindCsbhEvent(csbhLR);
		bindCsbhEvent(csbhUD);
		bindCsbhEvent(csbhSP);
	}

	private void bindCsbhEvent(SeekBarControlView csbh) {
		// The bar's parent is expected to hold the minus view at index 0 and the plus view at
		// index 2; tags 1 and 2 tell click which way to step.
		ViewGroup vg = (ViewGroup) csbh.getParent();
		View left = vg.getChildAt(0);
		View right = vg.getChildAt(2);
		left.setTag(1);
		right.setTag(2);
		left.setOnTouchListener(new OnTouchClickListener(csbh));
		right.setOnTouchListener(new OnTouchClickListener(csbh));
	}

	/**
	 * Repeats a step every 100 ms while a trim button is held. touch is volatile because a worker
	 * thread reads it in its loop.
	 */
	class OnTouchClickListener implements View.OnTouchListener {
		private volatile boolean touch = false;
		private SeekBarControlView csbh;

		public OnTouchClickListener(SeekBarControlView csbh) {
			this.csbh = csbh;
		}

		@Override
		public boolean onTouch(View v, MotionEvent event) {

			// Returning true consumes DOWN, so UP and CANCEL are also delivered here and can stop
			// the loop.
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				touch = true;
				onAutoTouch(v);
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				touch = false;
				break;
			}
			return true;
		}

		public void onAutoTouch(final View v) {
			// The first step comes after 100 ms. Each step is posted to the view because click
			// changes UI state.
			new Thread(new Runnable() {
				@Override
				public void run() {
					while (touch) {
						try {
							Thread.sleep(100);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						v.post(new Runnable() {
							@Override
							public void run() {
								click(v);
							}
						});
					}
				}
			}).start();

		}

		private void click(View v) {
			// Progress stays within 0..getMax. The sent value is progress + MIN; auto-save stores
			// the raw progress that bindControlView restores.
			int cp = csbh.getCurrentProgress();
			switch ((int) v.getTag()) {
			case 1:
				if (cp > 0) {
					csbh.setCurrentProgress(cp - 1);
				}
				break;
			case 2:
				if (cp < csbh.getMax()) {
					csbh.setCurrentProgress(cp + 1);
				}
				break;
			}

			if (csbh == csbhLR) {
				int progress = csbhLR.getCurrentProgress()
						+ ControlUtil.FINE_TUNING_LEFT_RIGHT.MIN;
				playVoice(progress, ControlUtil.FINE_TUNING_LEFT_RIGHT);
				System.out.println("左右方向微调:" + progress);
				if (isAutoSave) {
					SaveData.setCsbhLR(csbhLR.getCurrentProgress());
				}
			} else if (csbh == csbhUD) {
				int progress = csbhUD.getCurrentProgress()
						+ ControlUtil.FINE_TUNING_BEFORE_AFTER.MIN;
				playVoice(progress, ControlUtil.FINE_TUNING_BEFORE_AFTER);
				System.out.println("前后方向微调:" + progress);
				if (isAutoSave) {
					SaveData.setCsbhUD(csbhUD.getCurrentProgress());
				}
			} else {
				int progress = csbhSP.getCurrentProgress()
						+ ControlUtil.FINE_TUNING_LEFT_RIGHT_TURN.MIN;
				playVoice(progress, ControlUtil.FINE_TUNING_LEFT_RIGHT_TURN);
				System.out.println("转向微调:" + progress);
				if (isAutoSave) {
					SaveData.setCsbhSP(csbhSP.getCurrentProgress());
				}
			}

		}
	}

	private void setSpeedImage(Integer mSpeed) {
		// speeds is mSpeed / 100, so 30 gives 0.3. A value other than 30, 60 or 100 sets speeds
		// but leaves the icon as it is.
		speeds = mSpeed / 100f;
		switch (mSpeed) {
		case 30:
			ivFloatSpeed.setImageResource(R.mipmap.page_three);
			break;
		case 60:
			ivFloatSpeed.setImageResource(R.mipmap.page_six);
			break;
		case 100:
			ivFloatSpeed.setImageResource(R.mipmap.page_ten);
			break;
		}
	}

	private void playVoice(int progress, Control control) {
		// Trim sound: silent when ringing is off or at either end of the range, sound 3 at MID,
		// and sound 1 otherwise.
		if (!isRing || progress == control.MAX || progress == control.MIN) {
			return;
		} else if (progress == control.MID) {
			SoundPlayUtils.play(3);
		} else {
			SoundPlayUtils.play(1);
		}
	}

	private void playVoice(Object tag) {
		// Button sound 4 plays only for a null tag, which is what a real tap leaves after each
		// handler clears the tag.
		boolean willPlay = tag == null;
		Log.d("test", "playVoice=" + willPlay);
		if (isRing && willPlay) {
			SoundPlayUtils.play(4);
		}
	}

	private void sendCommand() {

		// Each call rebuilds the frame from live state. Byte 0 is 0x66 and byte 7 is 0x99. Byte 6
		// is the XOR of bytes 1 to 5; for example 128,128,0,128,0 gives 128. Throttle is raw
		// 0..255, and byte 5 is ControlUtil.CONTROL_FLAG.
		mControlBean = new PlaneControlBean() {

			@Override
			public BufferOut getSendByte() {
				BufferOut bufferOut = new BufferOut(8);
				int cmd[] = new int[8];
				cmd[0] = 0x66;
				if (is360RollResetModeReseting) {// 360翻滚
					cmd[1] = mX360;
					cmd[2] = mY360;
				} else {
					// Path drawing maps the direction's sin and cos onto the stick range. With sin
					// 1 and speeds 0.3, round(38.25) + 127.5 gives 165. Cos is inverted the same
					// way as stick Y.
					if (isPath && drawView.isMove()) {// 轨迹处理
						// 左右摇杆数值
						cmd[1] = (int) (Math.round(drawView.getSin() * 127.5
								* speeds) + 127.5);
						// 上下摇杆数值
						cmd[2] = 255 - (int) (Math.round(drawView.getCos() * 127.5
								* speeds) + 127.5);

					} else {
						// 左右摇杆数值
						cmd[1] = adjust(mJoystickLRUD
								.getXValue(
										Math.round(127.5f - speeds * 127.5f),
										Math.round(speeds * 127.5f + 127.5f))
								+ csbhLR.getCurrentProgress()
								+ ControlUtil.FINE_TUNING_LEFT_RIGHT.MIN);
						// 上下摇杆数值
						cmd[2] = adjust(mJoystickLRUD
								.getYValue(
										Math.round(127.5f - speeds * 127.5f),
										Math.round(speeds * 127.5f + 127.5f))
								+ csbhUD.getCurrentProgress()
								+ ControlUtil.FINE_TUNING_BEFORE_AFTER.MIN);
					}
					// Gravity sensor plus path mode sends the centre value 128 plus trim on both
					// axes, overriding the values above.
					if (ivFloatGyro.isSelected() && isPath) {
						// 左右摇杆数值
						cmd[1] = csbhLR.getCurrentProgress() + 128
								+ ControlUtil.FINE_TUNING_LEFT_RIGHT.MIN;
						// 上下摇杆数值
						cmd[2] = csbhUD.getCurrentProgress() + 128
								+ ControlUtil.FINE_TUNING_BEFORE_AFTER.MIN;
						Log.d("checkHalf", "ivFloatGyro");
					}
				}
				// 前后摇杆
				cmd[3] = mJoystickSpeed.getYValue(0, 255);

				// 方向
				cmd[4] = adjust(antiShake()
						+ csbhSP.getCurrentProgress()
						+ ControlUtil.FINE_TUNING_LEFT_RIGHT_TURN.MIN);
				Log.d("数值", "转向:"+cmd[4]);
				// FLAG
				cmd[5] = ControlUtil.CONTROL_FLAG;
				// 校验位
				cmd[6] = (cmd[1] ^ cmd[2] ^ cmd[3] ^ cmd[4] ^ cmd[5]) & 0xFF;

				// 帧尾
				cmd[7] = 0x99;
				bufferOut.SetbyteToByteBuffer((byte) cmd[0]);
				bufferOut.SetbyteToByteBuffer((byte) cmd[1]);
				bufferOut.SetbyteToByteBuffer((byte) cmd[2]);
				bufferOut.SetbyteToByteBuffer((byte) cmd[3]);
				bufferOut.SetbyteToByteBuffer((byte) cmd[4]);
				bufferOut.SetbyteToByteBuffer((byte) cmd[5]);
				bufferOut.SetbyteToByteBuffer((byte) cmd[6]);
				bufferOut.SetbyteToByteBuffer((byte) cmd[7]);
				Log.d("test", ""+Arrays.toString(cmd));
				return bufferOut;
			}

		};
		/**
		 * 控制命令发送类
		 */
		controlRun = new ControlRun(new onControlBeanLinster() {
			@Override
			public PlaneControlBean getBean() {
				Log.d("test", "bean = "+mControlBean.getSendByte().toString());
				return mControlBean;
			}
		});
		controlRun.setDurationTime(50);
	}

	/**
	 * Clamps to 0..255; for example 260 becomes 255 and -3 becomes 0.
	 */
	private int adjust(int num) {
		if (num > 255) {
			num = 255;
		}
		if (num < 0) {
			num = 0;
		}
		return num;
	}

	private int antiShake() {
		/*
		 * 摇杆中间区域作为死区，落在其中时返回中值128
		 */
		double shakePercent = 0.2;
		// maxValue is (int)(255 / 0.8) = 318, raised to 319 so it is odd; middleValue is 160 and
		// floatValue is 32. Readings 128..192 give 128, readings above 192 lose 64 (319 becomes
		// 255), and readings below 128 pass unchanged. The output stays continuous on 0..255 with
		// a flat centre.
		int maxValue = (int) (255 / (1 - shakePercent));
		if (maxValue % 2 != 1) {
			maxValue++;
		}
		int middleValue = maxValue / 2 + 1;
		int floatValue = (maxValue - 255) / 2;

		int num = mJoystickSpeed.getXValue(0, maxValue);
		if (num >= middleValue - floatValue && num <= middleValue + floatValue) {
			num = 128;
		} else if (num > middleValue + floatValue) {
			num = num - floatValue * 2;
		}
		return num;
	}

	/** 语音识别 */
	private void createRecognizer() {
		recognizerUtil = new RecognizerUtil(getApplicationContext());
		recognizerUtil.setCommandListener(this);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if ((keyCode == KeyEvent.KEYCODE_BACK)
				&& (event.getAction() == KeyEvent.ACTION_DOWN)) {
			if (System.currentTimeMillis() - exitTime > 2000) {
				exitTime = System.currentTimeMillis();
				Toast.makeText(this, getString(R.string.press_back_again_to_exit),
						Toast.LENGTH_SHORT).show();
			} else {
				finish();
			}
			return true;
		}
		return false;
	}
}
