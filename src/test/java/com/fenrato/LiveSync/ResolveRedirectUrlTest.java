/*
 * Runs ResolveRedirectUrlAsyncTask against a local HTTP server that is created before each test
 * and stopped after it. resolve() starts the task on a bare Robolectric activity with a callback
 * that stores the error and the URL in fields. It then waits until the callback has set finished.
 * A 302 answer must give its Location header and no error. Any other status must give a null URL
 * and an error naming the requested URL.
 */
package com.fenrato.LiveSync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;

import com.fenrato.LiveSync.Tasks.ResolveRedirectUrlAsyncTask;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * A short link resolved to where it points.
 */
@RunWith(RobolectricTestRunner.class)
public class ResolveRedirectUrlTest {

	private HttpServer server;
	private Throwable error;
	private String resolvedUrl;
	private boolean finished;

	@Before
	public void setUp() throws Exception {
		server = AppHost.serve(exchange -> {
			if (exchange.getRequestURI().getPath().equals("/short")) {
				exchange.getResponseHeaders().add("Location", "http://localhost/long");
				// A length of -1 sends no response body, so only the status and the Location
				// header reach the task.
				exchange.sendResponseHeaders(302, -1);
			} else {
				exchange.sendResponseHeaders(200, -1);
			}
			exchange.close();
		});
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	private void resolve(String url) throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		finished = false;
		new ResolveRedirectUrlAsyncTask(activity, "Resolving", new ResolveRedirectUrlAsyncTask.Callback() {
			@Override
			public void onResolveRedirectFinished(Throwable throwable, String url) {
				error = throwable;
				resolvedUrl = url;
				finished = true;
			}
		}).execute(url);
		AppHost.waitFor(() -> finished);
	}

	@Test
	public void aRedirectGivesItsLocation() throws Exception {
		resolve(AppHost.url(server) + "short");
		assertNull(error);
		assertEquals("http://localhost/long", resolvedUrl);
	}

	@Test
	public void anyOtherStatusIsAnUnsupportedUrl() throws Exception {
		String url = AppHost.url(server) + "page";
		resolve(url);
		assertNull(resolvedUrl);
		assertEquals("Unsupported URL: " + url, error.getMessage());
	}
}
