// Stand-in for MPAndroidChart's RadarChart (com.github.mikephil.charting.charts): draws the web
// (spokes and rings) and each data set's polygon, scaled to the y-axis range, with the x-axis
// formatter's labels round it. Display only: no touch, legend or description.
package com.github.mikephil.charting.charts;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.animation.Easing;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.RadarData;
import com.github.mikephil.charting.interfaces.datasets.IRadarDataSet;

import java.util.Arrays;

public class RadarChart extends View {

    private final XAxis xAxis = new XAxis();
    private final YAxis yAxis = new YAxis();
    private final Description description = new Description();
    private final Legend legend = new Legend();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private RadarData data;
    private boolean touchEnabled = true;
    private boolean rotationEnabled = true;
    private float webLineWidth = 2.5f;
    private float webLineWidthInner = 1.5f;
    private int webColor = Color.rgb(122, 122, 122);
    private int webAlpha = 150;
    private float phaseX = 1f;
    private float phaseY = 1f;
    private ValueAnimator animator;

    public RadarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Description getDescription() {
        return description;
    }

    public Legend getLegend() {
        return legend;
    }

    public XAxis getXAxis() {
        return xAxis;
    }

    public YAxis getYAxis() {
        return yAxis;
    }

    public void setTouchEnabled(boolean enabled) {
        touchEnabled = enabled;
    }

    public void setRotationEnabled(boolean enabled) {
        rotationEnabled = enabled;
    }

    public void setWebLineWidth(float width) {
        webLineWidth = width;
    }

    public void setWebLineWidthInner(float width) {
        webLineWidthInner = width;
    }

    public void setWebColor(int color) {
        webColor = color;
    }

    public void setWebAlpha(int alpha) {
        webAlpha = alpha;
    }

    public void setData(RadarData data) {
        this.data = data;
        invalidate();
    }

    // Grows the angles (phaseX) and the radii (phaseY) from 0 to 1 over their durations.
    public void animateXY(final int durationX, final int durationY,
                          final Easing.EasingOption easingX, final Easing.EasingOption easingY) {
        if (animator != null) {
            animator.cancel();
        }
        final int duration = Math.max(durationX, durationY);
        animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(duration);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator a) {
                float elapsed = a.getAnimatedFraction() * duration;
                phaseX = easingX.getInterpolation(Math.min(1f, elapsed / durationX));
                phaseY = easingY.getInterpolation(Math.min(1f, elapsed / durationY));
                invalidate();
            }
        });
        animator.start();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (data == null) {
            return;
        }
        int count = 0;
        for (IRadarDataSet set : data.getDataSets()) {
            count = Math.max(count, set.getEntryCount());
        }
        float density = getResources().getDisplayMetrics().density;
        float textSize = xAxis.getTextSize() * density;
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        float radius = Math.min(cx, cy) - textSize * 2;
        float slice = 360f / count;

        // Spokes, then one ring per y-axis label step.
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(webColor);
        paint.setAlpha(webAlpha);
        paint.setStrokeWidth(webLineWidth * density);
        for (int j = 0; j < count; j++) {
            canvas.drawLine(cx, cy, x(cx, radius, 270 + slice * j), y(cy, radius, 270 + slice * j), paint);
        }
        paint.setStrokeWidth(webLineWidthInner * density);
        int steps = yAxis.getLabelCount() - 1;
        for (int i = 1; i <= steps; i++) {
            float[] radii = new float[count];
            Arrays.fill(radii, radius * i / steps);
            canvas.drawPath(polygon(cx, cy, radii, slice), paint);
        }

        // Each set's polygon: value scaled into the y-axis range.
        float range = yAxis.getAxisMaximum() - yAxis.getAxisMinimum();
        for (IRadarDataSet set : data.getDataSets()) {
            float[] radii = new float[set.getEntryCount()];
            for (int j = 0; j < radii.length; j++) {
                radii[j] = radius * (set.getEntryForIndex(j).getValue() - yAxis.getAxisMinimum()) / range * phaseY;
            }
            Path path = polygon(cx, cy, radii, slice * phaseX);
            if (set.isDrawFilledEnabled()) {
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(set.getFillColor());
                paint.setAlpha(set.getFillAlpha());
                canvas.drawPath(path, paint);
            }
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(set.getColor());
            paint.setStrokeWidth(set.getLineWidth() * density);
            canvas.drawPath(path, paint);
        }

        // Only x-axis labels are drawn here; MPAndroidChart also writes the y-axis values along
        // the web unless y-axis labels are turned off.
        if (xAxis.isEnabled()) {
            paint.setStyle(Paint.Style.FILL);
            // Labels are always black in this stub, whereas MPAndroidChart takes the x-axis text
            // colour.
            paint.setColor(Color.BLACK);
            paint.setTextSize(textSize);
            paint.setTextAlign(Paint.Align.CENTER);
            for (int j = 0; j < count; j++) {
                String label = xAxis.getValueFormatter().getFormattedValue(j, xAxis);
                float r = radius + textSize;
                canvas.drawText(label, x(cx, r, 270 + slice * j), y(cy, r, 270 + slice * j) + textSize / 3, paint);
            }
        }
    }

    // A closed path through one point per radius, the first at the top, clockwise.
    private Path polygon(float cx, float cy, float[] radii, float slice) {
        Path path = new Path();
        for (int j = 0; j < radii.length; j++) {
            float angle = 270 + slice * j;
            if (j == 0) {
                path.moveTo(x(cx, radii[j], angle), y(cy, radii[j], angle));
            } else {
                path.lineTo(x(cx, radii[j], angle), y(cy, radii[j], angle));
            }
        }
        path.close();
        return path;
    }

    private static float x(float cx, float r, float angle) {
        return cx + r * (float) Math.cos(Math.toRadians(angle));
    }

    private static float y(float cy, float r, float angle) {
        return cy + r * (float) Math.sin(Math.toRadians(angle));
    }
}
