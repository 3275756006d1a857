package org.obdato.memberguide.utils.http;

import com.loopj.android.http.AsyncHttpResponseHandler;

import org.apache.http.Header;
import org.apache.http.client.HttpResponseException;

/**
 * loopj's response handler. A reply of 300 or more reaches onFailure with its reason phrase
 * ("Unauthorized", "Not Acceptable") as the error's message, which is what the Api tests.
 */
public class AsynchronousHttpResponseHandler extends AsyncHttpResponseHandler {
	@Override
	public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
		if (error instanceof HttpResponseException) {
			HttpResponseException e = (HttpResponseException) error;
			error = new HttpResponseException(e.getStatusCode(), e.getReasonPhrase()) {
				@Override
				public String getMessage() {
					return getReasonPhrase();
				}
			};
		}
		super.onFailure(statusCode, headers, responseBody, error);
	}
}
