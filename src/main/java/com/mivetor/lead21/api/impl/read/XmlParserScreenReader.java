/*
 * Decrypts an XML file with LeadUtils and the process key and pull-parses it into a tree of Page,
 * Flow, Block and Word objects, where each word carries its text, start and end values and a
 * bounding box. Each element is created at its start tag and attached to its parent at its end
 * tag, using one "current" variable per level, so the document must nest words in blocks, blocks
 * in flows and flows in a page, with a clip element inside its flow. The no-argument parser()
 * parses the constructor's path and returns null when an XML or IO error occurs.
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
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class XmlParserScreenReader {
	String filePath;

	public XmlParserScreenReader(String filePath) {
		this.filePath = filePath;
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
	 * Only the checked XML and IO exceptions are caught here; runtime errors such as
	 * NumberFormatException still reach the caller.
	 */
	public Page parser() {
		try {
			return parser(filePath);
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	public Page parser(String filePath) throws IOException,
			XmlPullParserException {
		// These hold the element currently open at each level; end tags read them to attach a
		// child to its parent.
		Page page = null;
		Flow flow = null;
		Block block = null;
		Word word = null;
		File xmlFile = new File(filePath);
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
				// A decrypt failure is logged at debug level and ends the parse as an IO error.
				Logtag.debug("error when descypt: "+e.getMessage());
				throw new IOException(e);
			}
			decryptedStream = new ByteArrayInputStream(bfile);

			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			factory.setNamespaceAware(true);
			XmlPullParser xpp = factory.newPullParser();
			xpp.setInput(decryptedStream, "UTF-8");

			int eventType = xpp.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				String tag;
				switch (eventType) {
				case XmlPullParser.START_DOCUMENT:
					break;

				case XmlPullParser.START_TAG:
					tag = xpp.getName();
					// The page tag has no attributes read; a second page tag would replace the
					// first.
					if (tag.equalsIgnoreCase("page")) {
						page = new Page();
					} else if (tag.equalsIgnoreCase("flow")) {
						flow = new Flow();
						for (int i = 0; i < xpp.getAttributeCount(); i++) {
							String key = xpp.getAttributeName(i);
							String value = xpp.getAttributeValue(i);
							// The value is split at its last comma, so "12.5,40" gives x = 12.5
							// and y = 40.
							if (key.equalsIgnoreCase("iconxy")) {
								flow.x = Float.parseFloat(value.substring(0,
										value.lastIndexOf(',')));
								flow.y = Float.parseFloat(value.substring(
										value.lastIndexOf(',') + 1,
										value.length()));
							} else if (key.equalsIgnoreCase("label")) {
								flow.label = value;
							}
						}
					} else if (tag.equalsIgnoreCase("clip")) {
						// Only the first attribute's value is taken, whatever its name, and stored
						// as the current flow's clipName.
						xpp.getAttributeName(0);
						String value = xpp.getAttributeValue(0);
						flow.clipName = value;
					} else if (tag.equalsIgnoreCase("block")) {
						block = new Block();
					} else if (tag.equalsIgnoreCase("word")) {
						word = new Word();
						for (int i = 0; i < xpp.getAttributeCount(); i++) {
							String key = xpp.getAttributeName(i);
							String value = xpp.getAttributeValue(i);
							if (key.equalsIgnoreCase("end")) {
								// Values must be whole numbers; a value such as "1.5" throws
								// NumberFormatException.
								word.end = Long.parseLong(value);
							} else if (key.equalsIgnoreCase("start")) {
								word.start = Long.parseLong(value);
							} else if (key.equalsIgnoreCase("xMax")) {
								word.xMax = Float.parseFloat(value);
							} else if (key.equalsIgnoreCase("xMin")) {
								word.xMin = Float.parseFloat(value);
							} else if (key.equalsIgnoreCase("yMax")) {
								word.yMax = Float.parseFloat(value);
							} else if (key.equalsIgnoreCase("yMin")) {
								word.yMin = Float.parseFloat(value);
							}
						}
						// 内容
						xpp.next();
						String text = xpp.getText();
						word.text = text;
					}
					break;
				case XmlPullParser.END_TAG:
					tag = xpp.getName();
					// Closing tags link the finished child to the current parent: block into flow,
					// word into block, flow into page.
					if (tag.equalsIgnoreCase("block")) {
						flow.blocks.add(block);
					} else if (tag.equalsIgnoreCase("word")) {
						block.words.add(word);
					} else if (tag.equalsIgnoreCase("flow")) {
						page.flows.add(flow);
					}
					break;

				default:
					break;
				}

				eventType = xpp.next();
			}
			if (decryptedStream != null) {
				decryptedStream.close();
			}
		}
		// Null when the file is missing or no page element was seen.
		return page;
	}

	/**
	 * Top of the parsed tree; print logs each flow's clipName and each word's text, timing and
	 * bounds.
	 */
	public class Page {
		public List<Flow> flows = new ArrayList<Flow>();

		public void print() {
			for (Flow flow : flows) {
				Logtag.debug("clipName:" + flow.clipName);
				for (Block block : flow.blocks) {
					for (Word word : block.words) {
						Logtag.debug("word:" + word.text + "," + word.start
								+ "->" + word.end + "|" + word.xMin + ","
								+ word.xMax + "|" + word.yMin + "," + word.yMax);
					}
				}
			}
		}

	}

	/**
	 * x and y come from the iconxy attribute and clipName from a nested clip element.
	 */
	public class Flow {
		public List<Block> blocks = new ArrayList<Block>();
		public String clipName;
		public float x;
		public float y;
		public String label;
	}

	public class Block {
		public List<Word> words = new ArrayList<Word>();
	}

	/**
	 * start and end are read from the word's attributes and text from the content right after its
	 * start tag.
	 */
	public class Word {
		/**
		 * Fields without a modifier, like text and the bounds, are visible only inside this
		 * package.
		 */
		String text;
		public long start;
		public long end;
		float yMin;
		float xMin;
		float yMax;
		float xMax;
	}
}
