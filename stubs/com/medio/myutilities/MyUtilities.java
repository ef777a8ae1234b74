// MyUtilities from the maker's utility library: analytics logging (to Log only, no analytics server here),
// network check and down-sampled bitmap decoding/loading.
package com.medio.myutilities;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.support.v4.util.LruCache;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.google.android.gms.analytics.Tracker;

import java.lang.ref.WeakReference;

@SuppressWarnings("deprecation")
public class MyUtilities {
    private static final String TAG = "MyUtilities";

    private MyUtilities() {
    }

    public static void sendExceptionToAnalytics(Context context, Tracker tracker, Exception e) {
        Log.e(TAG, "Exception reported", e);
    }

    public static void sendEventToAnalytics(Tracker tracker, String category, String action, String label) {
        Log.i(TAG, "Event: category=" + category + ", action=" + action + ", label=" + label);
    }

    public static boolean checkNetworkConnection(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null)
            return false;
        android.net.NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    // Largest power of 2 that keeps the decoded size at least reqWidth x reqHeight.
    private static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        int height = options.outHeight;
        int width = options.outWidth;
        int inSampleSize = 1;
        if (height > reqHeight || width > reqWidth) {
            int halfHeight = height / 2;
            int halfWidth = width / 2;
            while ((halfHeight / inSampleSize) >= reqHeight && (halfWidth / inSampleSize) >= reqWidth)
                inSampleSize *= 2;
        }
        return inSampleSize;
    }

    public static Bitmap decodeSampledBitmapFromResourceMemOpt(Context context, Tracker tracker, Resources res,
            int resId, int reqWidth, int reqHeight, Bitmap.Config config) {
        if (resId == 0 || res == null)
            return null;
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeResource(res, resId, options);
            if (options.outWidth <= 0 || options.outHeight <= 0)
                return null;
            options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
            options.inJustDecodeBounds = false;
            options.inPreferredConfig = config;
            return BitmapFactory.decodeResource(res, resId, options);
        } catch (OutOfMemoryError e) {
            Log.e(TAG, "Out of memory decoding resource " + resId, e);
            return null;
        } catch (Exception e) {
            sendExceptionToAnalytics(context, tracker, e);
            return null;
        }
    }

    public static void loadBitmap(Context context, Tracker tracker, int resId, ImageView imageView, int width,
            int height, Bitmap.Config config, LruCache<String, Bitmap> cache) {
        Object tag = imageView.getTag();
        int position = tag instanceof ImageHolder ? ((ImageHolder) tag).position : -1;
        Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        new BitmapLoader(appContext, tracker, resId, imageView, position, width, height,
                config, cache).executeOnExecutor(android.os.AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private static class BitmapLoader extends android.os.AsyncTask<Void, Void, Bitmap> {
        private final Context context;
        private final Tracker tracker;
        private final int resId;
        private final WeakReference<ImageView> imageViewRef;
        private final int position;
        private final int width;
        private final int height;
        private final Bitmap.Config config;
        private final LruCache<String, Bitmap> cache;

        BitmapLoader(Context context, Tracker tracker, int resId, ImageView imageView, int position, int width,
                int height, Bitmap.Config config, LruCache<String, Bitmap> cache) {
            this.context = context;
            this.tracker = tracker;
            this.resId = resId;
            this.imageViewRef = new WeakReference<ImageView>(imageView);
            this.position = position;
            this.width = width;
            this.height = height;
            this.config = config;
            this.cache = cache;
        }

        @Override
        protected Bitmap doInBackground(Void... params) {
            Bitmap bitmap = decodeSampledBitmapFromResourceMemOpt(context, tracker, context.getResources(), resId,
                    width, height, config);
            if (bitmap != null && cache != null)
                cache.put(String.valueOf(resId), bitmap);
            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            ImageView imageView = imageViewRef.get();
            if (bitmap == null || imageView == null)
                return;
            Object tag = imageView.getTag();
            // The view may have been recycled for another row while decoding.
            if (tag instanceof ImageHolder && ((ImageHolder) tag).position == position) {
                imageView.setImageBitmap(bitmap);
                if (((ImageHolder) tag).progressBar != null)
                    ((ImageHolder) tag).progressBar.setVisibility(View.INVISIBLE);
            }
        }
    }
}
