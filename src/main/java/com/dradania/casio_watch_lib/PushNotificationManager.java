/*
 * Posts text notifications whose tap opens the activity class named in CasioLib's config. Each
 * notification gets a recycled id, so up to 100 can be shown side by side. Callers build the tap
 * Intent with createNotificationIntent, may tag it with addJumpPageData, then pass it to the
 * public notifyMessage. That method wraps the Intent in a PendingIntent and builds the
 * notification. Every method synchronizes on the class, which also guards the shared id counter.
 */
package com.dradania.casio_watch_lib;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.dradania.casiolib.application.CasioLib;

// push通知クラス
public class PushNotificationManager {
    // このアプリ特有のキーであるこの文字列をプッシュ通知Intentにextraとして追加
    public static final String INTENT_FROM_PUSH_NOTIFICATION_MANAGER
            = "IntentFromPushNotificationManager";
    public static final String INTENT_PUSH_NOTIFICATION_JUMP_PAGE_ID
            = "IntentPushNotificationJumpPageID";
    public static final String INTENT_PUSH_NOTIFICATION_JUMP_PAGE_OPTION
            = "IntentPushNotificationJumpPageOption";

    @SuppressWarnings("unused")
    private static final String TAG = "PushNotificationManager";

    /**
     * Next id to use, cycling through 200 to 299. A 101st notification reuses 200 and replaces the
     * first one if it is still shown.
     */
    private static int mPushNotificationId = 200;

    // notificationを表示（連続発行）
    // テキストのみ
    public static synchronized void notifyMessage(Context context,
                                                  String title,
                                                  String text,
                                                  Bitmap icon,
                                                  Intent notificationIntent) {
        // The public path always posts non-ongoing notifications, so each one is dismissed when
        // tapped.
        notifyMessage(context, title, text, mPushNotificationId, icon, false, notificationIntent);
        // The id advances only after it is used. Once 299 has been posted, the counter returns to
        // 200.
        if (mPushNotificationId < 299) {
            mPushNotificationId++;
        } else {
            mPushNotificationId = 200;
        }
    }

    // notificationを表示
    private static synchronized void notifyMessage(
            final Context context,
            final String title,
            final String text,
            final int notify_id,
            final Bitmap icon,
            final boolean is_ongoing,
            final Intent notificationIntent
    ) {
        final PendingIntent contentIntent;
        // Android 12 and later require an explicit mutability flag on a PendingIntent, so
        // FLAG_IMMUTABLE is added only there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // The notification id is used as the request code, so each notification still shown
            // keeps its own PendingIntent and extras.
            contentIntent = PendingIntent.getActivity(context,
                    notify_id,
                    notificationIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        } else {
            contentIntent = PendingIntent.getActivity(context,
                    notify_id,
                    notificationIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT);
        }

        // Read from CasioLib's shared config, which must be set up before any notification is
        // posted.
        final int small_icon_int = CasioLib.getInstance().getConfig().mNotificationSmallIconResId;
        final int notificationColorInt = CasioLib.getInstance().getConfig().mNotificationColor;

        // Posted on the channel id "message". BigTextStyle lets long text expand, and ongoing
        // notifications skip auto-cancel so they stay after a tap.
        final NotificationCompat.Builder bilder =
                new NotificationCompat.Builder(context, "message")
                        .setSmallIcon(small_icon_int)
                        .setContentTitle(title)
                        .setContentText(text)
                        .setTicker(text)
                        .setStyle(new NotificationCompat.BigTextStyle().setBigContentTitle(title).bigText(text))
                        .setContentIntent(contentIntent)
                        .setOngoing(is_ongoing)
                        .setAutoCancel(!is_ongoing);

        if (icon != null) {
            bilder.setLargeIcon(icon);
        }

        if (notify_id == 101) {
            bilder.setPriority(Notification.PRIORITY_HIGH);
        }

        // Posting with an id that is already shown replaces that notification.
        NotificationManagerCompat.from(context).notify(notify_id, bilder.build());
    }

    // Intentにキーと値を追加
    public static synchronized void addJumpPageData(Intent intent,
                                                    String str,
                                                    String option) {
        // A null intent or page id adds nothing, and the option is added only together with a page
        // id.
        if ((intent != null) && (str != null)) {
            intent.putExtra(INTENT_PUSH_NOTIFICATION_JUMP_PAGE_ID, str);
            if (option != null) {
                intent.putExtra(INTENT_PUSH_NOTIFICATION_JUMP_PAGE_OPTION, option);
            }
        }
    }


    public static synchronized Intent createNotificationIntent(Context con) {
        // Notification用のIntentに付加情報を追加
        final Context applicationContext = con.getApplicationContext();
        // Built on the application context and aimed at the config's mTopClass. The boolean extra
        // lets the opened activity tell that it was launched from a notification.
        final Intent intent =
                new Intent(applicationContext, CasioLib.getInstance().getConfig().mTopClass);
        // 通知から起動したときを類推できるためにキーと値を追加
        intent.putExtra(INTENT_FROM_PUSH_NOTIFICATION_MANAGER, true);
        return intent;
    }
}
