/*
 * Holds a drawable resource id with two extra ids and decodes its bitmap lazily, caching it until
 * recycle releases it.
 */
package com.zennolor.app.hebd.ford;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class BitmapResource
{
    private Integer tagId;
    private Integer resourceId;
    private Integer extraId;
    private Bitmap bitmap = null;

    public BitmapResource(Integer tagId, Integer resourceId, Integer extraId)
    {
        this.tagId = tagId;
        this.resourceId = resourceId;
        this.extraId = extraId;
    }

    public Bitmap getBitmap(Context context)
    {
        if (bitmap == null)
        {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPurgeable = true;
            // With scaling off, the bitmap is decoded at the resource's own pixel size instead of
            // being scaled for screen density.
            options.inScaled = false;
            bitmap = BitmapFactory.decodeResource(context.getResources(), resourceId, options);
        }
        return bitmap;
    }

    public Integer getTagId()
    {
        return tagId;
    }

    public void recycle()
    {
        // After recycle, the next getBitmap call decodes the resource again.
        if (bitmap != null)
        {
            bitmap.recycle();
            bitmap = null;
        }
    }

    public Integer getExtraId()
    {
        return extraId;
    }
}
