/*
 * A serializable schedule entry holding a set of days, an hour, an increment, brightness and speed
 * values, and the set of client ids it targets. getAllDeviceName turns those ids into readable
 * device names by looking each one up in the default Realm.
 */
package com.LANROBEX.PlayStore.ModernForms.bean

import android.text.TextUtils

import com.LANROBEX.PlayStore.ModernForms.Objects.DeviceObject

import io.realm.Realm

import java.io.Serializable

class ScheduleItemBean : Serializable {

    var days: HashSet<Int>? = null

    var increment = 0

    var hour = 0

    var brightness = 0

    var speed = 0

    var clientIds: HashSet<String>? = null

    constructor() {}
    constructor(
        days: HashSet<Int>?,
        increment: Int,
        hour: Int,
        brightness: Int,
        speed: Int,
        clientIds: HashSet<String>?
    ) {
        this.days = days
        this.increment = increment
        this.hour = hour
        this.brightness = brightness
        this.speed = speed
        this.clientIds = clientIds
    }


    /**
     * Returns "" without opening Realm when clientIds is null or empty; ids with no matching
     * DeviceObject are skipped, and names follow the set's iteration order, so ids whose devices
     * are named "Lamp" and "Fan" give "Lamp, Fan".
     */
    fun getAllDeviceName(): String {
        val sb = StringBuilder()
        clientIds?.apply {
            if (this.isNotEmpty()) {
                val realm = Realm.getDefaultInstance()
                for (clientId in this) {
                    val deviceObject =
                        realm.where(DeviceObject::class.java)
                            .equalTo("clientId",clientId)
                            .findFirst()
                    deviceObject?.apply {
                        // The separator is chosen by whether anything has been appended yet, so a
                        // device with an empty name leaves the buffer empty and the next name gets
                        // no leading comma.
                        if (TextUtils.isEmpty(sb.toString())) {
                            sb.append(this.deviceName)
                        } else {
                            sb.append(
                                String.format(
                                    ", %s",
                                    this.deviceName
                                )
                            )
                        }
                    }

                }
                // Closed only after every deviceName has been read, because objects from a closed
                // Realm can no longer be accessed.
                realm.close()
            }
        }
        return sb.toString()

    }


}
