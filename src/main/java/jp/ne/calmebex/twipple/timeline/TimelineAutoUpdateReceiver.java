/*
 * Each broadcast this receiver gets starts three UpdateTimelineTask instances. They are built with
 * the values 1, 2 and 3, the auto-update flag set to true, and the received context and intent. On
 * API 11 and above the three tasks go to the shared AsyncTask thread pool so they can run in
 * parallel; on older versions plain execute() is used.
 */
package jp.ne.calmebex.twipple.timeline;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

public class TimelineAutoUpdateReceiver extends BroadcastReceiver {
	@SuppressLint("NewApi")
	@Override public void onReceive(Context context, Intent intent) {

		boolean isAutoUpdate = true;
		
		// executeOnExecutor only exists from API 11. The @SuppressLint("NewApi") above lets this
		// guarded call pass lint, while older devices take the else branch.
		if(Build.VERSION.SDK_INT >= 11){

			//android3.0(API Level 11)以上
			//AsyncTaskに複数の処理を平行して実行出来ないため原因なため。
			//AsyncTaskをThreadPoolExecutorで行う。
			
			Log.d("TwippleUtils","UpdateTimelineTask execute");
			new UpdateTimelineTask(context,intent, 1,isAutoUpdate).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			
			Log.d("TwippleUtils","UpdateTimelineTask execute");
			new UpdateTimelineTask(context,intent, 2,isAutoUpdate).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			
			Log.d("TwippleUtils","UpdateTimelineTask execute");
			new UpdateTimelineTask(context,intent, 3,isAutoUpdate).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
		else{
			//android3.0(API Level 11)未満
			//AsyncTaskはシリアル処理が実行される。
			
			Log.d("TwippleUtils","UpdateTimelineTask execute");
			new UpdateTimelineTask(context,intent, 1,isAutoUpdate).execute();
	
			Log.d("TwippleUtils","UpdateTimelineTask execute");
			new UpdateTimelineTask(context,intent, 2,isAutoUpdate).execute();
	
			Log.d("TwippleUtils","UpdateTimelineTask execute");
			new UpdateTimelineTask(context,intent, 3,isAutoUpdate).execute();			
		}

		
	}
}
