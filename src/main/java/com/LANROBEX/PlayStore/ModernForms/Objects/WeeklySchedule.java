/*
 * Decodes a Base64-encoded weekly schedule into sortable, parcelable entries that each hold a day,
 * hour, minute, brightness and speed plus string identifiers. createAWeeklyScheduleWithShadow
 * decodes the input, renders the bytes as lowercase hex, cuts that hex into 8-character chunks
 * with splitStringIntoList and turns each full chunk into one entry tagged with the given
 * clientId. compareTo sorts entries by minute of the week. The Parcel constructor and
 * writeToParcel must read and write the fields in the same order.
 */
package com.LANROBEX.PlayStore.ModernForms.Objects;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Base64;
import android.util.Log;

import com.google.android.gms.common.util.Hex;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class WeeklySchedule  implements Comparable<WeeklySchedule>, android.os.Parcelable {
    private int day;
    /**
     * The decoder fills increment with the minute within the hour, not with minutes since
     * midnight.
     */
    private int increment;
    private int hour;
    private int brightness;
    private int speed;
    private String clientId;
    /**
     * The decoder passes null for eventId and timestampString.
     */
    private String eventId;
    private String timestampString;

    /**
     * Fields are read in exactly the order writeToParcel writes them, so a change to one order
     * must be made in the other too.
     */
    protected WeeklySchedule(Parcel in) {
        day = in.readInt();
        increment = in.readInt();
        hour = in.readInt();
        brightness = in.readInt();
        speed = in.readInt();
        clientId = in.readString();
        eventId = in.readString();
        timestampString = in.readString();
    }

    /**
     * Android uses CREATOR to rebuild instances and arrays from a Parcel.
     */
    public static final Creator<WeeklySchedule> CREATOR = new Creator<WeeklySchedule>() {
        @Override
        public WeeklySchedule createFromParcel(Parcel in) {
            return new WeeklySchedule(in);
        }

        @Override
        public WeeklySchedule[] newArray(int size) {
            return new WeeklySchedule[size];
        }
    };

    /**
     * An empty encodedSchedule gives an empty list. The method is synchronized on the class, so
     * only one thread at a time can decode.
     */
    public synchronized static ArrayList<WeeklySchedule> createAWeeklyScheduleWithShadow(String encodedSchedule, String clientId){
        ArrayList<WeeklySchedule> weeklyScheduleArray = new ArrayList<>();
//Check if we have an Old Existing Schedule
        if(encodedSchedule.length() > 0){
//Decode It
            byte[] data = Base64.decode(encodedSchedule, Base64.DEFAULT);
//Create Strings
            String scheduleString = Hex.bytesToStringLowercase(data);
// Create List of Schedule Entries
            List<String> schedule = splitStringIntoList(scheduleString);
            // Each chunk holds 4 hex chars for a little-endian 16-bit minute-of-week value, 2 for
            // speed and 2 for brightness.
            Iterator<String> it = schedule.iterator();
//Cycle through them and add them to the Array List of WeeklyDays
            String tempDayHex;
            String listEntryHex;
            String bigHex;
            String lightHex;
            while(it.hasNext()) {
                listEntryHex= it.next();
                Log.d("bits",listEntryHex);
                // Entries shorter than 8 hex chars lack the day/minute word, the speed byte or the
                // brightness byte, so they are skipped.
                if(listEntryHex.length() >= 8) {
//Org the String
                    tempDayHex = listEntryHex.substring(0, 4);
//Swap the two bytes of the little-endian day/minute value
                    bigHex = tempDayHex.substring(0, 2);
//Append the other segment
                    bigHex = tempDayHex.substring(2).concat(bigHex);
                    // Example: for chunk "e6050a64", tempDayHex is "e605" and bigHex becomes
                    // "05e6", which is 1510.
                    Log.d("bigHex",bigHex);
//Day and Min
                    int bigInt = Integer.parseInt(bigHex, 16);
                    int day = 0;
                    // Repeated subtraction of 1440 minutes per day works like division. 1510 gives
                    // day 1 with 70 minutes left. day has no upper cap, so values of 10080 or more
                    // give day 7 or higher.
                    while (bigInt >= 1440) {
                        bigInt -= 1440;
                        day += 1;
                    }
                    // With 70 minutes left, min is 10 and hour is 1.
                    int min = bigInt % 60;
                    int hour = (bigInt - min)/60;
//Calculate brightness
                    lightHex = listEntryHex.substring(6);
                    Log.d("lightHex",lightHex);
                    // For an 8-char chunk this parses the last two hex chars, so "64" gives
                    // brightness 100.
                    int brightness = Integer.parseInt(lightHex, 16);
                    // Chars 4 and 5 give the speed, so "0a" gives 10.
                    int speed = Integer.parseInt(listEntryHex.substring(4, 6), 16);
//Create our Schedule
                    WeeklySchedule testSchedule = new WeeklySchedule(day,min,hour,brightness,speed,clientId,null,null);
                    Log.d("Schedule Made:",testSchedule.description());
                    weeklyScheduleArray.add( testSchedule );
                }
            }
        }
        return weeklyScheduleArray;
    }

    /**
     * Cuts src into 8-char pieces, with any remainder as a shorter last piece. For example, a
     * 10-char string gives one 8-char piece and one 2-char piece. An empty string gives an empty
     * list.
     */
    public static List<String> splitStringIntoList(String src) {
        int maxLength = 8;
        List<String> matchList = new ArrayList<String>();
        for (int i = 0; i < src.length(); i += maxLength) {
            matchList.add(src.substring(i, Math.min(i + maxLength, src.length())));

        }
        return matchList;
    }

    public WeeklySchedule() {
    }

    /**
     * Used for debug logging of decoded entries.
     */
    public String description(){
        return new String("Day: " + day + " Hour: " + hour + " Min: " + increment + " Brightness: " + brightness + " Speed: " + speed);
    }

    public WeeklySchedule(int day, int increment, int hour, int brightness, int speed, String clientId, String eventId, String timestampString) {
        this.day = day;
        this.increment = increment;
        this.hour = hour;
        this.brightness = brightness;
        this.speed = speed;
        this.clientId = clientId;
        this.eventId = eventId;
        this.timestampString = timestampString;
    }

    /**
     * This constructor leaves eventId and timestampString null.
     */
    public WeeklySchedule(int day, int increment, int hour, int brightness, int speed, String clientId) {
        this.day = day;
        this.increment = increment;
        this.hour = hour;
        this.brightness = brightness;
        this.speed = speed;
        this.clientId = clientId;
    }

    public int getDay() {
        return day;
    }

    public void setDay(int day) {
        this.day = day;
    }

    public int getIncrement() {
        return increment;
    }

    public void setIncrement(int increment) {
        this.increment = increment;
    }

    public int getHour() {
        return hour;
    }

    public void setHour(int hour) {
        this.hour = hour;
    }

    public int getBrightness() {
        return brightness;
    }

    public void setBrightness(int brightness) {
        this.brightness = brightness;
    }

    public int getSpeed() {
        return speed;
    }

    public void setSpeed(int speed) {
        this.speed = speed;
    }

    public String getClientId() {
        return clientId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public String getEventId() {
        return eventId;
    }

    public void setEventId(String eventId) {
        this.eventId = eventId;
    }

    public String getTimestampString() {
        return timestampString;
    }

    public void setTimestampString(String timestampString) {
        this.timestampString = timestampString;
    }

    /**
     * Compares minute-of-week totals computed as day*1440 + hour*60 + increment, so day 1, hour 1,
     * increment 10 gives 1510. It returns only -1, 0 or 1.
     */
    @Override
    public int compareTo(WeeklySchedule weeklySchedule) {

        int thisIncrement, testAgainst;
        thisIncrement = (this.day * 1440) +  (this.hour * 60) + this.increment;
        testAgainst = (weeklySchedule.day * 1440) + (weeklySchedule.hour * 60) + weeklySchedule.increment;
        if( thisIncrement > testAgainst ){
            return 1;
        } else if( thisIncrement < testAgainst ){
            return -1;
        }else {
            return 0;
        }

    }

    /**
     * The write order must match the read order in the Parcel constructor.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(day);
        dest.writeInt(increment);
        dest.writeInt(hour);
        dest.writeInt(brightness);
        dest.writeInt(speed);
        dest.writeString(clientId);
        dest.writeString(eventId);
        dest.writeString(timestampString);
    }

    /**
     * Zero means the parcel holds no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }
}
