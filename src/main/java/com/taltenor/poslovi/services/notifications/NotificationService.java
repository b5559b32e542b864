/*
 * Receives push messages from the messaging base class, reads a fixed set of fields from them, and
 * either switches the app's API base URL or posts a system notification. onCustomMessageReceived
 * reads the fields from one of three payload shapes, then dispatches on the type field. A "test"
 * message changes the base URL through ServiceGenerator. Any other message becomes a notification.
 * When its settings JSON parses to an object, tapping the notification opens the main activity
 * with a saved job search filter; otherwise it just opens the main activity. Both notification
 * overloads share notification id 0 and request code 0, so each new notification replaces the
 * previous one.
 */
package com.taltenor.poslovi.services.notifications;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;

import com.lorlerex.domain.NotificationSettings;
import com.google.gson.Gson;
import com.solvidor.module.MyMessagingService;
import com.taltenor.poslovi.TaltenorMainActivity;
import com.taltenor.poslovi.R;
import com.taltenor.poslovi.domain.SavedJobOfferFilter;
import com.taltenor.poslovi.fragment.job.JobsMode;
import com.taltenor.poslovi.services.filters.JobOffersFilter;
import com.taltenor.poslovi.services.retrofit.ServiceGenerator;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The two overridden hooks are where the base messaging service hands control to this class.
 */
public class NotificationService extends MyMessagingService {

  /**
   * Each field starts at a default: an empty string, or "Jobs App" for the title. A key that is
   * missing keeps its default.
   */
  @Override
  public void onCustomMessageReceived(Bundle data) {
    // A null or empty bundle produces no notification and no URL change.
    if (data != null && data.size() > 0) {
      String type = "";
      String status = "";
      String endPoint = "";
      String title = "Jobs App";
      String message = "";
      String notificationSettingsJson = "";
      String searchTitle = "";
      try {
        // First shape: a "message" entry that is a HashMap holding a "data" value, which is cast
        // to String and parsed as JSON with the same keys used below.
        if (data.containsKey("message") && data.get("message") != null && data.get("message") instanceof HashMap && ((HashMap) data.get("message")).containsKey("data")) {
          try {
            JSONObject jsonObject = new JSONObject((String)(((HashMap) data.get("message")).get("data")));
            if (jsonObject.has("type")) {
              type = jsonObject.getString("type");
            }
            if (jsonObject.has("status")) {
              status = jsonObject.getString("status");
            }
            if (jsonObject.has("endpoint")) {
              endPoint = jsonObject.getString("endpoint");
            }
            if (jsonObject.has("title")) {
              title = jsonObject.getString("title");
            }
            if (jsonObject.has("message")) {
              message = jsonObject.getString("message");
            }
            if (jsonObject.has("settings")) {
              notificationSettingsJson = jsonObject.getString("settings");
            }
            if (jsonObject.has("search_title")) {
              searchTitle = jsonObject.getString("search_title");
            }
          } catch (JSONException ex) {
            // If the JSON can't be parsed, the fields keep their defaults except title, which
            // becomes empty. Dispatch below still runs.
            title = "";
            ex.printStackTrace();
          }
        } else if (data.containsKey("data") && !"".equalsIgnoreCase(data.getString("data"))){
          try {
            JSONObject jsonObject = new JSONObject(data.getString("data"));
            if (jsonObject.has("type")) {
              type = jsonObject.getString("type");
            }
            if (jsonObject.has("status")) {
              status = jsonObject.getString("status");
            }
            if (jsonObject.has("endpoint")) {
              endPoint = jsonObject.getString("endpoint");
            }
            if (jsonObject.has("title")) {
              title = jsonObject.getString("title");
            }
            if (jsonObject.has("message")) {
              message = jsonObject.getString("message");
            }
            if (jsonObject.has("settings")) {
              notificationSettingsJson = jsonObject.getString("settings");
            }
            if (jsonObject.has("search_title")) {
              searchTitle = jsonObject.getString("search_title");
            }
          } catch (JSONException ex) {
            title = "";
            ex.printStackTrace();
          }
        } else {
          // Third shape: the fields sit directly in the bundle under the same key names.
          if (data.containsKey("type")) {
            type = data.getString("type");
          }
          if (data.containsKey("status")) {
            status = data.getString("status");
          }
          if (data.containsKey("endpoint")) {
            endPoint = data.getString("endpoint");
          }
          if (data.containsKey("title")) {
            title = data.getString("title");
          }
          if (data.containsKey("message")) {
            message = data.getString("message");
          }
          if (data.containsKey("settings")) {
            notificationSettingsJson = data.getString("settings");
          }
          if (data.containsKey("search_title")) {
            searchTitle = data.getString("search_title");
          }
        }
      } catch (Exception ignored) {
        // Any other failure while reading, such as a cast error in the first shape, also empties
        // the title. Fields already read are kept.
        title = "";
      }

      // Dispatch: type "test" in any letter case toggles test mode, and every other type,
      // including an empty one, falls through to a notification.
      if ("test".equalsIgnoreCase(type)) {
        if ("true".equalsIgnoreCase(status)) {
          // With status "true", the endpoint's host must pass isOwnHost before the base URL is
          // replaced and a confirmation is shown. Otherwise nothing happens. For an empty
          // endpoint, Uri.parse gives a null host, which is passed on as is.
          if (ServiceGenerator.getInstance().isOwnHost(Uri.parse(endPoint).getHost(), this)) {
            ServiceGenerator.getInstance().setBaseUrl(endPoint, this);
            sendNotification("Obavestenje", "Uspesno ste ukljucili test mod!");
          }
        }
        else {
          // Any status other than "true", including an empty one, restores the fixed base URL and
          // shows a confirmation.
          ServiceGenerator.getInstance().setBaseUrl("https://api.example/WS/", this);
          sendNotification("Obavestenje", "Uspesno ste iskljucili test mod!");
        }

      } else {
        // Gson returns null for an empty settings string, so messages without settings take the
        // plain notification path.
        NotificationSettings notificationSettings = new Gson().fromJson(notificationSettingsJson, NotificationSettings.class);
        if (notificationSettings != null) {
          sendNotification(title, message, notificationSettings, searchTitle, this);
        } else {
          sendNotification(title, message);
        }
      }
    }
  }

  /**
   * Builds a notification whose tap opens the main activity with no extras.
   * FLAG_ACTIVITY_CLEAR_TOP brings an existing instance to the top instead of stacking another
   * one.
   */
  private void sendNotification(String title, String messageBody) {
    Intent intent = new Intent(this, TaltenorMainActivity.class);
    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces its extras, so
    // this overload can clear a filter left by the other one.
    PendingIntent pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    Uri notificationSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
    NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    String channelId = getString(R.string.default_notification_channel_id);
    // From Android O, notifications need a channel. Creating it with an existing id on every call
    // does not add a second channel.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      NotificationChannel channel = new NotificationChannel(channelId, getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT);
      channel.setLightColor(Color.GREEN);
      channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
      notificationManager.createNotificationChannel(channel);
      // Id 0 is shared with the other overload, so posting replaces whatever notification this
      // service showed before.
      notificationManager.notify(0, new Notification.Builder(this, channelId)
              .setSmallIcon(R.drawable.ic_stat_name)
              .setContentTitle(title)
              .setStyle(new Notification.BigTextStyle().bigText(messageBody))
              .setContentText(messageBody)
              .setAutoCancel(true)
              .setSound(notificationSound)
              .setContentIntent(pendingIntent)
              .build());
    } else {
      // Below O, the compat builder is used without a channel id and without the big-text style,
      // so only the collapsed text is shown.
      if (notificationManager != null) {
        notificationManager.notify(0, new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.ic_stat_name)
                .setContentTitle(title)
                .setContentText(messageBody).setAutoCancel(true)
                .setSound(notificationSound)
                .setContentIntent(pendingIntent)
                .build());
      }
    }
  }

  /**
   * Same notification as the plain overload, but the tap reopens a job search built from the
   * received settings.
   */
  void sendNotification(String title, String messageBody, NotificationSettings notificationSettings, String searchTitle, Context context) {
    Intent intent = new Intent(context, TaltenorMainActivity.class);
    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

    // Categories, cities and companies come straight from the settings. The publish-date filter is
    // derived by NotificationHelper from the settings' notifications value. The mode tells the
    // jobs screen to load by search filter.
    final JobOffersFilter jobOfferFilter = new JobOffersFilter(1, 30, notificationSettings.getCategories(), notificationSettings.getCities(), notificationSettings.getCompanies(), null, JobsMode.LOAD_JOBS_BY_SEARCH_FILTER, NotificationHelper.createPublishDateFilter(notificationSettings.getNotifications()));
    // The filter travels under the "filter" extra, named with the received search title. An empty
    // search title gives a filter with an empty name.
    intent.putExtra("filter", new SavedJobOfferFilter(-1, searchTitle, jobOfferFilter));

    // Request code 0 and FLAG_UPDATE_CURRENT mean the newest filter overwrites any earlier one
    // held by the pending intent.
    PendingIntent pendingIntent = PendingIntent.getActivity(context, 0 /* Request code */, intent, PendingIntent.FLAG_UPDATE_CURRENT);

    Uri notificationSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

    // Uses the passed context rather than this. The only call shown passes the service itself.
    NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    String channelId = context.getString(R.string.default_notification_channel_id);

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      NotificationChannel channel = new NotificationChannel(channelId, context.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT);
      channel.setLightColor(Color.GREEN);
      channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
      notificationManager.createNotificationChannel(channel);
      notificationManager.notify(0, new Notification.Builder(context, channelId)
              .setSmallIcon(R.drawable.ic_stat_name)
              .setContentTitle(title)
              .setStyle(new Notification.BigTextStyle().bigText(messageBody))
              .setContentText(messageBody)
              .setAutoCancel(true)
              .setSound(notificationSound)
              .setContentIntent(pendingIntent)
              .build());
    } else {
      if (notificationManager != null) {
        notificationManager.notify(0, new NotificationCompat.Builder(context)
                .setSmallIcon(R.drawable.ic_stat_name)
                .setContentTitle(title)
                .setContentText(messageBody).setAutoCancel(true)
                .setSound(notificationSound)
                .setContentIntent(pendingIntent)
                .build());
      }
    }
  }

  /**
   * The base class handles the token first, then NotificationHelper sends it to the app's own
   * server.
   */
  @Override
  protected void sendRegistrationToServerPrepare(String token, Context context) {
    super.sendRegistrationToServerPrepare(token, context);
    NotificationHelper.sendRegistrationToServer(token, context);
  }
}
