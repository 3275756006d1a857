package org.obdato.memberguide.utils.http;

import android.content.Context;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestHandle;
import com.loopj.android.http.ResponseHandlerInterface;

import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;

/**
 * The async HTTP client the Api uses: loopj's AsyncHttpClient.
 */
public class AsynchronousHttpClient extends AsyncHttpClient {
	public AsynchronousHttpClient(Context context) {
		super();
	}

	/**
	 * loopj hands every request one shared context, in which each request records its connection;
	 * with two requests in flight, one could read the other's released connection ("Connection has
	 * been shut down"). Each request gets its own context over the shared one, which keeps the
	 * cookie store.
	 */
	@Override
	protected RequestHandle sendRequest(DefaultHttpClient client, HttpContext httpContext, HttpUriRequest uriRequest,
			String contentType, ResponseHandlerInterface responseHandler, Context context) {
		// A BasicHttpContext over a parent looks up attributes it lacks in the parent, so the
		// shared cookie store is still found, while what this request sets stays in its own
		// context.
		return super.sendRequest(client, new BasicHttpContext(httpContext), uriRequest, contentType, responseHandler, context);
	}
}
