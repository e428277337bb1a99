/*
 * Lets the user pick an image by tapping an ImageView, then loads it off the main thread, scaled
 * and center-cropped and optionally made circular, and shows it in that view. A click on the view
 * starts a pick intent, and the host must pass its result to onActivityResult, which stores the
 * returned Uri and starts the background load. The Uri is the only state kept across recreation:
 * saveState writes it, and restoreState reads it back and reloads the image. Size and circle
 * settings take effect only for loads started after they are set.
 */
package app.zenrovia.controller;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.widget.ImageView;

import app.zenrovia.util.PicassoCircleTransform;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import de.keyboardsurfer.android.widget.crouton.Configuration;
import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

public class ImageLoaderHelper {

    /**
     * Links the pick intent to its result; onActivityResult ignores any other request code.
     */
    private static final int REQ_IMAGE_PICK = 12;
    private static final String TAG = ImageLoaderHelper.class.getSimpleName();
    private static final String IMAGE_URI = "image_uri";

    /**
     * Set by getBitmapFromIntent or restoreState; it is null until an image has been picked.
     */
    private Uri selectedUri;
    /**
     * Written on the background thread and read in onPostExecute; if a load fails it keeps its
     * previous bitmap.
     */
    private Bitmap image;
    private final Activity activity;
    private final ImageView imageView;
    private ImageLoadedListener listener;

    /**
     * Target size in pixels passed to Picasso's resize; it is 320 by 320 unless a setter changes
     * it.
     */
    private int requestedWidth = 320;
    private int requestedHeight = 320;

    public boolean makeCircle = false;

    public interface ImageLoadedListener {
        void onImageLoaded();
    }

    public void saveState(Bundle outState) {
        if (selectedUri != null) {
            outState.putParcelable(IMAGE_URI, selectedUri);
        }
    }

    /**
     * A null bundle or a bundle without the key leaves the helper unchanged; otherwise the image
     * is decoded again from the Uri, since no bitmap is saved.
     */
    public void restoreState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            selectedUri = savedInstanceState.getParcelable(IMAGE_URI);

            if (selectedUri != null) {
                loadImageFromUriAsync();
            }
        }
    }

    public ImageLoaderHelper(final Activity activity, final ImageView userIconView) {
        this.activity = activity;
        this.imageView = userIconView;

        userIconView.setOnClickListener(v -> {
            Intent i = new Intent(Intent.ACTION_PICK);
            i.setType("image/*");
            activity.startActivityForResult(i, REQ_IMAGE_PICK);
        });
    }

    /**
     * The pick is started from the fragment, so the result arrives at the fragment's
     * onActivityResult; the activity is read at construction, so the fragment must already be
     * attached.
     */
    public ImageLoaderHelper(final Fragment fragment, final ImageView userIconView) {
        this.activity = fragment.getActivity();
        this.imageView = userIconView;

        userIconView.setOnClickListener(v -> {
            Intent i = new Intent(Intent.ACTION_PICK);
            i.setType("image/*");
            fragment.startActivityForResult(i, REQ_IMAGE_PICK);
        });
    }

    /**
     * A cancelled pick or another request code returns without touching the current Uri or image.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQ_IMAGE_PICK
                || resultCode != Activity.RESULT_OK) {
            return;
        }

        getBitmapFromIntent(data);
    }

    /**
     * Replaces the selected Uri with the intent's data and starts a new load; data must not be
     * null.
     */
    public void getBitmapFromIntent(Intent data) {
        selectedUri = data.getData();
        loadImageFromUriAsync();
    }

    /**
     * Runs on the thread pool executor, so several loads can overlap; each task shows its own
     * loading message that only its onPostExecute dismisses.
     */
    private void loadImageFromUriAsync(){
        new AsyncTask<Void, Void, Void>() {

            public Crouton crouton;

            @Override
            protected void onPreExecute() {
                crouton = Crouton.makeText(activity, "Loading image...", Style.CONFIRM);
                crouton.setConfiguration(
                        new Configuration.Builder()
                                .setDuration(Configuration.DURATION_INFINITE)
                                .build()
                );
                crouton.show();
            }

            @Override
            protected Void doInBackground(Void... params) {
                try {
                    RequestCreator requestCreator = Picasso.with(activity)
                            .load(selectedUri)
                            .resize(requestedWidth, requestedHeight)
                            .centerCrop();

                    if (makeCircle) {
                        requestCreator = requestCreator.transform(new PicassoCircleTransform());
                    }
                    // get() blocks this background thread until Picasso has decoded, resized and
                    // transformed the bitmap.
                    image = requestCreator.get();
                } catch (Exception e) {
                    Crouton.showText(activity, "Could not load image", Style.ALERT);
                    Log.e(TAG, "Loading image failed", e);
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                // Runs on the main thread whether or not loading succeeded, so the view gets the
                // current bitmap, the message is cancelled and the listener is called.
                imageView.setImageBitmap(image);
                crouton.cancel();
                if (listener != null) {
                    listener.onImageLoaded();
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
    }

    public void setMakeCircle(boolean makeCircle) {
        this.makeCircle = makeCircle;
    }

    public void setRequestedHeight(int requestedHeight) {
        this.requestedHeight = requestedHeight;
    }

    public void setRequestedWidth(int requestedWidth) {
        this.requestedWidth = requestedWidth;
    }

    public Uri getSelectedUri() {
        return selectedUri;
    }

    public Bitmap getImage() {
        return image;
    }

    public void setListener(ImageLoadedListener listener) {
        this.listener = listener;
    }
}
