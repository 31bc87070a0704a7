/*
 * Generates a book's stored pages in the background, one worker thread per accepted start request.
 * onCreate makes sure the shared GenerationPool list exists. onStartCommand adds the path under
 * the list's lock, so a second request for a path still being generated returns at once. The
 * thread removes the path in finally, whether generation succeeds or throws. The render is chosen
 * by the book's stored type, and any type other than EPUB, MOBI or TXT generates nothing.
 */
package com.ixvorio.epubvoicereader.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.ixvorio.epubvoicereader.GloableParams;
import com.ixvorio.epubvoicereader.bean.Book;
import com.ixvorio.epubvoicereader.db.DatabaseHelper;
import com.ixvorio.epubvoicereader.reader.BookRender;
import com.ixvorio.epubvoicereader.reader.epub.EpubBookRender;
import com.ixvorio.epubvoicereader.reader.mobi.MobiBookRender;
import com.ixvorio.epubvoicereader.reader.txt.TxtBookRender;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Splits a book into stored pages on a worker thread. The shelf starts it with the book's path in
 * the extra "FilePath"; a path already in GloableParams.GenerationPool is being split and is
 * ignored.
 */
public class ReaderGenerateService extends Service {

	@Override
	public void onCreate() {
		super.onCreate();
		// Locking the class keeps two creations from each installing their own list.
		synchronized (GloableParams.class) {
			if (GloableParams.GenerationPool == null) {
				GloableParams.GenerationPool = Collections.synchronizedList(new ArrayList<String>());
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		final String path = intent.getExtras().getString("FilePath");
		// The check and the add share one lock, so two requests for the same path cannot both
		// pass.
		synchronized (GloableParams.GenerationPool) {
			if (GloableParams.GenerationPool.contains(path)) {
				return START_NOT_STICKY;
			}
			GloableParams.GenerationPool.add(path);
		}
		new Thread() {
			public void run() {
				try {
					Book book = DatabaseHelper.getInstance(ReaderGenerateService.this).getBookByPath(path);
					BookRender render = null;
					if ("EPUB".equals(book.getBookType())) {
						render = new EpubBookRender(ReaderGenerateService.this, book);
					} else if ("MOBI".equals(book.getBookType())) {
						render = new MobiBookRender(ReaderGenerateService.this, book);
					} else if ("TXT".equals(book.getBookType())) {
						render = new TxtBookRender(ReaderGenerateService.this, book);
					}
					if (render != null) {
						render.generateBook();
					}
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					GloableParams.GenerationPool.remove(path);
				}
			}
		}.start();
		// START_NOT_STICKY: the system does not restart the service with a null intent after
		// killing it.
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
