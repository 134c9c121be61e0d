/*
 * Holds the stick and throttle state for one control frame and turns it into eight bytes: header,
 * left/right, forward/back, accelerator, rotation, flag, an XOR check byte and tailor. Setters can
 * change the axes at any time. getSendByte reads the fields in that fixed order and recomputes the
 * check byte while it builds the frame, so the check byte sent always matches the fields sent with
 * it.
 */
package com.example.yeelens.bean;

import com.example.yeelens.network.BufferOut;

public class PlaneControlBean implements ControlBean{
	/**
	 * Values meant for the flag field, which sits at byte index 5 of the frame when the header
	 * counts as index 0.
	 */
	public final static byte BYTE5_BALANCE=-128;
	public final static byte BYTE5_ROLL=8;
	public final static byte BYTE5_NORMAL=0;
	private byte header=102;
	/**
	 * The axes start at -128, which is 0x80 when read as an unsigned byte, while the accelerator
	 * starts at 0.
	 */
	private byte direction_lr=-128;
	private byte direction_fb=-128;
	private byte accelerator=0;//加速器
	private byte rotate_lr=-128;//旋转
	private byte flag=0;
	private byte checkByte=0;
	private byte tailor=-103;
	public byte getAccelerator() {
		return accelerator;
	}
	public byte getCheckByte() {
		// XOR of the five payload bytes, leaving out header and tailor; with the defaults,
		// 0x80^0x80^0^0x80^0 gives 0x80, that is -128. The result is also cached in checkByte.
		checkByte=(byte) (getDirection_lr()^getDirection_fb()^getAccelerator()^getRotate_lr()^getFlag());
		return checkByte;
	}
	public byte getDirection_fb() {
		return direction_fb;
	}
	public byte getDirection_lr() {
		return direction_lr;
	}
	public byte getFlag() {
		return flag;
	}
	public byte getHeader() {
		return header;
	}
	public byte getRotate_lr() {
		return rotate_lr;
	}
	
	@Override
	public BufferOut getSendByte() {
		BufferOut out = new BufferOut(8);
		out.SetbyteToByteBuffer(getHeader());
		out.SetbyteToByteBuffer(getDirection_lr());//横向
		out.SetbyteToByteBuffer(getDirection_fb());//纵向
		out.SetbyteToByteBuffer(getAccelerator());//油门
		out.SetbyteToByteBuffer(getRotate_lr());//转向
		out.SetbyteToByteBuffer(getFlag());
		out.SetbyteToByteBuffer(getCheckByte());//检验位
		out.SetbyteToByteBuffer(getTailor());
		return out;
	}
	public byte getTailor() {
		return tailor;
	}
	public void setAccelerator(byte accelerator) {
		this.accelerator = accelerator;
	}
	public void setCheckByte(byte checkByte) {
		this.checkByte = checkByte;
	}
	/**
	 * The arguments come in the order left/right, forward/back, rotation, accelerator, but the
	 * frame puts the accelerator before the rotation.
	 */
	public void setData(byte direction_lr,byte direction_fb,byte rotate_lr,byte accelerator){
		this.direction_lr=direction_lr;
		this.direction_fb=direction_fb;
		this.accelerator=accelerator;
		this.rotate_lr=rotate_lr;
	}
	public void setDataOrient(byte direction_lr,byte direction_fb){
		this.direction_lr=direction_lr;
		this.direction_fb=direction_fb;
	}
	public void setDataPower(byte rotate_lr,byte accelerator){
		this.accelerator=accelerator;
		this.rotate_lr=rotate_lr;
	}
	public void setDirection_fb(byte direction_fb) {
		this.direction_fb = direction_fb;
	}
	public void setDirection_lr(byte direction_lr) {
		this.direction_lr = direction_lr;
	}
	public void setFlag(byte flag) {
		this.flag = flag;
	}
	public void setHeader(byte header) {
		this.header = header;
	}
	public void setRotate_lr(byte rotate_lr) {
		this.rotate_lr = rotate_lr;
	}
	public void setTailor(byte tailor) {
		this.tailor = tailor;
	}
	@Override
	public final String toString() {
		return "PlaneControlBean{" +
				"header=" + header +
				", direction_lr=" + direction_lr +
				", direction_fb=" + direction_fb +
				", accelerator=" + accelerator +
				", rotate_lr=" + rotate_lr +
				", flag=" + flag +
				", checkByte=" + checkByte +
				", tailor=" + tailor +
				'}';
	}
}
