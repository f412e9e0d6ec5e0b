package com.welmelix.widevinelibrary;

import android.content.Context;
import android.net.Uri;
import android.util.Base64;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Downloads a DASH manifest to app storage, reads a Base64 JSON block from a leading "Info="
 * comment, and exposes per-track sizes as text.
 */
public class WelmeLixMpegDashInfo {
    private static final String TAG = "welmelix_mpd_size";

    private String mpdAllTrackSizeInfo = null;
    private String mpdFilePath;

    private Uri mpdURI = null;
    private String cookie;

    private Map<String, String> videoResolutionSizeMap = new HashMap<>(); //Key[Resolution] : Value[Size]
    private Map<String, String> videoBitrateSizeMap = new HashMap<>(); //Key[Bitrate] : Value[Size]

    private Map<String, String> audioLanguageSizeMap = new HashMap<>(); //Key[Language] : Value[Size]
    private Map<String, String> subtitleLanguageSizeMap = new HashMap<>(); //Key[Language] : Value[Size]
    private Map<String, String> mpdMetaMap = new HashMap<>(); //Key[meta name] : Value[meta data]

    public WelmeLixMpegDashInfo(Context context, Uri mediaUri) {
        File filesDir;
        // getExternalFilesDir returns null when external storage is unavailable; mpdFilePath then
        // stays null and the later download and read fail inside their catch blocks.
        if ((filesDir = context.getExternalFilesDir(null)) != null) {
            mpdFilePath = filesDir.getAbsolutePath() + "/" + "stream.mpd";
        }
        mpdURI = mediaUri;
    }

    private void setCookie(String cookie) {

        // Sent verbatim as the Cookie header on the manifest request.
        this.cookie = cookie;
    }

    /**
     * Emits one "key : value" line per entry in the map's iteration order, so the bitrate map
     * comes out sorted and the HashMaps in no fixed order.
     */
    private String mapToString(Map<String, String> map) {
        StringBuilder stringBuilder = new StringBuilder();

        for (String key : map.keySet())
            stringBuilder.append(key + " : " + map.get(key)).append("\n");

        return stringBuilder.toString();
    }


    //MPD file download
    private boolean mpdDownload(){

        // The download runs off the calling thread so the caller waits at most the join timeout.
        // A copy left by an earlier call is removed first, so it is never read as this one.
        if (mpdFilePath != null) new File(mpdFilePath).delete();
        Thread thread = new Thread(){
            @Override public void run() {
                mpdFileHttpDownloader(mpdURI);
            }
        };

        thread.start();
        try {
            // join returns after 3000 ms even if the download is still running; the file is then
            // not read.
            thread.join(3000); //timeout for 3 seconds (3000ms)
        } catch (InterruptedException e) {
            e.printStackTrace();
            return false;
        }
        // An interrupt or a download still running yields false; a failed download is not
        // reported here.
        return !thread.isAlive();
    }

    private boolean mpdFileHttpDownloader(Uri uri) {
        int BUFFER_SIZE = 1024;

        try {
            URL url = new URL(uri.toString());

            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestProperty("Cookie", cookie);
            conn.setConnectTimeout(3000);
            conn.setReadTimeout(3000);
            conn.connect();
            InputStream input = new BufferedInputStream(conn.getInputStream());
            File mpdFile = new File(mpdFilePath);
            OutputStream output = new FileOutputStream(mpdFile);

            // Transfer bytes from the inputStream to the outputStream
            byte[] buffer = new byte[BUFFER_SIZE];
            int bytesRead;
            while (-1 != (bytesRead = input.read(buffer))) {
                output.write(buffer, 0, bytesRead);
            }
            output.flush();

            input.close();
            output.close();
            conn.disconnect();

        }
        catch (SocketTimeoutException  e){
            e.printStackTrace();
        }catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch ( Exception e ) {
            e.printStackTrace();
        }

        // Always true; every exception is caught and only printed.
        return true;
    }

    //Reading size information from MPD file
    private String readWelmeLixMPDInfo(String path){
        String allTrackInfo = null;

        if (path == null) return null;
        try (BufferedReader reader = new BufferedReader(new FileReader(path))) {
            String line ;
            String infoHeader = "Info=";
            // Stops the scan at the root MPD element, so the Info comment must come before it.
            String xmlStartKey = "<MPD xmlns=";
            while( (line = reader.readLine()) != null){
                Log.d(TAG, line);
                int startLocate = line.indexOf(infoHeader);
                if (startLocate!= -1){  //Not found : -1
                    // Skips the 5 characters of "Info=" and ends at the last "-->" on the same
                    // line. Without "-->" there, the line carries no info.
                    int endLocate = line.lastIndexOf("-->");
                    if (endLocate < startLocate + 5) break;
                    allTrackInfo = line.substring(startLocate + 5, endLocate);
                    Log.d(TAG, allTrackInfo);
                    break;
                }
                //If it could not find [Info=] before the <MPD xmlns= line, breaks from loop.
                if (line.indexOf(xmlStartKey) != -1)
                    break;
            }
        }catch(FileNotFoundException e){
            e.printStackTrace();
            return null;
        }catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        // Null when the file is missing, unreadable, or has no Info line before the root element.
        return allTrackInfo;
    }

    //Parsing json to string
    private String parsingJsonString(JSONObject object, String keyName){
        // Falls back to "" when the key is absent, so missing fields become empty strings, not
        // errors.
        String str = "";
        try {
            str = object.getString(keyName);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return str;
    }

    //Sort Map<String, String> by key order
    private LinkedHashMap<String, String> sortMapByKey(Map<String, String> map) {

        List<Entry<String, String>> entries = new LinkedList<>(map.entrySet());
        // Numeric order for plain digits, shorter first: "9000" sorts before "10000".
        Collections.sort(entries, (obj1, obj2) -> obj1.getKey().length() != obj2.getKey().length()
                ? Integer.compare(obj1.getKey().length(), obj2.getKey().length()) : obj1.getKey().compareTo(obj2.getKey()));

        LinkedHashMap<String, String> sortedMap = new LinkedHashMap<>();
        for (Entry<String, String> entry : entries) {
            sortedMap.put(entry.getKey(), entry.getValue());
        }

        return sortedMap;
    }

    //Reading all of MPD info
    private void parseWelmeLixMPDInfo(String trackInfo) throws WelmelixDrmException {
        // Null info means the manifest carries no size data.
        if (trackInfo == null) throw new WelmelixDrmException("No size information in the MPD file.");

        try {
            // NO_WRAP decoding; an invalid Base64 string throws IllegalArgumentException, caught
            // below like a JSONException.
            byte[] decoded = Base64.decode(trackInfo, Base64.NO_WRAP);
            trackInfo = new String(decoded, StandardCharsets.UTF_8);
            JSONObject allInfo = new JSONObject(trackInfo);

            Log.d(TAG, "All Track : \n" + trackInfo);

            //Reading Meta info
            mpdMetaMap.put("version", parsingJsonString(allInfo, "version"));
            mpdMetaMap.put("duration", parsingJsonString(allInfo, "duration"));
            mpdMetaMap.put("output_format", parsingJsonString(allInfo, "output_format"));
            Set<Entry<String, String>> mpdMetaSet = mpdMetaMap.entrySet();
            Log.d(TAG, "MPD Meta : "+ mpdMetaSet);

            //Track Parsing
            String tracksInfo = parsingJsonString(allInfo, "tracks");
            // "tracks" is read as a string and reparsed; a missing key gives "" and throws
            // JSONException.
            JSONObject tracks = new JSONObject(tracksInfo);

            //Audio Track Info
            if(tracks.has("audio")){
                JSONArray audioInfo = tracks.getJSONArray("audio");
                for(int i=0; i<audioInfo.length(); i++ ){
                    JSONObject temp = audioInfo.getJSONObject(i);
                    String language = parsingJsonString(temp, "language");
                    String size = parsingJsonString(temp, "size");
                    // Duplicate languages overwrite, so only the last track's size per language is
                    // kept.
                    audioLanguageSizeMap.put(language, size);
                }
                Set<Entry<String, String>> audioTrackSet = audioLanguageSizeMap.entrySet();
                Log.d(TAG, "MPD Audio : "+ audioTrackSet);
            }

            //Subtitle Track Info
            if(tracks.has("text")){
                JSONArray subtitleInfo = tracks.getJSONArray("text");
                for(int i=0; i<subtitleInfo.length(); i++ ){
                    JSONObject temp = subtitleInfo.getJSONObject(i);
                    String language = parsingJsonString(temp, "language");
                    String size = parsingJsonString(temp, "size");
                    subtitleLanguageSizeMap.put(language, size);
                }
                Set<Entry<String, String>> subtitleSet = subtitleLanguageSizeMap.entrySet();
                Log.d(TAG, "MPD Subtitle : "+ subtitleSet);
            }

            //Video Track Info
            if(tracks.has("video")){
                JSONArray videoInfo = tracks.getJSONArray("video");
                Map<String, String> bitrateSizeMap = new HashMap<>();

                //Resolution map is not sorted.
                for(int i=0; i < videoInfo.length(); i++ ){
                    JSONObject temp = videoInfo.getJSONObject(i);
                    String resolution = parsingJsonString(temp, "resolution");
                    String size = parsingJsonString(temp, "size");
                    String bitrate = parsingJsonString(temp, "bitrate");

                    videoResolutionSizeMap.put(resolution, size);
                    // Bitrates are collected separately so they can be sorted before being stored.
                    bitrateSizeMap.put(bitrate, size);
                }
                //Sort bitrate map by key order
                videoBitrateSizeMap = sortMapByKey(bitrateSizeMap);

                Set<Entry<String, String>> videoResolutionSet = videoResolutionSizeMap.entrySet();
                Log.d(TAG, "MPD Video : "+ videoResolutionSet);
                Set<Entry<String, String>> videoBitrateSet= videoBitrateSizeMap.entrySet();
                Log.d(TAG, "MPD Video : "+ videoBitrateSet);
            }

        } catch (JSONException | IllegalArgumentException e) {
            throw new WelmelixDrmException(e);
        }
    }

    /**
     *  Extract MPEG-DASH Manifest Information
     **/
    public void extractWelmeLixMPDSizeInfo() throws WelmelixDrmException {

        // Only an interrupted wait reaches the else branch; a failed download shows up later as
        // missing size info.
        if (mpdDownload()){
            mpdAllTrackSizeInfo = readWelmeLixMPDInfo(mpdFilePath);

            try {
                parseWelmeLixMPDInfo(mpdAllTrackSizeInfo);
            } catch (WelmelixDrmException e) {
                e.printStackTrace();
                // The original cause is replaced by a fixed message.
                throw  new WelmelixDrmException("There is no size information in the MPD file, or there is a problem reading the JSON.");
            }
        }else{
            throw new WelmelixDrmException("Please check if the URL is not valid or the network status is unstable.");
        }
    }

    //All Track Info.
    public String getAllTrackInfo(){return  this.mpdAllTrackSizeInfo; }
    //size Map in each key to resolution in the video track.
    public String getVideoResolutionSize(){
        return mapToString(this.videoResolutionSizeMap);
    }
    //size Map by each key to bitrate in the video track.
    public String getVideoBitrateSize(){return mapToString(this.videoBitrateSizeMap);}
    //size Map in each key to audio track language
    public String getAudioLanguageSize(){
        return mapToString(this.audioLanguageSizeMap);
    }
    //size Map in each key to subtitle track language
    public String getSubtitleLanguageSize(){
        return  mapToString(this.subtitleLanguageSizeMap);
    }
    //Meta Map in each key to manifest meta info.
    public String getMPDWelmeLixMeta(){return  mapToString(this.mpdMetaMap);}

}
