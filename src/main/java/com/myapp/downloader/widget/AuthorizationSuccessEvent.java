/*
 * Carries the sess and userAgent strings, both fixed when constructed and read directly.
 */
package com.myapp.downloader.widget;

public class AuthorizationSuccessEvent {
    public final String sess;
    public final String userAgent;

    public AuthorizationSuccessEvent(String sess, String userAgent) {
        this.sess = sess;
        this.userAgent = userAgent;
    }

}
