/*
 * Handles taps on alarm notification actions and acts on two of them. A plain click clears every
 * notification the app shows. The live action forwards the attached PushAlarmInfo to
 * InformationActivity, removes only that alarm's notification and then collapses the notification
 * shade through collapseStatusBar.
 */
package com.cydedex.ui.service.meshareservice;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.cydedex.AppConfig;
import com.cydedex.data.PushAlarmInfo;
import com.cydedex.support.util.Logger;
import com.cydedex.ui.activity.InformationActivity;

import java.lang.reflect.Method;

public class AlarmActionReceiver extends BroadcastReceiver {
	
	private final String tag = "ButtonRecvier";
	@Override
	public void onReceive(Context context, Intent intent) {
		if(intent.getAction().equals(AppConfig.notificationClickAction)){
			int dev_id = intent.getIntExtra("alarm_id", 0);

			Logger.debugTagged("dev", "-----notification---alert---id:"+dev_id);
			
			NotificationManager mgr = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
			// The alarm id is only logged here; cancelAll removes all of this app's notifications,
			// not just the tapped one.
			mgr.cancelAll();
		}
		else if(intent.getAction().equals(AppConfig.notificationLiveAction)){
			int cameraId = intent.getIntExtra("alarm_id", 0);
			PushAlarmInfo stayInfo = (PushAlarmInfo) intent.getSerializableExtra("alarm_info");
			
			Logger.debugTagged(tag, "-----ButtonRecvier---live---id:"+cameraId);
			Logger.debugTagged(tag, "-----ButtonRecvier---live---dev_info:"+stayInfo.toString());
			
			// The alarm type is overwritten before the info is forwarded, so InformationActivity
			// receives the altered value rather than the pushed one.
			stayInfo.alarm_type = 33;
			Intent intent2 = new Intent(context,InformationActivity.class);
			intent2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent2.putExtra("alarm_info", stayInfo);
			intent2.addCategory(Intent.CATEGORY_LAUNCHER);
			// setFlags replaces the flags added above instead of adding to them, so NEW_TASK must
			// be repeated here, because a receiver context has no task to start an activity in.
			intent2.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | 
					Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			context.startActivity(intent2);
			
			NotificationManager mgr = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
			// The tag and id must match the ones used when the notification was posted; an alarm
			// id of 7 cancels tag "7_push" with id 7.
			mgr.cancel(cameraId+ "_push", cameraId);
			
			collapseStatusBar(context);
		
		}
	}
	/**
	 * 关闭通知栏
	 */
	public static void  collapseStatusBar( Context context ){

		try{
			// The status bar service is reached by reflection: API 16 and below expose collapse
			// and later versions collapsePanels. Any failure is printed and ignored.
			Object statusBarManager = context.getSystemService("statusbar");
			Method collapse;
			if( ( Build.VERSION.SDK_INT ) <= 16 ){
				collapse = statusBarManager.getClass().getMethod("collapse");
			}else{
				collapse = statusBarManager.getClass().getMethod("collapsePanels");
			}
			collapse.invoke(statusBarManager);

		}catch (Exception localException){

			localException.printStackTrace();
		}
	}

}
