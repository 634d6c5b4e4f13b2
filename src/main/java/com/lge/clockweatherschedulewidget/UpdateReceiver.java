/*
 * Listens for four exact broadcast actions and ignores every other action. On a match it makes
 * sure UpdateService is running, then calls DailyBriefingProvider.updateAppWidget with the update
 * flag set to true. The service is started only when UpdateService.isServiceAlive finds no stored
 * context, so repeated broadcasts do not restart a live service.
 */
package com.lge.clockweatherschedulewidget;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/***********************************************************************************************
 * ClockWeatherScheduleWidget <UpdateReceiver>
 * File Name   : UpdateReceiver.java
 * Description : refreshes the widget content on update broadcasts
 **********************************************************************************************/
public class UpdateReceiver extends BroadcastReceiver {
    /**
     * Set to true on every matching broadcast and never set back to false here, so each refresh
     * from this receiver passes true.
     */
    public boolean updateStatus;
    @Override
    public void onReceive(Context context, Intent intent) {

       Log.d("UpdateReceiver", "onReceive() ----------------");
       String action = intent.getAction();
       Log.d("UpdateReceiver", "    action = " + action);

       Log.d("UpdateReceiver", "onReceive() >>>>>>>>>>>>>>>>>>>>>>>>>>>>>" + context);
       Log.d("UpdateReceiver", "onReceive() >>>>>>>>>>>>>>>>>>>>>>>>>>>>>" + intent);

        // Matching is exact and case-sensitive, and an action outside these four leaves the method
        // without any work.
        if(action.equals("com.lge.android.news.action.NEWS_UPDATED") ||
           action.equals("com.lge.clockweatherschedulewidget.action.DAILYBRIEFING_REFRESH_START") ||
           action.equals("com.lge.clockweatherschedulewidget.action.DAILYBRIEFING_REFRESH_END") ||
           action.equals("com.lge.email.EAS_ACTION") ) {

           Log.d("UpdateReceiver", "    ##################################################");
           Log.d("UpdateReceiver", "    # REFRESH APP WIDGET                             #");
           Log.d("UpdateReceiver", "    ##################################################");
           /*weatherService Start */
               Log.d("UpdateReceiver", "onReceive() weatherService Start >>>>>>>>>>>>> " + context);
               // startService is asynchronous, so the service's own onCreate and runUpdate happen
               // after this call returns, not before the provider refresh below.
               checkUpdateService(context);
               Log.d("UpdateReceiver", "onReceive() weatherService End >>>>>>>>>>>>> " + context);
           /*weatherService End*/

           /*NewsService Start */
           Log.d("UpdateReceiver", "onReceive() NewsService Start >>>>>>>>>>>>> ");

           Intent newsIntent = new Intent();
           newsIntent.setComponent(new ComponentName("com.lge.android.newswidget", "com.lge.android.newswidget.NewsService"));

           Log.d("UpdateReceiver", "onReceive() NewsService End >>>>>>>>>>>>> ");
           /*NewsService End*/

           /*ScheduleService Start */
           Intent scheduleIntent = new Intent();
           scheduleIntent.setComponent(new ComponentName("com.lge.android.calendar.widget", "com.lge.android.calendar.widget.service.UpdateService"));
           Log.d("UpdateReceiver", "onReceive() ScheduleService End >>>>>>>>>>>>> ");
           /*ScheduleService End*/

           Log.d("UpdateReceiver", "onReceive() >>> updateStatus1111111 " + updateStatus);
           updateStatus = true;
           // Passes null for the two middle arguments and true for the last, while
           // UpdateService.runUpdate passes its _isUpdateRunning flag in that last position.
           DailyBriefingProvider.updateAppWidget(context, null, null, updateStatus);
           Log.d("UpdateReceiver", "onReceive() >>> updateStatus2222222 " + updateStatus);
       }
    }

    /**
     * Liveness comes from UpdateService's static context, which its onCreate sets and its
     * onDestroy clears.
     */
    private static final void checkUpdateService(Context context){

        if (!UpdateService.isServiceAlive())
        {
            context.startService(new Intent(context, UpdateService.class));
        }
    }
}
