/*
 * Builds the list from TITLES plus a final store entry, and opens the screen at the same position
 * in SCREENS when a row is tapped. The two arrays are matched by index, so a new screen needs an
 * entry in both at the same position; the store entry stays last because it is appended after
 * them.
 */
package com.alvolio.suaratokekmp3;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's start: lists the five audio screens by their titles, then the store link.
 */
public class LauncherActivity extends ActionBarListDashboardActivity {
    /**
     * Index-aligned with TITLES: row i opens SCREENS[i].
     */
    private static final Class<?>[] SCREENS = {
            Audio178818.class, Audio178819.class, Audio178821.class, Audio178822.class, Audio178824.class };
    private static final int[] TITLES = {
            R.string.Audio178818_activity_title, R.string.Audio178819_activity_title,
            R.string.Audio178821_activity_title, R.string.Audio178822_activity_title,
            R.string.Audio178824_activity_title };

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.launcher_main);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.app_name);
        List<String> entries = new ArrayList<String>();
        for (int title : TITLES) {
            entries.add(getString(title));
        }
        // Appended last, so its position equals SCREENS.length and onItemClick routes it to the
        // store.
        entries.add(getString(R.string.launcher_store_link));
        ListView list = (ListView) findViewById(R.id.launcher_list);
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, entries));
        // The activity receives the clicks itself, in onItemClick below.
        list.setOnItemClickListener(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return onCreateOptionsMenu(getMenuInflater(), menu, false);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Example: with five screens, positions 0 to 4 open a screen and position 5 runs the store
        // intent.
        if (position < SCREENS.length) {
            startActivity(new Intent(this, SCREENS[position]));
        } else {
            new Market125959().runIntent(this);
        }
    }
}
