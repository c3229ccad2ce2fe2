/*
 * Fetches and decodes the image at strImageUrl off the main thread, then onPostExecute posts a
 * notification showing it as the large icon. The notification has a ticker and a tap action that
 * opens CastInfoActivity through a synthetic back stack. A null image, from a bad URL, an I/O
 * error or undecodable data, still leads to a notification. Posting goes through a high-importance
 * channel left at its default settings. The arguments given to execute() are not read.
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

public class ShowNotificationNew extends AsyncTask<String, Void, Bitmap> {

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
     * Stores the values only; the work starts with execute(), which an AsyncTask instance allows
     * once.
     */
    public ShowNotificationNew(Context appContext, int intNotifyId, boolean boolAutoCancel, String strTicker,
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

            // Title carries strDescription and Subtitle carries strInfo; strTitle is used only as
            // the notification title.
            Intent resultIntent = new Intent(appContext, CastInfoActivity.class);

            resultIntent.putExtra("ImageUrl", strImageUrl);
            resultIntent.putExtra("Title", strDescription);
            resultIntent.putExtra("Subtitle", strInfo);

            PendingIntent resultPendingIntent = PendingIntent.getActivity(appContext, 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);


            NotificationManager notificationManager = (NotificationManager) appContext.getSystemService(Context.NOTIFICATION_SERVICE);


            // Creating an existing channel again leaves its settings as they were. From O on,
            // sound and vibration come from this channel's defaults, so the builder's
            // setSound(null) and setVibrate(null) below take effect only before O.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {

                NotificationChannel channel = new NotificationChannel("channel-01", "Channel Name",
                        NotificationManager.IMPORTANCE_HIGH);

                notificationManager.createNotificationChannel(channel);

            }

            NotificationCompat.Builder builder = new NotificationCompat.Builder(appContext, "channel-01")

                    .setSmallIcon(intSmallIcon)
                    .setLargeIcon(bmImage)
                    .setTicker(strTicker)
                    .setContentText(strDescription)
                    .setContentTitle(strTitle)
                    .setContentIntent(resultPendingIntent)
                    .setVibrate(null)
                    .setSound(null)
                    .setContentInfo(strInfo);

            // The stack builder object will contain an artificial back stack for the
            // started Activity.
            // This ensures that navigating backward from the Activity leads out of
            // your app to the Home screen.
            TaskStackBuilder stackBuilder = TaskStackBuilder.create(appContext);
            // Adds the Intent that starts the Activity to the top of the stack
            stackBuilder.addNextIntent(resultIntent);
            // This replaces the content intent set above. Request code 0 with FLAG_UPDATE_CURRENT
            // makes all these notifications share one PendingIntent, so posting a new one rewrites
            // the extras a still-visible one will deliver.
            PendingIntent resultPendingIntent2 =
                    stackBuilder.getPendingIntent(
                                    0,
                                    PendingIntent.FLAG_UPDATE_CURRENT
                    );

            builder.setContentIntent(resultPendingIntent2);
            // Posting again with the same intNotifyId updates the shown notification rather than
            // adding one.
            notificationManager.notify(intNotifyId, builder.build());

        }
        catch (Exception ex) {

            // Failures while building or posting are only printed, and no notification appears.
            ex.printStackTrace();

        }


    }



}
