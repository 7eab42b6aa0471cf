/*
 * Shows the tool dashboard and reports which tool was picked to the hosting activity. onAttach
 * requires the context to implement OnActionToolSelectedListener and throws otherwise; onDetach
 * clears the listener. The two click handlers wired in onCreateView send TOOL_ID_FIRST or
 * TOOL_ID_SECOND, and skip the call once the listener is null.
 */
package com.velrevel.mediatoolbox.ui;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velrevel.mediatoolbox.binding.FragmentToolsBinding;

public class ToolsFragment extends Fragment {
	/**
	 * The class's fully qualified name, exposed as a tag for this fragment.
	 */
	public static String fragmentTag = ToolsFragment.class.getName();
	/**
	 * Tool ids passed to onSelectedTool; the handlers in onCreateView send only the first and the
	 * second.
	 */
	public static int TOOL_ID_FIRST = 1;
	public static int TOOL_ID_SECOND = 2;
	public static int TOOL_ID_THIRD = 3;
	
	private OnActionToolSelectedListener toolListener;
	private FragmentToolsBinding binding;

	public ToolsFragment() {
	}

	public static ToolsFragment newInstance() {
		return new ToolsFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							Bundle savedInstanceState) {
		binding = FragmentToolsBinding.inflate(inflater, container, false);

		binding.dashStreamDownloaderWrap.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (toolListener != null) {
					toolListener.onSelectedTool(TOOL_ID_FIRST);
				}
			}
		});

		binding.dashVideoDownloaderWrap.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (toolListener != null) {
					toolListener.onSelectedTool(TOOL_ID_SECOND);
				}
			}
		});


		return binding.getRoot();
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);

		// A host that lacks the interface fails with a RuntimeException as soon as it attaches,
		// instead of clicks silently doing nothing.
		if( context instanceof OnActionToolSelectedListener) {
			toolListener = (OnActionToolSelectedListener) context;
		} else {
			throw new RuntimeException(context.toString() + " must implement OnActionToolSelectedListener");
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		toolListener = null;
	}
	
	public interface OnActionToolSelectedListener {
		void onSelectedTool( int toolId );
	}
}
