/*
 * Creates the app's three notification channels and builds the notifications posted on them. These
 * are a high-priority alert carrying a distance, the persistent notification for a foreground
 * service, and a scan progress notification with a cancel action. Each builder names its channel
 * by ID, so createChannels has to run first; a notification sent to a channel that was never
 * created is not shown. The scan channel ID is written as a literal in two places, so both must
 * change together.
 */
package help.miaomiao.www;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationCompat;

/**
 * 通知管理工具类
 *
 * <p>统一管理应用内的通知渠道和通知发送逻辑，
 * 包含三类渠道：预警、后台服务、批量扫描进度。
 */
public class NotificationHelper {

    /** 预警通道 ID，IMPORTANCE_HIGH 确保弹出 + 声音 */
    private static final String CHANNEL_ALERT = "channel_alert";

    /** 前台服务通道 ID，IMPORTANCE_LOW 避免打扰 */
    private static final String CHANNEL_SERVICE = "channel_service";

    /**
     * 创建所有通知渠道
     *
     * <p>重复调用是安全的（系统会跳过已存在的渠道）。
     */
    public static void createChannels(Context context) {
        // The same system service is fetched again in sendAlertNotification for posting.
        NotificationManager manager =
                context.getSystemService(NotificationManager.class);

        // 1. 预警通道 — 高优先级，确保用户不会错过
        NotificationChannel alertChannel = new NotificationChannel(
                CHANNEL_ALERT,
                context.getString(R.string.notification_channel_name),
                NotificationManager.IMPORTANCE_HIGH
        );
        alertChannel.setDescription(context.getString(R.string.notification_channel_desc));
        manager.createNotificationChannel(alertChannel);

        // 2. 前台服务通道 — 低优先级，仅显示持久通知
        NotificationChannel serviceChannel = new NotificationChannel(
                CHANNEL_SERVICE,
                "后台服务",
                NotificationManager.IMPORTANCE_LOW
        );
        // The service channel gets no description, unlike the other two.
        manager.createNotificationChannel(serviceChannel);

        // 3. 批量扫描进度通道 —— 低优先级避免打扰，可取消
        NotificationChannel scanChannel = new NotificationChannel(
                "channel_scan",
                "扫喵进度",
                NotificationManager.IMPORTANCE_LOW
        );
        scanChannel.setDescription("扫描相册中猫咪照片的进度通知");
        manager.createNotificationChannel(scanChannel);
    }

    /**
     * 发送预警通知
     *
     * @param context 上下文
     * @param id      通知唯一标识
     * @param distance 与记录的距离（米）
     */
    public static void sendAlertNotification(Context context, int id, int distance) {
        // Request code 0 and the same target activity are shared with getServiceNotification, so
        // with FLAG_UPDATE_CURRENT both resolve to one PendingIntent. FLAG_IMMUTABLE stops the
        // receiver from altering the intent.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0,
                new Intent(context, MainActivity.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // The distance in metres is put into the content string resource with String.format, using
        // the default locale.
        Notification notification = new NotificationCompat
                .Builder(context, CHANNEL_ALERT)
                .setSmallIcon(android.R.drawable.ic_dialog_alert)
                .setContentTitle(context.getString(R.string.notification_title))
                .setContentText(String.format(
                        context.getString(R.string.notification_content), distance))
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .build();

        NotificationManager manager =
                context.getSystemService(NotificationManager.class);
        // Posting again with the same id replaces the earlier alert instead of adding a second
        // one.
        manager.notify(id, notification);
    }

    /**
     * 构建前台服务所需的持久通知
     *
     * @param context 上下文
     */
    public static Notification getServiceNotification(Context context) {
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
                new Intent(context, MainActivity.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // The notification is built and returned without being posted; the caller decides how to
        // show it.
        return new NotificationCompat.Builder(context, CHANNEL_SERVICE)
                .setSmallIcon(android.R.drawable.ic_menu_mylocation)
                .setContentTitle(context.getString(R.string.notification_service_title))
                .setContentText(context.getString(R.string.notification_service_content))
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setContentIntent(contentIntent)
                .setOngoing(true)  // 不可划走，常驻通知栏
                .build();
    }

    /**
     * 构建批量扫描进度通知
     *
     * <p>扫描中显示进度条和取消按钮，完成后点击即可清除。
     */
    public static Notification getScanNotification(Context context, int current, int total, int found) {
        // 点击通知打开扫喵页面
        Intent openIntent = new Intent(context, ScanActivity.class);
        // CLEAR_TOP together with SINGLE_TOP brings an existing ScanActivity to the front instead
        // of stacking a new one.
        openIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, openIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // 取消按钮的 PendingIntent
        Intent stopIntent = new Intent(context, ScanService.class);
        stopIntent.setAction(ScanService.ACTION_STOP);
        // The cancel action sends ACTION_STOP to ScanService instead of opening a screen.
        PendingIntent stopPending = PendingIntent.getService(context, 0, stopIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        String contentText;
        boolean ongoing;
        // A scan counts as done once current reaches total, so a total of 0 is done at once. For
        // example, current 3, total 10 and found 1 give 正在扫喵 3/10 | 发现 1 只 with a progress bar at
        // 3 of 10.
        if (current >= total) {
            contentText = "扫喵完成，发现 " + found + " 只喵";
            ongoing = false;
        } else {
            contentText = "正在扫喵 " + current + "/" + total + " | 发现 " + found + " 只";
            ongoing = true;
        }

        // This channel ID must match the literal used in createChannels.
        NotificationCompat.Builder builder = new NotificationCompat
                .Builder(context, "channel_scan")
                .setSmallIcon(android.R.drawable.ic_menu_search)
                .setContentTitle("一键扫喵")
                .setContentText(contentText)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setContentIntent(contentIntent)
                .setOngoing(ongoing);

        // Only a running scan is ongoing, shows a determinate progress bar and offers the cancel
        // action. A finished scan can be swiped away and clears itself when tapped.
        if (ongoing) {
            builder.setProgress(total, current, false)
                    .addAction(android.R.drawable.ic_menu_close_clear_cancel, "取消", stopPending);
        } else {
            builder.setAutoCancel(true);
        }

        return builder.build();
    }
}
