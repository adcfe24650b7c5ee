/*
 * Swaps the bitmap shown in an ImageView using a shrink animation followed by a grow animation.
 * start loads both animations and wires them together: the end of shrink sets the fetched bitmap
 * and starts grow, and the end of grow clears the flipping flag. It then asks ImageCache for the
 * URL's bitmap, with showing and animation turned off. When onImageShow(Bitmap) arrives, the
 * bitmap is stored and shrink starts, so the picture changes at the narrowest point. Calling start
 * during a flip only clears the flag.
 */
package com.galtevex.aircosmos.utils.ui;

import android.graphics.Bitmap;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.galtevex.aircosmos.R;
import com.galtevex.aircosmos.utils.ImageCache;

/**
 * Flips images imitating their cards. Use this class when the image is already loaded (otherwise just use the ImageCache which has built-in
 * animations).
 */
public class ImageFlipper implements ImageCache.ImageCacheListener{
    private ImageView _imageView;
    private Bitmap _bmp;
    /**
     * This is true from start until grow ends, and it is read by start and isFlipping.
     */
    private boolean _isFlipping = false;
    private Animation _shrink,_grow;
    
    public ImageFlipper() {}

    public void start(ImageView imageView, String imageUrl) {
        if(_isFlipping) {
            _isFlipping = false;
            return;
        }
        else {
            _isFlipping = true;
            _imageView = imageView;
            _shrink = AnimationUtils.loadAnimation(_imageView.getContext(), R.anim.shrink);
            _grow = AnimationUtils.loadAnimation(_imageView.getContext(), R.anim.grow);
            _shrink.setAnimationListener(new Animation.AnimationListener(){
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // onImageShow stores _bmp before it starts shrink, so this is the newly loaded
                    // image.
                    _imageView.setImageBitmap(_bmp);
                    _imageView.startAnimation(_grow);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            _grow.setAnimationListener(new Animation.AnimationListener(){
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // Clearing the flag here lets the next start call begin a new flip rather than
                    // only reset the flag.
                    _isFlipping = false;
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            
            // No view is passed to the cache, so the result reaches this class only through the
            // listener callbacks.
            ImageCache ic = new ImageCache(null, imageUrl);
            ic.setListener(this).doNoShowImage().disableAnimation().execute();
        }
    }

    // IMAGE CACHE LISTENER
    @Override
    public void onImageShow() {
    }
    
    @Override
    public void onImageShow(Bitmap bmp) {
        _bmp = bmp;
        _imageView.startAnimation(_shrink);
    }
    
    @Override
    public void onImageFail() {
    }
    
    public boolean isFlipping() {
        return _isFlipping;
    }
}
