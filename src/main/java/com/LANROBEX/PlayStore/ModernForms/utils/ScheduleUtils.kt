/*
 * Parses schedule time strings and turns schedule day codes into display text or day check marks.
 * A time string carries a clock part after a "T", such as "T14:30", or names sunrise or sunset
 * with a "+T" or "-T" offset. The time helpers pull out the hour, minute, 12-hour text or offset
 * minutes from that. A day code is "O" for one shot, "A" for daily, or day letters from MTWRFSU.
 * The object holds no state, so each function stands alone.
 */
package com.LANROBEX.PlayStore.ModernForms.utils

import android.text.TextUtils
import com.LANROBEX.PlayStore.ModernForms.fragment.schedule.ScheduleTimeFragment
import java.util.Locale

object ScheduleUtils {

    fun getTimeOfDay(time: String): String{
        // Takes the upper-cased text after the first "T"; with no "T" this is empty, so the input
        // comes back unchanged.
        val tmpTime = time.toUpperCase(Locale.getDefault()).substringAfter("T", "")
        var newTime = time
        if(tmpTime.contains(":")){
            val tmpNumArr = tmpTime.split(":")
            if(tmpNumArr.isNotEmpty() && tmpNumArr.count() > 1){
                // If either part holds a non-digit, the input is returned as given.
                if(TextUtils.isDigitsOnly(tmpNumArr[0]) && TextUtils.isDigitsOnly(tmpNumArr[1])){
                    val num = tmpNumArr[0].toInt()
                    newTime = when {
                        // Maps 24-hour to 12-hour and keeps the minute text as written, e.g.
                        // "T14:05" gives "2:05 PM", "T12:10" gives "12:10 PM" and "T00:30" gives
                        // "12:30 AM".
                        num > 12 -> {
                            "${tmpNumArr[0].toInt() - 12}:${tmpNumArr[1]} PM"
                        }
                        num == 12 -> {
                            "$num:${tmpNumArr[1]} PM"
                        }
                        num == 0 -> {
                            "12:${tmpNumArr[1]} AM"
                        }
                        else -> {
                            "$num:${tmpNumArr[1]} AM"
                        }
                    }
                }
            }
        }
        return newTime
    }

    fun getHour24OfDay(time: String): Int{
        val tmpTime = time.toUpperCase(Locale.getDefault()).substringAfter("T", "")
        // Returns 0 when there is no clock part, which cannot be told apart from midnight; e.g.
        // "T07:45" gives 7.
        var newTime = 0
        if(tmpTime.contains(":")){
            val tmpNumArr = tmpTime.split(":")
            if(tmpNumArr.isNotEmpty() && TextUtils.isDigitsOnly(tmpNumArr[0])){
                newTime = tmpNumArr[0].toInt()
            }
        }
        return newTime
    }

    fun getMinuteOfDay(time: String): Int{
        val tmpTime = time.toUpperCase(Locale.getDefault()).substringAfter("T", "")
        // Any seconds part is ignored; e.g. "T07:45:10" gives 45.
        var newTime = 0
        if(tmpTime.contains(":")){
            val tmpNumArr = tmpTime.split(":")
            if(tmpNumArr.isNotEmpty() && tmpNumArr.count() > 1 && TextUtils.isDigitsOnly(tmpNumArr[1])){
                newTime = tmpNumArr[1].toInt()
            }
        }
        return newTime
    }

    // Offset after "+T" or "-T" (hours:minutes) converted to minutes
    fun getMinutesOfSun(time: String): Int{
        val tmpTime = time.toUpperCase(Locale.getDefault())
        // Tries "+T" first and falls back to the text after "-T". If neither is present, the whole
        // string comes back unchanged.
        val tmpTime1 = tmpTime.substringAfter("+T", tmpTime.substringAfter("-T"))
        var newTime = 0
        // Neither offset marker was found, so the result stays 0.
        if(tmpTime1 != tmpTime){
            val tmpNumArr = tmpTime1.split(":")
            if(tmpNumArr.isNotEmpty() && tmpNumArr.count() > 1){
                val num = tmpNumArr[0].toInt()
                var addNum = 0
                // A negative hour is dropped. The result is a size only: isBefore and isAfter tell
                // the direction, e.g. "SUNRISE-T01:30" gives 90.
                if(num > 0){
                    addNum = num
                }
                newTime = (addNum * 60) + tmpNumArr[1].toInt()
            }
        }
        return newTime
    }

    fun isTimeOfDay(time: String): Boolean{
        // Matches only a string that starts with T after upper-casing, so "t08:00" matches but
        // "SUNRISE+T01:00" does not.
        return Regex("^T.*").containsMatchIn(time.toUpperCase(Locale.getDefault()))
    }

    fun isSunriseOrSunset(time: String): Boolean{
        return isSunrise(time) || isSunset(time)
    }

    fun isSunrise(time: String): Boolean{
        return time.contains("sunrise", ignoreCase = true)
    }

    fun isSunset(time: String): Boolean{
        return time.contains("sunset", ignoreCase = true)
    }

    fun isBefore(time: String): Boolean {
        return time.contains("-T", ignoreCase = true)
    }

    fun isAfter(time: String): Boolean {
        return time.contains("+T", ignoreCase = true)
    }

    fun convertTypeForShow(type: String, split: Char): String{
        val tyStr = type.toUpperCase(Locale.getDefault())
        return when {
            // The branches are checked in order, so any "O" wins over "A", and "A" wins over day
            // letters.
            Regex("O").containsMatchIn(tyStr) -> {
                "One Shot"
            }
            Regex("A").containsMatchIn(tyStr) -> {
                "Daily"
            }
            Regex("[MTWRFSU]+").containsMatchIn(tyStr) -> {
                // If no day has been added yet, str still equals type, and each check below tests
                // for this. Sunday is started here so the output always runs Su, M, Tu, W, Th, F,
                // Sa, whatever the input order. E.g. "FMU" with ',' gives "Su,M,F".
                var str = if (tyStr.contains("U")) "Su" else type
                if (tyStr.contains("M")) {
                    str = if (str == type) {
                        "M"
                    } else {
                        "$str${split}M"
                    }
                }
                if (tyStr.contains("T")) {
                    str = if (str == type) {
                        "Tu"
                    } else {
                        "$str${split}Tu"
                    }
                }
                if (tyStr.contains("W")) {
                    str = if (str == type) {
                        "W"
                    } else {
                        "$str${split}W"
                    }
                }
                if (tyStr.contains("R")) {
                    str = if (str == type) {
                        "Th"
                    } else {
                        "$str${split}Th"
                    }
                }
                if (tyStr.contains("F")) {
                    str = if (str == type) {
                        "F"
                    } else {
                        "$str${split}F"
                    }
                }
                if (tyStr.contains("S")) {
                    str = if (str == type) {
                        "Sa"
                    } else {
                        "$str${split}Sa"
                    }
                }
                str
            }
            // Reached only when the code has none of the letters checked above.
            Regex("^H:.*").containsMatchIn(tyStr) -> {
                type
            }
            else -> type
        }
    }

    /**
     * Uses the same precedence as convertTypeForShow. Sets isChecked on the given elements in
     * place and returns that same list.
     */
    fun getScheduleDaysForShow(type: String, days: MutableList<ScheduleTimeFragment.DayElement>): MutableList<ScheduleTimeFragment.DayElement>{
        val tyStr = type.toUpperCase(Locale.getDefault())
        when {
            Regex("O").containsMatchIn(tyStr) -> {
                days.forEach {
                    it.isChecked = false
                }
            }
            Regex("A").containsMatchIn(tyStr) -> {
                days.forEach {
                    it.isChecked = true
                }
            }
            Regex("[MTWRFSU]+").containsMatchIn(tyStr) -> {
                days.forEach {
                    // An element is checked when the upper-cased code contains its simpleName, so
                    // the match depends on the case of simpleName.
                    it.isChecked = tyStr.contains(it.simpleName)
                }
            }
            else -> {
                days.forEach {
                    it.isChecked = false
                }
            }
        }
        return days
    }
}
