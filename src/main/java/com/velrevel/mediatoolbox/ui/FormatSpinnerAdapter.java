/*
 * Fills a spinner with one row per YtdlMediaFormat, showing the format's label and an icon that
 * marks it as video or audio. The closed spinner and its drop-down rows are both built by the same
 * method from the layout passed to the constructor, so they look the same. The list given to the
 * constructor goes to the base ArrayAdapter and is also kept in a field, and rows read their item
 * by position from that field.
 */
package com.velrevel.mediatoolbox.ui;

import android.content.Context;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.velrevel.mediatoolbox.R;
import com.velrevel.mediatoolbox.tools.parser.ytdl.YtdlMediaFormat;

import java.util.List;

public class FormatSpinnerAdapter extends ArrayAdapter<YtdlMediaFormat> {
    private List<YtdlMediaFormat> formats;
    private LayoutInflater inflater;
    private int layoutRes;


    /**
     * The layout resource must contain the spinner_media_type_icon image view and the
     * spinner_media_label text view, because inflateItemView looks both up and uses them without
     * null checks.
     */
    public FormatSpinnerAdapter(@NonNull Context context, @LayoutRes int resource,
                                List<YtdlMediaFormat> list) {
        super(context, resource, list);
        this.formats = list;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.layoutRes = resource;
    }

    @NonNull
    @Override
    public View getDropDownView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        return inflateItemView(position, convertView, parent);
    }

    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        return inflateItemView(position, convertView, parent);
    }

    /**
     * Inflates a new row from layoutRes on every call, passing parent only for layout parameters,
     * then fills it from formats at the given position; a position outside the list makes get
     * throw.
     */
    public View inflateItemView(final int position, View convertView, ViewGroup parent) {
        View view = this.inflater.inflate(layoutRes, parent, false);
        YtdlMediaFormat itemFormat = formats.get(position);
        ImageView mediaTypeIcon = view.findViewById(R.id.spinner_media_type_icon);
        TextView labelView  = view.findViewById(R.id.spinner_media_label);

        labelView.setText(itemFormat.getLabel());
        // A format flagged as video gets the camera icon; every other format gets the speaker
        // icon.
        if (itemFormat.isVideo()) {
            mediaTypeIcon.setImageResource(R.drawable.ic_videocam_grey_300_18dp);
        } else {
            mediaTypeIcon.setImageResource(R.drawable.ic_volume_up_grey_300_18dp);
        }
        return view;
    }


}
