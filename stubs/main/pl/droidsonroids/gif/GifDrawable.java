// Stands in for android-gif-drawable's GifDrawable (pl.droidsonroids.gif), whose native decoder
// cannot load on this JVM host: it shows the file's first frame, decoded with BitmapFactory.
// start() and stop() only switch isRunning(), since a single frame has nothing to play.
package pl.droidsonroids.gif;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.BitmapDrawable;

import java.io.FileInputStream;
import java.io.IOException;

public class GifDrawable extends BitmapDrawable implements Animatable {
    private boolean mRunning;

    public GifDrawable(String filePath) throws IOException {
        super((Resources) null, firstFrame(filePath));
    }

    private static Bitmap firstFrame(String filePath) throws IOException {
        try (FileInputStream in = new FileInputStream(filePath)) {
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            if (bitmap == null) throw new IOException("cannot decode " + filePath);
            return bitmap;
        }
    }

    @Override
    public void start() {
        mRunning = true;
    }

    @Override
    public void stop() {
        mRunning = false;
    }

    @Override
    public boolean isRunning() {
        return mRunning;
    }
}
