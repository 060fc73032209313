/*
 * Holds an open stream or stream array with its size and read position.
 */
package com.fendetra.jni;

class AmStream {
	public Object stream = null;
	public long size = 0,position=0;
	public AmStream(Object stm,long sz) {
		stream = stm;
		size = sz;
	}
}
