/*
 * Main screen: it hosts a WebView page loaded from storage, or from the bundled assets when no
 * storage copy is found, and lets page scripts change the background and send commands back. At
 * startup it reads an id list from an asset XML file, finds storage roots and, if canshu reports
 * enough writable space, starts two TestAsyncTask jobs whose results come back as Handler
 * messages. A store command enqueues an APK download. When it completes, SetupNewAPK deletes a
 * same-version or differently signed file and otherwise opens the system installer.
 */
package com.pridero.p11;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import cn.jpush.android.api.JPushInterface;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class Home extends Activity {
	private WebView iweb=null;
	/**
	 * Filled by XMLContentHandler with the text of each string element, in document order. Index 0
	 * is sent to the page and to the download request, so it must be filled before the page
	 * finishes loading or a download starts.
	 */
	private List<String> NowClass=new ArrayList<String>(); //系统信息 id name
	/**
	 * Storage roots from sdcard.GetInitDir; canshu.CheckFilePath resolves relative paths such as
	 * /home/dir.htm against this list.
	 */
	private List<String> NowSdPath=new ArrayList<String>();//sdcard列表
	/**
	 * Installed versionName, or empty if the lookup threw; it is compared with a downloaded APK's
	 * version and passed to the page.
	 */
	private String verInfo="";
	private ImageView bgImage=null;
	/**
	 * Set off the main thread just before the matching message is posted; the handler reads them
	 * on the main thread.
	 */
	private Bitmap imgBgPic;
	private int imgBgColor;
	private guangbo guangbo_DownLoad;
	@SuppressLint("HandlerLeak") 
	private Handler handler = new Handler() //主线程处理 信息
	{
		     @Override
		     public void handleMessage(Message msg) {	    	
		      if(!Thread.currentThread().isInterrupted())
		      {
		       switch(msg.what)
		       {    	   
		       case canshu.msg_down_ok:   	           
		    	   // Reloads the page from the storage copy of dir.htm, so it replaces the asset
		    	   // page shown at startup.
		    	   iweb.loadUrl("file://"+canshu.CheckFilePath("/home/dir.htm",NowSdPath) );      	   
		               break;          
		       case canshu.msg_bg_color:	    	   
		    	   bgImage.setBackgroundColor(imgBgColor);    		    	   
		    	   break;
		       case canshu.msg_bg_pic:	    	   
		    	   bgImage.setImageBitmap(imgBgPic);    		    	   
		    	   break;
		       case 99:	    	   
		    	   StartAPK_down();    		    	   
		    	   break;
		       case canshu.msg_APK_downOK:       	          	           
		    	   SetupNewAPK();  		              
		    	   break;
		       case canshu.msg_APK_downPartOF:       	           
		               Log.d("url:", "APK 没有下完呢。");     	              
		               break;
		                          
		       }
		      }
		}};
		
	/**
	 * Shared by both exit-dialog buttons; only the positive one finishes the activity, and the
	 * other just lets the dialog close.
	 */
	DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
		  public void onClick(DialogInterface dialog, int which) {
		   switch (which){
		   case AlertDialog.BUTTON_POSITIVE:// "确认"按钮退出程序
			   finish();
		    break;
		   default:
		    break;
		   }
		  }
		 };
	
	@SuppressLint("SetJavaScriptEnabled") @Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);    //无标题	       
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); //常亮
		setContentView(R.layout.activity_home);
		// Must run before any page load, because onPageFinished reads NowClass.get(0).
		GetHomeID();
		sdcard isd=new sdcard(this);
		NowSdPath=isd.GetInitDir();
		try {
			verInfo=this.getVersionName();
		} catch (Exception e) {
			e.printStackTrace();verInfo="";}
		// Background jobs start only when canshu finds a writable location with at least
		// minDiskSize_ForCheck; otherwise the user sees the low-space dialog instead.
		if(canshu.GetWriteSdCard(NowSdPath, canshu.minDiskSize_ForCheck)!="")
		{
		     //先建好检查apk的任务：它读的下载清单会被另一个任务重写
		     new TestAsyncTask(NowSdPath,canshu.DownStyle_UpApk,0,0,handler,verInfo).execute(new String[] {""});
		     new TestAsyncTask(NowSdPath,canshu.DownStyle_UpList,0,0,handler,verInfo).execute(new String[] {""}); 		  
		}
		else
			ShowDlg_DiskERR();
		bgImage=(ImageView)findViewById(R.id.BgImage);
		iweb=(WebView)findViewById(R.id.webView1);
		iweb.getSettings().setJavaScriptEnabled(true);
		iweb.setSaveEnabled(false);
		// Page scripts call JsOPR on a WebView background thread, which is why its methods post to
		// handler rather than touch views.
		iweb.addJavascriptInterface(new JsOPR(),"pridero");
		iweb.setBackgroundColor(Color.TRANSPARENT);
		iweb.setWebViewClient(new WebViewClient() {
			    @Override
			    public boolean shouldOverrideUrlLoading(WebView view, String url) {
			     // Keeps every followed link inside this WebView; returning true stops the system
			     // from handing it to a browser.
			     view.loadUrl(url);
			     return true;
			    }

			    // 页面加载结束后把系统信息传给页面
			    @Override
			    public void onPageFinished(WebView view, String url) {
			     // Runs after every load, including the reload after msg_down_ok, so the page gets
			     // the id, registration list and version each time.
			     iweb.loadUrl("javascript:addhomePro('" + NowClass.get(0) + "');");    
			     iweb.loadUrl("javascript:addRegList('" + canshu.GetRegList(NowSdPath) + "');");
			     iweb.loadUrl("javascript:addver('" + verInfo + "');");
			    }
			   
			   });
		String modURL=(canshu.CheckFilePath("/home/dir.htm",NowSdPath));
		if(modURL=="")
				iweb.loadUrl("file:///android_asset/home/dir.htm");
		else  
				iweb.loadUrl("file://"+modURL);
		guangbo_DownLoad = new guangbo();
		// Paired with unregisterReceiver in onDestroy.
		registerReceiver(guangbo_DownLoad, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
	}
	public void ShowDlg_DiskERR()
	{
		AlertDialog isExit = new AlertDialog.Builder(this).create();
		isExit.setTitle("空间不足");
		isExit.setMessage("您的设备存储空间不足，部分课程无法使用，请清理您的设备，留出100M以上的可用存储空间！");
		// "确定"按钮响应事件
		isExit.setButton("好的", new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}});
		isExit.setCancelable(false);
		isExit.show();
		
	}
	private String getVersionName() throws Exception{  
	       // 获取packagemanager的实例  
	       PackageManager packageManager = getPackageManager();  
	       // getPackageName()是当前应用的包名  
	       PackageInfo packInfo = packageManager.getPackageInfo(getPackageName(),0);  
	       return packInfo.versionName;  
	} 
	private void OprURL(String url)
	{
		if(url.indexOf("http://_")>-1)
		{
			if(url.indexOf("http://_class_")>-1)
			{
				 Intent intent=new Intent();
				 intent.putExtra("Cid", url.substring(14,url.length()));
				 intent.putExtra("verInfo", verInfo);
			     intent.setClass(this, Dir.class);
			     startActivity(intent);
			     overridePendingTransition(R.anim.infromright, R.anim.outtoleft); //动画切换 
			}
			else if(url.indexOf("http://_appstore_")>-1)
			{
				 // Message 99 makes the main thread call StartAPK_down.
				 canshu.HandleMSG(handler, 99);
			}  
		}	
		else
			Log.d("url:", "not is command");
	}
	/**
	 * Reads asset p; a missing or malformed file is only logged, leaving NowClass empty.
	 */
	private void GetHomeID(){								//读取系统设置
        String fileName="p";
        try{
        InputStream in = getResources().getAssets().open(fileName);
        this.LoadXML(in);
        } catch (Exception e) {
           	e.printStackTrace();}  
	}
	
	private void LoadXML(InputStream xmlData){
		try {
			SAXParserFactory spf=SAXParserFactory.newInstance();
			spf.setNamespaceAware(true);
			SAXParser saxParser=spf.newSAXParser();
			XMLContentHandler handler=new XMLContentHandler();
			saxParser.parse(xmlData, handler);
			   Log.d("url", "load xml yessss!");
		}catch(Exception e){
			e.printStackTrace();
			   Log.d("url", "load xml false!");
		}
	}
	/**
	 * Collects the text of each element named string into NowClass. Text can arrive in several
	 * characters calls, so it is appended and cleared at each element start.
	 */
	public class XMLContentHandler extends DefaultHandler{ 
 		   private String XmlStr;
 
 		   @Override
 		   public void startDocument() throws SAXException {
 		   }
 		 
 		   @Override
 		   public void startElement(String namespaceURI, String localName,
 		    String qName, Attributes atts) throws SAXException {
 		    this.XmlStr="";
 		   }
 		 
 		   @Override
 		   public void characters(char[] ch, int start, int length)
 		     throws SAXException {
 		    this.XmlStr+=new String(ch, start, length); 
 		   }
 		 
 		   @Override
 		   public void endElement(String uri, String localName, String name)
 		     throws SAXException {
 		    // localName is filled because the factory was made namespace-aware.
 		    if(localName.equals("string"))
 		     NowClass.add(XmlStr); 
 		    else if(localName.equals("array"))
 		    {}
 		   }
 
 	  }
	/**
	 * Runs on the bridge thread: it decodes the file found under the storage roots, then posts
	 * msg_bg_pic so the main thread shows it. If no file is found, nothing changes; an undecodable
	 * file yields a null bitmap, which clears the image.
	 */
	private void SetBgimage(String filePath){						//读背景图片
        try{
        	String modURL=(canshu.CheckFilePath("/"+filePath,NowSdPath));         
            if(modURL!="")
            {
            	File file = new File(modURL);  
		        FileInputStream fin=new FileInputStream(file);
		        imgBgPic=this.getLocalBitmap(fin);  
		        Message msg=new Message();
		        msg.what=canshu.msg_bg_pic;
		        handler.sendMessage(msg);
		        fin.close();
            }
	       	} catch (Exception e) {e.printStackTrace();}  
	}
	private Bitmap getLocalBitmap(InputStream fileStream) {
		return BitmapFactory.decodeStream(fileStream); 	
	}
	final class JsOPR{								//响应web操作			               
		@JavascriptInterface
		public void BgImage(String file,int color_r,int color_g,int color_b)
		{
			// An empty file name selects a solid colour instead; for example, (255, 255, 255)
			// gives white.
			if(file.equals(""))
			{
				imgBgColor=Color.rgb(color_r,color_g,color_b);
				Message msg=new Message();
				msg.what=canshu.msg_bg_color;
				handler.sendMessage(msg);
			}
			else
			SetBgimage(file);
		}
		@JavascriptInterface
		public void jsCMD(String url)
		{	
			OprURL(url);
		}
	}                 
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.home, menu);
		return true;
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {		//监听返回键
		// Back opens a confirmation dialog whose two buttons both go to listener.
		if(keyCode==KeyEvent.KEYCODE_BACK)
		{
			AlertDialog isExit = new AlertDialog.Builder(this).create();
			 isExit.setTitle("退出学习");
			 isExit.setMessage("您确定要退出学习吗？");
			 // "确定"按钮响应事件
			 isExit.setButton("是的", listener);
			 // "取消"按钮响应事件
			 isExit.setButton2("不退出",listener);
			 isExit.show();
		}
		
		return false;
	}
	
	@Override
protected void onActivityResult(int requestCode, int resultCode, Intent data) {
switch (resultCode) {
default:
return;
}
	}
	@Override  
	protected void onPause() {  
	 super.onPause();  
	 // JPush session tracking follows this activity's pause and resume.
	 JPushInterface.onPause(this);  
	}  

	@Override  
	protected void onResume() {  
	 super.onResume();  
	 JPushInterface.onResume(this);  
	}  

	@Override  
	protected void onDestroy() {  
	 super.onDestroy();  
	 unregisterReceiver(guangbo_DownLoad);  
	}  
	
	class guangbo extends BroadcastReceiver {
	    @Override
	    public void onReceive(Context context, Intent intent) {
	        // Every download-complete broadcast leads to SetupNewAPK, which inspects the file
	        // itself.
	        if (intent.getAction().equals(DownloadManager.ACTION_DOWNLOAD_COMPLETE)) {      
	        	SetupNewAPK();
	        }
	    }
	}
	/**
	 * Looks for fy.apk under the storage roots. A file with the installed version is deleted, a
	 * file with a different signing set is deleted, and otherwise the system installer is opened.
	 * An unreadable archive reports an empty version: unless verInfo is also empty, it reaches
	 * isSameSigner, gets null info, returns false and is deleted.
	 */
	private void SetupNewAPK()
	{
    	String modURL=canshu.CheckFilePath("/fy.apk",NowSdPath);
    	if(modURL!="")
    	{
    		String verFile=getAPKver(modURL);
    		if(verFile.equals(verInfo))    				    		
    		{//相同版本	
    			File file = new File(modURL);  
    			file.getAbsoluteFile().delete();	
    			Log.d("url:", "相同版本了!");
    		}
    		else if(!isSameSigner(modURL))
    		{
    			File file = new File(modURL);  
    			file.getAbsoluteFile().delete();	
    			Log.d("url:", "APK 签名不一致!");
    		}
    		else
    		{
		    	Intent intent=new Intent(Intent.ACTION_VIEW);  //"android.intent.action.VIEW"
		    	intent.setDataAndType(Uri.parse("file://"+modURL), "application/vnd.android.package-archive");
		    	// Request code 4; onActivityResult returns without acting on any result.
		    	startActivityForResult(intent,4);
    		}
    		Log.d("url:", "file:"+verFile+" now:"+verInfo);
    	}
	}
	/**
	 * Enqueues on a new thread a request that writes fy.apk into the root CheckFilePath returns
	 * for /, identified by NowClass entry 0, with a notification shown on completion.
	 */
	private void StartAPK_down()
	{
		 new Thread(new Runnable() { 
            public void run() {    
		DownloadManager downloadManager = (DownloadManager) Home.this.getSystemService(Context.DOWNLOAD_SERVICE);
		Uri uri = Uri.parse("http://www.update.example/ios2/upapk.php?id="+NowClass.get(0));
		DownloadManager.Request request = new DownloadManager.Request(uri);
		request.setVisibleInDownloadsUi(true);  
		request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
		String apkFile=canshu.CheckFilePath("/",NowSdPath)+"fy.apk";
		File f=new File(apkFile);
		request.setDestinationUri(Uri.fromFile(f));
		downloadManager.enqueue(request);
            }}).start();
	} 

	/**
	 * Compares the signing sets as sets, so order does not matter; missing package info, an empty
	 * signature list or any exception counts as a mismatch.
	 */
	private boolean isSameSigner(String APKfile)
	{
		try {
			PackageManager pm = this.getPackageManager();
			PackageInfo archive = pm.getPackageArchiveInfo(APKfile, PackageManager.GET_SIGNATURES);
			PackageInfo own = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
			if (archive == null || archive.signatures == null || archive.signatures.length == 0
					|| own == null || own.signatures == null || own.signatures.length == 0)
				return false;
			return new HashSet<Signature>(Arrays.asList(archive.signatures))
					.equals(new HashSet<Signature>(Arrays.asList(own.signatures)));
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	private String getAPKver(String APKfile)
	{	       
	    PackageInfo packInfo = this.getPackageManager().getPackageArchiveInfo(APKfile,PackageManager.GET_ACTIVITIES);  
	       return packInfo==null ? "" : packInfo.versionName;//读不出的apk（下载失败）没有版本  
	}
}
