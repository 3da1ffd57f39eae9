/*
 * Abstract base activity that leaves onItemClick for adapter-view item taps to each subclass.
 */
package com.alvolio.suaratokekmp3;

import android.widget.AdapterView;

public abstract class ActionBarListActivity extends AndromoActivity
        implements AdapterView.OnItemClickListener {}
