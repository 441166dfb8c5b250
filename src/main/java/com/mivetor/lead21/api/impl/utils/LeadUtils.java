/*
 * Static helpers for the book store: the data root on external storage, recursive deletion,
 * unzipping into a folder, and a repeating-key XOR that is applied the same way both to encrypt
 * and to decrypt book bytes.
 */
package com.mivetor.lead21.api.impl.utils;

import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.io.IOUtils;

/**
 * Files and the book cipher of the SDK.
 */
public class LeadUtils {
	private static final String PROCESS_KEY = "lead21";

	/**
	 * 书籍根目录，以"/"结尾；SD卡不可用时返回null
	 */
	public static String getDataPath() {
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			return null;
		}
		return Environment.getExternalStorageDirectory().getPath() + "/lead21/";
	}

	public static void deleteFolder(File file) {
		// listFiles gives null for a plain file, so a file goes straight to delete, while a folder
		// is emptied before its own delete.
		File[] files = file.listFiles();
		if (files != null) {
			for (File f : files) {
				deleteFolder(f);
			}
		}
		file.delete();
	}

	public static void unZipToFolder(String zip, String folder) throws IOException {
		ZipFile zipFile = new ZipFile(zip);
		try {
			Enumeration<? extends ZipEntry> entries = zipFile.entries();
			while (entries.hasMoreElements()) {
				ZipEntry entry = entries.nextElement();
				File out = new File(folder, entry.getName());
				if (entry.isDirectory()) {
					out.mkdirs();
					continue;
				}
				// A zip may list files without their directory entries, so each file's parent
				// folders are created first.
				out.getParentFile().mkdirs();
				InputStream in = zipFile.getInputStream(entry);
				OutputStream os = new FileOutputStream(out);
				try {
					IOUtils.copyLarge(in, os);
				} finally {
					os.close();
					in.close();
				}
			}
		} finally {
			zipFile.close();
		}
	}

	/**
	 * 书籍文件的加解密（对称）：与密钥的字节逐位异或
	 */
	public static byte[] decrypt(byte[] data, String key) throws Exception {
		byte[] k = key.getBytes("UTF-8");
		byte[] out = new byte[data.length];
		for (int i = 0; i < data.length; i++) {
			// The key repeats: with a three-byte key, data byte 4 uses key byte 1 (4 % 3). Running
			// the method twice with the same key gives back the input. An empty key makes i %
			// k.length throw ArithmeticException.
			out[i] = (byte) (data[i] ^ k[i % k.length]);
		}
		return out;
	}

	public static String getProcessKey() {
		return PROCESS_KEY;
	}
}
