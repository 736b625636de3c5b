/*
 * Runs one lesson screen: it finds or downloads the unit's encrypted lesson file, decrypts it, and
 * parses it into pages of JavaScript calls. Each page is shown by loading an HTML template for its
 * style into a WebView and injecting those calls once loading finishes. The page drives everything
 * else through the "pridero" bridge: jsCMD sends pseudo-URL commands to OprURL on the main thread,
 * and jsCanshu stores the parameter string those commands read. Audio uses two MediaPlayers, one
 * for short clips and one for a long track with a progress timer, plus a recorder or a speech
 * evaluator whose word scores are written back into the sentence as marked-up HTML. Leaving goes
 * through GoBack, which stops playback and returns a nextPage result.
 */
package com.pridero.p11;

import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.iflytek.cloud.EvaluatorListener;
import com.iflytek.cloud.EvaluatorResult;
import com.iflytek.cloud.SpeechError;
import com.iflytek.cloud.SpeechEvaluator;
import com.iflytek.cloud.SpeechUtility;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Touches on the main layout and every touch dispatched to the activity feed one GestureDetector.
 * Of the gesture callbacks, only onFling acts, turning pages when the page has enabled swiping.
 */
public class Study extends Activity implements GestureDetector.OnGestureListener, View.OnTouchListener {
	/**
	 * Storage roots handed to canshu.CheckFilePath and the other canshu helpers, which resolve
	 * paths such as "/<course>/mod/..." against them.
	 */
	private List<String> NowSdPath = new ArrayList<String>();// sd卡中不可变路径
	/**
	 * Pages of the current lesson in document order; NowPage indexes into it, and every page
	 * command reads the style and content of pagelist.get(NowPage).
	 */
	private List<PageNeirong> pagelist = new ArrayList<PageNeirong>();
	/**
	 * The page being filled while the lesson XML is parsed; it is added to pagelist at its closing
	 * tag.
	 */
	private PageNeirong Pn = new PageNeirong();
	private ImageView bgImage = null;
	private WebView iweb = null;
	private TextView Text_Jindu = null;
	private ProgressBar Bar_Jindu = null;
	private TextView DownBg = null;
	/**
	 * Background colour and picture set from the bridge and applied by the handler on the main
	 * thread.
	 */
	private int imgBgColor;
	private Bitmap imgBgPic;
	private Button backBtn = null;
	/**
	 * Zero-based index of the shown page, reset to 0 for each newly loaded lesson.
	 */
	private int NowPage;
	/**
	 * Unit number parsed from the intent's "name" extra; it selects the lesson file, the directory
	 * entry and the saved score.
	 */
	private int NowUID;
	/**
	 * Course number parsed from the intent's "Cid" extra; it is the first folder of every lesson
	 * path.
	 */
	private int NowCID;
	private String verInfo;
	private loadDirP Dir_p;
	/**
	 * When false, moving to the next unit needs that unit's kfree flag to be "1".
	 */
	private boolean ifReg;
	private chengji i_chengji;
	/**
	 * Its third element is passed with the file bytes to canshu.JiemiXML to decrypt the lesson
	 * file.
	 */
	private List<String> NowClass = new ArrayList<String>();
	/**
	 * Long-track progress timer, created on the first play and cancelled by playStopAll or GoBack.
	 */
	private Timer timer_Long;// 音乐播放
	private boolean timerLock = false;// 音乐播放
	/**
	 * True once timer_Long has been created for the current long track, so later plays do not
	 * schedule a second timer.
	 */
	private boolean play_FirstClick = false;
	/**
	 * Microphone recorder for the plain (unscored) path; null when nothing is recording.
	 */
	private MediaRecorder iRec = null;
	private String recordFile = null;// 录音
	/**
	 * Path of the audio the speech evaluator saves, set by setParams.
	 */
	private String recordFile_fly = null;
	private MediaPlayer ShotPlay;
	private MediaPlayer LongPlay;
	/**
	 * Set from the second digit of a _fd_ command; together with canshu.note_Intent it picks
	 * scoring over plain recording.
	 */
	private boolean PingFenLock = false;
	/**
	 * Parse state: the JavaScript call being built for the current content element, its text, and
	 * the style of the enclosing page.
	 */
	private String JsStr;
	private String xmlStr;
	private String tmpStyle;
	/**
	 * Compared with the horizontal X distance of a fling: more than 20 px is needed, and since
	 * minVelocity is 0 any nonzero horizontal speed passes.
	 */
	private final static int verticalMinDistance = 20;
	private final static int minVelocity = 0;
	private GestureDetector gestureDetector;
	private RelativeLayout viewSnsLayout;
	private ImageView MoveIMG;
	/**
	 * Swipe area in pixels as [left, top, width, height], set by mainswip and used to place and
	 * snapshot MoveIMG.
	 */
	private List<Integer> swipSize;
	private int Pwidth;
	/**
	 * Last string the page passed to jsCanshu; _fd_ splits it and _cj_ stores it as the score.
	 */
	private String JS_canshu;
	/**
	 * Set by the page through mainswip; it enables fling page turns and the slide animation in
	 * TurnPage.
	 */
	private boolean SwipLock = false;
    private SpeechEvaluator mSpeechEvaluator;
    private String xmlResult;
    /**
     * Word entries from the last evaluator result, cleared before each scored recording.
     */
    private List<xmlModle> xmlList;
    private String FdFile;
    /**
     * Sentence being scored, with "%20" replaced by spaces; it is the text sent to the evaluator
     * and the base for the marked result.
     */
    private String FdStr;
    /**
     * yuju is the part of the sentence not yet marked, and biJiao is its lower-cased copy used for
     * matching.
     */
    private String yuju;
    private String biJiao;
    private String markedStr="";
    private int weiZhi;
    private int danciscore;
    /**
     * zf is the sentence score out of 100 and danciscore the last word score out of 10, both set
     * while parsing the evaluator result.
     */
    private int zf;
    
    /**
     * Sets the English sentence-reading parameters for the scoring engine before each run. Times
     * are in milliseconds, and the engine saves its audio to pridero.pcm under the storage root.
     */
    private void setParams() { 
    	 
        // 设置评测语言 
  
        mSpeechEvaluator.setParameter("language", "en_us");
  
        // 设置需要评测的类型 
  
        mSpeechEvaluator.setParameter("category", "read_sentence"); 
  
        // 设置语音前端点:静音超时时间，即用户多长时间不说话则当做超时处理 
  
        mSpeechEvaluator.setParameter("vad_bos", "5000"); 
  
        // 设置语音后端点:后端点静音检测时间，即用户停止说话多长时间内即认为不再输入， 自动停止录音 
  
        mSpeechEvaluator.setParameter("vad_eos", "1800"); 
        
        // 设置传入文本编码
        mSpeechEvaluator.setParameter("text_encoding", "utf-8"); 
  
        // 设置语音输入超时时间，即用户最多可以连续说多长时间； 
  
        mSpeechEvaluator.setParameter("speech_timeout", "-1"); 
  
        // 是否满句返回 
  
        mSpeechEvaluator.setParameter("result_level", "complete"); 
  
  
        // 设置音频保存路径 
        this.recordFile_fly = canshu.CheckFilePath("/",
				NowSdPath);
        // CheckFilePath("/") returns the storage directory, and the fixed file name is appended;
        // DelRecFile and Record_replay use the same field.
        recordFile_fly += "pridero.pcm";
        mSpeechEvaluator.setParameter("ise_audio_path", 
        		recordFile_fly); 
  
    } 
    
    /**
     * Parses the evaluator's result with myXml, whose endDocument writes the marked sentence to
     * the page. External entities are turned off first. On any exception the trace is printed and
     * the page gets no Fd_recall.
     */
    private void getXml(String xmlText){
    	try {  
			
		    SAXParserFactory sf = SAXParserFactory.newInstance();    		
		    sf.setNamespaceAware(true);
		    sf.setFeature("http://xml.org/sax/features/external-general-entities", false);
		    sf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		    
		    SAXParser sp = sf.newSAXParser(); 
		    InputSource is=new InputSource(new StringReader(xmlText));
		     
		    sp.parse(is, new myXml());
		    
			} catch (Exception e) {  
			    e.printStackTrace();  
			} 
		
    }

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The gesture detector and evaluator are set up before the intent is read. The "name" and
		// "Cid" extras must be decimal integer strings, or Integer.parseInt throws and the screen
		// fails to open.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_study);
        gestureDetector = new GestureDetector(this);
        viewSnsLayout = (RelativeLayout) findViewById(R.id.MainFace);
        viewSnsLayout.setOnTouchListener(this);
        viewSnsLayout.setLongClickable(true);
        
        // The speech utility is created with the app id from resources before an evaluator can be
        // made from it.
        SpeechUtility.createUtility(Study.this, "appid=" + getString(R.string.app_id)); 
        mSpeechEvaluator = SpeechEvaluator.createEvaluator(Study.this, null); 
        
        xmlList = new ArrayList<xmlModle>();
		sdcard isd = new sdcard(this);
		NowSdPath = isd.GetInitDir();
		i_chengji = new chengji(NowSdPath);
		Intent intent = this.getIntent();
		String name = intent.getStringExtra("name");
		String cidstr = intent.getStringExtra("Cid");
		ifReg = intent.getBooleanExtra("ifReg", false);
		verInfo = intent.getStringExtra("verInfo");
		NowUID = Integer.parseInt(name);
		NowCID = Integer.parseInt(cidstr);
		NowClass = intent.getStringArrayListExtra("NowClass");
		// Dir_p has to exist before any page finishes loading or the end dialog opens, because
		// both read unit titles and flags from it.
		LoadDirPath();
		bgImage = (ImageView) findViewById(R.id.BgImage);

		Bar_Jindu = (ProgressBar) findViewById(R.id.Bar_Jindu);
		Text_Jindu = (TextView) findViewById(R.id.Text_Jindu);
		DownBg = (TextView) findViewById(R.id.LoadImage);
		backBtn = (Button) findViewById(R.id.btn_cancel);
		// The download views start hidden; the handler shows them only when no local lesson file
		// exists.
		Text_Jindu.setVisibility(View.GONE);
		Bar_Jindu.setVisibility(View.GONE);
		DownBg.setVisibility(View.GONE);
		backBtn.setVisibility(View.GONE);
		backBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				GoBack(-1);
			}
		});
		// The views are looked up first, because the messages LoadNewKe posts are applied to them.
		LoadNewKe();

	}
	/**
	 * Starts a lesson from its first page and clears old recordings. With no local file, it shows
	 * the progress UI and downloads it, and msg_down_ok then parses it. With a local file, it
	 * parses that file at once and still runs the download task, but without the progress UI.
	 */
	private void LoadNewKe(){
		pagelist = new ArrayList<PageNeirong>();
		NowPage = 0;
		DelRecFile();
		String modURL = canshu.CheckFilePath("/" + NowCID + "/abb/" + NowUID + "/"
				+ NowUID + ".abb", NowSdPath);
		if (modURL == "") {
			LoadDownView(true);
		} else {
			LoadDataFile(modURL);
			LoadDownView(false);
		}
	}

	/**
	 * Reads "<course>/mod/dir.p" through canshu.GetLiuFromFile; the resulting loadDirP supplies
	 * unit titles (ktitle), free flags (kfree) and the unit count (DirArray).
	 */
	private void LoadDirPath() {
		String fileName = NowCID + "/mod/dir.p";
		Dir_p = new loadDirP(
				canshu.GetLiuFromFile(NowSdPath, fileName,
						Study.this), handler);
	}

	/**
	 * The progress UI is posted as a message, so it appears after the current main-thread work
	 * ends.
	 */
	private void LoadDownView(boolean ifShowUI) {
		if (ifShowUI) {
			Message msg = new Message();
			msg.what = canshu.msg_download_ui;
			handler.sendMessage(msg);
		}
		// A non-empty result from canshu.GetWriteSdCard lets the download task start; an empty one
		// shows the disk-space dialog instead.
		if (canshu.GetWriteSdCard(NowSdPath, canshu.minDiskSize_ForCheck) != "") {
			new TestAsyncTask(NowSdPath, canshu.DownStyle_DownFile, NowCID, NowUID,
					handler, verInfo).execute("");
		} else {
			ShowDlg_DiskERR();
		}
	}
	/**
	 * Cannot be cancelled; its single button leaves the screen through GoBack(-1).
	 */
	public void ShowDlg_DiskERR() {
		AlertDialog isExit = new AlertDialog.Builder(Study.this).create();
		isExit.setTitle("空间不足");
		isExit.setMessage("您的设备存储空间不足，部分课程无法使用，请清理您的设备，留出100M以上的可用存储空间！");
		isExit.setButton("好的",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						GoBack(-1);
					}
				});
		isExit.setCancelable(false);
		isExit.show();
	}

	private void CloseDownView() {
		Message msg = new Message();
		msg.what = canshu.msg_download_uiclose;
		handler.sendMessage(msg);
	}

	@SuppressLint("HandlerLeak")
	public Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			if (!Thread.currentThread().isInterrupted()) {
				// Codes of 1000 and up carry download progress; for example, 1042 shows 42%. Cases
				// in the switch are reached only for codes below 1000.
				if (msg.what >= 1000) {
					Bar_Jindu.setProgress(msg.what - 1000);
					Text_Jindu.setText("正在加载课程：" + (msg.what - 1000) + "%");
				} else {
					switch (msg.what) {
					// The file has just been downloaded, so its path is resolved again and parsed.
					case canshu.msg_down_ok:
						CloseDownView();
						LoadDataFile(canshu.CheckFilePath("/" + NowCID
								+ "/abb/" + NowUID + "/" + NowUID + ".abb", NowSdPath));
						break;
					case canshu.msg_bg_color:
						bgImage.setBackgroundColor(imgBgColor);
						break;
					case canshu.msg_bg_pic:
						bgImage.setImageBitmap(imgBgPic);
						break;
					case canshu.msg_Shot_plStop:// stop_fen
						// Tells the page's script for this style that the short clip has ended, as
						// Unsel<style>().
						String cmds = "javascript:Unsel"
								+ pagelist.get(NowPage).getStyle() + "()";
						iweb.loadUrl(cmds);
						break;
					case canshu.msg_Long_plStop:// stop_mp3schdule
						cmds = "javascript:LongPlayStop"
								+ pagelist.get(NowPage).getStyle() + "()";
						iweb.loadUrl(cmds);
						break;
					case canshu.msg_Long_plTime:// show_time
						// The timer can still tick after the long track is released, so a null
						// player ends the update.
						if (LongPlay == null)
							break;
						float nowtime = LongPlay.getCurrentPosition() / 1000.00f;
						float alltime = LongPlay.getDuration() / 1000.00f;
						// Passes fraction, position and duration in seconds; for example, 1500 ms
						// of 6000 ms gives NowPlayTime(0.25,1.5,6.0).
						cmds = "javascript:NowPlayTime(" + (nowtime / alltime)
								+ "," + nowtime + "," + alltime + ")";
						iweb.loadUrl(cmds);
						break;
					case canshu.msg_PCM_plEnd:
						// Clearing mThread lets playPCM start a new thread next time.
						mThread = null;
						ShotplayFinish();
						break;
					case canshu.msg_chengji_sendoktoweb:
						iweb.loadUrl("javascript:AddFenOK()");
						break;
					case canshu.msg_web_LoadNowPage:
						// Every page change comes here and rebuilds the web view for
						// pagelist.get(NowPage).
						InitWeb();
						break;
					case canshu.msg_download_ui:
						Text_Jindu.setVisibility(View.VISIBLE);
						Bar_Jindu.setVisibility(View.VISIBLE);
						DownBg.setVisibility(View.VISIBLE);
						backBtn.setVisibility(View.VISIBLE);
						DownBg.setBackgroundColor(Color.parseColor("#f4f4f4"));
						Text_Jindu.setTextColor(Color.parseColor("#969696"));
						Text_Jindu.setText("正在加载课程中...");
						Bar_Jindu.setMax(100);
						Bar_Jindu.setProgress(0);
						break;
					case canshu.msg_download_uiclose:
						Text_Jindu.setVisibility(View.GONE);
						Bar_Jindu.setVisibility(View.GONE);
						DownBg.setVisibility(View.GONE);
						backBtn.setVisibility(View.GONE);
						break;
					case canshu.msg_moveImg_init:
						// Each mainswip call adds another hidden ImageView sized to the swipe
						// area; TurnPage uses the most recent one.
						MoveIMG = new ImageView(Study.this);
						RelativeLayout.LayoutParams MoveIMGParams = new RelativeLayout.LayoutParams(
								swipSize.get(2), swipSize.get(3));
						MoveIMGParams.topMargin = swipSize.get(1);
						MoveIMGParams.leftMargin =  swipSize.get(0);
						MoveIMG.setVisibility(View.GONE);
						viewSnsLayout.addView(MoveIMG, MoveIMGParams);
						break;
					case canshu.msg_netErr:
						// A network error shows a dialog only when no local copy of the lesson
						// exists.
						String modURL = canshu.CheckFilePath("/" + NowCID
								+ "/abb/" + NowUID + "/" + NowUID + ".abb", NowSdPath);
						if (modURL == "") {
							ShowNetErrDlg();
						}
						break;
					}
				}
			}
		}
	};

	/**
	 * Returns null when the asset cannot be opened.
	 */
	private Bitmap getLocalBitmapByAssets(String url) {
		Bitmap tmpBMP = null;
		try {
			InputStream in2 = getResources().getAssets().open(url);
			tmpBMP = getLocalBitmap(in2);
			in2.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return tmpBMP;
	}

	/**
	 * The app asset is read first as a fallback, and a copy under the storage roots replaces it
	 * when present. Either way the picture is shown through msg_bg_pic, and with neither nothing
	 * is posted.
	 */
	private void SetBgimage(String filePath) {
		try {
			imgBgPic = getLocalBitmapByAssets(filePath);
			String modURL = canshu.CheckFilePath("/" + filePath, NowSdPath);
			if (modURL != "") {
				imgBgPic = BitmapFactory.decodeFile(modURL);
				Message msg = new Message();
				msg.what = canshu.msg_bg_pic;
				handler.sendMessage(msg);
			} else if (imgBgPic != null) {// the picture in the app's assets
				canshu.HandleMSG(handler, canshu.msg_bg_pic);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private Bitmap getLocalBitmap(InputStream fileStream) {
		return BitmapFactory.decodeStream(fileStream);
	}

	/**
	 * Starts a fresh page list, reads the whole file into one buffer, decrypts it as UTF-8 text
	 * and parses it. Any failure only prints a trace and leaves pagelist empty, so no page is
	 * shown.
	 */
	private void LoadDataFile(String fileName) {
		pagelist = new ArrayList<PageNeirong>();
		try {
			File file = new File(fileName);
			FileInputStream fin = new FileInputStream(file);
			int length = fin.available();
			byte[] buffer = new byte[length];
			fin.read(buffer);
			fin.close();
			InputStream JieData = new ByteArrayInputStream(canshu.JiemiXML(
					buffer, NowClass.get(2)).getBytes("UTF-8"));
			LoadXML(JieData);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void LoadXML(InputStream xmlData) {
		try {
			SAXParserFactory spf = SAXParserFactory.newInstance();
			spf.setNamespaceAware(true);
			spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			SAXParser saxParser = spf.newSAXParser();
			// This local SAX handler shares its name with the activity's field; inside
			// XMLContentHandler, handler still refers to the message handler.
			XMLContentHandler handler = new XMLContentHandler();
			saxParser.parse(xmlData, handler);
			Log.d("url", "load xml yessss!");
		} catch (Exception e) {
			e.printStackTrace();
			Log.d("url", "load xml false!");
		}
	}

	@SuppressLint({ "SetJavaScriptEnabled", "JavascriptInterface" })
	private void InitWeb() {
		iweb = (WebView) findViewById(R.id.webView1);
		iweb.getSettings().setJavaScriptEnabled(true);
		iweb.setSaveEnabled(false);
		iweb.addJavascriptInterface(new JsOPR(), "pridero");
		iweb.setBackgroundColor(Color.TRANSPARENT);
		iweb.setWebViewClient(new WebViewClient() {
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Every link stays in this web view instead of opening another app.
				view.loadUrl(url);
				return true;
			}

			public void onPageFinished(WebView view, String url) {
				// Runs after each template load and feeds it in this order: unit name, ids, page
				// title, page position and count, then every content call. After those come the
				// stored parameter, Init<style>(), the background request, any saved score, and
				// the swipe-area request.
				PageNeirong tmpNei = pagelist.get(NowPage);
				iweb.loadUrl("javascript:add_unitName(\""
						+ Dir_p.GetInfoFromID(NowUID).ktitle + "\")");
				iweb.loadUrl("javascript:add_unitid(" + NowUID + "," + NowCID
						+ ")");
				iweb.loadUrl("javascript:add_bti('" + tmpNei.getTitle() + "')");
				iweb.loadUrl("javascript:addPageInfo(" + NowPage + ","
						+ pagelist.size() + ")");
				for (int i = 0; i < tmpNei.getCount(); i++) {
					iweb.loadUrl("javascript:" + tmpNei.getNei(i));
				}
				if (JS_canshu != null) {
					iweb.loadUrl("javascript:GetCanshu('" + JS_canshu + "')");
				}
				iweb.loadUrl("javascript:Init" + tmpNei.getStyle() + "()");
				iweb.loadUrl("javascript:getBackImg()");
				// A saved score for this course and unit, if any, is handed to the page so it can
				// show earlier results.
				cj_u_INFO tmp_u_cj = i_chengji.getCJ(NowCID, NowUID);
				if (tmp_u_cj != null) {
					iweb.loadUrl("javascript:pushInitfen(" + tmp_u_cj.value
							+ ",'" + tmp_u_cj.info + "')");
				}
				// The page answers through mainswip, which sets SwipLock and the swipe area.
				iweb.loadUrl("javascript:getmainswip()");
			}
		});
		LoadNowHTML();
	}

	/**
	 * Each page style has its own template, "/<course>/mod/g<style>.htm"; for style 3 that is
	 * g3.htm. If the file is not found nothing is loaded.
	 */
	private void LoadNowHTML() {
		String ghtm = canshu.CheckFilePath("/" + NowCID + "/mod/g"
				+ pagelist.get(NowPage).getStyle() + ".htm", NowSdPath);
		if (!ghtm.equals("")) {
			iweb.loadUrl("file://" + ghtm);
		}
	}

	private void OprURL(String url) {
		if (url.indexOf("http://_mp3_") > -1) {
			PlayLong(url.substring(12, url.length()));
		} else if (url.indexOf("http://_mp3play_") > -1) {
			LongPlay_play();
		} else if (url.indexOf("http://_mp3pause_") > -1) {
			LongPlay_pause();
		} else if (url.indexOf("http://_mp3jump_") > -1) {
			LongPlay.seekTo((int) (Double.parseDouble(url.substring(16)) * 1000));
		} else if (url.indexOf("http://_pl_") > -1) {
			PlayShot(url.substring(11, url.length()));
		} else if (url.indexOf("http://_plstop_") > -1) {
			ShotPlay_stop();
		} else if (url.indexOf("http://_fd_") > -1) {
			DelRecFile();
			String tmpStr = url.substring(11);
			// The argument is two flags; for example, "11" plays the model clip and asks for
			// scoring, while "01" only turns scoring on.
			int ifPlay = Integer.parseInt(tmpStr.substring(0, 1));
			int ifFen = Integer.parseInt(tmpStr.substring(1));
			if (ifFen == 1) {
				PingFenLock = true;
			} else {
				PingFenLock = false;
			}
			String[] tmpCut = JS_canshu.split("@8@");
			FdFile=tmpCut[0];
			FdStr=tmpCut[1];
			FdStr=FdStr.replaceAll("%20", " ");
			if (ifPlay == 1) {
				PlayShot(FdFile);
			}
		} else if (url.indexOf("http://_fds_") > -1) {
			Record_Start();
		} else if (url.indexOf("http://_fde_") > -1) {
			Record_End();
		} else if (url.indexOf("http://_replay_") > -1) {
			Record_replay();
		} else if (url.indexOf("http://_rd_") > -1) {// reload this pager
			LoadNowHTML();
		} else if (url.indexOf("http://_cj_") > -1) {
			// Stores the page's score string for this course and unit, then tells the page through
			// AddFenOK that it was saved.
			i_chengji.addCJ(NowCID, NowUID, JS_canshu);
			canshu.HandleMSG(handler, canshu.msg_chengji_sendoktoweb);
		} else if (url.indexOf("http://_back_") > -1) {
			GoBack(-1);
		} else if (url.indexOf("http://_jump_") > -1) {
			playStopAll();
			String tmpStr = url.substring(13);
			NowPage = Integer.parseInt(tmpStr);
			canshu.HandleMSG(handler, canshu.msg_web_LoadNowPage);
		} else if (url.indexOf("http://_next_") > -1) {
			LoadNextPage();
		} else if (url.indexOf("http://_last_") > -1) {
			LoadLastPage();
		} else {
			Log.d("url:还没有定的：", url);
		}

	}

	/**
	 * Past the last page the end dialog opens instead; TurnPage(1) slides the old page out to the
	 * left.
	 */
	private void LoadNextPage() {
		if (NowPage < pagelist.size() - 1) {
			NowPage++;
			TurnPage(1);
		} else {// end of class
			ShowEndDlg();
		}
	}

	/**
	 * On the first page nothing happens; TurnPage(2) slides the old page out to the right.
	 */
	private void LoadLastPage() {
		if (NowPage > 0) {
			NowPage--;
			TurnPage(2);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key leaves through GoBack so that playback and timers are stopped first.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			GoBack(-1);
		}
		return false;
	}

	/**
	 * Stops all sound and frees both players and the timer before handing the result to the
	 * calling screen; the slide transition is set right after finish().
	 */
	private void GoBack(int pageNO) {
		playStopAll();
		if (LongPlay != null) {
			LongPlay.release();
			LongPlay = null;
		}
		// A paused or finished track leaves its progress timer running.
		if (timer_Long != null) {
			timer_Long.cancel();
			timer_Long = null;
		}
		if (ShotPlay != null) {
			ShotPlay.release();
		}
		Intent it = new Intent();
		it.setClass(Study.this, Dir.class);
		it.putExtra("nextPage", pageNO);
		// nextPage tells the calling screen where to go, with -1 meaning no specific page.
		setResult(RESULT_OK, it);
		finish();
		overridePendingTransition(R.anim.infromleft, R.anim.outtoright);
	}

	/**
	 * Deletes both possible recordings, the plain 3gp file and the evaluator's pcm file, when
	 * their paths are known.
	 */
	private void DelRecFile() {
		if (recordFile != null) {
			File file = new File(recordFile);
			if (file.exists()) {
				file.getAbsoluteFile().delete();
			}
		}
		if (recordFile_fly != null) {
			File file2 = new File(recordFile_fly);
			if (file2.exists()) {
				file2.getAbsoluteFile().delete();
			}
		}
	}

	private void Record_Start() {
		DelRecFile();
		playStopAll();
		Log.d("url:","rec statr");
		// The scoring engine is used only when this check passes and the current item asked for
		// scoring. Otherwise the microphone is recorded to pridero.3gp for plain replay.
		if (canshu.note_Intent(Study.this) && PingFenLock) {
            // Old word scores and markup are cleared so the new result is not mixed with the
            // previous one.
            xmlList.clear();
            markedStr="";
            if (mSpeechEvaluator != null) { 
                // setParams runs for every recording, and it also sets recordFile_fly to the file
                // the evaluator will write.
                setParams(); 
                // FdStr is the text scored; the result arrives in mEvaluatorListener.onResult.
                mSpeechEvaluator.startEvaluating(FdStr, null, mEvaluatorListener); 
            }
        }else {
			// A recorder still open from an earlier start is stopped and released before a new one
			// is made.
			if (iRec != null) {
				iRec.stop();
				iRec.release();
				iRec = null;
			}
			iRec = new MediaRecorder();
			try {
				iRec.setAudioSource(MediaRecorder.AudioSource.MIC);
				iRec.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
				recordFile = canshu.CheckFilePath("/",
						NowSdPath);
				recordFile += "pridero.3gp";
				iRec.setOutputFile(recordFile);
				iRec.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
	
				iRec.prepare();
				iRec.start();
			} catch (IOException e) {
				// On a failed prepare the recorder is dropped, so Record_End finds iRec null and
				// does nothing.
				Log.e("ncy_error", "prepare() failed");
				iRec.release();
				iRec = null;
			}
		}
	}

	private void Record_End() {
		Log.d("url:","rec end");
		// This must take the same branch as Record_Start, or it stops a recorder that was never
		// started.
		// The recorder is gone when its prepare failed or the screen paused while recording.
		if (canshu.note_Intent(Study.this) && PingFenLock) {
			mSpeechEvaluator.stopEvaluating();
		} else if (iRec != null) {
			iRec.stop();
			iRec.release();
			iRec = null;
			// The plain recording is replayed as soon as it stops; the scored path replays from
			// onResult instead.
			Record_replay();
		}
	}

	/**
	 * Record_Start deletes both files before recording, so normally only the latest recording
	 * exists. A pcm file plays on the PCM thread, and others play through the clip player.
	 */
	private void Record_replay() {
		playStopAll();
		if (recordFile != null) {
			File f1 = new File(recordFile);
			if (f1.exists()) {
				audioPlayShot(recordFile, 2);
			}
		}
		if (recordFile_fly != null) {
			File f2 = new File(recordFile_fly);
			if (f2.exists()) {
				audioPlayShot(recordFile_fly, 2);
			}
		}
	}

	/**
	 * Stops the PCM thread, the clip and the long track, in that order. The long-track state is
	 * reset only when that track was playing.
	 */
	private void playStopAll() {
		stopPCM();
		if (ShotPlay != null && ShotPlay.isPlaying()) {
			ShotPlay.stop();
		}
		if (LongPlay != null && LongPlay.isPlaying()) {
			timerLock = false;
			LongPlay.stop();
			// After cancel the timer can take no more tasks, and the field is cleared; the next
			// play makes a new one.
			timer_Long.cancel();
			timer_Long.purge();
			timer_Long = null;
			play_FirstClick = false;
		}
	}

	private void PlayShot(String file) {
		audioPlayShot(file, 1);
	}

	/**
	 * Mode 1 plays a course clip resolved under "/<course>/"; mode 2 plays a recording by absolute
	 * path. For a .pcm file the MediaPlayer gets no source and the PCM thread plays it instead.
	 * All three exceptions are caught silently, so a failed prepare leaves the player unstarted.
	 */
	private void audioPlayShot(String file, int replayORplay) {
		playStopAll();
		if (ShotPlay != null)
			ShotPlay.release();
		ShotPlay = new MediaPlayer();
		try {
			if (replayORplay == 1) {
				String modURL = canshu.CheckFilePath("/" + NowCID + "/" + file,
						NowSdPath);
				if (modURL != "") {
					ShotPlay.setDataSource(modURL);
				} else {// no clip to play: the page is told at once
					ShotplayFinish();
				}
			} else if (replayORplay == 2) {
				File f = new File(file);
				if (f.exists()) {
					if(file.indexOf(".pcm")>-1){
						playPCM(file);
					}else{
						ShotPlay.setDataSource(file);
					}
				}
			}
			ShotPlay.prepare();
			ShotPlay_play();
		} catch (IllegalStateException e) {
		} catch (IOException e) {
		} catch (IllegalArgumentException e) {
		}
		// When the clip ends, the player is released and the page is told through Unsel<style>().
		ShotPlay.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				ShotPlay.release();
				ShotPlay = null;
				ShotplayFinish();
			}
		});
	}
	
	/**
	 * Thread that plays raw PCM data; it is non-null only while one is running.
	 */
	private Thread mThread;
    private byte[] PCMdata = null;	
	private void playPCM(String file){
		PCMdata = getPCMData(file); 
		// A new playback thread starts only when none is running. msg_PCM_plEnd and stopPCM clear
		// mThread so the next one can start.
		if(PCMdata!=null&&mThread==null){
			mThread = new Thread(new MyThread(PCMdata, handler));
			mThread.start();
		}
	}
	
	/**
	 * Interrupts and forgets the PCM thread so a new one can start.
	 */
	private void stopPCM(){
		if(PCMdata!=null&&mThread!=null){
			mThread.interrupt();
			mThread = null;
		}
	}
    
    /**
     * Reads the whole file into an array sized from its length. It returns null when the file
     * cannot be opened or the read fails.
     */
    public byte[] getPCMData(String filePath) {   
        File file = new File(filePath);   
        byte[] bs=null;
        if (file != null){
        	FileInputStream inStream = null;   
            try {
				inStream = new FileInputStream(file);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				return null;   
			}   
            if (inStream != null) {
	            long size = file.length();   
	            bs = new byte[(int) size];   
	            try {   
	                inStream.read(bs);   
	                inStream.close();
	            } catch (IOException e) {
	            	e.printStackTrace();
				    bs=null;
	            }
            }
        }
        return bs;
    }

	/**
	 * Posts msg_Shot_plStop, which calls Unsel<style>() on the page.
	 */
	private void ShotplayFinish() {
		canshu.HandleMSG(handler, canshu.msg_Shot_plStop);
	}

	/**
	 * Stops without releasing; the player is released on the next clip, on completion, on pause or
	 * when leaving.
	 */
	private void ShotPlay_stop() {
		if (ShotPlay != null && ShotPlay.isPlaying()) {
			ShotPlay.stop();
		}
	}

	private void ShotPlay_play() {
		ShotPlay.start();
	}

	private void PlayLong(String Mp3File) {
		audioPlayLong(Mp3File);
	}

	/**
	 * Prepares the track without starting it; playback begins on a _mp3play_ command. One time
	 * update is posted at once so the page can show the duration. If the file is not found, the
	 * player is left without a source.
	 */
	private void audioPlayLong(String file) {
		playStopAll();
		if (LongPlay != null)
			LongPlay.release();
		LongPlay = new MediaPlayer();
		try {
			String modURL = canshu.CheckFilePath("/" + NowCID + "/" + file,
					NowSdPath);
			if (modURL != "") {
				LongPlay.setDataSource(modURL);
				LongPlay.prepare();
			}
		} catch (IllegalStateException e) {
		} catch (IOException e) {
		} catch (IllegalArgumentException e) {
		}
		LongPlay.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				LongplayFinish();
			}
		});
		Once_ShowTime();
	}

	/**
	 * Rewinds, posts a last time update if the timer was active, and releases the player. Then it
	 * tells the page through LongPlayStop<style>().
	 */
	private void LongplayFinish() {
		LongPlay.seekTo(0);
		LongPlay_showTime();
		LongPlay.release();
		LongPlay = null;
		canshu.HandleMSG(handler, canshu.msg_Long_plStop);
	}

	/**
	 * Only the flag is cleared; the timer keeps its schedule.
	 */
	private void LongPlay_pause() {
		LongPlay.pause();
		timerLock = false;
	}

	private void LongPlay_play() {
		LongPlay.start();
		timerLock = true;
		// A Timer and a TimerTask may be scheduled only once, so the 100 ms progress timer starts
		// on the first play after Study opened or playStopAll cancelled it. Pause and play after
		// that just toggle timerLock.
		if (!play_FirstClick) {
			timer_Long = new Timer();
			// Every tick posts msg_Long_plTime through Once_ShowTime whatever timerLock says.
			timer_Long.schedule(new TimerTask() {
				@Override
				public void run() {
					Once_ShowTime();
				}
			}, 0, 100);
			play_FirstClick = true;
		}
	}

	/**
	 * Posts a time update only while the track counts as playing.
	 */
	private void LongPlay_showTime() {
		if (timerLock) {
			Once_ShowTime();
		}
	}

	/**
	 * Runs on the timer thread as well as the main thread, so it only posts a message and the
	 * handler reads the player.
	 */
	private void Once_ShowTime() {
		canshu.HandleMSG(handler, canshu.msg_Long_plTime);
	}

	@Override
	public void onPause() {
		super.onPause();
		if (iRec != null) {
			iRec.release();
			iRec = null;
		}
		if (ShotPlay != null) {
			ShotPlay.release();
			ShotPlay = null;
		}
	}

	/**
	 * Each marker in the first list is replaced by the entry at the same index in the second.
	 * Quotes and angle brackets are escaped first, then "/$*", "*$/" and "8@8" become <, > and ",
	 * so those markers survive as real markup. For example, "a<b /$*i*$/" becomes "a&lt;b <i>".
	 */
	public String HtmlCode(String ostr) {
		List<String> mylocal = new ArrayList<String>();
		mylocal.add("\"");
		mylocal.add("<");
		mylocal.add(">");
		mylocal.add("'");
		mylocal.add("/$*");
		mylocal.add("*$/");
		mylocal.add("8@8");

		List<String> myrepl = new ArrayList<String>();
		myrepl.add("&quot;");
		myrepl.add("&lt;");
		myrepl.add("&gt;");
		myrepl.add("&apos;");
		myrepl.add("<");
		myrepl.add(">");
		myrepl.add("\"");

		String nStr = ostr;
		int icha;
		for (int i = 0; i < mylocal.size(); i++) {
			icha = nStr.indexOf(mylocal.get(i));
			while (icha != -1) {
				nStr = nStr.replace(mylocal.get(i), myrepl.get(i));
				icha = nStr.indexOf(mylocal.get(i));
			}
		}
		return nStr;
	}

	/**
	 * Cannot be cancelled. "Back to contents" leaves and "Study again" reloads the same unit.
	 * "Next lesson" is offered only while NowUID is below the directory size; for an unregistered
	 * user it opens the next unit only when kfree is "1", and otherwise leaves with nextPage 2.
	 */
	public void ShowEndDlg() {
		AlertDialog isExit = new AlertDialog.Builder(Study.this).create();
		isExit.setTitle("完成本课学习");
		isExit.setMessage("好样的，您已完成本课学习！");
		isExit.setButton("返回目录", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				GoBack(-1);
			}
		});
		isExit.setButton2("重学本课", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				LoadNewKe();
			}
		});
		if(NowUID < Dir_p.DirArray.size()){
			isExit.setButton3("下一课", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					if (!ifReg) {
						if (Dir_p.GetInfoFromID(NowUID + 1).kfree
								.equals("1")) {
							NowUID++;
							LoadNewKe();
						} else {
							GoBack(2);
						}
					} else {
						NowUID++;
						LoadNewKe();
					}
				}
			});
		}
		isExit.setCancelable(false);
		isExit.show();
	}

	/**
	 * Shown only when no local lesson exists and the network failed; its one button leaves the
	 * screen.
	 */
	public void ShowNetErrDlg() {
		AlertDialog isExit = new AlertDialog.Builder(Study.this).create();
		isExit.setTitle("网络故障");
		isExit.setMessage("无法连接到网络课程！");
		isExit.setButton("返回",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						GoBack(-1);
					}
				});
		isExit.setCancelable(false);
		isExit.show();
	}

	/**
	 * The button only closes the dialog.
	 */
	public void ShowDebugDlg(String msg) {
		AlertDialog isExit = new AlertDialog.Builder(Study.this).create();
		isExit.setTitle("test");
		isExit.setMessage(msg);
		isExit.setButton("OK",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
				});
		isExit.setCancelable(false);
		isExit.show();
	}

	@Override
	public boolean onTouch(View arg0, MotionEvent arg1) {
		return gestureDetector.onTouchEvent(arg1);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		gestureDetector.onTouchEvent(ev);
		return super.dispatchTouchEvent(ev);
	}

	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		if (SwipLock) {
			if (e1.getX() - e2.getX() > verticalMinDistance
					&& Math.abs(velocityX) > minVelocity) {
				LoadNextPage();
			} else if (e2.getX() - e1.getX() > verticalMinDistance
					&& Math.abs(velocityX) > minVelocity) {
				LoadLastPage();
			}
		}
		return false;
	}

	/**
	 * Reads the evaluator's result XML. It takes the sentence score and each word's text, index
	 * and score, then builds the marked sentence once the document ends.
	 */
	class myXml extends DefaultHandler {
		@Override
		public void startElement(String uri, String localName, String qName,
				Attributes attributes) throws SAXException {
			// A new entry is made for every element, but only word elements are added to xmlList.
			xmlModle xm = new xmlModle();
			if (localName.equals("read_chapter")) {
				if (attributes.getValue("content") != null) {
					// 整段内容不单独处理
				}
			} else if (localName.equals("sentence")) {
				if (attributes.getValue("total_score") != null && attributes.getValue("content") != null) {
					String zongFen=attributes.getValue("total_score");
					 // The sentence score is scaled by 20 and rounded; for example, 4.3 gives 86.
					 zf = (int) ((Float.parseFloat(zongFen) * 20) + 0.5);
					
				}
			} else if (localName.equals("word")) {
				if (attributes.getValue("global_index") != null
						&& attributes.getValue("content") != null) {
					String danciname = attributes.getValue("content");
					String ss = attributes.getValue("total_score");
					if (ss == null) {
						danciscore = 0;
					} else {
						// Word scores are scaled by 2 and rounded, and a missing score counts as
						// 0; for example, 3.8 gives 8.
						danciscore = (int) ((Float.parseFloat(ss) * 2) + 0.5);
					}
					String index = attributes.getValue("global_index");
					xm.setDanCiScore(danciscore);
					xm.setIndex(index);
					xm.setName(danciname);
					xmlList.add(xm);

				}
			}
		}

		@Override
		public void endDocument() throws SAXException {
			Log.d("url:","endXML is "+System.currentTimeMillis());
			
			// The sentence is walked from left to right. Each word is searched for in the
			// lower-cased copy, and the text with its original case is taken from yuju at the same
			// index. Both changes keep lengths for ordinary text, so the indexes line up.
			yuju=FdStr;
			Log.d("url:","1+"+yuju);
			biJiao=yuju.replaceAll("’", "'");
			Log.d("url:","2+"+yuju);
			biJiao = biJiao.toLowerCase(Locale.ROOT); 
			for (int i = 0; i < xmlList.size(); i++) {

				weiZhi=biJiao.indexOf(xmlList.get(i).getName());
				Log.d("url:",weiZhi+"=="+biJiao+"=="+xmlList.get(i).getName());
				// A word not found as written in the rest of the sentence is left unmarked.
				if (weiZhi < 0)
					continue;
				if(weiZhi>0)
				markedStr+=yuju.substring(0, weiZhi);
				
				// Scores of 8 and up get class fne1 and all lower scores get fne2; each word is
				// followed by a recjiao span holding its score.
				if((xmlList.get(i).getDanCiScore())>=8){
					markedStr += "<span class=fne1>" + yuju.substring(weiZhi,weiZhi + xmlList.get(i).getName().length()) + "</span>"
						+ "<span class=recjiao>" + xmlList.get(i).getDanCiScore() + "</span>";
				}else if((xmlList.get(i).getDanCiScore())>=4&&(xmlList.get(i).getDanCiScore())<8){
					markedStr += "<span class=fne2>" + yuju.substring(weiZhi,weiZhi + xmlList.get(i).getName().length()) + "</span>"
						+ "<span class=recjiao>" + xmlList.get(i).getDanCiScore() + "</span>";
				}
				else{
					markedStr += "<span class=fne2>" + yuju.substring(weiZhi,weiZhi + xmlList.get(i).getName().length())+ "</span>" +
					"<span class=recjiao>"+ xmlList.get(i).getDanCiScore() + "</span>";
		        }
			    yuju = yuju.substring(weiZhi + xmlList.get(i).getName().length());
				biJiao = biJiao.substring(weiZhi + xmlList.get(i).getName().length());
			}
			markedStr+=yuju;
			// The span attributes carry no quotes, so they do not end the JavaScript string
			// literal; any unmatched tail of the sentence is appended unmarked.
			iweb.loadUrl("javascript:Fd_recall(\"" + markedStr +"\","+zf+ ")");
			markedStr="";
		}
	}

	/**
	 * Builds pagelist from the decrypted lesson: m is the root, p opens a page with style s and
	 * title t, and any other element becomes a call. For example, <w a1="x">hi</w> on a style-3
	 * page gives "add3_w('x','hi');". Attributes are read by name as a1 to aN, where N is the
	 * attribute count, so content attributes must be named that way.
	 */
	public class XMLContentHandler extends DefaultHandler {
		@Override
		public void startDocument() throws SAXException {
		}

		@Override
		public void startElement(String namespaceURI, String localName,
				String qName, Attributes atts) throws SAXException {
			if (localName.equals("m")) {// main
			} else if (localName.equals("p")) {// pager
				tmpStyle = atts.getValue("s");
				Pn = new PageNeirong();
				Pn.setPinfo(tmpStyle, HtmlCode(atts.getValue("t")));
			} else {// 内容标签
				JsStr = "add" + tmpStyle + "_" + localName + "(";
				xmlStr = "";
				for (int i = 0; i < atts.getLength(); i++) {
					JsStr +="'"+ HtmlCode(atts.getValue("a" + (i + 1))) + "',";
				}
			}
		}

		@Override
		public void characters(char[] ch, int start, int length)
				throws SAXException {
			// Text can arrive in several pieces, so it is appended; it is reset when each content
			// element starts.
			xmlStr += new String(ch, start, length);
		}

		@Override
		public void endElement(String uri, String localName, String name)
				throws SAXException {
			if (localName.equals("m")) {
				// Only after the whole document has been read are pages complete, so the web view
				// is built then, through msg_web_LoadNowPage.
				canshu.HandleMSG(handler, canshu.msg_web_LoadNowPage);
			} else if (localName.equals("p")) {
				// A page joins the list at its end tag, after all its content calls.
				pagelist.add(Pn);
			} else {
				JsStr += "'" + HtmlCode(xmlStr) + "');";
				Pn.addStr(JsStr);
			}
		}
	}

	/**
	 * One page of the lesson: its template style, its escaped title, and its content calls in
	 * document order; neiCount always equals the number of calls.
	 */
	private class PageNeirong {
		private String style;
		private String title;
		private int neiCount;
		private List<String> neirong = new ArrayList<String>();

		public void addStr(String o) {
			neiCount++;
			neirong.add(o);
		}

		public int getCount() {
			return neiCount;
		}

		public String getNei(int m) {
			return neirong.get(m);
		}

		public void setPinfo(String s, String t) {
			style = s;
			title = t;
		}

		public String getStyle() {
			return style;
		}

		public String getTitle() {
			return title;
		}
	}

	@SuppressLint("NewApi")
	public void TurnPage(final int LorR) {
		if (SwipLock) {
			MoveIMG.setVisibility(View.VISIBLE);
			DisplayMetrics metric = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(metric);
			Pwidth = metric.widthPixels;
			WindowManager windowManager = getWindowManager();
			Display display = windowManager.getDefaultDisplay();
			int w = display.getWidth();// 宽度
			int h = display.getHeight();

			Bitmap Bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
			View decorview = getWindow().getDecorView();
			decorview.setDrawingCacheEnabled(true);
			Bmp = decorview.getDrawingCache();
			 Rect frame = new Rect();
			 this.getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
			 int statusBarHeight = frame.top;
			 
			Bitmap CtrlBMP = Bitmap.createBitmap(Bmp, swipSize.get(0),
					swipSize.get(1)+statusBarHeight, swipSize.get(2), swipSize.get(3));
			MoveIMG.setLeft(swipSize.get(0));
			MoveIMG.setTop(swipSize.get(1));
			MoveIMG.setImageBitmap(CtrlBMP);
			if (LorR == 1) {
				ObjectAnimator.ofFloat(MoveIMG, "translationX",
						swipSize.get(0)*1.0f,-(swipSize.get(0)+swipSize.get(2)*1.0f)).setDuration(500).start();
			} else {
				ObjectAnimator.ofFloat(MoveIMG, "translationX",
						swipSize.get(0)*1.0f,Pwidth+swipSize.get(2)*1.0f).setDuration(500).start();
			}
		}
		canshu.HandleMSG(handler, canshu.msg_web_LoadNowPage);
	}

	@Override
	public void onLongPress(MotionEvent arg0) {
	}

	@Override
	public boolean onScroll(MotionEvent arg0, MotionEvent arg1, float arg2,
			float arg3) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent arg0) {
	}

	@Override
	public boolean onSingleTapUp(MotionEvent arg0) {
		return false;
	}

	/**
	 * Methods the page calls as window.pridero. They do not run on the main thread, so they set
	 * fields or post messages rather than touch views.
	 */
	final class JsOPR {

		@JavascriptInterface
		public void BgImage(String file, int color_r, int color_g, int color_b) {
			// An empty file name means a plain colour built from the three 0 to 255 components.
			if (file.equals("")) {
				imgBgColor = Color.rgb(color_r, color_g, color_b);
				Message msg = new Message();
				msg.what = canshu.msg_bg_color;
				handler.sendMessage(msg);
			} else {
				SetBgimage(file);
			}
		}

		@JavascriptInterface
		public void jsCMD(final String url) {
			// The page calls in on the web view's own thread; the commands touch views, dialogs and
			// animations, so they run on the main thread.
			runOnUiThread(new Runnable() {
				public void run() {
					OprURL(url);
				}
			});
		}

		@JavascriptInterface
		public void jsCanshu(String value) {
			// The page must call this before the jsCMD that reads the value; jsCMD only posts, so
			// that order holds.
			JS_canshu = value;
		}
		@JavascriptInterface
		public void mainswip(int Slock, float left, float top, float width, float height){
			// Any value other than 1 turns swiping off.
			if(Slock==1){
				SwipLock=true;
			}else{
				SwipLock=false;
			}
			// The page gives the area in dp; each value is turned into pixels, and top is shifted
			// by the web view's top so it is relative to the layout.
			swipSize = new ArrayList<Integer>();
			swipSize.add(canshu.dip2px(Study.this, left));
			swipSize.add(canshu.dip2px(Study.this, top)+iweb.getTop());
			swipSize.add(canshu.dip2px(Study.this, width));
			swipSize.add(canshu.dip2px(Study.this, height));
			
			canshu.HandleMSG(handler, canshu.msg_moveImg_init);
		}
	}
	
	/**
	 * Of the evaluator callbacks, only onResult acts.
	 */
	private EvaluatorListener mEvaluatorListener = new EvaluatorListener() {

		@Override
        public void onVolumeChanged(int v) {

        }

		@Override
        public void onBeginOfSpeech() {
        }

		@Override
        public void onEndOfSpeech() {

        }

		@Override
        public void onResult(EvaluatorResult result, boolean isLast) {
            // With complete results only the last callback is handled; its XML is parsed and
            // marked first, and then the saved recording is replayed.
            if (isLast) {
            	xmlResult=result.getResultString();
    			Log.d("url:","onResult is "+System.currentTimeMillis());
                getXml(xmlResult);
                Record_replay();
            }
        }

        @Override
        public void onError(SpeechError error) {

        }

		@Override
		public void onEvent(int eventType, int arg1, int arg2, Bundle obj) {
		}

    };
}
