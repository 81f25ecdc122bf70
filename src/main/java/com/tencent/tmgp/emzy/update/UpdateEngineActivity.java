/*
 * Shows the update splash screen: a landscape, screen-on layout with a weighted-random background
 * image, a frame animation and text fields for status, percent and versions. Update progress
 * reaches the UI in two ways. A main-thread Handler maps message codes to field updates or
 * blocking dialogs. A BroadcastReceiver reacts to download finished, failed or in-progress
 * broadcasts. onCreate starts a worker thread and, five seconds later, loads the native game
 * library, returns RESULT_GAME_LOADED to the caller and finishes. Static fields hold the package
 * name and cached asset directory, so the static path helpers give correct results only after
 * onCreate has run.
 */
package com.tencent.tmgp.emzy.update;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.tencent.tmgp.emzy.BaseActivity;
import com.tencent.tmgp.emzy.R;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.Random;

public class UpdateEngineActivity extends Activity 
{
	/**
	 * These values of Message.what are the ones m_UpdateHandler understands; any other value is
	 * only logged as undefined.
	 */
	final static private int UPDATE_ENGINE_NOTIFY_MSG  = 1;         // notify一条消息
	final static private int UPDATE_ENGINE_NOTIFY_START  =   2;     // notify进度条开始
	final static private int UPDATE_ENGINE_NOTIFY_END =   3;     // notify进度条结束
	final static private int UPDATE_ENGINE_NOTIFY_STEP  =   4;     // notify进度改变 
	final static private int UPDATE_ENGINE_NOTIFY_LOCALVERSION  =   5;  // notify本地版本号
	final static private int UPDATE_ENGINE_NOTIFY_LATESTVERSION  = 6;    // notify最新版本号
	final static private int UPDATE_ENGINE_NOTIFY_DOWNLOADSIZE  = 7;    // notify下载数据大小
	final static private int UPDATE_ENGINE_NOTIFY_DOWNLOADEND  = 8;    // notify下载结束  
	final static private int UPDATE_ENGINE_NOTIFY_DOWNLOADTOOLARGE = 9;   // notify更新大小太大
	final static private int UPDATE_ENGINE_NOTIFY_FAIL = 10;   // notify更新失败
	/**
	 * Compared with Build.VERSION.SDK_INT in onCreate to decide whether sensor landscape
	 * orientation is requested.
	 */
	final static public int ANDROID_BUILD_GINGERBREAD = Build.VERSION_CODES.GINGERBREAD;
	
	final static public int SCREEN_ORIENTATION_SENSOR_LANDSCAPE = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
    /**
     * Static and replaced on each onCreate, so other code sees the FileManager of the most
     * recently created activity.
     */
    static public FileManager         mFileManager;
    private static UpdateThread      m_UpdateThread;
    /**
     * Cache for getAssetsOutDir; once set it is never recomputed.
     */
    private static String            m_AssetsDir;
    /**
     * Set in onCreate; paths built from it before then contain the text "null" in its place, by
     * Java string concatenation.
     */
    private static String            m_PackageName;
    private static String            m_ChipsetName;
    
    /**
     * Created in onCreate on the main thread, so messages sent to it from any thread are handled
     * on the UI thread.
     */
    private  static Handler          m_UpdateHandler;
    private UpdateProgressReciever m_Receiver;
    
    private TextView m_UpdateInfo;   // 更新说明
    private TextView m_Percent;      // 百分比
    private TextView m_CurVer;       // 当前版本
    private TextView m_NewVer;       // 最新版本号
    private ImageView m_LodingImage; // 离子动画
    private ImageView m_Image;       // 背景图片
    
    /**
     * UpdateThread consults this to decide whether to enter its message loop; returning true, as
     * here, lets the thread end right after creating its handler.
     */
    public boolean  checkVersion()
    {
    	return true;
        
    }
    
    /**
     * Picks a background image by weighted random choice. The resource array holds cumulative
     * weights, so the first index whose weight exceeds a random draw in [0, total) wins. Example:
     * weights {30, 70, 100} and a draw of 45 skip index 0 (45 >= 30) and load loadingback2.jpg. If
     * that asset fails, the loop moves on to loadingback3.jpg, then past the last index to
     * loadingback2.jpg, returning null if that also fails. The array must be non-empty with a
     * positive last entry, or the indexing or nextInt throws.
     */
    private Bitmap getBackImage()
    {
    	// 累计权重数组，最后一项为总权重
    	int[] backWeights = getResources().getIntArray(BaseActivity.getApp().getUpdateResourceId("R.array.backimage"));
		int totalpro = backWeights[backWeights.length-1];
		int randRet = new Random().nextInt(totalpro);
		for(int i = 0; ; i++)
		{
			String imgname;
			if(i < backWeights.length)
			{
				if(randRet >= backWeights[i])
				{
					continue;
				}
				imgname = "loadingback" + String.valueOf(i + 1) +".jpg";
			}
			else
			{
				//如果没找到背景图，会默认使用loadingback2.jpg
				imgname = "loadingback2.jpg";
			}
			try
			{
				InputStream s = BaseActivity.getApp().getAssets().open(imgname);
				Bitmap locbm = BitmapFactory.decodeStream(s);
				s.close();
				return locbm;
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			// 加载失败时尝试下一张，默认图也失败则放弃
			if(i >= backWeights.length)
			{
				return null;
			}
		}
    }
    /**
     * Returns the directory assets are written to, computed once and cached in m_AssetsDir. The
     * app's external files directory is preferred; when it is null the path falls back to
     * /data/data/<package>/assets, which needs m_PackageName set by onCreate first.
     */
    public static String getAssetsOutDir()
    {
		if(null != m_AssetsDir) 
		{
		    return m_AssetsDir;
		}
		if(null != BaseActivity.getApp().getExternalFilesDir(null)) 
		{
		    Log.d("getAssetsOutDir", "" + BaseActivity.getApp().getExternalFilesDir(null));
		    m_AssetsDir = "" + BaseActivity.getApp().getExternalFilesDir(null);
		    return m_AssetsDir;
		}
	
	    Log.d("getAssetsOutDir", "/data/data/" + m_PackageName + "/assets");
	    m_AssetsDir = "/data/data/" + m_PackageName + "/assets";
		return m_AssetsDir;
    }
    
    /**
     * Same prefix as the fallback in getAssetsOutDir; the delayed task in onCreate loads the
     * native library from its files subdirectory.
     */
    public static String getAppPrivateDir()
    {
    	return "/data/data/" + m_PackageName;
    }
    
    protected void onCreate(Bundle savedInstanceState)
    {
         super.onCreate(savedInstanceState);

         // 设置横屏，打开屏幕常亮，及动画页面布局
         if (Build.VERSION.SDK_INT >= ANDROID_BUILD_GINGERBREAD)
         {
        	 setRequestedOrientation(SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
         }
         // Keeps the display on for the whole update so the device does not sleep during a
         // download.
         getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
         setContentView(R.layout.activity_mactivity_vpaysmszf);
         View rootLayout = findViewById(R.id.InAppPayment_Main);
         if (null == rootLayout)
         {
         	 Log.d("UpdateEngine", "error: find layout node");
         }
         
         /* 更新程序管理类用于管理文件的读取信息 */
         mFileManager = new FileManager();
         m_PackageName = getPackageName();
    
         /* 注册进度条监听器 */
         m_Receiver = new UpdateProgressReciever();
         IntentFilter filter = new IntentFilter();
         filter.addAction("android.intent.action.UPDATE_RECEIVER");
         // Registered here and unregistered in onDestroy; broadcasts reach the receiver only if
         // their action equals this string.
         registerReceiver(m_Receiver, filter);
         
         /** 设置各个部件 */
         m_UpdateInfo = findViewById(R.id.txt_Responses);
         m_Percent = findViewById(R.id.ImagePop);
         m_CurVer = findViewById(R.id.ProductName);
         m_NewVer = findViewById(R.id.Remark);
         m_LodingImage = findViewById(R.id.loadingleft);
         m_Image = findViewById(com.example.sjsdk_lib.R.id.image);
         // getBackImage may return null, which leaves the image view empty.
         m_Image.setImageBitmap(getBackImage());
         // Posting defers start() until after layout, when the view is attached to its window.
         m_LodingImage.post(new Runnable() {
 			
 			
 			public void run() {
 				// The cast assumes the layout gives this ImageView an AnimationDrawable; any other
 				// drawable throws ClassCastException.
 				AnimationDrawable AniDraw = (AnimationDrawable)UpdateEngineActivity.this.m_LodingImage.getDrawable();
 				AniDraw.start();
 			}
 		});
                  
         m_UpdateInfo.setText("");
         m_Percent.setText("");
         m_CurVer.setText("");
         m_NewVer.setText("");
         
        /**
         * engine notify handler
         * 處理更新引擎反馈回调事件
         */
         m_UpdateHandler = new Handler(){

 			@Override
 			public void handleMessage(Message msg) 
 			{
 				String UpdateFaildStr;
 				String UpdateFaildCancelStr;
 				String UpdateFaildReinputStr;
 				String UpdateFaildJxStr;
 				
 				// The label lookups run again on every message; if any one throws, all four labels
 				// fall back to the built-in Chinese texts.
 				try 
 				{	
	 				UpdateFaildStr = getString(R.id.recharge_bill_back_btn);// 更新失败
	 				getString(R.id.tv_news_interface);
	 				UpdateFaildReinputStr = getString(R.id.tv_gift_interface);// 重试
	 				UpdateFaildCancelStr = getString(R.id.tv_numberbox_interface);// 退出
	 				UpdateFaildJxStr = getString(R.id.recharge_back_btn);// 继续
 				}
 				catch (Exception e)
 				{
 					e.printStackTrace();
 					UpdateFaildStr = "更新失败";
 					UpdateFaildReinputStr = "重试";
 					UpdateFaildCancelStr =  "退出";
 					UpdateFaildJxStr = "继续";
 				}
 				
 				switch (msg.what)
 				{
 				    // For the MSG, START, LOCALVERSION, LATESTVERSION and DOWNLOADSIZE codes,
 				    // msg.obj must be a CharSequence or the cast throws.
 				    case UPDATE_ENGINE_NOTIFY_MSG:
 				    	Log.d("UpdateEngine", "UPDATE_ENGINE_NOTIFY_MSG" + (String)msg.obj);
 				    	m_UpdateInfo.setText((CharSequence)msg.obj);
 						break;
 						
 				    case UPDATE_ENGINE_NOTIFY_START:
 				    	Log.d("UpdateEngine", "UPDATE_ENGINE_NOTIFY_START");
 				    	m_UpdateInfo.setText((CharSequence)msg.obj);
 				    	m_Percent.setText("0%");
 					    break;
 					    
 				    case UPDATE_ENGINE_NOTIFY_END:
 				    	Log.d("UpdateEngine", "UPDATE_ENGINE_NOTIFY_END");
 				    	m_Percent.setText("100%");
 						break;
 						
 				    case UPDATE_ENGINE_NOTIFY_STEP:
 				    	Log.d("UpdateEngine", "UPDATE_ENGINE_NOTIFY_STEP");
 				    	// arg1 carries a whole-number percent, so arg1 = 42 shows "42%".
 				    	m_Percent.setText(msg.arg1 + "%");
 						break;
 						
 						
 				    case UPDATE_ENGINE_NOTIFY_LOCALVERSION:
 				    	Log.d("UpdateEngine", "UPDATE_ENGINE_NOTIFY_LOCALVERSION");
 				    	m_CurVer.setText((CharSequence)msg.obj);
 						break;
 				    case UPDATE_ENGINE_NOTIFY_LATESTVERSION:
 				    	Log.d("UpdateEngine", "UPDATE_ENGINE_NOTIFY_LATESTVERSION");
 				    	m_NewVer.setText((CharSequence)msg.obj);
 						break;
 						
 				    case UPDATE_ENGINE_NOTIFY_DOWNLOADSIZE:
 				    	Log.d("UpdateEngine", "UPDATE_ENGINE_NOTIFY_DOWNLOADSIZE");
 				    	m_UpdateInfo.setText((CharSequence)msg.obj);
 						break;
 				    case UPDATE_ENGINE_NOTIFY_DOWNLOADEND:
 				    	Log.d("UpdateEngine", "UPDATE_ENGINE_NOTIFY_DOWNLOADEND");
 						break;
 				    case UPDATE_ENGINE_NOTIFY_DOWNLOADTOOLARGE:
 				    	Log.d("UpdateEngine", "UPDATE_ENGINE_NOTIFY_DOWNLOADTOOLARGE");
 				    	// Non-cancelable dialog: the continue button only closes it and lets the
 				    	// update go on, while exit finishes the app activity and kills the
 				    	// process.
 				    	AlertDialog.Builder alert = new AlertDialog.Builder(UpdateEngineActivity.this);  
 		                alert.setTitle("");   
 		                String msgBigUpdateTip;
 		 				try 
 		 				{	
 		 					String strBigUpdateTip = getString(R.id.user_center_container);
 		 					// The resource text is a format string whose placeholder receives
 		 					// msg.obj, the size in MB according to the fallback text.
 		 					msgBigUpdateTip = String.format(strBigUpdateTip, String.valueOf((CharSequence)msg.obj));
 		 					
 		 				}
 		 				catch (Exception e)
 		 				{
 		 					e.printStackTrace();
 		 					msgBigUpdateTip = "此次更新较大，共计" + (CharSequence)msg.obj + "MB，建议在wifi环境下载，是否继续？";
 		 				}

 		                alert.setMessage(msgBigUpdateTip); 
 		                alert.setPositiveButton(UpdateFaildJxStr,
 		                		 new DialogInterface.OnClickListener() {
 								
 								@Override
 								public void onClick(DialogInterface arg0, int arg1) {
 								}
 		                		 
 		                	 });
 		                alert.setNegativeButton(UpdateFaildCancelStr,
 								new DialogInterface.OnClickListener() {
 									@Override
 									public void onClick(DialogInterface arg0, int arg1) {
 									BaseActivity.getApp().finish();
 									System.exit(0);
 									}
 								});
 		                alert.setCancelable(false);
 						AlertDialog bigDialog = alert.create();
 						bigDialog.show(); 
 						
 				    	break;
 				    case UPDATE_ENGINE_NOTIFY_FAIL:
 				    	Log.d("UpdateEngine", "UPDATE_ENGINE_NOTIFY_FAIL");
 				    	// On failure the percent is first forced to 100%; then a non-cancelable
 				    	// dialog offers retry, which only closes the dialog, or exit.
 				    	m_Percent.setText("100%");
 				    	AlertDialog.Builder alert1 = new AlertDialog.Builder(UpdateEngineActivity.this);  
                        alert1.setTitle(UpdateFaildStr);  
                        alert1.setPositiveButton(UpdateFaildReinputStr,
                        		 new DialogInterface.OnClickListener() {
								
								@Override
								public void onClick(DialogInterface arg0, int arg1) {
								}
                        		 
                        	 });
                        alert1.setNegativeButton(UpdateFaildCancelStr,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface arg0, int arg1) {
									BaseActivity.getApp().finish();
									System.exit(0);
									}
								});
                        alert1.setCancelable(false);
                        AlertDialog alert11 = alert1.create();
                        alert11.show(); 
                        
 						break;
 					default:
 						Log.d("UpdateEngine", "msg " + msg.what + " not defined!");
 						break;
 				}
 			}    
         };
        
         /** 开始启动更新系统 */
         StartUpdate();
        
    		 		
         //延迟打开游戏入口
        new Handler().postDelayed(new Runnable()
        {
			// Runs 5000 ms (50 * 100) after onCreate without checking update state: loads the
			// native library, reports RESULT_GAME_LOADED with an Intent aimed at the app's
			// activity class, and finishes this activity.
			public void run() 
			{
				// System.load needs an absolute path, so the library must already be in the app's
				// private files directory when the delay expires.
				System.load(getAppPrivateDir() + "/files" + "/libcocos2dlua.so");
				UpdateEngineActivity.this.setResult(BaseActivity.RESULT_GAME_LOADED,new Intent(UpdateEngineActivity.this,BaseActivity.getApp().getClass()));
				finish();
			}	
			
		},50 * 100);
    }

    @Override
    protected void onDestroy() 
    {
        super.onDestroy();
        
        // Pairs with registerReceiver in onCreate.
        this.unregisterReceiver(m_Receiver);
       
        
    }

    /**
     * Starts a new UpdateThread on each call and stores it in the static field, replacing any
     * earlier reference.
     */
    private void StartUpdate()
    {
    	m_UpdateThread = new UpdateThread();
    	m_UpdateThread.start();
    }
    
    public class UpdateThread extends Thread 
    {
    	public  Handler m_UpdateEngineThreadHandler;
    	/**
    	 * Prepares a Looper so the thread can own a Handler, and enters Looper.loop only when
    	 * checkVersion returns false; otherwise run returns and the thread ends.
    	 */
    	public  void run()
    	{
	      Looper.prepare();
	
	      m_UpdateEngineThreadHandler = new Handler()
	      {
		            @Override
		            public void handleMessage(Message msg) 
		            {
		                // Every message is ignored, because the switch has only a default branch.
		                switch(msg.what) 
		                {
		                    default:
		                        break;
		                }
		            }
		       };
		       
		       if(!checkVersion())
		       {
		    	   Looper.loop();
		       }    
   	    }
    }

    /**
     * Handles broadcasts whose extras carry an int "flag": 0 means the download finished, with a
     * Uri under "urifile". 1 means the download failed, and 2 means it is in progress, with text
     * under "progress". Other flags do nothing, and a missing flag reads as 0.
     */
    private class UpdateProgressReciever extends BroadcastReceiver {

		/**
		 * Created on the first progress broadcast and reused for later ones; dismissed when the
		 * download finishes or fails.
		 */
		private ProgressDialog m_ProDialog;
	    @Override
	    public void onReceive(Context context, Intent intent) 
	    {
	    	
	    	String PositiveStr;
	    	String DownloadFinishTipStr;
	    	String SureStr;
	    	String FailedStr;
	    	String NetConRetryTipStr;
	    	String UpdatingTipStr;
	    	
	    	try 
	    	{
				PositiveStr = getString(R.id.positive_btn);
				DownloadFinishTipStr = getString(R.id.pingtaibi_info_ll);
				SureStr = getString(R.id.pingtaibi_info_tv);
				FailedStr = getString(R.id.pingtaibi_info_desc_tv);
				NetConRetryTipStr = getString(R.id.recharge_list);
				UpdatingTipStr = getString(R.id.scrollview);
	    	}
	    	catch (Exception e)
	    	{
				e.printStackTrace();
				PositiveStr = "下载完成";
				DownloadFinishTipStr = "新版本已下载完成，请安装。";
				SureStr = "确定";
				FailedStr = "下载失败";
				NetConRetryTipStr = "网络连接失败，请稍后重试。";
				UpdatingTipStr = "正在更新：";
				
	    	}
	    	
		    Bundle bundle = intent.getExtras();
		    switch (bundle.getInt("flag")) {
		    case 0:	//下载完成
				if (null != m_ProDialog) 
				{
					m_ProDialog.dismiss();
				}
		  
				// The Uri goes to the package installer through ACTION_VIEW with the APK MIME
				// type, once immediately and again on each button press.
				final Uri uri = (Uri) bundle.get("urifile");
			    final Intent intent1 = new Intent(Intent.ACTION_VIEW);
					
				intent1.setDataAndType(uri,
						"application/vnd.android.package-archive");
				startActivity(intent1);
				
				AlertDialog.Builder alert = new AlertDialog.Builder(UpdateEngineActivity.this);  
	            alert.setTitle(PositiveStr);  
	            alert.setMessage(DownloadFinishTipStr);  
	            alert.setPositiveButton(SureStr,
					new DialogInterface.OnClickListener() 
						{
						@Override
						public void onClick(DialogInterface dialog, int which) 
						{
							startActivity(intent1);
							// 标记对话框为未显示，使点击按钮后对话框不关闭
							try {
							    // mShowing is looked up on the dialog's superclass; if the field
							    // is absent or inaccessible, only the stack trace is printed.
							    Field vField = dialog.getClass().getSuperclass().getDeclaredField("mShowing");
							    vField.setAccessible(true);
							    vField.set(dialog, false);
							} catch (NoSuchFieldException e) {
							    e.printStackTrace();
							} catch (IllegalArgumentException e) {
							    e.printStackTrace();
							} catch (IllegalAccessException e) {
							    e.printStackTrace();
							}
						}
					});
	            alert.setCancelable(false);
				AlertDialog finishDialog = alert.create();
				finishDialog.show(); 
				
				break;
			case 1:	//下载失败
				if (null != m_ProDialog) {
					m_ProDialog.dismiss();
				}
			
                 
				AlertDialog.Builder alert1 = new AlertDialog.Builder(UpdateEngineActivity.this);  
	             alert1.setTitle(FailedStr);  
	             alert1.setMessage(NetConRetryTipStr);
	            // The only button ends the app, so after a failed download the user cannot
	            // continue without restarting.
	            alert1.setPositiveButton(SureStr,
					new DialogInterface.OnClickListener() 
					{
						@Override
						public void onClick(DialogInterface arg0, int arg1) 
						{
							BaseActivity.getApp().finish();
							System.exit(0);
						}
					});
							
				alert1.setCancelable(false);
				AlertDialog alert11 = alert1.create();
				alert11.show(); 

				break;
			case 2:	//正在下载
				String progress = bundle.getString("progress");
				
				if (null != m_ProDialog) 
				{
				  m_ProDialog.setMessage(UpdatingTipStr + progress);
				}
				else 
				{
				    // Shows an indeterminate progress dialog with an empty title and the progress
				    // text after the prefix.
				    m_ProDialog = ProgressDialog.show(UpdateEngineActivity.this, "", UpdatingTipStr + progress, true);
				}
					
				break;		
		    }
		}
		
    }
  
}
