package com.rennozo.bundle;

import android.content.Context;

import com.rennozo.data.BundleInfo;
import com.rennozo.util.CommonUtils;
import com.rennozo.util.Log;
import com.rennozo.util.ResourceDownloader;

import dalvik.system.DexClassLoader;

import java.io.File;
import java.lang.reflect.Method;

/**
 * Loads the plug-in bundles described by a BundleInfo ("pkg", "v", "min_v", "u"): a bundle is an
 * APK kept as &lt;pkg&gt;_&lt;v&gt;.apk in the app's private "bundles" folder, downloaded from its url
 * and opened with a DexClassLoader. The invoke* helpers call a bundle object's methods by name and
 * answer null when there is no object, no such method or the call fails, so callers fall back to
 * their own code.
 */
public class BundleLoader {
    private static final String TAG = "RennoZo." + BundleLoader.class.getSimpleName();

    // 插件包最大 4MB
    private static final int MAX_BUNDLE_SIZE = 4 * 1024 * 1024;

    /**
     * Null when the text is not bundle info, names no package or url, or needs a newer host than
     * hostVersion.
     */
    public static BundleInfo parseBundleInfo(String json, int hostVersion) {
        if (json == null || json.length() == 0) {
            return null;
        }
        BundleInfo bi = null;
        try {
            bi = CommonUtils.fromJsonNode(CommonUtils.parseJson(json), BundleInfo.class);
        } catch (Exception e) {
            if (Log.W()) Log.w(TAG, "parseBundleInfo failed: " + json, e);
            return null;
        }
        if (bi == null || bi.packageName == null || bi.url == null
                || bi.minOwnerVersion > hostVersion) {
            return null;
        }
        return bi;
    }

    private static File getBundleDir(Context context) {
        return context.getDir("bundles", Context.MODE_PRIVATE);
    }

    private static File getBundleFile(Context context, BundleInfo bi) {
        return new File(getBundleDir(context), bi.packageName + "_" + bi.version + ".apk");
    }

    /**
     * Opens the bundle if its file is already here; sets bi.context on success.
     */
    public static boolean loadBundle(Context context, BundleInfo bi) {
        if (bi == null) {
            return false;
        }
        File file = getBundleFile(context, bi);
        if (!file.exists() || file.length() == 0) {
            return false;
        }
        try {
            File dexDir = context.getDir("bundles_dex", Context.MODE_PRIVATE);
            ClassLoader loader = new DexClassLoader(file.getAbsolutePath(),
                    dexDir.getAbsolutePath(), null, context.getClassLoader());
            bi.context = new BundleContext(context.getApplicationContext(), loader);
            bi.entry = null;
            if (Log.D()) Log.d(TAG, "loadBundle " + file);
            return true;
        } catch (Throwable t) {
            if (Log.W()) Log.w(TAG, "loadBundle failed: " + file, t);
            return false;
        }
    }

    /**
     * Downloads the bundle's file from bi.url (when not yet here), then opens it.
     */
    public static boolean downloadBundle(Context context, BundleInfo bi) {
        if (bi == null || bi.url == null) {
            return false;
        }
        File file = getBundleFile(context, bi);
        if (!file.exists() || file.length() == 0) {
            File temp = new File(file.getAbsolutePath() + ".tmp");
            try {
                ResourceDownloader.downloadFileWithLimit(context, bi.url,
                        temp.getAbsolutePath(), MAX_BUNDLE_SIZE);
            } catch (Throwable t) {
                if (Log.W()) Log.w(TAG, "downloadBundle failed: " + bi.url, t);
                temp.delete();
                return false;
            }
            if (!temp.renameTo(file)) {
                temp.delete();
                return false;
            }
        }
        return loadBundle(context, bi);
    }

    /**
     * Deletes the other versions of the bundle's package, and their optimized dex files.
     */
    public static void cleanOldVersions(Context context, BundleInfo bi) {
        if (bi == null) {
            return;
        }
        String prefix = bi.packageName + "_";
        // the current version's apk and its optimized dex both start with "<pkg>_<v>."
        String current = prefix + bi.version + ".";
        File[] dirs = new File[] { getBundleDir(context),
                context.getDir("bundles_dex", Context.MODE_PRIVATE) };
        for (File dir : dirs) {
            File[] files = dir.listFiles();
            if (files == null) {
                continue;
            }
            for (File f : files) {
                String name = f.getName();
                if (name.startsWith(prefix) && !name.startsWith(current)) {
                    if (Log.D()) Log.d(TAG, "cleanOldVersions delete " + f);
                    f.delete();
                }
            }
        }
    }

    private static Object invoke(Object o, String name, Class<?>[] types, Object[] args) {
        if (o == null) {
            return null;
        }
        try {
            Method m = o.getClass().getMethod(name, types);
            return m.invoke(o, args);
        } catch (Exception e) {
            if (Log.W()) Log.w(TAG, "invoke " + name + " failed", e);
            return null;
        }
    }

    public static String invokeNoArgString(Object o, String name) {
        Object result = invoke(o, name, new Class<?>[] {}, new Object[] {});
        return (result instanceof String) ? (String) result : null;
    }

    public static String invokeStringMethod(Object o, String name, Class<?>[] types, Object[] args) {
        Object result = invoke(o, name, types, args);
        return (result instanceof String) ? (String) result : null;
    }

    public static Boolean invokeBooleanMethod(Object o, String name, Class<?>[] types, Object[] args) {
        Object result = invoke(o, name, types, args);
        return (result instanceof Boolean) ? (Boolean) result : null;
    }
}
