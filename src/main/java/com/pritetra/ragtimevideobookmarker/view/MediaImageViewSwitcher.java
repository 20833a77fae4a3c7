/*
 * Shows a placeholder image until a bitmap is ready, then switches to an image view holding that
 * bitmap. Both constructors run init, which adds the placeholder first and the loaded image
 * second, so child 0 is the placeholder and child 1 the image. The fade animations play only when
 * setImageBitmap is asked to animate; showPlaceholder and the unanimated path switch at once.
 */
package com.pritetra.ragtimevideobookmarker.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ViewSwitcher;

import com.pritetra.ragtimevideobookmarker.R;

public class MediaImageViewSwitcher extends ViewSwitcher {
    /**
     * These indices depend on the order in which initChildViews adds the two children.
     */
    private static final int PLACEHOLDER_INDEX = 0;
    private static final int LOADED_IMAGE_INDEX = 1;

    private ImageView _loadedImageView;

    public MediaImageViewSwitcher(final Context context) {
        super(context);
        init();
    }

    public MediaImageViewSwitcher(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        setupAnimations();
        initChildViews();
    }

    private void setupAnimations() {
        final Context context = getContext();
        final Animation animIn = AnimationUtils.loadAnimation(context, R.anim.fade_in_media_image_view);
        setInAnimation(animIn);
        final Animation animOut = AnimationUtils.loadAnimation(context, R.anim.fade_out_media_image_view);
        setOutAnimation(animOut);
    }

    private void initChildViews() {
        final LayoutInflater inflater = LayoutInflater.from(getContext());
        final View placeholder = inflater.inflate(R.layout.video_placeholder_image_view, this, false);
        this.addView(placeholder);
        _loadedImageView = (ImageView) inflater.inflate(R.layout.loaded_video_image_view, this, false);
        this.addView(_loadedImageView);
    }

    public void setImageBitmap(final Bitmap bitmap, final boolean animated) {
        // The bitmap is set before switching so the incoming child already shows the new image
        // while it fades in.
        _loadedImageView.setImageBitmap(bitmap);
        if (animated) {
            setDisplayedChild(LOADED_IMAGE_INDEX);
        }
        else {
            setDisplayedChildWithoutAnimation(LOADED_IMAGE_INDEX);
        }
    }

    public void setImageViewContentDescription(final int contentDescriptionId) {
        final Context context = getContext();
        final String contentDescription = context.getString(contentDescriptionId);
        _loadedImageView.setContentDescription(contentDescription);
    }

    public void showPlaceholder() {
        setDisplayedChildWithoutAnimation(PLACEHOLDER_INDEX);
    }

    /**
     * Both animations are cleared around setDisplayedChild and restored in finally, so even if the
     * switch throws, later animated switches still fade.
     */
    private void setDisplayedChildWithoutAnimation(final int index) {
        final Animation inBackup = getInAnimation();
        final Animation outBackup = getOutAnimation();
        final Animation nullAnim = null;
        try {
            setInAnimation(nullAnim);
            setOutAnimation(nullAnim);
            setDisplayedChild(index);
        }
        finally {
            setInAnimation(inBackup);
            setOutAnimation(outBackup);
        }
    }
}
