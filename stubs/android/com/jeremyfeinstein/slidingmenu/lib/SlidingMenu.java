// Stand-in for SlidingMenu (com.jeremyfeinstein.slidingmenu.lib): a FrameLayout holding the behind
// (menu) view and the above (content) view. The menu opens and closes at once, without animation:
// open shows the behind view and moves the content right, leaving behindOffset of it in view.
package com.jeremyfeinstein.slidingmenu.lib;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

public class SlidingMenu extends FrameLayout {

    public static final int TOUCHMODE_FULLSCREEN = 1;
    public static final int TOUCHMODE_NONE = 2;

    public interface CanvasTransformer {
        void transformCanvas(Canvas canvas, float percentOpen);
    }

    private final FrameLayout behind;
    private final FrameLayout above;
    private final GestureDetector detector;
    private boolean open;
    private boolean slidingEnabled = true;
    private int touchModeAbove = TOUCHMODE_FULLSCREEN;
    private int behindOffset;
    private int shadowWidth;
    private Drawable shadowDrawable;
    private float fadeDegree;
    private float behindScrollScale;
    private CanvasTransformer transformer;

    public SlidingMenu(Context context) {
        super(context);
        behind = new FrameLayout(context) {
            @Override
            protected void dispatchDraw(Canvas canvas) {
                canvas.save();
                if (transformer != null) {
                    // percentOpen is only 0 or 1 here; the library passes the fraction open at
                    // each step of its slide.
                    transformer.transformCanvas(canvas, open ? 1 : 0);
                }
                super.dispatchDraw(canvas);
                canvas.restore();
            }
        };
        above = new FrameLayout(context);
        behind.setVisibility(GONE);
        addView(behind, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        addView(above, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        // A horizontal fling opens (to the right) or closes (to the left) the menu.
        detector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float vx, float vy) {
                if (Math.abs(vx) <= Math.abs(vy)) {
                    return false;
                }
                setOpen(vx > 0);
                return true;
            }
        });
    }

    public void setContent(View view) {
        above.removeAllViews();
        above.addView(view);
    }

    public void setMenu(View view) {
        behind.removeAllViews();
        behind.addView(view);
    }

    public void toggle() {
        setOpen(!open);
    }

    public void showContent() {
        setOpen(false);
    }

    public boolean isMenuShowing() {
        return open;
    }

    private void setOpen(boolean open) {
        this.open = open;
        behind.setVisibility(open ? VISIBLE : GONE);
        above.setTranslationX(open ? getWidth() - behindOffset : 0);
        invalidate();
    }

    public void setSlidingEnabled(boolean enabled) {
        slidingEnabled = enabled;
    }

    public void setTouchModeAbove(int mode) {
        touchModeAbove = mode;
    }

    public void setShadowWidthRes(int resId) {
        shadowWidth = getResources().getDimensionPixelSize(resId);
    }

    public void setShadowDrawable(int resId) {
        shadowDrawable = getContext().getDrawable(resId);
    }

    public void setBehindOffsetRes(int resId) {
        behindOffset = getResources().getDimensionPixelSize(resId);
        // The behind view ends where the shifted content begins.
        ((LayoutParams) behind.getLayoutParams()).rightMargin = behindOffset;
        behind.requestLayout();
        setOpen(open);
    }

    /**
     * Kept only: the behind view is never darkened here, while the library shades it by this
     * degree as the content covers it.
     */
    public void setFadeDegree(float degree) {
        fadeDegree = degree;
    }

    /**
     * Kept only: the behind view stays still here, while the library scrolls it by this fraction
     * of the content's movement.
     */
    public void setBehindScrollScale(float scale) {
        behindScrollScale = scale;
    }

    public void setBehindCanvasTransformer(CanvasTransformer t) {
        transformer = t;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        setOpen(open);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // While open, a touch on the visible edge of the content closes the menu.
        if (open && ev.getX() >= above.getTranslationX()) {
            if (ev.getAction() == MotionEvent.ACTION_UP) {
                showContent();
            }
            return true;
        }
        if (slidingEnabled && touchModeAbove != TOUCHMODE_NONE) {
            detector.onTouchEvent(ev);
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        // The shadow lies along the left edge of the shifted content.
        if (open && shadowDrawable != null) {
            int x = (int) above.getTranslationX();
            shadowDrawable.setBounds(x - shadowWidth, 0, x, getHeight());
            shadowDrawable.draw(canvas);
        }
    }
}
