/*
 * Lists local files and directories as LocalBook entries for picking books. Directories get a
 * folder icon and no marker; files show either an already-added marker or a checkbox. Tapping the
 * checkbox flips the entry's choosed flag and redraws, so the selection lives in the LocalBook
 * objects of the list the caller passed in.
 */
package com.ixvorio.epubvoicereader.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixvorio.epubvoicereader.R;
import com.ixvorio.epubvoicereader.bean.LocalBook;

import java.util.List;

public class LocalBooksAdapter extends BaseAdapter {
	private List<LocalBook> FileInfos;
	private Context mContext;
	/**
	 * These fields hold the views of whichever row was bound last and are reassigned on every
	 * getView call.
	 */
	private LocalBook currentFile;
	private TextView fileName;
	private ImageView fileIcon;
	private ImageView chooseIcon;
	private ImageView existsIcon;

	public LocalBooksAdapter(Context context, List<LocalBook> FileInfos) {
		this.mContext = context;
		this.FileInfos = FileInfos;
	}

	@Override
	public int getCount() {
		return FileInfos.size();
	}

	@Override
	public Object getItem(int i) {
		return FileInfos.get(i);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		currentFile = FileInfos.get(position);

		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.local_books_item, null);
		}

		fileName = ViewHolder.get(convertView, R.id.search_books_item_name);
		fileIcon = ViewHolder.get(convertView, R.id.search_books_item_icon);
		chooseIcon = ViewHolder.get(convertView, R.id.chooseIcon);
		existsIcon = ViewHolder.get(convertView, R.id.existInfo);

		fileName.setText(currentFile.getFileName());
		if (currentFile.getIsDirectory()) { // 目录
			fileIcon.setImageResource(R.drawable.ic_folder);
			existsIcon.setVisibility(View.GONE);
			chooseIcon.setVisibility(View.GONE);
		} else { // 文件
			fileIcon.setImageResource(R.drawable.ic_file);

			if (currentFile.getIsExisted()) {
				existsIcon.setVisibility(View.VISIBLE);
				chooseIcon.setVisibility(View.GONE);
			} else {
				existsIcon.setVisibility(View.GONE);
				chooseIcon.setVisibility(View.VISIBLE);
			}

			// The checkbox image follows the flag even when the checkbox is hidden for files that
			// already exist.
			if (currentFile.getChoosed()) {
				chooseIcon.setImageResource(R.drawable.checked);
			} else {
				chooseIcon.setImageResource(R.drawable.unchecked);
			}
		}

		// The position tag lets the click find its entry; notifyDataSetChanged makes getView run
		// again and swap in the checked or unchecked image.
		chooseIcon.setTag(position);
		chooseIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				currentFile = FileInfos
						.get(Integer.valueOf(view.getTag().toString()));
				// A null list entry is skipped, though the list is still redrawn.
				if (currentFile != null) {
					if (currentFile.getChoosed()) {
						currentFile.setChoosed(false);
					} else {
						currentFile.setChoosed(true);
					}
				}
				notifyDataSetChanged();
			}
		});

		return convertView;
	}
}
