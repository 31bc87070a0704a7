/*
 * Robolectric tests of the local file browser: listing a folder, the on-shelf mark and checkboxes,
 * entering and leaving folders, the empty-folder prompt, the text filter, the recursive scan,
 * importing chosen files, and the case with no storage. setUp fakes mounted external storage and
 * writes book files with mixed-case extensions, a nested folder, an empty folder and a .doc file.
 * The package-private static helpers read the list adapter's items and build row views directly
 * instead of going through what is on screen.
 */
package com.ixvorio.epubvoicereader;

import android.app.Activity;
import android.graphics.Color;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.ixvorio.epubvoicereader.bean.Book;
import com.ixvorio.epubvoicereader.bean.LocalBook;
import com.ixvorio.epubvoicereader.db.DatabaseHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Browsing, filtering, scanning and importing, and no storage. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LocalBooksActivityTest {
	/**
	 * The external storage directory, where the browser opens.
	 */
	private File root;
	private DatabaseHelper helper;

	@Before
	public void setUp() throws Exception {
		TestBooks.reset();
		helper = DatabaseHelper.getInstance(RuntimeEnvironment.getApplication());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		root = Environment.getExternalStorageDirectory();
		TestBooks.write(new File(root, "Shelf/deep/d.txt"), "deep text".getBytes());
		TestBooks.write(new File(root, "Shelf/b.txt"), "b text".getBytes());
		TestBooks.write(new File(root, "c.TXT"), "c text".getBytes());
		TestBooks.write(new File(root, "a.txt"), "a text".getBytes());
		// A .doc file is not a book type and must not appear in any listing.
		TestBooks.write(new File(root, "notes.doc"), "not a book".getBytes());
		// An empty folder, to trigger the empty-folder prompt.
		new File(root, "Empty").mkdirs();
	}

	static ListView list(Activity a) {
		return (ListView) a.findViewById(R.id.search_result_list);
	}

	static List<String> names(Activity a) {
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < list(a).getAdapter().getCount(); i++) {
			names.add(((LocalBook) list(a).getAdapter().getItem(i)).getFileName());
		}
		return names;
	}

	static View row(Activity a, int position) {
		// A fresh row is built with no recycled view, so it shows the item's current state.
		return list(a).getAdapter().getView(position, null, list(a));
	}

	static void open(Activity a, String name) {
		int position = names(a).indexOf(name);
		// Clicks the row of the named item; the name must be in the list, or indexOf gives -1.
		list(a).performItemClick(row(a, position), position, position);
	}

	static String path(Activity a) {
		return ((TextView) a.findViewById(R.id.current_path)).getText().toString();
	}

	@Test
	public void browsingListsFoldersThenBooksAndStopsAtTheRoot() {
		Book existing = new Book();
		existing.setBookName("a");
		existing.setBookPath(new File(root, "a.txt").getAbsolutePath());
		existing.setGenFlag("0");
		// a.txt goes on the shelf first, so its row must be marked as existing.
		helper.AddBook(existing);

		LocalBooksActivity a = Robolectric.buildActivity(LocalBooksActivity.class).setup().get();
		assertEquals(root.getAbsolutePath(), path(a));
		// Folders come first, then files, each sorted by name; notes.doc is left out while c.TXT
		// is kept, so the extension test ignores case.
		assertEquals(List.of("Empty", "Shelf", "a.txt", "c.TXT"), names(a));
		// a file on the shelf is marked instead of having a checkbox; folders have neither
		View onShelf = row(a, 2);
		assertEquals(View.VISIBLE, onShelf.findViewById(R.id.existInfo).getVisibility());
		assertEquals(View.GONE, onShelf.findViewById(R.id.chooseIcon).getVisibility());
		View newFile = row(a, 3);
		assertEquals(View.GONE, newFile.findViewById(R.id.existInfo).getVisibility());
		assertEquals(View.VISIBLE, newFile.findViewById(R.id.chooseIcon).getVisibility());
		assertEquals(View.GONE, row(a, 0).findViewById(R.id.chooseIcon).getVisibility());

		open(a, "Shelf");
		assertEquals(new File(root, "Shelf").getAbsolutePath(), path(a));
		assertEquals(List.of("deep", "b.txt"), names(a));
		// From Shelf, the first press reaches the root and the second leaves the browser there.
		a.findViewById(R.id.local_previous_dir).performClick();
		a.findViewById(R.id.local_previous_dir).performClick();
		assertEquals(root.getAbsolutePath(), path(a));

		View prompt = a.findViewById(R.id.local_Prompt_EmptyDirectory);
		assertEquals(View.GONE, prompt.getVisibility());
		open(a, "Empty");
		assertEquals(View.VISIBLE, prompt.getVisibility());
	}

	@Test
	public void filterKeepsOnlyBookFilesWhosePathHoldsTheText() {
		LocalBooksActivity a = Robolectric.buildActivity(LocalBooksActivity.class).setup().get();
		((EditText) a.findViewById(R.id.local_input_text)).setText("c.");
		assertEquals(List.of("c.TXT"), names(a));
		((EditText) a.findViewById(R.id.local_input_text)).setText("");
		assertEquals(4, names(a).size());
	}

	@Test
	public void scanListsEveryBookUnderTheRootAndTheBackKeyImportsTheChosen() throws Exception {
		LocalBooksActivity a = Robolectric.buildActivity(LocalBooksActivity.class).setup().get();
		a.findViewById(R.id.local_books_scan).performClick();
		// The scan completes asynchronously, so the test waits until every book file, the nested
		// d.txt included, is listed.
		TestBooks.waitFor(() -> names(a).size() == 4 && names(a).contains("d.txt"));
		// The scan result is flat, folders dropped, and sorted by file name.
		assertEquals(List.of("a.txt", "b.txt", "c.TXT", "d.txt"), names(a));

		// Row 3 is d.txt, the only file chosen.
		row(a, 3).findViewById(R.id.chooseIcon).performClick();
		// Back imports the chosen file and finishes the page; only d.txt reaches the shelf, named
		// after its file without the extension.
		a.onBackPressed();
		TestBooks.waitFor(() -> a.isFinishing());
		Book d = helper.getBookByPath(new File(root, "Shelf/deep/d.txt").getAbsolutePath());
		assertEquals("d", d.getBookName());
		assertEquals("TXT", d.getBookType());
		assertEquals(1, helper.findAllBooks().size());
	}

	@Test
	public void chosenFilesBecomeShelfBooksWithTitlesAndCovers() throws Exception {
		byte[] epubCover = TestBooks.png(40, 60, Color.RED);
		byte[] mobiCover = TestBooks.png(30, 50, Color.BLUE);
		TestBooks.epub(new File(root, "e.epub"), "Epub Title", epubCover, "Text/", "text");
		// The EPUB's title is "Epub Title" but the test expects its file name, while the MOBI
		// keeps its own title.
		TestBooks.mobi(new File(root, "m.mobi"), "Mobi Title", 1, "<p>text</p>", 201, mobiCover);

		MainActivity shelf = Robolectric.buildActivity(MainActivity.class).setup().get();
		shelf.findViewById(R.id.id_main_local_books).performClick();
		ShadowActivity.IntentForResult started = shadowOf(shelf).getNextStartedActivityForResult();
		LocalBooksActivity a = Robolectric.buildActivity(LocalBooksActivity.class, started.intent).setup().get();
		for (String name : new String[] { "a.txt", "e.epub", "m.mobi" }) {
			View choose = row(a, names(a).indexOf(name)).findViewById(R.id.chooseIcon);
			choose.performClick();
			// Each click switches the checkbox to the checked image, seen on a freshly built row.
			assertEquals(R.drawable.checked, shadowOf(((android.widget.ImageView) row(a, names(a).indexOf(name))
					.findViewById(R.id.chooseIcon)).getDrawable()).getCreatedFromResId());
		}
		// btn_back imports and closes like the back key.
		a.findViewById(R.id.btn_back).performClick();
		TestBooks.waitFor(() -> a.isFinishing());
		// RESULT_CANCELED is passed back, yet all three books show, because the shelf rebinds on
		// any result.
		shadowOf(shelf).receiveResult(started.intent, Activity.RESULT_CANCELED, null);

		GridView grid = (GridView) shelf.findViewById(R.id.id_main_grid_view);
		assertEquals(3, grid.getAdapter().getCount());
		Book txt = helper.getBookByPath(new File(root, "a.txt").getAbsolutePath());
		assertEquals("a", txt.getBookName());
		// A text file gets no cover, while the EPUB and MOBI covers are exactly the bytes of their
		// embedded images.
		assertNull(txt.getBookCover());
		Book epub = helper.getBookByPath(new File(root, "e.epub").getAbsolutePath());
		assertEquals("e", epub.getBookName());
		assertArrayEquals(epubCover, epub.getBookCover());
		Book mobi = helper.getBookByPath(new File(root, "m.mobi").getAbsolutePath());
		assertEquals("Mobi Title", mobi.getBookName());
		assertArrayEquals(mobiCover, mobi.getBookCover());
		assertEquals("0", mobi.getGenFlag());
		assertNotNull(mobi.getId());
	}

	@Test
	public void withoutStorageAToastShowsAndThePageCloses() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		LocalBooksActivity a = Robolectric.buildActivity(LocalBooksActivity.class).setup().get();
		// With storage removed, the no-SD-card toast shows and the page finishes itself during
		// setup.
		assertEquals("没有SD卡", ShadowToast.getTextOfLatestToast());
		assertTrue(a.isFinishing());
	}
}
