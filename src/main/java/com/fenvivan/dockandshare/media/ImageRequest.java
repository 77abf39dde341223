/*
 * Loads a bitmap for a media source object on the I/O executor and hands it over on the main
 * thread, either to a Callback or into an ImageView, optionally cropped to a circle and faded in.
 * Builder.execute and load check the source's bitmap cache first and only start a background
 * request when there is no entry or it is undersized. A view is bound to its latest request
 * through a TaskHolder tag, and a finished request draws only if it is still that tag's task, so a
 * reused view never shows an older request's image. Cancellation sets a flag, cancels the Future
 * and drops pending posts. The flag is checked before the fetch, after it and inside each
 * main-thread post.
 */
package com.fenvivan.dockandshare.media;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import com.fenvivan.dockandshare.Caching.CachedBitmap;
import com.fenvivan.dockandshare.DocknShareApplication;
import com.fenvivan.dockandshare.Models.MediaSource.MediaSourceObject;
import com.fenvivan.dockandshare.R;
import com.fenvivan.dockandshare.device.MediaSourceDevice;

import java.lang.ref.WeakReference;
import java.util.Date;
import java.util.concurrent.Future;

public class ImageRequest implements Runnable {
    /**
     * Milliseconds, used both as the fade length and as the minimum time from creation to applying
     * a result over an existing image.
     */
    private static final int TRANSITION_TIME = 300;
    /**
     * Weak so a pending request does not keep the view alive; it is null for callback requests.
     */
    private WeakReference<ImageView> viewRef;
    private MediaSourceObject source;
    private int width;
    private int height;
    private Callback callback = null;
    private boolean cancelled = false;
    private boolean circular = false;
    private Future<?> future;
    private Handler handler = null;
    private boolean showEmpty = true;
    private boolean animate = true;
    /**
     * Creation time, compared in run to compute the post delay.
     */
    private Date startTime = new Date();

    private ImageRequest(Callback callback, WeakReference<ImageView> viewRef, MediaSourceObject source, int width, int height, boolean circular) {
        this.viewRef = viewRef;
        this.callback = callback;
        this.source = source;
        this.width = width;
        this.height = height;
        this.circular = circular;
    }

    public ImageRequest(ImageView view, MediaSourceObject source, int width, int height, boolean circular) {
        this(null, new WeakReference<>(view), source, width, height, circular);
    }

    public ImageRequest(Callback callback, MediaSourceObject source, int width, int height) {
        this(callback, null, source, width, height, false);
    }

    public void setShowEmpty(boolean showEmpty) {
        this.showEmpty = showEmpty;
    }

    public void setAnimate(boolean animate) {
        this.animate = animate;
    }

    public void execute() {
        try {
            // If submit throws, future stays null and the request never runs.
            future = Threads.getIoExecutor().submit(this);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void run() {
        android.os.Process.setThreadPriority(Threads.getHighestPriority());
        Bitmap bitmap = null;
        if (!isCancelled()) {
            try {
                // A failed fetch leaves bitmap null; the view path then falls back to
                // resolveBitmap.
                bitmap = source.getMediaSource().getBitmap(source, width, height);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (!isCancelled()) {
            // Results are applied on the main thread. The handler is kept so cancel() can drop
            // posts that have not run yet, and a post made after a cancel() checks it again.
            handler = new Handler(Looper.getMainLooper());
            if (callback != null) {
                final Bitmap sharedResult = bitmap;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // A null or recycled result reaches the callback as null.
                        if (!isCancelled())
                            callback.onLoaded(sharedResult == null || sharedResult.isRecycled() ? null : sharedResult);
                    }
                });
            } else {
                final ImageView target = getTargetView();
                // Draws only while the view is still bound to this request. A null fetch result is
                // shown only when showEmpty allows it, after falling back to the source's cached
                // bitmap.
                if (target != null && (bitmap != null || showEmpty)) {
                    final Bitmap sharedResult = circular ? circleCrop(resolveBitmap(bitmap), width, height) : resolveBitmap(bitmap);
                    long delay = 0;
                    // Example: the view already shows a bitmap and the result is ready 120 ms
                    // after creation, so the post waits 180 ms. After 400 ms, or with no bitmap in
                    // the view, the delay is 0.
                    if (hasBitmapDrawable(target)) {
                        Date currentTime = new Date();
                        long timePassed = currentTime.getTime() - startTime.getTime();
                        if (timePassed < TRANSITION_TIME) delay = TRANSITION_TIME - timePassed;
                    }
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (!isCancelled())
                                showBitmap(DocknShareApplication.getAppContext(), sharedResult, target, animate);
                        }
                    }, delay);
                }
            }
        }
    }

    private Bitmap resolveBitmap(Bitmap bitmap) {
        if (bitmap == null) {
            // Substitutes whatever getCachedBitmap returns for this source when nothing was
            // fetched.
            bitmap = source.getMediaSource().getCachedBitmap(source);
        }
        return bitmap;
    }

    /**
     * True when the view shows a non-null bitmap, either directly or as the second layer of a
     * TransitionDrawable built by showBitmap.
     */
    private static boolean hasBitmapDrawable(ImageView iv) {
        if (iv != null) {
            Drawable d = iv.getDrawable();
            if (d != null) {
                BitmapDrawable b;
                if (d instanceof TransitionDrawable) {
                    TransitionDrawable td = (TransitionDrawable) d;
                    if (td.getNumberOfLayers() < 1 || !(td.getDrawable(1) instanceof BitmapDrawable)) {
                        b = null;
                    } else {
                        b = (BitmapDrawable) td.getDrawable(1);
                    }
                } else if (d instanceof BitmapDrawable) {
                    b = (BitmapDrawable) d;
                } else {
                    b = null;
                }
                return b != null && b.getBitmap() != null;
            }
        }
        return false;
    }

    /**
     * The flag is set first, so a run already past its fetch still sees the cancellation at its
     * second check. mayInterruptIfRunning is passed to Future.cancel. Pending main-thread
     * posts are removed and cancelled tasks are purged from the executor queue.
     */
    public void cancel(boolean mayInterruptIfRunning) {
        cancelled = true;
        if (future != null) {
            future.cancel(mayInterruptIfRunning);
        }
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        Threads.getIoExecutor().purge();
    }

    public boolean isCancelled() {
        // Also picks up a cancel made directly on the Future; once true, the flag stays true.
        if (!cancelled && future != null) cancelled = future.isCancelled();
        return cancelled;
    }

    private ImageView getTargetView() {
        if (viewRef != null) {
            final ImageView view = viewRef.get();
            final ImageRequest task = getTask(view);
            // A later bind replaces the view's tag, so an older request gets null here and skips
            // drawing.
            if (this == task && view != null) return view;
        }
        return null;
    }

    /**
     * Scales to w x h and keeps only the pixels inside a circle centred on the bitmap with radius
     * h/2. SRC_IN draws the bitmap only where the circle was painted, so the circle's colour does
     * not matter. Example: 100x80 gives a circle at (50,40) with radius 40, which cuts off the
     * left and right edges. A null bitmap gives null.
     */
    private static Bitmap circleCrop(Bitmap bitmap, int w, int h) {
        if (bitmap == null) return null;
        Bitmap sbmp = Bitmap.createScaledBitmap(bitmap, w, h, false);
        Bitmap output = Bitmap.createBitmap(sbmp.getWidth(), sbmp.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        final Paint paint = new Paint();
        final Rect rect = new Rect(0, 0, sbmp.getWidth(), sbmp.getHeight());

        paint.setAntiAlias(true);
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(Color.BLUE);
        // The integer centre and radius come from the scaled size, so odd dimensions round down.
        canvas.drawCircle(sbmp.getWidth() / 2, sbmp.getHeight() / 2,
                sbmp.getHeight() / 2, paint);

        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(sbmp, rect, rect, paint);

        return output;
    }

    /**
     * Returns null for a null view, an unrelated tag or a request that has already been collected.
     */
    private static ImageRequest getTask(ImageView iv) {
        if (iv != null) {
            Object tag = iv.getTag();
            if (tag instanceof TaskHolder) {
                return ((TaskHolder) tag).getTask();
            }
        }
        return null;
    }

    /**
     * Cancels without interrupting and unbinds the view, leaving its current image in place; view
     * must not be null.
     */
    public static void clearRequest(ImageView view) {
        ImageRequest task = getTask(view);
        if (task != null) {
            task.cancel(false);
        }
        view.setTag(null);
    }

    private static void bind(ImageRequest task, ImageView view) {
        // The tag is set before execute so getTargetView already recognises this request when its
        // result arrives.
        view.setTag(new TaskHolder(task));
        task.execute();
    }

    private static void showBitmap(Context context, Bitmap bitmap, ImageView imageView, boolean animate) {
        if (imageView == null) return;
        // A null or recycled bitmap first clears the view, and a recycled one is then shown as null.
        if (bitmap == null || bitmap.isRecycled()) {
            imageView.setImageDrawable(null);
            bitmap = null;
        }
        // The fade from transparent is used only when nothing is shown yet; replacing an existing
        // bitmap, or a null context, swaps it directly.
        if (animate && !hasBitmapDrawable(imageView) && (context != null)) {
            Resources resources = context.getResources();
            Drawable[] drawables = new Drawable[2];
            drawables[0] = new ColorDrawable(resources.getColor(R.color.transparent));
            BitmapDrawable bitmapDrawable = new BitmapDrawable(resources, bitmap);
            drawables[1] = bitmapDrawable;
            TransitionDrawable drawable = new TransitionDrawable(drawables);
            imageView.setImageDrawable(drawable);
            drawable.startTransition(TRANSITION_TIME);
        } else {
            imageView.setImageBitmap(bitmap);
        }
    }

    /**
     * On a usable cache hit, the callback runs synchronously on the caller's thread and null is
     * returned. Otherwise the returned request lets the caller cancel it. Callback requests are
     * never bound to a view.
     */
    public static ImageRequest load(Callback callback, MediaSourceObject mediaSourceObject, int width, int height) {
        CachedBitmap cachedBitmap = mediaSourceObject.getMediaSource().getCacheEntry(mediaSourceObject);
        ImageRequest request = null;
        if (cachedBitmap == null || cachedBitmap.isUndersized(width, height)) {
            request = new ImageRequest(callback, mediaSourceObject, width, height);
            request.execute();
        } else {
            Bitmap bitmap = cachedBitmap.getBitmap();
            callback.onLoaded(bitmap == null || bitmap.isRecycled() ? null : bitmap);
        }
        return request;
    }

    public static class Builder {
        private int width = 0;
        private int height = 0;
        private ImageView view = null;
        private boolean allowEmpty = true;
        private boolean animate = true;
        private boolean circular = false;
        private MediaSourceObject source = null;

        public Builder(ImageView view, MediaSourceObject source) {
            this.view = view;
            this.source = source;
        }

        public Builder setSize(int width, int height) {
            this.width = width;
            this.height = height;
            return this;
        }

        public Builder setAllowEmpty(boolean allowEmpty) {
            this.allowEmpty = allowEmpty;
            return this;
        }

        public Builder setAnimate(boolean animate) {
            this.animate = animate;
            return this;
        }

        public Builder setCircular(boolean circular) {
            this.circular = circular;
            return this;
        }

        public void execute() {
            // Any earlier request on the view is cancelled first, so its late result cannot
            // overwrite this one.
            ImageRequest.clearRequest(view);
            MediaSourceDevice mediaSourceDevice = source.getMediaSource();
            if (mediaSourceDevice == null) return;
            CachedBitmap cachedBitmap = mediaSourceDevice.getCacheEntry(source);
            if (cachedBitmap == null || cachedBitmap.isUndersized(width, height)) {
                // An undersized entry is shown at once as a preview while the full-size request
                // runs; circleCrop returns null for a null cached bitmap, which showBitmap turns
                // into an empty view.
                if (cachedBitmap != null) {
                    Bitmap bitmap = circular ? circleCrop(cachedBitmap.getBitmap(), width, height) : cachedBitmap.getBitmap();
                    showBitmap(DocknShareApplication.getAppContext(), bitmap, view, animate);
                }
                ImageRequest imageRequest = new ImageRequest(view, source, width, height, circular);
                imageRequest.setShowEmpty(allowEmpty);
                imageRequest.setAnimate(animate);
                ImageRequest.bind(imageRequest, view);
            } else {
                // A placeholder is skipped when empty images are not allowed, leaving the view's
                // current image.
                if (cachedBitmap.isPlaceholder() && !allowEmpty)
                    return;
                // A placeholder entry is resolved through getCachedBitmap rather than the entry's
                // own bitmap.
                Bitmap bitmap = cachedBitmap.isPlaceholder() ? mediaSourceDevice.getCachedBitmap(source) : cachedBitmap.getBitmap();
                showBitmap(DocknShareApplication.getAppContext(), circular ? circleCrop(bitmap, width, height) : bitmap, view, animate);
            }
        }
    }

    public interface Callback {
        public void onLoaded(Bitmap result);
    }

    /**
     * The view's tag holds the request only weakly; once it is collected, getTask returns null and
     * the view counts as unbound.
     */
    static class TaskHolder {
        private final WeakReference<ImageRequest> taskRef;

        public TaskHolder(ImageRequest task) {
            taskRef = new WeakReference<>(task);
        }

        public ImageRequest getTask() {
            return taskRef.get();
        }
    }

}
