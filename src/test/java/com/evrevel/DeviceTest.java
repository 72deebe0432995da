/*
 * Checks the Helper, Application and Utility queries that report app, device, memory, locale, id,
 * date, time-zone, file, regex and image information. The expected values are ones the test puts
 * into Robolectric's shadows or the JVM defaults. The default time zone and locale list are saved
 * when each test object is built and put back in tearDown, since several tests change them
 * globally. Each test starts from a cleared engine log and a launched activity.
 */
package com.evrevel;

import static com.evrevel.Helper.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Debug;
import android.os.LocaleList;
import android.os.Process;
import android.provider.Settings;

import com.evrevel.client.BuildConfig;

import engine.Engine;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowBuild;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.stream.Stream;

@RunWith(RobolectricTestRunner.class)
public class DeviceTest {
    /**
     * Captured per test instance, before the test body changes anything, and restored after it.
     */
    final TimeZone zone = TimeZone.getDefault();
    final LocaleList locales = LocaleList.getDefault();
    Activity activity;

    @Before
    public void setUp() {
        Engine.reset();
        activity = Launch.launch().get();
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(zone);
        LocaleList.setDefault(locales);
    }

    static void zone(String id) {
        // TimeZone.getTimeZone falls back to GMT for an unknown id, so a mistyped id would quietly
        // test GMT.
        TimeZone.setDefault(TimeZone.getTimeZone(id));
    }

    // The phone's figure for this process; the host has none.
    @Implements(ActivityManager.class)
    public static class Memory extends ShadowActivityManager {
        @Implementation
        protected Debug.MemoryInfo[] getProcessMemoryInfo(int[] pids) {
            Debug.MemoryInfo m = new Debug.MemoryInfo();
            // The 5L that getUsedMemory is expected to return comes from here; any pid other than
            // this process's gets 0.
            m.dalvikPrivateDirty = pids[0] == Process.myPid() ? 5 : 0;
            return new Debug.MemoryInfo[] {m};
        }
    }

    @Test
    @Config(shadows = Memory.class)
    public void appAndDeviceInfo() throws Exception {
        ShadowBuild.setDevice("dev");
        ShadowBuild.setModel("mod");
        ShadowBuild.setManufacturer("ven");
        ShadowBuild.setHardware("hw");
        ShadowBuild.setVersionRelease("15");
        ActivityManager.MemoryInfo m = new ActivityManager.MemoryInfo();
        m.availMem = 3;
        m.totalMem = 8;
        m.lowMemory = true;
        // getAvailableMemory, getTotalMemory and isLowMemory are expected to return this
        // MemoryInfo's 3, 8 and true.
        shadowOf(activityManager).setMemoryInfo(m);
        // The app name, version "1.1.0" and version code 46258 are not set by this test.
        assertEquals(List.of("Game", "1.1.0", 46258L, BuildConfig.APPLICATION_ID, "dev", "mod", "ven", "hw", "15", Build.VERSION_CODES.VANILLA_ICE_CREAM, 3L, 8L, true, 5L),
            List.of(getAppName(), getAppVersion(), getVersionCode(), getPackageName(), getDeviceName(), getDeviceModel(), getDeviceVendor(), getDeviceHardware(), getSystemVersion(), getAPILevel(), getAvailableMemory(), getTotalMemory(), isLowMemory(), getUsedMemory()));

        // Language and country come from the first locale of the default list, while getLocaleList
        // returns every locale in order: ru_RU, then en_US.
        LocaleList.setDefault(new LocaleList(new Locale("ru", "RU"), Locale.US));
        assertEquals(List.of("ru", "RU", "ru_RU", List.of("ru_RU", "en_US"), ',', ' '),
            List.of(getCurrentLanguage(), getCountryCode(), getLocale(), List.of(getLocaleList()), getDecimalSeparator(), getGroupingSeparator()));
        LocaleList.setDefault(new LocaleList(new Locale("ar", "EG"))); // Arabic separators fall back
        assertEquals(List.of('.', ','), List.of(getDecimalSeparator(), getGroupingSeparator()));
    }

    @Test
    public void idsAreKeptAndBadAndroidIdsRejected() throws Exception {
        // A UUID made on the first call is saved under UUID_PREF_KEY in the "Ids" preferences, and
        // a later init reads the same value back.
        String uuid = getUuid();
        init();
        assertEquals(uuid, getUuid());
        assertEquals(uuid, getSharedPreference("Ids", UUID_PREF_KEY));
        // Each id is written as the phone's ANDROID_ID before init. Only the 15-character one
        // comes back from getUdid; the 16- and 14-character ones give null.
        for (String id : new String[] {"9774d56d682e549c", "12345678901234", "123456789012345"}) {
            Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, id);
            init();
            assertEquals(id.length() == 15 ? id : null, getUdid());
        }
        settle();
        updateIds();
        settle();
        // With adid cleared, init must fetch it again and send the engine exactly one setAdid
        // entry carrying the new value.
        adid = null;
        init();
        assertNotNull(adid);
        assertEquals(List.of("Helper.setAdid(" + adid + ")"), DialogTest.sent("Helper.setAdid"));
    }

    /**
     * Joins every live thread named TAG + ".updateIds", so whatever those threads set is visible
     * once it returns; threads that have already ended are not listed and need no wait.
     */
    static void settle() throws Exception {
        for (Thread t : Thread.getAllStackTraces().keySet()) if (t.getName().equals(TAG + ".updateIds")) t.join();
    }

    @Test
    @Config(qualifiers = "de-rDE")
    public void datesAndTimeZones() {
        zone("UTC");
        // 90061000 ms is one day, one hour, one minute and one second after the epoch, so in UTC
        // it is 2 January 1970, 01:01:01.
        long t = 90061000;
        // Formats 0 to 5 give German date-time and date-only forms in short, medium and long
        // lengths, and 6 gives the time alone; the unknown format 99 gives the same text as 0.
        assertEquals(List.of("02.01.70 01:01", "02.01.70", "02.01.1970 01:01", "02.01.1970", "2. Januar 1970 01:01", "2. Januar 1970", "01:01", "02.01.70 01:01"),
            Stream.of(0, 1, 2, 3, 4, 5, 6, 99).map(f -> getDate(t, f)).toList());
        // getTimeList gives one entry per hour, shifted by the zone's minutes past the hour. UTC
        // starts at 00:00; Asia/Kolkata, with an offset of 19800 s (5 h 30 min), starts at 00:30.
        String[] list = getTimeList();
        assertEquals(List.of(24, "00:00", "23:00"), List.of(list.length, list[0], list[23]));
        zone("Asia/Kolkata");
        list = getTimeList();
        assertEquals(List.of(24, "00:30", "23:30"), List.of(list.length, list[0], list[23]));
        // Offsets are in seconds, and the details string joins the id, the short name and the
        // offset.
        assertEquals(List.of(19800, 0, "IST", "India Standard Time", "Asia/Kolkata (IST) offset 19800"),
            List.of(getTimeZoneOffset(), getDaylightSavingsOffset(), getShortTimeZone(), getLongTimeZone(), getTimeZoneDetails()));
        for (boolean dst : new boolean[] {true, false}) {
            // A zone with a raw offset of 3600000 ms (one hour) and its daylight answer forced.
            // The total offset gains the zone's one-hour saving only when dst is true, giving 7200
            // against 3600, while the daylight offset is 3600 or 0.
            TimeZone.setDefault(new SimpleTimeZone(3600000, "T", 9, 1, 0, 0, 2, 1, 0, 0) {
                public boolean inDaylightTime(Date d) { return dst; }
            });
            assertEquals(List.of(dst ? 7200 : 3600, dst ? 3600 : 0), List.of(getTimeZoneOffset(), getDaylightSavingsOffset()));
            if (dst) assertEquals("00:00", getTimeList()[0]); // DST from October to March
        }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void pathsListingRegexAndImages() throws Exception {
        List<String> paths = List.of(Application.getFilesPath(), Application.getDocumentsPath(), Application.getLibraryPath(), Application.getCachePath());
        // All four paths end in '/' and are distinct.
        assertEquals(4, paths.stream().filter(p -> p.endsWith("/")).distinct().count());
        File dir = new File(Application.getCachePath(), "d");
        // "b.png" is a directory, so getFiles must skip it although it has the suffix, and "d.PNG"
        // is left out, so the suffix match is case-sensitive.
        for (String d : new String[] {"a", "b.png"}) new File(dir, d).mkdirs();
        for (String f : new String[] {"c.png", "d.PNG", "e.txt"}) new File(dir, f).createNewFile();
        String[] dirs = Utility.getDirectories(dir);
        // Sorted before comparing, since a directory listing has no set order.
        Arrays.sort(dirs);
        assertEquals(List.of("a", "b.png"), List.of(dirs));
        assertEquals(List.of("c.png"), List.of(Utility.getFiles(dir, ".png")));
        File none = new File(dir, "x");
        // A missing directory gives two empty arrays rather than null or an exception.
        assertEquals(0, Utility.getDirectories(none).length + Utility.getFiles(none, "").length);

        java.util.regex.Pattern p = regexCompile("ab");
        // The pattern matches case-insensitively anywhere in the text: "xABy" matches, and
        // regexReplace replaces both "Ab" and "ab".
        assertEquals(List.of(true, false, "x-y-"), List.of(regexMatches(p, "xABy"), regexMatches(p, "xy"), regexReplace(p, "xAbyab", "-")));

        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A 3 by 2 PNG encoded with NATIVE graphics. decompressImage is expected to return a
        // bitmap of the same size, and null for bytes that are not an image.
        Bitmap.createBitmap(3, 2, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        Bitmap b = decompressImage(png.toByteArray());
        assertEquals(List.of(3, 2), List.of(b.getWidth(), b.getHeight()));
        assertNull(decompressImage(new byte[] {1, 2, 3}));
    }
}
