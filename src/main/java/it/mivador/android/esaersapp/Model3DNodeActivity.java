/*
 * Shows an HTML page bundled in the app assets for the node named in the "node_name" extra, in a
 * WebView, with that name as the page title. An empty name keeps the default SAR page and leaves
 * the title unchanged. The back button only closes the activity.
 */
package it.mivador.android.esaersapp;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

public class Model3DNodeActivity extends Activity
{
    private static String TAG = "Model3DNodeActivity";

    static{System.loadLibrary("ERSApp");}

    @Override
    protected void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_model3d_node);

        WebView web_view = (WebView)findViewById(R.id.model3dWebView);

        // Default page, kept when no node name is given.
        String url = "file:///android_asset/html/SAR.html";
        Intent intent = getIntent();
        if(intent != null)
        {
            String node_name=intent.getStringExtra("node_name");
            // A node named Payload, for example, loads Payload.html from the same asset folder and
            // sets the title to Payload.
            if (!node_name.isEmpty())
            {
                url = "file:///android_asset/html/" + node_name + ".html";
                TextView title_label = (TextView)findViewById(R.id.model3dnode_title_textv);
                title_label.setText(node_name);
            }
            Log.e(TAG, "Model3D node: html page url " + url);
        }

        web_view.loadUrl(url);

        Button back_button = (Button)findViewById(R.id.model3dnode_back_btn);
        back_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Marks the button as selected so the press shows before the activity closes.
                v.setSelected(true);
                finish();
            }
        });

        Log.i(TAG, "Model3D node: onCreate end");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.sam, menu);
        return true;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
    }


    @Override
    protected void onPause()
    {
        super.onPause();

        Log.i(TAG, "Model3D Node onPause");
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        Log.i(TAG, "Model3D Node onResume");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        Log.i(TAG, "Model3D Node onDestroy");
    }
}
