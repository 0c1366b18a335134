// Stand-in for the LeanCloud SDK's AVException: a failed request's code and message.
package com.avos.avoscloud;

public class AVException extends Exception {

    public AVException(int code, String message) {
        super(code + " " + message);
    }
}
