/*
 * Keeps the location list current. doInBackground checks connectivity and the download interval,
 * fetches a zipped JSON list over HTTP, unpacks it, compares its version with the stored one and
 * saves a newer list to an app-private file, returning the HTTP status or an app-specific code.
 * onPostExecute then fills the shared repository from the saved file or, for non-200 results when
 * that fails, from the bundled asset, reloads favorites and moves the map camera. The
 * sobaPrefSystem preferences hold the stored version and the last download time.
 */
package com.solrito.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.LatLng;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LocationDbUpdater extends AsyncTask<String, Void, Integer> {

    /**
     * Static, so every instance and getCurrentDbVersion share it; it is set by initDbVersion only
     * when no version is stored, by parseLocations on a newer version and by saveDbVersion.
     */
    private static String currentDbVersion;

    private final String fileName = "location.json";
    private final String lastUpdateKey = "lastUpdate";
    /**
     * Static and set by each constructor from the location_json_download_period resource; the
     * static isUpdateIntervalElapsed reads it, so an instance must exist before that method is
     * called.
     */
    private static Integer updateIntervalHours;

    /**
     * Returned instead of an HTTP status when the interval has not passed (skipCode) or the
     * fetched version is not newer (upToDateCode); onPostExecute shows no toast for either.
     */
    private final Integer skipCode = 8031;
    private final Integer upToDateCode = 8041;

    /**
     * lastUpdate is written in this layout, which isUpdateIntervalElapsed's pattern parses back.
     */
    private final SimpleDateFormat timestampFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.JAPAN);
    private HttpParams httpParams = new BasicHttpParams();

    private Context context;

    LocationDbUpdater(Context context) {
        super();
        this.context = context;
        updateIntervalHours = context.getResources().getInteger(R.integer.location_json_download_period);
        initDbVersion();
    }

    private String currentTimestamp() {
        Calendar cal = Calendar.getInstance();

        return this.timestampFormat.format(cal.getTime());
    }

    static String getCurrentDbVersion() {
        return currentDbVersion;
    }

    private void initDbVersion() {
        SharedPreferences sp;

        sp = context.getSharedPreferences("sobaPrefSystem", Context.MODE_PRIVATE);
        // Seeds a default only when no version is stored; otherwise currentDbVersion is left as it
        // was.
        if(sp.getString("dbVersion", "noDataString").equals("noDataString")) {
            SharedPreferences.Editor ed = sp.edit();
            ed.putString("dbVersion", "2010-09-14 00:00:00");
            ed.apply();
            currentDbVersion = "2010-09-14 00:00:00";
        }
    }

    private boolean isNetworkAvailable(Context context) {
        try {
            // isConnectedOrConnecting counts a connection still being set up as available.
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            return cm.getActiveNetworkInfo().isConnectedOrConnecting();
        } catch (NullPointerException e) {
            // no active network
            return false;
        }
    }

    private Boolean isNewerThanDbVersion(String checkVersion) {
        SharedPreferences sp;

        sp = context.getSharedPreferences("sobaPrefSystem", Context.MODE_PRIVATE);
        String currentVersion = sp.getString("dbVersion", "1990-01-01 00:00:00");

        // For zero-padded year-to-second strings, compareTo order equals time order; an equal
        // version counts as not newer.
        return checkVersion.compareTo(currentVersion) > 0;
    }

    private Boolean shouldDownload() {
        String lastUpdate;
        SharedPreferences sp;

        sp = context.getSharedPreferences("sobaPrefSystem", Context.MODE_PRIVATE);

        lastUpdate = sp.getString(lastUpdateKey, "noDataString");
        // With no recorded download, fetch now; a stored value that fails to parse makes
        // isUpdateIntervalElapsed return false, so the fetch is skipped.
        if(lastUpdate.equals("noDataString")) return true;
        return isUpdateIntervalElapsed(lastUpdate);
    }

    private String loadBundledLocations() {
        AssetManager am;
        InputStream is;
        BufferedReader br;
        String allData = null;

        am = context.getResources().getAssets();
        try {
            is = am.open("location.json");
            br = new BufferedReader(new InputStreamReader(is));
            StringBuilder sb = new StringBuilder();
            int c;
            while((c = br.read()) != -1) {
                sb.append((char)c);
            }
            allData = sb.toString();
            br.close();
            Toast.makeText(context, "初期データを使います", Toast.LENGTH_SHORT).show();
        } catch(IOException e) {
            Toast.makeText(context, "ファイルエラー", Toast.LENGTH_SHORT).show();
        }
        return allData;
    }

    private Boolean loadDownloadedLocations() {
        try {
            FileInputStream fis = context.openFileInput(fileName);
            BufferedReader br = new BufferedReader(new InputStreamReader(fis));
            StringBuilder sb = new StringBuilder();
            int c;
            while((c = br.read()) != -1) {
                sb.append((char)c);
            }
            String jsonString = sb.toString();
            br.close();
            // A JSONException here produces two toasts, one in parseLocations and one below;
            // either failure returns false so the caller can fall back.
            parseLocations(jsonString);
        } catch(IOException e) {
            Toast.makeText(context, "ダウンロードファイルなし", Toast.LENGTH_SHORT).show();
            return false;
        } catch(JSONException e) {
            Toast.makeText(context, "JSONエラー", Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    private void parseLocations(String jsonString) throws JSONException {

        try {
            // Malformed text or a missing version key throws before any item is added.
            JSONObject jsonObject = new JSONObject(jsonString);

            String version = jsonObject.getString("version");
            if(isNewerThanDbVersion(version)) {
                Toast.makeText(context, "データを更新しました " + version, Toast.LENGTH_LONG).show();
                currentDbVersion = version;
            }

            JSONArray locations = jsonObject.getJSONArray("locations");

            // Each entry needs id, latitude, longitude, title, subtitle and floorlevel;
            // addLocation appends and numbers it, so entries add to whatever the repository
            // already holds.
            for(int i = 0; i < locations.length(); i++) {
                JSONObject location = locations.getJSONObject(i);
                LocationItem loc = new LocationItem();
                loc.stationId = location.getString("id");
                loc.latLng = new LatLng(location.getDouble("latitude"), location.getDouble("longitude"));
                loc.title = location.getString("title");
                loc.subtitle = location.getString("subtitle");
                loc.floorLevel = location.getString("floorlevel");
                loc.hidden = false;
                MainActivity.shopRepository.addLocation(loc);
            }

            // Reached only if every entry parsed; a JSONException partway leaves earlier items
            // added but the version unsaved.
            saveDbVersion(version);

        } catch(JSONException e) {
            Toast.makeText(context, "JSONパースエラー", Toast.LENGTH_SHORT).show();
            throw e;
        }
    }

    private void saveDbVersion(String dbVersionTimestamp) {
        SharedPreferences sp;

        sp = context.getSharedPreferences("sobaPrefSystem", Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = sp.edit();
        ed.putString("dbVersion", dbVersionTimestamp);
        ed.apply();
        // apply updates the in-memory preferences immediately, so reading back returns the version
        // just written.
        currentDbVersion = sp.getString("dbVersion", "");
    }

    private String unzipText(byte[] zipData) {

        final int BUFF_SIZE = 1024;
        ByteArrayOutputStream baos;
        ZipInputStream zis;
        ZipEntry ze;
        byte[] byteBuff = new byte[BUFF_SIZE];
        int byteLen;

        String rawText = null;

        try {
            zis = new ZipInputStream(new ByteArrayInputStream(zipData));
            // Every entry is read fully but rawText is overwritten each time, so the result is the
            // last entry's text, decoded with the default charset; no entries or an IOException
            // give null.
            while((ze = zis.getNextEntry()) != null) {
                baos = new ByteArrayOutputStream();
                while ((byteLen = zis.read(byteBuff, 0, BUFF_SIZE)) != -1) {
                    baos.write(byteBuff, 0, byteLen);
                }
                zis.closeEntry();
                baos.flush();
                baos.close();
                rawText = baos.toString();
            }
            zis.close();
        } catch (IOException e) {
            // this method should only return null if failed
        }
        return rawText;
    }

    static Boolean isUpdateIntervalElapsed(String lastUpdate) {
        final String dtPattern = "^([0-9]{4})-([0-9]{2})-([0-9]{2}) ([0-9]{2}):([0-9]{2}):([0-9]{2})$";

        Pattern p = Pattern.compile(dtPattern);
        Matcher m = p.matcher(lastUpdate);

        if(m.find()) {
            Calendar cal = Calendar.getInstance();
            // Calendar months are zero-based, hence the minus one.
            cal.set(Integer.parseInt(Objects.requireNonNull(m.group(1))),
                    Integer.parseInt(Objects.requireNonNull(m.group(2))) - 1,
                    Integer.parseInt(Objects.requireNonNull(m.group(3))),
                    Integer.parseInt(Objects.requireNonNull(m.group(4))),
                    Integer.parseInt(Objects.requireNonNull(m.group(5))),
                    Integer.parseInt(Objects.requireNonNull(m.group(6))));
            // E.g. with a 24-hour interval and a last update at 10:00:00, fetching resumes once
            // now passes 10:00:00 the next day; an exactly equal moment counts as not elapsed.
            cal.add(Calendar.HOUR, updateIntervalHours);
            Calendar now = Calendar.getInstance();
            return now.compareTo(cal) > 0;
        } else {
            return false;
        }
    }

    @Override
    protected Integer doInBackground(String... args) {
        final String jsonUrl = "https://data.example/location.json.zip";
        String jsonString;

        // 8010 is also returned below when the request throws an IOException.
        if(!isNetworkAvailable(context)) {
            return 8010; // Network not connected
        }

        if(!shouldDownload()) {
            return skipCode;
        }

        // HTTP 接続の設定
        HttpConnectionParams.setSocketBufferSize(httpParams, 4096);
        HttpConnectionParams.setSoTimeout(httpParams, 15000);
        HttpConnectionParams.setConnectionTimeout(httpParams, 10000);

        HttpProtocolParams.setContentCharset(httpParams, "UTF-8");
        HttpProtocolParams.setVersion(httpParams, HttpVersion.HTTP_1_1);

        // データの取得先 URL を生成する
        HttpGet httpGet = new HttpGet(jsonUrl);

        // HTTP リクエストを実行する
        HttpClient httpClient = new DefaultHttpClient(httpParams);
        try {
            HttpResponse httpResponse;
            try {
                // Any status other than 200 is returned as is, so onPostExecute sees the HTTP code
                // itself.
                httpResponse = httpClient.execute(httpGet);
                if(httpResponse.getStatusLine().getStatusCode() != 200) {
                    return httpResponse.getStatusLine().getStatusCode();
                }

                // ZIP形式でダウンロードしたデータを展開
                jsonString = unzipText(EntityUtils.toByteArray(httpResponse.getEntity()));
            } catch(IOException e) {
                return 8010;
            }

            // Null comes from an empty archive or a read failure; this and unreadable JSON below
            // both return 8021.
            if (jsonString == null) {
                return 8021;
            }

            // バージョンチェック
            try {
                JSONObject jsonObject = new JSONObject(jsonString);
                String downloadVersion = jsonObject.getString("version");
                // A list was fetched and read, so the download interval starts again from now.
                context.getSharedPreferences("sobaPrefSystem", Context.MODE_PRIVATE).edit()
                        .putString(lastUpdateKey, currentTimestamp()).apply();
                // A version equal to or older than the stored one leaves the saved file untouched.
                if(!isNewerThanDbVersion(downloadVersion)) {
                    return upToDateCode;
                }
            } catch(JSONException e) {
                return 8021;
            }

            // バージョンチェックOKならファイルに保存
            try {
                // MODE_PRIVATE replaces any earlier file, so only the latest accepted list is
                // kept; 8011 is returned when writing fails.
                FileOutputStream fos = context.openFileOutput(fileName, Context.MODE_PRIVATE);
                BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(fos));
                bw.write(jsonString);
                bw.flush();
                bw.close();
            } catch(IOException e) {
                return 8011;
            }

            // Always 200 here, since every other status returned earlier.
            return httpResponse.getStatusLine().getStatusCode();
        } finally {
            // コネクションを解放する
            httpClient.getConnectionManager().shutdown();
        }
    }

    @Override
    protected void onPostExecute(Integer returnCode) {
        super.onPostExecute(returnCode);

        // 200 means a file was just saved, so it is loaded with no fallback to the bundled list.
        if(returnCode == 200) {
            loadDownloadedLocations();
        } else {
            if(!(returnCode.equals(skipCode) || returnCode.equals(upToDateCode))) {
                Toast.makeText(context, "db更新ありません(" + returnCode + ")", Toast.LENGTH_SHORT).show();
            }
            // Prefers the last saved download, then the bundled list.
            if(!loadDownloadedLocations()) {
                String locationsJsonString = loadBundledLocations();
                if(locationsJsonString != null) {
                    try {
                        parseLocations(locationsJsonString);
                    } catch(JSONException e) {
                        Toast.makeText(context, "JSONエラー", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }
        // Runs after items are added, since loadFavorites scans the current list.
        MainActivity.shopRepository.loadFavorites();
        try {
            MainActivity.ignoreNextCameraIdle = true;
            float nextZoom = MainActivity.zoomLevel;
            // A zoom of 0 falls back to 14. If the move throws a NullPointerException, only the
            // loading dialog is dismissed.
            if (nextZoom == 0f) {
                nextZoom = 14f;
            }
            MainActivity.googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(MainActivity.lastSelectedPoint, nextZoom));
        } catch (NullPointerException e) {
            MainActivity.loadingDialog.dismiss();
        }
    }
}
