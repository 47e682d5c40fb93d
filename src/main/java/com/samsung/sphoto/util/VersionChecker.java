/*
 * Reads this app's installed version and its version on the Google Play web page, and compares two
 * version strings. The singleton is a Handler bound to the looper of the thread that first creates
 * it. It fetches the page on a background thread and posts the parsed version back to that looper,
 * where every registered listener receives it. Only one fetch runs at a time; callers that ask
 * while one is pending just join the listener list.
 */
package com.samsung.sphoto.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * This class checks current version and market version for applications. User can acquire version
 * of this application and market version using instance of VersionChecker.
 */
public class VersionChecker extends Handler {

    private static final String CLASS_NAME = "VersionChecker";

    /**
     * Created once with the first Context given; later contexts are ignored.
     */
    private static VersionChecker mInstance;
    /**
     * Non-null while a fetch is pending. It is cleared on the handler's thread once the listeners
     * have run, so the next request starts a new fetch.
     */
    private Thread mTask;
    private Context mContext;
    private ArrayList<OnVersionCheckListener> mListeners;

    /**
     * The network read runs off the handler thread. Its result, null on any failure, is posted
     * back so that listeners and mTask are only touched on the handler's thread.
     */
    private Runnable mRunnableVersion = new Runnable() {

        @Override
        public void run() {
            final String version = getMarketVersionInternal(mContext.getPackageName());

            post(new Runnable() {

                @Override
                public void run() {
                    callVersionCheckListeners(version);
                    mTask = null;
                }
            });
        }
    };

    public interface OnVersionCheckListener {
        public void onResult(String version);
    }

    public static VersionChecker getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new VersionChecker(context);
        }
        return mInstance;
    }

    private VersionChecker(Context context) {
        mContext = context;
    }

    /**
     * Creates the list on first use. Null and duplicate listeners are ignored. Listeners stay
     * registered after a result, so later fetches call them again until they are removed.
     */
    public void addVersionCheckListener(OnVersionCheckListener l) {
        if (mListeners == null) {
            mListeners = new ArrayList<OnVersionCheckListener>();
        }
        if (l != null) {
            synchronized (mListeners) {
                if (!mListeners.contains(l)) {
                    mListeners.add(l);
                }
            }
        }
    }

    public void removeVersionCheckListener(OnVersionCheckListener l) {
        if (mListeners != null) {
            if (l != null) {
                synchronized (mListeners) {
                    mListeners.remove(l);
                }
            }
        }
    }

    /**
     * Requests the market version of this application in a background thread; the result is
     * delivered to the registered listeners.
     */
    public void getMarketPackageVersion(String packageName, OnVersionCheckListener listener) {

        addVersionCheckListener(listener);

        if (mTask == null) {
            mTask = new Thread(mRunnableVersion);
            mTask.start();
        }
    }

    /**
     * Gets current version of this application.
     */
    public String getCurrentPackageVersion(Context context) throws PackageManager.NameNotFoundException {
        // The package name is lowercased before the lookup.
        PackageInfo info = context.getPackageManager().getPackageInfo(
                context.getPackageName().toLowerCase(), PackageManager.GET_META_DATA);

        return info.versionName;
    }

    /**
     * This method calls back method what are listened.
     */
    private void callVersionCheckListeners(final String version) {
        if (mListeners != null) {
            synchronized (mListeners) {
                for (OnVersionCheckListener l : mListeners) {
                    l.onResult(version);
                }
            }
        }
    }

    /**
     * Returns market version of the given package.
     */
    private static String getMarketVersionInternal(String packageName) {
        Logger.debug(CLASS_NAME, "getMarketVersion", "package : " + packageName);

        URL mUrl = null;
        HttpURLConnection mConnection = null;
        BufferedReader mReader = null;
        String mData = "";

        try {
            mUrl = new URL("https://play.google.com/store/apps/details?id=" + packageName);
            mConnection = (HttpURLConnection) mUrl.openConnection();

            if (mConnection == null)
                return null;

            // Only a connect timeout of 5000 ms is set.
            mConnection.setConnectTimeout(5000);
            mConnection.setUseCaches(false);
            mConnection.setDoOutput(false);

            int resCode = mConnection.getResponseCode();
            // On a non-200 status mData stays empty, the token search below fails, and null is
            // returned.
            if (resCode == HttpURLConnection.HTTP_OK) {
                mReader = new BufferedReader(new InputStreamReader(
                        mConnection.getInputStream()));

                String line = null;
                while (true) {
                    line = mReader.readLine();
                    if (line == null)
                        break;
                    mData += line;
                }

                mReader.close();
            }

            mConnection.disconnect();

        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        } finally {
            if (mReader != null) {
                try {
                    mReader.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (mConnection != null) {
                mConnection.disconnect();
            }
        }

        // The version is the text after softwareVersion"> up to the next '<', searched within the
        // following 100 characters. For example, softwareVersion"> 1.2.3 </div> yields "1.2.3",
        // and a missing '<' in that window yields null.
        final String startToken1 = "softwareVersion\">";
        final String endToken1 = "<";

        // Initial position : first word of version
        int idx1 = mData.indexOf(startToken1);
        if (idx1 == -1) {
            return null;
        }
        mData = mData.substring(idx1 + startToken1.length(),
                Math.min(mData.length(), idx1 + startToken1.length() + 100));

        // End position
        idx1 = mData.indexOf(endToken1);
        if (idx1 == -1) {
            return null;
        }
        mData = mData.substring(0, idx1);

        return mData.trim();
    }

    /**
     * Checks whether the market version is newer than current version of this application.
     */
    public boolean needToUpdateD2DLibrary(String current, String market) {

        Logger.debug(CLASS_NAME, "needToUpdateD2DLibrary", "current: " + current + ", market : "
                + market);

        // Null or malformed input never asks for an update.
        if (current == null || market == null) {
            return false;
        }

        if (!isValid(current) || !isValid(market)) {
            return false;
        }

        String[] c = current.split("\\.");
        String[] m = market.split("\\.");

        // Only the major and minor parts are compared; the third part is ignored. Current 1.2.5
        // against market 1.3.0 gives true, against 1.2.9 gives false, and against 0.9.9 gives
        // false. Parts beyond int range make parseInt throw NumberFormatException.
        if (Integer.parseInt(m[0]) < Integer.parseInt(c[0])) {
            return false;
        } else {
            if (Integer.parseInt(m[0]) > Integer.parseInt(c[0])) {
                return true;
            } else {
                if (Integer.parseInt(m[1]) > Integer.parseInt(c[1])) {
                    return true;
                }
            }
        }

        return false;
    }

    private boolean isValid(String version) {
        final String expression = "[0-9]{1,256}\\.[0-9]{1,256}\\.[0-9]{1,256}";
        final CharSequence inputStr = version;

        Pattern pattern = Pattern.compile(expression, Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(inputStr);

        return matcher.matches();
    }

}
