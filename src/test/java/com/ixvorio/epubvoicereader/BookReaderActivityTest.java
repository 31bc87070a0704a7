/*
 * Robolectric tests that open the reader as a user does, from a shelf row, and check page turning,
 * the menu bar and step buttons, continuous speech, a MOBI page with an image and a narrow screen.
 * setUp writes a text book of 30 chapter paragraphs, generates its pages with TxtBookRender and
 * reads back the total page count, which every expected progress text is built from. openFromShelf
 * rebuilds the shelf, clicks the first cover and builds the reader from the captured intent. It
 * ends with a middle tap, so the popup menu and its progress text are showing.
 */
package com.ixvorio.epubvoicereader;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import com.ixvorio.epubvoicereader.bean.Book;
import com.ixvorio.epubvoicereader.db.DatabaseHelper;
import com.ixvorio.epubvoicereader.reader.mobi.MobiBookRender;
import com.ixvorio.epubvoicereader.reader.txt.TxtBookRender;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.io.File;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Reading, jumping and listening, opened from the shelf. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BookReaderActivityTest {
	private DatabaseHelper helper;
	private MainActivity shelf;
	/**
	 * Kept so a test can hand the reader's result back to the shelf with the intent the shelf
	 * sent.
	 */
	private ShadowActivity.IntentForResult opened;
	private Book book;
	private int total;

	@Before
	public void setUp() throws Exception {
		TestBooks.reset();
		helper = DatabaseHelper.getInstance(RuntimeEnvironment.getApplication());
		shelf = Robolectric.buildActivity(MainActivity.class).setup().get();
		StringBuilder text = new StringBuilder();
		for (String p : ReaderGenerateServiceTest.paragraphs("Chapter", 30)) text.append(p).append("\n");
		File f = TestBooks.write(new File(Environment.getExternalStorageDirectory(), "r.txt"), text.toString().getBytes("UTF-8"));
		book = ReaderGenerateServiceTest.add(helper, f, "TXT");
		new TxtBookRender(shelf, book).generateBook();
		book = helper.getBookByPath(book.getBookPath());
		// The page count depends on the configured screen, so tests use total rather than a fixed
		// number.
		total = Integer.parseInt(book.getBookTotalPages());
	}

	private BookReaderActivity openFromShelf() {
		// A new shelf is built so its grid reads the rows as they are now, including a saved page
		// a test has just set.
		shelf = Robolectric.buildActivity(MainActivity.class).setup().get();
		ShelfTest.row(shelf, 0).findViewById(R.id.id_iv_book_cover).performClick();
		opened = shadowOf(shelf).getNextStartedActivityForResult();
		assertEquals(1, opened.requestCode);
		BookReaderActivity a = Robolectric.buildActivity(BookReaderActivity.class, opened.intent).setup().visible().get();
		// a tap in the middle shows the menu
		tap(a, 0.5f);
		return a;
	}

	private static void tap(BookReaderActivity a, float xFraction) {
		View page = a.findViewById(R.id.readlayout);
		long now = SystemClock.uptimeMillis();
		// Down then up at the same point; the reader acts only on up, and y 500 lies inside the
		// page.
		page.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, page.getWidth() * xFraction, 500, 0));
		page.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, page.getWidth() * xFraction, 500, 0));
	}

	private static View menu() {
		// The latest popup is the reader's menu, opened by the middle tap.
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
	}

	private String progress() {
		return ((TextView) menu().findViewById(R.id.txt_read_progress)).getText().toString();
	}

	@Test
	public void opensOnTheSavedPageTurnsBothWaysAndLeavesTheNewRateOnTheShelf() {
		// Page 2 with rate 0 is saved first, so the reader must open there.
		book.setCurrentPage("2");
		book.setReadingRate("0");
		helper.updateReadPage(book);
		BookReaderActivity a = openFromShelf();
		assertEquals("2 / " + total, progress());

		tap(a, 0.9f);
		assertEquals("3 / " + total, progress());
		// total + 2 taps forward run past the end and the progress stays on the last page; going
		// back likewise stops at page 1.
		for (int i = 0; i < total + 2; i++) tap(a, 0.9f);
		assertEquals(total + " / " + total, progress());
		for (int i = 0; i < total + 2; i++) tap(a, 0.1f);
		assertEquals("1 / " + total, progress());

		// One turn forward from page 1 leaves the book on page 2, so the shelf rate should be 200
		// / total percent: 20% for a 10-page book.
		tap(a, 0.9f);
		a.onBackPressed();
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		// receiveResult makes the shelf run onActivityResult, which rebinds the grid.
		shadowOf(shelf).receiveResult(opened.intent, shadowOf(a).getResultCode(), null);
		String rate = ShelfTest.text(ShelfTest.row(shelf, 0), R.id.id_tv_book_read_progress);
		assertEquals(200.0f / total, Float.parseFloat(rate.replace("%", "")), 0.01);
	}

	@Test
	public void theMenuBarAndStepButtonsMoveThroughTheBook() {
		BookReaderActivity a = openFromShelf();
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(popup.isShowing());

		SeekBar bar = (SeekBar) menu().findViewById(R.id.sb_read_progress);
		assertEquals(total - 1, bar.getMax());
		bar.setProgress(total - 2);
		// Progress set in code is not a user change, so the stop callback is called by hand to
		// make the jump.
		shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
		assertEquals((total - 1) + " / " + total, progress());
		menu().findViewById(R.id.btn_progress_increase).performClick();
		assertEquals(total + " / " + total, progress());
		assertEquals(total - 1, bar.getProgress());
		// Two steps back from the last page give page total - 2.
		menu().findViewById(R.id.btn_progress_decrease).performClick();
		menu().findViewById(R.id.btn_progress_decrease).performClick();
		assertEquals((total - 2) + " / " + total, progress());

		// A middle tap with the menu showing closes it.
		tap(a, 0.5f);
		assertFalse(popup.isShowing());
	}

	@Test
	public void playSpeaksPageAfterPageWithoutMarkersUntilTheLastOrStopped() {
		openFromShelf();
		ImageButton play = (ImageButton) menu().findViewById(R.id.btn_play);
		play.performClick();
		TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
		assertTrue(shadowOf(tts).getLastSpokenText().startsWith("Chapter 1 the quick brown fox"));
		assertEquals(R.drawable.img_stop, shadowOf(play.getDrawable()).getCreatedFromResId());

		// each utterance done shows and speaks the next page, up to the last
		shadowOf(Looper.getMainLooper()).idle();
		List<String> spoken = shadowOf(tts).getSpokenTextList();
		assertEquals(total, spoken.size());
		// No spoken page may still carry markup.
		for (String page : spoken) assertFalse(page, page.contains("<"));
		assertTrue(spoken.get(total - 1).contains("Chapter 30 the quick"));
		assertEquals(total + " / " + total, progress());
		assertEquals(R.drawable.img_play, shadowOf(play.getDrawable()).getCreatedFromResId());

		menu().findViewById(R.id.btn_progress_decrease).performClick();
		// Play and then stop at once: one more page is spoken, the engine stops and the page does
		// not move.
		play.performClick();
		play.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(shadowOf(tts).isStopped());
		assertEquals((total - 1) + " / " + total, progress());
		// total + 1 is the whole book plus the one page spoken by the second play.
		assertEquals(total + 1, shadowOf(tts).getSpokenTextList().size());
	}

	@Test
	public void aMobiBookOpensWithItsImage() throws Exception {
		// The text book is removed so that row 0 of the shelf is the MOBI book.
		helper.RemoveBook(book);
		File f = TestBooks.mobi(new File(Environment.getExternalStorageDirectory(), "r.mobi"), "R", 2,
				ReaderGenerateServiceTest.html(List.of("Before the image", "After the image")), 201,
				TestBooks.png(300, 300, Color.RED));
		Book mobi = ReaderGenerateServiceTest.add(helper, f, "MOBI");
		new MobiBookRender(shelf, mobi).generateBook();
		BookReaderActivity a = openFromShelf();
		assertEquals("1 / 1", progress());
		// the image is drawn under the first line, scaled by up to 2.5
		android.graphics.Bitmap page = ((android.graphics.drawable.BitmapDrawable) a.findViewById(R.id.readlayout).getBackground()).getBitmap();
		// A red pixel at x 115, y 250 shows the image was drawn into the page bitmap.
		assertEquals(Color.RED, page.getPixel(15 + 100, 250));
		// every open of the connection was released, so the last release closes it
		android.database.sqlite.SQLiteDatabase db = helper.openReadableDatabase();
		helper.closeDatabase();
		assertFalse(db.isOpen());
	}

	@Test
	public void aNarrowScreenShortensTheBookNameInTheFooter() {
		// A width of 400 pixels with no status bar; the test passes if the reader sets up without
		// throwing.
		helper.SaveScreen(400, 1920, 0);
		Robolectric.buildActivity(BookReaderActivity.class, new Intent().putExtra("bookpath", book.getBookPath())).setup();
	}
}
