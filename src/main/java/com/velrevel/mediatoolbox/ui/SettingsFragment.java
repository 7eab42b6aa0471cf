/*
 * Builds the settings screen from the main preference XML. The download path is shown as a
 * read-only summary, and the version entry gets a fixed summary string. Tapping the version entry
 * seven times flips the show_debug_log setting through toggleDebugLog and restarts the count.
 * onCreateRecyclerView supplies the list from pref_layout with the default layout manager and the
 * preference accessibility delegate.
 */
package com.velrevel.mediatoolbox.ui;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.preference.EditTextPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.Toast;

import com.velrevel.mediatoolbox.R;
import com.velrevel.mediatoolbox.tools.AppSettings;

public class SettingsFragment extends PreferenceFragmentCompat {
	private OnFragmentInteractionListener listener; 
	/**
	 * Counts taps on the version entry; reset to zero in onCreatePreferences and after every
	 * seventh tap.
	 */
	private int debugTapCount;
	
	public SettingsFragment() {
		// Required empty public constructor
	}

	public static SettingsFragment newInstance() {
		return new SettingsFragment();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onCreatePreferences(Bundle bundle, String s) {

		addPreferencesFromResource(R.xml.main);
		getPreferenceManager().getSharedPreferences();
		EditTextPreference downloadPref = (EditTextPreference) findPreference("download_path");
		// The path can be read but not edited here; if the key is missing from the XML, the null
		// preference is skipped.
		if( downloadPref != null ) {
			// update a preference summary
			downloadPref.setSummary(downloadPref.getText());
			downloadPref.setEnabled(false);
		}

		debugTapCount = 0;
		Preference versionPref = findPreference("settings_app_version");
		if( versionPref != null ) {
			versionPref.setSummary("1.0.5.1");
			versionPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override 
				public boolean onPreferenceClick(final Preference pref) {
					debugTapCount++;
					// Taps one to six only count; the seventh toggles and restarts at zero, so the
					// fourteenth toggles back.
					if( debugTapCount >= 7 ) {
						toggleDebugLog();
						debugTapCount = 0;
					}
					// Returning false leaves the click unhandled, so the preference's default
					// click handling still runs.
					return false;
				}
			});
		}
	
	}

	private void toggleDebugLog() {
		// Defaults to false when unset, so the first toggle turns the log on and the toast reads
		// "Debug Log true".
		boolean log = AppSettings.getInstance().getBoolean("show_debug_log", false);
		AppSettings.getInstance().setBoolean("show_debug_log",!log);
		Toast.makeText(getActivity(), "Debug Log "+ (!log), Toast.LENGTH_LONG).show();
	}
	
	@Override
	public RecyclerView onCreateRecyclerView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// pref_layout must have a RecyclerView as its root view, or this cast throws.
		RecyclerView recyclerView = (RecyclerView)inflater.inflate(R.layout.pref_layout, container, false);
		recyclerView.setLayoutManager(onCreateLayoutManager());
		recyclerView.setAccessibilityDelegateCompat(new android.support.v7.preference.PreferenceRecyclerViewAccessibilityDelegate(recyclerView));
		return recyclerView;
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
	}

	@Override
	public void onDetach() {
		super.onDetach();
		listener = null;
	}

	public interface OnFragmentInteractionListener {
		void onFragmentInteraction(Uri uri);
	}
}
