/*
 * Turns the traffic monitor's daily usage callback into a notification. The byte total is
 * formatted as a readable size and used both as the title and in a custom layout. Up to three app
 * icons are drawn into bitmaps for that layout. Each call posts under the same id, so a later call
 * replaces the earlier notification instead of adding another one.
 */
package com.melnovio.netmaster.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.format.Formatter;
import android.view.View;
import android.widget.RemoteViews;

import com.melnovio.netmaster.R;
import com.melnovio.netmaster.app.traffic.UsageListener;

/**
 * Shows today's mobile data total, with the icons of up to three apps, in a notification.
 */
public class UsageNotifier implements UsageListener {
    static final String CHANNEL_ID = "usage";
    static final int NOTIFICATION_ID = 1;
    /**
     * The layout's icon slots, filled in order from the icons array; their count caps how many
     * icons are shown.
     */
    private static final int[] ICON_VIEWS = {R.id.usage_icon1, R.id.usage_icon2, R.id.usage_icon3};
    /**
     * Pixel size of each icon bitmap; RemoteViews takes a bitmap here, not a Drawable.
     */
    private static final int ICON_SIZE = 48;

    private final Context context;

    public UsageNotifier(Context context) {
        // Keeps the application context, so a long-lived listener does not hold on to an activity.
        this.context = context.getApplicationContext();
    }

    @Override
    public void onUsageNotify(long totalBytes, Drawable[] icons) {
        String text = context.getString(R.string.usage_today, Formatter.formatFileSize(context, totalBytes));
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.notification_usage);
        views.setTextViewText(R.id.usage_text, text);
        for (int i = 0; i < ICON_VIEWS.length; i++) {
            // A slot past the end of the array, or with a null icon, is hidden; with an empty
            // array all three slots are gone and only the text shows.
            if (i < icons.length && icons[i] != null) {
                views.setImageViewBitmap(ICON_VIEWS[i], toBitmap(icons[i]));
            } else {
                views.setViewVisibility(ICON_VIEWS[i], View.GONE);
            }
        }

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder builder;
        // Android O and later need a channel; creating it again with the same id on every call
        // does not add a second channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    context.getString(R.string.usage_channel), NotificationManager.IMPORTANCE_DEFAULT));
            builder = new Notification.Builder(context, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(context);
        }
        builder.setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setContentTitle(text)
                .setContent(views);
        manager.notify(NOTIFICATION_ID, builder.build());
    }

    private static Bitmap toBitmap(Drawable icon) {
        // setBounds must come before draw: a Drawable draws inside its bounds, which start empty,
        // so without this step the bitmap stays blank.
        Bitmap bitmap = Bitmap.createBitmap(ICON_SIZE, ICON_SIZE, Bitmap.Config.ARGB_8888);
        icon.setBounds(0, 0, ICON_SIZE, ICON_SIZE);
        icon.draw(new Canvas(bitmap));
        return bitmap;
    }
}
