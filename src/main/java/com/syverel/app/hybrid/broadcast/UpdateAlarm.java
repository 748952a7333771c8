/*
 * Schedules and cancels wake-up alarms for the stored goods reminders. groupAlarm reads every row
 * through DBManager, keeps those whose start time is now or later, and buckets them by start time.
 * setAlarm registers one alarm per bucket, five minutes before that start time. deleteAlarm
 * rebuilds a matching intent for each bucket to find and cancel its alarm. The DBManager is
 * created on the first grouping and is shared until closeDb.
 */
package com.syverel.app.hybrid.broadcast;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.syverel.app.hybrid.db.AlarmGoods;
import com.syverel.app.hybrid.db.DBManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class UpdateAlarm {

    /**
     * Created lazily by groupAlarm, so closeDb must only run after setAlarm, deleteAlarm or
     * groupAlarm has been called.
     */
    DBManager dbManager;

    public HashMap<String, List<AlarmGoods>> groupAlarm(Context context){
        if (dbManager == null)
            dbManager = new DBManager(context);
        List<AlarmGoods> alarmGoods = dbManager.query();
        HashMap<String, List<AlarmGoods>> map = new HashMap<String, List<AlarmGoods>>();
        for (AlarmGoods alarmgoods:alarmGoods){
            Log.i("groupAlarm 1", alarmgoods.start_time);
            // start_time holds epoch seconds, so it is scaled to milliseconds before the
            // comparison, e.g. "1700000000" becomes 1700000000000. A null or non-numeric value
            // throws from parseLong.
            if (Long.parseLong(alarmgoods.start_time)*1000>= System.currentTimeMillis()){
                addToMap(map, alarmgoods.start_time, alarmgoods);
                Log.i("groupAlarm 2", alarmgoods.start_time);
            }
        }
        return map;
    }

    public void setAlarm(Context context){
        HashMap<String, List<AlarmGoods>> map = groupAlarm(context);
        Set<Map.Entry<String, List<AlarmGoods>>> set = map.entrySet();
        for (Map.Entry<String, List<AlarmGoods>> entry:set){
            String start_time = entry.getKey();
            List<AlarmGoods> list = entry.getValue();
            // The start time is added as a category so that each bucket gets its own
            // PendingIntent. Intent matching compares action, data, type, component and categories
            // but not extras, and the request code is always 1.
            Intent intent = new Intent("com.eb.vip800.alarmreceiver");
            intent.putExtra("acount",list.size());
            intent.setClass(context, AlarmReceiver.class);
            intent.setAction("UpdateAlarm");
            intent.setType("HH");
            intent.setData(Uri.parse("content://calendar/calendar_alerts"));
            intent.addCategory(start_time);
            // FLAG_CANCEL_CURRENT replaces any pending intent for the same start time, so the new
            // count extra takes effect.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 1, intent, PendingIntent.FLAG_CANCEL_CURRENT);
            AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            // Fires five minutes ahead: for start 1700000000, 1700000000000 − 300000 =
            // 1699999700000 ms. When that moment has already passed, AlarmManager delivers the
            // alarm right away.
            long time = Long.parseLong(start_time)*1000-5*60*1000;
            am.set(AlarmManager.RTC_WAKEUP, time, pendingIntent);
        }
    }

    public void deleteAlarm(Context context){
        HashMap<String, List<AlarmGoods>> map = groupAlarm(context);
        Set<Map.Entry<String, List<AlarmGoods>>> set = map.entrySet();
        for (Map.Entry<String, List<AlarmGoods>> entry:set){
            String start_time = entry.getKey();
            // Must match setAlarm on action, type, data, component and category for FLAG_NO_CREATE
            // to find the alarm; the count extra is left out because extras play no part in
            // matching. Only buckets with future start times are visited.
            Intent intent = new Intent(context, AlarmReceiver.class);
            intent.setAction("UpdateAlarm");
            intent.setType("HH");
            intent.setData(Uri.parse("content://calendar/calendar_alerts"));
            intent.addCategory(start_time);
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context,1,intent, PendingIntent.FLAG_NO_CREATE);
            AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
            // no pending intent exists when the alarm was never set
            if (pendingIntent != null) {
                am.cancel(pendingIntent);
            }
        }
    }

    /**
     * Creates the list the first time a key appears, then appends, so goods sharing a start time
     * end up in one list.
     */
    public void addToMap(HashMap<String, List<AlarmGoods>> map,String key,AlarmGoods value) {
        if (!map.containsKey(key)) {
            map.put(key, new ArrayList<AlarmGoods>());
        }
        map.get(key).add(value);
    }

    public void closeDb(){
        dbManager.closeDB();
    }

}
