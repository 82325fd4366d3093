/*
 * Stand-in for APICloud's UZModule, the base of native modules: the engine creates a module with its
 * UZWebView and calls its jsmethod_* methods.
 */
package com.uzmap.pkg.uzcore.uzmodule;

import android.content.Context;

import com.uzmap.pkg.uzcore.UZWebView;

public class UZModule {
    private final UZWebView webView;

    public UZModule(UZWebView webView) {
        this.webView = webView;
    }

    public final Context context() {
        return webView.getContext();
    }
}
