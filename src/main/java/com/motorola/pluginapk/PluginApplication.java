package com.motorola.pluginapk;

/**
 * Default application object for a plugin. A subclass named in the manifest is created by
 * newInstance, so it needs a public no-argument constructor.
 */
public class PluginApplication {
    
    /**
     * Interface that is called when the application is created.
     * Plugin application writer may override this.
     */
    public void onCreate() {
    }
    
    /**
     * Interface to get the API that the plugin application provides to 
     *      act as services for the plugin.
     * From the plugin API via mapping to this interface, one of the 
     *      basic services is that which plugin use to change/manipulate
     *      or update the Icon to be used when the Plugin Apk is visible
     *      on some other host application, such as the home screen.
     * Plugin application writer may override this.
     */
    public PluginApi getApi() {
    	return null;
    }
}
