/*
 * Exposes the dashboard's two tool cards as typed fields. mapBindings places views into slots by
 * the id table, and the constructor casts those slots into fields. The root stays private and has
 * its tag cleared, and the dirty flag only tracks whether a rebind is pending.
 */
package com.velrevel.mediatoolbox.binding;

import android.databinding.DataBindingComponent;
import android.databinding.DataBindingUtil;
import android.databinding.ViewDataBinding;
import android.support.v7.widget.CardView;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.velrevel.mediatoolbox.R;

/**
 * Binding for the fragment_tools layout: the two tool cards plus the root. It has no variables, so
 * setVariable and onFieldChange always return false.
 */
public class FragmentToolsBinding extends ViewDataBinding {

    /**
     * -1 until the first executeBindings, 1 after invalidateAll, and 0 when up to date.
     */
    private long mDirtyFlags = -1;

    public final CardView dashStreamDownloaderWrap;
    public final CardView dashVideoDownloaderWrap;
    /**
     * Inside the constructor, root names the View parameter, so setRootTag receives the parameter
     * while this.root receives slot 0.
     */
    private final LinearLayout root;
    /**
     * No includes, so mapBindings gets null for the include table.
     */
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    private static final SparseIntArray sViewsWithIds;
    static {
        // Slot 0 is the root, so the two ids take slots 1 and 2 and the size is 3.
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.dash_stream_downloader_wrap, 1);
        sViewsWithIds.put(R.id.dash_video_downloader_wrap, 2);
    }

    @Override
    protected void executeBindings() {
        synchronized(this) {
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
            return mDirtyFlags != 0;
        }
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
            return false;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    public FragmentToolsBinding(DataBindingComponent bindingComponent, View root) {
        super(bindingComponent, root, 0);
        // The count 3 must exceed the highest slot index in the id table, which is 2.
        final Object[] bindings = mapBindings(bindingComponent, root, 3, sIncludes, sViewsWithIds);
        this.dashStreamDownloaderWrap = (CardView) bindings[1];
        this.dashVideoDownloaderWrap = (CardView) bindings[2];
        this.root = (LinearLayout) bindings[0];
        // Clearing the layout tag means a later bind on this view throws.
        this.root.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    public static FragmentToolsBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot) {
        return DataBindingUtil.<FragmentToolsBinding>inflate(inflater, R.layout.fragment_tools, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }

    public static FragmentToolsBinding bind(View view, DataBindingComponent bindingComponent) {
        // Rejects any view not inflated from fragment_tools, or already bound.
        if (!"layout/fragment_tools_0".equals(view.getTag())) {
            throw new RuntimeException("view tag isn't correct on view:" + view.getTag());
        }
        return new FragmentToolsBinding(bindingComponent, view);
    }

}
