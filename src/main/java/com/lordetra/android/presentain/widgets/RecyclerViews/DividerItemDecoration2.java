package com.lordetra.android.presentain.widgets.RecyclerViews;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;

import com.dgreenhalgh.android.simpleitemdecoration.linear.DividerItemDecoration;

//divider decorator for linearlayoutmanager
public class DividerItemDecoration2 extends DividerItemDecoration {

    /**
     * Holds only listDivider, so index 0 in the returned TypedArray is that attribute.
     */
    private static final int[] ATTRS =
            new int[]{android.R.attr.listDivider};

    //static method for getting decoration from the theme's listDivider attribute
    public static DividerItemDecoration2 getDecoration(Context context) {
        final TypedArray a = context.obtainStyledAttributes(ATTRS);
        Drawable divider = a.getDrawable(0);
        // The drawable is read before recycling, since the TypedArray must not be used after
        // recycle.
        a.recycle();
        return new DividerItemDecoration2(divider);
    }

    //static method for getting decoration from a drawable resource id
    public static DividerItemDecoration2 getDecoration(Context context, int dividerResId) {
        final Drawable divider = ContextCompat.getDrawable(context, dividerResId);
        return new DividerItemDecoration2(divider);
    }

    public DividerItemDecoration2(Drawable divider) {
        super(divider);
    }
}
