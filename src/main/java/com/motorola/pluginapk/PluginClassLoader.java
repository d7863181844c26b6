package com.motorola.pluginapk;

public class PluginClassLoader extends ClassLoader {
	
	private static final String TAG = "PluginClassLoader";

	public PluginClassLoader(ClassLoader parent) {
		super(parent);
	}
    
    /**
     * The plugin package manager, while there is one, is asked first. Only when it returns null
     * does normal parent delegation run.
     */
    @Override
    public Class<?> loadClass(String className) throws ClassNotFoundException {

        PluginPackageManager manager = PluginPackageManager.getInstance();
        Class<?> clazz = manager != null ? manager.loadClass(className) : null;
        if (clazz == null) {
        	clazz = super.loadClass(className);
        }
        return clazz;
    }
    
}
