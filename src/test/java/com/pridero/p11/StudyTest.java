package com.pridero.p11;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppRun.Recording.class)
public class StudyTest {
	private Dir dir;
	private Study study;
	private WebView web;

	/** Dir's lesson link followed, as Dir starts Study, and the lesson's first page loaded. */
	private List<String> openLesson(int uid) throws Exception {
		if (dir == null)
			dir = AppRun.openCourse();
		((Dir.JsOPR) shadowOf((WebView) dir.findViewById(R.id.webView1)).getJavascriptInterface("pridero"))
				.jsCMD("http://_xu_" + uid);
		study = Robolectric.buildActivity(Study.class, shadowOf(dir).getNextStartedActivityForResult().intent).setup().get();
		return pageLoaded();
	}

	private List<String> pageLoaded() throws Exception {
		AppRun.waitFor(() -> (web = study.findViewById(R.id.webView1)) != null && shadowOf(web).getWebViewClient() != null
				&& ("file://" + AppRun.root() + "/1/mod/g1.htm").equals(shadowOf(web).getLastLoadedUrl()));
		AppRun.settle();
		return AppRun.pageFinished(web);
	}

	private void cmd(String url) {
		page().jsCMD(url);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private Study.JsOPR page() {
		return (Study.JsOPR) shadowOf(web).getJavascriptInterface("pridero");
	}

	@Test
	public void lessonIsDownloadedDecipheredAndItsPageFilled() throws Exception {
		List<String> calls = openLesson(1);
		TextView progress = study.findViewById(R.id.Text_Jindu);
		assertEquals("正在加载课程：100%", progress.getText().toString());
		assertEquals(View.GONE, progress.getVisibility());
		assertEquals(List.of("javascript:add_unitName(\"Hello\")", "javascript:add_unitid(1,1)",
				"javascript:add_bti('Say hello')", "javascript:addPageInfo(0,2)",
				"javascript:add1_mp3('abb/1/long.wav','Listen');",
				"javascript:add1_w('abb/1/s1.wav','Hello, how are you?','你好，你好吗？');", "javascript:Init1()",
				"javascript:getBackImg()", "javascript:getmainswip()"), calls);
	}

	@Test
	public void changedLessonIsReloadedOnceAndAMissingOneNeedsTheServer() throws Exception {
		openLesson(1);
		Files.write(new File(AppRun.root(), "1_1").toPath(), "old".getBytes());
		List<String> calls = openLesson(1);
		assertEquals(new String(Files.readAllBytes(new File(AppRun.root(), "ver.new").toPath())),
				new String(Files.readAllBytes(new File(AppRun.root(), "1_1").toPath())));
		assertEquals("the lesson keeps its two pages", "javascript:addPageInfo(0,2)", calls.get(3));

		AppRun.serverDown();
		((Dir.JsOPR) shadowOf((WebView) dir.findViewById(R.id.webView1)).getJavascriptInterface("pridero"))
				.jsCMD("http://_xu_2");
		study = Robolectric.buildActivity(Study.class, shadowOf(dir).getNextStartedActivityForResult().intent).setup().get();
		AppRun.settle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("网络故障", shadowOf(dialog).getTitle());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(study.isFinishing());
	}
}
