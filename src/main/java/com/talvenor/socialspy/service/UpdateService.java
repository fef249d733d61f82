/*
 * Refreshes all feed sources on the IntentService worker thread when started with the START_UPDATE
 * action. It reports the start and the end through broadcasts, records when the last refresh
 * finished, and posts notifications for newly found items. onHandleIntent drives the work and
 * passes the resulting item list to showNotification. That method builds either one notification
 * for a single item, or a group summary plus up to eight child notifications. Preferences read
 * through Program.prefs control sound, vibration, whether a tap opens the item's link, and whether
 * notifications appear at all.
 */
package com.talvenor.socialspy.service;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.util.Log;

import com.talvenor.socialspy.R;
import com.talvenor.socialspy.FeedRefresher;
import com.talvenor.socialspy.RefreshResult;
import com.talvenor.socialspy.model.FeedItem;
import com.talvenor.socialspy.util.HtmlUtils;
import com.talvenor.socialspy.util.NewsUtils;
import com.talvenor.socialspy.ui.MainActivity;
import com.talvenor.socialspy.ui.NewsViewActivity;
import com.talvenor.socialspy.ui.Program;

import java.util.ArrayList;
import java.util.List;

public class UpdateService extends IntentService
{
    public UpdateService()
    {
        // IntentService uses the name only to label its worker thread, and here it is null.
        super(null);
    }

    public UpdateService(String name)
    {
        super(name);
    }

    /**
     * Precondition: items must hold at least one element, because the first item is read
     * unconditionally for the large icon and the single-item text.
     */
    private void showNotification(List<FeedItem> items)
    {
        final NotificationManagerCompat mng = NotificationManagerCompat
                .from(UpdateService.this);
        // Cancels this app's earlier notifications, including old children, so a new batch never
        // mixes with a previous one.
        mng.cancelAll();

        NotificationCompat.Builder b = new NotificationCompat.Builder(UpdateService.this);
        b.setTicker("SocialSpy");
        b.setAutoCancel(true);
        b.setSmallIcon(R.drawable.ic_notif);

        int defaults = NotificationCompat.DEFAULT_LIGHTS;

        // A stored custom sound URI is used directly; without one, the system default sound flag
        // is added instead.
        String notifSound = Program.prefs.getString("notifSound", null);
        if (notifSound != null)
            b.setSound(Uri.parse(notifSound));
        else
            defaults |= NotificationCompat.DEFAULT_SOUND;

        if (Program.prefs.getBoolean("vibrate", true))
            defaults |= NotificationCompat.DEFAULT_VIBRATE;

        b.setDefaults(defaults);

        boolean openLink = Program.prefs.getBoolean("notifOpenLink", false);

        if (items.get(0).pictureUrl != null)
        {
            // The large icon comes from the first item's picture. loadAvatar loads synchronously,
            // which is acceptable here because this runs on the service's worker thread.
            Bitmap avatar = HtmlUtils.loadAvatar(this, items.get(0).pictureUrl);
            if (avatar != null)
                b.setLargeIcon(avatar);
        }

        Intent intent = null;

        if (items.size() > 1)
        {
            b.setGroup("socialspy").setGroupSummary(true);

            List<String> authors = new ArrayList<String>();

            // sortOrder counts every item starting at 1. It serves as both the child's sort key
            // and its notification id offset.
            int sortOrder = 0;

            for (FeedItem item : items)
            {
                // Authors are collected in first-seen order without duplicates, across all items
                // and not just the first eight.
                if (!authors.contains(item.authorName))
                    authors.add(item.authorName);

                sortOrder++;

                // Only the first eight items get their own notification
                if (sortOrder < 9)
                {
                    NotificationCompat.Builder cb = new NotificationCompat.Builder(UpdateService.this)
                            .setContentTitle(item.authorName)
                            .setContentText(item.title)
                            .setSmallIcon(R.drawable.ic_notif)
                            .setGroup("socialspy")
                            .setSortKey(Integer.toString(sortOrder));

                    Intent cintent = null;
                    if (openLink)
                        cintent = NewsUtils.createOpenLinkIntent(item);
                    else
                    {
                        cintent = new Intent(this, NewsViewActivity.class);
                        cintent.putExtra("newsId", item.rowId);
                    }

                    // Each child uses 57895 + sortOrder as both request code and id, so 57896 to
                    // 57903. This keeps children apart from each other and from the summary at
                    // 57895. Distinct request codes also stop FLAG_UPDATE_CURRENT from overwriting
                    // one child's intent with another's.
                    PendingIntent cpintent = PendingIntent.getActivity(this, 57895 + sortOrder, cintent,
                            PendingIntent.FLAG_UPDATE_CURRENT);

                    cb.setContentIntent(cpintent);

                    mng.notify(57895 + sortOrder, cb.build());
                }
            }

            b.setContentTitle(Integer.toString(items.size()) + " " + getString(R.string.news_items_found));
            // authors is non-empty here because items holds more than one element.
            b.setContentText(authors.get(0));

            StringBuilder authorsStr = new StringBuilder();
            for (String author : authors)
            {
                if (authorsStr.length() > 0)
                    authorsStr.append(", ");
                authorsStr.append(author);
            }

            b.setStyle(new NotificationCompat.BigTextStyle().bigText(authorsStr.toString()));

            intent = new Intent(this, MainActivity.class);
        }
        else
        {
            b.setContentTitle(getString(R.string.news_item_found));

            FeedItem item = items.get(0);
            String msgText = item.authorName;

            // createOpenLinkIntent gives null for an item without a link.
            if (openLink)
                intent = NewsUtils.createOpenLinkIntent(item);
            else
            {
                intent = new Intent(this, NewsViewActivity.class);
                intent.putExtra("newsId", item.rowId);
            }

            b.setContentText(msgText);
            b.setStyle(new NotificationCompat.BigTextStyle().bigText(msgText));
        }

        // The summary or the single notification uses request code 57895, the same id it is posted
        // under.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 57895, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        b.setContentIntent(pendingIntent);

        mng.notify(57895, b.build());
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null && "com.talvenor.socialspy.action.START_UPDATE".equals(intent.getAction()))
        {
            intent.getIntExtra("sourceId", 0);

            try
            {
                // Listeners get UPDATE_STARTED before refreshing. UPDATE_FINISHED then comes from
                // the success path or, if an exception is thrown, from the catch block.
                sendBroadcast(new Intent("com.talvenor.socialspy.event.UPDATE_STARTED"));
                RefreshResult result = new FeedRefresher().refreshAll();

                Intent btIntent = new Intent("com.talvenor.socialspy.event.UPDATE_FINISHED");
                // itemCount is the number of new items, and errors is added only when some
                // accounts failed.
                btIntent.putExtra("itemCount", result.items.size());
                if (result.failedAccounts.size() > 0)
                    btIntent.putExtra("errors", result.failedAccounts.toArray());

                sendBroadcast(btIntent);

                // lastUpdate is stored as epoch milliseconds in string form, and only after
                // refreshAll and the broadcast completed without throwing.
                Program.postStore.setSetting("lastUpdate", Long.toString(System.currentTimeMillis()));

                // Notifications appear only when something new was found, which also meets
                // showNotification's non-empty precondition.
                if (result.items.size() > 0 && Program.prefs.getBoolean("enableNotif", true))
                    showNotification(result.items);
            }
            catch (Exception e)
            {
                Log.e("SocialSpy", "Error in UpdateService", e);

                Intent btIntent = new Intent("com.talvenor.socialspy.event.UPDATE_FINISHED");
                // On failure the broadcast carries the exception message under "error" and has no
                // itemCount.
                btIntent.putExtra("error", e.getMessage());
                sendBroadcast(btIntent);
            }
        }
    }
}
