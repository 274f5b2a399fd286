/*
 * Resizes a batch of images stored in shared preferences as Gson JSON under "MyObject", one item
 * at a time on an AsyncTask, while showing progress in a custom notification and broadcasting it.
 * onCreate loads preferences and restores the resume counter "count", then startBatch rewrites the
 * batch as RUNNING, builds the notification and launches ResizeTask. For each source, resizeImage
 * decodes at a reduced size if memory is short, computes the target size from the resize profile
 * and writes the result through saveBitmap; if writing fails, resizeWithRetry shrinks the image
 * and tries again. markDone and markFailed record the result flag, re-save the batch and advance
 * the counter, and onPostExecute marks the batch COMPLETED, resets the counter and stops the
 * service.
 */
package com.dorvinia.tinyphoto.service;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.TaskStackBuilder;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import photo.resizer.app.util.AppUtils;

import com.google.gson.Gson;
import com.dorvinia.tinyphoto.R;
import com.dorvinia.tinyphoto.activity.BatchProcess;
import com.dorvinia.tinyphoto.activity.MainActivity;
import com.dorvinia.tinyphoto.activity.PhotoResizerActivity;
import com.dorvinia.tinyphoto.view.BitmapDecoder;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

/**
 * Service that resizes the images of a stored batch process and shows the progress in a notification.
 */
public class BatchResizeService extends Service {

    /**
     * Number of items finished, whether saved or failed, persisted as "count"; the loop in
     * ResizeTask starts at this index so a restarted service resumes after the last recorded item.
     */
    public int doneCount = 0;
    /**
     * uriList is the stored flat list in which each source path is followed by its output path;
     * sampledUris holds only the sources, so item k of sampledUris pairs with positions 2k and
     * 2k+1 of uriList.
     */
    ArrayList<String> uriList, sampledUris;
    String resizeProfile, resizeValue;
    SharedPreferences prefs;
    SharedPreferences.Editor prefsEditor;
    /**
     * Result per uriList position; only odd (output) positions are written, and set() throws
     * unless the list already has an entry at each written position.
     */
    ArrayList<Boolean> successFlags;
    NotificationManager notificationManager;
    NotificationCompat.Builder notificationBuilder;
    RemoteViews notificationView;
    /**
     * Counts shrink attempts for the current item; reset before each item and when a retry throws.
     */
    int retryCount = 0;
    /**
     * Target size of the most recent scale; resizeWithRetry reduces these in place, so each retry
     * shrinks from the previous attempt's size, not from the first target.
     */
    int scaledWidth, scaledHeight;


    /**
     * ID of the channel created on API 26 and newer; the builder there must use the same ID.
     */
    String channelId = "my_channel_01";

    public BatchResizeService() {
        // stop receiver, created but never registered
        new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                stopSelf();
                Intent intent1 = new Intent("myBroadcastStopNoti");
                intent1.putExtra("broadcaststopnoti", "stopNoti");
                sendBroadcast(intent1);
            }
        };
    }

    /**
     * Registered for the "showNoti" action in onCreate and unregistered in onDestroy; on receipt
     * it only reads the extras.
     */
    private BroadcastReceiver showReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            intent.getExtras();
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();

        try {
            prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            prefsEditor = prefs.edit();
            doneCount = prefs.getInt("count", 0);
        } catch (Exception e) {

        }
        uriList = new ArrayList<String>();
        sampledUris = new ArrayList<String>();
        successFlags = new ArrayList<Boolean>();
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Registered before the task starts; onDestroy unregisters it, so the pair must stay
        // balanced.
        registerReceiver(showReceiver, new IntentFilter("showNoti"));
        startBatch();
    }

    /**
     * Expects a batch stored as JSON under "MyObject"; with nothing stored, Gson yields null and
     * the getters below throw. The batch is rewritten as RUNNING before any work, and the sources
     * are then taken from the even positions, e.g. uriList [a, a', b, b'] gives sampledUris [a,
     * b].
     */
    private void startBatch() {
        releaseMemory();
        sampledUris.clear();
        Gson gson = new Gson();
        String json = prefs.getString("MyObject", "");
        BatchProcess batchProcess = gson.fromJson(json, BatchProcess.class);
        uriList = batchProcess.getUris();
        successFlags = batchProcess.getFlags();
        resizeProfile = batchProcess.getResizeProfile();
        resizeValue = batchProcess.getValueResize();

        //save the process again with running status
        BatchProcess newObj = new BatchProcess();
        newObj.setProcessStatus(BatchProcess.ProcessStatus.RUNNING);
        newObj.setUris(uriList);
        newObj.setFlags(successFlags);
        newObj.setResizeProfile(resizeProfile);
        newObj.setValueResize(resizeValue);
        String newJson = gson.toJson(newObj);
        prefsEditor.putString("MyObject", newJson);
        prefsEditor.commit();
        // This view is only the builder's content; onPreExecute replaces the built notification's
        // content view with a second layout.
        notificationView = new RemoteViews(getPackageName(), R.layout.custom_notifiaction);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // API 26 and newer require a channel; it is created without sound or vibration, and the
        // builder is bound to it by channelId.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel notificationChannel = new NotificationChannel(channelId, "ANDROID_CHANNEL_NAME", importance);
            notificationChannel.enableVibration(false);
            notificationChannel.setSound(null, null);
            notificationManager.createNotificationChannel(notificationChannel);
            notificationBuilder = new NotificationCompat.Builder(this, channelId)
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setTicker(getString(R.string.app_name))
                    .setAutoCancel(true)
                    .setSound(null)
                    .setOngoing(true)
                    .setContent(notificationView);

        } else {
            // Before API 26 there are no channels, so the builder takes no channel ID.
            notificationBuilder = new NotificationCompat.Builder(this)
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setTicker(getString(R.string.app_name))
                    .setAutoCancel(true)
                    .setOngoing(true)
                    .setContent(notificationView);

        }

        // even positions hold the source uris
        for (int i = 0; i < uriList.size(); i++) {
            if (i % 2 == 0) sampledUris.add(uriList.get(i));
        }
        // The task runs off the main thread and reads and changes the lists and counters set up
        // above.
        ResizeTask task = new ResizeTask();
        task.execute();
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(showReceiver);
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The intent itself is unused because the batch starts in onCreate; this return asks the
        // system to recreate the service and redeliver the intent if it is killed while started.
        return START_REDELIVER_INTENT;
    }

    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Runs the resize loop in the background and drives the notification: onPreExecute shows the
     * starting state, progress is pushed after each item except the last, and onPostExecute shows
     * completion and stops the service.
     */
    private class ResizeTask extends AsyncTask<Void, Integer, Void> {
        /**
         * One-based number of the item being worked on; stays 0 when the loop body never runs.
         */
        int processed = 0;
        /**
         * The same ID is used in every notify call, so each update replaces the one notification.
         */
        int notificationId = 10;
        Notification notification;

        @Override
        protected Void doInBackground(Void... arg0) {

            // Resumes at the restored counter, e.g. with count 3 and five sources only the items
            // at indexes 3 and 4 run, numbered 4 and 5.
            for (int i = doneCount; i < sampledUris.size(); i++) {
                processed = i + 1;

                // Each item gets a fresh shrink budget in resizeWithRetry.
                retryCount = 0;
                Uri uri = Uri.parse(sampledUris.get(i));
                resizeImage(uri, processed);
                // The last item is left out here; onPostExecute broadcasts it after saving the
                // COMPLETED status.
                if (processed != sampledUris.size()) broadcastProgress(processed);
            }
            releaseMemory();

            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            try {
                notification = notificationBuilder.build();
                // Replaces the content view of the built notification; all later updates change
                // this view on the same Notification object.
                notification.contentView = new RemoteViews(getApplicationContext().getPackageName(), R.layout.custom_notifiaction1);
                Log.d("checkCount ", "   count    " + doneCount);
                String progressStr = getResources().getString(R.string.service_process) +
                        "      " + getResources().getString(R.string.plzwait);
                notification.contentView.setImageViewResource(R.id.imagenotileft, R.mipmap.ic_launcher);
                notification.contentView.setTextViewText(R.id.text, progressStr);
                // Shows resumed progress, e.g. max 5 and progress 3 when three items were finished
                // before a restart.
                notification.contentView.setProgressBar(R.id.progress_bar, sampledUris.size(), doneCount, false);

                notification.flags |= Notification.FLAG_AUTO_CANCEL;

                notificationManager.notify(notificationId, notification);
            } catch (Exception e) {
            }
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            try {
                Intent returnIntent = new Intent(BatchResizeService.this, MainActivity.class);
                returnIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                returnIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                returnIntent.putExtra("progress", true);

                TaskStackBuilder tsk = TaskStackBuilder.create(BatchResizeService.this);
                tsk.addParentStack(MainActivity.class);
                tsk.addNextIntent(returnIntent);
                // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces
                // its extras on each update.
                PendingIntent pendingIntent = tsk.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
                notificationBuilder.setContentIntent(pendingIntent);
                String text = getResources().getString(R.string.service_process) + " :  " + values[0] + "/" + sampledUris.size();

                notification.flags |= Notification.FLAG_AUTO_CANCEL;

                notification.contentView.setImageViewResource(R.id.imagenotileft, R.mipmap.ic_launcher);
                notification.contentView.setTextViewText(R.id.text, text);
                notification.contentView.setProgressBar(R.id.progress_bar, sampledUris.size(), values[0], false);
                notification.contentView.setOnClickPendingIntent(R.id.imagenotileft, pendingIntent);
                notificationManager.notify(notificationId, notification);


            } catch (Exception e) {

            }
            super.onProgressUpdate(values);
        }


        /**
         * Updates the notification unless progress equals the total, then always sends
         * "myBroadcastProgress" with the item number and total; failures are dropped.
         */
        private void broadcastProgress(int progress) {
            if (progress != sampledUris.size()) onProgressUpdate(progress);

            try {
                Intent intent = new Intent("myBroadcastProgress");
                intent.putExtra("progress", progress);
                intent.putExtra("max", sampledUris.size());
                getApplicationContext().sendBroadcast(intent);
            } catch (Exception e) {

            }
        }

        /**
         * Switches the notification to its finished state whether or not every item was reached:
         * completion text, bar hidden, button shown, and a tap on the main view opens
         * PhotoResizerActivity with way "notification" and open false.
         */
        @SuppressLint("SetTextI18n")
        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            try {
                Intent returnIntent = new Intent(BatchResizeService.this, PhotoResizerActivity.class);
                returnIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                returnIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                returnIntent.putExtra("way", "notification");
                returnIntent.putExtra("open", false);
                TaskStackBuilder tsk = TaskStackBuilder.create(BatchResizeService.this);
                tsk.addParentStack(PhotoResizerActivity.class);
                tsk.addNextIntent(returnIntent);
                PendingIntent pendingIntent = tsk.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);

                notificationBuilder.setContentIntent(pendingIntent);

                notification.contentView.setTextViewText(R.id.text, getResources().getString(R.string.process_complete));
                notification.contentView.setProgressBar(R.id.progress_bar, 100, 100, false);
                notification.contentView.setViewVisibility(R.id.buttonNotifyView, View.VISIBLE);
                notification.contentView.setViewVisibility(R.id.progress_bar, View.INVISIBLE);

                notification.defaults = 0;
                notification.contentView.setOnClickPendingIntent(R.id.mainNotifcation, pendingIntent);

                notificationManager.notify(notificationId, notification);
                notification.flags |= Notification.FLAG_AUTO_CANCEL;
            } catch (Exception e) {
            }

            // True when the loop reached the last source, or when there are no sources (0 equals
            // 0); a run that starts with the counter at or beyond the total leaves processed at 0
            // and skips this save.
            if (processed == sampledUris.size()) {
                Gson gson = new Gson();

                //save another object with updated status value
                BatchProcess newObj = new BatchProcess();
                newObj.setProcessStatus(BatchProcess.ProcessStatus.COMPLETED);
                newObj.setUris(uriList);
                newObj.setFlags(successFlags);
                newObj.setResizeProfile(resizeProfile);
                newObj.setValueResize(resizeValue);
                String newJson = gson.toJson(newObj);
                prefsEditor.putString("MyObject", newJson);
                prefsEditor.commit();
                broadcastProgress(processed);
                sampledUris.clear();
            }
            // The counter is reset to 0 in every case, so the next start processes the list from
            // the first source.
            try {
                doneCount = 0;
                SharedPreferences.Editor editor = prefs.edit();
                editor.putInt("count", doneCount);
                editor.commit();
            } catch (Exception e) {

            }
            // Stops the service once the task is finished; onDestroy then unregisters the
            // receiver.
            stopSelf();

        }
    }

    /**
     * Any exception or error, including a null decode result that makes getWidth throw, marks the
     * item failed at its output position. Sizes are computed from the decoded bitmap, which may
     * already be smaller than the source when memory ran short.
     */
    private void resizeImage(Uri uri, int progress) {
        int[] targetSize;
        int width;
        int height;
        try {
            Bitmap decodedBitmap = decodeScaled(uri);

            width = decodedBitmap.getWidth();
            height = decodedBitmap.getHeight();

            if (resizeProfile.equals("percentage")) {
                String percent = resizeValue.replace("%", "");
                int percentValue = Integer.parseInt(percent);
                // Integer math on the decoded size, e.g. "50%" on a 1200x800 decode requests
                // 600x400; a value that is not a whole number throws and fails the item.
                targetSize = AppUtils.getScaledSize(width, height, (width * percentValue) / 100, (height * percentValue) / 100);

            } else if (resizeProfile.equals("keepratio")) {
                int widthPx = Integer.parseInt(resizeValue);
                // Height keeps the aspect ratio, e.g. width 600 on a 1200x800 decode gives
                // 600*800/1200 = 400; the width is then forced back to the requested value.
                int newHeightPx = widthPx * height / width;

                targetSize = AppUtils.getScaledSize(width, height, widthPx, newHeightPx);
                targetSize[0] = widthPx;
            } else {
                // The pattern matches runs of spaces, so "800 * 600" splits into 800, *, 600 and
                // parts[2] is the height.
                String[] parts = resizeValue.split(" * ");
                targetSize = new int[]{Integer.parseInt(parts[0]), Integer.parseInt(parts[2])};
            }
            scaledWidth = targetSize[0];
            scaledHeight = targetSize[1];
            // The target is stored in scaledWidth and scaledHeight first so a retry can shrink
            // from it.
            Bitmap resizedbitmap = Bitmap.createScaledBitmap(
                    decodedBitmap, targetSize[0], targetSize[1],
                    false
            );


            // odd positions hold the output paths
            int outputIndex = (progress - 1) + progress;

            if (resizedbitmap != null) {

                // The output position is 2*progress - 1, e.g. item 3 has its source at position 4
                // and writes to position 5; a failed write hands over to resizeWithRetry.
                boolean status = saveBitmap(resizedbitmap, outputIndex);
                if (status) markDone(outputIndex);
                else {
                    resizeWithRetry(resizedbitmap, outputIndex);
                }
            }

        } catch (Exception | Error e) {
            // Same position as outputIndex, computed again because the exception may come before
            // outputIndex is set.
            markFailed(progress + (progress - 1));
        }
    }

    /**
     * Shrinks the last size to 80 percent and saves again, recursing on each failed save;
     * retryCount stops it after four shrinks, e.g. a width of 1000 becomes 800, 640, 512 and 409
     * before the item is marked failed. A throw while scaling or saving resets the count and fails
     * the item.
     */
    private void resizeWithRetry(Bitmap resizedbitmap, int outputIndex) {
        boolean status;
        // Zero means the first retry for this item; the else branch below does the same step
        // without the cap check.
        if (retryCount != 0) {
            if (retryCount < 4) {

                try {
                    retryCount++;

                    scaledWidth = (scaledWidth * 80) / 100;
                    scaledHeight = (scaledHeight * 80) / 100;
                    Bitmap smallerBitmap = Bitmap.createScaledBitmap(
                            resizedbitmap, scaledWidth, scaledHeight,
                            false
                    );
                    status = saveBitmap(smallerBitmap, outputIndex);
                    if (status) markDone(outputIndex);
                    else {
                        resizeWithRetry(smallerBitmap, outputIndex);
                    }
                } catch (Exception | Error e) {
                    retryCount = 0;
                    markFailed(outputIndex);

                }
            } else {
                markFailed(outputIndex);
            }
        } else {

            try {
                retryCount++;

                scaledWidth = (scaledWidth * 80) / 100;
                scaledHeight = (scaledHeight * 80) / 100;
                Bitmap smallerBitmap = Bitmap.createScaledBitmap(
                        resizedbitmap, scaledWidth, scaledHeight,
                        false
                );
                status = saveBitmap(smallerBitmap, outputIndex);
                if (status) markDone(outputIndex);
                else {
                    resizeWithRetry(smallerBitmap, outputIndex);
                }
            } catch (Exception | Error e) {
                retryCount = 0;
                markFailed(outputIndex);

            }
        }
    }

    /**
     * Records success at the output position, re-saves the whole batch as RUNNING and advances the
     * persisted counter, so a restart resumes after this item. The batch is written before the
     * counter, and each commit is synchronous.
     */
    private void markDone(int position) {
        successFlags.set(position, true);
        BatchProcess batch = new BatchProcess();
        batch.setProcessStatus(BatchProcess.ProcessStatus.RUNNING);
        batch.setUris(uriList);
        batch.setFlags(successFlags);
        batch.setResizeProfile(resizeProfile);
        batch.setValueResize(resizeValue);
        Gson gson = new Gson();
        String newJson = gson.toJson(batch);
        prefsEditor.putString("MyObject", newJson);
        prefsEditor.commit();

        doneCount++;
        prefsEditor.putInt("count", doneCount);
        prefsEditor.commit();
    }

    /**
     * Like markDone but records false; a failed item still advances the counter, so it is not
     * retried on resume.
     */
    private void markFailed(int position) {
        successFlags.set(position, false);
        BatchProcess batch = new BatchProcess();
        batch.setProcessStatus(BatchProcess.ProcessStatus.RUNNING);
        batch.setUris(uriList);
        batch.setFlags(successFlags);
        batch.setResizeProfile(resizeProfile);
        batch.setValueResize(resizeValue);
        Gson gson = new Gson();
        String newJson = gson.toJson(batch);
        prefsEditor.putString("MyObject", newJson);
        prefsEditor.commit();

        doneCount++;
        prefsEditor.putInt("count", doneCount);
        prefsEditor.commit();
    }

    /**
     * Returns true only when compress reports success; any exception, including a path without a
     * dot, where substring throws, gives false. The folder from the "folderPath" preference, or
     * DCIM/Tiny Photo when none is stored, only gates the write: the file written is the path
     * stored at uriPosition.
     */
    private boolean saveBitmap(Bitmap bitmap, int uriPosition) {
        boolean success = false;
        try {

            File batchDirectory;
            String folderPath = null;

            // When no value is stored both checks are false and the default folder below is used.
            if (prefs.getString("folderPath", null) != null || !prefs.getString("folderPath", "").equals(""))
                folderPath = prefs.getString("folderPath", "");

            if (folderPath == null) {
                folderPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getPath() + "/" + "Tiny Photo";
            }
            batchDirectory = new File(folderPath);

            boolean isDirectoryCreated;

            if (!batchDirectory.exists()) isDirectoryCreated = batchDirectory.mkdirs();
            else isDirectoryCreated = true;

            if (isDirectoryCreated) {
                String uriString = uriList.get(uriPosition);
                File outputFile = new File(uriString);
                Log.e("obj is", "" + uriString);

                // Only ".png" selects PNG; every other extension, including ".PNG", is written as
                // JPEG at quality 100.
                String extension = uriString.substring(uriString.lastIndexOf("."));
                boolean png = extension.equals(".png");
                try (FileOutputStream fOutputStream = new FileOutputStream(outputFile)) {
                    if (png)
                        success = bitmap.compress(Bitmap.CompressFormat.PNG, 100, fOutputStream);
                    else success = bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fOutputStream);
                    fOutputStream.flush();
                    fOutputStream.close();
                    sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(outputFile)));
                } catch (Exception | OutOfMemoryError e) {
                }
                // Pauses one second after every write attempt, which sets the pace of the batch.
                Thread.sleep(1000);

            } else Log.d("", "Can't create directory to save image.");
        } catch (Exception | OutOfMemoryError e) {

        }
        return success;
    }

    /**
     * Asks the runtime to finalize and collect; called before a batch starts and after the loop
     * ends.
     */
    public void releaseMemory() {
        try {
            System.runFinalization();
            Runtime.getRuntime().gc();
            System.gc();
        } catch (Exception e) {
        }
    }

    /**
     * Returns null when the bounds read or every decode attempt runs out of memory, or a decode
     * throws.
     */
    private Bitmap decodeScaled(Uri uri) {
        Bitmap decodedBitmap = null;
        float scale;
        float longerSide;

        try {
            // A non-memory exception from the bounds read is not caught here and reaches
            // resizeImage, which fails the item.
            BitmapFactory.Options options = BitmapDecoder.readBounds(uri, this);
            float realWidth = options.outWidth;
            float realHeight = options.outHeight;
            scale = 1.0f;
            // Only the longer side is used as the requested size, e.g. 4000 for a 4000x3000 image.
            if (realWidth > realHeight) longerSide = realWidth;
            else longerSide = realHeight;
        } catch (OutOfMemoryError r) {
            return decodedBitmap;
        }
        // shrink the requested size by 10% after each out of memory error
        while (scale > 0.1f) {
            // Requests shrink with scale, e.g. 4000, then about 3600, then about 3200, as each
            // attempt runs out of memory.
            int size = (int) (longerSide * scale);

            try {
                // The longer-side size is passed to BitmapDecoder, and a successful decode ends
                // the loop at once.
                decodedBitmap = BitmapDecoder.decodeSampled(uri, this, size);
                break;
            } catch (OutOfMemoryError ignore) {
                scale -= 0.1f;
            } catch (Exception ignore) {
                // A smaller size does not help here; the null result fails the item.
                break;
            }
        }
        return decodedBitmap;
    }
}
