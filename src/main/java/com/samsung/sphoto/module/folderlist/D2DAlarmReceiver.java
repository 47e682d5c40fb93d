/*
 * Drives periodic sync from an alarm broadcast. Each alarm makes the running service sync all
 * devices, or starts the service when there is no instance. The receiver then re-arms itself for 1
 * to 9 minutes later. If the running service reports it is not connected, the new alarm is
 * cancelled and the service is stopped. Helper methods write numbered PNG images into each trusted
 * folder's path and ask the media scanner to index them. A static map keeps a separate file
 * counter for each folder.
 */
package com.samsung.sphoto.module.folderlist;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.provider.Settings;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.samsung.d2d.DBManager;
import com.samsung.d2d.DeviceInformation;
import com.samsung.d2d.TrustFolderInformation;
import com.samsung.sphoto.util.Logger;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Random;

public class D2DAlarmReceiver extends BroadcastReceiver {

    /**
     * Counts the alarms received by this process, for the log only; it starts again from zero in a
     * new process.
     */
    private static int syncCount = 0;
    final private static String CLASS_NAME = D2DAlarmReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        D2DServerService.onLog("D2D", Integer.toString(++syncCount) + "th synced");

        // When there is no service instance, the service is only started and no sync runs on this
        // alarm.
        if(D2DServerService.getInstance() != null)
        {
            D2DServerService.getInstance().startSyncAllDevices();
        }
        else
        {
            if(context != null) {
                if(context.getApplicationContext() != null)
                    context.getApplicationContext().startService(new Intent(context.getApplicationContext(), D2DServerService.class));
            }
        }


        // Set the alarm here.
        AlarmManager am =(AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        Intent i = new Intent(context, D2DAlarmReceiver.class);
        // The same context, request code and intent are used each time, so this PendingIntent
        // matches the earlier one. Calling set replaces the pending alarm, and the cancel further
        // down removes it.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, i, 0);


        Random random = new Random();
        int min = 1;
        int max = 9;
        // nextInt(9) returns 0 to 8, so rand is between 1 and 9 minutes. For example, rand = 4
        // gives 4 × 1000 × 60 = 240000 ms.
        int rand = (random.nextInt( (max-min)+1 )+min);

        // RTC uses wall-clock time and does not wake the device, so the alarm fires when the
        // device is next awake after that time.
        am.set(AlarmManager.RTC, System.currentTimeMillis()+rand*1000*60, pendingIntent);

        // The alarm is set before this check. When the service was only just started and has no
        // instance yet, the alarm stays armed.
        if(D2DServerService.getInstance() != null) {
            if (D2DServerService.getInstance().isConnected() == false) {
                Logger.debug(CLASS_NAME, "onReceive", "cancel alarm Intent");
                am.cancel(pendingIntent);
                D2DServerService.getInstance().stopServiceFromAlarmReceiver();
            } else {
                Logger.debug(CLASS_NAME, "onReceive", "success alarm Intent");
            }
        }

        D2DServerService.onLog("D2D","Next alarm set as " + Integer.toString(rand));

    }

    /**
     * For each stored device and each of its trust folders, writes between 1 and 5 images
     * (nextInt(5) + 1). Folders whose path is null or is not a directory are skipped.
     */
    private void generateTestImageFile(Context context) {

        Random rand = new Random();
        D2DServerService.onLog("D2D","Start to genearting test files");

        ArrayList<DeviceInformation> devices = DBManager.getInstance().getDeviceList();

        for(DeviceInformation device : devices)
        {
            Collection<TrustFolderInformation> trustInfos = device.trustFolderInfoList.values();

            for(TrustFolderInformation trustInfo : trustInfos)
            {
                int count = rand.nextInt(5)+1;
                int i = 0;
                String strPath = DBManager.getInstance().getFolderPath(trustInfo.trustUUID);

                if(strPath != null)
                {
                    File folder = new File(strPath);
                    if(folder.isDirectory() == true)
                    {
                        // Because i is compared before it is incremented, the body runs exactly
                        // count times; with count = 3, i passes at 0, 1 and 2.
                        while (i++ <  count)
                        {

                            generateTestFile(context, strPath);
                        }
                        D2DServerService.onLog("D2D",Integer.toString(count) + " file is created in " + strPath);
                    }
                }
            }

        }

        D2DServerService.onLog("D2D","Finish genearting test files");
    }


    /**
     * Maps a folder path, with a trailing "/", to the last index used for a file in it. It is
     * static, so the numbering carries across calls for as long as the process lives.
     */
    static HashMap<String, Integer> inc = new HashMap<String, Integer>();

    private void generateTestFile(Context context, String path) {

        String filePath = path + "/";
        String deviceName = null;
        Integer index = 0;

        // Trace: the first call for a folder stores 0 and uses index 0; the second call reads 0,
        // stores 1 and uses index 1.
        if(inc.containsKey(filePath))
        {
            Integer tmp = inc.get(filePath);
            tmp++;
            inc.put(filePath, tmp);
            index = tmp;
        }
        else
        {
            inc.put(filePath, 0);
        }

        // File names are "<device name>_<index>", taken from the global device-name setting. A new
        // process starts again at 0, so an existing file with the same name is overwritten.
        deviceName = Settings.Global.getString(context.getContentResolver(), Settings.Global.DEVICE_NAME);
        String fileName = deviceName+"_"+Integer.toString(index);

        TextView textView = new TextView(context);
        textView.setText(fileName);
        textView.setGravity(Gravity.CENTER);
        textView.setBackgroundColor(Color.WHITE);
        textView.setTextColor(Color.BLACK);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, 200);


        // The bitmap is 1920×1080 and the text fills an inset area 1720×880 in size. The TextView
        // is never attached to a window, so it must be measured and laid out by hand before draw
        // can paint it.
        Bitmap bitmap = Bitmap.createBitmap(1920, 1080, Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(bitmap);

        Rect rect = new Rect();

        rect.set(100,100,1820,980);

        int measureSpecWidth = View.MeasureSpec.makeMeasureSpec(rect.width(), View.MeasureSpec.EXACTLY);
        int measureSpecHeight = View.MeasureSpec.makeMeasureSpec(rect.height(), View.MeasureSpec.EXACTLY);

        textView.measure(measureSpecWidth, measureSpecHeight);
        textView.layout(0, 0, rect.width(), rect.height());

        // save and restore keep the translation to the rectangle's corner from affecting anything
        // drawn later.
        canvas.save();

// Setup the position on the canvas where you want your text to be:
        canvas.translate(rect.left, rect.top);
        textView.draw(canvas);
        canvas.restore();

        // The file is named "<device name>_<index>.png". After the write, the media scanner is
        // asked to index it so galleries pick it up.
        File f = new File(filePath+fileName + ".png");
        try {
            FileOutputStream out = new FileOutputStream(f);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();
        } catch (FileNotFoundException e) {

            e.printStackTrace();
        } catch (IOException e) {

            e.printStackTrace();
        }

        //scan the file
        context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE).setData(Uri.fromFile(new File(filePath+fileName + ".png"))));

    }
}
