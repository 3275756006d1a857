package org.obdato.memberguide.utils.http;

import android.content.Context;

import com.loopj.android.http.AsyncHttpClient;

/**
 * The async HTTP client the Api uses: loopj's AsyncHttpClient.
 */
public class AsynchronousHttpClient extends AsyncHttpClient {
	public AsynchronousHttpClient(Context context) {
		super();
	}
}
