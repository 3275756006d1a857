package org.obdato.memberguide.utils.http;

/**
 * loopj's request parameters.
 */
public class RequestParams extends com.loopj.android.http.RequestParams {
}
