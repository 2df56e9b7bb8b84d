/*
 * Converts weekly fan and light schedule events between three forms: raw WeeklySchedule entries,
 * grouped ScheduleItemBean rows with display text, and a packed hex/Base64 payload of four bytes
 * per event. getTargetSchedulesList groups entries that share a time and action into rows. The
 * getAllEventsByClientId variants and targetOriginMapByScheduleItemBean rebuild one device's event
 * list from a clientId-to-events map after a row is created, edited or deleted.
 * saveCurrentSchedulesToDevice encodes that list, sends it through NetworkManager, and reports the
 * outcome through a Consumer and a local broadcast; createAWeeklyScheduleWithBase64 reverses the
 * encoding. The single shared instance also holds per-device online flags that checkIsAllOnLine
 * fills and getAllDeviceStatusStringByMap reads.
 */
package com.LANROBEX.PlayStore.ModernForms.manager;

import android.content.Intent;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.LANROBEX.PlayStore.ModernForms.MyApplication;
import com.LANROBEX.PlayStore.ModernForms.Objects.DeviceObject;
import com.LANROBEX.PlayStore.ModernForms.Objects.DeviceShadow;
import com.LANROBEX.PlayStore.ModernForms.Objects.WeeklySchedule;
import com.LANROBEX.PlayStore.ModernForms.bean.ScheduleItemBean;
import com.LANROBEX.PlayStore.ModernForms.fragment.schedule.ScheduleFansFragment.ScheduleFanBean;
import com.LANROBEX.PlayStore.ModernForms.fragment.schedule.ScheduleTimeFragment.DayElement;
import com.LANROBEX.PlayStore.ModernForms.utils.MyToCloudLogManager;
import com.google.android.gms.common.util.Hex;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.zentetec.light.common.utils.LogUtil;

import io.reactivex.functions.Consumer;
import io.realm.Realm;
import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Used as a lazily created singleton, so allDeviceOnLineMap is shared by every caller of
 * getInstance.
 */
public class ScheduleManager {
    /**
     * Maps clientId to its last reported online flag. saveOffLineStatusFromCloudToMap writes it
     * and getAllDeviceStatusStringByMap reads it; a device with no entry is skipped when offline
     * devices are listed.
     */
    public ConcurrentHashMap<String,Boolean> allDeviceOnLineMap = new ConcurrentHashMap<>();
    /**
     * Short day labels on keys 0 to 6 with 0 as Sunday, the same day numbers that
     * getScheduleHexString multiplies by 1440 minutes.
     */
    public final HashMap<Integer, String> letterMap = new HashMap<Integer, String>() {{
        put(0, "Su");
        put(1, "M");
        put(2, "Tu");
        put(3, "W");
        put(4, "Th");
        put(5, "F");
        put(6, "Sa");
    }};
    /**
     * Full day names on the same 0 to 6 keys; getDaysByScheduleItem makes one DayElement per key
     * here.
     */
    public final HashMap<Integer, String> daysNameMap = new HashMap<Integer, String>() {{
        put(0, "Sunday");
        put(1, "Monday");
        put(2, "Tuesday");
        put(3, "Wednesday");
        put(4, "Thursday");
        put(5, "Friday");
        put(6, "Saturday");
    }};

    /**
     * Private so that instances can only come from getInstance.
     */
    private ScheduleManager() {
    }

    /**
     * Volatile so a thread that sees a non-null reference also sees a fully constructed object,
     * which double-checked locking relies on.
     */
    private volatile static ScheduleManager sScheduleManager;

    /**
     * The outer check skips locking once the instance exists. The inner check under the lock stops
     * two threads that both saw null from each creating an instance.
     */
    public static ScheduleManager getInstance() {
        if (sScheduleManager == null) {
            synchronized (ScheduleManager.class) {
                if (sScheduleManager == null) {
                    sScheduleManager = new ScheduleManager();
                }
            }
        }
        return sScheduleManager;
    }

    /**
     * Groups events with equal hour, increment, brightness and speed into rows, taking the union
     * of their days and clientIds. For example, X on day 1 at 7:30, X on day 3 and Y on day 1 with
     * the same action give one row with days {1,3} and clients {X,Y}. The row started from the
     * second entry is dropped as a duplicate. An empty list gives an empty result.
     */
    public ArrayList<ScheduleItemBean> getTargetSchedulesList(ArrayList<WeeklySchedule> list) {
        ArrayList<ScheduleItemBean> scheduleList = new ArrayList<>();
        if (list.size() > 0) {
            // Sorts the caller's list in place, so the caller sees it reordered, and rows come out
            // in WeeklySchedule's natural order.
            Collections.sort(list);
            ArrayList<WeeklySchedule> copyList = new ArrayList<>(list);
            for (int i = 0; i < copyList.size(); i++) {
                WeeklySchedule g2WeeklySchedule = copyList.get(i);
                HashSet<String> clientIds = new HashSet<>();
                clientIds.add(g2WeeklySchedule.getClientId());
                HashSet<Integer> days = new HashSet<>();
                days.add(g2WeeklySchedule.getDay());
                ScheduleItemBean scheduleItemBean = new ScheduleItemBean(days, g2WeeklySchedule.getIncrement(),
                        g2WeeklySchedule.getHour(), g2WeeklySchedule.getBrightness(), g2WeeklySchedule.getSpeed(), clientIds);
                // Only later entries are scanned. A match is merged whatever its client or day, so
                // days and clients are combined across devices.
                for (int j = i + 1; j < copyList.size(); j++) {
                    WeeklySchedule nextG2WeeklySchedule = copyList.get(j);

                    if (nextG2WeeklySchedule.getHour() == scheduleItemBean.getHour() &&
                            nextG2WeeklySchedule.getIncrement() == scheduleItemBean.getIncrement() &&
                            nextG2WeeklySchedule.getBrightness() == scheduleItemBean.getBrightness() &&
                            nextG2WeeklySchedule.getSpeed() == scheduleItemBean.getSpeed()){
                            clientIds.add(nextG2WeeklySchedule.getClientId());
                            days.add(nextG2WeeklySchedule.getDay());
                            scheduleItemBean.setClientIds(clientIds);
                            scheduleItemBean.setDays(days);
                    }
                }

                ScheduleItemBean targetItem = scheduleItemBean;
                // Drops the new row when an earlier row has the same time and action and holds the
                // client id tested below. In the example above, the row built from X on day 3
                // matches the first row and is skipped.
                Iterator<ScheduleItemBean> iterator = scheduleList.iterator();
                while (iterator.hasNext()) {
                    ScheduleItemBean bean = iterator.next();
                    // clientIds is a HashSet, so which id is tested depends on the set's iteration
                    // order.
                    String targetClientId = scheduleItemBean.getClientIds().iterator().next();
                    if (bean.getClientIds().size() > 0 && bean.getClientIds().contains(targetClientId) &&
                            bean.getHour() == scheduleItemBean.getHour() &&
                            bean.getIncrement() == scheduleItemBean.getIncrement() &&
                            bean.getBrightness() == scheduleItemBean.getBrightness() &&
                            bean.getSpeed() == scheduleItemBean.getSpeed()) {
                        targetItem = null;
                    }

                }
                if (targetItem != null) {
                    scheduleList.add(targetItem);
                }
            }
        }

        return scheduleList;
    }

    /**
     * For days {1,3}, hour 7 and increment 30 this gives "M, W 07:30 AM". A null bean gives "".
     */
    public String getScheduleTimeString(ScheduleItemBean scheduleItemBean) {
        String timeString = "";
        if (scheduleItemBean != null) {
            HashSet<Integer> days = scheduleItemBean.getDays();
            int hour = scheduleItemBean.getHour();
            int increment = scheduleItemBean.getIncrement();
            String daysStr = getDaysString(days);
            timeString = daysStr + " " + getTimeString(hour, increment);
        }
        return timeString;
    }

    /**
     * Sorts first so the output does not depend on HashSet order: {5,1,3} gives "M, W, F". An
     * empty set gives "", and a number outside 0 to 6 adds an empty label.
     */
    public String getDaysString(HashSet<Integer> newSelected) {
        List<Integer> integers = new ArrayList<>(newSelected);
        Collections.sort(integers);
        StringBuilder daysSb = new StringBuilder("");
        for (Integer day : integers) {
            String daysName = getLetterbyDay(day);
            if (TextUtils.isEmpty(daysSb.toString())) {
                daysSb.append(daysName);
            } else {
                daysSb.append(String.format(", %s", daysName));
            }
        }
        return daysSb.toString();
    }

    /**
     * Converts a 24-hour hour and a minute value to 12-hour text. Examples: (0,5) gives "12:05
     * AM", (12,5) gives "12:05 PM", (13,5) gives "01:05 PM" and (7,5) gives "07:05 AM". A negative
     * hour matches no branch and returns "".
     */
    public String getTimeString(int hour, int increment) {
        String timeString = "";
        if (hour == 0) {
            timeString = String.format("%d:%s AM", 12, String.format("%02d", increment));
        } else if (hour == 12) {
            timeString = String.format("%02d:%s PM", 12, String.format("%02d", increment));
        } else if (hour > 12) {
            timeString = String.format("%02d:%s PM", hour - 12, String.format("%02d", increment));
        } else if (hour > 0 && hour <= 12) {
            timeString = String.format("%02d:%s AM", hour, String.format("%02d", increment));
        }
        return timeString;
    }

    /**
     * Scans every key rather than calling get. A day outside 0 to 6 returns "", and a null day
     * throws NullPointerException at day.equals.
     */
    public String getLetterbyDay(Integer day) {
        String letter = "";
        for (Integer key : letterMap.keySet()) {
            if (day.equals(key)) {
                letter = letterMap.get(key);
            }
        }
        return letter;
    }

    /**
     * Same scan as getLetterbyDay over the full names: 2 gives "Tuesday", and an unknown day gives
     * "".
     */
    public String getDayNamebyDay(Integer day) {
        String dayName = "";
        for (Integer key : daysNameMap.keySet()) {
            if (day.equals(key)) {
                dayName = daysNameMap.get(key);
            }
        }
        return dayName;
    }

    /**
     * Null and 255 both mean the value is left unchanged, and 0 means off. For example, fan 0 and
     * light 80 give "Fan Off, Light Level 80", while fan null and light 255 give "Fan Do Nothing,
     * Light Do Nothing".
     */
    public String getActionDesString(Integer fan, Integer light) {
        String acitonString = "";
        String fanActionDes = "";
        if (fan != null && fan != 255) {
            if (fan == 0) {
                fanActionDes = "Fan Off";
            } else {
                fanActionDes = String.format("Fan Speed %d", fan);
            }
        } else {
            fanActionDes = "Fan Do Nothing";
        }
        String lightActionDes = "";
        if (light != null && light != 255) {
            if (light == 0) {
                lightActionDes = "Light Off";
            } else {
                lightActionDes = String.format("Light Level %d", light);
            }
        } else {
            lightActionDes = "Light Do Nothing";
        }

        if (!TextUtils.isEmpty(fanActionDes) || !TextUtils.isEmpty(lightActionDes)) {
            if (!TextUtils.isEmpty(fanActionDes) && TextUtils.isEmpty(lightActionDes)) {
                acitonString = fanActionDes;
            } else if (TextUtils.isEmpty(fanActionDes) && !TextUtils.isEmpty(lightActionDes)) {
                acitonString = lightActionDes;
            } else {
                acitonString = fanActionDes + ", " + lightActionDes;
            }
        }

        return acitonString;
    }

    /**
     * Returns one bean per stored DeviceObject, sorted by clientId. Devices whose clientId is in
     * currentItem's clients are marked selected. No stored devices gives an empty list.
     */
    public ArrayList<ScheduleFanBean> getInitFansDevicesList(ScheduleItemBean currentItem) {
        ArrayList<ScheduleFanBean> selectFansList = new ArrayList<>();
        // The Realm opened here is closed at the realm.close call below. The beans are built from
        // the device's clientId and name before that close.
        Realm realm = Realm.getDefaultInstance();
        RealmResults<DeviceObject> objects = realm.where(DeviceObject.class).findAll();
        if (objects != null && objects.size() > 0) {
            ArrayList<DeviceObject> deviceList = new ArrayList<>(objects);
            for (DeviceObject deviceObject : deviceList) {
                ScheduleFanBean fanBean = new ScheduleFanBean(deviceObject.realmGet$clientId(), deviceObject.realmGet$deviceName(), false);
                selectFansList.add(fanBean);
            }

            if (currentItem != null) {
                HashSet<String> clientIds = currentItem.getClientIds();
                if (clientIds != null) {
                    // Iterates a copy because removing from selectFansList inside its own for-each
                    // would throw ConcurrentModificationException.
                    ArrayList<ScheduleFanBean> copyList = new ArrayList<>(selectFansList);
                    for (ScheduleFanBean fanBean : copyList) {
                        if (clientIds.contains(fanBean.getClientId())) {
                            // The selected replacement is appended at the end; the clientId sort
                            // below puts it back in place.
                            selectFansList.remove(fanBean);
                            ScheduleFanBean newBean = new ScheduleFanBean(fanBean.getClientId(), fanBean.getName(), true);
                            selectFansList.add(newBean);
                        }
                    }
                }
            }
        }

        realm.close();

        Collections.sort(selectFansList, new Comparator<ScheduleFanBean>() {
            @Override
            public int compare(ScheduleFanBean o1, ScheduleFanBean o2) {
                return o1.getClientId().compareTo(o2.getClientId());
            }
        });

        return selectFansList;
    }

    /**
     * create must be non-null, since getDays is called on it. The result has seven elements, one
     * per daysNameMap key, each selected when its day is in create's day set.
     */
    public ArrayList<DayElement> getDaysByScheduleItem(ScheduleItemBean create) {
        ArrayList<DayElement> dayElements = new ArrayList<>();
        for (Integer key : daysNameMap.keySet()) {
            boolean isSelect = false;
            HashSet<Integer> daySet = create.getDays();
            if (daySet != null && daySet.contains(key)) isSelect = true;
            DayElement dayElement = new DayElement(daysNameMap.get(key), isSelect, letterMap.get(key));
            dayElements.add(dayElement);
        }
        return dayElements;
    }

    /**
     * 0 gives "Off" and any other value gives its decimal text, for example 3 gives "3".
     */
    public String getActionValueString(int value) {
        String valueStr = "";
        if (value == 0) {
            valueStr = "Off";
        } else {
            valueStr = String.valueOf(value);
        }
        return valueStr;
    }

    /**
     * Joins device names with ", ", for example "Fan A, Fan B". A null or empty list gives "".
     */
    public String getTargetScheduleName(ArrayList<DeviceObject> deviceObjectList) {
        StringBuilder nameBuilder = new StringBuilder("");
        if (deviceObjectList != null && deviceObjectList.size() > 0) {
            for (DeviceObject deviceObject : deviceObjectList) {
                if (TextUtils.isEmpty(nameBuilder.toString())) {
                    nameBuilder.append(deviceObject.realmGet$deviceName());
                } else {
                    nameBuilder.append(String.format(", %s", deviceObject.realmGet$deviceName()));
                }
            }
        }
        return nameBuilder.toString();
    }

    /**
     * Packs the events to hex, then converts to Base64 and uploads. result receives true or false
     * when the request finishes.
     */
    public void saveCurrentSchedulesToDevice(String clientId, ArrayList<WeeklySchedule> schedules, Consumer<Boolean> result) {
        String scheduleHexString = getScheduleHexString(schedules);
        encodeStringAndSendToDevice(clientId, scheduleHexString, result);
    }

    /**
     * Each event becomes 8 hex characters: the minute of the week as two bytes, low byte first,
     * then the speed byte, then the brightness byte. For day 1, 07:30, speed 3 and brightness 50
     * this gives "62070332". A null or empty list gives "".
     */
    public String getScheduleHexString(ArrayList<WeeklySchedule> schedules) {
        StringBuilder bleScheduleStringBuffer = new StringBuilder();
        if (schedules != null && schedules.size() > 0) {
            // Sorts the caller's list in place, so events are packed in WeeklySchedule's natural
            // order.
            Collections.sort(schedules);
            for (WeeklySchedule schedule : schedules) {
                // The largest value is 6*1440 + 23*60 + 59 = 10079 (0x275F), so any valid time
                // fits in the four hex digits below.
                int minuteInWeek = schedule.getDay() * 1440 + schedule.getHour() * 60 + schedule.getIncrement();
                String schedule_time = String.format("%04X", minuteInWeek);
                String time1 = schedule_time.substring(0, 2);
                String time2 = schedule_time.substring(2);
                // Swaps the two bytes so the low byte comes first: "0762" (1890 minutes) becomes
                // "6207".
                schedule_time = time2 + time1;
                // Two hex digits per field keep the record at 8 characters only while speed and
                // brightness are 0 to 255.
                String schedule_fan = String.format("%02X", schedule.getSpeed());
                String schedule_light = String.format("%02X", schedule.getBrightness());
                String scheduleStr = schedule_time + schedule_fan + schedule_light;
                bleScheduleStringBuffer.append(scheduleStr);
            }
        }
        String clearString = (bleScheduleStringBuffer.toString().length() > 0) ? bleScheduleStringBuffer.toString() : "";
        LogUtil.d("Full Hex: " + clearString);

        return clearString;
    }

    /**
     * Converts hex to bytes, then to Base64, and picks one of two upload paths from the locally
     * stored DeviceShadow. On success it broadcasts the update and calls result with true; on
     * error it calls result with false.
     */
    private void encodeStringAndSendToDevice(String clientId, String hexString, Consumer<Boolean> result) {
        String base64 = "";
        // An empty hex string is not decoded, so an empty event list is sent as an empty Base64
        // string.
        if (!TextUtils.isEmpty(hexString)) {
            byte[] hexToBytes = hexStringToByteArray(hexString);
            // NO_WRAP keeps the Base64 text on one line without newline characters.
            base64 = Base64.encodeToString(hexToBytes, Base64.NO_WRAP);
        }

        LogUtil.d("update schedule clientId =" + clientId + ",Encoded String: " + base64);

        // This JSON body is used only by the updateShadowCloud path below.
        JSONObject json = new JSONObject();
        try {
            json.put("schedule", base64);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Realm realm = Realm.getDefaultInstance();
        DeviceShadow deviceShadow = realm.where(DeviceShadow.class)
                .equalTo("clientId", clientId).findFirst();
        if (deviceShadow != null) {
            // copyFromRealm detaches the shadow, so its fields can still be read after the
            // realm.close that follows.
            deviceShadow = realm.copyFromRealm(deviceShadow);
        }
        realm.close();

        final String encodeString = base64;

        // A stored shadow with a non-empty scheduleVer takes the updateScheduleForG3 path with the
        // raw Base64 text. A missing shadow or an empty scheduleVer takes the updateShadowCloud
        // path with the JSON body.
        if (deviceShadow != null && !TextUtils.isEmpty(deviceShadow.realmGet$scheduleVer())) {
            // With an empty clientId on this path, no request is made and result is never called.
            if (!TextUtils.isEmpty(clientId)) {

                MyToCloudLogManager.saveLogForCloud(0, "Update Schedules",
                        String.format("Update Schedules request for G3 device %s, schedule Encoded String: %s",
                                clientId, encodeString));
                LogUtil.d("encodeStringAndSendToDevice: update G3 schedule in cloud");
                NetworkManager.getInstance().updateScheduleForG3(clientId, base64, new Consumer<HashMap<String, String>>() {
                    @Override
                    public void accept(HashMap<String, String> response) throws Exception {
                        // Listeners of this local broadcast receive the device id and the Base64
                        // schedule that was sent.
                        Intent intent = new Intent("com.LANROBEX.PlayStore.ModernForms.schedule_have_been_updated");
                        intent.putExtra("ClientId", clientId);
                        intent.putExtra("Schedule", encodeString);
                        LocalBroadcastManager.getInstance(MyApplication.getContext()).sendBroadcast(intent);
                        String format = String.format("update Schedule for G3 device %s  response success :: base64 = %s", clientId, encodeString);
                        MyToCloudLogManager.saveLogForCloud(0, "Update Schedules", format);

                        // Exceptions thrown by the caller's Consumer are caught here and are not
                        // passed back into the network callback.
                        try {
                            result.accept(true);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        String format = String.format("update Schedule for G3 device %s response error %s.", clientId, throwable.getMessage());
                        MyToCloudLogManager.saveLogForCloud(0, "Update Schedules", format);

                        try {
                            result.accept(false);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        } else {
            LogUtil.d("encodeStringAndSendToDevice: update G2 schedule in cloud");
            MyToCloudLogManager.saveLogForCloud(0, "Update Schedules",
                    String.format("Start update Schedules request for G2 device %s, schedule Encoded String: %s",
                            clientId, encodeString));

            // Passes a null device name when no shadow is stored for this clientId.
            String deviceName = (deviceShadow != null) ? deviceShadow.realmGet$deviceName() : null;
            NetworkManager.getInstance().updateShadowCloud(clientId, deviceName, json, new Consumer<DeviceShadow>() {
                @Override
                public void accept(DeviceShadow deviceShadow) throws Exception {
                    Intent intent = new Intent("com.LANROBEX.PlayStore.ModernForms.schedule_have_been_updated");
                    intent.putExtra("ClientId", clientId);
                    intent.putExtra("Schedule", encodeString);
                    LocalBroadcastManager.getInstance(MyApplication.getContext()).sendBroadcast(intent);
                    String format = String.format("updateSchedule for G2 device %s response success.", clientId, encodeString);
                    MyToCloudLogManager.saveLogForCloud(0, "Update Schedules", format);

                    try {
                        result.accept(true);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }, new Consumer<Throwable>() {
                @Override
                public void accept(Throwable throwable) throws Exception {
                    String format = String.format("updateSchedule for G2 device %s response error %s.", clientId, throwable.getMessage());
                    MyToCloudLogManager.saveLogForCloud(0, "Update Schedules", format);

                    try {
                        result.accept(false);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    //初始化合适长度的byte数组，然后使用Character.digit()方法把每个十六进制字符转换为int类型，
    // 把它们左移适当的位（我们高4位，所以左移4位，低4位不动，最后把它们求并存进结果数组里。
    public static byte[] hexStringToByteArray(final String s) {
        final int len = s.length();
        final byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            // For "6207" this produces bytes 0x62 and 0x07. The input must have even length,
            // because an odd length makes charAt(i + 1) throw, and a non-hex character makes
            // Character.digit return -1.
            data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4) + Character.digit(s.charAt(i + 1), 16));
        }
        return data;
    }


    /**
     * Reverses getScheduleHexString and tags every event with clientId. "YgcDMg==" decodes to hex
     * "62070332", which gives day 1, 07:30, speed 3 and brightness 50.
     */
    public static ArrayList<WeeklySchedule> createAWeeklyScheduleWithBase64(String scheduleString, String clientId) {

        ArrayList<WeeklySchedule> scheduleArrayList = new ArrayList<>();

        // An empty string gives an empty list; a null string throws NullPointerException at
        // length().
        if (scheduleString.length() > 0) {
            // Decode String and convert bytes to hex
            byte[] base64Decoded = Base64.decode(scheduleString, Base64.DEFAULT);
            // Lowercase hex is fine here because Integer.parseInt with radix 16 accepts either
            // case.
            String convertedString = Hex.bytesToStringLowercase(base64Decoded);

            // Splits into 8-character chunks, one per event. Every chunk must be complete: a
            // decoded byte count that is not a multiple of four leaves a short last chunk, and the
            // substring or parseInt calls below then throw.
            List<String> newValue = splitStringIntoList(convertedString);

            // For each hex event
            for (String value : newValue) {
                int day = 0;
                int hours;
                int minutes;
                int brightness;
                int speed;

                Log.d("bits", value);
                // Swaps the bytes back: "6207" becomes "0762", which is 1890 minutes.
                String packedBits = value.substring(0, 4);
                String temp1 = packedBits.substring(0, 2);
                String temp2 = packedBits.substring(2);
                String bigHex = temp2 + temp1;
                Log.d("bigHex", bigHex);

                int cui = Integer.parseInt(bigHex, 16);

                // Subtracts whole days: 1890 gives day 1 with 450 minutes left, which becomes 7
                // hours and 30 minutes.
                while (cui >= 1440) {
                    cui -= 1440;
                    day++;
                }
                minutes = cui % 60;
                hours = (int) (cui / 60);

                // The last byte is brightness and the byte before it is fan speed, the same order
                // the encoder writes them.
                String lightHex = value.substring(6);
                Log.d("lightHex", lightHex);
                brightness = Integer.parseInt(lightHex, 16);

                String fanHex = value.substring(4, 6);
                speed = Integer.parseInt(fanHex, 16);

                // The argument order day, minutes, hours matches the (day, increment, hour) order
                // used by the other WeeklySchedule constructor calls here.
                WeeklySchedule schedule = new WeeklySchedule(day, minutes, hours, brightness, speed, clientId,null,null);
                Log.d("Schedule Made:", schedule.description());
                scheduleArrayList.add(schedule);
            }
        }
        return scheduleArrayList;
    }

    /**
     * Cuts the string every 8 characters and keeps any shorter tail: a 12-character string gives
     * an 8-character piece and a 4-character piece. An empty string gives an empty list.
     */
    public static List<String> splitStringIntoList(String scheduleString){
        List<String> scheduleList = new ArrayList<>();
        for (int i = 0; i < scheduleString.length(); i += 8) {
            scheduleList.add(scheduleString.substring(i, Math.min(i + 8, scheduleString.length())));
        }
        return scheduleList;
    }

    /**
     * Builds the full event list for one device after an edit. The target row is expanded to one
     * event per day, but only when clientId is among its clients, and is followed by the events
     * stored for that device. Duplicates are not removed.
     */
    public ArrayList<WeeklySchedule> getAllEventsByClientId(String clientId,ScheduleItemBean targetSchedules,
                                                            HashMap<String,ArrayList<WeeklySchedule>> scheduleMap) {
        ArrayList<WeeklySchedule> weeklySchedules = new ArrayList<>();
        // Read before the null check below, so scheduleMap must be non-null.
        Set<String> originScheduleKeys = scheduleMap.keySet();

        if (scheduleMap != null && scheduleMap.size() > 0) {
            Set<Map.Entry<String, ArrayList<WeeklySchedule>>> entries = scheduleMap.entrySet();
            for (Map.Entry<String, ArrayList<WeeklySchedule>> entry : entries) {
                if (entry.getKey().equals(clientId)){
                    weeklySchedules.addAll(entry.getValue());
                }
            }
        }

        ArrayList<WeeklySchedule> targetClientSchedules = new ArrayList<>();
        if (targetSchedules != null && targetSchedules.getDays() != null && targetSchedules.getClientIds() != null
                && targetSchedules.getClientIds().contains(clientId)) {
            for (Integer day : targetSchedules.getDays()) {
                WeeklySchedule mSchedule = new WeeklySchedule(day, targetSchedules.getIncrement(), targetSchedules.getHour(),
                        targetSchedules.getBrightness(), targetSchedules.getSpeed(), clientId);
                targetClientSchedules.add(mSchedule);
            }
        }

        final ArrayList<WeeklySchedule> results = new ArrayList<>();
        // Returns null rather than an empty list when the map has an entry for this device with no
        // events and the target row does not include the device. A device absent from the map
        // gives an empty list instead.
        if (weeklySchedules.size() == 0 && originScheduleKeys.contains(clientId) &&
                (targetSchedules != null && targetSchedules.getClientIds() != null && !targetSchedules.getClientIds().contains(clientId))){
            return null;
        }
        results.addAll(targetClientSchedules);
        if (weeklySchedules.size() > 0){
            results.addAll(weeklySchedules);
        }
        LogUtil.d("getAllEventsByClientId : " + new Gson().toJson(results));
        return results;
    }

    /**
     * Returns the stored events of one device. It returns null when the map has an entry for the
     * device that is empty, and an empty list when the device has no entry at all.
     */
    public ArrayList<WeeklySchedule> getAllEventsByClientIdForDelete(String clientId, HashMap<String,ArrayList<WeeklySchedule>> scheduleMap) {
        ArrayList<WeeklySchedule> weeklySchedules = new ArrayList<>();
        Set<String> originScheduleKeys = scheduleMap.keySet();

        if (scheduleMap != null && scheduleMap.size() > 0) {
            Set<Map.Entry<String, ArrayList<WeeklySchedule>>> entries = scheduleMap.entrySet();
            for (Map.Entry<String, ArrayList<WeeklySchedule>> entry : entries) {
                if (entry.getKey().equals(clientId)){
                    weeklySchedules.addAll(entry.getValue());
                }
            }
        }
        // Records the events that remain after the delete filter in the cloud log.
        MyToCloudLogManager.saveLogForCloud(0, String.format("getAllEventsByClientId after Filter The Delete events: ClientId = %s, Schedule events = %s",
                clientId, new Gson().toJson(weeklySchedules)), "");
        final ArrayList<WeeklySchedule> results = new ArrayList<>();
        if (weeklySchedules.size() == 0 && originScheduleKeys.contains(clientId)){
            LogUtil.d("getAllEventsByClientIdForDelete : null");
            return null;
        }else if (weeklySchedules.size() > 0){
            results.addAll(weeklySchedules);
            LogUtil.d("getAllEventsByClientIdForDelete : " + new Gson().toJson(results));
        }
        return results;
    }

    /**
     * Like getAllEventsByClientId, except that the target row's events are always added for
     * clientId, whether or not the row lists that device, and null is never returned.
     */
    public ArrayList<WeeklySchedule> getAllEventsByClientIdForCreate(String clientId, ScheduleItemBean targetSchedules,
                                                            HashMap<String,ArrayList<WeeklySchedule>> scheduleMap) {
        ArrayList<WeeklySchedule> weeklySchedules = new ArrayList<>();

        if (scheduleMap != null && scheduleMap.size() > 0) {
            Set<Map.Entry<String, ArrayList<WeeklySchedule>>> entries = scheduleMap.entrySet();
            for (Map.Entry<String, ArrayList<WeeklySchedule>> entry : entries) {
                if (entry.getKey().equals(clientId)){
                    weeklySchedules.addAll(entry.getValue());
                }
            }
        }

        ArrayList<WeeklySchedule> targetClientSchedules = new ArrayList<>();
        if (targetSchedules != null && targetSchedules.getDays() != null) {
            for (Integer day : targetSchedules.getDays()) {
                WeeklySchedule mSchedule = new WeeklySchedule(day, targetSchedules.getIncrement(), targetSchedules.getHour(),
                        targetSchedules.getBrightness(), targetSchedules.getSpeed(), clientId);
                targetClientSchedules.add(mSchedule);
            }
        }
        final ArrayList<WeeklySchedule> results = new ArrayList<>();
        results.addAll(targetClientSchedules);
        if (weeklySchedules.size() > 0){
            results.addAll(weeklySchedules);
        }
        LogUtil.d("AllEventsByClientIdForCreate :" + new Gson().toJson(results));
        return results;
    }

    /**
     * Removes a row's events from each of its devices' lists and returns the same, now modified,
     * map. If the row is days {1,3} at 07:30 with speed 3 and brightness 50, a device holding that
     * action on days 1 and 2 plus day 3 at 08:00 keeps the day 2 event and the 08:00 event.
     */
    public HashMap<String,ArrayList<WeeklySchedule>> targetOriginMapByScheduleItemBean(ScheduleItemBean deleteSchedules,
                                                                                            HashMap<String,ArrayList<WeeklySchedule>> originMap){
        if (deleteSchedules != null && deleteSchedules.getClientIds() != null) {
            for (String clientId : deleteSchedules.getClientIds()) {
                ArrayList<WeeklySchedule> originSchedules = originMap.get(clientId);
                // A new copy is made for each client, so the original list is only iterated and
                // never changed.
                ArrayList<WeeklySchedule> copyItems = new ArrayList<>();
                copyItems.clear();
                if (originSchedules != null) {
                    copyItems.addAll(originSchedules);
                }

                if (deleteSchedules.getDays() != null) {
                    for (Integer day : deleteSchedules.getDays()) {
                        if (originSchedules != null) {
                            // Loops over the original list while removing from the copy, which
                            // avoids a ConcurrentModificationException.
                            for (WeeklySchedule weeklySchedule : originSchedules) {
                                if (weeklySchedule.getDay() == day &&
                                        weeklySchedule.getIncrement() == deleteSchedules.getIncrement() &&
                                        weeklySchedule.getHour() == deleteSchedules.getHour() &&
                                        weeklySchedule.getBrightness() == deleteSchedules.getBrightness() &&
                                        weeklySchedule.getSpeed() == deleteSchedules.getSpeed()) {
                                    copyItems.remove(weeklySchedule);
                                }
                            }
                        }
                    }
                }

                // Stores the filtered copy even for a client that had no entry, which puts an
                // empty list in the map. getAllEventsByClientIdForDelete then returns null for
                // that client.
                originMap.put(clientId,copyItems);
            }
        }
        return originMap;
    }

    /**
     * Returns false only when some listed device is reported as false in onlineStatus. If
     * shadowJson is null or has no onlineStatus, the method returns true and leaves
     * allDeviceOnLineMap unchanged.
     */
    public boolean checkIsAllOnLine(ArrayList<String> allDeviceList, JsonObject shadowJson) {
        if (shadowJson != null && shadowJson.has("onlineStatus")) {
            JsonObject onlineStatusObj = shadowJson.getAsJsonObject("onlineStatus");
            // The map is updated before the loop, so every listed device is recorded even when the
            // loop returns early.
            saveOffLineStatusFromCloudToMap(allDeviceList, onlineStatusObj);
            for (String clientId : allDeviceList) {
                // A device missing from onlineStatus does not fail this check, although it is
                // stored as offline in the map.
                if (onlineStatusObj.has(clientId) && !onlineStatusObj.get(clientId).getAsBoolean()) {
                    return false;
                }
            }
        }
        return true;
    }

    private void saveOffLineStatusFromCloudToMap(ArrayList<String> deviceList, JsonObject onlineStatusObj) {
        for (String clientId : deviceList) {
            if (onlineStatusObj.has(clientId)) {
                boolean isOnline = onlineStatusObj.get(clientId).getAsBoolean();
                allDeviceOnLineMap.put(clientId, isOnline);
            } else {
                // A device that the cloud does not report is recorded as offline.
                allDeviceOnLineMap.put(clientId, false);
            }
        }
    }

    /**
     * Lists the devices whose recorded flag is false, using the stored device name when there is
     * one and the clientId otherwise. For example: "There are offline devices: Fan A, c2". The
     * result is "" when no device is offline.
     */
    public String getAllDeviceStatusStringByMap(HashSet<String> allDeviceList) {
        int count = 0;
        StringBuilder builder = new StringBuilder("There are offline devices: ");
        Realm realm = Realm.getDefaultInstance();
        for (String clientId : allDeviceList) {
            // A device with no entry in the map gives null here and is skipped.
            Boolean isOnline = getInstance().allDeviceOnLineMap.get(clientId);
            if (isOnline != null && !isOnline) {
                count++;
                DeviceObject deviceObject = realm.where(DeviceObject.class).equalTo("clientId", clientId).findFirst();
                if (deviceObject != null && !TextUtils.isEmpty(deviceObject.realmGet$deviceName())){
                    // Reassigning the loop variable only changes the text that is appended; the
                    // map lookup above has already used the clientId.
                    clientId = deviceObject.realmGet$deviceName();
                }
                // The first offline device is added without a separator, and each later one is
                // preceded by ", ".
                if (count >= 2){
                    builder.append(", " + clientId);
                }else{
                    builder.append(clientId);
                }
            }
        }

        realm.close();

        String statusString = "";
        if (count > 0) {
            statusString = builder.toString();
        }
        return statusString;
    }
}
