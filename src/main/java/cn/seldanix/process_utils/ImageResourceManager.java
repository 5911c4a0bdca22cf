package cn.seldanix.process_utils;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParserException;

/**
 * @Description Image loader and destroyer, it is a lightweight resource manager
 * which converts the bitmap, image path and url to drawable with
 * recycle manner.
 * 
 */
public class ImageResourceManager {
    private static final String TAG = "ImageResourceManager";
    
    /*
     * Global instance for ImageResourceManager class
     */
    private static ImageResourceManager mGlobalInstance = null;
    /*
     * Global application context
     */
    private Context mContext;

    /*
     * Constant value for image decoding
     */
    private final static float SCALE_FACTOR = 0.75f;

    /*
     * Default density value for image decoding   
     */
    private static final int DEFAULT_DENSITY = 240;

    /*
     * Bit map default configuration
     */
    private static final Bitmap.Config DEFAULT_BITMAP_CONFIG = Bitmap.Config.RGB_565;

    /*
     * Default main thread handler
     */
    private Handler mMainThreadHandler;

    /**
     * @Description Initialize ImageResourceManager global instance
     * @param context current application context
     * @param main_thread_handler Main thread handler.
     * @return There is no return value
     */
    public static void initial(Context context, Handler main_thread_handler) {
        // A second call is ignored, so the first context and handler stay for the process. Until
        // initial() runs, getInstance() returns null.
        if (mGlobalInstance != null) {
            Log.e(TAG, "initial(): already initialized");
        } else {
            mGlobalInstance = new ImageResourceManager(context,
                    main_thread_handler);
        }
    }

    /**
     * @Description Get global instance of ImageResourceManager singleton
     * @return Help to get global instance of ImageResourceManager singleton
     */
    public static ImageResourceManager getInstance() {
        return mGlobalInstance;
    }

    /**
     * @Description
     * @param context Current global application context.
     * @param main_thread_handler Main thread handler.
     * @return There is no return value.
     */
    private ImageResourceManager(Context context, Handler main_thread_handler) {
        mContext = context;
        mMainThreadHandler = main_thread_handler;
    }

    /**
     * @Description load image from specify file absolute full path
     * @param parent_view Parent frame layout, the name of parameter
     *            "parent_view" is a little misleading because this
     *            parameter can be called as the container
     *            [ parent_view.addView(image_view, new
     *            FrameLayout.LayoutParams(LayoutParams.FILL_PARENT,
     *            LayoutParams.FILL_PARENT)) ]
     * @param files_path Specify the file path.
     * @return There is no return value.
     */
    public void loadImageFromFile(FrameLayout parent_view, String files_path) {
        ImageView inner_image_view;

        inner_image_view = new ImageView(mContext);
        // decodeFile returns null for a missing or undecodable file. The view is still added and
        // tracked, and unloading it later fails on the bitmap cast.
        Bitmap bitmap_src = BitmapFactory.decodeFile(files_path,
                getBitmapOptions(mContext));
        inner_image_view.setScaleType(ImageView.ScaleType.FIT_XY);

        inner_image_view.setImageBitmap(bitmap_src);
        // set to be software layer
        inner_image_view
                .setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        // addView must come before addTrackToken. Unload code expects the image at index 0 and the
        // token at index 1, so the container has to be empty beforehand.
        parent_view.addView(inner_image_view,
                new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.MATCH_PARENT));
        addTrackToken(parent_view, files_path);
    }

    /**
     * @Description load a QR code image generated from the specify url
     * @param parent_view Parent frame layout, the name of parameter
     *            "parent_view" is a little misleading because this
     *            parameter can be called as the container
     *            [ parent_view.addView(image_view, new
     *            FrameLayout.LayoutParams(LayoutParams.FILL_PARENT,
     *            LayoutParams.FILL_PARENT)) ]
     * @param url Text to encode into the QR code.
     * @return There is no return value.
     */
    public void loadImageFromUrl(FrameLayout parent_view,
            String url) {
        ImageView inner_image_view;
        inner_image_view = new ImageView(mContext);
        Bitmap bitmap_src = null;
		if (url != null && !"".equals(url)) {
			// The QR bitmap is fixed at 300x300 px. FIT_XY then stretches it to the container, so
			// a non-square container distorts it.
			bitmap_src = QrGenerator.CreateQrCode(url, 300, 300);
			Log.i("bmp", url);
		}
        // On a null or empty url, or a failed encode, nothing is added or tracked. unloadImage on
        // this container then finds no child and does nothing.
        if (bitmap_src == null) {
			Log.e(TAG, "loadImageFromUrl(): failed to create QR bitmap");
		} else {
			inner_image_view.setScaleType(ImageView.ScaleType.FIT_XY);
			inner_image_view.setImageBitmap(bitmap_src);
            // set to be software layer
            inner_image_view
                    .setLayerType(View.LAYER_TYPE_SOFTWARE, null);
			parent_view.addView(inner_image_view,
					new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
							FrameLayout.LayoutParams.MATCH_PARENT));
			addTrackToken(parent_view, url);
		}
    }

    /**
     * @Description Load image from specify resource id which is statically
     *              packaged into APK
     * @param parent_view Parent view of inner image view to be loaded 
     * @param resource_id Resource id of image
     * @return There is no return value.
     */
    public void loadImage(FrameLayout parent_view, int resource_id) {
        ImageView inner_image_view;

        inner_image_view = new ImageView(mContext);
        Bitmap bitmap_src = BitmapFactory.decodeResource(
                mContext.getResources(), resource_id,
                ImageResourceManager.getBitmapOptions(mContext));
        inner_image_view.setScaleType(ImageView.ScaleType.FIT_XY);

        inner_image_view.setImageBitmap(bitmap_src);
        // set to be software layer
        inner_image_view
                .setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        parent_view.addView(inner_image_view,
                new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.MATCH_PARENT));
        addTrackToken(parent_view, resource_id);
    }

    /**
     * A counter only for loadImageFromBitmap. The returned tokens start at 1, so -1 can only mean
     * failure.
     */
    private int mBitmapToken = 0;

    /**
     * @Description Streaming function which load image from given bitmap
     * @param parent_view Parent view of inner image view to be loaded
     * @param bitmap_src Source bitmap to create image view
     * @return If success then return token index else return -1;
     */
    public int loadImageFromBitmap(FrameLayout parent_view, Bitmap bitmap_src) {
        int result_token = -1;
        if (parent_view == null || bitmap_src == null) {
            Log.e(TAG,
                    "loadImageFromBitmap(): parameter ERROR, parent_view or bitmap_src is NULL");
            return result_token;
        }
        ImageView inner_image_view;

        inner_image_view = new ImageView(mContext);
        inner_image_view.setScaleType(ImageView.ScaleType.FIT_XY);

        inner_image_view.setImageBitmap(bitmap_src);
        // set to be software layer
        inner_image_view
                .setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        parent_view.addView(inner_image_view,
                new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.MATCH_PARENT));
        // The token is not used to find anything here, so callers that want to recycle must keep
        // their own reference to the bitmap.
        mBitmapToken++;
        addTrackToken(parent_view, "Bitmap_" + mBitmapToken);
        result_token = mBitmapToken;
        return result_token;
    }

    /**
     * @Description Unload the image in the given parent view and recycle its
     *              bitmap
     * @param parent_view given parent view containing inner image
     * @return void
     */

    public void unloadImage(FrameLayout parent_view) {
        unloadImage(parent_view, true);
    }

    public void unloadImage(FrameLayout parent_view, boolean do_gc) {
        // The token is read from index 1 before removeAllViews wipes it. Calling this on an empty
        // container throws, because index 1 is missing.
        deleteTrackToken(parent_view);
        ImageView inner_image_view = (ImageView) parent_view.getChildAt(0);
        if (inner_image_view != null) {
            // This cast works only for bitmap images. An animation loaded into the container
            // throws ClassCastException here, so use unloadAnimationImage for those.
            BitmapDrawable bitmap_drawable = (BitmapDrawable) (inner_image_view
                    .getDrawable());
            Bitmap view_bitmap = bitmap_drawable.getBitmap();
            if (view_bitmap != null && !view_bitmap.isRecycled()) {
                // The bitmap is recycled even if the caller passed it in through
                // loadImageFromBitmap. The caller must not draw it afterwards.
                view_bitmap.recycle();
            }
            inner_image_view.setImageBitmap(null);
            parent_view.removeAllViews();
            if (do_gc) {
                delayGC();
            }
        }
    }

    /**
     * @Description Unload image without recycle, user can manually recycle by
     *              bitmap token
     * @param parent_view Parent view of inner image view to be unloaded
     * @return There is no return value
     */
    public void unloadImageWithoutRecycle(FrameLayout parent_view) {
        // The bitmap is left alive. The caller owns it and must recycle it.
        deleteTrackToken(parent_view);
        parent_view.removeAllViews();
    }

    /**
     * @Description Load Animation Image to a specific parent layout.
     * @param parent_view Specify the parent layout.
     * @param resource_id The resource of animation drawable.
     * @return There is no return value.
     */
    public void loadAnimationImage(FrameLayout parent_view, int resource_id) {
        loadAnimationImage(parent_view, resource_id, false);
    }

    public void loadAnimationImage(FrameLayout parent_view, int resource_id,
            boolean high_use_frequence) {
        ImageView inner_image_view;
        inner_image_view = new ImageView(mContext);
        AnimationDrawable ad = null;
        try {
            // A parse failure leaves ad null. The empty view is still added, and
            // unloadAnimationImage later throws on ad.stop().
            ad = (AnimationDrawable) Drawable.createFromXml(
                    mContext.getResources(), mContext.getResources().getXml(
                            resource_id));
        } catch (Resources.NotFoundException e1) {
            Log.e(TAG, "loadAnimationImage NotFoundException");
        } catch (XmlPullParserException e1) {
            Log.e(TAG, "loadAnimationImage XmlPullParserException");
        } catch (IOException e1) {
            Log.e(TAG, "loadAnimationImage IOException");
        }
        inner_image_view.setScaleType(ImageView.ScaleType.FIT_XY);

        inner_image_view.setImageDrawable(ad);
        // set to be software layer
        inner_image_view
                .setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        parent_view.addView(inner_image_view,
                new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.MATCH_PARENT));
        // The "_HighUseFrequence" suffix marks the frames to be kept, not recycled, on unload. The
        // resource id is not given a counter in that case.
        if (high_use_frequence) {
            addTrackToken(parent_view, resource_id + "_HighUseFrequence");
        } else {
            addTrackToken(parent_view, resource_id);
        }
    }

    public void unloadAnimationImage(FrameLayout parent_view) {
        unloadAnimationImage(parent_view, true);
    }

    public void unloadAnimationImage(FrameLayout parent_view, boolean do_gc) {
        deleteTrackToken(parent_view);
        // This cast expects the view from loadAnimationImage.
        ImageView inner_image_view = (ImageView) parent_view.getChildAt(0);
        if (inner_image_view != null) {
            AnimationDrawable ad = (AnimationDrawable) (inner_image_view
                    .getDrawable());
            ad.stop();
            boolean high_use_frequence = false;
            String track_token = getTrackToken(parent_view);
            // The token is read before any views are removed. indexOf must be > 0, which holds
            // because the resource id always comes before the suffix.
            if (track_token != null
                    && track_token.indexOf("HighUseFrequence") > 0) {
                high_use_frequence = true;
            }
            if (!high_use_frequence) {
                for (int i = 0; i < ad.getNumberOfFrames(); i++) {
                    Drawable frame = ad.getFrame(i);
                    if (frame instanceof BitmapDrawable) {
                        Bitmap frame_bitmap = ((BitmapDrawable) frame)
                                .getBitmap();
                        if (frame_bitmap != null && !frame_bitmap.isRecycled()) {
                            frame_bitmap.recycle();
                        }
                    }
                    // Clearing callbacks drops the frames' links to the view so the view can be
                    // collected even when the bitmaps are shared.
                    frame.setCallback(null);
                }
            }
            ad.setCallback(null);
            parent_view.removeAllViews();
            if (do_gc) {
                delayGC();
            }
        }
    }

    /**
     * Tokens that are still loaded, used only for debug printing. Duplicate strings are possible,
     * and remove() drops only the first match.
     */
    private List<String> mImageResourceTrack = new ArrayList<String>();

    public void printTrackedImageToken() {
        Log.d(TAG, "Tracked image list size=" + mImageResourceTrack.size());
        for (int i = 0; i < mImageResourceTrack.size(); i++) {
            String image_token = mImageResourceTrack.get(i);
            Log.d(TAG,
                    "Tracked image: token(res_id + count index)=" + image_token);
        }
    }

    private void addTrackToken(FrameLayout parent_view, String track_token) {
        TextView track_token_view = new TextView(mContext);
        track_token_view.setText(track_token);
        track_token_view.setVisibility(View.GONE);
        parent_view.addView(track_token_view, new FrameLayout.LayoutParams(0, 0));
        mImageResourceTrack.add(track_token);
    }

    /**
     * The counter suffix keeps loads of the same resource apart. For example resource 42 loaded
     * twice gives "42_1" and "42_2".
     */
    private void addTrackToken(FrameLayout parent_view, int resource_id) {
        token_count++;
        String track_token = String.valueOf(resource_id) + "_" + token_count;
        addTrackToken(parent_view, track_token);
    }

    private int token_count = 0;

    private String getTrackToken(FrameLayout parent_view) {
        // Index 1 is where addTrackToken puts the token, because the image view is always added
        // first.
        View token_view = parent_view.getChildAt(1);
        String track_token = null;
        if (token_view != null && token_view instanceof TextView) {
            TextView token_text_view = (TextView) token_view;
            // This cast works only because setText was given a String and the TextView keeps it as
            // is.
            track_token = (String) token_text_view.getText();
        }
        return track_token;
    }

    private void deleteTrackToken(FrameLayout parent_view) {
        // Index 1 must hold the token TextView. Any other view type at that index throws a
        // ClassCastException.
        TextView token_view = (TextView) parent_view.getChildAt(1);
        if (token_view != null) {
            String track_token = (String) token_view.getText();
            mImageResourceTrack.remove(track_token);
        }
    }

    // Triggers a garbage collection on the main thread
    Runnable mGCProcess = new Runnable() {

        @Override
        public void run() {
            System.gc();
        }
    };

    private void delayGC() {
        // The earlier GC request is removed first, so a burst of unloads within 2 s leads to one
        // System.gc() call, not one per unload.
        mMainThreadHandler.removeCallbacks(mGCProcess);
        mMainThreadHandler.postDelayed(mGCProcess, 2000);
    }

    /**
     * @Description Generate BitmapFactory.Options
     * @param context The current application context.
     * @return Decoding options using the default density.
     */
    private static BitmapFactory.Options getBitmapOptions(Context context) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // inDensity and inTargetDensity are the same, so no scaling happens. Bitmaps decode at
        // their stored pixel size, and SCALE_FACTOR and DEFAULT_BITMAP_CONFIG are not used.
        options.inScaled = true;
        options.inJustDecodeBounds = false;
        options.inDensity = DEFAULT_DENSITY;
        options.inTargetDensity = DEFAULT_DENSITY;
        return options;
    }
}
