/*
 * Small replacement for the Glide image loader (an AAR that needs AndroidX here), with only the
 * calls MainActivity makes: it puts a drawable resource into an ImageView at once, decoding it to
 * a Bitmap first after asBitmap().
 */
package com.bumptech.glide;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

public class Glide {

    private final Context context;
    private boolean asBitmap;
    private int resourceId;

    private Glide(Context context) {
        this.context = context;
    }

    public static Glide with(Context context) {
        return new Glide(context);
    }

    public Glide asBitmap() {
        asBitmap = true;
        return this;
    }

    public Glide load(int resourceId) {
        this.resourceId = resourceId;
        return this;
    }

    /**
     * Sets the image at once on the calling thread, with no caching, unlike Glide, which loads in
     * the background.
     */
    public void into(ImageView view) {
        if (asBitmap) {
            view.setImageBitmap(BitmapFactory.decodeResource(context.getResources(), resourceId));
        } else {
            view.setImageResource(resourceId);
        }
    }
}
