/*
 * Builds a vertical panel of five title/value rows for one album folder: name, total size, content
 * counts, newest modification time and path, with a thin divider between rows. All work happens
 * once in the constructor. It reads the album for the name, path and media list, and lists the
 * folder on disk for sizes, dates and the entry count. The counts row compares the on-disk entry
 * count with the album's own photo and video list. Callers only take the finished view through
 * getView.
 */
package com.samsung.sphoto.util.dialog;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.samsung.sphoto.R;
import com.samsung.sphoto.SApp;
import com.samsung.sphoto.model.Album;
import com.samsung.sphoto.model.Photo;
import com.samsung.sphoto.util.DpValues;

import java.io.File;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;

/**
 * Builds the detail information view of an album folder
 * (name, size, contents, last modified date and path).
 */
public class SDialogInformationElement {
	/**
	 * Vertical container that receives every row and divider in display order; it is the only view
	 * handed out.
	 */
	private LinearLayout rootView = null;
	
	/**
	 * Each row view below is inflated from the same row layout and filled through setTitle,
	 * setSubTitle or setContains.
	 */
	private LinearLayout nameView = null;
	private LinearLayout sizeView = null;
	private LinearLayout containsView = null;
	private LinearLayout lastModifiedView = null;
	private LinearLayout pathView = null;

	private Album album = null;

	/**
	 * The album must be non-null, because the whole view is built here at once and reads the
	 * album's name and path.
	 */
	public SDialogInformationElement(Album album) {
		this.album = album;
		this.initialize();
	}

	private void initialize() {
		rootView = new LinearLayout(SApp.getContext());
		rootView.setOrientation(LinearLayout.VERTICAL);
		rootView.setPadding(0, 0, 0, DpValues.get(15));

		LayoutInflater inflater = (LayoutInflater) SApp.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		nameView = (LinearLayout) inflater.inflate(R.layout.ll_folder_detail_information_dialog, null);
		this.setTitle(nameView, SApp.getContext().getResources().getString(R.string.folder_detail_information_name));
		this.setSubTitle(nameView, album.getName());
		rootView.addView(nameView);
		rootView.addView(getDivider());

		sizeView = (LinearLayout) inflater.inflate(R.layout.ll_folder_detail_information_dialog, null);
		this.setTitle(sizeView, SApp.getContext().getResources().getString(R.string.folder_detail_information_size));
		// listFiles returns null when the path is not a directory or cannot be read, so size and
		// date then stay 0.
		File f = new File(album.getPathName());

		File[] fileList = f.listFiles();
		
		long totalSize = 0;
		long lastModified = 0;
		if(fileList != null) {
    		// Sums the length of the folder's direct entries only and keeps the newest
    		// lastModified among them; nested folders are not walked.
    		for (int i = 0; i < fileList.length; i++) {
    			totalSize += fileList[i].length();
    			if ( fileList[i].lastModified() > lastModified ) {
    				lastModified = fileList[i].lastModified();
    			}
    		}
		}
		
		this.setSubTitle(sizeView, readableFileSize(totalSize));
		rootView.addView(sizeView);
		rootView.addView(getDivider());

		containsView = (LinearLayout) inflater.inflate(R.layout.ll_folder_detail_information_dialog, null);
		this.setTitle(containsView, SApp.getContext().getResources().getString(R.string.folder_detail_information_contains));
		// The contains count covers every direct entry, including subfolders and files that are
		// not media.
		File[] files = f.listFiles();

		int totalCnt = 0;
		if(files != null) {
			totalCnt = files.length;
		}

		this.setContains(containsView, album, totalCnt);
		rootView.addView(containsView);
		rootView.addView(getDivider());

		lastModifiedView = (LinearLayout) inflater.inflate(R.layout.ll_folder_detail_information_dialog, null);
		this.setTitle(lastModifiedView,SApp.getContext().getResources().getString(R.string.folder_detail_information_lastmodified));
		// With no entries, lastModified stays 0 and is formatted as the epoch in the default time
		// zone.
		this.setSubTitle(lastModifiedView, convertTimeToDateFormat(lastModified));
		rootView.addView(lastModifiedView);
		rootView.addView(getDivider());

		pathView = (LinearLayout) inflater.inflate(R.layout.ll_folder_detail_information_dialog, null);
		this.setTitle(pathView, SApp.getContext().getResources().getString(R.string.folder_detail_information_path));
		this.setSubTitle(pathView, album.getPathName());
		rootView.addView(pathView);
	}

	private void setTitle(LinearLayout ll, String str) {
		if (ll != null) {
			TextView title = (TextView) ll.findViewById(R.id.ll_folder_element_title);
			if (title != null) {
				title.setText(str);
				title.setVisibility(View.VISIBLE);
			}
		}
	}

	private void setSubTitle(LinearLayout ll, String str) {
		if (ll != null) {
			TextView subtitle = (TextView) ll.findViewById(R.id.ll_folder_element_subtitle);
			if (subtitle != null) {
				subtitle.setText(str);
				subtitle.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Fills two side-by-side text columns: one holds four labels and the other four values,
	 * matched line by line.
	 */
	private void setContains(LinearLayout ll, Album album, int totalCnt) {
		if (ll != null) {
			TextView name = (TextView) ll.findViewById(R.id.ll_folder_element_contents_name);
			if (name != null) {
				name.setText(SApp.getContext().getResources().getString(R.string.folder_detail_information_total) + "\n"
							+ SApp.getContext().getResources().getString(R.string.folder_detail_information_photo) + "\n"
							+ SApp.getContext().getResources().getString(R.string.folder_detail_information_video) + "\n"
							+ SApp.getContext().getResources().getString(R.string.folder_detail_information_others));
				name.setVisibility(View.VISIBLE);
			}

			TextView value = (TextView) ll.findViewById(R.id.ll_folder_element_contents_value);
			if (value != null) {
			    int videoCnt = 0;
			    int imageCnt = 0;
			    // Images and videos are counted from the album's model list rather than from disk.
			    // For example, 10 disk entries with 6 images and 2 videos listed gives 2 others.
			    for(Photo photo : album.getPhotoList()) {
			        if( photo.isVideo() )
			            videoCnt ++;
			        else
			            imageCnt ++;
			    }
			    int etc = totalCnt - videoCnt - imageCnt;
			    StringBuilder sb = new StringBuilder();
			    // The total is the same on-disk count used for etc.
			    sb.append(String.valueOf(totalCnt)).append(" files\n");
			    sb.append(String.valueOf(imageCnt)).append(" files\n" );
			    sb.append(String.valueOf(videoCnt)).append(" files\n" );
			    sb.append(String.valueOf(etc)).append(" files");
			    
				value.setText(sb.toString());
				value.setVisibility(View.VISIBLE);
			}
		}
	}

	private View getDivider() {
		View view = new View(SApp.getContext());
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1);
		params.leftMargin = (int) SApp.getContext().getResources().getDimension(R.dimen.dialog_divider_margin);
		params.rightMargin = (int) SApp.getContext().getResources().getDimension(R.dimen.dialog_divider_margin);
		view.setLayoutParams(params);
		view.setBackgroundColor(SApp.getContext().getResources().getColor(R.color.color_dialog_button_divider));

		return view;
	}

	/**
	 * Uses a 12-hour clock with an AM/PM marker, in the default locale and time zone.
	 */
	private String convertTimeToDateFormat(long time) {
		SimpleDateFormat sdf = new SimpleDateFormat("MM-dd-yyyy   hh:mm aa");
		String date = sdf.format(time).toString();

		return date;
	}

	/**
	 * Picks the largest power of 1024 not above the size, via log10(size)/log10(1024). For
	 * example, 1536 gives 1.05 → 1, so 1536/1024 = "1.5 kB", and 1048576 gives "1 MB". Sizes of 0
	 * or less return "0" with no unit, which also avoids log10(0).
	 */
	private String readableFileSize(long size) {
		if (size <= 0) {
			return "0";
		}
		final String[] units = new String[] { "B", "kB", "MB", "GB", "TB" };
		int digitGroups = (int) (Math.log10(size) / Math.log10(1024));
		return new DecimalFormat("#,##0.#").format(size / Math.pow(1024, digitGroups)) + " " + units[digitGroups];
	} 

	public LinearLayout getView() {
		return rootView;
	}
}
