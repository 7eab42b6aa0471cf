/*
 * Binds live Realm results of MiniTarget records to rows of the joblist_row layout.
 * onCreateViewHolder inflates a HistoryViewHolder, and onBindViewHolder calls fillRow, which fills
 * the row from the record and stores that record in the holder. The holder forwards a row click
 * for finished jobs only, and a menu-button click for any job. Both go to a listener kept in a
 * static field, which is shared by every adapter instance.
 */
package com.velrevel.mediatoolbox.ui;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.velrevel.mediatoolbox.R;
import com.velrevel.mediatoolbox.job.JobConstants;
import com.velrevel.mediatoolbox.job.MiniTarget;

import io.realm.OrderedRealmCollection;
import io.realm.RealmRecyclerViewAdapter;

public class HistoryListAdapter extends RealmRecyclerViewAdapter {
	private final Context context;
	/**
	 * Static, so the listener set last on any adapter instance receives clicks from every
	 * instance's rows.
	 */
	private static OnItemClickListener itemClickListener;
	
	public interface OnItemClickListener {
		public void onItemClicked(View v, MiniTarget target);
		public void onItemMenuClicked(View v, MiniTarget target);
	}

	@Override
	public void onBindViewHolder(final RecyclerView.ViewHolder viewHolder, final int position) {
		fillRow((HistoryViewHolder) viewHolder, position);
	}
	
	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
		return inflateViewHolder( parent, viewType); 
	}
	
	public void setOnItemClickListener(final OnItemClickListener listener) {
		itemClickListener = listener;
	}
	
	public HistoryListAdapter( final Context context, final OrderedRealmCollection<MiniTarget> list ) {
		// Passing true turns on auto-update, so changes to the Realm collection refresh the list
		// without manual notify calls.
		super(list, true);
		this.context = context;
	}
	
	public HistoryViewHolder inflateViewHolder( final ViewGroup parent, final int viewType ) {
		View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.joblist_row, parent, false);
		return new HistoryViewHolder(view);
	}
	
	public void fillRow( final HistoryViewHolder holder, final int position) {
		// The raw superclass returns Object, hence the cast; storing the record in the holder lets
		// its click handlers read it later.
		final MiniTarget target = (MiniTarget) getData().get(position);
		holder.target = target;
		// An empty or null output name clears the label rather than showing the extension alone.
		if( !TextUtils.isEmpty(target.getOutputUri())) {
			holder.outputFileView.setText(target.getOutputUri() + "." + target.getOutputUriExt());
		} else {
			holder.outputFileView.setText(null);
		}

		holder.targetUriView.setText(target.getTargetUri());

		// Copy jobs never show a screenshot. Other kinds show one only when a screenshot path is
		// stored, loaded and center-cropped by Glide.
		if( target.getKindOfMedia() == JobConstants.KIND_COPY ) {
			holder.screenshotView.setVisibility(View.GONE);
		} else if( !TextUtils.isEmpty(target.getScreenshot())) {
			Glide
				.with(holder.screenshotView.getContext())
				.load(target.getScreenshot())
				.centerCrop()
				.into(holder.screenshotView);
			holder.screenshotView.setVisibility(View.VISIBLE);
		} else {
			holder.screenshotView.setVisibility(View.GONE);
		}

		// With zero duration the bar runs indeterminate; any other duration gives determinate
		// progress.
		if( target.getDuration() == 0) {
			holder.progressBar.setIndeterminate(true);
		} else {
			holder.progressBar.setIndeterminate(false);
		}

		// Progress is only written for values below 100; the bar is hidden below once the job is
		// done.
		if( target.getProgress() < 100 ) {
			holder.progressBar.setProgress(target.getProgress());
		}

		if( target.isCurrentJobDone() ) {
			holder.progressBar.setVisibility(View.GONE);
		} else {
			holder.progressBar.setVisibility(View.VISIBLE);
		}

		// saved file size
		if( target.getSize() > 0 && target.isCurrentJobDone() && holder.screenshotView.getVisibility() == View.VISIBLE ) {
			holder.sizeView.setVisibility(View.VISIBLE);
			holder.sizeView.setText( Formatter.formatFileSize( context, target.getSize() ));
		} else {
			holder.sizeView.setVisibility(View.GONE);
		}

		int color;
		// Pending jobs tint both the determinate and indeterminate bar gray; all other states use
		// the accent color.
		if(target.isCurrentJobPending())
			color = Color.GRAY;
		else 
			color = ContextCompat.getColor(context, R.color.colorAccent);
		holder.progressBar.setProgressTintList(ColorStateList.valueOf(color));
		holder.progressBar.setIndeterminateTintList(ColorStateList.valueOf(color));
	}

	/**
	 * Looks its views up once. The record in target is replaced on every bind and read by both
	 * click handlers when a click happens.
	 */
	class HistoryViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
		public TextView targetUriView, outputFileView, sizeView;
		public ImageView screenshotView, menuButton;
		public ProgressBar progressBar;
		public MiniTarget target;
		
		public HistoryViewHolder(final View root) {
			super(root);
			root.setOnClickListener(this);
			targetUriView = root.findViewById(R.id.target_uri);
			outputFileView = root.findViewById(R.id.output_file);
			screenshotView = root.findViewById(R.id.output_screenshot);
			progressBar = root.findViewById(R.id.download_media_progressbar);
			menuButton = root.findViewById(R.id.more_item_menu);
			sizeView = root.findViewById(R.id.saved_media_size);

			menuButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Menu clicks reach the listener in every job state; the fragment then picks
					// delete or cancel.
					itemClickListener.onItemMenuClicked(v, target);
				}
			});
		}

		@Override
		public void onClick(final View v) {
			// A click on a row bound to no record, or to an unfinished job, is ignored.
			if( target != null && target.isCurrentJobDone()) {
				itemClickListener.onItemClicked(v, target);
			}
		}
		
	}
}
