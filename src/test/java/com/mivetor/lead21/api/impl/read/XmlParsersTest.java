/*
 * Tests the three book-file parsers (screen reader script, coach playlist, coach page) on small
 * files that file writes in encoded form into a temporary folder. Each test builds a parser on one
 * file path, calls parser and checks the parsed objects, including how the parsers choose between
 * repeated elements, treat attribute names and values, sort entries and handle a missing file.
 */
package com.mivetor.lead21.api.impl.read;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.mivetor.lead21.api.impl.utils.LeadUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The book files' rules, on small encoded files. */
@RunWith(RobolectricTestRunner.class)
public class XmlParsersTest {
	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	/**
	 * Writes the XML through LeadUtils.decrypt with the process key into a fresh temporary file
	 * and returns its path for a parser.
	 */
	String file(String xml) throws Exception {
		File f = dir.newFile();
		FileOutputStream out = new FileOutputStream(f);
		out.write(LeadUtils.decrypt(xml.getBytes("UTF-8"), LeadUtils.getProcessKey()));
		out.close();
		return f.getPath();
	}

	@Test
	public void screenReaderBuildsFlowsBlocksAndWords() throws Exception {
		// The clip's attribute is named any, not name, yet clipName still comes out as c1.mp3; the
		// second flow has no blocks or label and is still counted.
		XmlParserScreenReader.Page page = new XmlParserScreenReader(file("<page>"
				+ "<flow iconxy=\"12.5,30\" label=\"a\"><clip any=\"c1.mp3\"/><block>"
				+ "<word start=\"10\" end=\"20\" xMin=\"1\" xMax=\"2\" yMin=\"3\" yMax=\"4\">Hi</word>"
				+ "<word start=\"20\" end=\"30\">you</word></block></flow>"
				+ "<flow iconxy=\"1,2\"><clip name=\"c2.mp3\"/></flow></page>")).parser();
		assertEquals(2, page.flows.size());
		XmlParserScreenReader.Flow flow = page.flows.get(0);
		// iconxy "12.5,30" is split at the comma into x 12.5 and y 30.
		assertEquals(12.5f, flow.x, 0f);
		assertEquals(30f, flow.y, 0f);
		assertEquals("c1.mp3", flow.clipName);
		XmlParserScreenReader.Word word = flow.blocks.get(0).words.get(1);
		assertEquals("you", word.text);
		assertEquals(20, word.start);
		assertEquals(4f, flow.blocks.get(0).words.get(0).yMax, 0f);
		// A path to a file that does not exist gives null rather than an empty page.
		assertNull(new XmlParserScreenReader(dir.getRoot() + "/none.xml").parser());
	}

	@Test
	public void playlistKeepsTheLastTplaylistAndSortsItsFiles() throws Exception {
		// Two tplaylist elements: only the last, p1, is kept.
		XmlParserPlaylist.Playlist playlist = new XmlParserPlaylist(file("<r><tplaylist id=\"old\"><tspread url=\"x\"/></tplaylist>"
				+ "<tplaylist id=\"p1\"><tspread url=\"p2\"/><tspread url=\"p10\"/><tspread url=\"p10\"/></tplaylist></r>")).parser();
		assertEquals("p1", playlist.id);
		// Files are sorted as strings, so p10 precedes p2, and the duplicate p10 is kept.
		assertEquals(Arrays.asList("p10", "p10", "p2"), playlist.files);
	}

	@Test
	public void coachTakesTheLastPageAndCutsFractionalTimes() throws Exception {
		// Only the last page is kept, and its name is read from the upper-case NAME attribute; the
		// first page's icon is dropped.
		BookPageCoach coach = new XmlParserCoach(file("<c><page name=\"a\" pages=\"1,2\"><icon url=\"u\"/></page>"
				+ "<page NAME=\"b\" pages=\"3,4\"><icon url=\"star.swf\" scale=\"2\" start=\"1500.75\" end=\"-2.9\" muted=\"true\"/>"
				+ "<highlight url=\"h\" width=\"5\" rotation=\"90\"/></page></c>")).parser();
		assertEquals("b", coach.name);
		assertEquals("3,4", coach.pages);
		assertEquals(2, coach.coachItems.size());
		Icon icon = (Icon) coach.coachItems.get(0);
		// Fractional times are cut toward zero: 1500.75 gives 1500 and -2.9 gives -2.
		assertEquals(1500, icon.start);
		assertEquals(-2, icon.end);
		// The scale attribute lands in amount.
		assertEquals(2f, icon.amount, 0f);
		assertTrue(icon.muted);
		Highlight highlight = (Highlight) coach.coachItems.get(1);
		assertEquals(5f, highlight.width, 0f);
		assertEquals(90f, highlight.rotation, 0f);
	}
}
