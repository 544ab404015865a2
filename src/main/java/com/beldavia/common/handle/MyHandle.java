/*
 * A single shared Handler that runs JavaScript in a WebView and switches a RelativeLayout between
 * that WebView and an LLoading view. Callers must set the activity, layout and web view before
 * sending messages. Message -100 shows whichever view is ready. Message -101 marks the page loaded
 * and, if the loading view is showing, sends -100 again to swap the page in. Message -103 reloads
 * the current page when it is a register page.
 */
package com.beldavia.common.handle;

import android.app.Activity;
import android.os.Message;
import android.util.Log;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.beldavia.common.utils.EncodingUtils;
import com.beldavia.common.view.LLoading;

public class MyHandle extends android.os.Handler {
	private WebView webView;	
	private RelativeLayout layout;	
	private Activity activity;	
	/**
	 * isFinish records that -101 arrived for the current web view; isLoading records that the
	 * loading view is on screen, so -101 knows whether to redraw.
	 */
	private boolean isFinish=false;
	private boolean isLoading=false;
	private static MyHandle myHandle;		
	/**
	 * Created lazily and without locking; the default Handler constructor binds to the looper of
	 * whichever thread first calls this, and posted scripts and messages run there.
	 */
	public static MyHandle getMyHandle(){			
		if(myHandle==null)myHandle=new MyHandle();
		return myHandle;
	}
	public void callJSFunc(String params){
		// For example, params "init()" becomes the URL "javascript:init()".
		final StringBuffer build=new StringBuffer("javascript:").append(params);
		myHandle.post(new Runnable(){
			@Override
			public void run() {
				try{
					webView.loadUrl(build.toString());
				}catch(Exception e){
					e.printStackTrace();
				}
			}			
		});
	}
	public void callPostJSFunc(String params){
		final StringBuffer build=new StringBuffer("javascript:").append(params);
		myHandle.post(new Runnable(){
			@Override
			public void run() {
				try{
					webView.postUrl(build.toString(), EncodingUtils.getBytes("", "UTF-8"));
				}catch(Exception e){
					e.printStackTrace();
				}
			}			
		});
		webView.clearHistory();
	}
	@Override
	public void handleMessage(Message msg) {
		switch(msg.what){
			// 注册页面重新加载
			case -103:
				if(webView!=null){
					String url=webView.getUrl();
					if(url.contains("register"))webView.loadUrl(url);
				}				
				break;
			// 显示页面或加载动画
			case -100:			
				// Clearing first keeps a single child, either the web view or the loading view.
				layout.removeAllViews();
				if(isFinish){
					layout.addView(webView);
					isLoading=false;
				}
				else{
					WindowManager manager=activity.getWindowManager();
					int w=manager.getDefaultDisplay().getWidth();
					int h=manager.getDefaultDisplay().getHeight();
					LLoading load=new LLoading(activity,w,h);
					android.widget.LinearLayout.LayoutParams params=new android.widget.LinearLayout.LayoutParams(w, h);
					load.setLayoutParams(params);
					layout.addView(load);
					isLoading=true;
				}
				break;		
			// 页面加载完成
			case -101:
				Log.d("handle","页面加载完成");
				isFinish=true;
				// Resending -100 replaces the loading view with the finished page; if nothing was
				// loading, the page waits for the next -100.
				if(isLoading)sendEmptyMessage(-100);	
				break;
		}
	}
	public void setActivity(Activity activity){
		this.activity=activity;
	}
	public void setLayout(RelativeLayout layout){
		this.layout=layout;
	}
	public void setWebView(WebView view){
		this.webView=view;
		// A new web view starts as not loaded, so the next -100 shows the loading view.
		this.isFinish=false;
		this.isLoading=false;		
	}
}
