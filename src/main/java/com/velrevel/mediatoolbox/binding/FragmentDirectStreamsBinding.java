/*
 * Binds the direct-streams screen's inflated views to typed fields. The constructor walks the tree
 * once with mapBindings, using the include table and the id table to place each view or nested
 * binding in a numbered slot, then casts the slots into fields. With no variables, the dirty flag
 * only tracks whether a rebind is pending.
 */
package com.velrevel.mediatoolbox.binding;

import android.databinding.DataBindingComponent;
import android.databinding.DataBindingUtil;
import android.databinding.ViewDataBinding;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.velrevel.mediatoolbox.R;
import com.velrevel.mediatoolbox.ui.TargetMediaButton;

import at.grabner.circleprogress.CircleProgressView;

/**
 * Binding for the fragment_direct_streams layout: the included URL form and info box, the download
 * button and the progress circle. It has no variables, so setVariable and onFieldChange always
 * return false.
 */
public class FragmentDirectStreamsBinding extends ViewDataBinding {

    /**
     * Starts at -1, so a fresh binding reports pending work until its first executeBindings. 1
     * means invalidated and 0 means up to date.
     */
    private long mDirtyFlags = -1;

    public final TargetMediaButton downloadButton;
    public final OutputUriBoxBinding infoLayout;
    public final CircleProgressView progressView;
    public final LinearLayout rootView;
    public final InputUriBoxBinding urlLayout;
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    private static final SparseIntArray sViewsWithIds;
    static {
        // The includes are direct children of the root (slot 0) and take slots 1 and 2; the
        // bindings for them are made from each included layout's own root tag.
        sIncludes = new ViewDataBinding.IncludedLayouts(5);
        sIncludes.setIncludes(0,
                new String[] {"input_uri_box", "output_uri_box"},
                new int[] {1, 2},
                new int[] {R.layout.input_uri_box, R.layout.output_uri_box});
        sViewsWithIds = new SparseIntArray();
        // The view ids take slots 3 and 4, after the two includes; the slot count of 5 passed to
        // mapBindings must cover slot 4.
        sViewsWithIds.put(R.id.download_button, 3);
        sViewsWithIds.put(R.id.progress_view, 4);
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

    public FragmentDirectStreamsBinding(DataBindingComponent bindingComponent, View root) {
        super(bindingComponent, root, 0);
        // Slots: 0 is the root, 1 and 2 are the included bindings, 3 is the download button and 4
        // is the progress view.
        final Object[] bindings = mapBindings(bindingComponent, root, 5, sIncludes, sViewsWithIds);
        this.rootView = (LinearLayout) bindings[0];
        // This clears the layout tag from the root, so a later bind on the same view fails the tag
        // check. setRootTag then attaches this binding to the root.
        this.rootView.setTag(null);
        this.urlLayout = (InputUriBoxBinding) bindings[1];
        this.infoLayout = (OutputUriBoxBinding) bindings[2];
        this.downloadButton = (TargetMediaButton) bindings[3];
        this.progressView = (CircleProgressView) bindings[4];
        setRootTag(root);
        // Marks the binding dirty and schedules a rebind. With no expressions, the rebind only
        // resets the flag to 0.
        invalidateAll();
    }

    public static FragmentDirectStreamsBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot) {
        return DataBindingUtil.<FragmentDirectStreamsBinding>inflate(inflater, R.layout.fragment_direct_streams, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }

    public static FragmentDirectStreamsBinding bind(View view, DataBindingComponent bindingComponent) {
        // A view from another layout, or one already bound (its tag was cleared), fails here.
        if (!"layout/fragment_direct_streams_0".equals(view.getTag())) {
            throw new RuntimeException("view tag isn't correct on view:" + view.getTag());
        }
        return new FragmentDirectStreamsBinding(bindingComponent, view);
    }

}
