/*
 * Checks the bookshelf MainActivity shows: the order and look of its grid rows, the add button,
 * and deleting a book by long press. Each test writes rows through DatabaseHelper before building
 * the activity, so the grid loads them at start-up, and reads rows straight from the grid's
 * adapter.
 */
package com.ixvorio.epubvoicereader;

import android.app.AlertDialog;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.ixvorio.epubvoicereader.bean.Book;
import com.ixvorio.epubvoicereader.bean.ImageContent;
import com.ixvorio.epubvoicereader.bean.Page;
import com.ixvorio.epubvoicereader.db.DatabaseHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** The shelf, its add button, and deleting a book. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShelfTest {
	private DatabaseHelper helper;

	@Before
	public void setUp() throws Exception {
		// Drops the helper singleton and pool from any earlier test before getInstance opens a new
		// helper.
		TestBooks.reset();
		helper = DatabaseHelper.getInstance(RuntimeEnvironment.getApplication());
	}

	static Book book(String name, byte[] cover) {
		Book b = new Book();
		b.setBookName(name);
		b.setBookPath("/sdcard/" + name + ".epub");
		b.setBookType("EPUB");
		b.setBookCover(cover);
		// "2" is the flag ReaderGenerateServiceTest expects once a split has finished.
		b.setGenFlag("2");
		return b;
	}

	static View row(MainActivity activity, int position) {
		GridView grid = (GridView) activity.findViewById(R.id.id_main_grid_view);
		// A null convertView asks the adapter for a fresh row, so rows can be read whether or not
		// the grid has laid them out.
		return grid.getAdapter().getView(position, null, grid);
	}

	static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	@Test
	public void shelfShowsBooksMostRecentlyReadFirst() throws Exception {
		helper.AddBook(book("Plain", null));
		helper.AddBook(book("Covered", TestBooks.png(60, 80, Color.RED)));
		// read Plain first, then Covered
		for (String name : new String[] { "Plain", "Covered" }) {
			Book b = helper.getBookByPath("/sdcard/" + name + ".epub");
			b.setCurrentPage("1");
			b.setReadingRate(name.equals("Plain") ? "25.5" : "0");
			helper.updateReadPage(b);
			// Keeps the two reads apart in time, so Covered, read second, is unambiguously the
			// most recent.
			Thread.sleep(5);
		}

		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
		// the screen the renders page for: 1080 x 1920 px
		assertEquals(1080f, helper.getScreenWidth(), 0);
		assertEquals(1920f, helper.getScreenHeight(), 0);

		ListAdapter adapter = ((GridView) activity.findViewById(R.id.id_main_grid_view)).getAdapter();
		assertEquals(2, adapter.getCount());
		View first = row(activity, 0);
		assertEquals("Covered", text(first, R.id.id_tv_book_title));
		// A rate of "0" shows as "0%"; Plain's 25.5 below keeps its decimal.
		assertEquals("0%", text(first, R.id.id_tv_book_read_progress));
		// With a cover, the title overlay drawn for coverless books is hidden.
		assertEquals(View.GONE, first.findViewById(R.id.id_tv_no_cover_book_title).getVisibility());
		ImageView cover = (ImageView) first.findViewById(R.id.id_iv_book_cover);
		// 60 is the width of the PNG stored for Covered, so the stored bytes are what is drawn.
		assertEquals(60, cover.getDrawable().getIntrinsicWidth());

		View second = row(activity, 1);
		assertEquals("Plain", text(second, R.id.id_tv_book_title));
		assertEquals("25.5%", text(second, R.id.id_tv_book_read_progress));
		assertEquals("Plain", text(second, R.id.id_tv_no_cover_book_title));
		assertEquals(View.VISIBLE, second.findViewById(R.id.id_tv_no_cover_book_title).getVisibility());
		ImageView noCover = (ImageView) second.findViewById(R.id.id_iv_book_cover);
		// With no cover the row shows the default_book resource, and the overlay above carries the
		// name.
		assertEquals(R.drawable.default_book, shadowOf(noCover.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void addButtonOpensTheFileBrowserForResult() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		activity.findViewById(R.id.id_main_local_books).performClick();
		// Robolectric records the launch instead of performing it, so its intent and request code
		// can be read back.
		ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(LocalBooksActivity.class.getName(), started.intent.getComponent().getClassName());
		assertEquals(GloableParams.CONST_REQUESTCODE_LOCAL_BOOKIMPORT, started.requestCode);
	}

	@Test
	public void longPressAndOkDeletesTheBookWithItsPagesAndImages() {
		// With no reads recorded, Doomed, added first, is expected at position 0, as the check
		// below confirms.
		helper.AddBook(book("Doomed", null));
		helper.AddBook(book("Kept", null));
		Book doomed = helper.getBookByPath("/sdcard/Doomed.epub");
		Page p = new Page();
		p.setBookId(doomed.getId());
		p.setPageId("1");
		p.setPageContent("text<p/>");
		p.setisFirstPage("1");
		p.setisLastPage("1");
		// Doomed gets one page and one image, so the delete must remove those too, not just the
		// book row.
		helper.AddBookPage(p);
		ImageContent img = new ImageContent();
		img.setBookId(doomed.getId());
		img.setImageId("1");
		img.setPageId("1");
		img.setImageRes(new byte[] { 1 });
		helper.AddBookImage(img);

		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		GridView grid = (GridView) activity.findViewById(R.id.id_main_grid_view);
		View row = row(activity, 0);
		assertEquals("Doomed", text(row, R.id.id_tv_book_title));
		// The long press goes to the cover image view, which opens the confirm dialog.
		row.findViewById(R.id.id_iv_book_cover).performLongClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Runs whatever the click queued on the main looper before the checks.
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(1, grid.getAdapter().getCount());
		assertEquals("Kept", text(row(activity, 0), R.id.id_tv_book_title));
		// A missing book comes back as a Book with a null id, not as null.
		assertNull(helper.getBookByPath("/sdcard/Doomed.epub").getId());
		// Lookups by the old id find no page content and no image bytes.
		assertNull(helper.getPageById(doomed.getId(), "1").getPageContent());
		assertNull(helper.getBookImage(doomed.getId(), "1").getImageRes());
	}
}
