/*
 * A view that sets the loading_animation drawable as its background and starts it in the
 * constructor, so the animation runs as soon as the layout inflates the view.
 */
package com.zennemex.android;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.res.ResourcesCompat;

public class LoadingAnimationView extends View {
    public LoadingAnimationView(Context context, AttributeSet attrs) {
        super(context, attrs);
        Drawable drawable = ResourcesCompat.getDrawable(getResources(), R.drawable.loading_animation, null);
        setBackground(drawable);

        // The cast only works when the resource is an animation-list drawable.
        final AnimationDrawable animation = (AnimationDrawable) getBackground();
        animation.start();

        invalidate();
    }
}
