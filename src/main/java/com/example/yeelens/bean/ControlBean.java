/*
 * Any control bean hands out its command frame as a BufferOut payload.
 */
package com.example.yeelens.bean;

import com.example.yeelens.network.BufferOut;

public interface ControlBean {
	BufferOut getSendByte();
}
