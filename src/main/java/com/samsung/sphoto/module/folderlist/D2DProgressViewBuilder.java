/*
 * Inflates and fills the sync progress layout shown inside a dialog from D2DServerService's
 * current sync item. generateDialogView inflates it and hides the icon. setDialogView then sets
 * the title and description among the direct children and descends into nested LinearLayouts to
 * set the direction label, its colour and the progress bar. Only direct children are checked at
 * each level, so the views must sit exactly where these loops look.
 */
package com.samsung.sphoto.module.folderlist;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.samsung.sphoto.R;
import com.samsung.sphoto.SApp;

public class D2DProgressViewBuilder {
	/* Get progress view for dialog, with the icon image hidden */
	public synchronized static LinearLayout generateDialogView(Context context) {
		LayoutInflater inflaterProgress = (LayoutInflater)SApp.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		LinearLayout llParent = (LinearLayout)inflaterProgress.inflate(R.layout.d2d_progress_view, null, false);
		
		for(int i=0 ; i<llParent.getChildCount() ; i++) {
			View v = llParent.getChildAt(i);
			if(v instanceof ImageView) {
				if(v.getId() == R.id.iv_icon) {
					((ImageView) v).setVisibility(View.GONE);
					break;
				}
			}
		}

		// MATCH_PARENT in both directions with weight 1 lets the view fill a LinearLayout parent.
		llParent.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1f));

		return llParent;
	}
	/**
	 * Refreshes the texts and progress of a view returned by generateDialogView; call it again on
	 * each progress change.
	 */
	public synchronized static void setDialogView(LinearLayout llParent) {
		D2DServerService.SyncItems syncItems = D2DServerService.getInstance().getCurrentSyncItems();

		for(int i=0 ; i<llParent.getChildCount() ; i++) {
			View v = llParent.getChildAt(i);
			
			if(v instanceof TextView) {
				if(v.getId() == R.id.tv_title)
					((TextView) v).setText(R.string.autosync);
				else if(v.getId() == R.id.tv_text)
					((TextView) v).setText(String.format(SApp.getContext().getResources().getString(R.string.description_syncing_with), syncItems.targetDeviceName));
			} else if(v instanceof LinearLayout) {
				// Every nested LinearLayout gets the same progress handling.
				setProgressView((LinearLayout)v, syncItems);
			}
		}
	}
	
	/**
	 * A ProgressBar with id pb_sync is cast to D2DProgressBar, so the layout must declare that
	 * class; it always shows count mode, e.g. 4 / 10.
	 */
	private synchronized static void setProgressView(LinearLayout llParent,D2DServerService.SyncItems syncItems) {
		for(int i=0 ; i<llParent.getChildCount() ; i++) {
			View v = llParent.getChildAt(i);
			
			if(v instanceof TextView) {
				if(v.getId() == R.id.tv_feature) {
					((TextView) v).setText(syncItems.isSend ? R.string.description_sending : R.string.description_receiving);
					((TextView) v).setTextColor(syncItems.isSend ? Color.parseColor("#ff6666") : Color.parseColor("#a2ff66") );
				}
			} else if(v instanceof ProgressBar) {
				if(v.getId() == R.id.pb_sync) {
					((D2DProgressBar) v).setMode(syncItems.isSend);
					((D2DProgressBar) v).setValues(syncItems.cur, syncItems.all, D2DProgressBar.PROGRESS_COUNT_MODE_COUNT);
					// Children after the progress bar are not visited, so the direction label must
					// come before it.
					break;
				}
			}
		} 
	}
}
