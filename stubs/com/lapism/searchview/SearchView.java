/*
 * Stand-in for lapism's SearchView (com.lapism:searchview, not served): a bar of a back arrow and
 * a text field. The arrow reaches the menu listener; the keyboard's action submits the text. The
 * library's looks (version, shadow, arrow only) are set but this plain bar has one look.
 */
package com.lapism.searchview;

import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

public class SearchView extends LinearLayout {
    private final EditText text;
    private OnMenuClickListener menuListener;
    private OnQueryTextListener queryListener;
    private boolean settingText;

    public SearchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER_VERTICAL);
        TextView arrow = new TextView(context);
        arrow.setText("\u2190");
        arrow.setTextSize(24);
        arrow.setPadding(24, 0, 24, 0);
        arrow.setOnClickListener(v -> {
            if (menuListener != null) {
                menuListener.onMenuClick();
            }
        });
        addView(arrow);
        text = new EditText(context);
        text.setSingleLine(true);
        text.setInputType(InputType.TYPE_TEXT_VARIATION_URI);
        text.setImeOptions(EditorInfo.IME_ACTION_GO);
        text.setOnEditorActionListener((v, actionId, event) ->
                queryListener != null && queryListener.onQueryTextSubmit(text.getText().toString()));
        text.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (queryListener != null && !settingText) {
                    queryListener.onQueryTextChange(s.toString());
                }
            }
        });
        addView(text, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
    }

    public void setArrowOnly(boolean arrowOnly) {
    }

    public void setShadow(boolean shadow) {
    }

    public void setVersion(int version) {
    }

    public void setOnMenuClickListener(OnMenuClickListener listener) {
        menuListener = listener;
    }

    public void setOnQueryTextListener(OnQueryTextListener listener) {
        queryListener = listener;
    }

    /**
     * Shows the text without telling the query listener.
     */
    public void setTextOnly(CharSequence query) {
        settingText = true;
        text.setText(query);
        settingText = false;
    }

    public interface OnMenuClickListener {
        void onMenuClick();
    }

    public interface OnQueryTextListener {
        boolean onQueryTextSubmit(String query);

        boolean onQueryTextChange(String newText);
    }
}
