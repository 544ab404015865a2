package org.syvarel.hybridx.update;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.syvarel.hybridx.update.check.UpdateChecker;
import org.syvarel.hybridx.update.helper.UpdateHelper;
import org.syvarel.hybridx.update.model.UpdateConfig;
import org.syvarel.hybridx.update.model.VersionInfo;

/**
 * Checks the update server for new versions and, when one waits, offers it in UpdateActivity on
 * the next Activity resume. Results come on the checker's thread.
 */
public class UpdateManager {

    /**
     * Gets every check's result: whether the check succeeded, the new version (null when there is
     * none) and the installed one.
     */
    public interface UpdateListener {
        void onResult(boolean success, VersionInfo newVersion, VersionInfo oldVersion);
    }

    /**
     * Gets one check's result: whether a new version exists, the new version and the installed one.
     */
    public interface CheckCallback {
        void onResult(boolean hasUpdate, VersionInfo remote, VersionInfo local);
    }

    @SuppressLint("StaticFieldLeak")
    private static final UpdateManager instance = new UpdateManager();

    private final List<UpdateListener> listeners = new CopyOnWriteArrayList<>();
    private Context context;
    private volatile UpdateConfig config;
    private int checkStatus;
    private VersionInfo mainV;
    private VersionInfo subV;
    private volatile boolean hasNewVersion;

    private UpdateManager() {
    }

    public static UpdateManager getInstance() {
        return instance;
    }

    /**
     * Builds the config from the server settings and the installed versions; with auto-update on,
     * checks at once.
     */
    public void init(Context context, String url, String appKey, String secret, boolean enableAutoUpdate) {
        this.context = context;
        config = UpdateHelper.buildConfig(context, url, appKey, secret);
        if (enableAutoUpdate) {
            checkUpdate(null);
        }
    }

    public void addListener(UpdateListener listener) {
        listeners.add(listener);
    }

    /**
     * Asks the server; a new main version goes before a sub version. Nothing is answered when
     * init built no config (see UpdateChecker.checkUpdate).
     */
    public void checkUpdate(CheckCallback callback) {
        final UpdateConfig checked = config;
        new UpdateChecker().checkUpdate(checked, (status, main, sub) -> {
            VersionInfo remote = main != null ? main : sub;
            if (remote != null) {
                checkStatus = status;
                mainV = main;
                subV = sub;
                setHasNewVersion(true);
            }
            VersionInfo local = localVersion(checked);
            for (UpdateListener listener : listeners) {
                listener.onResult(status >= 0, remote, local);
            }
            if (callback != null) {
                callback.onResult(remote != null, remote, local);
            }
        });
    }

    /**
     * Opens UpdateActivity over the given Activity when a checked new version waits.
     */
    public void installIfReady(Activity activity) {
        if (hasNewVersion && config != null) {
            UpdateHelper.openUpdateActivity(activity, config, checkStatus, mainV, subV);
        }
    }

    public void setHasNewVersion(boolean hasNewVersion) {
        this.hasNewVersion = hasNewVersion;
    }

    private VersionInfo localVersion(UpdateConfig config) {
        VersionInfo local = new VersionInfo();
        local.setMainCode(config.getMainCode());
        local.setSubCode(config.getSubCode());
        try {
            local.setName(context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName);
        } catch (PackageManager.NameNotFoundException e) {
            Log.w("UpdateManager", "", e);
        }
        return local;
    }
}
