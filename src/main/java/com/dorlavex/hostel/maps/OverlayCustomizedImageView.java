/*
 * An ImageView that keeps the Context passed to whichever of the three standard view constructors
 * creates it; the shown code adds no drawing or behaviour of its own.
 */
package com.dorlavex.hostel.maps;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class OverlayCustomizedImageView extends ImageView {
    private Context context;

    public OverlayCustomizedImageView(Context context) {
        super(context);
        this.context = context;
    }

    public OverlayCustomizedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    public OverlayCustomizedImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
    }
}
