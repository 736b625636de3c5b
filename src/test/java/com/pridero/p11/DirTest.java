/*
 * Robolectric tests of the Dir course screen. A course is opened from Home with the content server
 * AppRun starts. The page's "pridero" bridge is called directly, and the javascript: URLs Dir
 * loads into its WebView are checked. The tests cover lesson marks and scores, failure to get a
 * course, downloading all lessons, opening a lesson, leaving, and buying through the VIP box and
 * paysel. openCourse sets the dir and web fields that page() and the checks use.
 */
package com.pridero.p11;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import billing.PayService;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import server.ContentServer;

/**
 * The Recording shadow keeps every URL given to a WebView, so the calls Dir makes into its page
 * can be asserted.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppRun.Recording.class)
public class DirTest {
	/**
	 * Gives a folder for a one-off server whose conweb.txt is empty.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private Dir dir;
	private WebView web;

	/**
	 * Checks that the course page comes from storage under root()/1/mod. It then fires
	 * onPageFinished and returns only the URLs loaded from that moment on.
	 */
	private List<String> openCourse() throws Exception {
		dir = AppRun.openCourse();
		web = dir.findViewById(R.id.webView1);
		assertEquals("file://" + AppRun.root() + "/1/mod/dir.htm", shadowOf(web).getLastLoadedUrl());
		return AppRun.pageFinished(web);
	}

	/**
	 * Valid only after openCourse, which sets web.
	 */
	private Dir.JsOPR page() {
		return (Dir.JsOPR) shadowOf(web).getJavascriptInterface("pridero");
	}

	/**
	 * Runs what is queued on the main looper, such as UI changes posted by background work.
	 */
	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void coursePageMarksLessonsAndScores() throws Exception {
		// Seeds cj.txt on primary storage with course 1, uid 2, score 90, note "ok". The list
		// pairs the path with "500" in the path, free-MB form that sdcard returns.
		new chengji(java.util.Arrays.asList(android.os.Environment.getExternalStorageDirectory().getPath(), "500"))
				.addCJ(1, 2, "90@8@ok");
		List<String> calls = openCourse();
		assertTrue(new File(AppRun.root(), "1/mod/p").exists());
		idle();
		// pushZfen(30) fits fenTongji's 90 / 3 over the three lessons the hidMenu calls list.
		// pushUnitfen(2,90) is the seeded unit, and hidMenu(3,0) marks lesson 3 apart.
		assertTrue(calls.containsAll(List.of("javascript:addDownIcon(1);", "javascript:addDownIcon(2);",
				"javascript:add_unitid(0,1)", "javascript:hidMenu(1,1);", "javascript:hidMenu(2,1);",
				"javascript:hidMenu(3,0);", "javascript:pushZfen(30);", "javascript:pushUnitfen(2,90);",
				"javascript:getBackImg()")));
		assertFalse("a paid lesson gets no download icon", calls.contains("javascript:addDownIcon(3);"));
		// The download-all bar shows while lessons remain to fetch.
		assertEquals(View.VISIBLE, dir.findViewById(R.id.Down_view).getVisibility());
	}

	/**
	 * Starts Dir directly, without Home, and expects the 网络故障 alert and no page loaded. The dialog
	 * is returned so a caller can press its buttons.
	 */
	private AlertDialog startWithoutCourse() throws Exception {
		// Clears earlier dialogs so the latest one is this start's.
		ShadowAlertDialog.reset();
		Intent intent = new Intent().putExtra("Cid", "1").putExtra("verInfo", "1.0");
		dir = Robolectric.buildActivity(Dir.class, intent).setup().get();
		AppRun.settle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("网络故障", shadowOf(dialog).getTitle());
		assertNull("no course page", shadowOf((WebView) dir.findViewById(R.id.webView1)).getLastLoadedUrl());
		return dialog;
	}

	@Test
	public void serverDownWithNoCourseSaysSoAndGoesBack() throws Exception {
		// Three ways to fail: the server down, a server whose URL list is empty, and a course
		// folder where mod is a plain file.
		AppRun.device(500);
		AppRun.serverDown();
		// The alert's positive button closes Dir with RESULT_OK.
		startWithoutCourse().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(dir.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(dir).getResultCode());

		Files.write(tmp.newFile("conweb.txt").toPath(), new byte[0]);
		AppRun.server = ContentServer.start(tmp.getRoot());
		try {
			startWithoutCourse(); // an empty URL list
		} finally {
			// Stopping in finally sets AppRun.server to null, so the next device call starts the
			// usual server again.
			AppRun.serverDown();
		}
		AppRun.device(500);
		new File(AppRun.root(), "1").mkdirs();
		// A file named mod takes the place the package would be unpacked into.
		Files.write(new File(AppRun.root(), "1/mod").toPath(), new byte[0]); // the package can't be unpacked
		startWithoutCourse();
		assertFalse("its version is not kept, so it is fetched again", new File(AppRun.root(), "1_0").exists());
	}

	@Test
	public void downloadAllFetchesEveryLessonAndCanPause() throws Exception {
		openCourse();
		TextView button = dir.findViewById(R.id.Down_btn);
		TextView progress = dir.findViewById(R.id.Down_jintext);
		// Two clicks start the downloads and then pause them, so the button reads 下载 again.
		button.performClick();
		button.performClick();
		idle();
		assertEquals("下载", button.getText().toString());
		// Settling lets the lesson already under way finish; no later lesson starts.
		AppRun.settle();
		assertTrue("the lesson under way ends", new File(AppRun.root(), "1/abb/1/1.abb").exists());
		assertFalse("then the downloads stop", new File(AppRun.root(), "1/abb/2").exists());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		// Clears the URL log so only calls from the second run are checked.
		AppRun.urls(web).clear();
		button.performClick();
		idle();
		assertEquals("暂停", button.getText().toString());
		// waitFor polls while downloads run in the background; the progress text starts with 正在下载：
		// meanwhile.
		AppRun.waitFor(() -> progress.getText().toString().startsWith("正在下载："));
		AppRun.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals("下载完毕", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		for (int uid = 1; uid <= 3; uid++)
			assertTrue(new File(AppRun.root(), "1/abb/" + uid + "/" + uid + ".abb").exists());
		// Only lessons 1 and 2 had icons to remove; lesson 3 got none.
		assertTrue(AppRun.urls(web).containsAll(List.of("javascript:delDownIcon(1);", "javascript:delDownIcon(2);")));
		assertEquals(View.GONE, dir.findViewById(R.id.Down_view).getVisibility());
	}

	@Test
	public void lessonLinkOpensStudyAndItsVipAnswerOpensTheBox() throws Exception {
		openCourse();
		// _xu_2 opens lesson 2 in Study for result with request code 0. Course id, version and the
		// unbought state go along as extras.
		page().jsCMD("http://_xu_2");
		ShadowActivityResult started = new ShadowActivityResult(dir);
		assertEquals(Study.class.getName(), started.intent.getComponent().getClassName());
		assertEquals(0, started.requestCode);
		assertEquals("2", started.intent.getStringExtra("name"));
		assertEquals("1", started.intent.getStringExtra("Cid"));
		assertEquals("1.0", started.intent.getStringExtra("verInfo"));
		assertFalse(started.intent.getBooleanExtra("ifReg", true));
		assertEquals("3517", started.intent.getStringArrayListExtra("NowClass").get(2));
		// A Study result carrying nextPage 2 shows AlphaImage, the layer the VIP box's close
		// button hides.
		shadowOf(dir).receiveResult(started.intent, Activity.RESULT_OK, new Intent().putExtra("nextPage", 2));
		idle();
		assertEquals(View.VISIBLE, dir.findViewById(R.id.AlphaImage).getVisibility());
	}

	@Test
	public void backLeavesWithOk() throws Exception {
		openCourse();
		// Three ways out are tried, each on a freshly opened course: the page's _back_ command,
		// the back key and btn_cancel.
		page().jsCMD("http://_back_");
		assertTrue(dir.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(dir).getResultCode());
		openCourse();
		dir.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(dir.isFinishing());
		openCourse();
		dir.findViewById(R.id.btn_cancel).performClick();
		assertTrue(dir.isFinishing());
	}

	private PopupWindow openVipBox() throws Exception {
		// Calls _pay_ from a separate JavaBridge thread, as a WebView would, then runs the main
		// looper. Returns the popup it opened.
		AppRun.bridge(() -> page().jsCMD("http://_pay_"));
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
	}

	@Test
	public void vipBoxSellsTheOffersThroughPayselOnlyWhenPaid() throws Exception {
		openCourse();
		ViewGroup box = (ViewGroup) openVipBox().getContentView();
		// Children 5 and 6 are the two offers, 4 an image, 3 the buy control and 1 the close
		// control. The offer texts fill in later, so the test waits for a price.
		TextView offer1 = (TextView) box.getChildAt(5), offer2 = (TextView) box.getChildAt(6);
		AppRun.waitFor(() -> offer2.getText().toString().contains("￥"));
		assertEquals("英语入门 全课\n￥30", offer1.getText().toString());
		assertEquals("全部课程 VIP\n￥98", offer2.getText().toString());
		assertNotNull(((ImageView) box.getChildAt(4)).getDrawable());
		// Buying starts paysel for result with request code 2.
		box.getChildAt(3).performClick();
		ShadowActivityResult started = new ShadowActivityResult(dir);
		assertEquals(2, started.requestCode);

		// paysel is built from Dir's own intent, so the name and price extras reach it unchanged.
		paysel pay = Robolectric.buildActivity(paysel.class, started.intent).setup().get();
		assertEquals("英语入门 全课", ((TextView) pay.findViewById(R.id.classname)).getText().toString());
		assertEquals("￥30", ((TextView) pay.findViewById(R.id.price)).getText().toString());
		pay.findViewById(R.id.zhiFu).performClick();
		assertEquals("支付未完成", ShadowToast.getTextOfLatestToast());
		assertFalse(pay.isFinishing());
		try {
			// Reset in finally so later tests start with payment failing.
			PayService.setPaid(true);
			pay.findViewById(R.id.zhiFu).performClick();
		} finally {
			PayService.setPaid(false);
		}
		assertTrue(pay.isFinishing());
		Intent result = shadowOf(pay).getResultIntent();
		// 12 is paysel.payStatus_OK.
		assertEquals(12, result.getIntExtra("payStatus", -1));
		// Handing the result back registers course 1 on storage, closes the box and reloads the
		// page once. After the reload, no lesson gets a hidMenu call.
		shadowOf(dir).receiveResult(started.intent, shadowOf(pay).getResultCode(), result);
		idle();
		assertTrue(canshu.checkifreg("1", new sdcard(dir).GetInitDir()));
		assertFalse(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().isShowing());
		assertEquals(1, shadowOf(web).getReloadInvocations());
		assertFalse(AppRun.pageFinished(web).stream().anyMatch(c -> c.contains("hidMenu")));
	}

	@Test
	public void vipBoxClosesOnItsButtonOrWhenTheServerIsDown() throws Exception {
		openCourse();
		PopupWindow box = openVipBox();
		assertTrue(box.isShowing());
		((ViewGroup) box.getContentView()).getChildAt(1).performClick();
		idle();
		assertFalse(box.isShowing());
		assertEquals(View.GONE, dir.findViewById(R.id.AlphaImage).getVisibility());
		File list = new File(AppRun.root(), "conweb.txt");
		byte[] urls = Files.readAllBytes(list.toPath());
		// Keeps only the first four -@8@- separated entries of conweb.txt, so the product URL is
		// gone.
		Files.write(list.toPath(), String.join("-@8@-", Arrays.copyOf(new String(urls).split("-@8@-"), 4)).getBytes());
		for (int down = 0; down < 2; down++) { // a URL list without the product URL, then the server down
			if (down == 1) {
				// The full list is restored before the server stops, so only the server's absence
				// causes the second failure.
				Files.write(list.toPath(), urls);
				AppRun.serverDown();
			}
			// Cleared so the check sees the toast of this round only.
			ShadowToast.reset();
			openVipBox();
			AppRun.settle();
			assertEquals("网络故障，无法获取VIP信息", ShadowToast.getTextOfLatestToast());
			assertFalse(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().isShowing());
		}
		// No tmp.f is left behind by either failure.
		assertFalse(new File(AppRun.root(), "tmp.f").exists());
	}

	/** The activity a screen started for a result. */
	static class ShadowActivityResult {
		final Intent intent;
		final int requestCode;

		ShadowActivityResult(Activity activity) {
			// Takes and consumes the next activity started for result, keeping its intent and
			// request code.
			org.robolectric.shadows.ShadowActivity.IntentForResult r = shadowOf(activity).getNextStartedActivityForResult();
			intent = r.intent;
			requestCode = r.requestCode;
		}
	}
}
