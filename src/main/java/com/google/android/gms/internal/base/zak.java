package com.google.android.gms.internal.base;

import android.graphics.drawable.Drawable;

import cache.SizedCache;

public final class zak extends SizedCache<Object, Drawable> {
    public zak() {
        // Caps this SizedCache at 10 Drawable entries, passed straight to the superclass.
        super(10);
    }
}
