/*
 * Mutable Drawable holder, created empty and filled later; getDrawable returns null until set.
 */
package com.alibaba.dt.ar.core.dt.ar.core.android.image;

import android.graphics.drawable.Drawable;

public class ImageBitmap {
    public Drawable drawable = null;
    
    public Drawable getDrawable() {
        return drawable;
    }
    public void setImageDrawable(Drawable drawable) {
        this.drawable = drawable;
    }
}
