/*
 * Generates the missing low-resolution thumbnails in the background for the photos held by the
 * PhotoManager singleton. On creation the service starts a ThumbnailThread and registers a change
 * listener whose album callback cancels and then restarts the walk. The work runs as messages on
 * that thread's looper: START resets the album and photo indices, each RUNNING message handles one
 * photo and posts the next, and STOP sets a pause flag that turns the next RUNNING into a no-op
 * and so ends the chain. Because one message covers one photo, a STOP queued mid-walk takes effect
 * before the next photo.
 */
package com.samsung.sphoto.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.Nullable;

import com.samsung.sphoto.build.BuildConfig;
import com.samsung.sphoto.decoder.ImageResizer;
import com.samsung.sphoto.decoder.Utils.DecoderUtil;
import com.samsung.sphoto.model.Album;
import com.samsung.sphoto.model.Photo;
import com.samsung.sphoto.model.PhotoManager;
import com.samsung.sphoto.util.Logger;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class ThumbnailService extends Service {
    private final static  String CLASS_NAME = "ThumbnailService";
    private final static long MIN_USAGE_DISK_SIZE = 10 * 1024 * 1024;

    /**
     * Kept in a field so that onDestroy deregisters the same listener instance that initialize
     * registered.
     */
    protected PhotoManager.ChangeListener mChangeListener;
    private ThumbnailThread mThumbnailThread;

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        Logger.debug(CLASS_NAME, "onBind", "");
        // The service is only started, never bound, so any attempt to bind fails with this
        // exception.
        throw new UnsupportedOperationException("Not supported");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Logger.debug(CLASS_NAME, "onStartCommand", "");
        // START_STICKY asks the system to recreate the service after it is killed. Recreation runs
        // onCreate again, which restarts the thread and the listener.
        return Service.START_STICKY;
    }

    @Override
    public void onCreate() {
        Logger.debug(CLASS_NAME, "onCreate", "");
        initialize();
    }

    private void initialize() {
        Logger.debug(CLASS_NAME, "initialize", "");
        // start() must run before any cancelTask or startTask call. The handler is built from
        // getLooper(), which returns null for a thread that is not yet alive.
        mThumbnailThread = new ThumbnailThread("ThumbnailThread", 6);
        mThumbnailThread.start();

        mChangeListener = new PhotoManager.ChangeListener() {

            @Override
            public void onChangeFileOperation(int currentCount, int operationCount, int operation) {
            }

            @Override
            public void onChangeAlbum(Album album, ArrayList<Photo> selectedList, int operation) {
                Logger.debug(CLASS_NAME, "onChangeAlbum", "album : " + album + ", path : " + album.getPathName());
                // Cancelling first drops any queued START or RUNNING messages, so a walk over the
                // old album list stops before the delayed restart.
                mThumbnailThread.cancelTask();
                mThumbnailThread.startTask();

            }

            @Override
            public void onChangeAlbumList(ArrayList<Album> albums) {
                Logger.debug(CLASS_NAME, "onChangeAlbumList", "count : " + albums.size() + ", albumList : " + albums);
            }

            @Override
            public void onChangeSelectedPhotoList(ArrayList<Photo> selectedList) {
            }

            @Override
            public void onChangeCurrentAlbum(Album currentAlbum) {
                Logger.debug(CLASS_NAME, "onChangeCurrentAlbum", "");
            }

            @Override
            public void onChangeShowAll(Album currentAlbum, boolean showAll) {
                Logger.debug(CLASS_NAME, "onChangeShowAll", "");
            }

            @Override
            public void onChangeMediaStoreDatas(Album album, int operation) {
            }

            @Override
            public void onChangeLockStateByFingerprint(Photo photo) {
            }

            @Override
            public void onChangeFileOperationEnd(int operation, String selectedAlbumPath) {
            }
        };

        PhotoManager.getInstance().registerChangeListener(mChangeListener);
    }

    @Override
    public void onDestroy() {
        Logger.debug(CLASS_NAME, "onDestroy", "");
        // The walk is stopped before the looper quits. quit() discards any messages still queued
        // and ends the thread, so the walk cannot resume after onDestroy.
        mThumbnailThread.cancelTask();
        mThumbnailThread.quit();
        PhotoManager.getInstance().deregisterChangeListener(mChangeListener);
    }

    /**
     * Handler thread that owns the walk state. isPause and the two indices are read and written
     * only inside the handler on this thread, while cancelTask and startTask affect them only by
     * posting messages.
     */
    private final class ThumbnailThread extends HandlerThread {
        private final static  String CLASS_NAME = "ThumbnailService.ThumbnailThread";
        private final static int MESSAGE_START = 1;
        private final static int MESSAGE_STOP = 2;
        private final static int MESSAGE_RUNNING = 3;

        /**
         * STOP sets this flag and START clears it. While it is true, doWork does nothing and posts
         * no further RUNNING message.
         */
        private boolean isPause = false;
        private ThumbnailHandler mThumbnailHandler;
        /**
         * Position of the walk. Both indices are -1 when no walk is in progress, 0 after START,
         * and back to -1 once the last album has been passed.
         */
        private int mAlbumIndex = -1;
        private int mPhotoIndex = -1;

        public ThumbnailThread(String threadName, int priority) {
            super(threadName, priority);
            Logger.debug(CLASS_NAME, "ThumbnailThread", "");
        }

        /**
         * Builds the handler lazily on this thread's looper. getLooper() waits until the started
         * thread has prepared its looper.
         */
        private void initialize() {
            if (mThumbnailHandler == null) {
                mThumbnailHandler = new ThumbnailHandler(getLooper());
            }
        }

        @Override
        public synchronized void start() {
            super.start();
        }

        /**
         * Drops pending START and RUNNING messages and queues a STOP, so a walk in progress pauses
         * once the queue reaches it. STOP messages that are already queued are kept.
         */
        private void removeAllMessages() {
            if(BuildConfig.DEBUG) {
                Logger.debug(CLASS_NAME, "removeAllMessages", "");
            }
            initialize();
            mThumbnailHandler.removeMessages(MESSAGE_RUNNING);
            mThumbnailHandler.removeMessages(MESSAGE_START);
            mThumbnailHandler.sendEmptyMessage(MESSAGE_STOP);
        }

        public void cancelTask() {
            if(BuildConfig.DEBUG) {
                Logger.debug(CLASS_NAME, "cancelTask", "");
            }
            initialize();
            removeAllMessages();
            mThumbnailHandler.sendEmptyMessage(MESSAGE_STOP);
        }

        /**
         * The restart depends on message order. The STOP queued by removeAllMessages runs first,
         * then the START delayed by 3000 ms resets the indices and clears the pause flag. A second
         * startTask within those 3 seconds removes the pending START and pushes the walk back
         * again.
         */
        public void startTask() {
            if(BuildConfig.DEBUG) {
                Logger.debug(CLASS_NAME, "startTask", "");
            }
            initialize();
            removeAllMessages();
            mThumbnailHandler.sendEmptyMessageDelayed(MESSAGE_START, 3000);
        }

        private final class ThumbnailHandler extends Handler {
            public ThumbnailHandler(Looper looper) {
                super(looper);
            }

            @Override
            public void handleMessage(Message msg) {
                if(BuildConfig.DEBUG) {
                    Logger.debug(CLASS_NAME, "handleMessage", "msg : " + msg.what);
                }
                switch (msg.what) {
                    case MESSAGE_START:
                        // With an empty album list nothing is posted, so isPause stays as the
                        // preceding STOP left it and no walk starts.
                        if(PhotoManager.getInstance().getAlbumList().size() > 0) {
                            isPause = false;
                            mAlbumIndex = mPhotoIndex = 0;
                            // Only the first RUNNING message is posted here; doWork posts each one
                            // after it.
                            sendEmptyMessage(MESSAGE_RUNNING);
                        }
                        break;
                    case MESSAGE_STOP:
                        // No message is removed here. A RUNNING message already queued still
                        // arrives, but doWork skips it, which breaks the chain.
                        isPause = true;
                        break;
                    case MESSAGE_RUNNING:
                        doWork();
                        break;
                }
            }

            // Creates the missing low-resolution thumbnails of the current photo, then moves on to the next one.
            private void doWork() {

                // All four checks must pass. Otherwise the method returns without posting RUNNING,
                // so a paused or finished walk stays stopped.
                if(!isPause &&
                        mAlbumIndex != -1 &&
                        mPhotoIndex != -1 &&
                        PhotoManager.getInstance().getAlbumList().size() > 0) {

                    if(BuildConfig.DEBUG) {
                        Logger.debug(CLASS_NAME, "doWork", "album : " + PhotoManager.getInstance().getAlbumList().get(mAlbumIndex) + ", photo size : " + PhotoManager.getInstance().getAlbumList().get(mAlbumIndex).getPhotoList().size());
                        Logger.debug(CLASS_NAME, "doWork", "mAlbumIndex : " + mAlbumIndex + ", mPhotoIndex : " + mPhotoIndex);
                    }

                    try {
                        // The album and the photo are looked up by index on every message, so this
                        // list can differ from the one seen for the previous photo. A list that
                        // has shrunk shows up as the IndexOutOfBoundsException caught below.
                        ArrayList<Photo> currentPhotos = PhotoManager.getInstance().getAlbumList().get(mAlbumIndex).getPhotoList();
                        int listSize = currentPhotos.size();
                        if (listSize > 0) {
                            Photo photo = currentPhotos.get(mPhotoIndex);
                            if (photo != null) {
                                BufferedOutputStream bos = null;

                                String path = photo.getPathName();
                                float ratio = photo.getRatio();
                                boolean isVideo = photo.isVideo();
                                long imageId = photo.getID();

                                Context context = getApplicationContext();
                                Point screenSize = DecoderUtil.getScreenSize(getApplicationContext());

                                try {
                                    for(int i=0;i<DecoderUtil.LOWTHUMB_COLUMNS.length;i++) {
                                        // Each entry of LOWTHUMB_COLUMNS gets its own thumbnail
                                        // file, with a path derived from the source path and that
                                        // entry. A file that already exists is counted as done and
                                        // skipped.
                                        File thumbPathName = new File(DecoderUtil.getHashingThumbnailPathName(context, path, DecoderUtil.LOWTHUMB_COLUMNS[i]));
                                        if(thumbPathName.exists()) {
                                            if (BuildConfig.DEBUG) {
                                                Logger.debug(CLASS_NAME, "doInBackground",
                                                        "thumb aleady exist, path : " + path);
                                            }
                                        } else {
                                            // The width is the screen width divided by the entry,
                                            // truncated. For a 1080-pixel-wide screen and an entry
                                            // of 4 this gives 270.
                                            int reqWidth = (int)((float)screenSize.x / DecoderUtil.LOWTHUMB_COLUMNS[i]);
                                            // The ratio is applied as height over width. With
                                            // reqWidth 270 and a ratio of 1.5, reqHeight is 405.
                                            int reqHeight = (int)((float)reqWidth * ratio);

                                            Bitmap bitmap = null;
                                            // Videos are decoded by their id as well as their
                                            // path. A null bitmap from either decoder leaves no
                                            // file behind, so a later walk tries that photo again.
                                            if(isVideo) {
                                                bitmap = ImageResizer.decodeSampledBitmapFromVideoFile(imageId, context,
                                                        path, reqWidth, reqHeight, -1);
                                            } else {
                                                bitmap = ImageResizer.decodeSampledBitmapFromFile(path, reqWidth, reqHeight);
                                            }

                                            if(bitmap != null) {
                                                bos = new BufferedOutputStream(new FileOutputStream(thumbPathName));
                                                boolean compressed = false;
                                                try {
                                                    compressed = bitmap.compress(Bitmap.CompressFormat.JPEG, 60, bos);
                                                    // every column writes its own file, so finish this one before the next
                                                    bos.close();
                                                    bos = null;
                                                } finally {
                                                    // An incomplete file would be skipped as existing on later walks.
                                                    if (!compressed || bos != null) {
                                                        thumbPathName.delete();
                                                    }
                                                }
                                                if (BuildConfig.DEBUG) {
                                                    Logger.debug(CLASS_NAME, "doWork",
                                                            "thumb is created, path : " + path);
                                                }
                                            } else {
                                                if (BuildConfig.DEBUG) {
                                                    Logger.debug(CLASS_NAME, "doWork",
                                                            "thumb is not created, path : " + path);
                                                }
                                            }
                                        }
                                    }
                                } catch (IOException e) {
                                    e.printStackTrace();
                                    if(bos != null) {
                                        try {
                                            bos.close();
                                        } catch (IOException e1) {
                                            e1.printStackTrace();
                                        }
                                    }

                                    // An IOException from opening or writing a file skips the
                                    // remaining columns of this photo and queues a STOP. That STOP
                                    // sits ahead of the RUNNING posted below, so the pause takes
                                    // effect before the next photo.
                                    cancelTask();
                                } finally {
                                    if(bos != null) {
                                        try {
                                            bos.close();
                                        } catch (IOException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            }
                        }

                        // The walk moves to the next photo in the same album. Past the last photo,
                        // or in an empty album, it moves to the first photo of the next album. For
                        // example, an album of 3 photos at index 2 moves on to the next album at
                        // index 0.
                        if(listSize > 0 && mPhotoIndex < listSize - 1) {
                            mPhotoIndex++;
                        } else {
                            mAlbumIndex++;
                            mPhotoIndex = 0;
                        }

                        // The album count is read again here, so albums added during the walk are
                        // visited if they fall after the current index.
                        if(mAlbumIndex < PhotoManager.getInstance().getAlbumList().size()) {
                            sendEmptyMessage(MESSAGE_RUNNING);
                        } else {
                            // Past the last album the walk ends with both indices at -1 and no
                            // RUNNING message posted. Only a new START runs it again.
                            mAlbumIndex = mPhotoIndex = -1;
                        }
                    } catch (IndexOutOfBoundsException e) {
                        // After either caught exception no RUNNING is posted, so the walk stops
                        // with the indices left where they were until the next startTask.
                        e.printStackTrace();
                    } catch (NullPointerException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }
}
