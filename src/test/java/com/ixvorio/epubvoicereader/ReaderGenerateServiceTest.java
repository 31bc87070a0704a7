/*
 * Checks that books of every supported format, once placed on the shelf, are split by
 * ReaderGenerateService into numbered stored pages with their images. It also checks how a split
 * treats a path already in the pool and an unreadable file. Each test adds rows through
 * DatabaseHelper, builds MainActivity so the shelf records service starts, runs each recorded
 * start itself, and polls GloableParams.GenerationPool until the path it watches has gone. Stored
 * pages are read back in order and compared with text rebuilt from the same paragraphs. Two
 * further tests drive the PalmDOC decoder and the MOBI cover and title readers directly.
 */
package com.ixvorio.epubvoicereader;

import android.content.Intent;
import android.graphics.Color;
import android.os.Environment;

import com.ixvorio.epubvoicereader.bean.Book;
import com.ixvorio.epubvoicereader.bean.Page;
import com.ixvorio.epubvoicereader.db.DatabaseHelper;
import com.ixvorio.epubvoicereader.reader.epub.EpubBookRender;
import com.ixvorio.epubvoicereader.reader.mobi.DocDecompressor;
import com.ixvorio.epubvoicereader.reader.mobi.MobiBookRender;
import com.ixvorio.epubvoicereader.service.ReaderGenerateService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The shelf hands each book not yet split to ReaderGenerateService. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReaderGenerateServiceTest {
	/**
	 * Rebuilt in each setUp after reset, so it belongs to that test's application.
	 */
	private DatabaseHelper helper;
	/**
	 * External storage root, where every generated book file is written.
	 */
	private File dir;

	@Before
	public void setUp() throws Exception {
		// Clears the helper singleton and the pool left by an earlier test, so getInstance below
		// opens a helper for this test's application.
		TestBooks.reset();
		helper = DatabaseHelper.getInstance(RuntimeEnvironment.getApplication());
		dir = Environment.getExternalStorageDirectory();
	}

	/**
	 * Numbering from 1 makes every paragraph distinct, so a lost, repeated or reordered paragraph
	 * shows up in the compared text.
	 */
	static List<String> paragraphs(String word, int count) {
		List<String> list = new ArrayList<String>();
		for (int i = 1; i <= count; i++) {
			list.add(word + " " + i + " the quick brown fox jumps over the lazy dog and runs far away into the green woods");
		}
		return list;
	}

	static String html(List<String> paragraphs) {
		StringBuilder s = new StringBuilder("<html><head><title>t</title></head><body>");
		for (int i = 0; i < paragraphs.size(); i++) {
			s.append("<p>").append(paragraphs.get(i)).append("</p>");
			// Only after the first paragraph, an image pointing at the MOBI's first image record;
			// expected() puts "<image>1" at the same spot.
			if (i == 0) s.append("<p><img recindex=\"00001\" /></p>");
		}
		return s.append("</body></html>").toString();
	}

	/**
	 * The fields set here mark the book as unread and not yet split (flag "0").
	 */
	static Book add(DatabaseHelper helper, File f, String type) {
		Book b = new Book();
		b.setBookName(f.getName());
		b.setBookPath(f.getAbsolutePath());
		b.setBookType(type);
		b.setReadingRate("0.00");
		b.setGenFlag("0");
		helper.AddBook(b);
		// Read back by path so the returned Book carries the id the database gave it; callers use
		// that id to look up pages and images.
		return helper.getBookByPath(f.getAbsolutePath());
	}

	/** The book's stored pages in order, markers turned back into line ends. */
	static String pagesText(DatabaseHelper helper, Book b) {
		StringBuilder s = new StringBuilder();
		int total = Integer.parseInt(b.getBookTotalPages());
		for (int i = 1; i <= total; i++) {
			Page p = helper.getPageById(b.getId(), String.valueOf(i));
			// Only the first page may be flagged first and only the last flagged last; a one-page
			// book must carry "1" in both.
			assertEquals(i == 1 ? "1" : "0", p.getisFirstPage());
			assertEquals(i == total ? "1" : "0", p.getisLastPage());
			s.append(p.getPageContent());
		}
		// Dropping "<br/>" and turning "<p/>" into a line end leaves one line per paragraph, the
		// form expected() builds.
		return s.toString().replace("<br/>", "").replace("<p/>", "\n");
	}

	static String expected(List<String> paragraphs, boolean image) {
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < paragraphs.size(); i++) {
			s.append(paragraphs.get(i)).append("\n");
			// Only EPUB and MOBI books carry the image, so TXT books expect plain lines.
			if (i == 0 && image) s.append("<image>1\n");
		}
		return s.toString();
	}

	/** Shows the shelf and, as the host, runs the service for each start it recorded. */
	private void runShelfAndServices() throws Exception {
		Robolectric.buildActivity(MainActivity.class).setup();
		Intent started;
		// Robolectric records service starts instead of running them; the loop keeps polling, so
		// starts recorded while a service runs are drained too.
		while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
			assertEquals(ReaderGenerateService.class.getName(), started.getComponent().getClassName());
			Robolectric.buildService(ReaderGenerateService.class, started).create().startCommand(0, 1);
		}
	}

	@Test
	public void everyFormatIsSplitIntoStoredPagesWithItsImages() throws Exception {
		List<String> text = paragraphs("Chapter", 30);
		byte[] image = TestBooks.png(300, 150, Color.GREEN);
		List<Book> books = new ArrayList<Book>();
		for (String chapterDir : new String[] { "Text/", "" }) {
			// Chapter files in "Text/" and at the package root give a5.epub and a0.epub, covering
			// both relative image paths.
			File f = TestBooks.epub(new File(dir, "a" + chapterDir.length() + ".epub"), "A", null, chapterDir, text.toArray(new String[0]));
			books.add(add(helper, f, "EPUB"));
		}
		// 1 stores the text as is, 2 PalmDOC-compresses it and 17480 HUFF/CDIC-codes it, so m1, m2
		// and m17480.mobi reach every text decoder; 201 makes the single image the cover.
		for (int compression : new int[] { 1, 2, 17480 }) {
			File f = TestBooks.mobi(new File(dir, "m" + compression + ".mobi"), "M", compression, html(text), 201, image);
			books.add(add(helper, f, "MOBI"));
		}
		StringBuilder plain = new StringBuilder();
		// CRLF blank lines here and single LF in the GBK file, so both line-end styles and both
		// encodings are split.
		for (String p : text) plain.append(p).append("\r\n\r\n");
		books.add(add(helper, TestBooks.write(new File(dir, "u.txt"), plain.toString().getBytes("UTF-8")), "TXT"));
		List<String> chinese = paragraphs("第章", 30);
		StringBuilder gbk = new StringBuilder();
		for (String p : chinese) gbk.append(p).append("\n");
		books.add(add(helper, TestBooks.write(new File(dir, "g.txt"), gbk.toString().getBytes(Charset.forName("GBK"))), "TXT"));

		runShelfAndServices();
		// Waits, idling the main looper, until no path is left in the pool.
		TestBooks.waitFor(() -> GloableParams.GenerationPool.isEmpty());

		for (Book b : books) {
			Book done = helper.getBookByPath(b.getBookPath());
			// "2" is the flag a finished split must leave; the book name is the message, so a
			// failure names the file.
			assertEquals(b.getBookName(), "2", done.getGenFlag());
			// More than two pages shows the thirty paragraphs were spread across pages rather than
			// kept on one.
			assertTrue(b.getBookName(), Integer.parseInt(done.getBookTotalPages()) > 2);
			boolean isTxt = "TXT".equals(b.getBookType());
			String want = expected(b.getBookName().equals("g.txt") ? chinese : text, !isTxt);
			assertEquals(b.getBookName(), want, pagesText(helper, done));
			if (!isTxt) {
				assertTrue(helper.getBookImage(done.getId(), "1").getImageRes().length > 0);
			}
		}
	}

	@Test
	public void aPathBeingSplitIsNotSplitAgainAndAFailedSplitFreesIt() throws Exception {
		// Two hundred zero bytes do not form a readable MOBI.
		File bad = TestBooks.write(new File(dir, "bad.mobi"), new byte[200]);
		Book badBook = add(helper, bad, "MOBI");
		Book busy = add(helper, TestBooks.write(new File(dir, "busy.txt"), "text".getBytes()), "TXT");
		// A fresh pool already holding busy.txt's path before the shelf runs, so its split must be
		// skipped.
		GloableParams.GenerationPool = new ArrayList<String>();
		GloableParams.GenerationPool.add(busy.getBookPath());

		runShelfAndServices();
		// Waits on bad.mobi only, since busy.txt's path is expected to stay.
		TestBooks.waitFor(() -> !GloableParams.GenerationPool.contains(bad.getAbsolutePath()));

		// an unrecognised MOBI leaves no pages, and its path leaves the pool
		assertNull(helper.getPageById(badBook.getId(), "1").getPageContent());
		assertEquals("0", helper.getBookByPath(bad.getAbsolutePath()).getGenFlag());
		// the path in the pool was ignored
		assertEquals("0", helper.getBookByPath(busy.getBookPath()).getGenFlag());
		// Only busy.txt's path remains.
		assertEquals(1, GloableParams.GenerationPool.size());
		// a missing EPUB fails with its own error
		Book gone = add(helper, new File(dir, "gone.epub"), "EPUB");
		assertThrows(FileNotFoundException.class, () -> new EpubBookRender(RuntimeEnvironment.getApplication(), gone).generateBook());
	}

	@Test
	public void palmDocCopiesLiteralsSpacePairsAndOverlappingBackReferences() throws Exception {
		// "ab", a back-reference 2 back for 8 bytes (overlapping), " c" as one byte, 0xE9 raw
		byte[] in = { 'a', 'b', (byte) 0x80, (byte) ((2 << 3) | 5), (byte) ('c' ^ 0x80), 2, (byte) 0xE9, 'd' };
		File f = TestBooks.write(new File(dir, "doc.bin"), in);
		RandomAccessFile raf = new RandomAccessFile(f, "r");
		// Maps the whole file read-only and decodes from offset 0 across its full length.
		byte[] out = new DocDecompressor().decompress(raf.getChannel().map(FileChannel.MapMode.READ_ONLY, 0, in.length), 0, in.length);
		raf.close();
		assertArrayEquals(new byte[] { 'a', 'b', 'a', 'b', 'a', 'b', 'a', 'b', 'a', 'b', ' ', 'c', (byte) 0xE9, 'd' }, out);
	}

	@Test
	public void mobiCoverFallsBackToTheThumbnailAndTitleComesFromTheFile() throws Exception {
		byte[] first = TestBooks.png(10, 10, Color.RED);
		byte[] thumb = TestBooks.png(20, 20, Color.BLUE);
		// Two images with EXTH 202, so the EXTH value 1 points at the second, blue image, not the
		// first.
		File f = TestBooks.mobi(new File(dir, "t.mobi"), "Thumb Title", 1, html(paragraphs("x", 1)), 202, first, thumb);
		// Only the path is set, so the title checked below must come from the file's header.
		Book b = new Book();
		b.setBookPath(f.getAbsolutePath());
		MobiBookRender render = new MobiBookRender(RuntimeEnvironment.getApplication(), b);
		// Byte-for-byte equality shows the thumbnail record comes back unchanged.
		assertArrayEquals(thumb, render.getCoverImage());
		assertEquals("Thumb Title", render.getFullName());
	}
}
