/*
 * Lists media jobs stored as MiniTarget records in Realm, and lets the user open, remove or stop
 * them. onCreate opens the fragment's Realm and a job service client. onCreateView feeds a live
 * query into HistoryListAdapter, which calls back onItemClicked and onItemMenuClicked. The popup
 * menu leads through a confirmation dialog to deleteTarget. In a background Realm transaction,
 * deleteTarget can stop the job, deletes the output file and screenshot, cancels queued jobs
 * tagged with the id and removes the record.
 */
package com.velrevel.mediatoolbox.ui;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.view.menu.MenuPopupHelper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PopupMenu;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.birbit.android.jobqueue.TagConstraint;
import com.velrevel.mediatoolbox.DebugLog;
import com.velrevel.mediatoolbox.VelreVel;
import com.velrevel.mediatoolbox.R;
import com.velrevel.mediatoolbox.binding.FragmentHistoriesBinding;
import com.velrevel.mediatoolbox.job.JobConstants;
import com.velrevel.mediatoolbox.job.MiniTarget;
import com.velrevel.mediatoolbox.tools.AppSettings;
import com.velrevel.mediatoolbox.tools.MediaJobServiceClient;
import com.velrevel.mediatoolbox.tools.MiniUtils;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.functions.Function;
import io.realm.Realm;

import java.io.File;
import java.util.List;

public class HistoriesFragment extends Fragment implements HistoryListAdapter.OnItemClickListener  {

	private OnFragmentInteractionListener interactionListener;
	private FragmentHistoriesBinding binding;
	/**
	 * Opened in onCreate and closed in onDetach; the adapter's live query results are read from
	 * this instance.
	 */
	private Realm realm;
	/**
	 * Client for the media job service, created in onCreate and disconnected in onDestroy;
	 * deleteTarget uses it to stop a running job.
	 */
	private MediaJobServiceClient jobService;

	public HistoriesFragment() {
		// Required empty public constructor
	}

	public static HistoriesFragment newInstance() {
		return new HistoriesFragment();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must be open before onCreateView, which builds the list query on this instance.
		realm = Realm.getDefaultInstance();
		jobService = new MediaJobServiceClient(getActivity());
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if( jobService != null ) {
			jobService.disconnect();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							Bundle savedInstanceState) {
		binding = FragmentHistoriesBinding.inflate(inflater, container, false);

		// Only records with both the target and output URIs flagged valid are listed, sorted
		// ascending by created_at. The async results fill in later, and the adapter, built with
		// auto-update on, redraws as they load and change.
		HistoryListAdapter adapter = new HistoryListAdapter(getActivity(), 
				realm.where(MiniTarget.class)
					.equalTo("targetUriValid", true)
					.equalTo("outputUriValid", true)
					.findAllSortedAsync("created_at"));
		// The fragment itself receives row and menu clicks; the adapter keeps this listener in a
		// static field.
		adapter.setOnItemClickListener(this);
		
		binding.recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
		binding.recyclerView.setAdapter( adapter );
		// allows for optimizations if all items are of the same size:
		binding.recyclerView.setHasFixedSize(true);
		return binding.getRoot(); 
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
	}

	@Override
	public void onDetach() {
		super.onDetach();
		interactionListener = null;
		// Closes the Realm opened in onCreate, which backs the list adapter's results.
		realm.close();
	}

	@Override 
	public void onItemClicked(View v, MiniTarget target) {
		String path = String.format("file://%s/%s.%s", 
				AppSettings.getInstance().getString("download_path"),
				target.getOutputUri(), 
				target.getOutputUriExt());
				
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(path));
		// Transcode and segment jobs are typed as Matroska video, and every other kind as Matroska
		// audio; setDataAndType replaces the data given to the constructor.
		if( target.getKindOfMedia() == JobConstants.KIND_TRANSCODE ||
				target.getKindOfMedia() == JobConstants.KIND_SEGMENT ) {
			intent.setDataAndType(Uri.parse(path), "video/x-matroska");
		} else {
			intent.setDataAndType(Uri.parse(path), "audio/x-matroska");
		}
		
		List<ResolveInfo> list = getActivity().getPackageManager().queryIntentActivities(intent, 0);
		// The activity is started only when at least one activity resolves the intent, so with no
		// matching viewer the click does nothing instead of throwing ActivityNotFoundException.
		if( list.size() > 0 ) {
			startActivity(intent);
		}
	}
	
	@Override 
	public void onItemMenuClicked(View v, final MiniTarget target) {

		// Builds a popup that offers Delete for finished jobs and Cancel for unfinished ones.
		// Either choice asks for confirmation before calling deleteTarget, with stopOnly false for
		// delete and true for cancel.
		PopupMenu popupMenu = new PopupMenu(this.getActivity(), v);
		MenuInflater inflater = popupMenu.getMenuInflater();
		inflater.inflate(R.menu.item_context_menu, popupMenu.getMenu());
		Menu rootMenu =  popupMenu.getMenu();
		if( target.isCurrentJobDone()) {
			rootMenu.findItem(R.id.action_delete).setVisible(true);
			rootMenu.findItem(R.id.action_cancel).setVisible(false);
		} else {
			rootMenu.findItem(R.id.action_delete).setVisible(false);
			rootMenu.findItem(R.id.action_cancel).setVisible(true);
		}

		popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				switch (item.getItemId())  {
				case R.id.action_delete: 
					final String delete_path = AppSettings.getInstance().getString("download_path");
					// The content reads as "Remove Media:" then a line break and the path, e.g.
					// /sdcard/Media/clip.mkv ?, because the leading format argument is empty.
					new MaterialDialog.Builder(getActivity())
						.title(android.R.string.dialog_alert_title)
						.content( "Remove Media:" + String.format("%s\n%s/%s.%s%s", "", 
										delete_path,
										target.getOutputUri(),
										target.getOutputUriExt(), " ?"))
						.positiveText("Remove")
						.negativeText(android.R.string.cancel)
						.onPositive(new MaterialDialog.SingleButtonCallback() { 
								@Override
								public void onClick(MaterialDialog materialDialog, DialogAction dialogAction) {
									deleteTarget(false, target.getId());
								}
						})
						.show();
					break;
				case R.id.action_cancel:
					// Here the positive button carries the system Cancel label and triggers the
					// stop; the negative Resume button only dismisses, leaving the job running.
					new MaterialDialog.Builder(getActivity())
						.title(android.R.string.dialog_alert_title)
						.content( "Stop & cancel downloading: \n" + 
								String.format("%s", target.getOutputUri()))
						.positiveText(android.R.string.cancel)
						.negativeText("Resume")
						.onPositive(new MaterialDialog.SingleButtonCallback() { 
								@Override
								public void onClick(MaterialDialog materialDialog, DialogAction dialogAction) {
									deleteTarget(true, target.getId());
								}
						})
						.show();
				 	break;
				default:
					break;
				}
				// Returns false for every item, including after a dialog has been shown.
				return false;
			}
		});
		
		// Force icons to show
		try {
			// Shows the same menu through MenuPopupHelper to force icons; any exception, such as a
			// failed cast, falls back to the plain PopupMenu.show().
			MenuPopupHelper popup = new MenuPopupHelper(getActivity(), (MenuBuilder)popupMenu.getMenu(), v);
			popup.setForceShowIcon(true);
			popup.show();
		} catch (Exception e) {
			popupMenu.show();
		}
	}
	
	private void deleteTarget( final boolean stopOnly, final String id) {
		// Uses its own Realm instance, closed in the success or error callback, so the async
		// transaction does not depend on the fragment's instance. In both modes it removes the
		// output file, the screenshot, any pending queued job tagged with the id, and the record.
		final Realm defaultInstance = Realm.getDefaultInstance();
		defaultInstance.executeTransactionAsync(new Realm.Transaction() {
			@Override
			public void execute(Realm realm) {
				// The record is fetched again by id inside the transaction's Realm, because Realm
				// objects are confined to the thread that loaded them and this block runs on a
				// background thread.
				MiniTarget target = realm.where(MiniTarget.class)
						.equalTo("id", id)
						.findFirst();
				
				String downloadPath = AppSettings.getInstance().getString("download_path");
				String imgPath = AppSettings.getInstance().getString("img_path");
				String path = String.format("%s/%s.%s", 
					downloadPath,
					target.getOutputUri(),
					target.getOutputUriExt());
				// Screenshots are named by record id, e.g. img_path /sdcard/img and id abc give
				// /sdcard/img/abc.png.
				String screenShotPath = String.format("%s/%s.png",
					imgPath,
					id);

				if(stopOnly) {
					// The stop request is awaited, but not the job's end, so the files below may be
					// deleted while the job is still stopping.
					jobService.connectJobService()
						.flatMap(new Function<Boolean, ObservableSource<Boolean>>() {
							@Override 
							public ObservableSource<Boolean> apply(Boolean b) throws Exception {
								final String ticketId = MiniUtils.getTicketById(id);
								// A null or empty ticket id emits false without contacting the
								// service; otherwise stopJob is asked to stop that ticket.
								if( TextUtils.isEmpty(ticketId)) {
									return Observable.just(false);
								} else {
									return jobService.stopJob(ticketId, true);
								}
							}
						}).blockingSubscribe();
				}
				// Each file is deleted only if it exists, so a missing output or screenshot is
				// skipped.
				File file = new File(path);
				if( file.exists() ) {
					DebugLog.debug(this, "deleting " + path);
					file.delete();
				}
				// delete screenshot
				file = new File(screenShotPath);
				if( file.exists() ) {
					DebugLog.debug(this, "deleting " + screenShotPath);
					file.delete();
				}
				// Pending jobs are cancelled in the job queue by the tag equal to the record id,
				// which matches any job carrying that tag.
				if( target.isCurrentJobPending()) {
					VelreVel.getInstance().getJobManager().cancelJobs(TagConstraint.ANY, id);
				}
				// Removing the record makes the adapter's auto-updating results drop its row.
				target.deleteFromRealm();
			}
		}, new Realm.Transaction.OnSuccess() {
			@Override
			public void onSuccess() {
				// Both callbacks run on the thread that started the transaction and close the
				// instance opened at the top of deleteTarget.
				defaultInstance.close();
			}
		}, new Realm.Transaction.OnError() {
			@Override
			public void onError(Throwable error) {
				// Transaction failed and was automatically canceled.
				DebugLog.debug(this, "error ki = " + error.getMessage());
				defaultInstance.close();
			}
		});
	}
	
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
}
