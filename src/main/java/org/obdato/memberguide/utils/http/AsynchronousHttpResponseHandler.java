package org.obdato.memberguide.utils.http;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.loopj.android.http.AsyncHttpResponseHandler;

import org.apache.http.Header;
import org.apache.http.client.HttpResponseException;

/**
 * loopj's response handler. A reply of 300 or more reaches onFailure with its reason phrase
 * ("Unauthorized", "Not Acceptable") as the error's message, which is what the Api tests.
 */
public class AsynchronousHttpResponseHandler extends AsyncHttpResponseHandler {
	/**
	 * The looper of the thread that builds the handler, where replies are posted. Without a
	 * looper, loopj's own delivery is used.
	 */
	private final Handler poster = Looper.myLooper() != null ? new Handler(Looper.myLooper()) : null;

	/**
	 * loopj's own handler holds this response handler only weakly: once the request is done nothing
	 * else holds it, and a collection before the looper's turn drops the reply without a word.
	 * Each message is posted here with a strong hold on this handler until it is handled.
	 */
	@Override
	protected void sendMessage(final Message msg) {
		if (poster == null || getUseSynchronousMode())
			super.sendMessage(msg);
		else if (!Thread.currentThread().isInterrupted())
			poster.post(new Runnable() {
				public void run() {
					// The Runnable holds msg and this handler strongly until it runs.
					handleMessage(msg);
				}
			});
	}

	@Override
	public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
		if (error instanceof HttpResponseException) {
			HttpResponseException e = (HttpResponseException) error;
			// The copy keeps status code and reason phrase but always reports the phrase as its
			// message: a 401 gives "Unauthorized".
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
