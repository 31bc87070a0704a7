package com.ixvorio.epubvoicereader;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.GridView;

import com.ixvorio.epubvoicereader.adapter.BookAdapter;
import com.ixvorio.epubvoicereader.db.DatabaseHelper;

/**
 * The shelf: imported books in a grid, most recently read first.
 */
public class MainActivity extends Activity {
	private GridView gridView;
	private DatabaseHelper helper;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		helper = DatabaseHelper.getInstance(this);

		// The renders and readers page for this size, so it is saved before any book is split.
		DisplayMetrics dm = getResources().getDisplayMetrics();
		int statusBarHeight = 0;
		int resId = getResources().getIdentifier("status_bar_height", "dimen", "android");
		if (resId > 0) {
			statusBarHeight = getResources().getDimensionPixelSize(resId);
		}
		helper.SaveScreen(dm.widthPixels, dm.heightPixels, statusBarHeight);

		gridView = (GridView) findViewById(R.id.id_main_grid_view);
		findViewById(R.id.id_main_local_books).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivityForResult(new Intent(MainActivity.this, LocalBooksActivity.class),
						GloableParams.CONST_REQUESTCODE_LOCAL_BOOKIMPORT);
			}
		});
		bindBooks();
	}

	private void bindBooks() {
		gridView.setAdapter(new BookAdapter(this, helper.findAllBooks()));
	}

	// Both the import page and the reader come back here; either may have changed the shelf.
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		bindBooks();
	}
}
