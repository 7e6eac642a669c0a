package com.ralvelor.symbolbrowser;

import com.crt.utils.general.AbstractCommonActivator;

import org.osgi.framework.BundleContext;

/**
 * The activator class controls the plug-in life cycle
 */
public class Activator extends AbstractCommonActivator {
    // The instance of this class.
    private static Activator instance = null;

    /**
     * Return the instance of this class.
     * 
     * @return The instance
     */
    public static Activator getDefault() {
        return instance;
    }

    protected static void setInstance(final Activator activator) {
        instance = activator;
    }

    /**
     * Create an instance of this class.
     */
    public Activator() {
        // The constructor publishes itself as the shared instance, so getDefault returns null
        // until the framework has created this plug-in.
        setInstance(this);
    }

   public void post_start(BundleContext context) {}
}
