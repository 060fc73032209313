/*
 * Records one asset's name, byte length and whether it is split into parts.
 */
package com.fendetra.jni;

/**
 * 包内文件信息
 *
 */
public class FileInfo {
	public String filename = null;
	public long length = 0;
	public boolean isLarge = false;
}
