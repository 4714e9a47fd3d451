package com.rennozo.bundle;

import android.content.Context;
import android.content.ContextWrapper;

/**
 * The host context seen through a loaded bundle: classes asked of it come from the bundle's own
 * class loader, whose parent is the host's.
 */
public class BundleContext extends ContextWrapper {

    private final ClassLoader bundleClassLoader;

    public BundleContext(Context base, ClassLoader classLoader) {
        super(base);
        bundleClassLoader = classLoader;
    }

    public ClassLoader getBundleClassLoader() {
        return bundleClassLoader;
    }

    @Override
    public ClassLoader getClassLoader() {
        return bundleClassLoader != null ? bundleClassLoader : super.getClassLoader();
    }
}
