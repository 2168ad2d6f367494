/*
 * Keeps one process-wide list of at most 30 notification records, newest first by OS post time,
 * built from the service's snapshots of active notifications. setCurrentOSNotifications() adds
 * records for new notifications and marks or clears removal times, based on whether each
 * notification is still in the OS list. updateNotifyWatchNotifications() stamps when a record was
 * sent to, or removed from, a watch. Records are removed only by the 30-entry trim or by
 * clearAllData(), so removed notifications stay in the list with a removal time.
 */
package com.dradania.casiolib.notification;

import android.app.Notification;
import android.service.notification.StatusBarNotification;

import com.dradania.casiolib.gts.TimeCorrectInfo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Pre-alpha notification data
 * Phone notification data
 */
public final class NotificationDataForPreAlpha {

    /**
     * The eager singleton is the only instance, because the constructor is private, so every
     * caller shares one list.
     */
    private static final NotificationDataForPreAlpha INSTANCE = new NotificationDataForPreAlpha();

    public static NotificationDataForPreAlpha getInstance() {
        return INSTANCE;
    }

    /**
     * 通知の最大保持数
     */
    private static final int MAX_COUNT = 30;

    /**
     * 通知情報のリスト
     */
    private final List<NotificationInfo> mNotificationInfoList = new ArrayList<>();

    private NotificationDataForPreAlpha() {
    }

    /**
     * Called from the service's onDestroy(), so no records are kept after the service stops.
     */
    public void clearAllData() {
        this.mNotificationInfoList.clear();
    }

    /**
     * Returns a new list, so callers cannot change this one's order or size. The NotificationInfo
     * objects in it are still the same shared objects.
     */
    public List<NotificationInfo> getNotificationInfoList() {
        return new ArrayList<>(this.mNotificationInfoList);
    }

    /**
     * OS 通知更新対応
     * @param pOSNotifications 現OS通知の一覧
     */
    public void setCurrentOSNotifications(final Collection<StatusBarNotification> pOSNotifications) {
        // One timestamp is read up front, so every record added or marked in this call gets the
        // same time.
        final long currentDateTimeMillis = TimeCorrectInfo.getDeviceCurrentTimeMillis();

        // 未登録の通知を追加する
        for (final StatusBarNotification statusBarNotification : pOSNotifications) {
            boolean hasSame = false;
            for (final NotificationInfo notificationInfo : this.mNotificationInfoList) {
                // Sameness is decided by NotificationManagerServer.isEqualsNotification, so a
                // changed notification that still counts as equal keeps its first record and
                // receive time.
                if (NotificationManagerServer.isEqualsNotification(NotificationInfo.getStatusBarNotification(notificationInfo), statusBarNotification)) {
                    // 登録済みの通知
                    hasSame = true;
                    break;
                }
            }
            if (hasSame) {
                continue;
            }

            // 受信時間をセットして登録する
            this.mNotificationInfoList.add(new NotificationInfo(statusBarNotification, currentDateTimeMillis));
        }

        // 既存のリストに対して、削除処理をする
        // OS の通知一覧にないものは、アプリとしては、削除が呼ばれた扱いとする
        for (final NotificationInfo notificationInfo : this.mNotificationInfoList) {
            // Each record is checked against the current OS list to see whether its notification
            // is still active.
            boolean exist = contains(pOSNotifications, NotificationInfo.getStatusBarNotification(notificationInfo));

            // Records missing from the OS list get a removal time once, since later calls see a
            // value of 0 or more and leave it alone. A record that shows up again is reset to -1.
            if (0 > notificationInfo.mAppReceiveRemoveTime && exist == false) {
                // 削除を受け取っておらず、OS の通知一覧にも無い通知は削除時刻を記録する
                // マイナス値の場合は、アプリ側で削除の情報を受け取っていないことを示す
                notificationInfo.mAppReceiveRemoveTime = currentDateTimeMillis;
            } else if (0 <= notificationInfo.mAppReceiveRemoveTime && exist) {
                // アプリ側で削除を受け取っているが、OS からも見えている通知だった場合の対応
                notificationInfo.mAppReceiveRemoveTime = -1;
            }
        }

        // リストのソート
        // OS の通知時間が新しいものを前へ時間順序ソートをする
        Collections.sort(this.mNotificationInfoList, new Comparator<NotificationInfo>() {
            @Override
            public int compare(final NotificationInfo pN1, final NotificationInfo pN2) {
                // Compares in reverse order, so later OS post times sort first. Example: times 500
                // and 200 give 200 - 500 = -300, so -1, and 500 stays ahead.
                final long dateDiff = pN2.mOSPostTime - pN1.mOSPostTime;

                int ret = 0;
                if (dateDiff != 0) {
                    ret = (dateDiff < 0) ? -1 : 1;
                }
                return ret;
            }
        });

        // MAX数制限をするため、過去分を消す
        while (MAX_COUNT < this.mNotificationInfoList.size()) {
            // Because the newest are first, trimming from the end drops the oldest. Example: 32
            // records lose the last two, leaving 30.
            this.mNotificationInfoList.remove(this.mNotificationInfoList.size() - 1);
        }
    }

    /**
     * 通知情報に時計への送信時刻を付与する
     *
     * @param pPosted 時計へ送信した通知のリスト
     * @param pRemoved 時計へ削除を送信した通知のリスト
     */
    public void updateNotifyWatchNotifications(final Collection<StatusBarNotification> pPosted, final Collection<StatusBarNotification> pRemoved) {
        // Both stamps in one call share this time. A record in both lists gets the same post and
        // removal time.
        final long currentTimeMillis = TimeCorrectInfo.getDeviceCurrentTimeMillis();

        for (final NotificationInfo notificationInfo : this.mNotificationInfoList) {
            if (contains(pPosted, NotificationInfo.getStatusBarNotification(notificationInfo))) {
                // 時計への送信済み通知
                notificationInfo.mNotifyWatchPostTime = currentTimeMillis;
            }

            if (contains(pRemoved, NotificationInfo.getStatusBarNotification(notificationInfo))) {
                // 時計への削除通知を送った通知
                notificationInfo.mNotifyWatchRemoveTime = currentTimeMillis;
            }
        }
    }

    /**
     * 現通知に同じ通知が含まれているかを返す
     *
     * @param pNotifications 現通知の一覧
     * @param pTarget        比較対象の通知
     * @return true:含まれる false:含まれない
     */
    private static boolean contains(final Collection<StatusBarNotification> pNotifications, final StatusBarNotification pTarget) {
        // Uses the same equality test as the merge, so stamps match records the same way new
        // notifications do.
        for (final StatusBarNotification sbn : pNotifications) {
            if (NotificationManagerServer.isEqualsNotification(sbn, pTarget)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 通知の登録時の情報と時計への送信タイミングの情報を保持する
     */
    public static class NotificationInfo {

        /**
         * Kept so later calls can compare this record with fresh snapshots. The other fields are
         * copied from it when the record is built.
         */
        private final StatusBarNotification mStatusBarNotification;
        public final String mPackageName;
        public final String mCategory;
        public final int mFlags;
        public final String mTitle;

        /**
         * Android OS が通知を受けた時間
         */
        public final long mOSPostTime;

        /**
         * アプリが登録の通知を受けた時間
         */
        public final long mAppReceivePostTime;
        /**
         * アプリが削除の通知を受けた時間。マイナスの値は、受け取っていないことを示す
         */
        public long mAppReceiveRemoveTime = -1;

        /**
         * 時計に通知として送信された時間。マイナスの値は、まだ送っていないことを示す
         */
        public long mNotifyWatchPostTime = -1;

        /**
         * 時計に通知の削除として送信された時間。マイナスの値は、まだ送っていないことを示す
         */
        public long mNotifyWatchRemoveTime = -1;

        /**
         * pPostTime is the app's receive time, not the OS post time, which comes from the
         * notification itself.
         */
        public NotificationInfo(final StatusBarNotification pStatusBarNotification, final long pPostTime) {
            this.mStatusBarNotification = pStatusBarNotification;
            this.mPackageName = pStatusBarNotification.getPackageName();
            final Notification notification = pStatusBarNotification.getNotification();
            this.mCategory = notification.category;
            this.mFlags = notification.flags;
            // The title comes from NotificationManagerServer.getNotificationTitle, the same helper
            // the watch code uses.
            this.mTitle = NotificationManagerServer.getNotificationTitle(pStatusBarNotification);
            this.mOSPostTime = pStatusBarNotification.getPostTime();
            this.mAppReceivePostTime = pPostTime;
        }

        /**
         * Static accessor, because the field is private and is needed by the outer class's
         * matching loops.
         */
        public static StatusBarNotification getStatusBarNotification(final NotificationInfo notificationinfo) {
            return notificationinfo.mStatusBarNotification;
        }
    }
}
