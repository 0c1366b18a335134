// Stand-in for MPAndroidChart's Easing (com.github.mikephil.charting.animation): the easing the
// app names, usable as an animator's interpolator.
package com.github.mikephil.charting.animation;

import android.animation.TimeInterpolator;

public class Easing {

    public enum EasingOption implements TimeInterpolator {
        EaseInOutQuad;

        @Override
        public float getInterpolation(float t) {
            return t < 0.5f ? 2 * t * t : 1 - (2 - 2 * t) * (2 - 2 * t) / 2;
        }
    }
}
