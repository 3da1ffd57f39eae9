package com.alvolio.suaratokekmp3;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

public class AndromoAboutActivity extends AppCompatActivity {
    protected Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // set layout
        setContentView(R.layout.about_layout);

        // get toolbar
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        // The toolbar is optional; without it, any action bar comes from the theme.
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }

        ActionBar actionBar = getSupportActionBar();
        // getSupportActionBar returns null when neither a toolbar nor the theme provides an action
        // bar, and then all bar setup is skipped.
        if (actionBar != null) {
            actionBar.a();
            actionBar.setDisplayShowHomeEnabled(false);
            actionBar.b();
            // The up arrow sends android.R.id.home, which onOptionsItemSelected turns into
            // finish().
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);

            // set the action bar title
            actionBar.setTitle(getString(R.string.about_dialog_title, getString(R.string.app_name)));
        }

        // show the app version
        TextView appVersion = (TextView) findViewById(R.id.app_version);
        if (appVersion != null) {
            // The formatted string goes through Html.fromHtml, so markup in the resource or in the
            // version argument renders instead of showing as tags.
            appVersion.setText(Html.fromHtml(getString(R.string.about_dialog_app_version,
                    AppVersion.getVersion(this))));
        }

        // show the developer message
        TextView developedBy = (TextView) findViewById(R.id.app_developer);
        if (developedBy != null) {
            // The bold tag in the argument renders only because the result is parsed as HTML.
            developedBy.setText(Html.fromHtml(getString(R.string.about_dialog_developed_by,
                    "<b>Sample Developer</b>")));
            developedBy.setVisibility(View.VISIBLE);
        }

        // show the build version
        TextView buildVersion = (TextView) findViewById(R.id.build_version);
        if (buildVersion != null) {
            // Unlike the lines above, this text is set as a plain string, so any markup in it
            // would show literally.
            buildVersion.setText(getString(R.string.about_dialog_build_version, "5.0.6/411"));
        }

        // show copyright message
        TextView copyright = (TextView) findViewById(R.id.copyright);
        if (copyright != null) {
            copyright.setText(getString(R.string.about_dialog_copyright, "2017"));
        }

        // hide the analytics notice
        View analyticsNotice = findViewById(R.id.analytics_notice);
        if (analyticsNotice != null) {
            analyticsNotice.setVisibility(View.GONE);
        }

        // The separator is made visible even though the analytics notice beside it is hidden.
        View aboutSeparator = findViewById(R.id.about_separator);
        if (aboutSeparator != null) {
            aboutSeparator.setVisibility(View.VISIBLE);
        }

        // hide the Andromo branding
        View aboutAndromo = findViewById(R.id.about_andromo);
        // Setting GONE, rather than INVISIBLE, also removes these branding views and the custom
        // text from the layout, so they take no space.
        if (aboutAndromo != null) {
            aboutAndromo.setVisibility(View.GONE);
        }

        View andromoLogo = findViewById(R.id.andromo_logo);
        if (andromoLogo != null) {
            andromoLogo.setVisibility(View.GONE);
        }

        View andromoBanner = findViewById(R.id.andromo_banner);
        if (andromoBanner != null) {
            andromoBanner.setVisibility(View.GONE);
        }

        TextView customText = (TextView) findViewById(R.id.custom_text);
        if (customText != null) {
            customText.setVisibility(View.GONE);
        }

    }

    /**
     * Closes the screen when the home button is pressed.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // After finish() the call still falls through to super, so the return value is
                // whatever the superclass reports.
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }
}
