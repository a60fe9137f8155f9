// Stand-in for Umeng push (com.umeng.message) in this project: turns a received message into a notification and posts it.
package com.umeng.message;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import com.umeng.message.entity.UMessage;

import java.io.InputStream;
import java.net.URL;

public class UmengMessageHandler {

    public void handleMessage(Context context, UMessage msg) {
        Notification notification = getNotification(context, msg);
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.notify(msg.msg_id != null ? msg.msg_id.hashCode() : 0, notification);
    }

    @SuppressWarnings("deprecation")
    public Notification getNotification(Context context, UMessage msg) {
        return new Notification.Builder(context).setContentTitle(msg.title).setContentText(msg.text)
                .setTicker(msg.ticker).setSmallIcon(context.getApplicationInfo().icon).build();
    }

    /** The drawable named by the message's icon field, or -1 when there is none. */
    public int getSmallIconId(Context context, UMessage msg) {
        int id = drawable(context, msg.icon);
        return id != 0 ? id : -1;
    }

    /** The drawable named by the message's largeIcon field, or null. */
    public Bitmap getLargeIcon(Context context, UMessage msg) {
        int id = drawable(context, msg.largeIcon);
        return id != 0 ? BitmapFactory.decodeResource(context.getResources(), id) : null;
    }

    private static int drawable(Context context, String name) {
        if (TextUtils.isEmpty(name)) return 0;
        return context.getResources().getIdentifier(name, "drawable", context.getPackageName());
    }

    /** Downloads the message's expand_image, or null when it cannot be read. */
    public Bitmap getExpandImage(Context context, UMessage msg) {
        if (TextUtils.isEmpty(msg.expand_image)) return null;
        try (InputStream in = new URL(msg.expand_image).openStream()) {
            return BitmapFactory.decodeStream(in);
        } catch (Exception e) { return null; }
    }
}
