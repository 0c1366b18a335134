/*
 * Holds one URL in a final field set only by the constructor.
 */
package com.myapp.downloader.widget;

public class RecaptchaEvent {
    public final String url;

    public RecaptchaEvent(String url) {
        this.url = url;
    }
}
