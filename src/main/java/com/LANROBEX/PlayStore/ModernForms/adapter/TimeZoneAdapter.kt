/*
 * Shows each TimezoneBean as one row whose text view reads "Auto(<timezone>)" when the item name
 * contains "Automatic", and otherwise the item name itself. The base adapter asks
 * onCreateCustomViewHolder for holders and passes each bean to onBindCustomViewHolder.
 */
package com.LANROBEX.PlayStore.ModernForms.adapter

import android.view.View
import android.widget.TextView

import com.LANROBEX.PlayStore.ModernForms.R
import com.LANROBEX.PlayStore.ModernForms.bean.TimezoneBean
import com.zentetec.light.common.adapter.CustomBaseAdapter

class TimeZoneAdapter(layoutId: Int, list: List<TimezoneBean>) :
    CustomBaseAdapter<TimezoneBean, TimeZoneAdapter.TimeZoneHolder>(
        layoutId,
        list
    ) {
    override fun onCreateCustomViewHolder(view: View): TimeZoneHolder {
        return TimeZoneHolder(view)
    }

    override fun onBindCustomViewHolder(vh: TimeZoneHolder, obj: TimezoneBean) {
        var timezone = obj.timezone
        // The match is a case-sensitive substring test, so an item named "Automatic" with timezone
        // "UTC+8" shows "Auto(UTC+8)", while the timezone of any other item is never shown.
        if (obj.itemName.contains("Automatic")) {
            timezone = String.format("Auto(%s)", timezone)
        } else {
            timezone = obj.itemName
        }
        vh.locationName.text = timezone
    }

   inner class TimeZoneHolder(itemView: View) : CustomBaseHolder(itemView) {
        val locationName: TextView = itemView.findViewById(R.id.tv_item_timezone_name)
    }
}
