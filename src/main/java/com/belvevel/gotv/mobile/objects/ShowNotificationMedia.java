/*
 * Downloads the image at strImageUrl on a background thread, then on the main thread posts a
 * silent, low-importance notification that shows it as the large icon. doInBackground returns the
 * decoded Bitmap, or null on failure, and AsyncTask hands it to onPostExecute. onPostExecute
 * builds the notification whether or not the image arrived. Tapping the notification opens
 * CastInfoActivity through a synthetic back stack, with the image URL, description and info as
 * extras. All inputs come from the constructor fields; the arguments given to execute() are not
 * read.
 */
package com.belvevel.gotv.mobile.objects;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.belvevel.gotv.mobile.activities.CastInfoActivity;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class ShowNotificationMedia extends AsyncTask<String, Void, Bitmap> {

    Context appContext;
    int intNotifyId;
    boolean boolAutoCancel;
    String strTicker;
    int intSmallIcon;
    String strImageUrl;
    String strTitle;
    String strDescription;
    String strInfo;
    Class oLandingActivity;

    /**
     * Only stores the values. Nothing runs until execute() is called, and, as with any AsyncTask,
     * an instance can be executed only once.
     */
    public ShowNotificationMedia(Context appContext, int intNotifyId, boolean boolAutoCancel, String strTicker,
                            int intSmallIcon, String strImageUrl, String strTitle, String strDescription,
                            String strInfo, Class oLandingActivity){

        this.appContext = appContext;
        this.intNotifyId = intNotifyId;
        this.boolAutoCancel = boolAutoCancel;
        this.strTicker = strTicker;
        this.intSmallIcon = intSmallIcon;
        this.strImageUrl = strImageUrl;
        this.strTitle = strTitle;
        this.strDescription = strDescription;
        this.strInfo = strInfo;
        this.oLandingActivity = oLandingActivity;


    }

    @Override
    protected Bitmap doInBackground(String... params) {

        URL url;

        HttpURLConnection connection;


        try
        {

            url = new URL(strImageUrl);

            connection = (HttpURLConnection) url.openConnection();

            connection.setDoInput(true);

            connection.connect();

            InputStream input = connection.getInputStream();

            Bitmap bmImage = BitmapFactory.decodeStream(input);

            return bmImage;

        }
        catch (MalformedURLException ex)
        {
            ex.printStackTrace();
            return null;
        }


        catch (IOException ex)
        {

            ex.printStackTrace();
            return null;

        }

    }

    @Override
    protected void onPostExecute(Bitmap bmImage) {

        super.onPostExecute(bmImage);

        try {

            // The extras use different names than the fields: Title receives strDescription and
            // Subtitle receives strInfo, while strTitle is only the notification's own title.
            Intent resultIntent = new Intent(appContext, CastInfoActivity.class);

            resultIntent.putExtra("ImageUrl", strImageUrl);
            resultIntent.putExtra("Title", strDescription);
            resultIntent.putExtra("Subtitle", strInfo);

            PendingIntent resultPendingIntent = PendingIntent.getActivity(appContext, 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);


            NotificationManager notificationManager = (NotificationManager) appContext.getSystemService(Context.NOTIFICATION_SERVICE);


            String NOTIFICATION_CHANNEL_ID = "ChannelPlayInChromecast";

            // Channels exist only from Android O. Creating a channel whose id already exists keeps
            // the settings it had, so changing the importance, lights or sound here does not reach
            // devices where the channel already exists.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {


                NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, "PlayInChromecast", NotificationManager.IMPORTANCE_LOW);

                // Configure the notification channel.

                notificationChannel.enableLights(false);
                notificationChannel.enableVibration(false);

                notificationChannel.setShowBadge(true);


                notificationChannel.setSound(null, null);


                notificationManager.createNotificationChannel(notificationChannel);

            }

            // Below O the channel id is ignored, and the priority, vibration and sound set here
            // apply instead.
            NotificationCompat.Builder builder = new NotificationCompat.Builder(appContext, NOTIFICATION_CHANNEL_ID )
                    .setSmallIcon(intSmallIcon)
                    .setLargeIcon(bmImage)
                    .setStyle(new NotificationCompat.BigTextStyle())
                    .setContentTitle(strTitle)
                    .setContentText(strDescription)
                    .setContentIntent(resultPendingIntent)
                    .setVibrate(null)
                    .setSound(null)
                    .setPriority(NotificationCompat.PRIORITY_LOW)
                    .setContentInfo(strInfo);



            // The stack builder object will contain an artificial back stack for the
            // started Activity.
            // This ensures that navigating backward from the Activity leads out of
            // your app to the Home screen.
            TaskStackBuilder stackBuilder = TaskStackBuilder.create(appContext);
            // Adds the Intent that starts the Activity to the top of the stack
            stackBuilder.addNextIntent(resultIntent);
            // This replaces the content intent set on the builder above. All notifications from
            // this class share request code 0 and the same target, so with FLAG_UPDATE_CURRENT the
            // latest extras overwrite those a still-visible notification will deliver.
            PendingIntent resultPendingIntent2 =
                    stackBuilder.getPendingIntent(
                                    0,
                                    PendingIntent.FLAG_UPDATE_CURRENT
                    );

            builder.setContentIntent(resultPendingIntent2);
            // No default sound, vibration or lights before O, as the channel has none from O on.
            builder.setDefaults(0);
            // Reusing intNotifyId replaces the notification already shown under that id instead of
            // adding another.
            notificationManager.notify(intNotifyId, builder.build());

        }
        catch (Exception ex) {

            // A failure while building or posting is only printed, and then no notification
            // appears.
            ex.printStackTrace();

        }


    }



}
