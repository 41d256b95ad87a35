/*
 * Loads the native libraries once, when the class is first initialised, then gives the application
 * a single resource manager bound to its own context and exposes it through getResourceManager.
 */
package it.mivador.android.sam;

import android.app.Application;
import android.os.Build;

public class SamApp extends Application {
    private NativeInterface.AndroidResourceManager _resource_manager;

    static {
        // Load the C++ runtime for the listed ABIs before the main native library
        String abi;
        // Every ABI the device lists is checked, so the matching C++ runtime is loaded before the
        // main library that depends on it.
        for (int i = 0; i < Build.SUPPORTED_ABIS.length; ++i) {
            abi = Build.SUPPORTED_ABIS[i];
            if (abi.equals("armeabi") || abi.equals("armeabi-v7a")) System.loadLibrary("gnustl_shared");
            if (abi.equals("arm64-v8a")) System.loadLibrary("c++_shared");
        }
        System.loadLibrary("SaM");
    }

    public SamApp() {
        super();
        // The NativeObject constructor calls the native _new, so this works only because the
        // static block has already loaded the main library.
        _resource_manager = new NativeInterface.AndroidResourceManager(this);
    }

    public NativeInterface.AndroidResourceManager getResourceManager() {
        return _resource_manager;
    }
}
