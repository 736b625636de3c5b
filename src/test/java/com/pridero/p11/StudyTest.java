/*
 * Drives the Study lesson screen under Robolectric with AppRun's recording shadows and content
 * server. Each test opens a lesson the way Dir does, then checks the javascript: URLs Study loads
 * into its WebView for page turns, audio, follow reading, scores, backgrounds and going back. The
 * fields are shared state set by openLesson and refreshed by pageLoaded, so openLesson must run
 * first. page(), cmd() and last() always act on the WebView from the latest page load.
 */
package com.pridero.p11;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.locks.LockSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppRun.Recording.class)
public class StudyTest {
	/**
	 * Dir is built once per test, so a second openLesson goes through the same Dir and its
	 * WebView.
	 */
	private Dir dir;
	private Study study;
	private ActivityController<Study> lesson;
	private WebView web;
	private Intent lessonIntent;

	/** Dir's lesson link followed, as Dir starts Study, and the lesson's first page loaded. */
	private List<String> openLesson(int uid) throws Exception {
		if (dir == null)
			dir = AppRun.openCourse();
		((Dir.JsOPR) shadowOf((WebView) dir.findViewById(R.id.webView1)).getJavascriptInterface("pridero"))
				.jsCMD("http://_xu_" + uid);
		// Study is built from the very intent Dir started for a result; setup runs it through
		// create, start and resume.
		lessonIntent = shadowOf(dir).getNextStartedActivityForResult().intent;
		lesson = Robolectric.buildActivity(Study.class, lessonIntent).setup();
		study = lesson.get();
		return pageLoaded();
	}

	private List<String> pageLoaded() throws Exception {
		// Polls until Study has a WebView with a client whose last URL is lesson page g1.htm under
		// 1/mod. It then settles and returns the calls made after the page finished; index 3 is
		// the addPageInfo call.
		AppRun.waitFor(() -> (web = study.findViewById(R.id.webView1)) != null && shadowOf(web).getWebViewClient() != null
				&& ("file://" + AppRun.root() + "/1/mod/g1.htm").equals(shadowOf(web).getLastLoadedUrl()));
		AppRun.settle();
		return AppRun.pageFinished(web);
	}

	private void cmd(String url) throws InterruptedException {
		AppRun.bridge(() -> page().jsCMD(url));
	}

	private Study.JsOPR page() {
		return (Study.JsOPR) shadowOf(web).getJavascriptInterface("pridero");
	}

	@Test
	public void lessonIsDownloadedDecipheredAndItsPageFilled() throws Exception {
		List<String> calls = openLesson(1);
		TextView progress = study.findViewById(R.id.Text_Jindu);
		// The progress text ends at 100% and is then hidden.
		assertEquals("正在加载课程：100%", progress.getText().toString());
		assertEquals(View.GONE, progress.getVisibility());
		// Order matters: unit name, ids, title, page 0 of 2, the long track, the sentence row,
		// then the three init calls.
		assertEquals(List.of("javascript:add_unitName(\"Hello\")", "javascript:add_unitid(1,1)",
				"javascript:add_bti('Say hello')", "javascript:addPageInfo(0,2)",
				"javascript:add1_mp3('abb/1/long.wav','Listen');",
				"javascript:add1_w('abb/1/s1.wav','Hello, how are you?','你好，你好吗？');", "javascript:Init1()",
				"javascript:getBackImg()", "javascript:getmainswip()"), calls);
	}

	@Test
	public void changedLessonIsReloadedOnceAndAMissingOneNeedsTheServer() throws Exception {
		openLesson(1);
		// 1_1 holds the lesson's stored version. After the lesson reopens, it must equal ver.new
		// again, which shows the changed lesson was fetched anew.
		Files.write(new File(AppRun.root(), "1_1").toPath(), "old".getBytes());
		List<String> calls = openLesson(1);
		assertEquals(new String(Files.readAllBytes(new File(AppRun.root(), "ver.new").toPath())),
				new String(Files.readAllBytes(new File(AppRun.root(), "1_1").toPath())));
		assertEquals("the lesson keeps its two pages", "javascript:addPageInfo(0,2)", calls.get(3));

		// Lesson 2 was never downloaded, so with the server down Study shows the network-fault
		// dialog; its positive button finishes Study.
		AppRun.serverDown();
		((Dir.JsOPR) shadowOf((WebView) dir.findViewById(R.id.webView1)).getJavascriptInterface("pridero"))
				.jsCMD("http://_xu_2");
		study = Robolectric.buildActivity(Study.class, shadowOf(dir).getNextStartedActivityForResult().intent).setup().get();
		AppRun.settle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("网络故障", shadowOf(dialog).getTitle());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idling lets the work posted by the click run before finishing is checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(study.isFinishing());
	}

	private String pageInfo(String url) throws Exception {
		cmd(url);
		return pageLoaded().get(3);
	}

	/**
	 * Precondition: the lesson is on page 0. One next reaches page 1 of 2; a next on the last page
	 * shows the end dialog instead of loading a page.
	 */
	private AlertDialog endDialog() throws Exception {
		cmd("http://_next_");
		assertEquals("javascript:addPageInfo(1,2)", pageLoaded().get(3));
		cmd("http://_next_");
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("完成本课学习", shadowOf(dialog).getTitle());
		return dialog;
	}

	/**
	 * Only x matters for the fling direction; y is fixed at 200.
	 */
	private static MotionEvent at(float x) {
		return MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, x, 200, 0);
	}

	@Test
	public void pagesTurnAndTheLessonsEndLeadsOn() throws Exception {
		openLesson(1);
		assertEquals("javascript:addPageInfo(1,2)", pageInfo("http://_next_"));
		assertEquals("javascript:addPageInfo(0,2)", pageInfo("http://_last_"));
		assertEquals("javascript:addPageInfo(1,2)", pageInfo("http://_jump_1"));
		// Idling lets the swipe set-up run before the flings. A left-to-right fling (50 to 250)
		// goes back a page, and right-to-left goes forward.
		page().mainswip(1, 0, 40, 300, 300);
		shadowOf(Looper.getMainLooper()).idle();
		study.onFling(at(50), at(250), 1000, 0);
		assertEquals("javascript:addPageInfo(0,2)", pageLoaded().get(3));
		study.onFling(at(250), at(50), -1000, 0);
		assertEquals("javascript:addPageInfo(1,2)", pageLoaded().get(3));
		// Returns to page 0, as endDialog requires.
		cmd("http://_last_");

		// The negative button stays on the lesson, and _rd_ reloads page 0. The neutral button
		// moves to lesson 2, titled Numbers, which also has two pages. From lesson 2 the neutral
		// button finds lesson 3 locked, so Study finishes with nextPage 2.
		endDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		assertEquals("javascript:addPageInfo(0,2)", pageInfo("http://_rd_"));
		endDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		assertEquals("javascript:add_unitName(\"Numbers\")", pageLoaded().get(0));
		endDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue("the locked lesson 3 sends the learner back", study.isFinishing());
		assertEquals(2, shadowOf(study).getResultIntent().getIntExtra("nextPage", -1));
	}

	/**
	 * Gives the shadow player a duration for a file under the lesson folder 1.
	 */
	private void media(String file, int millis) {
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(AppRun.root() + "/1/" + file),
				new ShadowMediaPlayer.MediaInfo(millis, 0));
	}

	private String last() {
		List<String> urls = AppRun.urls(web);
		return urls.get(urls.size() - 1);
	}

	/**
	 * Advances the main looper's clock, so play timers and completions fire.
	 */
	private void playFor(int millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	@Test
	public void audioPlaysPausesSeeksAndOutlivesItsEnd() throws Exception {
		openLesson(1);
		media("abb/1/long.wav", 1000);
		media("abb/1/s1.wav", 300);
		cmd("http://_mp3_abb/1/long.wav");
		// The third number is the 1000 ms length in seconds; after 400 ms of play the position
		// reads 0.4.
		assertEquals("javascript:NowPlayTime(0.0,0.0,1.0)", last());
		cmd("http://_mp3play_");
		playFor(400);
		AppRun.waitFor(() -> last().equals("javascript:NowPlayTime(0.4,0.4,1.0)"));
		cmd("http://_mp3pause_");
		// The seek to 0.7 s happens while paused; 400 ms more runs past the 1.0 s end, so
		// LongPlayStop1 is reported.
		cmd("http://_mp3jump_0.7");
		AppRun.waitFor(() -> last().equals("javascript:NowPlayTime(0.7,0.7,1.0)"));
		cmd("http://_mp3play_");
		playFor(400);
		assertTrue(AppRun.urls(web).contains("javascript:LongPlayStop1()"));
		AppRun.urls(web).clear();
		LockSupport.parkNanos(300_000_000); // the play timer ticks on after the end
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(List.of(), AppRun.urls(web));

		// The 300 ms clip is stopped before its end, so nothing is reported; played through, it
		// reports Unsel1.
		cmd("http://_pl_abb/1/s1.wav");
		cmd("http://_plstop_");
		playFor(400);
		assertEquals(List.of(), AppRun.urls(web));
		cmd("http://_pl_abb/1/s1.wav");
		playFor(400);
		assertEquals("javascript:Unsel1()", last());

		// a play after a clip stopped the track reports its time too; a clip, or leaving a paused track, stops nothing
		cmd("http://_mp3_abb/1/long.wav");
		cmd("http://_mp3play_");
		cmd("http://_pl_abb/1/s1.wav");
		cmd("http://_mp3_abb/1/long.wav");
		cmd("http://_mp3play_");
		playFor(400);
		AppRun.waitFor(() -> last().equals("javascript:NowPlayTime(0.4,0.4,1.0)"));
		cmd("http://_pl_abb/1/s1.wav");
		cmd("http://_mp3_abb/1/long.wav");
		cmd("http://_mp3play_");
		cmd("http://_mp3pause_");
		// Leaving with the track paused must leave no play-timer message behind, which the
		// real-time waits give a chance to show.
		cmd("http://_back_");
		LockSupport.parkNanos(300_000_000);
		shadowOf(Looper.getMainLooper()).idle();
		LockSupport.parkNanos(300_000_000);
		assertFalse("the play timer ends with the lesson", study.handler.hasMessages(canshu.msg_Long_plTime));
		assertTrue(study.isFinishing());
	}

	@Test
	public void followReadingIsScoredAndReplayed() throws Exception {
		openLesson(1);
		media("abb/1/s1.wav", 300);
		// Sets the clip path and the text, with %20 read as a space; the stub scorer splits it
		// into four words.
		page().jsCanshu("abb/1/s1.wav@8@Hello,%20how%20are%20you?");
		cmd("http://_fd_11");
		cmd("http://_fds_");
		playFor(1000);
		// The stub scores 4.0 on a 0 to 5 scale, which is shown as 80.
		cmd("http://_fde_");
		String word = "<span class=fne1>%s</span><span class=recjiao>8</span>";
		assertTrue(AppRun.urls(web).contains("javascript:Fd_recall(\"" + String.format(word, "Hello") + ", "
				+ String.format(word, "how") + " " + String.format(word, "are") + " " + String.format(word, "you") + "?\",80)"));
		// 1000 ms at 16 kHz 16-bit mono is 1000 × 32000 / 1000 = 32000 bytes.
		assertEquals(32000, new File(AppRun.root(), "pridero.pcm").length());
		AppRun.waitFor(() -> last().equals("javascript:Unsel1()"));

		// In mode 10 the learner's own recording, a 500 ms file, is played back instead of being
		// scored, so the only call is Unsel1.
		cmd("http://_fd_10");
		cmd("http://_fds_");
		File recording = new File(AppRun.root(), "pridero.3gp");
		Files.write(recording.toPath(), new byte[100]);
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(recording.getPath()), new ShadowMediaPlayer.MediaInfo(500, 0));
		AppRun.urls(web).clear();
		cmd("http://_fde_");
		playFor(600);
		assertEquals(List.of("javascript:Unsel1()"), AppRun.urls(web));
		cmd("http://_fds_");
		lesson.pause().resume(); // the recorder is let go while the screen is away
		// Stopping after a pause and resume must not fail.
		cmd("http://_fde_");
	}

	@Test
	public void scoreIsSavedAndShownInStudyAndDir() throws Exception {
		openLesson(1);
		// The score is passed as "value@8@info" and saved on _cj_; reopening the lesson shows it
		// with pushInitfen.
		page().jsCanshu("85@8@good");
		cmd("http://_cj_");
		assertEquals("javascript:AddFenOK()", last());
		assertTrue(openLesson(1).contains("javascript:pushInitfen(85,'good')"));
		cmd("http://_back_");
		// Hands Study's result to Dir as Android does on return. Dir's total 28 is 85 / 3 in
		// integer division.
		shadowOf(dir).receiveResult(lessonIntent, Activity.RESULT_OK, shadowOf(study).getResultIntent());
		List<String> dirCalls = AppRun.urls(dir.findViewById(R.id.webView1));
		assertTrue(dirCalls.containsAll(List.of("javascript:pushZfen(28);", "javascript:pushUnitfen(1,85);")));
	}

	@Test
	public void pageReloadsTakesABackgroundAndGoesBack() throws Exception {
		openLesson(1);
		assertEquals("javascript:addPageInfo(0,2)", pageInfo("http://_rd_"));
		ImageView bg = study.findViewById(R.id.BgImage);
		// An empty path with an RGB triple sets a colour background, and a path loads a bitmap
		// image. Idling runs the posted change first.
		page().BgImage("", 1, 2, 3);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Color.rgb(1, 2, 3), ((ColorDrawable) bg.getBackground()).getColor());
		page().BgImage("home/bg.png", 0, 0, 0);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(bg.getDrawable() instanceof BitmapDrawable);
		cmd("http://_back_");
		assertTrue(study.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(study).getResultCode());
		// Plain back gives nextPage -1, unlike the 2 set when the end dialog finds a locked
		// lesson.
		assertEquals(-1, shadowOf(study).getResultIntent().getIntExtra("nextPage", 0));
		openLesson(1);
		// The hardware back key finishes Study too.
		study.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(study.isFinishing());
	}
}
