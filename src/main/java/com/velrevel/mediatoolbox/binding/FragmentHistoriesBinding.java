/*
 * Gives the histories screen a typed handle on its single RecyclerView, which is also the root.
 * mapBindings fills one slot with no include or id tables, and the dirty flag only records whether
 * a rebind is pending.
 */
package com.velrevel.mediatoolbox.binding;

import android.databinding.DataBindingComponent;
import android.databinding.DataBindingUtil;
import android.databinding.ViewDataBinding;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velrevel.mediatoolbox.R;

/**
 * Binding for the fragment_histories layout, whose root is the job list itself. It has no
 * variables, so setVariable and onFieldChange always return false.
 */
public class FragmentHistoriesBinding extends ViewDataBinding {

    /**
     * -1 before the first pass, 1 after invalidateAll, and 0 once executeBindings has run;
     * hasPendingBindings is true for any nonzero value.
     */
    private long mDirtyFlags = -1;

    public final RecyclerView recyclerView;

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

    public FragmentHistoriesBinding(DataBindingComponent bindingComponent, View root) {
        super(bindingComponent, root, 0);
        final Object[] bindings = mapBindings(bindingComponent, root, 1, null, null);
        this.recyclerView = (RecyclerView) bindings[0];
        // With the root's layout tag cleared, calling bind again on this view fails the tag check.
        this.recyclerView.setTag(null);
        setRootTag(root);
        // Schedules the first pass, which only resets the dirty flag because no expressions exist.
        invalidateAll();
    }

    public static FragmentHistoriesBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot) {
        return DataBindingUtil.<FragmentHistoriesBinding>inflate(inflater, R.layout.fragment_histories, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }

    public static FragmentHistoriesBinding bind(View view, DataBindingComponent bindingComponent) {
        // Only a root inflated from fragment_histories and not yet bound carries this tag.
        if (!"layout/fragment_histories_0".equals(view.getTag())) {
            throw new RuntimeException("view tag isn't correct on view:" + view.getTag());
        }
        return new FragmentHistoriesBinding(bindingComponent, view);
    }

}
