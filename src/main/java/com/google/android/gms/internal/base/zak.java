package com.google.android.gms.internal.base;

import android.graphics.drawable.Drawable;

import android.util.LruCache;

public final class zak extends LruCache<Object, Drawable> {
    public zak() {
        // Caps this LruCache at 10 Drawable entries, passed straight to the superclass.
        super(10);
    }
}
