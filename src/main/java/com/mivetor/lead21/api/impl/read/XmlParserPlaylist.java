/*
 * Decrypts an XML playlist file with LeadUtils and the process key and pull-parses it into a
 * Playlist: the tplaylist element supplies the id and each tspread element's url attribute adds
 * one entry to files. The no-argument parser() uses the constructor's path, sorts the collected
 * urls with ComparatorPic, logs and absorbs XML and IO errors, and returns null in those cases. A
 * missing file or a document without a tplaylist element gives null.
 */
package com.mivetor.lead21.api.impl.read;

import android.os.Environment;

import com.mivetor.lead21.api.impl.utils.LeadUtils;
import com.mivetor.lead21.api.impl.utils.Logtag;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class XmlParserPlaylist {
	/**
	 * Path given to the constructor and used only by parser().
	 */
	String mFilePath;

	/**
	 * 
	 * @param filePath
	 *            XML文件路径
	 */
	public XmlParserPlaylist(String filePath) {
		this.mFilePath = filePath;
	}

	/**
	 * 得到SDCard目录，不可读时返回null<br>
	 * 
	 * @return 返回类型：String
	 */
	public static String getExternalStoragePath() {
		String rc = null;
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)
				&& Environment.getExternalStorageDirectory().canRead()) {
			rc = Environment.getExternalStorageDirectory().getPath();
		}
		return rc;
	}

	/**
	 * Orders entries by plain String.compareTo, which is character-by-character, so "p10.jpg"
	 * sorts before "p2.jpg" because '1' is less than '2'.
	 */
	public class ComparatorPic implements Comparator {

		@Override
		public int compare(Object obj0, Object obj1) {
			String string0 = (String) obj0;
			String string1 = (String) obj1;
			return string0.compareTo(string1);
		}
	}

	/**
	 * 解析，返回Playlist对象<br>
	 * 
	 * @return 返回类型：Playlist
	 */
	public Playlist parser() {
		Playlist playlist = null;

		try {
			playlist = parser(mFilePath);
			//排序
			if (playlist != null) {
				ComparatorPic comparatorPic = new ComparatorPic();
				// Sorting happens in place, so the returned files list is in string order, not in
				// the order the tspread elements appeared.
				Collections.sort(playlist.files, comparatorPic);
			}
		} catch (XmlPullParserException e1) {
			Logtag.warn("1:" + e1.toString());
			e1.printStackTrace();
		} catch (IOException e2) {
			Logtag.warn("2:" + e2.toString());
			e2.printStackTrace();
		}
		if (playlist != null) {
			Logtag.debug("playlist:" + playlist.toString());
		}
		Logtag.debug("playlist:" + playlist);
		return playlist;
	}

	/**
	 * 解析，返回Playlist对象<br>
	 * 
	 * @param filePath
	 *            传入文件路径
	 * @return 返回类型：Playlist
	 * @throws XmlPullParserException
	 * @throws IOException
	 */
	public Playlist parser(String filePath) throws IOException,
			XmlPullParserException {
		Playlist playlist = null;
		File xmlFile = new File(filePath);
		// When the file does not exist no parsing takes place and null is returned.
		if (xmlFile.exists()) {
			InputStream fis = null;
			InputStream decryptedStream;

			// 解密
			fis = new FileInputStream(filePath);
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			IOUtils.copyLarge(fis, baos);
			fis.close();
			byte[] encryptBuffer = baos.toByteArray();
			baos.close();
			byte[] bfile = null;
			try {
				bfile = LeadUtils.decrypt(encryptBuffer,
						LeadUtils.getProcessKey());
			} catch (Exception e) {
				// Decrypt errors of any type surface as an IOException, which parser() then logs.
				throw new IOException(e);
			}
			decryptedStream = new ByteArrayInputStream(bfile);

			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			factory.setNamespaceAware(true);
			XmlPullParser parser = factory.newPullParser();
			parser.setInput(decryptedStream, "UTF-8");
			int eventType = parser.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				String tag;
				switch (eventType) {
				case XmlPullParser.START_DOCUMENT:
					break;
				case XmlPullParser.START_TAG:
					tag = parser.getName();
					// A tspread element relies on an earlier tplaylist having created the playlist
					// object that receives its url.
					if (tag.equalsIgnoreCase("tspread")) {
						for (int i = 0; i < parser.getAttributeCount(); i++) {
							String key = parser.getAttributeName(i);
							String value = parser.getAttributeValue(i);
							if (key.equalsIgnoreCase("url")) {
								// Only the url attribute is kept; a tspread without one adds
								// nothing, and every url found is appended.
								playlist.files.add(value);
							}
						}
					} else if (tag.equalsIgnoreCase("tplaylist")) {
						// A later tplaylist replaces the object, dropping urls collected before
						// it.
						playlist = new Playlist();
						for (int i = 0; i < parser.getAttributeCount(); i++) {
							String key = parser.getAttributeName(i);
							String value = parser.getAttributeValue(i);
							if (key.equalsIgnoreCase("id")) {
								playlist.id = value;
							}
						}
					}
					break;
				case XmlPullParser.END_TAG:
					break;

				default:
					break;
				}

				eventType = parser.next();
			}
			if (decryptedStream != null) {
				decryptedStream.close();
			}
		}

		return playlist;
	}

	/**
	 * Playlist对象<br>
	 * 
	 */
	public class Playlist {
		public String id;
		/**
		 * Starts empty; parser(String) appends urls and parser() then sorts them.
		 */
		public List<String> files = new ArrayList<String>();

	}

}
