/*
 * Each updateSchedules call checks isShowNow again. When it is true, a one-shot RTC alarm is set
 * for a day ahead. When it is false, that alarm is cancelled. The receiver checks once more when
 * the alarm fires.
 */
package com.torvirex.Camly.service.managers.scheduler;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.torvirex.Camly.service.managers.UpgradeBannerManager;
import com.torvirex.Camly.ui.edit.view.upgrade.NewUpgradeBannerActivity;

/**
 * Plans the reminder that opens the upgrade banner (as from a push) a day later while the offer
 * stands; once it is bought or gone, the reminder is cancelled.
 */
public class ScheduleManager {

    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms.
     */
    private static final long REMIND_AFTER_MS = 24L * 60 * 60 * 1000;

    private final Context context;

    public ScheduleManager(Context context) {
        this.context = context;
    }

    public void updateSchedules() {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // The same request code and intent are used every time, so this matches any earlier
        // PendingIntent. set then replaces a pending alarm instead of adding a second one, and
        // cancel finds it.
        PendingIntent reminder = PendingIntent.getBroadcast(context, 0, new Intent(context, UpgradeReminderReceiver.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        if (UpgradeBannerManager.isShowNow(context)) {
            // RTC does not wake a sleeping device, so the alarm is delivered when the device next
            // wakes.
            alarmManager.set(AlarmManager.RTC, System.currentTimeMillis() + REMIND_AFTER_MS, reminder);
        } else {
            alarmManager.cancel(reminder);
        }
    }

    public static class UpgradeReminderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Checked again at delivery, since the offer may have been bought or withdrawn in the
            // meantime.
            if (UpgradeBannerManager.isShowNow(context)) {
                NewUpgradeBannerActivity.showFromPush(context);
            }
        }
    }
}
