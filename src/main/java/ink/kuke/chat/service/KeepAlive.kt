package ink.kuke.chat.service

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.provider.Settings

/**
 * Everything the settings screen needs to answer "how do I make notifications reach me": which phone
 * this is, whether the OS has been told to let the app run, and how to get to the one screen where
 * each maker puts that in.
 */
object KeepAlive {
    enum class Vendor(val label: String) {
        Xiaomi("小米 / Redmi"),
        Huawei("华为"),
        Honor("荣耀"),
        Oppo("OPPO / 一加 / realme"),
        Vivo("vivo / iQOO"),
        Other("这台手机"),
    }

    /**
     * This is worked out again on every read from manufacturer plus brand, lowercased. For
     * example, "HONOR HONOR" becomes "honor honor". Honor is tested before Huawei, so a name
     * containing both resolves to Honor.
     */
    val vendor: Vendor
        get() =
            (Build.MANUFACTURER + " " + Build.BRAND).lowercase().let { name ->
                when {
                    "xiaomi" in name || "redmi" in name || "poco" in name -> Vendor.Xiaomi
                    "honor" in name -> Vendor.Honor
                    "huawei" in name -> Vendor.Huawei
                    "oppo" in name || "oneplus" in name || "realme" in name -> Vendor.Oppo
                    "vivo" in name || "iqoo" in name -> Vendor.Vivo
                    else -> Vendor.Other
                }
            }

    fun ignoringBatteryOptimizations(context: Context): Boolean =
        context.getSystemService(PowerManager::class.java)
            .isIgnoringBatteryOptimizations(context.packageName)

    /** The two switches that have to be on before any of this works. */
    fun ready(context: Context): Boolean =
        Notifier.canPost(context) && ignoringBatteryOptimizations(context)

    /**
     * The deep links most likely to land on the right screen for this maker, best guess first.
     *
     * The component names are not documented. Anything that can not be opened throws, which
     * [open] reads as "try the next".
     */
    fun batteryIntents(context: Context): List<Intent> {
        val pkg = context.packageName
        return buildList {
            // The Xiaomi screen goes first because it holds the per-app battery setting. The
            // generic entries after it are fallbacks.
            if (vendor == Vendor.Xiaomi) {
                add(
                    Intent().setComponent(
                        ComponentName(
                            "com.miui.securitycenter",
                            "com.miui.appmanager.ApplicationsDetailsActivity",
                        ),
                    ).putExtra("package_name", pkg).putExtra("package_label", "KukeChat"),
                )
            }
            // This asks for the exemption for this package directly. The next entry is the
            // system-wide list for when this prompt cannot open.
            add(Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Uri.parse("package:$pkg")))
            add(Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS))
            // The app details screen is last because every maker has it.
            add(appDetails(context))
        }
    }

    /** The "allow auto-start" / "manage app" screen. There is no public API for this. */
    fun autostartIntents(context: Context): List<Intent> {
        val ours = buildList {
            when (vendor) {
                Vendor.Xiaomi ->
                    add("com.miui.securitycenter" to "com.miui.permcenter.autostart.AutoStartManagementActivity")
                // Huawei and Honor share one list because either system manager package may be the
                // one installed. [open] stops at the first that launches.
                Vendor.Huawei, Vendor.Honor -> buildList {
                    add("com.huawei.systemmanager" to "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity")
                    add("com.huawei.systemmanager" to "com.huawei.systemmanager.optimize.process.ProtectActivity")
                    add("com.hihonor.systemmanager" to "com.hihonor.systemmanager.startupmgr.ui.StartupNormalAppListActivity")
                }.forEach { add(it) }
                Vendor.Oppo -> buildList {
                    add("com.coloros.safecenter" to "com.coloros.safecenter.startupapp.StartupAppListActivity")
                    add("com.oplus.safecenter" to "com.oplus.safecenter.startupapp.StartupAppListActivity")
                    add("com.coloros.safecenter" to "com.coloros.privacypermissionsentry.PermissionTopActivity")
                }.forEach { add(it) }
                Vendor.Vivo -> buildList {
                    add("com.vivo.permissionmanager" to "com.vivo.permissionmanager.activity.BgStartUpManagerActivity")
                    add("com.iqoo.secure" to "com.iqoo.secure.ui.phoneoptimize.BgStartUpManager")
                }.forEach { add(it) }
                Vendor.Other -> {}
            }
        }.map { (pkg, cls) -> Intent().setComponent(ComponentName(pkg, cls)) }
        // Wrong-but-tappable still beats nothing.
        return ours + appDetails(context)
    }

    /** Lands on this app's row in Settings ▸ Notifications. */
    fun notificationSettings(context: Context): Intent =
        Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
            .putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName)

    /**
     * The "package:" URI is what points the details screen at this app.
     */
    private fun appDetails(context: Context): Intent =
        Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:${context.packageName}"))

    /** Tries each candidate in order. Returns whether one opened, so the UI can say where to go if not. */
    fun open(context: Context, intents: List<Intent>): Boolean {
        for (candidate in intents) {
            // An uninstalled or unexported component throws here. That counts as a failure and
            // moves on to the next candidate.
            val opened = runCatching {
                // Copying leaves the caller's intents unchanged. NEW_TASK is needed because the
                // context may not be an Activity.
                context.startActivity(Intent(candidate).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            }
            if (opened.isSuccess) return true
        }
        // Also returned for an empty list.
        return false
    }

    /** Plain-language pointer to the battery exemption setting for this maker. */
    fun batteryHint(): String = when (vendor) {
        Vendor.Xiaomi -> "应用详情 › 省电策略 › 选「无限制」"
        Vendor.Huawei, Vendor.Honor -> "设置 › 电池 › 应用启动管理 › 关掉 KukeChat 的「自动管理」，三项都打开"
        Vendor.Oppo -> "设置 › 电池 › 应用耗电管理 › KukeChat › 允许后台行为"
        Vendor.Vivo -> "设置 › 电池 › 后台耗电管理 › KukeChat › 允许后台高耗电"
        Vendor.Other -> "允许 KukeChat 忽略电池优化"
    }

    fun autostartHint(): String = when (vendor) {
        Vendor.Xiaomi -> "应用详情 › 自启动 › 打开"
        Vendor.Huawei, Vendor.Honor -> "应用启动管理里的「允许自启动」"
        Vendor.Oppo -> "应用详情 › 允许自动启动"
        Vendor.Vivo -> "i 管家 › 应用管理 › 权限管理 › 自启动 › 打开 KukeChat"
        Vendor.Other -> "如果系统有「自启动」或「后台运行」开关，打开它"
    }
}
