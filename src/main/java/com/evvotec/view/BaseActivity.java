package com.evvotec.view;

import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.widget.TextView;

import com.velsaria.R;

/**
 * Base of every screen: an AppCompatActivity whose layout may hold the shared toolbar.
 */
public class BaseActivity extends AppCompatActivity {

    /**
     * Shows the title in the layout's toolbar, which becomes the action bar without its own title.
     */
    public void setToolBarTitle(String title) {
        // The layout must hold tool_bar with a toolbar_title child, so call this after
        // setContentView.
        Toolbar toolbar = (Toolbar) findViewById(R.id.tool_bar);
        ((TextView) toolbar.findViewById(R.id.toolbar_title)).setText(title);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
    }
}
