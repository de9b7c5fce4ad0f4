/*
 * The kiosk setup screen, built in code. Each button hands its step to the setup
 * listeners: write settings and notification permission, usage access and unknown sources,
 * the Home role (the alias is enabled first), Home settings, disabling the Home alias after a
 * confirmation, the ProDVX token (apply checks it against the device, clear forgets it) and done.
 * The state the steps leave is shown above the buttons and read again on every onResume.
 */
package com.lanleto.signage

import android.app.Activity
import android.app.AlertDialog
import android.app.role.RoleManager
import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.text.InputType
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import kiosk.KioskSupport
import widget.ActionClickListener
import widget.ApplyClickListener
import widget.DeviceSetupClickListener
import widget.PlayerSync
import widget.ProDvxClient
import widget.RoleRequestListener
import widget.SetupClickListener

class DeviceSetupActivity : Activity() {
    private lateinit var vendor: ProDvxClient
    private lateinit var usageStatus: TextView
    private lateinit var installStatus: TextView
    private lateinit var homeStatus: TextView
    private lateinit var ownerStatus: TextView
    private lateinit var vendorStatus: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        vendor = ProDvxClient(this)
        val column = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            layoutDirection = View.LAYOUT_DIRECTION_RTL
            setPadding(48, 32, 48, 32)
            setBackgroundColor(Color.BLACK)
        }
        fun label(text: String, size: Float = 18f) = TextView(this).apply {
            this.text = text; textSize = size; setTextColor(Color.WHITE); setPadding(0, 8, 0, 8)
            column.addView(this)
        }
        fun button(text: String) = Button(this).apply { this.text = text; column.addView(this) }
        label("إعداد الجهاز", 24f)
        usageStatus = label("")
        installStatus = label("")
        homeStatus = label("")
        ownerStatus = label("")
        vendorStatus = label("")
        button("السماح بتعديل إعدادات النظام").setOnClickListener(SetupClickListener(this, 0))
        button("السماح بالإشعارات").setOnClickListener(SetupClickListener(this, 1))
        button("السماح بالوصول إلى سجل الاستخدام").let { it.setOnClickListener(ActionClickListener(this, it, 0)) }
        button("السماح بتثبيت التحديثات").let { it.setOnClickListener(ActionClickListener(this, it, 1)) }
        // The Home role exists from API 29 on; older devices use Home settings only.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            button("تعيين المشغل كواجهة Home").let { it.setOnClickListener(RoleRequestListener(this, getSystemService(RoleManager::class.java), it)) }
        }
        button("إعدادات Home").setOnClickListener(SetupClickListener(this, 3))
        button("تعطيل Home والعودة إلى واجهة المصنع").setOnClickListener(SetupClickListener(this, 2))
        label("رمز ProDVX API")
        val token = EditText(this).apply {
            hint = "الرمز"
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
            setTextColor(Color.WHITE)
            setHintTextColor(Color.GRAY)
            column.addView(this)
        }
        button("تطبيق").let { it.setOnClickListener(ApplyClickListener(vendor, token, it, this)) }
        button("مسح الرمز").setOnClickListener(ActionClickListener(vendor, token, 2))
        button("تم").setOnClickListener(SetupClickListener(this, 4))
        setContentView(ScrollView(this).apply { addView(column) })
    }

    override fun onResume() {
        super.onResume()
        // Back from Home settings opened with the alias enabled: the alias stays only if the
        // operator chose it as the default Home.
        if (getSharedPreferences("lanleto_home_selection", MODE_PRIVATE).getBoolean("pending", false)) {
            KioskSupport.resetHomeSelection(this)
        }
        refreshStatus()
    }

    /** Shows the state the setup steps left; call on the UI thread. */
    fun refreshStatus() {
        fun mark(ok: Boolean, yes: String, no: String) = if (ok) "✓ $yes" else "✗ $no"
        usageStatus.text = "سجل الاستخدام: " + mark(KioskSupport.hasUsageStatsAccess(this), "مسموح", "غير مسموح")
        installStatus.text = "تثبيت التحديثات: " + mark(Build.VERSION.SDK_INT < Build.VERSION_CODES.O || packageManager.canRequestPackageInstalls(), "مسموح", "غير مسموح")
        homeStatus.text = "واجهة Home الافتراضية: " + mark(KioskSupport.isDefaultHome(this), "المشغل", "ليست المشغل")
        ownerStatus.text = "مالك الجهاز: " + mark(KioskSupport.isDeviceOwner(this), "نعم", "لا")
        vendorStatus.text = "ProDVX: " + mark(vendor.verified, "تم التحقق", if (vendor.hasToken()) "لم يتم التحقق" else "لا يوجد رمز")
    }

    /**
     * Opens the system Home settings. With selectAlias the Home alias is enabled first (and
     * recorded as pending), so the player is offered there; onResume undoes it unless chosen.
     */
    fun openHomeSettings(selectAlias: Boolean) {
        try {
            if (selectAlias) KioskSupport.enableAsHome(this)
            startActivity(Intent(Settings.ACTION_HOME_SETTINGS))
        } catch (e: Exception) {
            if (selectAlias) KioskSupport.resetHomeSelection(this)
            homeStatus.text = "إعدادات Home غير متاحة: " + e.javaClass.simpleName
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode != HOME_ROLE_REQUEST) return
        if (resultCode == RESULT_OK) {
            PlayerSync.logger.appendLog(this, "info", "Home role granted")
            return
        }
        // RoleRequestListener enabled the alias for the request; without the role it goes again,
        // and Home settings are offered instead.
        if (!KioskSupport.isDefaultHome(this)) KioskSupport.setHomeAliasEnabled(this, false)
        AlertDialog.Builder(this)
            .setMessage("لم يُمنح دور Home. هل تريد اختيار المشغل من إعدادات Home؟")
            .setNegativeButton("إلغاء", null)
            .setPositiveButton("فتح الإعدادات", DeviceSetupClickListener(this, 1))
            .show()
    }

    companion object {
        private const val HOME_ROLE_REQUEST = 3081
    }
}
