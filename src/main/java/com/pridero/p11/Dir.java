/*
 * Shows the lesson directory of one course, whose id arrives as the "Cid" Intent extra, as a local
 * HTML page in a WebView; it keeps the course's unit files downloaded and offers a membership
 * purchase popup. Start-up first fetches or refreshes the course package through TestAsyncTask.
 * When handler later gets msg_down_ok while nowDownUnitID is still -1, LoadUI parses the course
 * XML into NowClass, reads the unit list into Dir_p and loads dir.htm. The page calls back through
 * the "pridero" JavaScript interface, and the activity pushes scores and download icons into the
 * page as javascript: URLs. Background tasks and JavaScript callbacks report to handler by message
 * code, while the pay popup's price text is filled in through iHand.
 */
package com.pridero.p11;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.PopupWindow.OnDismissListener;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class Dir extends Activity {
	
	// == 载入素材 ======================================================//
	private ImageView bgImage = null;							//THIS IS BG
	/**
	 * Shows mod/dir.htm once LoadUI runs; hidden behind the loading views until then.
	 */
	private WebView iweb = null;								//WEBVIEW
	/**
	 * Text, bar and grey backdrop of the first package download; they are hidden together in
	 * CloseDownView.
	 */
	private TextView Text_Jindu = null;							//TEXT_JINDU
	private ProgressBar Bar_Jindu = null;						//LOAD_JINDU
	private TextView DownBg = null;								//TEXT_BG
	/**
	 * Full-screen click catcher, made visible while the pay popup is open so that taps do not
	 * reach the page below.
	 */
	private ImageView alphaIMG = null;							//ALPHA_IMG
	// == 资源规划参数 ===================================================//
	private List<String> NowSdPath=new ArrayList<String>();		//AT SDCARD PATH
	/**
	 * Text of every <string> element in the course's mod/p XML, in document order; index 0 and
	 * index 3 feed the pay popup's product ids.
	 */
	private List<String> NowClass=new ArrayList<String>();		//CLASS INFOMATION
	/**
	 * Registration flag from canshu.checkifreg; it decides which units get download icons and
	 * whether hidMenu runs for each unit.
	 */
	private boolean ifReg = false;								//IF REG?
	// == 下载进度条素材 =================================================//
	private RelativeLayout Down_view = null;					//DOWN BAR
	private TextView Down_text = null;							//DOWN TXT
	private TextView Down_btn = null;							//DOWN BTN
	private TextView Down_jintxt = null;							//JINXING TXT
	private ProgressBar Down_jindu = null;						//JINDUTIAO
	private Button back_btn = null;								//BACK BTN
	/**
	 * Index into Dir_p.DirArray of the unit being bulk-downloaded; -1 means no bulk download, so
	 * msg_down_ok is read as the end of the initial package load.
	 */
	private int nowDownUnitID = -1;								//NOW DOWNLOADING UNIT
	/**
	 * True while the bulk download is running; Down_btn flips it through StartDown_bar.
	 */
	private boolean nowDownState = false;						//NOW DOWN STATE
	/**
	 * Cleared on pause so DownNextUnit stops advancing after the current unit's task reports back.
	 */
	private boolean nowDownGoon = true;							//NOT EXIT
	/**
	 * Set to 9 when the pay-info request starts, so msg_netErr is answered with a toast rather
	 * than the course error dialog.
	 */
	private int DownWhat=0;										//HOW TO LOAD
	//APP STATE
	private boolean goPayLock=true;
	
	// == 参数传递 ======================================================//
	private int NowCid;
	/**
	 * Version string passed on to every TestAsyncTask and to Study.
	 */
	private String verInfo;
	// == 解析树... ==========================================================//
	private loadDirP Dir_p;
	private chengji i_chengji;
	/**
	 * Parsed product list from the pay-info download; PushJiage reads its ProductArray.
	 */
	private getProductXML proList_Get;
	// == colorful vars =======================================================//
	private Bitmap imgBgPic;																//图片背景
	/**
	 * Written from the JavaScript thread in BgImage and applied to bgImage once handler gets
	 * msg_bg_color.
	 */
	private int imgBgColor;																	//颜色背景
	
	/**
	 * Reads Cid (parsed as an int, so a missing or non-numeric extra throws) and verInfo, finds
	 * the storage roots and registration state, and wires up the views. The course package
	 * download then starts through LoadDownView either way; when dir.htm is already on storage,
	 * LoadUI shows it first, so the directory is visible while the refresh runs.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,  
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.activity_dir);
		Intent intent=this.getIntent();
		String cidstr=intent.getStringExtra("Cid");
		NowCid=Integer.parseInt(cidstr);
		verInfo=intent.getStringExtra("verInfo");
		
		//检查是否注册 --------------------------------------------//
		sdcard isd=new sdcard(this);
		NowSdPath=isd.GetInitDir();
		ifReg=canshu.checkifreg(String.valueOf(NowCid), NowSdPath);
		
		//some init
		bgImage=(ImageView)findViewById(R.id.BgImage);									//BG IMAGE
		alphaIMG=(ImageView)findViewById(R.id.AlphaImage);								//ALPHA IMAGE
		alphaIMG.setVisibility(View.GONE);
		alphaIMG.setOnClickListener(new OnClickListener(){								//拦截一切
			@Override
			public void onClick(View v) {
			}
		});
		
		Bar_Jindu=(ProgressBar)findViewById(R.id.Bar_Jindu);								//Init Progress Bar
		Text_Jindu=(TextView)findViewById(R.id.Text_Jindu);								//Init Text Bar
		DownBg=(TextView)findViewById(R.id.LoadImage);									//Init DownBg
		iweb=(WebView)findViewById(R.id.webView1);										//WEBVIEW
		back_btn=(Button)findViewById(R.id.btn_cancel);									//back btn
		back_btn.setOnClickListener(new OnClickListener(){
			public void onClick(View arg0) {
				GoBack();
			}	
		});
		
		//下载提示条
		Down_view=(RelativeLayout)findViewById(R.id.Down_view);
		Down_text=(TextView)findViewById(R.id.Down_text);
		Down_btn=(TextView)findViewById(R.id.Down_btn);
		Down_jintxt=(TextView)findViewById(R.id.Down_jintext);
		Down_jindu=(ProgressBar)findViewById(R.id.Down_jindu);
		Down_btn.setOnClickListener(new OnClickListener(){
			public void onClick(View arg0) {
				canshu.HandleMSG(handler, canshu.msg_alldown_start);
			}	
		});
		Down_view.setVisibility(RelativeLayout.GONE);
		//if check mod folder define
		String modURL=canshu.CheckFilePath("/"+NowCid+"/mod/dir.htm",NowSdPath);
		if(modURL==""){
			LoadDownView();
		}
		else{
			LoadUI(modURL);
			LoadDownView();
		}
	}
	
	//接收子类目返回
	protected void onActivityResult(int requestCode, int resultCode, Intent data){
    	super.onActivityResult(requestCode, resultCode, data);
    	// Request 0 comes back from Study and request 2 from paysel, matching the codes passed to
    	// startActivityForResult.
    	if(requestCode==0){
    		//学习单元后
        	if(resultCode==RESULT_OK){
        		// A returned nextPage of 2 opens the pay popup; any other value, including the -1
        		// default, only refreshes icons and scores.
        		int Npage=data.getIntExtra("nextPage", -1);
        		if(Npage==2){
        			PayBox_show();
        		}
        		// 修改成绩显示
        		webSize();
        		pushCJtoWeb();
        	}
    	}
    	else if(requestCode==2){
    		if(resultCode==RESULT_OK){
    			int PayCode=data.getIntExtra("payStatus", -1);
    			String payKey=data.getStringExtra("payKey");
    			// Only payStatus 12 counts as paid: the key is written, registration is re-read,
    			// and the page reloads so onPageFinished redraws icons and menus with the new
    			// ifReg.
    			if(PayCode==12){
    				Log.d("url:","pay is ok");
    				//写入支付文件
    				canshu.WriteRegFile(payKey, NowSdPath);
    				ifReg=canshu.checkifreg(String.valueOf(NowCid), NowSdPath);
    				//重写网页内容
    				iweb.reload();
    				canshu.HandleMSG(iHand, canshu.msg_close_popwin);
    			}
    		}
    	}
    }
	
	/**
	 * SAX handler that fills NowClass. XmlStr is reset at every start tag and extended by each
	 * characters() chunk, because a parser may deliver one element's text in several pieces. Each
	 * closing </string> appends the collected text; other elements are ignored.
	 */
	public class XMLContentHandler extends DefaultHandler {		/*xmlparse*/
		private String XmlStr;
		@Override
		public void startDocument() throws SAXException {
		}
		@Override
		public void startElement(String namespaceURI, String localName,
				String qName, Attributes atts) throws SAXException {
			XmlStr="";
		}
		@Override
		public void characters(char[] ch, int start, int length)
				throws SAXException {
			XmlStr+=new String(ch,start,length);
		}
		@Override
		public void endElement(String uri, String localName, String name)
				throws SAXException {
			// localName is filled here because LoadXML makes the factory namespace-aware.
			if (localName.equals("string")) {
        		NowClass.add(XmlStr);
			}
		}
	}

	/**
	 * Bridge exposed to the page as "pridero". WebView runs these methods on a thread other than
	 * the UI thread, so they change no views directly.
	 */
	final class JsOPR{
		/**
		 * An empty file name selects a plain colour; otherwise the image is looked up under the
		 * storage roots. For example, ("", 255, 255, 255) gives white, which handler paints after
		 * msg_bg_color.
		 */
		@JavascriptInterface
	    public void BgImage(String file, int color_r, int color_g, int color_b){
			if(file.equals("")){
				imgBgColor=Color.rgb(color_r, color_g, color_b);
				canshu.HandleMSG(handler, canshu.msg_bg_color);
			}
			else{
				SetBgimage(file);
			}
		}
		/**
		 * Hands the command URL to OprURL on the UI thread, because OprURL starts activities and
		 * builds popups.
		 */
		@JavascriptInterface
	    public void jsCMD(final String url){
			//网页在自己的线程上调用，界面和弹出框要在主线程上建
			runOnUiThread(new Runnable(){
				public void run(){
					OprURL(url);
				}
			});
		}
	}

	/**
	 * Toggles the bulk download. Starting resets the bar to 0 of 100, sets the index to the first
	 * unit and launches it. Pausing only clears the flags and restores the bar; the task already
	 * running still reports back, but DownNextUnit will not start another.
	 */
	private void StartDown_bar(){
		if(nowDownState==false){
			nowDownGoon=true;
			nowDownState=true;
			Down_btn.setText("暂停");
			Down_jindu.setVisibility(RelativeLayout.VISIBLE);
			Down_jintxt.setVisibility(RelativeLayout.VISIBLE);
			Down_text.setVisibility(RelativeLayout.GONE);
			Down_jindu.setMax(100);
			Down_jindu.setProgress(0);
			Down_jintxt.setText("准备下载...");
			nowDownUnitID=0;
			DownNowUnit();
		}else{
			nowDownGoon=false;
			nowDownState=false;
			Down_btn.setText("下载");
			Down_jindu.setVisibility(RelativeLayout.GONE);
			Down_jintxt.setVisibility(RelativeLayout.GONE);
			Down_text.setVisibility(RelativeLayout.VISIBLE);
		}
	}
	/**
	 * Downloads the unit at nowDownUnitID by its kid; its completion or failure comes back to
	 * handler, which calls DownNextUnit. Past the last unit, the index returns to -1, icons are
	 * re-checked and the completion dialog shows.
	 */
	private void DownNowUnit(){
		if(nowDownUnitID<Dir_p.DirArray.size()){
			new TestAsyncTask(NowSdPath,canshu.DownStyle_DownFile,NowCid,Integer.parseInt(Dir_p.DirArray.get(nowDownUnitID).kid),handler,verInfo).execute("");
		}else{
			nowDownUnitID=-1;
			//刷新图标
			webSize();
			ShowEndDlg();
		}
	}
	/**
	 * Removes the finished unit's download icon, for free units only when unregistered, matching
	 * where ifNeedDownload added icons. It runs for failed units as well, because msg_no_update
	 * also routes here.
	 */
	private void DownNextUnit(){
		if(ifReg){
			iweb.loadUrl("javascript:delDownIcon("+Dir_p.DirArray.get(nowDownUnitID).kid+");");
		}else{
			//检查是否免费课
			if(Dir_p.DirArray.get(nowDownUnitID).kfree.equals("1")){
				//是
				iweb.loadUrl("javascript:delDownIcon("+Dir_p.DirArray.get(nowDownUnitID).kid+");");
			}
		}
		if(nowDownGoon){
			nowDownUnitID++;
			DownNowUnit();
		}
	}

	//载入下载文件
	private void LoadDownView(){
		// Called from onCreate in both branches. It starts the package download for this course,
		// with unit id 0, only when GetWriteSdCard returns a non-empty result for the minimum
		// size; otherwise the blocking disk dialog shows.
		DownBg.setBackgroundColor(Color.parseColor("#f4f4f4"));
		Text_Jindu.setTextColor(Color.parseColor("#969696"));
		Text_Jindu.setText("正在加载课程中...");
		Bar_Jindu.setMax(100);
		Bar_Jindu.setProgress(0);
		//查询存储空间
		if(canshu.GetWriteSdCard(NowSdPath,canshu.minDiskSize_ForCheck)!=""){
			//初始下载
			new TestAsyncTask(NowSdPath,canshu.DownStyle_DownFile,NowCid,0,handler,verInfo).execute("");
		}
		else{
			//提示错误
			ShowDlg_DiskERR();
		}
	}
	
	/**
	 * Not cancelable, so the only way out is the button, which leaves via GoBack.
	 */
	public void ShowDlg_DiskERR(){
		AlertDialog isExit = new AlertDialog.Builder(this).create();
		isExit.setTitle("空间不足");
		isExit.setMessage("您的设备存储空间不足，部分课程无法使用，请清理您的设备，留出100M以上的可用存储空间！");
		isExit.setButton("好的", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				GoBack();
			}
		});
		isExit.setCancelable(false);
		isExit.show();
	}
	
	//关闭下载框
	private void CloseDownView(){
		// Hides the first-load views, including the back button that was the only control shown
		// during the initial download.
		Text_Jindu.setVisibility(View.GONE);
		Bar_Jindu.setVisibility(View.GONE);
		DownBg.setVisibility(View.GONE);
		back_btn.setVisibility(View.GONE);
	}
	
	//载入UI
	@SuppressLint("SetJavaScriptEnabled")
	private void LoadUI(String myURL){
		// Order matters: GetPfile fills NowClass and LoadDirPath fills Dir_p before the page
		// loads, since onPageFinished and the handler cases read Dir_p.DirArray.
		CloseDownView();
		GetPfile();
		LoadDirPath();
		iweb.getSettings().setJavaScriptEnabled(true);
        iweb.setSaveEnabled(false);
        // Page scripts reach JsOPR under the name "pridero".
        iweb.addJavascriptInterface(new JsOPR(), "pridero");
        iweb.setBackgroundColor(Color.TRANSPARENT);
		iweb.setWebViewClient(new WebViewClient(){
        	// Keeps every link inside this WebView instead of passing it to a browser.
        	public boolean shouldOverrideUrlLoading(WebView view,String url){
        		view.loadUrl(url);
        		return true;
        	}
        	// Runs after every load, including the reload after payment: it sends the course id,
        	// hides non-free menus for unregistered users, pushes scores, and asks the page's
        	// getBackImg script for a background.
        	public void onPageFinished(WebView view, String url){
        		webSize();
        		//设置ID
        		iweb.loadUrl("javascript:add_unitid(0,"+NowCid+")");
        		//未注册推广
        		if(!ifReg){
	        		for (int i=0;i<Dir_p.DirArray.size();i++){
	    				iweb.loadUrl("javascript:hidMenu("+Dir_p.DirArray.get(i).kid+","+Dir_p.DirArray.get(i).kfree+");");
	    			}
        		}
        		//推送成绩
        		pushCJtoWeb();
        		//背景
        		iweb.loadUrl("javascript:getBackImg()");
        	}
        });
        iweb.loadUrl("file://"+myURL);
	}
	
	//推送分数到网页
	private void pushCJtoWeb(){
        // A fresh chengji is created each call, so scores written by Study are read again on
        // return. The total comes from fenTongji over the unit count, then each stored unit score
        // goes out as pushUnitfen(uid, value).
        i_chengji=new chengji(NowSdPath);
        iweb.loadUrl("javascript:pushZfen("+i_chengji.fenTongji(NowCid, Dir_p.DirArray.size())+");");
        List<cj_u_INFO> tmp_u_cj_list=i_chengji.getCJarray(NowCid);
        for(int i=0;i<tmp_u_cj_list.size();i++){
        	cj_u_INFO tmp_u_cj=tmp_u_cj_list.get(i);
        	iweb.loadUrl("javascript:pushUnitfen("+tmp_u_cj.uid+","+tmp_u_cj.value+");");
        }
	}
	
	//显示下载条
	@SuppressLint("NewApi")
	private void LoadDown_bar(){
		// Shows the bar and gives the WebView a 44 dp bottom margin so the page's lower part stays
		// above the bar.
		Down_btn.setText("下载");
		Down_text.setText("部分课程尚未下载，下载后即可离线学习。");
		Down_jindu.setVisibility(RelativeLayout.GONE);
		Down_jintxt.setVisibility(RelativeLayout.GONE);
		Down_view.setVisibility(RelativeLayout.VISIBLE);
		RelativeLayout.LayoutParams webParams=(RelativeLayout.LayoutParams)iweb.getLayoutParams();
		webParams.bottomMargin=canshu.dip2px(this, 44);
		iweb.setLayoutParams(webParams);
	}
	//隐藏下载条
	@SuppressLint("NewApi")
	private void DelDown_bar(){
		Down_view.setVisibility(RelativeLayout.GONE);
		RelativeLayout.LayoutParams webParams=(RelativeLayout.LayoutParams)iweb.getLayoutParams();
		// dip2px of 0 sets the margin back to nothing.
		webParams.bottomMargin=canshu.dip2px(this, 0);
		iweb.setLayoutParams(webParams);
	}
	//检测是否需要下载
	private void webSize(){
		// Both outcomes go through canshu.HandleMSG with handler, whose switch maps
		// msg_show_alldown to LoadDown_bar and msg_hid_alldown to DelDown_bar.
		if(ifNeedDownload()){
			canshu.HandleMSG(handler,canshu.msg_show_alldown);
		}else{
			canshu.HandleMSG(handler,canshu.msg_hid_alldown);
		}
	}
    /**
     * Counts units whose .abb file is absent under every storage root and syncs each unit's
     * download icon on the way. For NowCid 5 and kid 12 the path checked is "/5/abb/12/12.abb".
     * Icons change for all units when registered, otherwise only for those with kfree "1". The
     * result counts missing units of every kind, so the bar can appear for an unregistered user
     * even when only paid units are missing.
     */
    private boolean ifNeedDownload(){
    	int j=0;
    	//过滤所有不能用的路径,不再显示
		for(int i=0;i<Dir_p.DirArray.size();i++){
			String tmpUID=Dir_p.DirArray.get(i).kid;
			if(canshu.CheckFilePath("/"+NowCid+"/abb/"+tmpUID+"/"+tmpUID+".abb", NowSdPath).equals("")){
				j++;
				//检测注册情况
				if(!ifReg){
					//查看免费情况
					if(Dir_p.DirArray.get(i).kfree.equals("1")){
						iweb.loadUrl("javascript:addDownIcon("+tmpUID+");");
					}
				}
				else{
					//全部显示
					iweb.loadUrl("javascript:addDownIcon("+tmpUID+");");
				}
			}
			else{
				if(!ifReg){
					//查看免费情况
					if(Dir_p.DirArray.get(i).kfree.equals("1")){
						iweb.loadUrl("javascript:delDownIcon("+tmpUID+");");
					}
				}
				else{
					//全部隐藏
					iweb.loadUrl("javascript:delDownIcon("+tmpUID+");");
				}
			}
		}
		return j!=0;
    }
	
	
	//设定图片背景
	private void SetBgimage(String filePath){			
		// Decodes on the calling JavaScript thread and leaves the setImageBitmap call to handler
		// through msg_bg_pic; a failed lookup or decode is printed and the background stays
		// unchanged.
		try{
			String modURL=canshu.CheckFilePath("/"+filePath,NowSdPath);
			if(modURL!=""){
				imgBgPic=BitmapFactory.decodeFile(modURL);
				canshu.HandleMSG(handler, canshu.msg_bg_pic);
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	//设置背景
	private Bitmap getLocalBitmap(InputStream fileStream){
        return BitmapFactory.decodeStream(fileStream);
	}
	
	
	// ================= 模式选择 ====================//
	private PopupWindow window;
	/**
	 * Popup content root; PayBox_show adds every child view in code, positioned by top and left
	 * margins.
	 */
	private RelativeLayout quanju;
	private TextView pay_className2;
	private ImageView pay_image2;
	
	/**
	 * Course images read from home/pay under the storage roots; any file that is missing stays
	 * null, and its ImageView shows nothing.
	 */
	private Bitmap vip1,vip2,vip3;
	private List<String> PayID;
	private List<ProINFO> nowPayInfo;
    private TextView pay_jieSuoClass;
    private TextView pay_classInfo;
    private TextView pay_close;
    private TextView pay_className;
    private ImageView pay_image1;
    
    /**
     * Handler for the popup: price text goes in after PushJiage, and closing dismisses the
     * PopupWindow, whose dismiss listener hides alphaIMG.
     */
    @SuppressLint("HandlerLeak")
    class myHandler extends Handler{ // 接受handler消息
    	@Override
        public void handleMessage(Message msg) {
    		//拆分判断
            switch(msg.what){
            case canshu.msg_Update_jiage:
            	//设置文字
            	pay_className.setText(nowPayInfo.get(0).pname+"\n￥"+nowPayInfo.get(0).pjiage);
            	pay_className2.setText(nowPayInfo.get(1).pname+"\n￥"+nowPayInfo.get(1).pjiage);
            	
            	break;
            case canshu.msg_close_popwin:
            	window.dismiss();
            	break;
            }
        }
    }
    /**
     * Created anew by each PayBox_show, so its messages reach the newest popup.
     */
    public myHandler iHand; // 初始化
	/**
	 * Builds the purchase popup and starts the price download. Width is the screen width in dp,
	 * capped at PayBox_Max_Width; each course image is Scr_width*406/750 dp high below a 110 dp
	 * header. With Scr_width 375, the images are 203 dp high, the second starts at 203+110+5 = 318
	 * dp, and the first label sits at 110+(203-85)/2 = 169 dp, centred on its image.
	 */
	public void PayBox_show(){
		canshu.HandleMSG(handler, canshu.msg_show_alphaIMG);
		DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        int Scr_width=canshu.px2dip(this,dm.widthPixels);
        Scr_width = Scr_width > canshu.PayBox_Max_Width ? canshu.PayBox_Max_Width : Scr_width;
		
        //弹出框定义
        LayoutInflater mLayoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = mLayoutInflater.inflate(R.layout.activity_pay, null);
         
        quanju=(RelativeLayout) view.findViewById(R.id.quanju);
        quanju.setBackgroundColor(Color.WHITE);
        window = new PopupWindow(view, canshu.dip2px(this, Scr_width), LayoutParams.WRAP_CONTENT);
        // 设置popWindow弹出窗体可点击
  		window.setFocusable(true);
  		// Semi-transparent colour drawable as the popup background; PopupWindow needs a background
  		// drawable for outside touches to dismiss a focusable popup.
  		ColorDrawable dw = new ColorDrawable(0xb0000000);
  		window.setBackgroundDrawable(dw);
  		//动画入
  		window.setAnimationStyle(R.style.mypopwindow_anim_style);
  		//显示
  		window.showAtLocation(view, Gravity.CENTER, 0, 0);
  		
  		//popwindow消失监听方法
  		window.setOnDismissListener(new OnDismissListener(){
			@Override
			public void onDismiss() {
				canshu.HandleMSG(handler,canshu.msg_hid_alphaIMG);
			}});
  		
  		iHand=new myHandler();
  		//解锁会员班级
  		pay_jieSuoClass=new TextView(this);
  		pay_jieSuoClass.setText("解锁会员课程");
  		pay_jieSuoClass.setBackgroundColor(Color.parseColor("#f7f7f7"));
  		pay_jieSuoClass.setTextColor(Color.parseColor("#000000"));
  		RelativeLayout.LayoutParams pay_jieSuoClassParams = new RelativeLayout.LayoutParams(
  				canshu.dip2px(this, Scr_width),
  				canshu.dip2px(this, 40));
  		pay_jieSuoClass.setGravity(Gravity.CENTER);
  		pay_jieSuoClass.setTextSize(20);
  		quanju.addView(pay_jieSuoClass,pay_jieSuoClassParams);
  		
  		//关闭按钮
  		pay_close=new TextView(this);
  		pay_close.setText("关闭");
  		RelativeLayout.LayoutParams pay_closeParams = new RelativeLayout.LayoutParams(
  				canshu.dip2px(this, 60),
  				canshu.dip2px(this, 40));
  		pay_close.setGravity(Gravity.CENTER);
  		pay_close.setTextSize(15);
  		pay_close.setTextColor(Color.parseColor("#10a8eb"));
  		quanju.addView(pay_close,pay_closeParams);
  		
  		//文字定义
  		pay_classInfo=new TextView(this);
  		pay_classInfo.setText("本课程内容为会员专享课程，马上加入会员，快速提升英语能力！\n别让手机仅仅只是游戏机！");
  		RelativeLayout.LayoutParams pay_classInfoParams = new RelativeLayout.LayoutParams(
  				canshu.dip2px(this, Scr_width-10),
  				canshu.dip2px(this, 70));
  		pay_classInfo.setTextColor(Color.parseColor("#4f4f4f"));

  		pay_classInfoParams.topMargin=canshu.dip2px(this, 45);
  		pay_classInfoParams.leftMargin=canshu.dip2px(this, 5);
  		quanju.addView(pay_classInfo,pay_classInfoParams);
  		
  		try{
  		//载入图片
  		String tmpF=canshu.CheckFilePath("/home/pay/vip1.png", NowSdPath);
  		if(tmpF!=""){
  			vip1=BitmapFactory.decodeFile(tmpF);
  		}
  		tmpF=canshu.CheckFilePath("/home/pay/vip2.png", NowSdPath);
		if(tmpF!=""){
			vip2=BitmapFactory.decodeFile(tmpF);
		}
  		tmpF=canshu.CheckFilePath("/home/pay/vip3.png", NowSdPath);
		if(tmpF!=""){
			vip3=BitmapFactory.decodeFile(tmpF);
		}
  		}catch(Exception e){
  			
  		}

  		pay_image1=new ImageView(this);
  		
    	RelativeLayout.LayoutParams pay_image1Params = new RelativeLayout.LayoutParams(
    			canshu.dip2px(this, Scr_width),
    			canshu.dip2px(this, Scr_width*406/750));
    	pay_image1Params.topMargin=canshu.dip2px(this,110);
    	quanju.addView(pay_image1,pay_image1Params);
    	
    	pay_image2=new ImageView(this);
    	RelativeLayout.LayoutParams pay_image2Params = new RelativeLayout.LayoutParams(
    			canshu.dip2px(this, Scr_width),
    			canshu.dip2px(this, Scr_width*406/750));
    	pay_image2Params.topMargin=canshu.dip2px(this,Scr_width*406/750+110+5);
    	quanju.addView(pay_image2,pay_image2Params);
    	
    	PayID=new ArrayList<String>();
    	//加载班级信息到POP菜单
    	if(NowClass.get(3).equals("normal-1")){
    		PayID.add(NowClass.get(0));
    		PayID.add("all1");
    		
			pay_image1.setImageBitmap(vip1);
			pay_image2.setImageBitmap(vip3);
    	}else{
    		String[] pinjie2=NowClass.get(3).split(",");
    		PayID.add(pinjie2[0]);
    		PayID.add(pinjie2[1]);
    		
    		if(TextUtils.isDigitsOnly(pinjie2[0])){
    			pay_image1.setImageBitmap(vip1);
    		}
    		else if(pinjie2[0].equals("all1")){
    			pay_image1.setImageBitmap(vip3);
    		}
    		else{
    			pay_image1.setImageBitmap(vip2);
    		}
    		if(TextUtils.isDigitsOnly(pinjie2[1])){
    			pay_image2.setImageBitmap(vip1);
    		}
    		else if(pinjie2[1].equals("all1")){
    			pay_image2.setImageBitmap(vip3);
    		}
    		else{
    			pay_image2.setImageBitmap(vip2);
    		}
    	}
    	
    	//两个文字定义
  		pay_className=new TextView(this);
  		pay_className.setText("正在读取课程信息...");
  		RelativeLayout.LayoutParams pay_classNameParams = new RelativeLayout.LayoutParams(
  				canshu.dip2px(this, Scr_width-60),
  				canshu.dip2px(this, 85));
  		pay_className.setTextSize(17);
  		pay_className.setTextColor(Color.parseColor("#000000"));
  		
  		pay_classNameParams.topMargin=canshu.dip2px(this,110+(Scr_width*406/750-85)/2);
  		pay_classNameParams.leftMargin=canshu.dip2px(this,60);
  		pay_className.setGravity(Gravity.CENTER);
  		quanju.addView(pay_className,pay_classNameParams);
  		
  		pay_className2=new TextView(this);
  		pay_className2.setText("正在读取课程信息...");
  		RelativeLayout.LayoutParams pay_className2Params = new RelativeLayout.LayoutParams(
  				canshu.dip2px(this, Scr_width-60),
  				canshu.dip2px(this, 85));
  		pay_className2.setTextSize(17);
  		pay_className2.setTextColor(Color.parseColor("#000000"));
  		
  		pay_className2Params.topMargin=canshu.dip2px(this,110+(Scr_width*406/750-85)/2+Scr_width*406/750);
  		pay_className2Params.leftMargin=canshu.dip2px(this,60);
  		pay_className2.setGravity(Gravity.CENTER);
  		quanju.addView(pay_className2,pay_className2Params);
  		
  		//购买按钮
  		pay_image1.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				// Clicks do nothing while goPayLock is set; PushJiage clears it once prices are
				// known, and the result returns to onActivityResult as request 2.
				if(goPayLock==false){
					Intent intent=new Intent();
					intent.putExtra("pname", nowPayInfo.get(0).pname);
					intent.putExtra("pjiage", nowPayInfo.get(0).pjiage);
					intent.putExtra("pkey", nowPayInfo.get(0).pid);
					intent.setClass(Dir.this, paysel.class);
					startActivityForResult(intent, 2);
					overridePendingTransition(R.anim.infromright, R.anim.outtoleft);
				}
			}
  		});
  		
  		pay_image2.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				if(goPayLock==false){
					Intent intent=new Intent();
					intent.putExtra("pname", nowPayInfo.get(1).pname);
					intent.putExtra("pjiage", nowPayInfo.get(1).pjiage);
					intent.putExtra("pkey", nowPayInfo.get(1).pid);
					intent.setClass(Dir.this, paysel.class);
					startActivityForResult(intent, 2);
					overridePendingTransition(R.anim.infromright, R.anim.outtoleft);
				}
			}
  		});
  		
  		pay_close.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				canshu.HandleMSG(iHand, canshu.msg_close_popwin);
			}
  		});
  		
  		//获取VIP信息
  		DownWhat=9;
  		new TestAsyncTask(NowSdPath,canshu.DownStyle_PayInfo,0,0,handler,verInfo).execute("");
	}
	//获取网络支付价格
	private void PushJiage(){
		//提取当前班级可以交费的种类
		nowPayInfo=new ArrayList<ProINFO>();
		// Keeps PayID order: products matching the first id are added before those matching the
		// second, so index 0 and 1 line up with pay_image1 and pay_image2.
		for (int i=0;i<2;i++){
			for (int j=0;j<proList_Get.ProductArray.size();j++){
	    		if(PayID.get(i).equals(proList_Get.ProductArray.get(j).pid)){
	    			nowPayInfo.add(proList_Get.ProductArray.get(j));
	    		}
	    	}
		}
		goPayLock=false;
		canshu.HandleMSG(iHand, canshu.msg_Update_jiage);
	}
	
	//按键操作
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back leaves through GoBack; false is returned for every key, so no key is reported as
		// handled.
		if(keyCode==KeyEvent.KEYCODE_BACK){
			GoBack();
		}
		return false;
	}
	
	//关闭此页面
	private void GoBack(){
		// Returns RESULT_OK with an Intent naming Home, then plays the slide-out animation after
		// finish.
		Intent it=new Intent();
		it.setClass(this,Home.class);
		setResult(RESULT_OK,it);
		finish();
		overridePendingTransition(R.anim.infromleft, R.anim.outtoright);
	}
	
	//解析主题路径
	private void LoadDirPath(){
		// Reads the unit list from <Cid>/mod/dir.p; loadDirP also gets handler.
		String fileName=String.valueOf(NowCid)+"/mod/dir.p";
		Dir_p=new loadDirP(canshu.GetLiuFromFile(NowSdPath, fileName, this),handler);
	}
	//提示对话框
	public void ShowEndDlg(){
		// Shown when DownNowUnit runs past the last unit; its button only closes the dialog.
		AlertDialog isExit = new AlertDialog.Builder(this).create();
		isExit.setTitle("下载完毕");
		isExit.setMessage("您可以离线学习本课程！");
		isExit.setButton("好的", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				
			}
		});
		isExit.setCancelable(false);
		isExit.show();
	}
	/**
	 * Reached only when a download fails and no dir.htm exists locally, so the screen has nothing
	 * to show and the button leaves.
	 */
	public void ShowNetErrDlg(){
		AlertDialog isExit = new AlertDialog.Builder(this).create();
		isExit.setTitle("网络故障");
		isExit.setMessage("无法连接到网络课程！");
		isExit.setButton("返回", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				GoBack();
			}
		});
		isExit.setCancelable(false);
		isExit.show();
	}
	
	//处理ＵＲＬ
	private void OprURL(String url){
		//web
		if(url.indexOf("http://_")>-1){
			//进入学习单元
			if(url.indexOf("http://_xu_")>-1){
				Intent intent=new Intent();								//form to activity
				intent.putExtra("name", url.substring(11,url.length()));
				intent.putExtra("Cid", String.valueOf(NowCid));
				intent.putExtra("verInfo", verInfo);
				intent.putExtra("ifReg", ifReg);
				intent.putStringArrayListExtra("NowClass", (ArrayList<String>) NowClass);
				intent.setClass(this, Study.class);
				startActivityForResult(intent,0);
				overridePendingTransition(R.anim.infromright, R.anim.outtoleft);
			}
			else if(url.indexOf("http://_back_")>-1){
				GoBack();
			}else if(url.indexOf("http://_pay_")>-1){
				PayBox_show();
			}
		}
		else{
			Log.d("url:","not is command");
		}
	}
	
	//读取Pfile
	private void GetPfile(){
		// Parses <Cid>/mod/p into NowClass through XMLContentHandler.
		String fileName=String.valueOf(NowCid)+"/mod/p";
		LoadXML(canshu.GetLiuFromFile(NowSdPath, fileName, this));
	}
	// 读取xml流 
	private void LoadXML(InputStream xmlData){
        // A parse failure is only logged, and NowClass keeps whatever entries were added before
        // the error.
        try { 
        	SAXParserFactory spf = SAXParserFactory.newInstance(); 
        	spf.setNamespaceAware(true);
        	SAXParser saxParser = spf.newSAXParser(); 
        	XMLContentHandler handler = new XMLContentHandler(); 
        	saxParser.parse(xmlData, handler); 
			Log.d("url","load xml yessss!");
        } catch (Exception e) { 
            e.printStackTrace(); 
            Log.d("url","load xml false!");
        } 
	}
	
	//相应DIR接收到的消息
	@SuppressLint("HandlerLeak")
	public Handler handler = new Handler(){  
		// Created as a field on the main thread, so it runs there and may touch views. Codes of
		// 1000 and above carry progress as code minus 1000; 1045 means 45%.
		@Override
		public void handleMessage(Message msg) {
			if(Thread.currentThread().isInterrupted()){
				return;
			}
			if(msg.what>=1000){
				// The first-load bar is visible until LoadUI hides it, which tells initial
				// progress apart from bulk unit progress.
				if(Bar_Jindu.getVisibility()==View.VISIBLE){		//初始进度条
					Bar_Jindu.setProgress(msg.what-1000);
					Text_Jindu.setText("正在加载课程："+(msg.what-1000)+"%");
				}
				else{												//其他下载
					Down_jindu.setProgress(msg.what-1000);
					// Shows the one-based unit position, for example "3/10" while index 2 of ten
					// units downloads.
					Down_jintxt.setText("正在下载："+(nowDownUnitID+1)+"/"+Dir_p.DirArray.size());
				}
			}
			else{
				switch(msg.what){
				// Index -1 means the package load has finished, so the directory UI loads;
				// otherwise the bulk download moves on.
				case canshu.msg_down_ok:
					//初始完成，或者下载下一个
					if(nowDownUnitID<0){
						//初始完成，加载目录UI
						LoadUI(canshu.CheckFilePath("/"+NowCid+"/mod/dir.htm",NowSdPath));
					}else{
						//刷下一个
						DownNextUnit();
					}
					break;
				// Only a bulk download reacts, by skipping to the next unit; during the initial
				// load this code changes nothing.
				case canshu.msg_no_update:
					//此代码块为下载某个单元失败
					if(nowDownUnitID>=0){
						//跳转到下一个循环
						DownNextUnit();
					}
					break;
				// Builds the product list from the downloaded file; getProductXML gets handler
				// too, and this class answers msg_proINFO_XML_ok with PushJiage.
				case canshu.msg_proinfo_downok:
					//导入product列表
					proList_Get=new getProductXML(canshu.GetLiuFromFile(NowSdPath, canshu.File_productINFO, Dir.this),handler);
					break;
				case canshu.msg_bg_color:
					bgImage.setBackgroundColor(imgBgColor);
					break;
				case canshu.msg_bg_pic:
					bgImage.setImageBitmap(imgBgPic);
					break;
				case canshu.msg_proINFO_XML_ok:
					PushJiage();
					break;
				case canshu.msg_show_alldown:
					LoadDown_bar();
					break;
				case canshu.msg_hid_alldown:
					DelDown_bar();
					break;
				case canshu.msg_alldown_start:
					StartDown_bar();
					break;
				// With DownWhat at 9 the failure belongs to the pay-info request; otherwise the
				// error dialog appears only when no local dir.htm exists.
				case canshu.msg_netErr:
					if(DownWhat==9){
						Toast.makeText(Dir.this, "网络故障，无法获取VIP信息",Toast.LENGTH_SHORT).show();
						//隐藏浮动窗
						canshu.HandleMSG(iHand, canshu.msg_close_popwin);
					}
					else{
						//检查是否有下载好的目录
						if(canshu.CheckFilePath("/"+NowCid+"/mod/dir.htm", NowSdPath)==""){
							//提示无法下载错误
							ShowNetErrDlg();
						}
					}
					break;
				// Hide and show of the click catcher go through messages so the popup's dismiss
				// listener and PayBox_show can both use them.
				case canshu.msg_hid_alphaIMG:
					alphaIMG.setVisibility(View.GONE);
					break;
				case canshu.msg_show_alphaIMG:
					alphaIMG.setVisibility(View.VISIBLE);
					break;
				}
			}
		}
	};  
}
