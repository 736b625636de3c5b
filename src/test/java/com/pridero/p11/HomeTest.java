package com.pridero.p11;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.webkit.WebView;

import java.io.File;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppRun.Recording.class)
public class HomeTest {
	private WebView startHome() {
		Home home = Robolectric.buildActivity(Home.class).setup().get();
		return home.findViewById(R.id.webView1);
	}

	@Test
	public void startBringsTheHomePackageOnceAndShowsIt() throws Exception {
		AppRun.device(500);
		WebView web = startHome();
		assertEquals("file:///android_asset/home/dir.htm", shadowOf(web).getLastLoadedUrl());
		String page = "file://" + AppRun.root() + "/home/dir.htm";
		AppRun.waitFor(() -> page.equals(shadowOf(web).getLastLoadedUrl()));
		assertTrue(new File(AppRun.root(), "home/canlist").exists());
		List<String> calls = AppRun.pageFinished(web);
		assertEquals("javascript:addhomePro('11');", calls.get(0));
		assertEquals("javascript:addRegList('');", calls.get(1));
		assertEquals("javascript:addver('1.0');", calls.get(2));

		AppRun.settle();
		File zip = new File(AppRun.root(), "tmp.zip");
		assertTrue(zip.delete());
		WebView again = startHome();
		assertEquals(page, shadowOf(again).getLastLoadedUrl());
		AppRun.settle();
		assertFalse("an unchanged home package is fetched again", zip.exists());
		assertEquals(page, shadowOf(again).getLastLoadedUrl());
	}

	@Test
	public void noFreeSpaceSaysSo() throws Exception {
		AppRun.device(0);
		startHome();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("空间不足", shadowOf(dialog).getTitle());
		AppRun.settle();
		assertFalse(new File(AppRun.root(), "conweb.txt").exists());
	}
}
