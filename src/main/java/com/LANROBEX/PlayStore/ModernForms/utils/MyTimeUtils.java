/*
 * Derives time zone strings for the phone and the current user, plus a timestamp and the list
 * offered for picking a zone. getPhoneSystemTimeZone maps the system zone to a fixed POSIX-style
 * string, first by the city in its ID and then by its long display name for America zones. If
 * neither matches, it builds a UTC offset string. Every outcome is written to the local debug log
 * through MyToCloudLogManager, so getUserSetTimeZone and getTimezoneList also log each time they
 * are called.
 */
package com.LANROBEX.PlayStore.ModernForms.utils;

import android.text.TextUtils;

import com.LANROBEX.PlayStore.ModernForms.bean.TimezoneBean;
import com.LANROBEX.PlayStore.ModernForms.manager.WacUserManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class MyTimeUtils {
    public static String getPhoneSystemTimeZone() {
        TimeZone timeZone = Calendar.getInstance().getTimeZone();
        // This is the long standard-time name in the default locale, so the word checks below
        // compare against localized text.
        String displayName = Calendar.getInstance().getTimeZone().getDisplayName(false, TimeZone.LONG);
        String displayID = timeZone.getID();
        MyLogUtil.d("getTimeZone: displayName =" + displayName);
        String systemTimeZone = "";

        // City matches are tried first; the display name checks run only when no listed city is in
        // the ID.
        if (displayID.contains("Anchorage")) {
            systemTimeZone = "AKS9AKD";

        } else if (displayID.contains("Chicago")) {
            systemTimeZone = "CST6CDT";
        } else if (displayID.contains("Denver")) {
            systemTimeZone = "MST7MDT";
        } else if (displayID.contains("Los_Angeles")) {
            systemTimeZone = "PST8PDT";
        } else if (displayID.contains("New_York")) {
            systemTimeZone = "EST5EDT";
        } else if (displayID.contains("Phoenix")) {
            systemTimeZone = "MST7";
        } else if (displayID.contains("Honolulu")) {
            systemTimeZone = "HST10";

            //未按城市匹配时，按ID和显示名称判断
        } else if (displayID.contains("Arizona")) {
            //MST7
            systemTimeZone = "MST7";
        } else if (displayName.contains("Eastern") && displayID.contains("America")) {
            //EST5EDT
            systemTimeZone = "EST5EDT";
        } else if (displayName.contains("Central") && displayID.contains("America")) {
            //CST6CDT
            systemTimeZone = "CST6CDT";
        } else if (displayName.contains("Pacific") && displayID.contains("America")) {
            //PST8PDT
            systemTimeZone = "PST8PDT";
        } else if (displayName.contains("Alaska") && displayID.contains("America")) {
            //AKS9AKD
            systemTimeZone = "AKS9AKD";
        } else if (displayName.contains("Hawaii") && displayID.contains("America")) {
            //HST10
            systemTimeZone = "HST10";
        } else if (displayName.contains("Mountain") && displayID.contains("America")) {
            //MST7MDT
            systemTimeZone = "MST7MDT";
        }

        if (!TextUtils.isEmpty(systemTimeZone)) {
            MyToCloudLogManager.saveLogForCloud(0, "getTimeZone", "displayID： " + displayID + "，displayName: " + displayName + ", TimeZone: " + systemTimeZone);
            return systemTimeZone;
        }

        // getOffset gives milliseconds to add to UTC at this instant, including daylight time, and
        // negating it flips the sign. For an offset of +5:30 that gives -19800 seconds, minutes
        // abs(-330 % 60) = 30 and hours -5, so the else branch yields "UTC-5:30". An offset of
        // -3:00 gives 10800 and "UTC+03:00", and UTC itself gives "UTC00:00".
        int offsetInSeconds = timeZone.getOffset(new Date().getTime()) * -1 / 1000;
        int minutes = Math.abs(offsetInSeconds / 60 % 60);
        int hours = offsetInSeconds / 3600;
        if (offsetInSeconds > 0) {
            systemTimeZone = "UTC+" + String.format("%02d", hours) + ":" + String.format("%02d", minutes);
        } else {
            systemTimeZone = "UTC" + String.format("%02d", hours) + ":" + String.format("%02d", minutes);
        }

        String detail = "displayID： " + displayID + "，displayName: " + displayName + ", TimeZone: " + systemTimeZone;
        MyToCloudLogManager.saveLogForCloud(0, "getTimeZone", detail);
        MyLogUtil.d("getTimeZone: detail =" + detail);
        return systemTimeZone;
    }

    public static String getUserSetTimeZone() {
        String systemTimeZone = getPhoneSystemTimeZone();
        String userSetTimeZone;
        // The key embeds the current user's email, so each account keeps its own choice. A stored
        // value that is empty or contains "Auto(" leaves the detected system zone as the result.
        String key = String.format("KEY_%s_TIMEZONE_FORMAT", WacUserManager.getInstance().getEmail());
        userSetTimeZone = PrefUtils.readString(key, "");
        if (!TextUtils.isEmpty(userSetTimeZone) && !userSetTimeZone.contains("Auto(")) {
            systemTimeZone = userSetTimeZone;
        }
        return systemTimeZone;
    }

    public static String getUVCTimeStr(long timeSeconds) {
        // Integer division by 60 truncates: 150 gives "UVC Hours: 2".
        long hours = timeSeconds / 60;
        return String.format("UVC Hours: %d", hours);
    }

    public static String getCurrentTimeFormat() {
        // Uses the device's default time zone and a 24-hour clock.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        String currentTime = sdf.format(new Date());
        return currentTime;
    }

    public static List<TimezoneBean> getTimezoneList() {
        ArrayList<TimezoneBean> list = new ArrayList<>();
        TimezoneBean timezoneBean;

        // The Automatic entry carries the zone detected now; the fixed entries use the same
        // strings getPhoneSystemTimeZone returns for city matches.
        timezoneBean = new TimezoneBean("Automatic", MyTimeUtils.getPhoneSystemTimeZone());
        list.add(timezoneBean);

        timezoneBean = new TimezoneBean("America/Anchorage (AKS9AKD)", "AKS9AKD");
        list.add(timezoneBean);

        timezoneBean = new TimezoneBean("America/Chicago (CST6CDT)", "CST6CDT");
        list.add(timezoneBean);

        timezoneBean = new TimezoneBean("America/Denver (MST7MDT)", "MST7MDT");
        list.add(timezoneBean);

        timezoneBean = new TimezoneBean("America/Los_Angeles (PST8PDT)", "PST8PDT");
        list.add(timezoneBean);

        timezoneBean = new TimezoneBean("America/New_York (EST5EDT)", "EST5EDT");
        list.add(timezoneBean);

        timezoneBean = new TimezoneBean("America/Phoenix (MST7)", "MST7");
        list.add(timezoneBean);

        timezoneBean = new TimezoneBean("Pacific/Honolulu (HST10)", "HST10");
        list.add(timezoneBean);

        return list;
    }
}
