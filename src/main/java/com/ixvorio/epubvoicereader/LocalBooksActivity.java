/*
 * Screen for adding local books to the library, starting at the external storage root. bindAdapter
 * lists one folder's subfolders and its .mobi, .epub and .txt files, and the search box filters
 * that listing. The scan button instead walks the whole storage tree on a worker thread, and
 * myHandler sorts and shows the result on the UI thread. FileInfos is the one list shared by these
 * paths. It feeds the adapter, and addBook later reads it to store every entry marked as chosen.
 * Both the back button and the system back key store the chosen books, then close the page through
 * message 2.
 */
package com.ixvorio.epubvoicereader;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.ixvorio.epubvoicereader.adapter.LocalBooksAdapter;
import com.ixvorio.epubvoicereader.bean.Book;
import com.ixvorio.epubvoicereader.bean.LocalBook;
import com.ixvorio.epubvoicereader.db.DatabaseHelper;
import com.ixvorio.epubvoicereader.reader.mobi.MobiBookRender;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import nl.siegmann.epublib.domain.Resource;
import nl.siegmann.epublib.epub.EpubReader;

public class LocalBooksActivity extends Activity implements AdapterView.OnItemClickListener {
	/**
	 * The folder currently shown. Only the up button and folder clicks change it.
	 */
	private File path;
	private ImageButton imgbtnBack, imgbtnupward, imgbtnscan;
	private EditText txtInput;
	private ListView fls;
	private TextView txtPath;
	private TextView txtEmptyDirectory;
	/**
	 * Rows behind the list view. Each rebuild or scan replaces the list, so rows chosen earlier
	 * are dropped.
	 */
	private List<LocalBook> FileInfos;
	private ProgressDialog progressDialog;
	private final String mPageName = "AddBookPage";

	private TextWatcher watcher = new TextWatcher() {
		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {

		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {

			// Every edit to the search box rebuilds the current folder's listing with the new
			// pattern.
			bindAdapter();
		}
	};
	// 1: scan finished, show results; 2: books added, close the page
	Handler myHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {
			case 1:

				// Same order as bindAdapter: folders first, then entries by file name.
				Collections.sort(FileInfos, new Comparator<LocalBook>() {
					@Override
					public int compare(LocalBook left, LocalBook right) {
						if (left.getIsDirectory() && right.getIsFile()) {
							return -1;
						} else if (left.getIsFile() && right.getIsDirectory()) {
							return 1;
						} else {
							return left.getFileName().compareTo(
									right.getFileName());
						}
					}
				});
				fls.setAdapter(new LocalBooksAdapter(LocalBooksActivity.this,
						FileInfos));
				fls.setOnItemClickListener(LocalBooksActivity.this);
				// The empty-folder prompt is shown only when the scan found no book files.
				if (FileInfos.size() > 0) {
					txtEmptyDirectory.setVisibility(View.GONE);
				} else {
					txtEmptyDirectory.setVisibility(View.VISIBLE);
				}
				progressDialog.dismiss();
				fls.postInvalidate();
				break;
			case 2:
				progressDialog.dismiss();
				finish();

			default:
				break;
			}

			super.handleMessage(msg);
		};

	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_local_books);
		// Views must be looked up before listeners attach to them, and before initData's first
		// bindAdapter writes to them.
		initView();
		setOnListener();
		initData();
	}

	private void initView() {
		imgbtnBack = (ImageButton) findViewById(R.id.btn_back);
		imgbtnupward = (ImageButton) findViewById(R.id.local_previous_dir);
		imgbtnscan = (ImageButton) findViewById(R.id.local_books_scan);
		txtInput = (EditText) findViewById(R.id.local_input_text);
		fls = (ListView) findViewById(R.id.search_result_list);
		txtPath = (TextView) findViewById(R.id.current_path);
		txtEmptyDirectory = (TextView) findViewById(R.id.local_Prompt_EmptyDirectory);
	}

	private void setOnListener() {

		imgbtnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// The dialog cannot be cancelled, so the user waits until message 2 dismisses it
				// and closes the page.
				progressDialog = ProgressDialog.show(LocalBooksActivity.this,
						"图书添加中...", "请等待...", true, false);
				new Thread() {
					public void run() {
						addBook();
						myHandler.sendEmptyMessage(2);
					}
				}.start();

			}
		});
		imgbtnupward.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The storage root is the upper bound, so the user cannot go above it.
				if (!path.equals(Environment.getExternalStorageDirectory())) {
					path = path.getParentFile();
					bindAdapter();
				}

			}
		});
		imgbtnscan.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A fresh list is set before the thread starts because scanBook only appends to
				// FileInfos.
				FileInfos = new ArrayList<LocalBook>();
				progressDialog = ProgressDialog.show(LocalBooksActivity.this,
						"图书扫描中...", "请等待...", true, false);
				new Thread() {
					public void run() {
						scanBook(Environment.getExternalStorageDirectory());
						MobclickAgent.onEvent(LocalBooksActivity.this, "scanbook");
						myHandler.sendEmptyMessage(1);
					}
				}.start();

			}
		});
		txtInput.addTextChangedListener(watcher);
	}

	private void initData() {

		// Without mounted storage there is nothing to browse, so the page closes at once.
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			path = Environment.getExternalStorageDirectory();
			bindAdapter();
		} else {
			Toast.makeText(this, "没有SD卡", Toast.LENGTH_LONG).show();
			finish();
		}

	}

	/**
	 * Rebuilds FileInfos from the direct children of path and shows the sorted result. A book file
	 * is flagged as already imported when its stored record has an id.
	 */
	private void bindAdapter() {
		DatabaseHelper helper = DatabaseHelper.getInstance(this);
		txtPath.setText(path.getAbsolutePath());
		FileInfos = new ArrayList<LocalBook>();
		String pattern = txtInput.getText().toString();
		File[] files = path.listFiles();
		// listFiles gives null for a folder it cannot read, which then shows as empty.
		if (files == null) {
			files = new File[0];
		}
		for (File f : files) {

			// A blank or space-only pattern lists folders and book files. Any other pattern lists
			// only book files and hides folders.
			if (pattern.trim().length() == 0) {
				if (f.isDirectory()) {
					LocalBook lbk = new LocalBook();
					lbk.setIsDirectory(true);
					lbk.setIsFile(false);
					lbk.setFileName(f.getName());
					lbk.setFilePath(f.getAbsolutePath());
					FileInfos.add(lbk);
				} else {
					// The extension test is case-insensitive, so "Story.EPUB" is listed with type
					// EPUB.
					if (f.getPath().toLowerCase().endsWith(".mobi")
							|| f.getPath().toLowerCase().endsWith(".epub")
							|| f.getPath().toLowerCase().endsWith(".txt")) {
						LocalBook lbk = new LocalBook();
						lbk.setIsDirectory(false);
						lbk.setIsFile(true);
						lbk.setFileName(f.getName());
						lbk.setFilePath(f.getAbsolutePath());
						if (f.getName().toLowerCase().endsWith(".txt")) {
							lbk.setFileType("TXT");
						}
						if (f.getName().toLowerCase().endsWith(".mobi")) {
							lbk.setFileType("MOBI");
						}
						if (f.getName().toLowerCase().endsWith(".epub")) {
							lbk.setFileType("EPUB");
						}
						Book b = helper.getBookByPath(f.getAbsolutePath());
						if (b.getId() != null) {
							lbk.setIsExisted(true);
						} else {
							lbk.setIsExisted(false);
						}

						FileInfos.add(lbk);

					}
				}

			} else {
				// The match is case-sensitive and runs on the full path, so pattern "Books" also
				// matches "/sdcard/Books/a.txt" by its folder name.
				if (f.getPath().contains(pattern)) {
					if (f.getPath().toLowerCase().endsWith(".mobi")
							|| f.getPath().toLowerCase().endsWith(".epub")
							|| f.getPath().toLowerCase().endsWith(".txt")) {
						LocalBook lbk = new LocalBook();
						lbk.setIsDirectory(false);
						lbk.setIsFile(true);
						lbk.setFileName(f.getName());
						lbk.setFilePath(f.getAbsolutePath());
						if (f.getName().toLowerCase().endsWith(".txt")) {
							lbk.setFileType("TXT");
						}
						if (f.getName().toLowerCase().endsWith(".mobi")) {
							lbk.setFileType("MOBI");
						}
						if (f.getName().toLowerCase().endsWith(".epub")) {
							lbk.setFileType("EPUB");
						}
						Book b = helper.getBookByPath(f.getAbsolutePath());
						if (b.getId() != null) {
							lbk.setIsExisted(true);
						} else {
							lbk.setIsExisted(false);
						}
						FileInfos.add(lbk);

					}
				}
			}

		}

		// Folders come before files, and names are then compared case-sensitively, so "Zoo.txt"
		// sorts before "apple.txt".
		Collections.sort(FileInfos, new Comparator<LocalBook>() {
			@Override
			public int compare(LocalBook left, LocalBook right) {
				if (left.getIsDirectory() && right.getIsFile()) {
					return -1;
				} else if (left.getIsFile() && right.getIsDirectory()) {
					return 1;
				} else {
					return left.getFileName().compareTo(right.getFileName());
				}
			}
		});
		fls.setAdapter(new LocalBooksAdapter(this, FileInfos));
		fls.setOnItemClickListener(this);
		if (FileInfos.size() > 0) {
			txtEmptyDirectory.setVisibility(View.GONE);
		} else {
			txtEmptyDirectory.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Walks the tree depth-first from the given folder, which shadows the path field. It adds only
	 * book files, never folders, and runs on the scan thread.
	 */
	private void scanBook(File path) {
		DatabaseHelper helper = DatabaseHelper.getInstance(this);
		File[] files = path.listFiles();
		// A folder that cannot be listed gives null and is skipped.
		if (files == null) {
			files = new File[0];
		}
		for (File f : files) {

			if (f.isDirectory()) {
				// Each subfolder is scanned fully before its later siblings.
				scanBook(f);
			} else {
				if (f.getPath().toLowerCase().endsWith(".mobi")
						|| f.getPath().toLowerCase().endsWith(".epub")
						|| f.getPath().toLowerCase().endsWith(".txt")) {
					LocalBook lbk = new LocalBook();
					lbk.setIsDirectory(false);
					lbk.setIsFile(true);
					lbk.setFileName(f.getName());
					lbk.setFilePath(f.getAbsolutePath());
					if (f.getName().toLowerCase().endsWith(".txt")) {
						lbk.setFileType("TXT");
					}
					if (f.getName().toLowerCase().endsWith(".mobi")) {
						lbk.setFileType("MOBI");
					}
					if (f.getName().toLowerCase().endsWith(".epub")) {
						lbk.setFileType("EPUB");
					}
					Book b = helper.getBookByPath(f.getAbsolutePath());
					if (b.getId() != null) {
						lbk.setIsExisted(true);
					} else {
						lbk.setIsExisted(false);
					}
					FileInfos.add(lbk);
				}
			}

		}
	}

	/**
	 * Runs on a worker thread and stores one Book for each chosen entry in FileInfos.
	 * Imported-flag entries are stored too if they were chosen.
	 */
	private void addBook() {
		DatabaseHelper helper = DatabaseHelper.getInstance(this);
		for (LocalBook f : FileInfos) {
			if (f.getChoosed()) {

				Book b = new Book();
				// The default title is the file name without its extension. The MOBI branch below
				// replaces it.
				b.setBookName(getFileNameNoEx(f.getFileName()));
				b.setBookPath(f.getFilePath());
				b.setBookType(f.getFileType());
				if (f.getFileName().toLowerCase().endsWith(".epub")) {
					EpubReader epubReader = new EpubReader();
					// On a read error the stack trace is printed and the book is still stored,
					// only without a cover.
					try (FileInputStream in = new FileInputStream(f.getFilePath())) {
						nl.siegmann.epublib.domain.Book epubBook = epubReader
								.readEpub(in);
						Resource res = epubBook.getCoverImage();
						// An EPUB without a cover image leaves the cover unset.
						if (res != null) {
							byte[] data = res.getData();
							b.setBookCover(data);
						}
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}

				}
				if (f.getFileName().toLowerCase().endsWith(".mobi")) {
					MobiBookRender mr = new MobiBookRender(this, b);
					byte[] data = mr.getCoverImage();
					b.setBookCover(data);
					// For MOBI files, the title comes from MobiBookRender's getFullName instead of
					// the file name.
					b.setBookName(mr.getFullName());
				}

				// New books start at reading rate "0.00" with generation flag 0, the init stage.
				b.setReadingRate("0.00");
				b.setGenFlag(String.valueOf(GloableParams.CONST_BOOK_GENERATE_FLAG_INIT));
				helper.AddBook(b);
			}
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		LocalBook f = FileInfos.get(position);
		// Only folder rows navigate. Clicks on book files do nothing here.
		if (f.getIsDirectory()) {
			path = new File(f.getFilePath());
			bindAdapter();
		}
	}

	/**
	 * Cuts at the last dot. "novel.txt" gives "novel", "a.b.epub" gives "a.b", and a name without
	 * a dot comes back unchanged.
	 */
	public String getFileNameNoEx(String filename) {
		if ((filename != null) && (filename.length() > 0)) {
			int dot = filename.lastIndexOf('.');
			// lastIndexOf never returns the length, so any dot found passes this test.
			if ((dot > -1) && (dot < (filename.length()))) {
				return filename.substring(0, dot);
			}
		}
		return filename;
	}

	@Override
	public void onBackPressed() {

		progressDialog = ProgressDialog.show(LocalBooksActivity.this,
				"图书添加中...", "请等待...", true, false);
		new Thread() {
			public void run() {
				addBook();
				myHandler.sendEmptyMessage(2);
			}
		}.start();
	}

	/**
	 * Opens the analytics page session under mPageName. onPause closes the same page name.
	 */
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart(mPageName);
		MobclickAgent.onResume(this);
	}

	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(mPageName);
		MobclickAgent.onPause(this);
	}
}
