package com.pridero.p11;

import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.webkit.WebView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.InvalidStateBehavior;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowWebView;

import server.ContentServer;

/** What a device and the network give the app: storage of a size, the content server, time. */
public class AppRun {
	public static ContentServer server;

	/**
	 * Starts the content server (stubs/content) and gives the device's storage free MB. Media
	 * players answer calls out of their order with IllegalStateException, as a device's do.
	 */
	public static void device(int freeMb) throws Exception {
		ShadowMediaPlayer.setCreateListener((player, shadow) -> shadow.setInvalidStateBehavior(InvalidStateBehavior.EMULATE));
		if (server == null)
			server = ContentServer.start(new File("stubs/content"));
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), freeMb * 256, freeMb * 256, freeMb * 256);
	}

	/** Home started with its packages, then its course link 1 followed: Dir as Home starts it. */
	public static Dir openCourse() throws Exception {
		device(500);
		Home home = Robolectric.buildActivity(Home.class).setup().get();
		settle();
		((Home.JsOPR) shadowOf((WebView) home.findViewById(R.id.webView1)).getJavascriptInterface("pridero"))
				.jsCMD("http://_class_1");
		Dir dir = Robolectric.buildActivity(Dir.class, shadowOf(home).getNextStartedActivity()).setup().get();
		settle();
		return dir;
	}

	public static void serverDown() {
		server.stop();
		server = null;
	}

	public static File root() {
		return new File(Environment.getExternalStorageDirectory(), "pridero");
	}

	/** A page's call on a thread of its own, as the WebView makes it, then the main looper run. */
	public static void bridge(Runnable call) throws InterruptedException {
		Throwable[] error = new Throwable[1];
		Thread thread = new Thread(() -> {
			try {
				call.run();
			} catch (Throwable e) {
				error[0] = e;
			}
		}, "JavaBridge");
		thread.start();
		thread.join();
		if (error[0] != null)
			throw new AssertionError(error[0]);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until the condition holds, while background tasks go on. */
	public static void waitFor(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			LockSupport.parkNanos(10_000_000); // Robolectric's Thread.sleep does not wait
		}
		shadowOf(Looper.getMainLooper()).idle();
		if (!condition.getAsBoolean())
			throw new AssertionError("timed out");
	}

	/** Runs the main looper until the app's background tasks and its messages are all done. */
	public static void settle() throws InterruptedException {
		do {
			CountDownLatch done = new CountDownLatch(1);
			AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
			while (!done.await(10, TimeUnit.MILLISECONDS))
				shadowOf(Looper.getMainLooper()).idle();
			shadowOf(Looper.getMainLooper()).idle();
		} while (!shadowOf(Looper.getMainLooper()).isIdle());
	}

	/** The page's onPageFinished, as the WebView calls it once the page is loaded. */
	public static List<String> pageFinished(WebView web) {
		List<String> urls = urls(web);
		urls.clear();
		shadowOf(web).getWebViewClient().onPageFinished(web, shadowOf(web).getLastLoadedUrl());
		return urls;
	}

	public static List<String> urls(WebView web) {
		return ((Recording) Shadow.extract(web)).urls;
	}

	/** The WebView as Robolectric shadows it, keeping every URL and script it was given. */
	@Implements(WebView.class)
	public static class Recording extends ShadowWebView {
		public final List<String> urls = new ArrayList<String>();

		@Implementation
		protected void loadUrl(String url) {
			urls.add(url);
			super.loadUrl(url);
		}
	}
}
