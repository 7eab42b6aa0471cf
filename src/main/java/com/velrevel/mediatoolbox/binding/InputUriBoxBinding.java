/*
 * Exposes the views of the input_uri_box layout as typed final fields, so callers reach the URL
 * field, its wrapper, the check and paste buttons and the progress bar without looking them up by
 * id. The static id table tells mapBindings which array slot each view lands in, and the
 * constructor casts each slot into its field. The layout has no variables, so a rebind only clears
 * the dirty flag and setVariable accepts nothing.
 */
package com.velrevel.mediatoolbox.binding;

import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.support.design.widget.TextInputEditText;
import android.support.design.widget.TextInputLayout;
import android.support.v7.widget.AppCompatButton;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velrevel.mediatoolbox.R;

public class InputUriBoxBinding extends ViewDataBinding {

    /**
     * Starts at -1, with every bit set, so the binding counts as pending until the first
     * executeBindings clears it to 0; invalidateAll sets it back to 1.
     */
    private long mDirtyFlags = -1;

    public final View centerShim;
    public final AppCompatButton checkUrlAction;
    public final ProgressBar checkUrlProgress;
    public final RelativeLayout rootLayout;

    public final TextView formTitle;
    public final TextInputEditText inputUrl;
    public final TextInputLayout inputUrlWrap;
    public final AppCompatButton pasteUrlAction;
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    private static final SparseIntArray sViewsWithIds;
    static {
        // Slot 0 is kept for the root view, so the seven ids take slots 1 to 7.
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.form_title, 1);
        sViewsWithIds.put(R.id.input_url_wrap, 2);
        sViewsWithIds.put(R.id.input_url, 3);
        sViewsWithIds.put(R.id.check_url_progress, 4);
        sViewsWithIds.put(R.id.check_url_action, 5);
        sViewsWithIds.put(R.id.centerShim, 6);
        sViewsWithIds.put(R.id.paste_url_action, 7);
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
            // Returns false for every variable id, because this layout declares no variables.
            return false;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    public InputUriBoxBinding(DataBindingComponent bindingComponent, View root) {
        super(bindingComponent, root, 0);
        // The size is 8: the highest slot used is 7, plus one for the root at slot 0.
        final Object[] bindings = mapBindings(bindingComponent, root, 8, sIncludes, sViewsWithIds);
        this.centerShim = (View) bindings[6];
        this.checkUrlAction = (AppCompatButton) bindings[5];
        this.checkUrlProgress = (ProgressBar) bindings[4];
        this.rootLayout = (RelativeLayout) bindings[0];
        // Clears the root's tag, which held the layout marker checked in bind, once mapping has
        // used it.
        this.rootLayout.setTag(null);
        this.formTitle = (TextView) bindings[1];
        this.inputUrl = (TextInputEditText) bindings[3];
        this.inputUrlWrap = (TextInputLayout) bindings[2];
        this.pasteUrlAction = (AppCompatButton) bindings[7];
        // Stores this binding on the root view so the binding can later be found from that view.
        setRootTag(root);
        invalidateAll();
    }

    public static InputUriBoxBinding bind(View view, DataBindingComponent bindingComponent) {
        // Only a view tagged with this layout's marker is accepted, so a view from another layout
        // fails here with its tag in the message instead of a cast failing inside the constructor.
        if (!"layout/input_uri_box_0".equals(view.getTag())) {
            throw new RuntimeException("view tag isn't correct on view:" + view.getTag());
        }
        return new InputUriBoxBinding(bindingComponent, view);
    }

}
