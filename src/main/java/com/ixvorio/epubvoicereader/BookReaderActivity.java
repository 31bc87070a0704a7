/*
 * Displays a stored book's pages in a full-screen bitmap and runs a popup menu and text-to-speech
 * over them. onCreate picks the MOBI or EPUB reader from the book's type and creates the bitmap
 * and canvas that the reader draws into. It then builds the menu and speech engine before showing
 * the saved page. Every page move goes through the reader and then pageChanged, which reloads the
 * book row and updates the bar and text. The speaking flag links the play button, stopSpeaking and
 * the utterance callbacks.
 */
package com.ixvorio.epubvoicereader;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import com.ixvorio.epubvoicereader.bean.Book;
import com.ixvorio.epubvoicereader.db.DatabaseHelper;
import com.ixvorio.epubvoicereader.reader.BookReader;
import com.ixvorio.epubvoicereader.reader.epub.EpubBookReader;
import com.ixvorio.epubvoicereader.reader.mobi.MobiBookReader;

/**
 * Shows a book's stored pages: taps on the right and left turn pages, a tap in the middle shows
 * the menu with the progress bar and the play button, which speaks page after page.
 */
public class BookReaderActivity extends Activity {
	/**
	 * Reloaded by pageChanged after every page move, so its total page count follows the database.
	 */
	private Book book;
	private BookReader reader;
	/**
	 * The reader draws here through pageCanvas, and the bitmap is readLayout's background, so the
	 * screen only shows a change after pageChanged invalidates the view.
	 */
	private Bitmap pageBitmap;
	private Canvas pageCanvas;
	private View readLayout;
	private PopupWindow popMenu;
	private SeekBar sbProgress;
	private TextView txtProgress;
	private ImageButton btnPlay;
	private TextToSpeech tts;
	/**
	 * True from a play click until stopSpeaking; a completion callback that arrives after a stop
	 * sees false and does not advance.
	 */
	private boolean speaking = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_book_reader);
		// The shelf reloads on return, to show the new reading rate and order.
		setResult(RESULT_OK);

		DatabaseHelper helper = DatabaseHelper.getInstance(this);
		// The intent must carry the book's path in the "bookpath" extra.
		book = helper.getBookByPath(getIntent().getExtras().getString("bookpath"));
		// Any type other than "MOBI" is read by the EPUB reader.
		if ("MOBI".equals(book.getBookType())) {
			reader = new MobiBookReader(this, book);
		} else {
			reader = new EpubBookReader(this, book);
		}

		// The area the renders paged for: the screen less the status bar.
		pageBitmap = Bitmap.createBitmap((int) helper.getScreenWidth(),
				(int) (helper.getScreenHeight() - helper.getTitleBarHeight()), Bitmap.Config.ARGB_8888);
		pageCanvas = new Canvas(pageBitmap);
		readLayout = findViewById(R.id.readlayout);
		readLayout.setBackground(new BitmapDrawable(getResources(), pageBitmap));
		readLayout.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Only the lifting finger acts; returning true for every event consumes the down
				// event, so the up event is delivered.
				if (event.getAction() == MotionEvent.ACTION_UP) {
					// Thirds of the width decide the action: on a 1080-pixel view an x above 720
					// turns forward, below 360 turns back, and anything between toggles the menu.
					if (event.getX() > v.getWidth() * 2 / 3) {
						reader.nextPage(pageCanvas);
						pageChanged();
					} else if (event.getX() < v.getWidth() / 3) {
						previousPage();
					} else if (popMenu.isShowing()) {
						popMenu.dismiss();
					} else {
						popMenu.showAtLocation(readLayout, Gravity.BOTTOM, 0, 0);
					}
				}
				return true;
			}
		});

		// The menu and speech must exist before showPage, since pageChanged writes to sbProgress
		// and txtProgress.
		initMenu();
		initSpeech();
		showPage(Integer.valueOf(book.getCurrentPage()));
	}

	private void initMenu() {
		View menu = getLayoutInflater().inflate(R.layout.reader_popmenu, null);
		popMenu = new PopupWindow(menu, ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		sbProgress = (SeekBar) menu.findViewById(R.id.sb_read_progress);
		txtProgress = (TextView) menu.findViewById(R.id.txt_read_progress);
		btnPlay = (ImageButton) menu.findViewById(R.id.btn_play);
		// The bar runs from 0 to total - 1, one step a page.
		sbProgress.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Only user drags update the text here; pageChanged already writes it after its
				// own setProgress.
				if (fromUser) {
					txtProgress.setText((progress + 1) + " / " + book.getBookTotalPages());
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// The jump happens once the drag ends, not on each step; progress 0 shows page 1.
				showPage(seekBar.getProgress() + 1);
			}
		});
		menu.findViewById(R.id.btn_progress_decrease).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				previousPage();
			}
		});
		menu.findViewById(R.id.btn_progress_increase).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				reader.nextPage(pageCanvas);
				pageChanged();
			}
		});
		btnPlay.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (speaking) {
					stopSpeaking();
				} else {
					// The flag is set before speaking so that the completion callback for this
					// page sees playback as running.
					speaking = true;
					btnPlay.setImageResource(R.drawable.img_stop);
					speakPage();
				}
			}
		});
	}

	private void initSpeech() {
		tts = new TextToSpeech(this, new TextToSpeech.OnInitListener() {
			@Override
			public void onInit(int status) {
			}
		});
		// When a page has been spoken the next one is shown and spoken, until the last page.
		tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
			@Override
			public void onStart(String utteranceId) {
			}

			@Override
			public void onDone(String utteranceId) {
				// Progress callbacks may come off the main thread, so drawing and view updates are
				// posted to it.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// A stop made while the page was being spoken ends the queued callback
						// here.
						if (!speaking) {
							return;
						}
						// At the last page playback stops and the play icon comes back instead of
						// turning.
						if (reader.islastPage()) {
							stopSpeaking();
						} else {
							reader.nextPage(pageCanvas);
							pageChanged();
							speakPage();
						}
					}
				});
			}

			@Override
			public void onError(String utteranceId) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						stopSpeaking();
					}
				});
			}
		});
	}

	private void speakPage() {
		// Each "<image>" marker with its digits and each "<br/>" are dropped and "<p/>" becomes a
		// newline, so "a<p/><image>3b" is spoken as "a\nb".
		String text = reader.getCurrentPageContent().replaceAll("<image>\\d+", "")
				.replace("<br/>", "").replace("<p/>", "\n");
		// QUEUE_FLUSH drops anything still queued; the utterance id carries the page number, e.g.
		// "page7".
		tts.speak(text, TextToSpeech.QUEUE_FLUSH, null, "page" + reader.getCurrentPageId());
	}

	private void stopSpeaking() {
		speaking = false;
		tts.stop();
		btnPlay.setImageResource(R.drawable.img_play);
	}

	private void previousPage() {
		// On the first page, a back tap and the decrease button do nothing.
		if (!reader.isfirstPage()) {
			showPage(reader.getCurrentPageId() - 1);
		}
	}

	private void showPage(int pageId) {
		reader.ShowPage(pageCanvas, String.valueOf(pageId));
		pageChanged();
	}

	// The page bitmap is redrawn, and the bar and the progress text follow the page.
	private void pageChanged() {
		readLayout.invalidate();
		book = DatabaseHelper.getInstance(this).getBookByPath(book.getBookPath());
		// The range ends at total - 1, so progress 0 is page 1; a book of 12 pages gets max 11.
		sbProgress.setMax(Integer.valueOf(book.getBookTotalPages()) - 1);
		sbProgress.setProgress(reader.getCurrentPageId() - 1);
		txtProgress.setText(reader.getCurrentPageId() + " / " + book.getBookTotalPages());
	}

	@Override
	protected void onDestroy() {
		popMenu.dismiss();
		tts.shutdown();
		super.onDestroy();
	}
}
