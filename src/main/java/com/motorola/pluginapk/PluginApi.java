package com.motorola.pluginapk;

import android.graphics.Bitmap;

/**
 * Services a plugin exposes to the host, returned by PluginApplication.getApi(). Every method
 * receives the plugin's own PluginContext so that it resolves the plugin's resources.
 */
public interface PluginApi {

    /**
     * getWidgetIcon - Method for the plugin to provide an Icon to be used for
     *      for display on a widget that is provided by the plugin.
     *      This widget may be used for example on the home screen.
     * @param  ctx - Context to be used for finding the resources, such an icon,
     *      to be used for displaying the widget.
     * @return Icon Bitmap to be used when an Icon interface is to be provided
     *      to the end user.
     */
    Bitmap getWidgetIcon(PluginContext ctx);

    /**
     * Method for the plugin to call the app to show a notification
     * @param  ctx - PluginContext of plugin
     */
    void showNotification(PluginContext ctx);
    
    /**
     * Method for the plugin to call the app to cancel notification previously shown
     * @param  ctx - PluginContext of plugin
     */
    void cancelNotification(PluginContext ctx);
    
    /**
     * onDeletePackage - Method for the plugin to provide an interface to the
     *      application to notify the plugin that the plugin should clean up
     *      all of its assets from host system.
     * @param  ctx - Context to be used for finding the assets that are to be
     *      deleted.
     */
    void onDeletePackage(PluginContext ctx);

}
