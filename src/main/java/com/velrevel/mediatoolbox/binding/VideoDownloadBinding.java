/*
 * Exposes the views of the fragment_video_download layout as typed fields: the URL search bar, the
 * swipe-refresh container, the web view and the parsing action button. Unlike the two box
 * bindings, it also offers inflate helpers. These inflate the layout through DataBindingUtil and
 * return this binding, which is then built by the same constructor that bind uses once the root
 * tag has been checked. The root LinearLayout is kept in a private field, so callers reach only
 * the four child views.
 */
package com.velrevel.mediatoolbox.binding;

import android.databinding.DataBindingComponent;
import android.databinding.DataBindingUtil;
import android.databinding.ViewDataBinding;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.velrevel.mediatoolbox.R;
import com.lapism.searchview.SearchView;

import im.delight.android.webview.AdvancedWebView;

public class VideoDownloadBinding extends ViewDataBinding {

    /**
     * Set to -1 so the binding stays pending until executeBindings first clears it.
     */
    private long mDirtyFlags = -1;

    public final FloatingActionButton fabParsing;
    /**
     * Private, unlike the other view fields, so callers get at the root only through the base
     * binding.
     */
    private final LinearLayout root;

    public final AdvancedWebView webkit;

    public final SearchView webkitUrlBar;
    public final SwipeRefreshLayout webviewRefresh;
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    private static final SparseIntArray sViewsWithIds;
    static {
        // Slot 0 holds the root LinearLayout and the four ids fill slots 1 to 4, so mapBindings
        // gets an array of size 5.
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.webkit_url_bar, 1);
        sViewsWithIds.put(R.id.webview_refresh, 2);
        sViewsWithIds.put(R.id.webkit, 3);
        sViewsWithIds.put(R.id.fab_parsing, 4);
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags;
        synchronized(this) {
                dirtyFlags = mDirtyFlags;
                mDirtyFlags = 0;
        }
    }
    @Override
    public void invalidateAll() {
        synchronized(this) {
                mDirtyFlags = 1;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
            // Returns false for every variable id, because the layout declares none.
            return false;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    public VideoDownloadBinding(DataBindingComponent bindingComponent, View root) {
        super(bindingComponent, root, 0);
        final Object[] bindings = mapBindings(bindingComponent, root, 5, sIncludes, sViewsWithIds);
        this.fabParsing = (FloatingActionButton) bindings[4];
        this.root = (LinearLayout) bindings[0];
        // Clears the root's layout marker tag after mapping.
        this.root.setTag(null);
        this.webkit = (AdvancedWebView) bindings[3];
        this.webkitUrlBar = (SearchView) bindings[1];
        this.webviewRefresh = (SwipeRefreshLayout) bindings[2];
        // Stores this binding on the root view so it can be found from that view later.
        setRootTag(root);
        invalidateAll();
    }

    public static VideoDownloadBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot) {
        // Uses the process-wide default DataBindingComponent, so callers need not supply one.
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }
    public static VideoDownloadBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot, DataBindingComponent bindingComponent) {
        // The layout id is passed in directly; DataBindingUtil inflates it and returns the binding
        // cast to this type.
        return (VideoDownloadBinding)DataBindingUtil.<VideoDownloadBinding>inflate(inflater, com.velrevel.mediatoolbox.R.layout.fragment_video_download, root, attachToRoot, bindingComponent);
    }
    public static VideoDownloadBinding bind(View view, DataBindingComponent bindingComponent) {
        // Rejects any view whose tag is not this layout's marker, naming the tag it found.
        if (!"layout/fragment_video_download_0".equals(view.getTag())) {
            throw new RuntimeException("view tag isn't correct on view:" + view.getTag());
        }
        return new VideoDownloadBinding(bindingComponent, view);
    }

}
