package com.alvolio.suaratokekmp3;

/**
 * Base of the dashboard, the screen the app starts on.
 */
public abstract class DashboardActivity extends AndromoActivity {
}
