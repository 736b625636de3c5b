/*
 * Robolectric tests of the Home start screen, each begun after AppRun.device sets free storage and
 * starts the content server. They check fetching and showing the home package, the no-space
 * warning, background colour or picture, opening a course, downloading an app update and
 * installing it only when the signer matches, the start-up check of an apk left on storage, and
 * the exit dialog.
 */
package com.pridero.p11;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.ImageView;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Recording keeps every URL and script Home gives its WebView.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppRun.Recording.class)
public class HomeTest {
	private Home home;

	/**
	 * Builds a new Home without waiting for its background work, so a test can see the state
	 * before it ends.
	 */
	private WebView startHome() {
		home = Robolectric.buildActivity(Home.class).setup().get();
		return home.findViewById(R.id.webView1);
	}

	private Home.JsOPR page(WebView web) {
		return (Home.JsOPR) shadowOf(web).getJavascriptInterface("pridero");
	}

	/**
	 * Starts Home with 500 MB free and waits until its tasks and messages are done.
	 */
	private Home startedHome() throws Exception {
		AppRun.device(500);
		startHome();
		AppRun.settle();
		return home;
	}

	@Test
	public void startBringsTheHomePackageOnceAndShowsIt() throws Exception {
		AppRun.device(500);
		WebView web = startHome();
		// The bundled asset page shows first, before the package from the server is ready.
		assertEquals("file:///android_asset/home/dir.htm", AppRun.urls(web).get(0));
		String page = "file://" + AppRun.root() + "/home/dir.htm";
		// Once the package is unpacked, the page from storage replaces it.
		AppRun.waitFor(() -> page.equals(shadowOf(web).getLastLoadedUrl()));
		assertTrue(new File(AppRun.root(), "home/canlist").exists());
		List<String> calls = AppRun.pageFinished(web);
		// The first three calls pass the home id, an empty registered list (nothing bought) and
		// the app version.
		assertEquals("javascript:addhomePro('11');", calls.get(0));
		assertEquals("javascript:addRegList('');", calls.get(1));
		assertEquals("javascript:addver('1.0');", calls.get(2));

		AppRun.settle();
		File zip = new File(AppRun.root(), "tmp.zip");
		// A successful delete also proves the fetch left tmp.zip behind.
		assertTrue(zip.delete());
		WebView again = startHome();
		// A second start shows the stored page at once.
		assertEquals(page, shadowOf(again).getLastLoadedUrl());
		AppRun.settle();
		assertFalse("an unchanged home package is fetched again", zip.exists());
		assertEquals(page, shadowOf(again).getLastLoadedUrl());
	}

	@Test
	public void noFreeSpaceSaysSo() throws Exception {
		// Zero free MB brings the 空间不足 alert during start, and no URL list is fetched.
		AppRun.device(0);
		startHome();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("空间不足", shadowOf(dialog).getTitle());
		AppRun.settle();
		assertFalse(new File(AppRun.root(), "conweb.txt").exists());
	}

	@Test
	public void backgroundIsColouredOrPictured() throws Exception {
		Home.JsOPR page = page(startedHome().findViewById(R.id.webView1));
		ImageView bg = home.findViewById(R.id.BgImage);
		// An empty path uses the RGB colour. A path to a missing file leaves no drawable, and an
		// existing PNG gives a bitmap.
		page.BgImage("", 10, 20, 30);
		// Idled after each call so work it posts to the main thread has run.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Color.rgb(10, 20, 30), ((ColorDrawable) bg.getBackground()).getColor());
		page.BgImage("home/none.png", 0, 0, 0);
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(bg.getDrawable());
		page.BgImage("home/bg.png", 0, 0, 0);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(bg.getDrawable() instanceof BitmapDrawable);
	}

	@Test
	public void courseLinkOpensDir() throws Exception {
		// _class_1 starts Dir with course id 1 and the app version.
		page(startedHome().findViewById(R.id.webView1)).jsCMD("http://_class_1");
		Intent intent = shadowOf(home).getNextStartedActivity();
		assertEquals(Dir.class.getName(), intent.getComponent().getClassName());
		assertEquals("1", intent.getStringExtra("Cid"));
		assertEquals("1.0", intent.getStringExtra("verInfo"));
	}

	@Test
	public void appUpdateIsDownloadedThenInstalledOnlyFromTheSameSignerAtAnotherVersion() throws Exception {
		// _appstore_ queues one DownloadManager request for the update URL with id 11, saved to
		// fy.apk.
		page(startedHome().findViewById(R.id.webView1)).jsCMD("http://_appstore_");
		DownloadManager dm = (DownloadManager) home.getSystemService(Context.DOWNLOAD_SERVICE);
		AppRun.waitFor(() -> shadowOf(dm).getRequestCount() == 1);
		DownloadManager.Request request = shadowOf(dm).getRequest(0);
		assertEquals("http://www.update.example/ios2/upapk.php?id=11", shadowOf(request).getUri().toString());
		File apk = new File(AppRun.root(), "fy.apk");
		assertEquals(Uri.fromFile(apk), shadowOf(request).getDestination());

		// Ten zero bytes hold no package, so the completion broadcast deletes the file and starts
		// nothing.
		Files.write(apk.toPath(), new byte[10]); // a broken download: no package can be read from it
		home.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(apk.exists());
		assertNull(shadowOf(home).peekNextStartedActivity());

		PackageManager pm = home.getPackageManager();
		// Gives the installed app the signature 0a0b to compare against.
		shadowOf(pm).getInternalMutablePackageInfo("com.pridero.p11").signatures = new Signature[] { new Signature("0a0b") };
		// The cases are the same version and signer, another version and signer, and another
		// version with the same signer. Only the last keeps the file and starts an install.
		String[][] cases = { { "1.0", "0a0b" }, { "1.1", "0c0d" }, { "1.1", "0a0b" } };
		for (String[] c : cases) {
			// Copied fresh each round because rejected files are deleted.
			Files.copy(new File("stubs/content/fy.apk").toPath(), apk.toPath(), StandardCopyOption.REPLACE_EXISTING);
			PackageInfo archive = new PackageInfo();
			archive.versionName = c[0];
			archive.signatures = new Signature[] { new Signature(c[1]) };
			shadowOf(pm).setPackageArchiveInfo(apk.getPath(), archive);
			home.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
			shadowOf(Looper.getMainLooper()).idle();
			// Compares array identity to pick the third case.
			boolean install = c == cases[2];
			assertEquals(install, apk.exists());
			assertEquals(install, shadowOf(home).peekNextStartedActivity() != null);
		}
		// The install is an ACTION_VIEW of the apk's file URI with the package-archive type.
		Intent install = shadowOf(home).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertEquals(Uri.parse("file://" + apk.getPath()), install.getData());
	}

	@Test
	public void startChecksADownloadedApkBySizeAgainstTheServer() throws Exception {
		AppRun.device(500);
		File apk = new File(AppRun.root(), "fy.apk");
		apk.getParentFile().mkdirs();
		// Ten bytes differ from the server's apk size, so start-up neither removes the file nor
		// starts an install.
		Files.write(apk.toPath(), new byte[10]);
		startHome();
		AppRun.settle();
		assertTrue("a part-downloaded apk is left alone", apk.exists());
		assertNull(shadowOf(home).getNextStartedActivity());

		Files.copy(new File("stubs/content/fy.apk").toPath(), apk.toPath(), StandardCopyOption.REPLACE_EXISTING);
		PackageInfo archive = new PackageInfo();
		archive.versionName = "1.0";
		// A whole apk whose version equals the app's is removed on the next start.
		shadowOf(home.getPackageManager()).setPackageArchiveInfo(apk.getPath(), archive);
		startHome();
		AppRun.settle();
		assertFalse("a whole apk of this version is removed", apk.exists());
	}

	@Test
	public void backKeyAsksBeforeLeaving() throws Exception {
		// Back asks 退出学习: the negative button keeps Home open, and the positive one finishes it.
		startedHome().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("退出学习", shadowOf(dialog).getTitle());
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(home.isFinishing());
		home.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(home.isFinishing());
	}
}
