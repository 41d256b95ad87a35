/*
 * Shows one web page: the URL and title come from the launching intent's "URL" and "Title" extras.
 * A WebContentFragment added to the container renders the page, and the toolbar serves as action
 * bar with an up arrow that closes the activity.
 */
package it.mivador.android.esaersapp;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

/**
 * Web Activity
 */
public class WebActivity extends ActionBarActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_content);

        Intent intent = getIntent();

        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        WebContentFragment rss_fragment = WebContentFragment.newInstance(intent.getStringExtra("URL"));
        ft.add(R.id.webActivityContainer, rss_fragment);
        ft.commit();

        Toolbar toolbar = (Toolbar) findViewById(R.id.webActivityToolbar);
        setSupportActionBar(toolbar);
        // setSupportActionBar was called just above, so getSupportActionBar returns the
        // toolbar-backed bar here.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        getSupportActionBar().setTitle(intent.getStringExtra("Title"));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean res = false;
        switch (item.getItemId()) {
            // The up arrow finishes this activity, returning to whatever launched it.
            case android.R.id.home:
                finish();
                res = true;
                break;

            default:
                res = super.onOptionsItemSelected(item);
                break;
        }
        return res;
    }
}
