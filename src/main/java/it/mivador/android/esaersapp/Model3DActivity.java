/*
 * Shows a native 3D scene of the satellite in a GL surface and lets the user switch among
 * Satellite, Payload and Platform views. A native controller gets the scene view in onCreate and
 * receives every configuration change. Two fields keep the current configuration name and the node
 * picked in the scene. The info button and onPause both send this pair back to the controller
 * through the same save call. The info button then opens Model3DNodeActivity for the picked node.
 */
package it.mivador.android.esaersapp;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.Button;

import it.mivador.android.sam.SceneGLSurfaceView;

public class Model3DActivity extends Activity
{
    private static String TAG = "Model3DActivity";
    private NativeInterface.AndroidModel3DInterface _model3d_controller = null;
    private SceneGLSurfaceView _gl_surface = null;
    /**
     * Empty until Payload or Platform is chosen or the info button is pressed; the Satellite
     * button resets it to empty.
     */
    private String _satellite_picked_node = "";
    /**
     * Empty until one of the three configuration buttons is pressed.
     */
    private String _satellite_configuration = "";

    static{System.loadLibrary("ERSApp");}

    @Override
    protected void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_model3d);

        _gl_surface = (SceneGLSurfaceView)findViewById(R.id.model3d_scene_view);

        // Creating controller
        Log.i(TAG, "Model3D: creating controller");
        // The controller is named as the current scene controller and then given the surface's
        // scene view, in that order.
        _model3d_controller = new NativeInterface.AndroidModel3DInterface(this);
        _model3d_controller.setCurrentSceneController("Model3d");

        // Scene creation and configuration
        Log.i(TAG, "Model3D: init scene");
        _model3d_controller.setSceneView(_gl_surface.getSceneView());

        Button home_button = (Button)findViewById(R.id.home_btn);
        home_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i(TAG, "Home btn");
                v.setSelected(true);
                finish();
            }
        });

        Button satellite_button = (Button)findViewById(R.id.satellite_btn);
        // The Satellite button starts highlighted and the info button starts hidden, as if
        // Satellite had just been chosen.
        satellite_button.setSelected(true);
        satellite_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The three configuration buttons behave as one exclusive choice: each clears all
                // three highlights, then marks itself.
                unselectAllButtons();
                v.setSelected(true);
                _model3d_controller.setModel3DSceneControllerConfiguration("Satellite", true);
                _satellite_configuration = "Satellite";
                // The whole-satellite view has no picked node, so the info button is hidden.
                _satellite_picked_node = "";
                showModel3DInfoButton(false, true);
            }
        });

        Button payload_button = (Button)findViewById(R.id.payload_btn);
        payload_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                unselectAllButtons();
                v.setSelected(true);
                _model3d_controller.setModel3DSceneControllerConfiguration("Payload", true);
                _satellite_configuration = "Payload";
                // Reads back whichever node the controller reports as picked for the new
                // configuration, and shows the info button.
                _satellite_picked_node = _model3d_controller.getModel3DSceneControllerPickedNode();
                showModel3DInfoButton(true, true);
            }
        });

        Button platform_button = (Button)findViewById(R.id.platform_btn);
        platform_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                unselectAllButtons();
                v.setSelected(true);
                _model3d_controller.setModel3DSceneControllerConfiguration("Platform", true);
                _satellite_configuration = "Platform";
                _satellite_picked_node = _model3d_controller.getModel3DSceneControllerPickedNode();
                showModel3DInfoButton(true, true);
            }
        });

        Button info_button = (Button)findViewById(R.id.info_btn);
        info_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.setSelected(true);
                // The pick is re-read because the user may have picked another node in the scene
                // since the configuration was chosen.
                _satellite_picked_node = _model3d_controller.getModel3DSceneControllerPickedNode();
                _model3d_controller.saveModel3DSceneControllerSatelliteConfiguration(_satellite_configuration, _satellite_picked_node);
                Intent model3d_node_i = new Intent(Model3DActivity.this, Model3DNodeActivity.class);
                // Model3DNodeActivity reads this extra to choose which page to show.
                model3d_node_i.putExtra("node_name", _satellite_picked_node);
                Model3DActivity.this.startActivity(model3d_node_i);
            }
        });

        showModel3DInfoButton(false, true);

        Log.i(TAG, "Model3D: onCreate end");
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

        Log.i(TAG, "Model3D onPause");
        // Saves state the same way as the info button before the GL surface is paused.
        _satellite_picked_node = _model3d_controller.getModel3DSceneControllerPickedNode();
        _model3d_controller.saveModel3DSceneControllerSatelliteConfiguration(_satellite_configuration, _satellite_picked_node);
        _gl_surface.onPause();
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        Log.i(TAG, "Model3D onResume");

        _gl_surface.onResume();
        Button info_button = (Button)findViewById(R.id.info_btn);
        // Clears the highlight set when the info button opened the node page.
        info_button.setSelected(false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        Log.i(TAG, "Model3D onDestroy");
    }

    /**
     * Un-select all the configuration buttons
     */
    public void unselectAllButtons()
    {
        Button satellite_button = (Button)findViewById(R.id.satellite_btn);
        satellite_button.setSelected(false);

        Button payload_button = (Button)findViewById(R.id.payload_btn);
        payload_button.setSelected(false);

        Button platform_button = (Button)findViewById(R.id.platform_btn);
        platform_button.setSelected(false);
    }

    /**
     * Posted to the UI thread so it can be called from threads other than the UI thread. Hidden
     * uses INVISIBLE, so the button keeps its place in the layout.
     */
    public void showModel3DInfoButton(final boolean visualized, final boolean enabled)
    {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Button info_btn = (Button)findViewById(R.id.info_btn);
                if(visualized)
                    info_btn.setVisibility(Button.VISIBLE);
                else
                    info_btn.setVisibility(Button.INVISIBLE);

                info_btn.setEnabled(enabled);
                info_btn.setClickable(enabled);
            }
        });
    }
}
