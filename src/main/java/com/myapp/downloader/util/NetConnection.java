/*
 * Fetches a URL with a blocking Fuel GET and returns the response body as a string.
 */
package com.myapp.downloader.util;

import com.github.kittinunf.fuel.Fuel;
import com.github.kittinunf.fuel.core.FuelError;
import com.github.kittinunf.fuel.core.Request;
import com.github.kittinunf.fuel.core.Response;
import com.github.kittinunf.result.Result;

import kotlin.Triple;

public class NetConnection {

    public static String requestByHttpGet(String url) throws Exception {

        String s = null;
        try {
            Triple<Request, Response, Result<String, FuelError>> triple =
                    Fuel.INSTANCE.get(url, null).responseString();
            Result<String, FuelError> result = triple.getThird();
            // get() throws the wrapped FuelError for a failed response. The catch turns that, or
            // any other exception, into a null return.
            s = result.get();
        } catch( Exception e ) {
        }
        return s;

    }
}
