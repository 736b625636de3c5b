/*
 * Keeps a study package on storage cards in step with a remote server, and reports progress and
 * results to a UI Handler. The constructor loads the URL list from a cached file. CheckUpdate
 * fetches the remote version text and, when it differs from the locally recorded one, starts a
 * home, module or unit download chosen from NowCid and NowUid. DownStart streams every download to
 * disk and posts progress messages. A list download reloads array_url and re-enters CheckUpdate,
 * while a package download is unzipped and then doForDownOK records the fetched version in the
 * per-cid/uid marker file.
 */
package com.pridero.p11;

import android.os.Handler;
import android.os.Message;
import android.os.storage.StorageManager;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipException;

import org.apache.http.util.EncodingUtils;

public class basic {
	
	List<String> UrlArray;
	/**
	 * Flat list of card entries in pairs: an even index holds a card root path, and the following
	 * odd index holds its free space in MB as text, which canshu.GetWriteSdCard parses as an int.
	 */
	List<String> SdCards;
	/**
	 * Bytes written so far by the current DownStart; it is reset at each start and divided by
	 * contentLength to get the percentage.
	 */
	long NowDownLen;
	Method mMethodGetPaths;  
	StorageManager mStorageManager;
	/**
	 * Length the server reports for the current download, used as the divisor of the progress
	 * percentage.
	 */
	long contentLength;
	Handler handlerToMain;
	int MsgState;//向主窗口发的消息反馈之状态变量
	int NowCid=0;
	int NowUid=0;
	String NowVer="";
	String[] paths;
    /**
     * Positions follow the canshu.url_* indices, and fewer than two entries counts as no usable
     * list. After GetDownList it is a fixed-size list from Arrays.asList.
     */
    List<String> array_url=null;//下载地址list
    
    
    /**
     * Loads the cached URL list before any network call; if the list file is absent, array_url
     * stays empty.
     */
    public basic(List<String> SdList,int cid,int uid,String VerString,Handler handler){
    	SdCards=SdList;
    	NowCid=cid;
    	NowUid=uid;
    	NowVer=VerString;
    	handlerToMain=handler;
    	array_url=new ArrayList<String>();
    	GetDownList();
    }
    
    void CheckUpdate(){//清单有更新才会调用
    	// With a short list it refetches the list instead, and DownStart calls CheckUpdate again
    	// once the new list is loaded.
    	if(array_url.size()<2){CheckdownList();return;}
    	String ver_new="";//new version String
		try{			
			// The replace strips a byte-order mark that can precede the first URL, since the
			// update address at index 0 starts the list file. Example: cid 3 and uid 0 append
			// ?cid=3&uid=0&ver= followed by the current version.
			String tmpstr=array_url.get(canshu.url_update).replace("\ufeffhttp:", "http:")+"?cid="+NowCid+"&uid="+NowUid+"&ver="+NowVer;
			URL url = new URL(tmpstr);
			HttpURLConnection httpconn = (HttpURLConnection)url.openConnection();
			if(httpconn.getResponseCode() == 200){
				InputStreamReader isr = new InputStreamReader(httpconn.getInputStream(),"utf-8");
				int i=0 ;
				while(  (i=isr.read()) != -1 ){
					ver_new+=(char)i;
				}
				isr.close();
				// The fetched version goes to ver.new first; doForDownOK copies it to the marker
				// only after a successful unzip, so a failed install leaves the old version
				// recorded.
				OutputStream os = new FileOutputStream( canshu.GetWriteSdCard(SdCards,canshu.minDiskSize_ForMiniFile)+ canshu.File_ver);//写到临时文件
				os.write(ver_new.getBytes());
				os.close();
				
				// The marker file is named /cid_uid. When no card has it, the fallback is the
				// first card's base directory, so opening it fails in the catch and ver_old stays
				// empty, which forces a download.
				String tmpPath=canshu.CheckFileInSdCard(SdCards,"/"+NowCid+"_"+NowUid);
				String ver_old="";
				File f=new File(tmpPath);
				if( f.exists() ){
			       try {
			    	   FileInputStream fin = new FileInputStream( f );
					   int length = fin.available();   
					   byte [] buffer = new byte[length];    
					   fin.read(buffer);       
					   ver_old = EncodingUtils.getString(buffer, "UTF-8");
					   fin.close();     
			       } catch(Exception e){
			    	   e.printStackTrace();  
			       } 
				
				}
				
				
				// cid 0 selects the home package, a nonzero cid with uid 0 selects the module
				// package, and both nonzero select the unit package.
				if(ver_new.equals(ver_old)==false){//版本号不同了，开始操作啦
					if(NowCid==0){
				    	Home_Down();//下载expand包
				    }else if(NowUid==0){
				    	Mod_Down();//模块包补
				    }else{
				    	Unit_Down();//章节包
				    }
				}else{
					MsgState=canshu.msg_no_update;//没有更新不会继续操作!
				}
			}
		}catch(Exception e){
			canshu.HandleMSG(handlerToMain, canshu.msg_netErr);
			
			e.printStackTrace();
			Log.d("url:","联网失败！！");
		}
    	
    	
    }
    /**
     * Copies the text of ver.new into the /cid_uid marker on the first card with at least 1 MB
     * free, which becomes the ver_old that CheckUpdate compares on its next run.
     */
    void doForDownOK(){//下载更新包附带的处理内容.
    	
    	String tmpPath=canshu.CheckFileInSdCard(SdCards,canshu.File_ver);
	       File f=new File(tmpPath);
	       if( f.exists() ){
	       try {
	    	   FileInputStream fin = new FileInputStream( f );
			   int length = fin.available();   
			   byte [] buffer = new byte[length];    
			   fin.read(buffer);       
			   String ver_tmp = EncodingUtils.getString(buffer, "UTF-8");
		       fin.close();      
		       OutputStream os = new FileOutputStream( canshu.GetWriteSdCard(SdCards,canshu.minDiskSize_ForMiniFile)+ "/"+NowCid+"_"+NowUid);
			   os.write(ver_tmp.getBytes());
			   os.close();
	       }catch(Exception e){
	    	   e.printStackTrace();  
	       }
	       }
	       
    }
    /**
     * Each package is first downloaded to tmp.zip and then unzipped into the target: the card root
     * for home, root/cid for a module, and root/cid/abb for a unit.
     */
    void Home_Down(){//下载包补
    	if(array_url.size()<2)CheckdownList();
    	else DownStart(array_url.get(canshu.url_home)+"?ver="+NowVer, canshu.GetWriteSdCard(SdCards,canshu.minDiskSize_ForSave),canshu.DownStyle_DownFile);
    }
    void Mod_Down(){//模块数据补包
    	if(array_url.size()<2)CheckdownList();
    	else DownStart(array_url.get(canshu.url_class)+"?ver="+NowVer+"&cid="+NowCid, canshu.GetWriteSdCard(SdCards,canshu.minDiskSize_ForSave)+"/"+NowCid,canshu.DownStyle_DownFile);
    }
    void Unit_Down(){
    	if(array_url.size()<2)CheckdownList();
    	else DownStart(array_url.get(canshu.url_unit)+"?ver="+NowVer+"&cid="+NowCid+"&uid="+NowUid, canshu.GetWriteSdCard(SdCards,canshu.minDiskSize_ForSave)+"/"+NowCid+"/abb",canshu.DownStyle_DownFile);
    }
    
    /**
     * Downloads the list from canshu.Init_Urllist into conweb.txt; after a successful save,
     * DownStart reloads the list and continues into CheckUpdate.
     */
    void CheckdownList(){
    	//取最新清单保存.
    	DownStart(canshu.Init_Urllist, canshu.GetWriteSdCard(SdCards,canshu.minDiskSize_ForMiniFile)+canshu.File_downlist,canshu.DownStyle_UpList);//检查更新
    	
    }
    void GetProductINFO(){//取得产品信息
    	if(array_url.size()<2)CheckdownList();
    	else if(array_url.size()<=canshu.url_productINFO)canshu.HandleMSG(handlerToMain, canshu.msg_netErr);//清单里没有产品信息地址
    	else DownStart(array_url.get(canshu.url_productINFO), canshu.GetWriteSdCard(SdCards,canshu.minDiskSize_ForMiniFile)+canshu.File_productINFO,canshu.DownStyle_PayInfo);
    }
    /**
     * Compares the byte count of the local fy.apk, as text, with the text the update address
     * returns for ?upver=1; if they are equal, the APK download is complete. With no local file,
     * MsgState is left unchanged.
     */
    void CheckDownAPK(){//取新版本,回答是否有更新.
    	String tmpPath=canshu.CheckFileInSdCard(SdCards,"/fy.apk");
	    File f=new File(tmpPath);
	    if( f.exists() ){//需要坚持已经存在的apk!!!
	 	   String ver_old="";
	 	   try {
				FileInputStream fin = new FileInputStream( f );
				int length = fin.available();   
				fin.close();
		 	   ver_old=length+"";
			}catch(Exception e){
				e.printStackTrace();  
			} 
	 	   
	 	   //版本号远端读取并比对
	 	   String ver_new="";//new version String
	 	   try{			
	 			String tmpstr=array_url.get(canshu.url_update).replace("\ufeffhttp:", "http:")+"?upver=1";
	 			URL url = new URL(tmpstr);
	 			HttpURLConnection httpconn = (HttpURLConnection)url.openConnection();
	 			if(httpconn.getResponseCode() == 200){
	 				InputStreamReader isr = new InputStreamReader(httpconn.getInputStream(),"utf-8");
	 				int i=0 ;
	 				while(  (i=isr.read()) != -1 ){
	 					ver_new+=(char)i;
	 				}
	 				isr.close();
	 			}
	 	   }catch(Exception e){
				canshu.HandleMSG(handlerToMain, canshu.msg_netErr);
				
				e.printStackTrace();
				Log.d("url:","联网失败！！");
			}
	 	   
	 	   
	 	   // When the request fails, ver_new stays empty and cannot equal a length string, so the
	 	   // result is reported as partial.
	 	   if(ver_new.equals(ver_old)){//大小与远端一致，已下完
			    MsgState=canshu.msg_APK_downOK;
	 	   }else{
			    MsgState=canshu.msg_APK_downPartOF;
	 	   }
	    }
    }
    /**
     * Blocks the calling thread for the whole transfer. iStyle picks the write target and the
     * follow-up: list and product-info styles write straight to fileSaveTo, while the file style
     * writes to tmp.zip and uses fileSaveTo as the unzip directory.
     */
    void DownStart(final String Down_url,final String fileSaveTo,final int iStyle){
    	  try {
          	
              URL url = new URL(Down_url); 
              URLConnection con = url.openConnection(); 
              // Requests an uncompressed body so that getContentLength matches the bytes actually
              // read.
              con.setRequestProperty("Accept-Encoding", "identity"); 
              con.connect();
              contentLength=con.getContentLength();
              Log.d("url:","下载长度："+contentLength);
                 InputStream is = con.getInputStream();   
                 byte[] bs = new byte[1024];
                 String fileWrite="";
                 if(iStyle==canshu.DownStyle_UpList){
                	 fileWrite=fileSaveTo;
                 }else if(iStyle==canshu.DownStyle_DownFile){             	 
                	 fileWrite=canshu.GetWriteSdCard(SdCards,canshu.minDiskSize_ForSave)+canshu.File_tmp;
                 }else if(iStyle==canshu.DownStyle_PayInfo){
                	 fileWrite=fileSaveTo;
                 }
                 Log.d("url:",Down_url);
                 Log.d("url:","file write:"+fileWrite);
                 OutputStream os = new FileOutputStream( fileWrite);//写到临时文件
                 int len=0;
                 NowDownLen=0;
                 while ((len = is.read(bs)) != -1){
                   //循环读取       	 
                	 NowDownLen+=len;
                	 os.write(bs, 0, len);
                	 
                	 // Example: 512000 of 1024000 bytes gives 50, which is sent as what=1050; the
                	 // 1000 offset keeps progress codes apart from the canshu.msg_* values.
                	 int progress=(int)Math.rint(((float)NowDownLen/(float)contentLength)*100);
                	 
                	 // 进度消息：1000 + 百分比
            		 Message msg=new Message();
             		 msg.what=progress+1000;
             		 handlerToMain.sendMessage(msg);                  	 
                 }
                 os.close(); 
                 is.close();                
                 
                 if(iStyle==canshu.DownStyle_UpList){
                 	GetDownList();//改变url为新的下载地址
                 	// A refreshed list that is still short ends with msg_netErr, which stops
                 	// CheckUpdate and CheckdownList from calling each other in a loop.
                 	if(array_url.size()<2)canshu.HandleMSG(handlerToMain, canshu.msg_netErr);//新清单也不可用
                 	else CheckUpdate();
                 }else if(iStyle==canshu.DownStyle_DownFile){//收到包，释放
                	// unzip throws on failure, which skips doForDownOK so the new version is not
                	// recorded.
                	unzip(fileWrite,fileSaveTo);
                	doForDownOK();//做需要做的					                	
                	MsgState=canshu.msg_down_ok;
                 }else if(iStyle==canshu.DownStyle_PayInfo){
                	 MsgState=canshu.msg_proinfo_downok;
                 }
         } catch (Exception e) {
        	    
        	 	canshu.HandleMSG(handlerToMain, canshu.msg_netErr);
        	
                Log.d("url:", "download is wrong");
                
                e.printStackTrace();
         }
    }
    
	void unzip(String ZipFile,String UnzipPath) throws IOException{//释放失败时抛出，不记新版本
		 File zipFile = new File(ZipFile);
	     try {
			ZipUtils.upZipFileAndPath(zipFile,UnzipPath);
		} catch (ZipException e) {
			Log.d("url:", "打开更新包失败。请检查sdcard是否已满");
			
			e.printStackTrace();
			throw e;
		} catch (IOException e) {
			Log.d("url:", "打开更新包失败。");
			e.printStackTrace();
			throw e;
		}
		
	}
    void GetDownList(){
    	String path=canshu.CheckFileInSdCard(SdCards,canshu.File_downlist);//取最新的txt文件
		String content="";
			File f=new File(path);
			
			if(  f.exists()  ){
				Log.d("url:", "Get 文件--ok!!");
		       try {
		    	   File file = new File(path);  
                   FileInputStream fin = new FileInputStream( file );
				   int length = fin.available();   
				   Log.d("url:","len is:"+length);
				   byte [] buffer = new byte[length];    
				   fin.read(buffer);       
				   content = EncodingUtils.getString(buffer, "UTF-8");
				   fin.close();      
		       } catch(Exception e){
		    	   e.printStackTrace();  
		       }
		       String[] tmpStr = content.split("-@8@-");
		       array_url=Arrays.asList(tmpStr);
			}else{
				Log.d("url:", "Get 文件失败!!");
			}
    } 
    
}
