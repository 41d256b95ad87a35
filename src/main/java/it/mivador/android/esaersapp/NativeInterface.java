/*
 * Java-side JNI bindings for the app's native scene controllers. Each nested class pairs private
 * static native functions, which take a long handle as their first argument, with public instance
 * wrappers that supply the inherited _ptr field as that handle. Each class calls its native
 * _classLoaded once, when the JVM initializes it. Each class holds its activity only through a
 * WeakReference. In four of the classes a public method forwards values to that activity.
 * setSceneView passes a scene's native pointer to the controller, setCurrentSceneController
 * selects a controller by name, and the other wrappers read or change that controller's state.
 */
package it.mivador.android.esaersapp;

import java.lang.ref.WeakReference;

/**
 * Serves only as a namespace: it has no fields or methods of its own, and every binding is a
 * public static nested class, so callers name them as NativeInterface.AndroidTrackingInterface and
 * so on.
 */
public class NativeInterface {

  /**
   * Carries only the lifecycle natives and the activity reference. It has no scene wrappers, so
   * nothing in it reads _ptr.
   */
  public static class AndroidBaseInterface
                       extends it.mivador.android.sam.NativeInterface.NativeObject
  { 
    /**
     * Static so the class initializer can call it before any instance exists. Like every native
     * here, it needs the native library already loaded, or the first call throws
     * UnsatisfiedLinkError and class initialization fails.
     */
    private static native void _classLoaded();
    /**
     * Takes a NativeObject and returns a long, the same type that every wrapper in these classes
     * passes as ptr. _delete takes such a long back.
     */
    protected native long _new(it.mivador.android.sam.NativeInterface.NativeObject native_base_view);
    protected native void _delete(long ptr);

    static {
      // Runs once per class load, before the constructor or any static member is first used, so
      // the native side is told about the class before any instance is built.
      _classLoaded();
    }

    /**
     * A WeakReference does not keep the activity reachable. Once the activity is collected, get()
     * returns null.
     */
    private WeakReference<ERSAppActivity> _activity;

    /**
     * Package-private, so only classes in this package can build the binding. The activity is
     * wrapped here and never reassigned.
     */
    AndroidBaseInterface(ERSAppActivity activity)
    {
      _activity = new WeakReference<>(activity);
    }
  }

  /**
   * Binds a 3D model screen. Each wrapper forwards its arguments unchanged to the static native of
   * the same name, adding _ptr in front. showModel3DInfoButton goes the other way, from this
   * object to the activity.
   */
  public static class AndroidModel3DInterface
                       extends it.mivador.android.sam.NativeInterface.NativeObject
  {
    private static native void _classLoaded();
    protected native long _new(it.mivador.android.sam.NativeInterface.NativeObject native_base_view);
    protected native void _delete(long ptr);

    /**
     * Static natives cannot read the instance field _ptr, so the handle is an explicit first
     * parameter. The wrapper below fills it in from this object.
     */
    private static native void _setSceneView(long ptr, long scene_native_ptr);
    private static native void _setCurrentSceneController(long ptr, String scene_controller_name);
    private static native void _setModel3DSceneControllerConfiguration(long ptr, String configuration_name, boolean enable);
    private static native void _saveModel3DSceneControllerSatelliteConfiguration(long ptr, String configuration_name, String picked_node);
    /**
     * Returns whatever String the native side produces. The wrapper adds no null or empty check.
     */
    private static native String _getModel3DSceneControllerPickedNode(long ptr);

    static {
      _classLoaded();
    }

    /**
     * Typed to Model3DActivity, so showModel3DInfoButton can call that activity's method directly
     * without a cast.
     */
    private WeakReference<Model3DActivity> _activity;

    AndroidModel3DInterface(Model3DActivity activity)
    {
      _activity = new WeakReference<>(activity);
    }

    /**
     * The scene is identified on the native side only by its long pointer, not by the Java object.
     */
    public void setSceneView(it.mivador.android.sam.NativeInterface.AndroidSceneView scene)
    {
      // Dereferences scene before any native call, so a null scene throws NullPointerException in
      // Java and nothing reaches native code.
      long scene_native_ptr = scene.getNativePtr();
      _setSceneView(_ptr, scene_native_ptr);
    }

    /**
     * The controller name is passed through as given. Nothing on the Java side checks which names
     * exist.
     */
    public void setCurrentSceneController(String scene_controller_name)
    {
      _setCurrentSceneController(_ptr, scene_controller_name);
    }

    /**
     * The boolean enable goes straight to native code together with the configuration name, so one
     * call can switch a named configuration on or off.
     */
    public void setModel3DSceneControllerConfiguration(String configuration_name, boolean enable)
    {
      _setModel3DSceneControllerConfiguration(_ptr, configuration_name, enable);
    }

    /**
     * Both strings pass through unchanged. picked_node can come from
     * getModel3DSceneControllerPickedNode on this same object.
     */
    public void saveModel3DSceneControllerSatelliteConfiguration(String configuration_name, String picked_node)
    {
      _saveModel3DSceneControllerSatelliteConfiguration(_ptr, configuration_name, picked_node);
    }

    public String getModel3DSceneControllerPickedNode()
    {
      return _getModel3DSceneControllerPickedNode(_ptr);
    }

    /**
     * Reads the weak reference at call time. The activity must still be reachable when this runs,
     * since get() on a cleared reference yields null and the call would then throw.
     */
    public void showModel3DInfoButton(boolean on, boolean enable)
    {
      _activity.get().showModel3DInfoButton(on, enable);
    }
  }

  /**
   * Binds a satellite tracking screen. It has setters for satellite, start time, station stepping,
   * time scale and navigation center. It has a count and an index lookup for stations.
   * updateTrackingLabels pushes position values to the activity.
   */
  public static class AndroidTrackingInterface
                       extends it.mivador.android.sam.NativeInterface.NativeObject
  {
    private static native void _classLoaded();
    protected native long _new(it.mivador.android.sam.NativeInterface.NativeObject native_base_view);
    protected native void _delete(long ptr);

    private static native void _setSceneView(long ptr, long scene_native_ptr);
    private static native void _setCurrentSceneController(long ptr, String scene_controller_name);
    private static native void _setTrackingSceneControllerActiveSatellite(long ptr, String satellite_name);
    /**
     * The start time travels as six separate ints rather than a Java date type. No conversion or
     * range check is done in Java.
     */
    private static native void _setTrackingSceneControllerStartSimulationTime(long ptr, int year, int month, int day, int hour, int minute, int second);
    private static native void _setTrackingSceneControllerNextStationActive(long ptr);
    private static native void _setTrackingSceneControllerPreviousStationActive(long ptr);
    private static native void _setTrackingSceneControllerTrackingTimeScaleFactor(long ptr, double scale_factor);
    private static native void _setTrackingSceneControllerNavigationCenter(long ptr, String object_name);
    /**
     * The station count and the index parameter of _getTrackingSceneControllerStationName are both
     * long, so an index taken from the count needs no cast.
     */
    private static native long _getTrackingSceneControllerNumberOfStations(long ptr);
    private static native String _getTrackingSceneControllerStationName(long ptr, long index);

    static {
      _classLoaded();
    }

    private WeakReference<TrackingActivity> _activity;

    AndroidTrackingInterface(TrackingActivity activity)
    {
      _activity = new WeakReference<>(activity);
    }

    public void setSceneView(it.mivador.android.sam.NativeInterface.AndroidSceneView scene)
    {
      long scene_native_ptr = scene.getNativePtr();
      _setSceneView(_ptr, scene_native_ptr);
    }

    public void setCurrentSceneController(String scene_controller_name)
    {
      _setCurrentSceneController(_ptr, scene_controller_name);
    }

    public void setTrackingSceneControllerActiveSatellite(String satellite_name)
    {
      _setTrackingSceneControllerActiveSatellite(_ptr, satellite_name);
    }

    /**
     * Arguments reach native code in the same order as declared, so swapping two of them is not
     * caught here.
     */
    public void setTrackingSceneControllerStartSimulationTime(int year, int month, int day, int hour, int minute, int second)
    {
      _setTrackingSceneControllerStartSimulationTime(_ptr, year, month, day, hour, minute, second);
    }

    /**
     * Takes no argument. The native side decides which station becomes active, as with the
     * previous-station call below.
     */
    public void setTrackingSceneControllerNextStationActive()
    {
      _setTrackingSceneControllerNextStationActive(_ptr);
    }

    public void setTrackingSceneControllerPreviousStationActive()
    {
      _setTrackingSceneControllerPreviousStationActive(_ptr);
    }

    /**
     * The double scale factor is passed unmodified. Java does not clamp or check it for zero or
     * negative values.
     */
    public void setTrackingSceneControllerTrackingTimeScaleFactor(double scale_factor)
    {
      _setTrackingSceneControllerTrackingTimeScaleFactor(_ptr, scale_factor);
    }

    public void setTrackingSceneControllerNavigationCenter(String object_name)
    {
      _setTrackingSceneControllerNavigationCenter(_ptr, object_name);
    }

    /**
     * Returns the native count as a long. With getTrackingSceneControllerStationName it allows
     * station names to be listed one by one.
     */
    public long getTrackingSceneControllerNumberOfStations()
    {
      return _getTrackingSceneControllerNumberOfStations(_ptr);
    }

    public String getTrackingSceneControllerStationName(long index)
    {
      return _getTrackingSceneControllerStationName(_ptr, index);
    }

    /**
     * All six values are handed to the activity as they arrive. The activity must still be
     * reachable, because get() on a cleared reference returns null.
     */
    public void updateTrackingLabels(double latitude, double longitude, double azimuth, double elevation, String station_name, double simulation_time)
    {
      _activity.get().updateTrackingLabels(latitude, longitude, azimuth, elevation, station_name, simulation_time);
    }
  }

  /**
   * Binds a data products screen. It adds orbits for a named product over a time range, sets the
   * active satellite and steps through data products. selectedDataProductChanged hands a product
   * name and two six-field times to the activity.
   */
  public static class AndroidDataProductsInterface
                       extends it.mivador.android.sam.NativeInterface.NativeObject
  {
    private static native void _classLoaded();
    protected native long _new(it.mivador.android.sam.NativeInterface.NativeObject native_base_view);
    protected native void _delete(long ptr);

    private static native void _setSceneView(long ptr, long scene_native_ptr);
    private static native void _setCurrentSceneController(long ptr, String scene_controller_name);
    /**
     * Each bound of the time range is six ints in year, month, day, hour, minute, second order:
     * the from fields first, then the to fields. That gives thirteen parameters after ptr.
     */
    private static native void _addDataProductsSceneControllerOrbit(long ptr, String product_name, int from_year, int from_month,
        int from_day, int from_hour, int from_minute, int from_second, int to_year, int to_month, int to_day, int to_hour, int to_minute, int to_second);
    private static native void _setDataProductsSceneControllerActiveSatellite(long ptr, String satellite_name);
    private static native void _selectDataProductsSceneControllerNextDataProducts(long ptr);
    private static native void _selectDataProductsSceneControllerPreviousDataProducts(long ptr);

    static {
      _classLoaded();
    }

    private WeakReference<DataProductsActivity> _activity;

    AndroidDataProductsInterface(DataProductsActivity activity)
    {
      _activity = new WeakReference<>(activity);
    }

    public void setSceneView(it.mivador.android.sam.NativeInterface.AndroidSceneView scene)
    {
      long scene_native_ptr = scene.getNativePtr();
      _setSceneView(_ptr, scene_native_ptr);
    }

    public void setCurrentSceneController(String scene_controller_name)
    {
      _setCurrentSceneController(_ptr, scene_controller_name);
    }

    /**
     * Adds no ordering check between the from and to times. Whatever range the caller gives is
     * what native code receives.
     */
    public void addDataProductsSceneControllerOrbit(String product_name, int from_year, int from_month,
        int from_day, int from_hour, int from_minute, int from_second,
        int to_year, int to_month, int to_day, int to_hour, int to_minute, int to_second)
    {
      // Repeats the twelve time fields positionally. Any change to the parameter list must be
      // mirrored in the native declaration above.
      _addDataProductsSceneControllerOrbit(_ptr, product_name, from_year, from_month,
          from_day, from_hour, from_minute, from_second, to_year, to_month, to_day, to_hour, to_minute, to_second);
    }

    public void setDataProductsSceneControllerActiveSatellite(String satellite_name)
    {
      _setDataProductsSceneControllerActiveSatellite(_ptr, satellite_name);
    }

    /**
     * Next and previous selection take no arguments. The current position is kept entirely on the
     * native side.
     */
    public void selectDataProductsSceneControllerNextDataProducts()
    {
      _selectDataProductsSceneControllerNextDataProducts(_ptr);
    }

    public void selectDataProductsSceneControllerPreviousDataProducts()
    {
      _selectDataProductsSceneControllerPreviousDataProducts(_ptr);
    }

    /**
     * Uses the same six-field layout for start and finish as addDataProductsSceneControllerOrbit
     * uses for from and to.
     */
    public void selectedDataProductChanged(String product_name,
                                       int start_year, int start_month, int start_day, int start_hour, int start_minute, int start_second,
                                       int finish_year, int finish_month, int finish_day, int finish_hour, int finish_minute, int finish_second)
    {
      // Forwards to the activity held weakly, which must still be alive at this point or get()
      // returns null.
      _activity.get().selectedDataProductChanged(product_name, start_year, start_month, start_day, start_hour, start_minute, start_second,
                                                             finish_year, finish_month, finish_day, finish_hour, finish_minute, finish_second);
    }
  }

  /**
   * Binds a cloud area selection screen. It sets a history string, the satellite and an area
   * radius, reads the area's latitude and longitude as floats, manages products and orbits, and
   * reports coordinates back through updateGeoAreaLatLonLabels.
   */
  public static class AndroidCloudAreaSelectionInterface
                       extends it.mivador.android.sam.NativeInterface.NativeObject
  {
    private static native void _classLoaded();
    protected native long _new(it.mivador.android.sam.NativeInterface.NativeObject native_base_view);
    protected native void _delete(long ptr);

    private static native void _setSceneView(long ptr, long scene_native_ptr);
    private static native void _setCurrentSceneController(long ptr, String scene_controller_name);
    private static native void _setCloudAreaSelectionSceneControllerTLEHistory(long ptr, String history);
    private static native void _setCloudAreaSelectionActiveSatellite(long ptr, String satellite_name);
    /**
     * The radius is given as a float percentage. No range such as 0 to 100 is enforced on the Java
     * side.
     */
    private static native void _setCloudAreaSelectionAreaRadiusInPercentage(long ptr, float percentage);
    /**
     * Latitude and longitude are read by separate calls. Each call returns the native value at
     * that moment.
     */
    private static native float _getCloudAreaSelectionGeoAreaLatitude(long ptr);
    private static native float _getCloudAreaSelectionGeoAreaLongitude(long ptr);
    private static native void _showCloudAreaSelectionGeoAreaModel(long ptr, boolean show);
    private static native void _clearCloudAreaSelectionOrbitsModel(long ptr);
    /**
     * Unlike most natives here, this one returns a boolean result. The wrapper passes it back
     * unchanged.
     */
    private static native boolean _addCloudAreaSelectionProduct(long ptr, String product_name, double start_time_in_seconds, double end_time_in_seconds);
    /**
     * The count and the index parameter of _getCloudAreaSelectionSelectedProductName are both int.
     * The lower-case c in this name must match the native symbol, so it cannot be renamed on one
     * side only.
     */
    private static native int _getcloudAreaSelectionSelectedProductNamesCount(long ptr);
    private static native String _getCloudAreaSelectionSelectedProductName(long ptr, int index);

    static {
      _classLoaded();
    }

    private WeakReference<CloudMultiAreaSelectionActivity> _activity;

    AndroidCloudAreaSelectionInterface(CloudMultiAreaSelectionActivity activity)
    {
      _activity = new WeakReference<>(activity);
    }

    public void setSceneView(it.mivador.android.sam.NativeInterface.AndroidSceneView scene)
    {
      long scene_native_ptr = scene.getNativePtr();
      _setSceneView(_ptr, scene_native_ptr);
    }

    public void setCurrentSceneController(String scene_controller_name)
    {
      _setCurrentSceneController(_ptr, scene_controller_name);
    }

    public void setCloudAreaSelectionSceneControllerTLEHistory(String history)
    {
      _setCloudAreaSelectionSceneControllerTLEHistory(_ptr, history);
    }

    public void setCloudAreaSelectionActiveSatellite(String satellite_name)
    {
      _setCloudAreaSelectionActiveSatellite(_ptr, satellite_name);
    }

    public void setCloudAreaSelectionAreaRadiusInPercentage(float percentage)
    {
      _setCloudAreaSelectionAreaRadiusInPercentage(_ptr, percentage);
    }

    public float getCloudAreaSelectionGeoAreaLatitude()
    {
      return _getCloudAreaSelectionGeoAreaLatitude(_ptr);
    }

    public float getCloudAreaSelectionGeoAreaLongitude()
    {
      return _getCloudAreaSelectionGeoAreaLongitude(_ptr);
    }

    public void showCloudAreaSelectionGeoAreaModel(boolean show)
    {
      _showCloudAreaSelectionGeoAreaModel(_ptr, show);
    }

    public void clearCloudAreaSelectionOrbitsModel()
    {
      _clearCloudAreaSelectionOrbitsModel(_ptr);
    }

    /**
     * Times are doubles in seconds. The wrapper returns the native boolean so callers can tell how
     * the add went.
     */
    public boolean addCloudAreaSelectionProduct(String product_name,
                                       double start_time_in_seconds, double end_time_in_seconds)
    {
      return _addCloudAreaSelectionProduct(_ptr, product_name, start_time_in_seconds, end_time_in_seconds);
    }

    /**
     * Together with getCloudAreaSelectionSelectedProductName(index), lets a caller read the
     * selected product names one index at a time.
     */
    public int getcloudAreaSelectionSelectedProductNamesCount()
    {
      return _getcloudAreaSelectionSelectedProductNamesCount(_ptr);
    }

    public String getCloudAreaSelectionSelectedProductName(int index)
    {
      return _getCloudAreaSelectionSelectedProductName(_ptr, index);
    }

    /**
     * Sends float coordinates to the activity. The activity must still be reachable, since get()
     * on a cleared reference returns null.
     */
    public void updateGeoAreaLatLonLabels(float latitude, float longitude)
    {
      _activity.get().updateGeoAreaLatLonLabels(latitude, longitude);
    }
  }

  /**
   * Binds two data visualization screens. Raw product bytes are parsed on the native side, and
   * typed getters then read variables and values by index. The remaining calls build and update 3D
   * models, cursors, colors and a 2D index map. Parallel method sets exist for ordinary and
   * optical products.
   */
  public static class AndroidDataVisualizationInterface
                       extends it.mivador.android.sam.NativeInterface.NativeObject
  {
    private static native void _classLoaded();
    protected native long _new(it.mivador.android.sam.NativeInterface.NativeObject native_base_view);
    protected native void _delete(long ptr);

    private static native void _setSceneView(long ptr, long scene_native_ptr);
    private static native void _setCurrentSceneController(long ptr, String scene_controller_name);
    /**
     * The byte array and its length are separate parameters, so native code is told how many bytes
     * to use. Java does not compare length with data.length.
     */
    private static native void _parseDataVisualizationProductData(long ptr, byte data[],  int length);
    /**
     * Like the ordinary parse, but with an extra var_index passed to native code.
     */
    private static native void _parseDataVisualizationOpticalProductData(long ptr, byte data[],  int length, int var_index);
    private static native int _getDataVisualizationProductValueCount(long ptr);
    private static native int _getDataVisualizationProductVariableTypeCount(long ptr);
    /**
     * One of several accessors for the same (index_type, index_value) pair. They differ only in
     * return type and native entry point: long here, float, int, and the ParseShortAsInt int
     * variant.
     */
    private static native long _getDataVisualizationProductVariableValue(long ptr, int index_type, int index_value);
    private static native char _getDataVisualizationProductVariableTypeDescriptor(long ptr, int index_type);
    private static native float _getDataVisualizationProductVariableValueAsFloat(long ptr, int index_type, int index_value);
    private static native int _getDataVisualizationProductVariableValueAsInt(long ptr, int index_type, int index_value);
    private static native int _getDataVisualizationProductVariableValueParseShortAsInt(long ptr, int index_type, int index_value);
    private static native float _getDataVisualizationProductValueLatitude(long ptr, int index_value);
    private static native float _getDataVisualizationProductValueLongitude(long ptr, int index_value);
    private static native int _getDataVisualizationProductValueHours(long ptr, int index_value);
    private static native int _getDataVisualizationProductValueMinutes(long ptr, int index_value);
    private static native int _getDataVisualizationProductValueSeconds(long ptr, int index_value);
    private static native int _getDataVisualizationProductValueTimeInSeconds(long ptr, int index_value);
    private static native float _getDataVisualizationProductVariableScaleUnitAsFloat(long ptr, int index_type);
    private static native String _getDataVisualizationProductVariableName(long ptr, int index_type);
    private static native String _getDataVisualizationProductVariableUnitName(long ptr, int index_type);
    private static native int _getDataVisualizationProductVariableSizeinBytes(long ptr, int index_type);
    private static native String _getDataVisualizationProductVariableDescription(long ptr, int index_type);
    private static native void _makeDataVisualization3dProductVariableModel(long ptr, int variable_index);
    private static native void _updateDataVisualization3dProductVariableValues(long ptr, int index_type, float min_value, float max_value, float z_scale);
    private static native void _updateDataVisualizationProductVariable3dCursor(long ptr, int index_value, float min_value, float max_value, float z_scale);
    private static native int _getDataVisualizationOpticalProductVariableTypeCount(long ptr);
    private static native char _getDataVisualizationOpticalProductVariableTypeDescriptor(long ptr, int index_type);
    private static native float _getDataVisualizationOpticalProductVariableScaleUnit(long ptr, int index_type);
    private static native String _getDataVisualizationOpticalProductVariableName(long ptr, int index_type);
    private static native String _getDataVisualizationOpticalProductVariableDescription(long ptr, int index_type);
    /**
     * The fill value and threshold accessors take a single index named index_value. It is passed
     * through with no translation.
     */
    private static native int _getDataVisualizationProductVariableFillValueAsInt(long ptr, int index_value);
    private static native int _getDataVisualizationProductVariableFillValueParseShortAsInt(long ptr, int index_value);
    private static native int _getDataVisualizationProductVariableMaxThresholdAsInt(long ptr, int index_value);
    private static native int _getDataVisualizationProductVariableMinThresholdAsInt(long ptr, int index_value);
    private static native int _getDataVisualizationProductVariableMaxThresholdParseShortAsInt(long ptr, int index_value);
    private static native int _getDataVisualizationProductVariableMinThresholdParseShortAsInt(long ptr, int index_value);
    private static native int _getDataVisualizationOpticalProductVariableFillValueAsInt(long ptr, int index_value);
    private static native int _getDataVisualizationOpticalProductVariableFillValueParseShortAsInt(long ptr, int index_value);
    private static native void _makeDataVisualization3dOpticalProductVariableModel(long ptr, int variable_index);
    private static native void _updateDataVisualization3dOpticalProductVariableValues(long ptr, int index_type, float min_value, float max_value, float z_scale);
    private static native void _updateDataVisualizationOpticalProductVariable3dCursor(long ptr, int index_value, float min_value, float max_value, float z_scale);
    /**
     * One color item per index, with four float components passed in r, g, b, a order.
     */
    private static native void _setDataVisualization3dOpticalVariableColorsItem(long ptr,int index, float r, float g, float b, float a);
    /**
     * Takes the y coordinate before x, then the index to store. Callers must keep that order,
     * since all three are plain ints.
     */
    private static native void _setDataVisualization2dMapIndicesValue(long ptr, int y_2d_map, int x_2d_map, int index);
    /**
     * Maps a latitude and longitude pair to an int index on the native side. The result comes back
     * unchanged.
     */
    private static native int _getDataVisualizationOpticalValueIndexFromGeoCoords(long ptr, double latitude, double longitude);

    static {
      _classLoaded();
    }

    /**
     * Set only by the DataVisualizationActivity constructor. After the optical constructor runs it
     * stays null.
     */
    private WeakReference<DataVisualizationActivity> _activity;
    /**
     * Set only by the DataVisualizationOpticalActivity constructor, so each instance has exactly
     * one of the two activity references filled.
     */
    private WeakReference<DataVisualizationOpticalActivity> _activity_optical;

    /**
     * Overload selected by the static type of the argument. A DataVisualizationActivity lands here
     * and fills _activity only.
     */
    AndroidDataVisualizationInterface(DataVisualizationActivity activity)
    {
      _activity = new WeakReference<>(activity);
    }

    /**
     * A DataVisualizationOpticalActivity argument selects this overload, which fills
     * _activity_optical and leaves _activity null.
     */
    AndroidDataVisualizationInterface(DataVisualizationOpticalActivity activity)
    {
      _activity_optical = new WeakReference<>(activity);
    }

    public void setSceneView(it.mivador.android.sam.NativeInterface.AndroidSceneView scene)
    {
      long scene_native_ptr = scene.getNativePtr();
      _setSceneView(_ptr, scene_native_ptr);
    }

    public void setCurrentSceneController(String scene_controller_name)
    {
      _setCurrentSceneController(_ptr, scene_controller_name);
    }

    /**
     * Passes the array and length straight to native code. The ordinary getters below read
     * whatever that parse produced.
     */
    public void parseDataVisualizationProductData(byte data[], int length)
    {
      _parseDataVisualizationProductData(_ptr, data, length);
    }

    /**
     * var_index travels with the bytes, so the native optical parse receives it together with the
     * data.
     */
    public void parseDataVisualizationOpticalProductData(byte data[], int length, int var_index)
    {
      _parseDataVisualizationOpticalProductData(_ptr, data, length, var_index);
    }

    public int getDataVisualizationProductValueCount()
    {
      return _getDataVisualizationProductValueCount(_ptr);
    }

    public int getDataVisualizationOpticalProductVariableTypeCount()
    {
      return _getDataVisualizationOpticalProductVariableTypeCount(_ptr);
    }

    public char getDataVisualizationOpticalProductVariableTypeDescriptor(int index_type)
    {
      return _getDataVisualizationOpticalProductVariableTypeDescriptor(_ptr, index_type);
    }

    public float getDataVisualizationOpticalProductVariableScaleUnit(int index_type)
    {
      return _getDataVisualizationOpticalProductVariableScaleUnit(_ptr, index_type);
    }

    public String getDataVisualizationOpticalProductVariableName(int index_type)
    {
      return _getDataVisualizationOpticalProductVariableName(_ptr, index_type);
    }

    public String getDataVisualizationOpticalProductVariableDescription(int index_type)
    {
      return _getDataVisualizationOpticalProductVariableDescription(_ptr, index_type);
    }

    /**
     * Returns the raw long from native code. The AsInt and AsFloat variants take the same two
     * indices.
     */
    public long getDataVisualizationProductVariableValue(int index_type, int index_value)
    {
      return _getDataVisualizationProductVariableValue(_ptr, index_type, index_value);
    }

    /**
     * Shares its index pair with getDataVisualizationProductVariableValue but returns an int from
     * its own native function.
     */
    public int getDataVisualizationProductVariableValueAsInt(int index_type, int index_value)
    {
      return _getDataVisualizationProductVariableValueAsInt(_ptr, index_type, index_value);
    }

    /**
     * Another int accessor for the same index pair, backed by the separate ParseShortAsInt native.
     */
    public int getDataVisualizationProductVariableValueParseShortAsInt(int index_type, int index_value)
    {
      return _getDataVisualizationProductVariableValueParseShortAsInt(_ptr, index_type, index_value);
    }

    public int getDataVisualizationProductVariableMaxThresholdAsInt(int index_value)
    {
      return _getDataVisualizationProductVariableMaxThresholdAsInt(_ptr, index_value);
    }

    public int getDataVisualizationProductVariableMinThresholdAsInt(int index_value)
    {
      return _getDataVisualizationProductVariableMinThresholdAsInt(_ptr, index_value);
    }

    public int getDataVisualizationProductVariableMaxThresholdParseShortAsInt(int index_value)
    {
      return _getDataVisualizationProductVariableMaxThresholdParseShortAsInt(_ptr, index_value);
    }

    public int getDataVisualizationProductVariableMinThresholdParseShortAsInt(int index_value)
    {
      return _getDataVisualizationProductVariableMinThresholdParseShortAsInt(_ptr, index_value);
    }


    public float getDataVisualizationProductVariableValueAsFloat(int index_type, int index_value)
    {
      return _getDataVisualizationProductVariableValueAsFloat(_ptr, index_type, index_value);
    }

    public float getDataVisualizationProductValueLatitude(int index_value)
    {
      return _getDataVisualizationProductValueLatitude(_ptr, index_value);
    }

    public float getDataVisualizationProductValueLongitude(int index_value)
    {
      return _getDataVisualizationProductValueLongitude(_ptr, index_value);
    }

    public int getDataVisualizationProductValueHours(int index_value)
    {
      return _getDataVisualizationProductValueHours(_ptr, index_value);
    }

    public int getDataVisualizationProductValueMinutes(int index_value)
    {
      return _getDataVisualizationProductValueMinutes(_ptr, index_value);
    }

    public int getDataVisualizationProductValueSeconds(int index_value)
    {
      return _getDataVisualizationProductValueSeconds(_ptr, index_value);
    }

    /**
     * Returns one int of seconds for a value index. The hours, minutes and seconds getters above
     * read the same index as three separate ints.
     */
    public int getDataVisualizationProductValueTimeInSeconds(int index_value)
    {
      return _getDataVisualizationProductValueTimeInSeconds(_ptr, index_value);
    }

    public int getDataVisualizationProductVariableTypeCount()
    {
      return _getDataVisualizationProductVariableTypeCount(_ptr);
    }

    public char getDataVisualizationProductVariableTypeDescriptor(int index_type)
    {
      return _getDataVisualizationProductVariableTypeDescriptor(_ptr, index_type);
    }

    public float getDataVisualizationProductVariableScaleUnitAsFloat(int index_type)
    {
      return _getDataVisualizationProductVariableScaleUnitAsFloat(_ptr, index_type);
    }

    public String getDataVisualizationProductVariableName(int index_type)
    {
      return _getDataVisualizationProductVariableName(_ptr, index_type);
    }

    public String getDataVisualizationProductVariableUnitName(int index_type)
    {
      return _getDataVisualizationProductVariableUnitName(_ptr, index_type);
    }

    public int getDataVisualizationProductVariableSizeinBytes(int index_type)
    {
      return _getDataVisualizationProductVariableSizeinBytes(_ptr, index_type);
    }

    public String getDataVisualizationProductVariableDescription(int index_type)
    {
      return _getDataVisualizationProductVariableDescription(_ptr, index_type);
    }

    public int getDataVisualizationProductVariableFillValueAsInt(int index_value)
    {
      return _getDataVisualizationProductVariableFillValueAsInt(_ptr, index_value);
    }

    public int getDataVisualizationProductVariableFillValueParseShortAsInt(int index_value)
    {
      return _getDataVisualizationProductVariableFillValueParseShortAsInt(_ptr, index_value);
    }

    public int getDataVisualizationOpticalProductVariableFillValueAsInt(int index_value)
    {
      return _getDataVisualizationOpticalProductVariableFillValueAsInt(_ptr, index_value);
    }

    public int getDataVisualizationOpticalProductVariableFillValueParseShortAsInt(int index_value)
    {
      return _getDataVisualizationOpticalProductVariableFillValueParseShortAsInt(_ptr, index_value);
    }

    /**
     * Takes a variable index and returns nothing. Any model it builds stays on the native side and
     * is reached through the update calls below.
     */
    public void makeDataVisualization3dProductVariableModel(int variable_index)
    {
      _makeDataVisualization3dProductVariableModel(_ptr, variable_index);
    }

    /**
     * min_value, max_value and z_scale are floats passed unchanged. Java does not check that
     * min_value is below max_value.
     */
    public void updateDataVisualization3dProductVariableValues(int index_type, float min_value, float max_value, float z_scale)
    {
      _updateDataVisualization3dProductVariableValues(_ptr, index_type, min_value, max_value, z_scale);
    }

    /**
     * Takes a value index rather than a type index, plus the same min, max and z scale triple as
     * the model update.
     */
    public void updateDataVisualizationProductVariable3dCursor(int index_value, float min_value, float max_value, float z_scale)
    {
      _updateDataVisualizationProductVariable3dCursor(_ptr, index_value, min_value, max_value, z_scale);
    }

    public void makeDataVisualization3dOpticalProductVariableModel(int variable_index)
    {
      _makeDataVisualization3dOpticalProductVariableModel(_ptr, variable_index);
    }

    public void updateDataVisualization3dOpticalProductVariableValues(int index_type, float min_value, float max_value, float z_scale)
    {
      _updateDataVisualization3dOpticalProductVariableValues(_ptr, index_type, min_value, max_value, z_scale);
    }

    public void updateDataVisualizationOpticalProductVariable3dCursor(int index_value, float min_value, float max_value, float z_scale)
    {
      _updateDataVisualizationOpticalProductVariable3dCursor(_ptr, index_value, min_value, max_value, z_scale);
    }

    /**
     * Passes the color index and four floats straight through. No clamping of components to any
     * range happens in Java.
     */
    public void setDataVisualization3dOpticalVariableColorsItem(int index, float r, float g, float b, float a)
    {
      _setDataVisualization3dOpticalVariableColorsItem(_ptr, index,  r, g, b, a);
    }

    /**
     * Arguments keep the native order: y, then x, then the stored index.
     */
    public void setDataVisualization2dMapIndicesValue(int y_2d_map, int x_2d_map, int index)
    {
      _setDataVisualization2dMapIndicesValue(_ptr, y_2d_map, x_2d_map, index);
    }

    /**
     * Both coordinates are doubles here, while the cloud selection getters return floats. The int
     * result is returned to the caller unchanged.
     */
    public int getDataVisualizationOpticalValueIndexFromGeoCoords(double latitude,  double longitude)
    {
      return _getDataVisualizationOpticalValueIndexFromGeoCoords(_ptr, latitude, longitude);
    }

  }
}
