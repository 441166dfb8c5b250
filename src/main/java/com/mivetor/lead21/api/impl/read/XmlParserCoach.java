/*
 * Loads an encrypted XML file fully into memory, decrypts it with LeadUtils and the process key,
 * then pull-parses the result into a BookPageCoach whose coachItems list holds one Highlight or
 * Icon per matching element. The no-argument parser() runs parser(String) on the constructor's
 * path, logs and absorbs XML and IO errors, and returns null in those cases. During the parse the
 * page element has to come before its highlight and icon elements, because each item is appended
 * to the page object created at the page tag. A missing file or a document without a page element
 * yields null.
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

import org.apache.commons.io.IOUtils;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class XmlParserCoach {
	/**
	 * Path given to the constructor and read only by parser().
	 */
	String mFilePath;

	/**
	 * 
	 * @param filePath XML文件路径
	 */
	public XmlParserCoach(String filePath) {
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
	 * 解析，返回BookPageCoach对象<br>
	 * 
	 * @return 返回类型：BookPageCoach
	 */
	public BookPageCoach parser() {
		BookPageCoach page = null;
		
		try {
			page = parser(mFilePath);
		} catch (XmlPullParserException e1) {
			Logtag.warn("1:" + e1.toString());
			e1.printStackTrace();
		} catch (IOException e2) {
			Logtag.warn("2:" + e2.toString());
			e2.printStackTrace();
		}
		
		if(page != null) {
			Logtag.debug("page:" + page.toString());
		}
		// Logged even when page is null, so a failed parse shows up as "page:null".
		Logtag.debug("page:" + page);
		return page;
	}

	/**
	 * 解析，返回BookPageCoach对象<br>
	 * 
	 * @param filePath
	 *            传入文件路径
	 * @return 返回类型：BookPageCoach
	 * @throws XmlPullParserException
	 * @throws IOException
	 */
	public BookPageCoach parser(String filePath) throws IOException,
			XmlPullParserException {
		BookPageCoach page = null;
		CoachItem coachItem = null;

		File xmlFile = new File(filePath);
		// When the file does not exist nothing is opened and null is returned.
		if (xmlFile.exists()) {
			InputStream fis = null;
			InputStream decryptedStream;

			// 解密
			fis = new FileInputStream(filePath);
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			// The whole file is buffered because decrypt works on a byte array, not a stream.
			IOUtils.copyLarge(fis, baos);
			fis.close();
			byte[] encryptBuffer = baos.toByteArray();
			baos.close();
			byte[] bfile = null;
			try {
				bfile = LeadUtils.decrypt(encryptBuffer,
						LeadUtils.getProcessKey());
			} catch (Exception e) {
				// Any decrypt failure is rethrown as an IOException so both failure kinds reach
				// callers as the declared checked exceptions.
				throw new IOException(e);
			}
			decryptedStream = new ByteArrayInputStream(bfile);

			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			// With namespaces on, getName returns the local name, so prefixed tags still match the
			// plain names below.
			factory.setNamespaceAware(true);
			XmlPullParser parser = factory.newPullParser();
			parser.setInput(decryptedStream, "UTF-8");

			int eventType = parser.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
				case XmlPullParser.START_DOCUMENT:
					break;
				case XmlPullParser.START_TAG:
					String tag = parser.getName();
					// Tag and attribute names are compared ignoring case, so "Highlight" and
					// "HIGHLIGHT" are both accepted.
					if (tag.equalsIgnoreCase("highlight") || tag.equalsIgnoreCase("icon")) {
						if (tag.equalsIgnoreCase("highlight"))
							coachItem = new Highlight();
						else if (tag.equalsIgnoreCase("icon"))
							coachItem = new Icon();
						if (coachItem == null) {
							break;
						}
						// Each attribute is matched by name; unknown names are skipped, and width
						// and height are written through a Highlight cast while scale goes to
						// Icon's amount field.
						for (int i = 0; i < parser.getAttributeCount(); i++) {
							String key = parser.getAttributeName(i);
							String value = parser.getAttributeValue(i);
							if (key.equalsIgnoreCase("url")) {
								coachItem.url = value;
							} else if (key.equalsIgnoreCase("x")) {
								coachItem.x = Float.parseFloat(value);
							} else if (key.equalsIgnoreCase("y")) {
								coachItem.y = Float.parseFloat(value);
							} else if (key.equalsIgnoreCase("width")) {
								((Highlight) coachItem).width = Float.parseFloat(value);
							} else if (key.equalsIgnoreCase("height")) {
								((Highlight) coachItem).height = Float.parseFloat(value);
							} else if (key.equalsIgnoreCase("scale")) {
								((Icon) coachItem).amount = Float.parseFloat(value);
							} else if (key.equalsIgnoreCase("rotation")) {
								coachItem.rotation = Float.parseFloat(value);
							} else if (key.equalsIgnoreCase("start")) {
								// Any fractional part is cut off before parsing, so "1500.75"
								// becomes "1500" and then 1500; a non-numeric value throws
								// NumberFormatException, which neither parser method catches.
								coachItem.start = Long.parseLong(value.indexOf('.') == -1?value:value.substring(0,value.indexOf('.')));
							} else if (key.equalsIgnoreCase("end")) {
								coachItem.end = Long.parseLong(value.indexOf('.') == -1?value:value.substring(0,value.indexOf('.')));
							} else if (key.equalsIgnoreCase("muted")) {
								coachItem.muted = Boolean.parseBoolean(value);
							} 
						}
						// Items are appended in document order to the page most recently started.
						page.coachItems.add(coachItem);
					}  else if (tag.equalsIgnoreCase("page")) {
						// Each page tag starts a new object, so if several appear only the last
						// one, with the items after it, is returned.
						page = new BookPageCoach();
						for (int i = 0; i < parser.getAttributeCount(); i++) {
							String key = parser.getAttributeName(i);
							String value = parser.getAttributeValue(i);
							if (key.equalsIgnoreCase("name")) {
								page.name = value;
							} else if (key.equalsIgnoreCase("pages")) {
								page.pages = value;
							} 
						}
					}
					break;
				case XmlPullParser.END_TAG:
					break;

				default:
					break;
				}

				// Only start tags carry data here; text and end events are simply stepped past.
				eventType = parser.next();
			}
			if (decryptedStream != null) {
				decryptedStream.close();
			}
		}

		return page;
	}
}
