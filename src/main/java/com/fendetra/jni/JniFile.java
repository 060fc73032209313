/*
 * Gives native code integer handles to files: absolute paths open as random-access files, and
 * other paths open as read-only assets listed in the packinfo index, which init loads and which
 * open and hasFile need. Handles map to AmStream records in a shared static map, and read, append,
 * getlength and close look the handle up there; close also removes it. Assets flagged large are
 * read as numbered parts of 1,024,000 bytes each, through an array of streams.
 */
package com.fendetra.jni;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

/**
 * 文件读写相关
 *
 */
public class JniFile {
	private static AssetManager am = null;
	private static Activity activity = null;
	public static byte[] file_path = null,file_write_path = null;
	/**
	 * Open streams by handle; an entry stays until close removes it.
	 */
	static Map<Integer, AmStream> handles = new HashMap<Integer, AmStream>();
	
	/**
	 * 文件句柄计数
	 */
	static int count = 1;
	/**
	 * 包内文件列表
	 */
	static Map<String, FileInfo> assetFiles = new HashMap<String, FileInfo>();
	/**
	 * 判断参数字符串表示的文件是否存在
	 * @param filepath
	 * @return
	 */
	public static boolean hasFile(String filepath) {
		return assetFiles.containsKey(filepath);
	}
	/**
	 * 以可读写模式打开参数字符串指定的文件
	 * @param filepath 包内文件只能被读
	 * @return
	 */
	public static int open(String filepath, boolean write) {

		try {
			// Absolute paths go to the file system; anything else is looked up in the asset index,
			// and an unlisted asset gives handle 0.
			if (filepath.startsWith("/")) {
				File file = new File(filepath);
				if (write) {
					RandomAccessFile out = new RandomAccessFile(file, "rw");
					handles.put(count, new AmStream(out,file.length()));
				} else {
					RandomAccessFile in = new RandomAccessFile(file, "r");
					handles.put(count, new AmStream(in,file.length()));
				}
			} else {
				// Assets can't be written, so a write request goes to the catch below and returns
				// 0.
				if(write)throw new Exception(filepath+" can't be write.");
				FileInfo info = assetFiles.get(filepath);
				if (info == null) {
					return 0;
				}
				if (!info.isLarge) {
					InputStream in = am.open(filepath);
					// Marking at the start, with the full length as the limit, lets read reset to
					// byte 0 and skip to any offset.
					in.mark((int) info.length);
					handles.put(count, new AmStream(in,info.length));
				}else{
					// Part count example: a 2,500,000-byte asset gives 2500000/1024000+1 = 3
					// parts, opened as name.1, name.2 and name.3, and each part is marked at its
					// own start.
					int fcount = (int) (info.length/1024000+1);
					InputStream[] ins = new InputStream[fcount];
					for (int i = 0; i < fcount; i++) {
						ins[i] =  am.open(filepath+"."+String.valueOf(i + 1));
						ins[i].mark((int) (info.length - i*1024000L));
						handles.put(count, new AmStream(ins, info.length));
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			return 0;
		}
		// Handles start at 1 and advance by one per successful open, so 0 is left free to mean
		// failure.
		return count++;
	}
	/**
	 * 在前次读取位置，继续读取
	 * @param id
	 * @param len 想要读取的长度
	 * @return 返回是实际读取的数据，buffer的长度是实际长度而非len
	 */
	public static ByteBuffer read(int id, long offset, long len) {
		byte[] buffer = null;
		ByteBuffer buf = null;
		try {
			AmStream ams = handles.get(id);
			// An offset of -1 continues from the current position; with an explicit offset, len is
			// clipped so the read ends at size.
			if(offset!=-1&&len+offset>ams.size){
				len = ams.size - offset;
			}
			buffer = new byte[(int)len];
			Object stream = ams.stream;
			// Split assets keep their position in AmStream, because one logical offset spans
			// several streams.
			if(stream.getClass().isArray()){
				long pos = ams.position;
				if(offset==-1)offset = pos;
				// A continuing read is clipped to the end too.
				if(len+offset>ams.size)buffer = new byte[(int)(len = ams.size-offset)];
				InputStream[] ins = (InputStream[]) stream;
				// Example: offset 1,500,000 and len 1,000,000 give part 1, curOffset 476,000,
				// endlen 1,476,000 and 2 parts, reading 548,000 bytes from the first part and
				// 1,476,000 mod 1,024,000 = 452,000 from the last.
				int curindex = (int) (offset/1024000);
				
				int partcount;
				long curOffset = offset-curindex*1024000L;
				
				int readedlen = 0,readlen=0;
				long endlen = curOffset + len;
				
				partcount = (int) (endlen/1024000+1);
				int bytelen;
				for (int i = 0; i < partcount; i++) {
					// Each part is reset to its mark, so skip and read start from the beginning of
					// that part.
					ins[curindex+i].reset();
					
					if(i == 0){
						ins[curindex+i].skip(curOffset);
						bytelen = endlen>1024000 ? (int)(1024000-curOffset) : (int)len;
					}else if(i == partcount-1){
						bytelen = (int) (endlen%1024000);
					}else{
						bytelen = 1024000;
					}
					
					if(bytelen!=0){
						readlen = ins[curindex+i].read(buffer,readedlen,bytelen);
					}else{
						readlen = 0;
					}
					
					if(readlen==-1)break;
					
					readedlen += readlen;
				}
				ams.position = offset+len;
			}else if(stream instanceof InputStream){
				InputStream in = (InputStream) stream;
				// Reset returns to the mark set in open, so skip counts from byte 0.
				if(offset!=-1){
					in.reset();
					in.skip(offset);
				}
				// The buffer returned holds only what was read.
				if(len>0)len = Math.max(in.read(buffer), 0);
			}else{
				RandomAccessFile file = (RandomAccessFile)stream;
				// Random-access files seek directly; without an offset they read from the file
				// pointer left by the previous call.
				if(offset!=-1)file.seek(offset);
				if(len>0)len = Math.max(file.read(buffer), 0);
			}
			// A direct buffer is returned; on any exception the method returns null instead.
			buf = ByteBuffer.allocateDirect((int) len);
			buf.put(buffer, 0, (int) len);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return buf;
	}
	
	
	public static long getlength(int handle){
		return handles.get(handle).size;
	}

	public static long append(int id, ByteBuffer buffer) {
		try{
			RandomAccessFile file = (RandomAccessFile) handles.get(id).stream;
			// Writes the buffer's whole backing array at the file pointer and returns its
			// capacity, or 0 on failure, so the buffer must be backed by an array.
			buffer.rewind();
			file.write(buffer.array());
		}catch (Exception e) {
			e.printStackTrace();
			return 0;
		}
		return buffer.capacity();
	}

	public static void close(int id) {
		try {
			Object s = handles.get(id).stream;
			// For split assets every part is closed; an array matches neither of the later
			// branches.
			if(s.getClass().isArray()){
				InputStream[] ins = (InputStream[]) s;
				for (InputStream in : ins) {
					in.close();
				}
			}
			if(s instanceof InputStream){
				((InputStream)s).close();
			}else if(s instanceof RandomAccessFile){
				((RandomAccessFile)s).close();
			}
			handles.remove(id);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	protected static native void initJni();

	public static void init(Activity act) throws Exception {
		activity = act;
		am = activity.getAssets();
		Context ctx = activity.getApplicationContext();
		// The writable directory and an empty read prefix are kept as byte arrays.
		file_write_path = ctx.getFilesDir().getAbsolutePath().getBytes();
		file_path = "".getBytes();

		// packinfo lists each asset as three lines: its name, its byte length, and 1 if it is
		// split into parts; a blank line found where a name is expected is skipped.
		InputStream in = am.open("packinfo");
		BufferedReader bin = new BufferedReader(new InputStreamReader(in));
		String name = null;
		while ((name = bin.readLine()) != null) {
			if(name.length()==0)continue;
			String length = bin.readLine();
			String large = bin.readLine();

			FileInfo info = new FileInfo();
			info.filename = name;
			info.length = Long.valueOf(length);
			info.isLarge = large.equals("1");

			assetFiles.put(info.filename, info);
		}
		bin.close();
		// Native setup runs last, after the index and paths are ready.
		initJni();
	}
	
	static void copyDir(String src,String dest) throws Exception{
		String root = "/sdcard/avg/";
		String abDest = root+dest;
		File destDir = new File(abDest);
		if(!destDir.exists())destDir.mkdirs();
		
		// Entries that fail to open as files are taken as folders and are copied recursively under
		// the same relative path.
		String[] files = am.list(src);
		int size;
		byte[] buffer = new byte[1024];
		for (String file : files) {
			InputStream in = null;
			try{
				in = am.open(src+"/"+file);
			}catch(Exception e){
				copyDir(src+"/"+file,dest+"/"+file);
			}
			if(in==null)continue;
			
			print(JniFile.class,"copy",src+"/"+file);
			// Some hosts (Robolectric) also list the files of sub-folders, as "sub/name".
			File outFile = new File(abDest+"/"+file);
			outFile.getParentFile().mkdirs();
			FileOutputStream out = new FileOutputStream(outFile);
			while(true){
				size=in.read(buffer);
				if(size==-1)break;
				out.write(buffer,0,size);
			}
			in.close();
			out.close();
		}
	}
	
	/**
	 * Every mergeString call clears and reuses this one buffer.
	 */
	private static StringBuffer sb = new StringBuffer();
	
	public static void print(Class<?> targetClass, String title, Object message){
		Log.v(mergeString(targetClass.getName(), "/", title), message.toString());
	}
	
	public static String mergeString(String... args){
		sb.setLength(0);
		for(String s : args){
			sb.append(s);
		}
		return sb.toString();
	}
}
