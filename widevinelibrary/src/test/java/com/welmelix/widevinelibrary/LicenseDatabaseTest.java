/*
 * Exercises the license database through the SDK: how init stores or advances the secure time, how
 * a device clock behind that time is caught, how an unreadable tick record wipes the database, and
 * how expiry and removal read and change stored licenses. Each helper opens its own
 * LicenseDatabase, does one read or write and closes it, so every check sees what earlier steps
 * committed. Tests that need init to run again call restartSdk, which waits for the device-time
 * threads before any tick is read. Records go under SITE_ID unless a test adds an "OTHER" site to
 * show that its rows are left alone.
 */
package com.welmelix.widevinelibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.exoplayer2.C;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.Locale;

/** init's secure device-time check and the stored licenses. */
@RunWith(RobolectricTestRunner.class)
public class LicenseDatabaseTest extends SdkTestBase {

    /**
     * Reads the tick record; closing in finally releases the database even when the read throws,
     * as DatabaseDecryptException does in the reset test.
     */
    private TickRecord tick() throws Exception {
        LicenseDatabase database = new LicenseDatabase(context);
        try {
            return database.getTickRecord();
        } finally {
            database.close();
        }
    }

    /**
     * Pairs the secure time with the current elapsed ticks, so an offline init measures its
     * advance from this moment: storing T and then moving the clock 42 s should read back T + 42.
     */
    private void storeTick(long secureTime) {
        LicenseDatabase database = new LicenseDatabase(context);
        TickRecord record = new TickRecord();
        record.owner = "admin";
        record.secureTime = secureTime;
        record.tickCount = SystemClock.elapsedRealtime();
        database.updateTickRecord(record);
        database.close();
    }

    /**
     * Playback duration and key set id are fixed; only site, cid and license duration vary between
     * tests.
     */
    private void storeLicense(String siteId, String cid, String licenseDuration) {
        LicenseRecord record = new LicenseRecord();
        record.siteId = siteId;
        record.cid = cid;
        record.licenseDuration = licenseDuration;
        record.playbackDuration = "60";
        record.setKeySetId(new byte[] {7, 7});
        LicenseDatabase database = new LicenseDatabase(context);
        database.insertLicense(record);
        database.close();
    }

    private boolean stored(String siteId, String cid) {
        LicenseDatabase database = new LicenseDatabase(context);
        try {
            return database.findLicense(cid, siteId) != null;
        } finally {
            database.close();
        }
    }

    /**
     * Waits after release and again after init, so neither device-time check is still running when
     * the test goes on to write or read the tick record.
     */
    private void restartSdk() throws Exception {
        sdk.release();
        assertFalse(sdk.isInitialized());
        awaitInitializationThreads();
        sdk.init(context, new Handler(Looper.getMainLooper()), SITE_ID, SITE_KEY);
        assertTrue(sdk.isInitialized());
        awaitInitializationThreads();
    }

    /**
     * Online, the server's time is what gets stored, even when it is three hours (10800 s) ahead
     * of the device clock.
     */
    @Test
    public void initStoresTheTimeServersTimeOrAdvancesTheStoredTimeOffline() throws Exception {
        long now = System.currentTimeMillis() / 1000;
        server.timeSeconds = now + 3 * 3600;
        restartSdk();
        assertEquals(now + 3 * 3600, tick().secureTime);

        // Offline: the stored time moves on by the elapsed ticks.
        WelmelixTimeServer.getInstance().setServerUrl("http://127.0.0.1:1/time");
        // Stored at now + 18000 with the current ticks; 42 s later an init that cannot reach the
        // server should read now + 18042.
        storeTick(now + 5 * 3600);
        ShadowSystemClock.advanceBy(Duration.ofSeconds(42));
        restartSdk();
        assertEquals(now + 5 * 3600 + 42, tick().secureTime);
    }

    @Test
    public void aDeviceClockADayBehindIsDetectedAndTheStoredTimeNeverMovesBack() throws Exception {
        // Offline, a stored secure time three days (259200 s) ahead means the device clock is
        // behind, so the check must throw, and neither the check nor a restart may lower the
        // stored value.
        WelmelixTimeServer.getInstance().setServerUrl("http://127.0.0.1:1/time");
        long ahead = System.currentTimeMillis() / 1000 + 3 * 86400;
        storeTick(ahead);
        assertThrows(DetectedDeviceTimeModifiedException.class, () -> SecureTimeUtil.checkDeviceTime(context));
        assertTrue(tick().secureTime >= ahead);
        restartSdk();
        assertTrue(tick().secureTime >= ahead);
    }

    @Test
    public void aTickRecordThatNoLongerDecryptsResetsTheDatabase() throws Exception {
        // A stored license and a readable tick record give the reset something to clear.
        storeLicense(SITE_ID, "cid-1", "600");
        assertNotNull(tick());
        // The key that encrypted the secure time is gone: a new one is made, the old data can't be read.
        context.getSharedPreferences("WelmelixInfo", Context.MODE_PRIVATE).edit().remove("Stime").commit();
        // Once the tick no longer decrypts, restartSdk meets the unreadable record, and the
        // license inserted above does not survive it.
        assertThrows(DatabaseDecryptException.class, this::tick);
        restartSdk();
        assertFalse(stored(SITE_ID, "cid-1"));
        // Checked again from a clean start, the secure time reads back under the new key.
        assertNotNull(tick());
    }

    /**
     * Seconds are dropped because the yyyyMMddHHmm form keeps only minutes, so the expiry parsed
     * back equals registered + 7200 * 1000 ms exactly; the returned string doubles as the
     * assertion message. An unknown cid gives null.
     */
    @Test
    public void offlineLicenseExpireDateIsTheRegisteredDatePlusTheLicenseDuration() throws Exception {
        // Registered two days ago, to the minute, as the download stores it.
        long registered = (System.currentTimeMillis() - 2 * 86400 * 1000L) / 60000 * 60000;
        LicenseRecord record = new LicenseRecord();
        record.siteId = SITE_ID;
        record.cid = "cid-1";
        record.licenseDuration = "7200";
        record.registeredDate = new SimpleDateFormat("yyyyMMddHHmm", Locale.getDefault()).format(new Date(registered));
        LicenseDatabase database = new LicenseDatabase(context);
        database.insertLicense(record);
        database.close();
        String date = sdk.getOfflineLicenseExpireDate("cid-1");
        long expires = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.KOREA).parse(date).getTime();
        assertEquals(date, registered + 7200 * 1000, expires);
        assertNull(sdk.getOfflineLicenseExpireDate("cid-none"));
    }

    /**
     * Each of the three remove forms deletes only its own cid under SITE_ID, so cid-4 and the
     * OTHER site's cid-1 stay. An empty cid or empty custom data makes the call throw
     * WelmelixDrmException.
     */
    @Test
    public void removeCallsRemoveOnlyThatContentsRecordForTheSite() throws Exception {
        for (String cid : new String[] {"cid-1", "cid-2", "cid-3", "cid-4"}) {
            storeLicense(SITE_ID, cid, "600");
        }
        storeLicense("OTHER", "cid-1", "600");
        sdk.removeLicense(C.WIDEVINE_UUID, licenseUrl(), manifestUri(), "user-1", "cid-1", "order-1");
        sdk.removeLicenseByCustomData(C.WIDEVINE_UUID, licenseUrl(), manifestUri(),
                sdk.getCustomData("user-1", "cid-2", "order-1"));
        sdk.removeLicenseByProxy(C.WIDEVINE_UUID, licenseUrl(), manifestUri(), "cid-3");
        assertFalse(stored(SITE_ID, "cid-1"));
        assertFalse(stored(SITE_ID, "cid-2"));
        assertFalse(stored(SITE_ID, "cid-3"));
        assertTrue(stored(SITE_ID, "cid-4"));
        assertTrue(stored("OTHER", "cid-1"));
        assertThrows(WelmelixDrmException.class,
                () -> sdk.removeLicense(C.WIDEVINE_UUID, licenseUrl(), manifestUri(), "user-1", "", "order-1"));
        assertThrows(WelmelixDrmException.class,
                () -> sdk.removeLicenseByCustomData(C.WIDEVINE_UUID, licenseUrl(), manifestUri(), ""));
        assertThrows(WelmelixDrmException.class,
                () -> sdk.removeLicenseByProxy(C.WIDEVINE_UUID, licenseUrl(), manifestUri(), ""));
    }

    /**
     * Clearing all licenses touches only SITE_ID's rows; the OTHER site's cid-1 remains.
     */
    @Test
    public void removeAllLicensesKeepsOtherSitesRecords() throws Exception {
        storeLicense(SITE_ID, "cid-1", "600");
        storeLicense(SITE_ID, "cid-2", "600");
        storeLicense("OTHER", "cid-1", "600");
        sdk.removeAllLicenseInDataBase();
        assertFalse(stored(SITE_ID, "cid-1"));
        assertFalse(stored(SITE_ID, "cid-2"));
        assertTrue(stored("OTHER", "cid-1"));
    }
}
