/*
 * Shows a full-screen splash and, after a delay, either opens HybridActivity or finishes. onCreate
 * prepares the handler, the preferences and the current version name. Every onResume replaces any
 * pending init task with a new one posted 1000 ms later, and that task runs initCompleted, which
 * picks a route. mIsNewInstance stays true only until the first initCompleted, so the push-message
 * route is taken at most once per instance, and later resumes go straight to the main page.
 * onActivityResult either stores the version and continues, or ends the process.
 */
package com.talsaza.htqh

import android.app.Activity
import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.KeyEvent
import android.view.View
import com.talsaza.htqh.bean.AppVersionInfo
import com.talsaza.htqh.util.AppUtil
import com.talsaza.htqh.util.JsonUtil
import org.syvarel.hybridx.HybridActivity
import kotlin.system.exitProcess

class SplashActivity : Activity() {
    companion object {
        private const val LOG_TAG = "SplashActivity"

        private const val DELAY_MILLIS_SHORT = 500L
        private const val DELAY_MILLIS_LONG = 1000L

        private const val REQUEST_CODE_USER_GUIDE = 1

        private const val PREF_KEY_APP_VERSION = "app_version"
    }

    /**
     * 是否正常打开
     */
    private var mIsNewInstance = false

    /**
     * Created in onCreate, so it posts to the thread that runs onCreate. It carries both the
     * pending init task and the delayed launch callbacks.
     */
    private lateinit var mHandler: Handler
    /**
     * Kept so that the next onResume can cancel an init task that has not run yet.
     */
    private var mInitTask: Runnable? = null
    /**
     * Version name read in onCreate. It is null when the package info could not be read, and it is
     * what gets stored after the user guide returns OK.
     */
    private var mCurrAppVersion: String? = null
    private lateinit var mPreferences: SharedPreferences

    /**
     * Returns null instead of throwing when the lookup fails. Only versionName is used.
     */
    private val packageInfo: PackageInfo?
        get() {
            var pInfo: PackageInfo? = null
            try {
                pInfo = packageManager.getPackageInfo(packageName, PackageManager.GET_CONFIGURATIONS)
            } catch (e: Exception) {
                e.printStackTrace()
            }
            return pInfo
        }

    /**
     * True when some task among at most 100 running ones holds more than one activity and has this
     * package as both its base and its top. Callers then just finish the splash instead of
     * launching again.
     */
    private val isAppAlreadyRunning: Boolean
        get() {
            val activityManager = this.getSystemService(Activity.ACTIVITY_SERVICE) as ActivityManager
            val appTaskList = activityManager.getRunningTasks(100)
            for (appTask in appTaskList) {
                if (appTask.numActivities > 1
                        && appTask.baseActivity?.packageName == packageName
                        && appTask.topActivity?.packageName == packageName
                ) {
                    return true
                }
            }
            return false
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The transparent navigation bar plus these layout flags let the splash layout draw behind
        // the status and navigation bars.
        window.navigationBarColor = Color.TRANSPARENT
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN

        setContentView(R.layout.activity_main)

        // Marks a fresh instance so that the first initCompleted may honour push-message extras.
        mIsNewInstance = true
        mHandler = Handler()
        mPreferences = getSharedPreferences("preferences", Context.MODE_PRIVATE)

        val info = this.packageInfo
        mCurrAppVersion = info?.versionName
    }

    /**
     * Chooses the route once the init delay has passed. Example: a fresh start without push extras
     * waits 1000 ms in onResume and another 1000 ms here, so the main page opens about 2000 ms
     * after resume. A push start opens its page after about 1500 ms.
     */
    private fun initCompleted() {
        if (mIsNewInstance) {
            if (intent.getBooleanExtra("is_from_msg_push", false)) {
                mHandler.postDelayed({ handleMsgOpen(intent) }, DELAY_MILLIS_SHORT)
            } else {
                if (isAppAlreadyRunning) {
                    finish()
                } else {
                    mHandler.postDelayed(
                        {
                            launch()
                        }, DELAY_MILLIS_LONG
                    )
                }
            }
        } else {
            // A later run, with the flag already cleared, ignores push extras and only opens the
            // main page.
            if (isAppAlreadyRunning) {
                finish()
            } else {
                mHandler.postDelayed({ launchMainPage() }, DELAY_MILLIS_LONG)
            }
        }

        // Cleared so that a resume before the posted launch fires takes the second branch above.
        mIsNewInstance = false
    }

    override fun onResume() {
        super.onResume()
        Log.d(LOG_TAG, "onResume() mIsNewInstance=$mIsNewInstance")

        // 再次回到前台时，由这次的初始化取代上次尚未执行的
        mInitTask?.let { mHandler.removeCallbacks(it) }
        mInitTask = object : Runnable {
            override fun run() {
                mHandler.removeCallbacks(this)
                initCompleted()
            }
        }.also { mHandler.postDelayed(it, DELAY_MILLIS_LONG) }
    }

    /**
     * A result of OK stores the current version under app_version before opening the main page.
     * Any other result closes the activity and ends the process.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when (requestCode) {
            REQUEST_CODE_USER_GUIDE -> {
                // 更新版本号
                if (resultCode == RESULT_OK) {
                    val editor = mPreferences.edit()
                    editor.putString(PREF_KEY_APP_VERSION, mCurrAppVersion)
                    editor.apply()

                    launchMainPage()
                } else {
                    finish()
                    exitProcess(0)
                }
            }
        }
    }

    private fun launch() {
        launchMainPage()
    }

    private fun launchMainPage() {
        // The version name and two values read through AppUtil are packed into AppVersionInfo and
        // passed as JSON in params.
        val version = AppUtil.getVersionName(this)
        val versionNumber = AppUtil.getMetaDataInt(application, "versionNumber")
        val releaseTime = AppUtil.getMetaDataString(application, "releaseTime")
        val appVersionInfo = AppVersionInfo(
                "android",
                version,
                releaseTime,
                versionNumber
        )
        val intent = Intent(this, HybridActivity::class.java)
        intent.putExtra("uri", "index.html")
        // These options mark the page as the main page with its top bar hidden.
        intent.putExtra("options", "{\"isMainPage\":true,\"topBarVisibility\":\"hidden\"}")
        intent.putExtra("params", JsonUtil.toJson(appVersionInfo))
        // NEW_TASK together with CLEAR_TASK starts HybridActivity in a task emptied of any earlier
        // activities.
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        try {
            startActivity(intent)
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            // Runs even when startActivity throws, so the splash is always closed.
            finish()
        }
    }

    private fun handleMsgOpen(intent: Intent) {
        // A missing type extra reads as -1, so such intents fall back to the main page.
        if (intent.getIntExtra("type", -1) < 0) {
            launchMainPage()
            return
        }

        // The page extras are forwarded unchanged and may be null. No task flags are set, so the
        // page is stacked on the current task.
        val pageUri = intent.getStringExtra("page_uri")
        val pageOptions = intent.getStringExtra("page_options")
        val pageParams = intent.getStringExtra("page_params")
        launchHtml5Page(pageUri, pageOptions, pageParams)
    }

    private fun launchHtml5Page(pageUri: String?, pageOptions: String?, pageParams: String?) {
        try {
            val intent = Intent(this, HybridActivity::class.java)
            intent.putExtra("uri", pageUri)
            intent.putExtra("params", pageParams)
            intent.putExtra("options", pageOptions)
            startActivity(intent)
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            finish()
        }
    }

    /**
     * Returns false without calling the superclass, so Activity's default key handling does not
     * run here.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // 拦截按键事件（包括返回键）
        return false
    }
}
