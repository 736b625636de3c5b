/*
 * Holds shared constants, namely file names, free-space thresholds, download styles, URL-list
 * indices and Handler message codes, together with static helpers used by the download and
 * registration code. The storage helpers share a flat card list of path and free-space pairs and
 * resolve files under each card's /pridero directory. The registration helpers read tmp.f as
 * dot-separated ids, expand entries containing "all" from the home package's lock list, and append
 * new ids. The remaining helpers XOR-decode a buffer with keys cut from a digit string, convert
 * between dp and px, post message codes to a Handler and check whether a network is active.
 */
package com.pridero.p11;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Message;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.util.EncodingUtils;

//参数集合

/*
 * 关于列表字符串的分割
 * 中间用.分隔
 * 每个区段分界以all+编号的形式
 * canlist列表的序号为当前的序号
 * 
 * 磁盘操作：
 * 使用默认容量为1M以最为磁盘可用最小单位，可根据实际情况用参数更改。
 * 写文件使用设定的容量为安全值。
 * 
 * */

class canshu {

	//测试参数
	public static final boolean Test_mod=false;
	
	
	public static final String Init_Urllist="http://www.downloads.example/ios2/conweb.txt";
	public static final String File_downlist="/conweb.txt";
	public static final String File_ver="/ver.new";
	public static final String File_tmp="/tmp.zip";
	public static final String File_reg="/tmp.f";
	public static final String File_productINFO="/product.pay";
	public static final String Path_Main="/pridero";//操作目录
	public static final String home_default_array="/home/canlist";
	/**
	 * Compared in GetWriteSdCard against the free-space entries at odd positions of the card list.
	 */
	public static final int minDiskSize_ForSave=5;//存入文件的最小磁盘空间判断值M
	public static final int minDiskSize_ForCheck=10;//核对的最小磁盘空间判断值M
	public static final int minDiskSize_ForMiniFile=1;//存入小文件的最小磁盘空间判断值M
	/**
	 * These select DownStart's write target and the follow-up after the download.
	 */
	public static final int DownStyle_UpList=0; //取得升级列表
	public static final int DownStyle_DownFile=1;//下载打包文件后的处理
	public static final int DownStyle_PayInfo=2;//取得产品信息列表
	public static final int DownStyle_UpApk=3;//取得新版本号
	
	/**
	 * Positions in the URL list split from conweb.txt; reaching url_productINFO needs at least 16
	 * entries.
	 */
	public static final int url_update=0; //去得更新后包路径
	public static final int url_home=1;//得到首页包路径
	public static final int url_class=2;//得到模块包下载的路径
	public static final int url_unit=3;//得到章节包下载的路径
	public static final int url_classlist=4;//模块列表地址
	public static final int url_piclist=5;//背景图片地址列表
	public static final int url_leisublist=6;//课程列表
	public static final int url_pay=7;//发起购买东西
	public static final int url_taolist=8;//套装列表
	public static final int url_jifen=9;//积分查询接口
	public static final int url_loadcj=10;//获取成绩列表数据
	public static final int url_cjbakup=11;//向远端备份数据
	public static final int url_autologin=12;//自动登录
	public static final int url_getoprlog=13;//取得远端学习痕迹
	public static final int url_studytimes=14;//学习次数记录（跟进学习进度）
	public static final int url_productINFO=15;//产品信息内容
	
	public static final int keTitle=1;//new课程列表中的标题
	public static final int keUID=0;//new课程列表中的UID
	public static final int keMtime=2;//new课程列表中的mtime
	public static final int keStime=3;//new课程列表中的stime
	public static final int keFree=4;//new课程列表中的free
	
	public static final int p_id=0;
	public static final int p_name=1;
	public static final int p_appid=2;
	public static final int p_payinfo=3;
	public static final int p_style=4;
	
	/**
	 * Sent as Message.what. Download progress uses 1000 plus the percentage, so these codes, all
	 * below 1000, do not collide with it.
	 */
	public static final int msg_netErr=-11;//联网失败消息提示
	public static final int msg_down_ok=21;//下载成功消息提示
	public static final int msg_no_update=22;//没有更新消息提示
	public static final int msg_proinfo_downok=23;//产品信息下载成功消息
	public static final int msg_bg_color=31;
	public static final int msg_bg_pic=32;
	public static final int msg_Shot_plStop=33;//暂停或继续播放短音乐
	public static final int msg_Long_plStop=34;
	public static final int msg_Long_plTime=35;
	public static final int msg_PCM_plEnd=36;
	public static final int msg_chengji_sendoktoweb=37;
	public static final int msg_web_LoadNowPage=38;
	public static final int msg_APK_downOK=39;
	public static final int msg_APK_downPartOF=40;
	public static final int msg_dirp_down_ok=41;//学包目录
	public static final int msg_proINFO_XML_ok=42;//产品内容下载完毕
	public static final int msg_Update_jiage=43;//更新价格
	public static final int msg_close_popwin=44;//关闭学习路径列表窗口
	public static final int msg_show_alldown=61;//下载小章节学习包
	public static final int msg_hid_alldown=62;//隐藏下载小章节学习包
	public static final int msg_alldown_start=63;//下载小章节学习包
	public static final int msg_download_ui=51;//下载页面显示
	public static final int msg_download_uiclose=52;//下载页面关闭
	public static final int msg_show_alphaIMG=72;//显示遮住屏幕图片
	public static final int msg_hid_alphaIMG=71;//隐藏遮住屏幕图片
	public static final int msg_moveImg_init=73;//移动图片的初始化设置
	
	
	
	public static final int cj_u_id=0;
	public static final int cj_u_value=1;
	public static final int cj_u_info=2;
	public static final int cj_c_id=0;
	public static final int cj_c_value=1;
	public static final int cj_c_list=2;
	
	public static final int PayBox_Max_Width=350;//用于支付的提示框最大宽度
	
	//以下为工具方法
	public static final String CheckFilePath(String FileName,List<String> NowSdPath){//检查文件是否在那非首卡中有,按目前存在的有效路径组织返回
		// An odd-length list ignores its last element, and an empty list finds nothing.
		int cardNum=NowSdPath.size()/2;
		int found=-1;
		String path="";
		for(int n=0;found==-1 && n<cardNum;n++){
			path=NowSdPath.get(n*2)+canshu.Path_Main+FileName;
			File f=new File(path);
			if(  f.exists()  ) found=n*2;
		}
		if(found==-1){
			path="";
		}else{
			path=NowSdPath.get(found)+canshu.Path_Main+FileName;
		}
		return path;
		
		
	}
	/**
	 * Uses the same scan as CheckFilePath, but when no card has the file it returns the first
	 * card's /pridero directory instead of "", so an empty card list throws here.
	 */
	public static final String CheckFileInSdCard(List<String> SdCards,String fileName){//检查文件在卡上的情况
		int cardNum=SdCards.size()/2;
		int found=-1;
		String path="";
		for(int n=0;found==-1 && n<cardNum;n++){
			path=SdCards.get(n*2)+	canshu.Path_Main+fileName;
			File f=new File(path);
			if(  f.exists()  ) found=n*2;
		}
		if(found==-1){
			path=SdCards.get(0)+	canshu.Path_Main;//默认第一个路径下
		}
		return path;			
	}
    
	public static final InputStream GetLiuFromFile(List<String> SDlist, String fileName,Context con){//得到一个文件编辑流
		try {
			// The asset is opened and closed only as a probe whose failure is logged; the returned
			// stream comes from the cards in either case.
			con.getAssets().open(fileName).close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return LoadFileToStream(SDlist,  fileName);
	}
	/**
	 * Returns null when the file cannot be opened, which includes the case where the lookup falls
	 * back to the base directory.
	 */
	public static final InputStream LoadFileToStream(List<String> SDlist, String fileName){//读取文件，并释放给文件流
		String file2= CheckFileInSdCard(SDlist,"/"+fileName);//用最次优的文件，因为大部分情况需要用最次优动态生成的文件
		File f=new File(file2);
		InputStream mImage=null;
		try {
			mImage = new FileInputStream(f);
		} catch (Exception e) {
			e.printStackTrace();
		}
	    return mImage;
	}
	
	/**
	 * Returns the /pridero directory on the first card whose free MB is at least minDiskSize,
	 * creating it if it is absent. Example: ["/a","0","/b","7"] with minDiskSize 5 gives
	 * "/b/pridero". If no card qualifies it returns "", so an appended name such as /tmp.zip
	 * stands alone. A size entry that is not numeric throws NumberFormatException.
	 */
	public static final String GetWriteSdCard(List<String> SdCards,int minDiskSize){//取得可以写文件的卡
		
		int cardNum=SdCards.size()/2;
		int found=-1;
		String path="";
		for(int n=0;found==-1 && n<cardNum;n++){//得到可以操作的卡
			int freeSize=Integer.parseInt(SdCards.get(n*2+1));
			if(freeSize>=minDiskSize){
				path=SdCards.get(n*2)+	canshu.Path_Main;//默认可用路径下
				File f=new File(path);
				if(!(  f.exists()  ) )f.mkdir() ;
				found=n;
			}
		}
		return path;
				
	}
	
	/**
	 * Cuts AppID into two-digit decimal keys, with a trailing odd digit standing alone, so "123"
	 * gives keys 12 and 3. Each key XORs as many consecutive bytes as its own value, then the next
	 * key takes over, cycling back to the first. Example: bytes 0–11 use 12, bytes 12–14 use 3,
	 * and bytes 15–26 use 12 again. Non-digit characters throw NumberFormatException.
	 */
	public static final String JiemiXML(byte[] buffer,String AppID){//解密
		int DecodeKey;
		int DecodeKey_No=0;
		int DecodeFor=0;
		int[] DecodeKeyList=new int[(int)(AppID.length()/2.0+0.5)];
		
		for(int dl=0;dl<=AppID.length()-1;dl=dl+2){
			if(dl==AppID.length()-1){
				DecodeKeyList[DecodeKey_No]=Integer.parseInt(AppID.substring(dl,dl+1));
			}else{
				DecodeKeyList[DecodeKey_No]=Integer.parseInt(AppID.substring(dl,dl+2));
			}
			DecodeKey_No++;
		}
		byte[] bytesTemp = new byte[buffer.length+1];
		int dk=buffer.length;
		DecodeKey_No=0;
		DecodeKey=DecodeKeyList[DecodeKey_No];
		for(int i=0;i<dk;i++){
			bytesTemp[i] = (byte) ((int) buffer[i] ^ DecodeKey);
			DecodeFor++;
			if(DecodeFor>DecodeKey-1){
				DecodeFor=0;
				DecodeKey_No++;
				if(DecodeKey_No>DecodeKeyList.length-1)DecodeKey_No=0;
				DecodeKey=DecodeKeyList[DecodeKey_No];
			}
		}
		return EncodingUtils.getString(bytesTemp, "UTF-8");
	}
	/**
	 * Checks the expanded registration list one id at a time; duplicates do no harm, since any
	 * match sets the result to true.
	 */
	public static boolean checkifreg(String CID,List<String> NowSdPath) { 
        boolean reBOOL=false;
        List<String> tmpArray=GetRegArray(NowSdPath);
        for(int i=0;i<tmpArray.size();i++){
        	if(tmpArray.get(i).equals(CID))reBOOL=true;
        }
        return reBOOL; //如果试学课程，可以在这里设置改规则
	}
	/**
	 * Keeps each dot-separated id from tmp.f. An id containing "all" also adds the ids of
	 * lock-list entry N-1, where N is the text after its first three characters. Example:
	 * "5.all2." yields 5 and all2, then every id in entry 1. A parse or index failure ends the
	 * loop in the catch but keeps the ids gathered so far.
	 */
	private static List<String> GetRegArray(List<String> NowSdPath){//取得注册清单列表（处理all模块）
		String fullPath=canshu.CheckFilePath(File_reg,NowSdPath);//格式是 cid+"."
		List<String> reArray=new ArrayList<String>();
		List<String> MainArray=GetCanList(NowSdPath);//home注册清单
		if(!fullPath.equals("")){
			File f = new File(fullPath); 
	        try { 
	            FileInputStream fin = new FileInputStream( f ); 
	            int   length =   fin.available();   
	            byte [] buffer = new byte[length];    
	            fin.read(buffer);       
	            String res = EncodingUtils.getString(buffer, "UTF-8");
	            fin.close();     
	            String[] array1=res.split("\\.");  
	            for(int m=0;m<array1.length;m++){
	            	reArray.add(array1[m]);
	            	if(array1[m].indexOf("all")>-1){
	            		int tmpInt=Integer.parseInt(array1[m].substring(3))-1;
	            		String[] array2=MainArray.get(tmpInt).split("\\.");
	            		for(int n=0;n<array2.length;n++){
	            			reArray.add(array2[n]);
	    	            }
	            	}
	            }  
	        } catch(Exception e){ 
	            e.printStackTrace(); 
	        } 
		}	 
		return reArray;
	}
	/**
	 * Splits /home/canlist on "</string>", keeps pieces 1 through length-2 and removes every
	 * "\n<string>" from each, so fewer than three pieces gives an empty list.
	 */
	private static List<String> GetCanList(List<String> NowSdPath){//取得home包中的加锁列表。
		String fullPath=canshu.CheckFilePath(home_default_array,NowSdPath);
		List<String> reArray=new ArrayList<String>();
		if(!fullPath.equals("")){
			File f = new File(fullPath); 
	        try { 
	            FileInputStream fin = new FileInputStream( f ); 
	            int   length =   fin.available();   
	            byte [] buffer = new byte[length];    
	            fin.read(buffer);       
	            String res = EncodingUtils.getString(buffer, "UTF-8");
	            fin.close();     
	
	            
	            String[] array1=res.split("</string>");  
	            for(int m=1;m<array1.length-1;m++){
	            	reArray.add(array1[m].replace("\n<string>", ""));//<key>1</key>\n<string>
	            }  
	        } catch(Exception e){ 
	            e.printStackTrace(); 
	        } 
		}	 
		return reArray;
	}
	/**
	 * Joins the expanded ids with a dot after each one, so [5, 7] gives "5.7.".
	 */
	public static String GetRegList(List<String> NowSdPath){//取得注册清单列表，有效ID以.间隔
		List<String> tmpArray=GetRegArray(NowSdPath);
		String reStr="";
		for(int i=0;i<tmpArray.size();i++){
			reStr+=tmpArray.get(i)+".";
		}
		return reStr;
	}
	/**
	 * Skips ids that are already registered, including ids covered by an "all" entry. Otherwise it
	 * reads tmp.f from the first card that holds it, appends the id and a dot, and writes the
	 * whole text to tmp.f on the first card with at least 1 MB free, which may be a different
	 * card.
	 */
	public static void WriteRegFile(String payKey,List<String> NowSdPath){//写入注册文件 
		
		if(!checkifreg( payKey,NowSdPath)){
			String fullPath=canshu.CheckFilePath("/tmp.f",NowSdPath);//格式是 cid+"."
			String KeyString="";
			if(!fullPath.equals("")){
				File f = new File(fullPath); 
		        try { 
		            FileInputStream fin = new FileInputStream( f ); 
		            int   length =   fin.available();   
		            byte [] buffer = new byte[length];    
		            fin.read(buffer);       
		            KeyString = EncodingUtils.getString(buffer, "UTF-8");
		            fin.close();  
		        } catch(Exception e){ 
		            e.printStackTrace(); 
		        } 
			}
			KeyString+=payKey+".";
                try {
                    OutputStream os = new FileOutputStream(
                            canshu.GetWriteSdCard(NowSdPath,1)+ "/tmp.f");
                	os.write(KeyString.getBytes("UTF-8"));
    		     	os.close();
   		  	    } catch (IOException e) {
                   e.printStackTrace();
                }
		}
	}
	
	/**
	 * Rounds to the nearest integer by adding 0.5 before truncating; 10 dp at density 1.5 gives
	 * 15.
	 */
	public static int dip2px(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    } 
    
	/**
	 * Example: 15 px at density 2 gives (int)(7.5 + 0.5) = 8.
	 */
	public static int px2dip(Context context, float pxValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (pxValue / scale + 0.5f);
    } 
    
    /**
     * Posts a message with only what set; the Handler receives it on its own looper thread.
     */
    public static void HandleMSG(Handler handlerS,int MSG_what){
    	Message msg=new Message();
     	msg.what=MSG_what; 
    	handlerS.sendMessage(msg);
    }
    
    /**
     * Returns true only when an active network exists and reports itself available; no server is
     * contacted.
     */
    public static boolean note_Intent(Context context) { 
        boolean hasNet = false; 
        ConnectivityManager con=(ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE); 
        NetworkInfo networkinfo=con.getActiveNetworkInfo(); 
        if(networkinfo == null || !networkinfo.isAvailable()){ 
            hasNet=false; 
        }else{ 
            hasNet=true; 
        } 
        return hasNet; 
    }  
}
