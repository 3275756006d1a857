package org.obdato.memberguide.utils.http;

import com.loopj.android.http.AsyncHttpResponseHandler;

/**
 * loopj's response handler; a reply of 300 or more reaches onFailure with its reason phrase.
 */
public class AsynchronousHttpResponseHandler extends AsyncHttpResponseHandler {
}
