/*
 * Sets up shared services when the process starts and tracks whether any activity is visible.
 * onCreate fills the companion's static context and version, then configures HttpClient and the
 * Firebase, Facebook and Twitter SDKs. As its own lifecycle listener, it counts started activities
 * and posts FOREGROUND or BACKGROUND on the default EventBus when that count leaves or returns to
 * zero. Companion members that read the context or version work only after onCreate has run.
 */
package jp.raltetro.dokonokoapp

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Build
import android.os.Bundle
import android.support.multidex.MultiDex
import android.support.multidex.MultiDexApplication
import android.util.Log
import android.widget.Toast

import com.facebook.FacebookSdk
import com.facebook.appevents.AppEventsLogger
import com.google.firebase.FirebaseApp
import com.twitter.sdk.android.core.TwitterAuthConfig
import com.twitter.sdk.android.core.TwitterCore

import io.fabric.sdk.android.Fabric

import jp.raltetro.dokonokoapp.account.model.AccountRepository
import jp.raltetro.dokonokoapp.account.model.AccountStore
import jp.raltetro.dokonokoapp.model.string.Resource
import jp.raltetro.dokonokoapp.module.fcm.InstanceIdService
import jp.raltetro.dokonokoapp.module.net.HttpClient

import org.greenrobot.eventbus.EventBus

/**
 * アプリケーションクラス
 */
class RaltetroApp : MultiDexApplication(), Application.ActivityLifecycleCallbacks {

  data class AppEvent(val kind: Kind) {
    enum class Kind {
      FOREGROUND, BACKGROUND
    }
  }

  private var numberOfActivity = 0

  init {
    // Activity lifecycle callbacks
    registerActivityLifecycleCallbacks(this)
  }

  override fun attachBaseContext(base: Context) {
    super.attachBaseContext(base)
    // Installs the secondary dex files before onCreate so that classes stored in them can load.
    MultiDex.install(this)
  }

  override fun onCreate() {
    super.onCreate()

    // This must come before reading version, whose getter goes through the companion context; in
    // the other order the uninitialized lateinit would throw.
    _context = this
    _version = version

    // HttpClient initialize
    HttpClient.setBaseUrl(Resource.loadString(R.string.api_base_url))
    HttpClient.setConnectTimeout(60)
    HttpClient.setReadTimeout(60)
    // Timestamps in this pattern carry milliseconds and a numeric zone offset such as +0900.
    HttpClient.setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ")

    // Firebase, for the messaging token (FirebaseInitProvider does this where providers start)
    FirebaseApp.initializeApp(this)

    // Facebook SDK
    FacebookSdk.sdkInitialize(this)
    AppEventsLogger.activateApp(this)

    // Twitter SDK
    val authConfig = TwitterAuthConfig(Resource.loadString(R.string.twitter_api_key), `const`.getChar(2))
    Fabric.with(this, TwitterCore(authConfig))
  }

  override fun onTerminate() {
    unregisterActivityLifecycleCallbacks(this)
    super.onTerminate()
  }

  override fun onActivityCreated(activity: Activity?, savedInstanceState: Bundle?) {
  }

  override fun onActivityStarted(activity: Activity?) {
    // When activity A starts, the count goes from 0 to 1 and FOREGROUND is posted; when A opens B,
    // B starts before A stops, so the count goes 1, 2, 1 and no event fires between them.
    numberOfActivity += 1

    if (numberOfActivity == 1) {
      EventBus.getDefault().post(AppEvent(AppEvent.Kind.FOREGROUND))
    }
  }

  override fun onActivityResumed(activity: Activity?) {
  }

  override fun onActivitySaveInstanceState(activity: Activity?, outState: Bundle?) {
  }

  override fun onActivityPaused(activity: Activity?) {
  }

  override fun onActivityStopped(activity: Activity?) {
    // Clamps at zero so that an unmatched stop cannot drive the count negative.
    if (numberOfActivity > 0) {
      numberOfActivity -= 1
    }

    if (numberOfActivity == 0) {
      // Fires when the last started activity stops, for example when the count drops from 1 to 0
      // as the user leaves the app.
      EventBus.getDefault().post(AppEvent(AppEvent.Kind.BACKGROUND))
    }
  }

  override fun onActivityDestroyed(activity: Activity?) {

  }

  // Version name with version code, read from the package info
  private val version: String
    get() {
      val packageManager = context.packageManager
      val packageInfo = packageManager.getPackageInfo(context.packageName, 0)
      // Gives the versionName followed by the versionCode in parentheses.
      return "${packageInfo.versionName} (${packageInfo.versionCode})"
    }

  companion object {
    /**
     * Assigned in onCreate; context, version and both toast overloads throw if used before that.
     */
    lateinit private var _context: Context
    lateinit private var _version: String

    /**
     * アプリケーションのContextを取得します。
     *
     * @return コンテキスト
     */
    val context: Context
        get() = _context

    /**
     * アプリケーションのバージョン名を取得します。
     *
     * @return バージョン
     */
    val version: String
        get() = _version

    /**
     * OSのバージョンを取得します。
     *
     * @return OSバージョン
     */
    val osVersion: String
      get() = Build.VERSION.RELEASE

    /**
     * 端末の型番を取得します。
     *
     * @return 型番
     */
    val modelName: String
      get() = Build.MODEL

    /**
     * 端末のブランド名を取得します。
     *
     * @return ブランド名
     */
    val brandName: String
      get() = Build.BRAND

    val `const` = Const()

    var statusBarHeight = 0

    /**
     * アカウント情報リポジトリ
     */
    val accountRepository: AccountRepository
      get() = AccountStore as AccountRepository

    /**
     * Google API が利用可能かどうかの判定結果。
     */
    var isGoogleApiAvailable = true

    fun toast(resId: Int) {
      Toast.makeText(_context, resId, Toast.LENGTH_LONG).show()
    }

    fun toast(str: String) {
      Toast.makeText(_context, str, Toast.LENGTH_LONG).show()
    }

    fun requestMessagingToken() {
      // The flag defaults to true; while it is false, no token request goes out and only an error
      // is logged.
      if (isGoogleApiAvailable) {
        InstanceIdService.requestToken()
      } else {
        Log.e("RaltetroApp", "try to request Token but Google API is not available.")
      }
    }

    fun resetMessagingToken() {
      if (isGoogleApiAvailable) {
        InstanceIdService.resetToken()
      } else {
        Log.e("RaltetroApp", "try to reset Token but Google API is not available.")
      }
    }
  }
}
