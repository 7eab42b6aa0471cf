/*
 * An ImageButton subclass that adds no behavior beyond the XML-inflation constructor.
 */
package com.velrevel.mediatoolbox.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageButton;

public class TargetMediaButton extends ImageButton {
	public TargetMediaButton(Context c, AttributeSet attr) {
		super(c, attr);
	}
}
