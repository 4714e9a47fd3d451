/*
 * Downloads a bundle on a background thread. When the download succeeds it publishes the bundle to
 * VideoUrlResolver and removes older versions. Either way it then clears the resolver's loading
 * flag, so a later update can start another download.
 */
package com.rennozo.init;

import android.content.Context;

import com.rennozo.bundle.BundleLoader;
import com.rennozo.data.BundleInfo;

final class BundleInitThread extends Thread {

    final BundleInfo bundleInfo;

    final Context context;

    BundleInitThread(Context context, BundleInfo bi) {
        super();
        this.context = context;
        bundleInfo = bi;
    }

    @Override
    public void run() {
        if (BundleLoader.downloadBundle(context, bundleInfo)) {
            VideoUrlResolver.setBundleInfo(bundleInfo);
            BundleLoader.cleanOldVersions(context, bundleInfo);
        }
        VideoUrlResolver.loading = false;
    }

}
