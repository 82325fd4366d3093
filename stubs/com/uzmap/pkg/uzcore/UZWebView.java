/*
 * Stand-in for APICloud's UZWebView: the page view a module belongs to; here it only holds its Context.
 */
package com.uzmap.pkg.uzcore;

import android.content.Context;

public class UZWebView {
    private final Context context;

    public UZWebView(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }
}
