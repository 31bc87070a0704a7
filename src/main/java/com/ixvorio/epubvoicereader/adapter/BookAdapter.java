/*
 * Binds a list of Book records to shelf cells showing a cover, title and reading progress, and
 * wires each cover to open the reader on tap or offer deletion on long press. Both listeners find
 * their book through the position stored as the cover's tag, then act through the host activity,
 * the DatabaseHelper instance and analytics events. Binding a row also starts the generation
 * service for any book whose generation flag is not the completed value. The context must be a
 * MainActivity, because it is cast to one to start the activity and the service.
 */
package com.ixvorio.epubvoicereader.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixvorio.epubvoicereader.BookReaderActivity;
import com.ixvorio.epubvoicereader.GloableParams;
import com.ixvorio.epubvoicereader.MainActivity;
import com.ixvorio.epubvoicereader.R;
import com.ixvorio.epubvoicereader.bean.Book;
import com.ixvorio.epubvoicereader.db.DatabaseHelper;
import com.ixvorio.epubvoicereader.service.ReaderGenerateService;
import com.umeng.analytics.MobclickAgent;

import java.util.List;

public class BookAdapter extends BaseAdapter {
	private List<Book> BookInfos;
	private Context mContext;
	/**
	 * Shared by binding and both listeners: getView sets it to the row being bound, and each
	 * listener reassigns it from the cover's tag, so it holds whichever book was bound or touched
	 * last.
	 */
	private Book book;

	public BookAdapter(Context context, List<Book> BookInfos) {
		this.mContext = context;
		this.BookInfos = BookInfos;
	}

	@Override
	public int getCount() {
		return BookInfos.size();
	}

	public Object getItem(int i) {
		return BookInfos.get(i);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		book = BookInfos.get(position);

		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.book_item, null);
		}
		final ImageView ivBookCover = ViewHolder.get(convertView,
				R.id.id_iv_book_cover);
		final TextView tvBookCoverName = ViewHolder.get(convertView,
				R.id.id_tv_no_cover_book_title);
		final TextView tvBookName = ViewHolder.get(convertView,
				R.id.id_tv_book_title);
		final TextView tvReadRate = ViewHolder.get(convertView,
				R.id.id_tv_book_read_progress);
		// The tag carries the row index into the listeners, so a recycled cover view resolves to
		// the book it currently shows.
		ivBookCover.setTag(position);

		ivBookCover.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				final DatabaseHelper helper = DatabaseHelper
						.getInstance(mContext);
				book = BookInfos.get(Integer.valueOf(v.getTag().toString()));

				// Books without a database id are ignored by long press, and likewise by tap
				// below.
				if (book.getId() != null) {
					AlertDialog.Builder normalDia = new AlertDialog.Builder(
							mContext);
					normalDia.setTitle("系统提示");
					normalDia.setMessage("确认删除此书么？");
					normalDia.setPositiveButton("确定",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									// The database row is removed first, then the same object is
									// removed from the backing list; notifyDataSetChanged then
									// redraws the shelf without it.
									helper.RemoveBook(book);
									BookInfos.remove(book);
									MobclickAgent.onEvent(mContext,"removebook");
									notifyDataSetChanged();
								}
							});
					normalDia.setNegativeButton("取消",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
								}
							});
					normalDia.create().show();
				}

				// Returning true consumes the long press, so the tap listener is not also
				// triggered.
				return true;
			}
		});
		ivBookCover.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final DatabaseHelper helper = DatabaseHelper
						.getInstance(mContext);
				book = BookInfos.get(Integer.valueOf(v.getTag().toString()));
				if (book.getId() != null) {
					Intent intent = new Intent(mContext,
							BookReaderActivity.class);
					Bundle bundle = new Bundle();
					bundle.putString("bookpath", book.getBookPath());
					MobclickAgent.onEvent(mContext,"openbook");
					// Request code 1 lets MainActivity tell this reader launch apart when the
					// result comes back.
					intent.putExtras(bundle);
					((MainActivity) mContext).startActivityForResult(intent, 1);
				}
			}
		});

		tvBookCoverName.setText(book.getBookName());
		// With cover bytes the decoded bitmap replaces the title overlay; with none, the default
		// image is shown with the title text over it.
		if (book.getBookCover() != null) {
			Bitmap bitmap = BitmapFactory.decodeByteArray(book.getBookCover(),
					0, book.getBookCover().length);
			ivBookCover.setImageBitmap(bitmap);
			tvBookCoverName.setVisibility(View.GONE);
		} else {
			ivBookCover.setImageResource(R.drawable.default_book);
			tvBookCoverName.setVisibility(View.VISIBLE);
		}

		tvBookName.setText(book.getBookName());
		// The rate is stored as a string and shown as is with a percent sign, so "42" displays as
		// "42%".
		tvReadRate.setText(book.getReadingRate() + "%");

		// The flag is a string, so it is compared with the string form of the constant; the add
		// event fires on every bind while the book is still in the initial state.
		if(book.getGenFlag().equals(String.valueOf(GloableParams.CONST_BOOK_GENERATE_FLAG_INIT))){
			MobclickAgent.onEvent(mContext, "addbook");
		}
		
		// Runs on each bind, so a book that is still not completed sends the service its file path
		// again whenever its row is redrawn.
		if(!book.getGenFlag().equals(String.valueOf(GloableParams.CONST_BOOK_GENERATE_FLAG_COMPLETED))){
			// 尚未生成完成的书籍交给后台服务解析
			Intent intent = new Intent(mContext, ReaderGenerateService.class);
			Bundle bundle = new Bundle();
			bundle.putString("FilePath", book.getBookPath());
			intent.putExtras(bundle);
			((MainActivity) mContext).startService(intent);
		}
	
		return convertView;
	}
}
