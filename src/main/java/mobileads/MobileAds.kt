/*
 * Process-wide entry point: settings and targeting are single instances shared by every manager,
 * manager holds the last built manager, and buildManager returns a fresh ManagerBuilder on each
 * call.
 */
package mobileads

import android.content.Context
import com.velvovik.internal.mediation.AdsSettings
import com.velvovik.internal.mediation.ManagerBuilder
import com.velvovik.sdk.AdsSettingsApi
import com.velvovik.sdk.FlowConfig
import com.velvovik.sdk.InitListener
import com.velvovik.sdk.ManagerInterface

/**
 * The SDK's facade: settings, targeting and the way in, buildManager().
 */
object MobileAds {

    @JvmStatic
    val settings: AdsSettingsApi = AdsSettings()

    @JvmStatic
    val targeting = TargetingOptions()

    /**
     * The same object as targeting: the builder's user id is read back there.
     */
    @JvmStatic
    val userInfo: TargetingOptions
        get() = targeting

    /**
     * Volatile, so a manager set on one thread is seen on others; InitTest expects an init
     * result's manager to be stored here.
     */
    @JvmStatic
    @Volatile
    var manager: ManagerInterface? = null

    @JvmStatic
    fun sdkVersion(): String = "4.0.2"

    @JvmStatic
    fun buildManager(): Builder = ManagerBuilder()

    interface Builder {
        fun setUserId(userID: String): Builder

        fun setCasId(casId: String): Builder

        fun putExtra(key: String, value: String): Builder

        fun setSdkInfo(name: String, version: String): Builder

        fun setFlow(flow: FlowConfig): Builder

        fun setDemoMode(value: Boolean): Builder

        fun setListener(listener: InitListener): Builder

        // Per InitTest, a missing CAS ID makes build throw when no listener is set, and report Not
        // registered ID when one is.
        fun build(context: Context): ManagerInterface
    }
}
