/*
 * TextView that sets the shared AppUtils typeface in both the code and the XML constructor, so
 * every instance uses one cached Typeface.
 */
package com.dorvinia.tinyphoto.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import photo.resizer.app.util.AppUtils;

/**
 * TextView drawn in the app's typeface.
 */
public class CustomTextView extends TextView {

    public CustomTextView(Context context) {
        super(context);
        setTypeface(AppUtils.getTypeface(context));
    }

    public CustomTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setTypeface(AppUtils.getTypeface(context));
    }
}
