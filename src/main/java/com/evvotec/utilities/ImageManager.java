/*
 * Caches bitmaps and drawables loaded from app resources, keyed by resource id, so repeated
 * requests reuse one object. While inactive, both getters return null instead of loading anything.
 * recycleBitmaps and unbindDrawable release and empty the caches, after which the next request
 * loads afresh.
 */
package com.evvotec.utilities;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.util.SparseArray;

import com.velsaria.R;

public class ImageManager {

    private SparseArray<Bitmap> mBitmaps = new SparseArray<Bitmap>();
    private SparseArray<Drawable> mDrawables = new SparseArray<Drawable>();
    private Context mContext;

    private boolean mActive = true;

    public ImageManager(final Context c) {
        mContext = c;
    }

    public synchronized Bitmap getBitmap(final int resId) {
        if (!mActive) {
            return null;
        }

        Bitmap bitmap = mBitmaps.get(resId);

        // A missing entry and a stored null look the same. If decodeResource returns null, that
        // null is cached and the decode is retried on every call.
        if (bitmap == null) {
            bitmap = BitmapFactory.decodeResource(mContext.getResources(), resId);
            if (resId == R.drawable.picture_unknown) {
                mBitmaps.put(resId, bitmap);
            } else {
                mBitmaps.put(resId, bitmap);
            }
        }

        return bitmap;
    }

    public Drawable getDrawable(final int resId) {
        if (!mActive) {
            return null;
        }

        if (mDrawables.get(resId) == null) {
            // Every caller receives the same Drawable instance, so state such as bounds or alpha
            // set by one user is seen by all. Unlike getBitmap, this method is not synchronized.
            mDrawables.put(resId, mContext.getResources().getDrawable(resId));
        }

        return mDrawables.get(resId);
    }

    public void recycleBitmaps() {
        try {
            for (int index = 0; index < mBitmaps.size(); index++) {

                final int key = mBitmaps.keyAt(index);
                final Bitmap curBitmap = mBitmaps.get(key);

                if (curBitmap != null) {
                    // Any bitmap handed out earlier is unusable once recycled; callers must not
                    // draw it again.
                    curBitmap.recycle();
                }
            }
            mBitmaps.clear();
        } catch (Exception e) {
            Log.d("com.blablaConnect", "", e);
        }
    }

    public void unbindDrawable() {
        try {
            for (int index = 0; index < mDrawables.size(); index++) {

                final int key = mDrawables.keyAt(index);
                final Drawable curDrawable = mDrawables.get(key);

                if (curDrawable != null) {
                    // Drops each drawable's reference to the view it was attached to.
                    curDrawable.setCallback(null);
                }
            }
            mDrawables.clear();
        } catch (Exception e) {
            Log.d("com.blablaConnect", "", e);
        }
    }

    /**
     * Returns this so the call can be chained after construction.
     */
    public ImageManager setActive(boolean active) {
        mActive = active;
        return this;
    }

    public boolean isActive() {
        return mActive;
    }
}
