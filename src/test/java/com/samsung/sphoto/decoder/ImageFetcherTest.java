/*
 * Exercises the ImageFetcher singleton and ImageResizer on real JPEGs written to the app's files
 * folder and decoded with native graphics. A Target records every drawable handed to it, and load
 * asks for column 2 and waits for two drawables, the loading wrapper and the result. The tests
 * cover decoding to column width, a repeat load served from memory, a registered video frame,
 * cache clearing after the file changes, an unreadable file, and the sampled decode's lower bound.
 */
package com.samsung.sphoto.decoder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;

import com.samsung.sphoto.decoder.Utils.DecoderUtil;
import com.samsung.sphoto.decoder.Wrapper.BrokenImageDrawable;
import com.samsung.sphoto.decoder.Wrapper.OnLoadImageListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = android.app.Application.class)
public class ImageFetcherTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * One fetcher serves every load in a test, so its memory cache carries over from one load to
     * the next.
     */
    private final ImageFetcher fetcher = ImageFetcher.getInstance(context);
    /** Width that column 2 asks for. */
    private final int columnWidth = DecoderUtil.getScreenSize(context).x / 2;

    /** Keeps every drawable the loader hands over: first the loading wrapper, then the result. */
    static class Target implements OnLoadImageListener {
        final List<Drawable> given = new ArrayList<>();
        /**
         * Returns the latest drawable given, or null before any, so the fetcher sees what it set
         * last.
         */
        public Drawable getDrawableWrapper() { return given.isEmpty() ? null : given.get(given.size() - 1); }
        public void setDrawableWrapper(Drawable drawable) { given.add(drawable); }
        public void setCurrentColumn(int column) { }
    }

    private String picture(String name, int width, int height, int color) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        File file = new File(context.getFilesDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        return file.getPath();
    }

    private Target load(String path) throws Exception {
        Target target = new Target();
        fetcher.loadImage(1, path, target, 0.75f, 2, false, false);
        return loaded(target);
    }

    private static Target loaded(Target target) throws Exception {
        // Polls up to 500 times at 10 ms, about five seconds, idling the main looper each round so
        // results posted from the background decode are delivered.
        for (int i = 0; i < 500 && target.given.size() < 2; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(2, target.given.size());
        return target;
    }

    private static Bitmap result(Target target) {
        // The second drawable is the decoded result, and the cast fails if it is anything but a
        // BitmapDrawable.
        return ((BitmapDrawable) target.given.get(1)).getBitmap();
    }

    @Test
    public void loadImage_decodesToColumnSize_andNextLoadComesFromMemory() throws Exception {
        // The 4:3 source is four column widths wide and is decoded to column width with the ratio
        // kept. For example, a column width of 160 gives a 640x480 file decoded to 160x120.
        String path = picture("size.jpg", columnWidth * 4, columnWidth * 3, Color.RED);
        Target first = load(path);
        assertEquals(columnWidth, result(first).getWidth());
        assertEquals(columnWidth * 3 / 4, result(first).getHeight());

        Target second = new Target();
        fetcher.loadImage(1, path, second, 0.75f, 2, false, false);
        // The repeat load is delivered at once with no wrapper, as the very object of the first
        // result.
        assertEquals(1, second.given.size());
        assertSame(first.given.get(1), second.given.get(0));
    }

    @Test
    public void loadImageFromVideo_givesItsFrame() throws Exception {
        // Robolectric's MediaMetadataRetriever decodes no video file: it serves the frames registered for a path.
        String path = new File(context.getFilesDir(), "clip.mp4").getPath();
        Bitmap frame = Bitmap.createBitmap(columnWidth * 2, columnWidth * 2, Bitmap.Config.ARGB_8888);
        frame.eraseColor(Color.BLUE);
        // The frame is registered at time 0 and is twice the column width square, so the result is
        // scaled down to columnWidth wide.
        ShadowMediaMetadataRetriever.addFrame(path, 0, frame);
        Target target = new Target();
        fetcher.loadImageFromVideo(2, path, target, 1f, 2, 0, false);
        Bitmap bitmap = result(loaded(target));
        assertEquals(columnWidth, bitmap.getWidth());
        assertEquals(Color.BLUE, bitmap.getPixel(0, 0));
    }

    @Test
    public void clearCache_makesTheNextLoadDecodeTheFileAgain() throws Exception {
        String path = picture("changed.jpg", 64, 48, Color.RED);
        load(path);
        // The same file is rewritten green, so a result still red would show a cached copy.
        picture("changed.jpg", 64, 48, Color.GREEN);
        fetcher.clearCache(path);
        CountDownLatch cleared = new CountDownLatch(1);
        // The serial executor runs tasks in order, so once this task counts down, any clearing
        // work queued there earlier has finished.
        android.os.AsyncTask.SERIAL_EXECUTOR.execute(cleared::countDown);
        assertTrue(cleared.await(5, TimeUnit.SECONDS));

        int pixel = result(load(path)).getPixel(0, 0);
        // JPEG recompression shifts colours slightly, so thresholds are used rather than an exact
        // green.
        assertTrue(Color.green(pixel) > 200 && Color.red(pixel) < 50);
    }

    @Test
    public void unreadableFile_givesBrokenImage() throws Exception {
        File file = new File(context.getFilesDir(), "broken.jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write("not a picture".getBytes());
        }
        // The broken image is one shared drawable, so an identity check with assertSame holds.
        assertSame(BrokenImageDrawable.getInstance().getDrawable(context.getResources()), load(file.getPath()).given.get(1));
    }

    @Test
    public void decodeSampledBitmapFromFile_staysAtLeastTheRequestedSize() throws Exception {
        // For a 400x300 file and a 120x80 request, halving once gives 200x150, which is still at
        // least the request. Halving again would give 100x75, which is below it, so the decode
        // stops at 200x150.
        Bitmap bitmap = ImageResizer.decodeSampledBitmapFromFile(picture("big.jpg", 400, 300, Color.GRAY), 120, 80);
        assertEquals(200, bitmap.getWidth());
        assertEquals(150, bitmap.getHeight());
    }
}
