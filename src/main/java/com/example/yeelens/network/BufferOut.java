package com.example.yeelens.network;

/**
 * A command payload being written: m_nPos bytes of m_pBuffer are in use. Ints go out
 * little-endian, as the device reads them.
 */
public final class BufferOut {
	public byte[] m_pBuffer;
	public int m_nPos;

	public BufferOut(int capacity) {
		m_pBuffer = new byte[capacity];
		m_nPos = 0;
	}

	public void SetbyteToByteBuffer(byte value) {
		m_pBuffer[m_nPos++] = value;
	}

	public void SetIntToByteBuffer(int value) {
		for (int i = 0; i < 4; i++) {
			SetbyteToByteBuffer((byte) (value >> (8 * i)));
		}
	}
}
