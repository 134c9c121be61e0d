/*
 * Sends the listener's current control frame to the device over and over on an Android Handler.
 * start sends a state command carrying 1, raises the flag and posts this runnable. Each run sends
 * one frame and reposts itself after durationTime while the flag stays set. stop sends 0 and
 * clears the flag, so the next pending run returns without reposting and the loop ends.
 */
package com.example.yeelens.control;

import android.os.Handler;

import com.example.yeelens.network.BufferOut;
import com.example.yeelens.network.DeviceUtils;

public class ControlRun implements Runnable {
	private boolean isSendControl;
	/**
	 * The no-argument Handler binds to the Looper of the thread that constructs this object, and
	 * every run fires on that thread.
	 */
	private Handler mHandler = new Handler();
	private onControlBeanLinster linster;
	/**
	 * Milliseconds, passed straight to postDelayed.
	 */
	private int durationTime=5;
	public static final int SETUCMDPLN_FLYCTRLMENU_RSP=20023;
	public static final int SETUCMDPLN_FLYCTRLMENU_REQ=20022;
	public static final int UCMDPLN_FLYCTRLPARAM_RSP=20081;
	public static final int UCMDPLN_FLYCTRLPARAM_REQ=20080;//发送的摇杆
	public ControlRun(onControlBeanLinster linster){
		super();
		this.isSendControl=false;
		this.linster=linster;
	}
	private void sendControl(){
		// The bean is fetched on every tick, so changes made between ticks go out in the next
		// frame.
		BufferOut sendByte = linster.getBean().getSendByte();
		DeviceUtils.sendCommand(DeviceUtils.deviceId, ControlRun.UCMDPLN_FLYCTRLPARAM_REQ, 100, sendByte.m_pBuffer, sendByte.m_nPos);
	}
	private void sendState(int isStart){
		BufferOut out = new BufferOut(4);
		out.SetIntToByteBuffer(isStart);
		DeviceUtils.sendCommand(DeviceUtils.deviceId, ControlRun.SETUCMDPLN_FLYCTRLMENU_REQ, 100, out.m_pBuffer, out.m_nPos);
	}
	public boolean isSendControl() {
		return isSendControl;
	}
	@Override
	public void run() {
		if(this.isSendControl){
			sendControl();
			mHandler.postDelayed(ControlRun.this, durationTime);
		}
	}
	public void setDurationTime(int millis) {
		this.durationTime = millis;
	}
	public void start(){
		sendState(1);
		this.isSendControl=true;
		mHandler.post(ControlRun.this);
	}
	public void stop(){
		sendState(0);
		this.isSendControl=false;
	}
}
