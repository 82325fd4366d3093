/*
 * Stand-in for APICloud's WebViewProvider (the engine's page view); the app only names the type.
 */
package com.uzmap.pkg.openapi;

public interface WebViewProvider {
}
