/*
 * Runs one basic job off the main thread, chosen by a canshu download-style code, then reports to
 * the caller's Handler. The constructor builds the basic worker from the storage list, ids,
 * version string and handler. doInBackground calls one of its four check or fetch methods, and
 * onPostExecute, back on the UI thread, posts a message carrying the worker's resulting state.
 */
package com.pridero.p11;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.util.List;

class TestAsyncTask  extends AsyncTask<String, Integer, String>{
	int NowDownStyle;//canshu.DownStyle_*
     	basic myFunction;
     	Handler handlerToMain;
     	int NowCid,NowUid;
         public TestAsyncTask(List<String> sdList,int DownStyle,int cid,int uid,Handler handler,String VerString) {
             super();
             myFunction=new basic(sdList,cid,uid,VerString,handler);
             handlerToMain=handler;
             NowDownStyle=DownStyle;
             NowCid=cid;
             NowUid=uid;
         }
         @Override
         protected void onPreExecute() 
         {   
             super.onPreExecute();
             Log.d("url:", "state==1");
         }
         @Override
         protected void onPostExecute(String result) 
         { 
        	 super.onPostExecute(result);
             Log.d("url:", "state==4");            
             Message msg=new Message();
             // MsgState is read only after doInBackground has returned, so the code reflects the
             // job's outcome; an unknown style runs nothing but still posts the worker's state.
             msg.what=myFunction.MsgState;
             handlerToMain.sendMessage(msg);
         }
         @Override
         protected String doInBackground(String... params) {
             Log.d("url:", "state==2");            
             if(NowDownStyle==canshu.DownStyle_UpList)               
            	 myFunction.CheckdownList();
             else if(NowDownStyle==canshu.DownStyle_DownFile) 
             	myFunction.CheckUpdate();
             else if(NowDownStyle==canshu.DownStyle_PayInfo) 
             	myFunction.GetProductINFO();
             else if(NowDownStyle==canshu.DownStyle_UpApk) 
             	myFunction.CheckDownAPK();           	
             return null;
          
         }
       
         @Override
         protected void onProgressUpdate(Integer... values) 
         {  
             super.onProgressUpdate(values);

         }
}
