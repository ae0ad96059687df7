package com.zty.views.material;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.Button;

/** Stands in for the zty material float button: a Button whose icon sits above its label. */
public class ButtonFloatH extends Button {
    public ButtonFloatH(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDrawableIcon(Drawable icon) {
        setCompoundDrawablesWithIntrinsicBounds(null, icon, null, null);
    }
}
