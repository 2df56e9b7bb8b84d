package com.LANROBEX.PlayStore.ModernForms.Objects;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.util.Base64;
import java.util.ArrayList;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class) // a rule of the decoder: no app start needed
public class WeeklyScheduleTest {
    /** One entry: minute of the week as little-endian 16 bits, then speed, then brightness. */
    @Test
    public void decodesTheShadowScheduleAndSkipsShortEntries() {
        int minuteOfWeek = 1440 + 7 * 60 + 30; // Monday (day 1) 07:30
        byte[] data = {(byte) (minuteOfWeek & 0xff), (byte) (minuteOfWeek >> 8), 3, 80, 0x10, 0x20};
        ArrayList<WeeklySchedule> events = WeeklySchedule.createAWeeklyScheduleWithShadow(
                Base64.encodeToString(data, Base64.DEFAULT), "MF_ABC");

        assertEquals(1, events.size()); // the trailing 2-byte entry is too short
        WeeklySchedule event = events.get(0);
        assertEquals(1, event.getDay());
        assertEquals(7, event.getHour());
        assertEquals(30, event.getIncrement());
        assertEquals(3, event.getSpeed());
        assertEquals(80, event.getBrightness());
        assertEquals("MF_ABC", event.getClientId());
        assertEquals(0, WeeklySchedule.createAWeeklyScheduleWithShadow("", "MF_ABC").size());

        // a trailing 3-byte entry lacks the brightness byte: it is skipped too
        byte[] shortTail = {data[0], data[1], data[2], data[3], 0x10, 0x20, 0x30};
        assertEquals(1, WeeklySchedule.createAWeeklyScheduleWithShadow(
                Base64.encodeToString(shortTail, Base64.DEFAULT), "MF_ABC").size());
    }
}
