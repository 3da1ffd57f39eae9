/*
 * Same contract as the list activity base, but built on DashboardActivity, and subclasses supply
 * onItemClick.
 */
package com.alvolio.suaratokekmp3;

import android.widget.AdapterView;

public abstract class ActionBarListDashboardActivity extends DashboardActivity
        implements AdapterView.OnItemClickListener {}
