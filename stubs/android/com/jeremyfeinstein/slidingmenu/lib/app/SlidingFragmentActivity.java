// Stand-in for SlidingMenu's SlidingFragmentActivity: setContentView puts the layout above a
// SlidingMenu (the activity's content under the ActionBarSherlock bar) and setBehindContentView
// fills its menu. Only the content slides; the action bar stays in place.
package com.jeremyfeinstein.slidingmenu.lib.app;

import android.os.Bundle;
import android.view.View;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

public class SlidingFragmentActivity extends SherlockFragmentActivity {

    private static final String OPEN = "SlidingActivityHelper.open";
    private SlidingMenu menu;
    private boolean slidingActionBar = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        menu = new SlidingMenu(this);
    }

    @Override
    public void setContentView(int layoutResID) {
        setContentView(getLayoutInflater().inflate(layoutResID, null));
    }

    @Override
    public void setContentView(View view) {
        menu.setContent(view);
        if (menu.getParent() == null) {
            super.setContentView(menu);
        }
    }

    public void setBehindContentView(int layoutResID) {
        setBehindContentView(getLayoutInflater().inflate(layoutResID, null));
    }

    public void setBehindContentView(View view) {
        menu.setMenu(view);
    }

    public SlidingMenu getSlidingMenu() {
        return menu;
    }

    public void toggle() {
        menu.toggle();
    }

    // Kept only: the content slides either way.
    public void setSlidingActionBarEnabled(boolean enabled) {
        slidingActionBar = enabled;
    }

    @Override
    public void onBackPressed() {
        if (menu.isMenuShowing()) {
            menu.showContent();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        // The library throws an IllegalStateException here when setContentView or
        // setBehindContentView was not called in onCreate; this stub goes on without either.
        super.onPostCreate(savedInstanceState);
        if (savedInstanceState != null && savedInstanceState.getBoolean(OPEN) && !menu.isMenuShowing()) {
            menu.toggle();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(OPEN, menu.isMenuShowing());
    }
}
