/*
 * Translates between layouts and their generated binding classes. getLayoutId turns a root tag
 * into a layout id, and getDataBinder turns that id plus the inflated root into a binding by
 * calling that class's bind. Both switch over the same six layouts; anything else gives 0 or null.
 */
package android.databinding;

import android.view.View;

import com.velrevel.mediatoolbox.R;
import com.velrevel.mediatoolbox.binding.FragmentDirectStreamsBinding;
import com.velrevel.mediatoolbox.binding.FragmentHistoriesBinding;
import com.velrevel.mediatoolbox.binding.FragmentToolsBinding;
import com.velrevel.mediatoolbox.binding.InputUriBoxBinding;
import com.velrevel.mediatoolbox.binding.OutputUriBoxBinding;
import com.velrevel.mediatoolbox.binding.VideoDownloadBinding;

/**
 * Maps each bound layout, by id or by its root tag "layout/<name>_0", to its binding class, as the
 * data-binding build step generates it; DataBindingUtil asks it for every inflate and bind.
 */
class DataBinderMapper {
    /** The app's minSdkVersion; ViewDataBinding picks its rebind scheduling from it. */
    final static int TARGET_MIN_SDK = 19;

    /**
     * The shown bind methods throw a RuntimeException when the view's tag differs from their
     * layout's own tag, so the view must come from the layout whose id is passed. The
     * fragment_video_download layout is bound by VideoDownloadBinding.
     */
    public ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View view, int layoutId) {
        switch (layoutId) {
            case R.layout.fragment_direct_streams:
                return FragmentDirectStreamsBinding.bind(view, bindingComponent);
            case R.layout.fragment_histories:
                return FragmentHistoriesBinding.bind(view, bindingComponent);
            case R.layout.fragment_tools:
                return FragmentToolsBinding.bind(view, bindingComponent);
            case R.layout.fragment_video_download:
                return VideoDownloadBinding.bind(view, bindingComponent);
            case R.layout.input_uri_box:
                return InputUriBoxBinding.bind(view, bindingComponent);
            case R.layout.output_uri_box:
                return OutputUriBoxBinding.bind(view, bindingComponent);
        }
        // Any layout without data binding lands here with null, as does id 0 from getLayoutId.
        return null;
    }

    /**
     * Multi-root layouts are not mapped, so every call returns null.
     */
    ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View[] views, int layoutId) {
        return null;
    }

    /**
     * Example: tag "layout/fragment_tools_0" gives R.layout.fragment_tools, while a null or
     * unknown tag gives 0.
     */
    int getLayoutId(String tag) {
        if (tag == null) {
            return 0;
        }
        switch (tag) {
            case "layout/fragment_direct_streams_0":
                return R.layout.fragment_direct_streams;
            case "layout/fragment_histories_0":
                return R.layout.fragment_histories;
            case "layout/fragment_tools_0":
                return R.layout.fragment_tools;
            case "layout/fragment_video_download_0":
                return R.layout.fragment_video_download;
            case "layout/input_uri_box_0":
                return R.layout.input_uri_box;
            case "layout/output_uri_box_0":
                return R.layout.output_uri_box;
        }
        return 0;
    }

    /**
     * No BR names are mapped, so every id gives null.
     */
    String convertBrIdToString(int id) {
        return null;
    }
}
