/*
 * Exposes the views of the output_uri_box layout as typed final fields: pairs of value and
 * description TextViews for video, audio, size and duration, the input URL label, and the output
 * name field with its wrapper and extension label. The static table gives each of the thirteen
 * views with an id its slot in the array that mapBindings fills, and the constructor casts each
 * slot into its field. The layout declares no variables, so executeBindings only resets the dirty
 * flag and both setVariable and onFieldChange report that nothing was handled.
 */
package com.velrevel.mediatoolbox.binding;

import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.support.design.widget.TextInputEditText;
import android.support.design.widget.TextInputLayout;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velrevel.mediatoolbox.R;

public class OutputUriBoxBinding extends ViewDataBinding {

    /**
     * Set to -1 so the binding reports pending bindings until the first executeBindings, which
     * sets it to 0; invalidateAll sets it to 1.
     */
    private long mDirtyFlags = -1;

    public final View centerShim;
    public final RelativeLayout rootLayout;

    public final TextView inputIsAudio;
    public final TextView inputIsAudioDesc;
    public final TextView inputIsVideo;
    public final TextView inputIsVideoDesc;
    public final TextView inputMediaDuration;
    public final TextView inputMediaDurationDesc;
    public final TextView inputMediaSize;
    public final TextView inputMediaSizeDesc;
    public final TextView inputUrlLabel;
    public final TextView outputFileExt;
    public final TextInputEditText outputUrl;
    public final TextInputLayout outputUrlWrap;
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    private static final SparseIntArray sViewsWithIds;
    static {
        // Slots 1 to 13 go to the views with ids; slot 0 is reserved for the root RelativeLayout.
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.input_url_label, 1);
        sViewsWithIds.put(R.id.input_is_video, 2);
        sViewsWithIds.put(R.id.input_is_video_desc, 3);
        sViewsWithIds.put(R.id.input_is_audio, 4);
        sViewsWithIds.put(R.id.input_is_audio_desc, 5);
        sViewsWithIds.put(R.id.input_media_size, 6);
        sViewsWithIds.put(R.id.input_media_size_desc, 7);
        sViewsWithIds.put(R.id.input_media_duration, 8);
        sViewsWithIds.put(R.id.input_media_duration_desc, 9);
        sViewsWithIds.put(R.id.output_url_wrap, 10);
        sViewsWithIds.put(R.id.output_url, 11);
        sViewsWithIds.put(R.id.output_file_ext, 12);
        sViewsWithIds.put(R.id.centerShim, 13);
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
            // No variable id is accepted, because the layout declares none.
            return false;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // With no observed fields, a field change never asks for a rebind.
        return false;
    }

    public OutputUriBoxBinding(DataBindingComponent bindingComponent, View root) {
        super(bindingComponent, root, 0);
        // The size is 14: the slots used run from 0 for the root up to 13 for centerShim.
        final Object[] bindings = mapBindings(bindingComponent, root, 14, sIncludes, sViewsWithIds);
        this.centerShim = (View) bindings[13];
        this.rootLayout = (RelativeLayout) bindings[0];
        // Drops the layout marker from the root tag once the views are mapped.
        this.rootLayout.setTag(null);
        this.inputIsAudio = (TextView) bindings[4];
        this.inputIsAudioDesc = (TextView) bindings[5];
        this.inputIsVideo = (TextView) bindings[2];
        this.inputIsVideoDesc = (TextView) bindings[3];
        this.inputMediaDuration = (TextView) bindings[8];
        this.inputMediaDurationDesc = (TextView) bindings[9];
        this.inputMediaSize = (TextView) bindings[6];
        this.inputMediaSizeDesc = (TextView) bindings[7];
        this.inputUrlLabel = (TextView) bindings[1];
        this.outputFileExt = (TextView) bindings[12];
        this.outputUrl = (TextInputEditText) bindings[11];
        this.outputUrlWrap = (TextInputLayout) bindings[10];
        // Stores this binding on the root view so it can be found from that view later.
        setRootTag(root);
        invalidateAll();
    }

    public static OutputUriBoxBinding bind(View view, DataBindingComponent bindingComponent) {
        // The marker test rejects views inflated from another layout before any cast is attempted.
        if (!"layout/output_uri_box_0".equals(view.getTag())) {
            throw new RuntimeException("view tag isn't correct on view:" + view.getTag());
        }
        return new OutputUriBoxBinding(bindingComponent, view);
    }

}
