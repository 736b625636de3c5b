package com.pridero.p11;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The start (the host's part, run by the README's start command): a device with 500 MB free and
 * the content server, the launcher activity started as Android starts it, its packages let
 * arrive, and what the screen then holds printed.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppRun.Recording.class)
public class Start {
	@Test
	@SuppressWarnings("unchecked")
	public void start() throws Exception {
		AppRun.device(500);
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("com.pridero.p11");
		Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
		Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
		WebView web = activity.findViewById(R.id.webView1);
		AppRun.settle();
		System.out.println("== " + launcher.getSimpleName() + " shows " + shadowOf(web).getLastLoadedUrl());
		for (String call : AppRun.pageFinished(web))
			System.out.println("   page call: " + call);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		if (dialog != null && dialog.isShowing())
			System.out.println("   dialog: " + shadowOf(dialog).getTitle() + " / " + shadowOf(dialog).getMessage());
		AppRun.server.stop();
	}
}
