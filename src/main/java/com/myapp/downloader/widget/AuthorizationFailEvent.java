/*
 * Holds one URL, fixed at construction and read through a public final field.
 */
package com.myapp.downloader.widget;

public class AuthorizationFailEvent {
    public final String url;

    public AuthorizationFailEvent(String url) {
        this.url = url;
    }
}
