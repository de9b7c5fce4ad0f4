/*
 * The device-admin receiver of the app (declared in the manifest with res/xml/device_admin.xml).
 * KioskSupport.setupManagedHome names it as the admin for lock task packages, user restrictions
 * and the persistent Home activity once the app is device owner.
 */
package com.lanleto.signage

import android.app.admin.DeviceAdminReceiver

class AdminReceiver : DeviceAdminReceiver()
