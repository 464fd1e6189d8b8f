/*
 * Robolectric tests of the location-list update that runs when the app starts. Each test writes a
 * list file into a temporary folder, or writes none, and serves it over HTTPS with DataServer. It
 * then launches the app through Launcher, which waits for the update to finish. Finally it checks
 * the toasts shown, whether location.json was saved among the app's files, the drawn markers, and
 * the dbVersion and lastUpdate entries in sobaPrefSystem.
 */
package com.solrito.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;

import com.google.android.gms.maps.model.Marker;
import com.sun.net.httpserver.HttpsServer;

import dataserver.DataServer;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Each test serves its own list from the stand-in data server, then opens the app, which starts
 * the updater.
 */
@RunWith(AppTestRunner.class)
public class LocationDbUpdaterTest {
    /**
     * Versioned 2030, newer than the bundled 2020-04-01 list, with a single shop, so an accepted
     * update leaves exactly one marker.
     */
    private static final String NEWER = "{\"version\": \"2030-01-01 00:00:00\", \"locations\": [{\"id\": \"n1\","
            + " \"latitude\": 35.6812, \"longitude\": 139.7666, \"title\": \"新しい店\", \"subtitle\": \"\","
            + " \"floorlevel\": \"1F\"}]}";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private HttpsServer server;
    private final Context context = RuntimeEnvironment.getApplication();
    private final SharedPreferences system = context.getSharedPreferences("sobaPrefSystem", Context.MODE_PRIVATE);

    private void serve(String json) throws Exception {
        File list = new File(folder.getRoot(), "location.json");
        // With null no file is written, so the server has nothing at that path; the 404 test
        // relies on this.
        if (json != null) {
            Files.write(list.toPath(), json.getBytes(StandardCharsets.UTF_8));
        }
        server = DataServer.start(list.toPath());
    }

    @After
    public void stopServer() {
        // Every test calls serve, so server is set here. A delay of 0 stops it without waiting for
        // open exchanges.
        server.stop(0);
    }

    /**
     * A saved location.json in the app's files is the sign that a download was accepted.
     */
    private boolean downloaded() {
        return context.getFileStreamPath("location.json").exists();
    }

    private static String markerTitles() {
        StringBuilder titles = new StringBuilder();
        for (Marker marker : MainActivity.googleMap.markers) {
            titles.append(marker.getTitle()).append(';');
        }
        return titles.toString();
    }

    @Test
    public void newerListIsDownloadedSavedAndShown() throws Exception {
        serve(NEWER);
        Launcher.launch();

        assertTrue(ShadowToast.showedToast("データを更新しました 2030-01-01 00:00:00"));
        assertTrue(downloaded());
        assertEquals("新しい店;", markerTitles());
        assertEquals("2030-01-01 00:00:00", system.getString("dbVersion", null));
        // Only today's date is compared, so the check passes whatever the time of day when the
        // test runs.
        assertTrue(system.getString("lastUpdate", "").startsWith(new SimpleDateFormat("yyyy-MM-dd", Locale.JAPAN).format(new Date())));
    }

    @Test
    public void sameOrOlderVersionIsNotSavedAndGetsNoToast() throws Exception {
        // Replacing 2030 with 2000 makes the list older than the bundled one. The update must be
        // refused without its error toast, and the bundled list is used.
        serve(NEWER.replace("2030", "2000"));
        Launcher.launch();

        assertFalse(downloaded());
        assertFalse(ShadowToast.showedToast("db更新ありません(8041)"));
        assertTrue(ShadowToast.showedToast("初期データを使います"));
    }

    @Test
    public void missingListAnswers404AndTheBundledListIsUsed() throws Exception {
        serve(null);
        Launcher.launch();

        assertTrue(ShadowToast.showedToast("db更新ありません(404)"));
        assertTrue(markerTitles().contains("そば処 丸の内"));
    }

    @Test
    public void badJsonGives8021() throws Exception {
        // The missing closing brace makes the JSON unparseable.
        serve("{\"locations\": []");
        Launcher.launch();

        assertTrue(ShadowToast.showedToast("db更新ありません(8021)"));
        assertFalse(downloaded());
    }

    @Test
    public void noNetworkGives8010() throws Exception {
        serve(NEWER);
        // With no active network the device looks offline before the app starts.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        Launcher.launch();

        assertTrue(ShadowToast.showedToast("db更新ありません(8010)"));
        assertFalse(downloaded());
    }

    @Test
    public void updateWithinTheIntervalIsSkipped() throws Exception {
        serve(NEWER);
        // 3600_000 ms is one hour, so the last update looks an hour old. The test expects that to
        // fall within the interval, so nothing is fetched and lastUpdate stays as written.
        String anHourAgo = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.JAPAN)
                .format(new Date(System.currentTimeMillis() - 3600_000));
        system.edit().putString("lastUpdate", anHourAgo).apply();
        Launcher.launch();

        assertFalse(downloaded());
        assertEquals(anHourAgo, system.getString("lastUpdate", null));
        assertFalse(ShadowToast.showedToast("db更新ありません(8031)"));
        assertTrue(ShadowToast.showedToast("初期データを使います"));
    }
}
