/*
 * Downloads one media item on an AsyncTask background thread, either as a single file or as a DASH
 * manifest followed by every initialization and media segment it lists, into a working folder
 * under the app's external Downloads directory. The constructor picks the strategy from the URL's
 * file name. doInBackground sets the URL prefix that local paths depend on and runs the strategy.
 * The helpers share the mutable fields filePath, downloadedSize and cancelled. Progress objects
 * published from the worker reach the listener on the UI thread, and errors are posted through the
 * caller's Handler. On a run that was not cancelled, onPostExecute moves the working folder to its
 * final location, and later runs resume from the files already on disk.
 */
package com.welmelix.widevinelibrary;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.NetworkOnMainThreadException;
import android.util.Log;

import androidx.annotation.RequiresApi;

import com.google.android.exoplayer2.source.dash.DashUtil;
import com.google.android.exoplayer2.source.dash.manifest.AdaptationSet;
import com.google.android.exoplayer2.source.dash.manifest.DashManifest;
import com.google.android.exoplayer2.source.dash.manifest.RangedUri;
import com.google.android.exoplayer2.source.dash.manifest.Representation;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultDataSource;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.util.Util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Holds per-download state, so each instance serves one content item. The strategy, directories
 * and callbacks are fixed in the constructor, while the cookie and the modified manifest path must
 * be set before execute().
 */
public class WelmelixDownloadTask extends AsyncTask<Void, Object, Void> {
    private static final String TAG = "welmelix_download";
    private Context context;
    /**
     * Running byte count used for byte-level percentages. It is reset to 0 for each manifest
     * period, fetchContentLength adds the length of any partial file already on disk, and the read
     * loop in downloadContent adds every chunk it writes. Inside downloadContent, a local variable
     * of the same name shadows this field.
     */
    private int downloadedSize;
    /**
     * Optional extra folder placed between the external files root and contentName in the final
     * path. It is null when the four-argument-style constructors are used.
     */
    private String downloadedFolderName = null;
    private String contentUrl;
    /**
     * Parent of contentUrl. Relative manifest URIs are resolved against it, and local paths
     * written into a modified manifest are mapped back to remote URLs through it.
     */
    private String contentBaseUrl;
    private String contentName;
    /**
     * Working folder where every downloaded file is written. Paths are checked to stay inside it,
     * and onPostExecute renames it to downloadBaseDir.
     */
    private String downloadDir;
    /**
     * Final folder that completion checks, local playback URIs and removal all read from.
     */
    private String downloadBaseDir;
    private String modifiedMpdPath;
    private WelmelixDownloadEventListener eventListener;
    private Handler eventHandler;
    /**
     * Local path most recently computed by downloadPathOf. MpdDownloadStrategy reads it right
     * after downloading the manifest to find the saved manifest file, so no other path computation
     * may happen between those two steps.
     */
    private String filePath;
    /**
     * Prefix removed from a URL to form its relative local path. It stays null until
     * doInBackground sets it, so downloadPathOf must not run before that.
     */
    private String baseUrlPrefix;
    private String cookie;
    /**
     * Written by terminate() and by error paths, possibly from another thread, and polled inside
     * the read loop. volatile makes a change visible to the worker without locking.
     */
    private volatile boolean cancelled = false;
    private DownloadStrategy downloadStrategy;
    private WelmelixDownloadCallback downloadCallback;
    private WelmelixDownloadFinishCallback finishCallback;

    /**
     * a callback interface that informs that the download has finished
     */
    public interface WelmelixDownloadFinishCallback {
        /**
         * inform that process has completed
         */
        void onDownloadFinish();
    }

    /**
     * a callback interface that downloads a file in place of the built-in downloader
     */
    public interface WelmelixDownloadCallback {
        /**
         * download a file
         *
         * @param url        set a url
         * @param totalCount set a total count
         * @param index      set a index
         * @param path       set a path
         * @return true if success
         * @throws NetworkConnectedException the network connected exception
         */
        boolean downloadFile(String url, int totalCount, int index, String path) throws NetworkConnectedException;
    }

    /**
     * WelmelixDownloadTask constructor receives contentUrl, contentName, eventListener, eventHandler
     *
     * @param context       an application context
     * @param contentUrl    a media url
     * @param contentName   a contentName
     * @param eventListener a download eventListener
     * @param eventHandler  a handler to process callback
     */
    public WelmelixDownloadTask(Context context, Uri contentUrl, String contentName, WelmelixDownloadEventListener eventListener, Handler eventHandler, WelmelixDownloadCallback welmelixDownloadCallback) throws WelmelixDownloadException {
        // Delegates with no storage folder and no finish callback.
        this(context, contentUrl, contentName, eventListener, eventHandler, welmelixDownloadCallback, (String) null);
    }

    /**
     * WelmelixDownloadTask constructor receives contentUrl, contentName, eventListener, eventHandler,
     * downloadedStorage
     *
     * @param context                   an application context
     * @param contentUrl                a media url
     * @param contentName               a contentName
     * @param eventListener             a download eventListener
     * @param eventHandler              a handler to process callback
     * @param downloadedStorage         a folder name for downloaded content
     * @param welmelixDownloadCallback  a callback interface
     * @param welmelixDownloadFinishCallback a finish callback interface
     */
    public WelmelixDownloadTask(Context context, Uri contentUrl, String contentName, WelmelixDownloadEventListener eventListener, Handler eventHandler, String downloadedStorage, WelmelixDownloadCallback welmelixDownloadCallback, WelmelixDownloadFinishCallback welmelixDownloadFinishCallback) throws WelmelixDownloadException {
        // The finish callback is assigned after delegating because the main constructor always
        // resets finishCallback to null. Reversing these two steps would lose the callback.
        this(context, contentUrl, contentName, eventListener, eventHandler, welmelixDownloadCallback, downloadedStorage);
        this.finishCallback = welmelixDownloadFinishCallback;
    }

    /**
     * WelmelixDownloadTask constructor receives contentUrl, contentName, eventListener, eventHandler
     *
     * @param context                   an application context
     * @param contentUrl                a media url
     * @param contentName               a contentName
     * @param eventListener             a download eventListener
     * @param eventHandler              a handler to process callback
     * @param welmelixDownloadCallback  a callback interface
     * @param welmelixDownloadFinishCallback a finish callback interface
     */
    public WelmelixDownloadTask(Context context, Uri contentUrl, String contentName, WelmelixDownloadEventListener eventListener, Handler eventHandler, WelmelixDownloadCallback welmelixDownloadCallback, WelmelixDownloadFinishCallback welmelixDownloadFinishCallback) throws WelmelixDownloadException {
        // Same ordering as above: delegate first, then store the finish callback, which the
        // delegated constructor cleared.
        this(context, contentUrl, contentName, eventListener, eventHandler, welmelixDownloadCallback, (String) null);
        this.finishCallback = welmelixDownloadFinishCallback;
    }

    /**
     * WelmelixDownloadTask constructor receives contentUrl, eventListener, eventHandler
     *
     * @param context                   an application context
     * @param contentUrl                a media url
     * @param contentName               a contentName
     * @param eventListener             a download eventListener
     * @param eventHandler              a handler to process callback
     * @param downloadedStorage         a folder name for downloaded content
     * @param welmelixDownloadCallback  a callback interface
     */
    public WelmelixDownloadTask(Context context, Uri contentUrl, String contentName, WelmelixDownloadEventListener eventListener, Handler eventHandler, WelmelixDownloadCallback welmelixDownloadCallback, String downloadedStorage) throws WelmelixDownloadException {
        // Rejects devices below API 21 before any state is set up.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            throw new WelmelixDownloadException("Download feature is not available under version 21.");
        }

        WelmelixLog.log(" Parameter \n contentUri = " + contentUrl + "\n contentName = " + contentName);
        // Only the name derived from the URL path is checked. For example, ".../video.mpd?token=1"
        // selects the manifest strategy, while ".../movie.mp4" selects the plain one.
        if (SecureTimeUtil.getFileName(contentUrl.getPath()).contains(".mpd")) {
            downloadStrategy = new MpdDownloadStrategy();
        } else {
            downloadStrategy = new PlainDownloadStrategy();
        }
        this.context = context;
        this.eventHandler = eventHandler;
        this.contentUrl = contentUrl.toString();
        this.contentBaseUrl = SecureTimeUtil.getParentPath(this.contentUrl);
        // This must be assigned before getDownloadBaseDir runs two lines below, because that
        // method reads downloadedFolderName to build the path.
        this.downloadedFolderName = downloadedStorage;
        this.contentName = contentName;
        this.downloadDir = getDownloadDir(contentName);
        this.downloadBaseDir = getDownloadBaseDir(contentName);
        this.eventListener = eventListener;
        this.downloadCallback = welmelixDownloadCallback;
        this.finishCallback = null;
        // Both directories come from getExternalFilesDir, which returns null when external storage
        // is unavailable. The task refuses to exist without them.
        if (this.downloadDir == null || this.downloadBaseDir == null) {
            throw new WelmelixDownloadException("cannot get download directory information.");
        }
        // The working folder is created up front so downloads can write into it.
        SecureTimeUtil.makeDirs(this.downloadDir);

        Log.d(TAG, "contentUrl     : " + this.contentUrl);
        Log.d(TAG, "contentBaseUrl : " + this.contentBaseUrl);
        Log.d(TAG, "contentName    : " + contentName);
        Log.d(TAG, "downloadDir    : " + this.downloadDir);
    }

    /**
     * The two operations differ by content type: fetch everything, and decide from local files
     * whether a finished copy exists.
     */
    interface DownloadStrategy {
        /**
         * start download
         *
         * @throws NetworkConnectedException connection network error
         */
        void startDownload() throws NetworkConnectedException, IOException;

        /**
         * to Check whether the file has been downloaded
         *
         * @param downloadFile a download file
         * @return true if has been downloaded
         * @throws WelmelixDownloadException On download failure
         */
        boolean isDownloaded(File downloadFile) throws WelmelixDownloadException;
    }

    /**
     * Handles a single non-manifest file, downloaded in one request and counted as item 1 of 1.
     */
    class PlainDownloadStrategy implements DownloadStrategy {

        @Override
        public void startDownload() throws NetworkConnectedException {
            // fetchContentLength runs first and gives the byte total for the percentage. It also
            // adds the size of any partial local file to downloadedSize, so a resumed download
            // starts its progress from the bytes already saved.
            downloadContent(contentUrl, 1, 1, fetchContentLength(contentUrl));
        }

        @Override
        public boolean isDownloaded(File downloadFile) {
            WelmelixLog.log(" Parameter \n file = " + downloadFile);
            if (!downloadFile.exists()) {
                Log.i(TAG, "local file is not exist.");
                return false;
            } else {
                Log.i(TAG, "local file exist.");
                return true;
            }
        }
    }

    /*
    MPD Download Strategy
     */
    class MpdDownloadStrategy implements DownloadStrategy {

        /**
         * start download
         *
         * @throws NetworkConnectedException connection network error
         */
        @Override
        @RequiresApi(Build.VERSION_CODES.N)
        public void startDownload() throws NetworkConnectedException, IOException {
            // Works in this order: download the manifest, optionally swap in a modified one, parse
            // it, then for each period total the sizes, resume-scan and fetch every
            // representation. Media types are ordered video first, then audio, then the rest. Any
            // false result from downloadContent ends the whole method early.
            Log.d(TAG, "doInBackground.");
            // Counts of -1 suppress byte progress for the manifest. On return, filePath holds the
            // manifest's local path.
            downloadContent(contentUrl, -1, -1, 0);
            File mpdFile = new File(filePath);
            // When a replacement download callback reports success without writing the file, this
            // stops the run here.
            if (!mpdFile.exists()) return;
            boolean modifiedMpd = false;
            // The original manifest is renamed to ".bak" and the modified file takes its name. If
            // any of these steps fails, the method returns without downloading segments.
            if (modifiedMpdPath != null) {
                File modifiedMpdFile = new File(modifiedMpdPath);
                if (!modifiedMpdFile.exists()) return;
                if (!mpdFile.renameTo(new File(filePath + ".bak"))) return;
                if (!modifiedMpdFile.renameTo(mpdFile)) return;
                modifiedMpd = true;
            }
            DataSource.Factory dataSourceFactory = createDataSourceFactory();
            DashManifest dashManifest = null;
            if (modifiedMpd) {
                Log.d(TAG, "open modified MPD");
                // DefaultDataSource reads a scheme-less path as a local file, so the modified
                // manifest is parsed from disk. The original is fetched again from the network
                // with the cookie header.
                dashManifest = DashUtil.loadManifest(dataSourceFactory.createDataSource(), Uri.parse(filePath));
            } else {
                Log.d(TAG, "open origin MPD");
                dashManifest = DashUtil.loadManifest(dataSourceFactory.createDataSource(), Uri.parse(contentUrl));

            }
            Log.d(TAG, "total duration" + dashManifest.durationMs);
            for (int i = 0; i < dashManifest.getPeriodCount(); i++) {
                List<AdaptationSet> adaptationSets = dashManifest.getPeriod(i).adaptationSets;
                // Total number of representations in the period. It is passed as totalCount in
                // progress events, with countLength as the 1-based position.
                int length = 0;
                for (AdaptationSet adaptationSet : adaptationSets) {
                    length += adaptationSet.representations.size();
                }
                List<AdaptationSet> sortedAdaptationSets = new ArrayList<AdaptationSet>(adaptationSets);
                // Ranks each adaptation set by its first representation's container MIME type
                // (video 3, audio 2, other 1) and sorts in descending order. For example, [text,
                // audio, video] becomes [video, audio, text], and sets of equal rank keep their
                // manifest order because both sort calls are stable. Each set must have at least
                // one representation.
                Comparator<AdaptationSet> comparatorAS = new Comparator<AdaptationSet>() {
                    public int compare(AdaptationSet as1, AdaptationSet as2) {
                        Representation r1 = as1.representations.get(0);
                        Representation r2 = as2.representations.get(0);
                        int rvalue1 = 0, rvalue2 = 0;
                        if (r1.format.containerMimeType.contains("video")) {
                            rvalue1 = 3;
                        } else if (r1.format.containerMimeType.contains("audio")) {
                            rvalue1 = 2;
                        } else {
                            rvalue1 = 1;
                        }
                        if (r2.format.containerMimeType.contains("video")) {
                            rvalue2 = 3;
                        } else if (r2.format.containerMimeType.contains("audio")) {
                            rvalue2 = 2;
                        } else {
                            rvalue2 = 1;
                        }
                        if (rvalue1 > rvalue2) {
                            return -1;
                        } else if (rvalue1 == rvalue2) {
                            return 0;
                        } else {
                            return 1;
                        }
                    }
                };
                // Both branches sort the same way. List.sort exists only from API 24, so
                // Collections.sort covers older devices.
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N) {
                    sortedAdaptationSets.sort(comparatorAS);
                } else {
                    Collections.sort(sortedAdaptationSets, comparatorAS);
                }
                // These totals are per period. downloadedSize is reset so byte percentages restart
                // for each period.
                int totaldownloadedSize = 0;
                int totalSegmentCount = 0;
                long downloaded = 0;
                downloadedSize = 0;


                // The first pass only measures. It sums segment counts for segmented
                // representations and issues a GET per single-file representation to add its
                // Content-Length to totaldownloadedSize. That GET also adds any partial local
                // bytes to downloadedSize.
                for (AdaptationSet adaptationSet : sortedAdaptationSets) { //Collect the total downloadsize/
                    for (Representation representation : adaptationSet.representations) {
                        if (representation instanceof Representation.MultiSegmentRepresentation) {
                            Representation.MultiSegmentRepresentation multiSegment = (Representation.MultiSegmentRepresentation) representation;
                            totalSegmentCount += multiSegment.getSegmentCount(dashManifest.getPeriodDurationUs(i));
                        } else if (representation instanceof Representation.SingleSegmentRepresentation) {
                            Representation.SingleSegmentRepresentation singleSegment = (Representation.SingleSegmentRepresentation) representation;
                            String uri = singleSegment.baseUrls.get(0).url;
                            if (modifiedMpd) {
                                // A modified manifest points at files under downloadDir.
                                // Substituting contentBaseUrl turns such a path back into the
                                // remote URL for the request.
                                uri = uri.replace(downloadDir, contentBaseUrl);
                            }
                            Log.d(TAG, "baseUrl : " + uri);
                            totaldownloadedSize += fetchContentLength(uri);
                        }
                    }
                }
                // 1-based position of the current representation across all sorted sets. It is
                // incremented after every representation, including those of neither handled type.
                int countLength = 1;

                for (AdaptationSet adaptationSet : sortedAdaptationSets) {
                    for (Representation representation : adaptationSet.representations) {
                        if (representation instanceof Representation.MultiSegmentRepresentation) {
                            Representation.MultiSegmentRepresentation multiSegment = (Representation.MultiSegmentRepresentation) representation;
                            RangedUri initUri = multiSegment.getInitializationUri();
                            String uri;
                            if (initUri == null) {
                                // A segmented representation without an initialization segment
                                // cannot be stored. The IOException reaches doInBackground and is
                                // reported to the listener as a download error.
                                throw new IOException("Segmented-vtt subtitles or MPD parse error!.");
                            } else {
                                uri = initUri.resolveUriString(multiSegment.baseUrls.get(0).url);
                            }
                            if (modifiedMpd) {
                                uri = uri.replace(downloadDir, contentBaseUrl);
                            }
                            Log.d(TAG, "initializationUri : " + uri);
                            // Relative URIs are joined to contentBaseUrl with appendPath, which
                            // percent-encodes the whole string including its slashes. Decoding
                            // restores them: "seg/init.mp4" becomes contentBaseUrl +
                            // "/seg/init.mp4". Building a URL first makes malformed results throw
                            // MalformedURLException.
                            if (!uri.contains("http")) {
                                Uri u = Uri.parse(contentBaseUrl);
                                Uri absoluteUri = u.buildUpon().appendPath(uri).build();
                                uri = URLDecoder.decode(new URL(absoluteUri.toString()).toString(), "UTF-8");
                            }
                            // The initialization segment is requested on every run. If it is
                            // already complete, the range request in downloadContent makes that
                            // cheap.
                            boolean downloadDone = downloadContent(uri, -1, -1, 0);
                            if (!downloadDone) return;

                            // Inclusive last segment number. For example, first number 1 and 100
                            // segments give 1..100. With 0 segments, lastSegment is start - 1 and
                            // nothing is fetched.
                            long lastSegment = multiSegment.getFirstSegmentNum() + multiSegment.getSegmentCount(dashManifest.getPeriodDurationUs(i)) - 1;
                            long startNumber = multiSegment.getFirstSegmentNum();
                            // Resume scan: walk forward while segment files exist. At the first
                            // missing one, step back one, unless still at the start, so the last
                            // saved file, which may be partial, is requested again. Example with
                            // segments 1..10 where 1..5 exist: 6 is missing, so the scan resumes
                            // at 5. If all exist, it stops at 10, and that segment alone is
                            // re-requested.
                            long tempNumber = startNumber;
                            while (true) {
                                int cmp = Long.compare(tempNumber, lastSegment);
                                // Reached only when the representation has no segments, so the
                                // start number is kept.
                                if (cmp > 0) {
                                    tempNumber = startNumber;
                                    break;
                                } else {
                                    RangedUri rangeURI = multiSegment.getSegmentUrl(tempNumber);
                                    String segmentUrl = rangeURI.resolveUriString(multiSegment.baseUrls.get(0).url);
                                    if (modifiedMpd) {
                                        segmentUrl = segmentUrl.replace(downloadDir, contentBaseUrl);
                                    }
                                    if (isAlreadyDownloaded(segmentUrl)) {
                                        if (cmp == 0) {
                                            break;
                                        } else {
                                            tempNumber++;
                                        }
                                        continue;
                                    } else {
                                        if (tempNumber != startNumber) {
                                            tempNumber--;
                                        }
                                        break;
                                    }
                                }
                            }
                            //print startNumber for partial download
                            startNumber = tempNumber;
                            Log.d(TAG, "startnumber = : " + startNumber);
                            // The URL handling repeats the initialization-segment steps: map a
                            // modified manifest back to remote, then make relative URLs absolute.
                            for (long j = startNumber; j <= lastSegment; j++) {
                                RangedUri rangedUri = multiSegment.getSegmentUrl(j);
                                String segmentUrl = rangedUri.resolveUriString(multiSegment.baseUrls.get(0).url);
                                if (modifiedMpd) {
                                    segmentUrl = segmentUrl.replace(downloadDir, contentBaseUrl);
                                }
                                Log.d(TAG, "segmentUrl : " + segmentUrl);
                                if (!segmentUrl.contains("http")) {
                                    Uri u = Uri.parse(contentBaseUrl);
                                    Uri absoluteUri = u.buildUpon().appendPath(segmentUrl).build();
                                    segmentUrl = URLDecoder.decode(new URL(absoluteUri.toString()).toString(), "UTF-8");
                                }
                                boolean segmentDone = downloadContent(segmentUrl, -1, -1, 0);
                                if (!segmentDone) return;
                                // Only segments fetched in this run are counted, while the total
                                // covers all segments of every segmented representation in the
                                // period. For example, 50 of 200 gives 25%, and a resumed run
                                // starts again from 0%.
                                downloaded++;
                                int percentDownloaded = (int) (((float) downloaded / totalSegmentCount) * 100.0);
                                SegmentProgress segmentProgress = new SegmentProgress(percentDownloaded, length, countLength, contentName);
                                publishProgress(segmentProgress);
                            }

                        } else if (representation instanceof Representation.SingleSegmentRepresentation) {
                            Representation.SingleSegmentRepresentation singleSegment = (Representation.SingleSegmentRepresentation) representation;
                            // A single-file representation is fetched with its position and the
                            // period byte total, so byte-level progress is published for it.
                            String uri = singleSegment.baseUrls.get(0).url;
                            if (modifiedMpd)
                                uri = uri.replace(downloadDir, contentBaseUrl);
                            Log.d(TAG, "baseUrl : " + uri);
                            if (!uri.contains("http")) {
                                Uri u = Uri.parse(contentBaseUrl);
                                Uri absoluteUri = u.buildUpon().appendPath(uri).build();
                                uri = URLDecoder.decode(new URL(absoluteUri.toString()).toString(), "UTF-8");
                            }
                            boolean downloadDone = downloadContent(uri, length, countLength, totaldownloadedSize);
                            if (!downloadDone) return;
                        }
                        countLength++;
                    }
                }
            }

        }

        @Override
        public boolean isDownloaded(File downloadFile) throws WelmelixDownloadException {

            try {
                WelmelixLog.log(" Parameter \n file = " + downloadFile);
                if (!downloadFile.exists()) {
                    Log.i(TAG, "local file is not exist.");
                    return false;
                } else {
                    Log.i(TAG, "local file exist.");
                }
                DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                DocumentBuilder db = dbf.newDocumentBuilder();
                Document urlDoc = db.parse(downloadFile);
                NodeList contentsNodes = urlDoc.getElementsByTagName("BaseURL");
                for (int i = 0; i < contentsNodes.getLength(); i++) {
                    String url = contentsNodes.item(i).getTextContent();
                    if (!fileExists(downloadBaseDir + "/" + url)) {
                        Log.i(TAG, url + " file is not exist");
                        return false;
                    } else {
                        Log.i(TAG, url + " file is exist");
                    }
                }
                return true;
            } catch (IOException e) {
                throw new WelmelixDownloadException(e);
            } catch (SAXException e) {
                throw new WelmelixDownloadException(e);
            } catch (ParserConfigurationException e) {
                throw new WelmelixDownloadException(e);
            }
        }

    }


    //File deletion function
    private boolean deleteRecursively(File file) {

        // Returns false for a missing path, and also for a regular file, because listFiles returns
        // null for it and the file itself is left in place.
        if (!file.exists()) return false;

        File[] subFiles = file.listFiles();
        if (subFiles == null) return false;
        // Failed deletions of children are only logged. A folder that still has content then makes
        // the final delete return false.
        for (File subFile : subFiles) {

            if (subFile.isDirectory()) {
                deleteRecursively(subFile);
            } else {
                if (subFile.delete()) { //if delete func return TRUE
                    Log.d(TAG, subFile.getName() + " has been removed.");
                } else {
                    Log.d(TAG, subFile.getName() + " has not been removed.");
                }
            }
        }
        return file.delete();
    }

    private boolean fileExists(String filePath) {
        File file = new File(filePath);
        if (file.exists()) {
            return true;
        } else {
            return false;
        }
    }

    /** The local file of a URL: its path without the query, under downloadDir. */
    private String downloadPathOf(String url) {
        // Drops the query, removes every occurrence of baseUrlPrefix, and prefixes downloadDir.
        // For example, baseUrlPrefix + "/v/1.m4s?t=9" maps to downloadDir + "/v/1.m4s".
        String path = url;
        if (url.indexOf("?") != -1) {
            path = url.substring(0, url.indexOf("?"));
        }
        return downloadDir + path.replace(baseUrlPrefix, "");
    }

    /**
     * Also overwrites the shared filePath as a side effect. If the parent folder is missing, it
     * returns false without checking the file.
     */
    private boolean isAlreadyDownloaded(String url) {   // When partially downloading, it checks whether the corresponding file exists.
        filePath = downloadPathOf(url);
        File f = new File(filePath);
        if (!f.getParentFile().exists()) {
            return false;
        }
        boolean localFileExist = fileExists(filePath);
        Log.d(TAG, "[" + filePath + "]is already downloaded!");
        return localFileExist;
    }

    /**
     * Performs a full GET but reads only the Content-Length header, which HttpURLConnection
     * reports as -1 when the header is absent. Before the request, it adds the size of any
     * existing local copy to downloadedSize; File.length gives 0 for a missing file. Any failure,
     * including a bad URL, is rethrown as the network exception.
     */
    private int fetchContentLength(String url) throws NetworkConnectedException {

        try {
            filePath = downloadPathOf(url);
            File f = new File(filePath);
            if (f.getParentFile().exists()) {
                downloadedSize += (int) f.length();
            }
            HttpURLConnection urlConnection;
            URL u = new URL(url);
            urlConnection = (HttpURLConnection) u.openConnection();
            urlConnection.setRequestProperty("Cookie", this.cookie);
            urlConnection.setRequestMethod("GET");
            urlConnection.connect();
            int totalLength = urlConnection.getContentLength();

            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
                urlConnection.disconnect();
            }
            return totalLength;
        } catch (Exception e) {
            throw new NetworkConnectedException(e);
        }
    }

    /**
     * Returns true when the file is saved or already complete, and false when cancelled or when
     * the replacement callback fails. A length or countLength of -1 suppresses byte-progress
     * events for this file. Both false results and exceptions set the cancelled flag, so
     * onPostExecute will not move the folder.
     */
    private boolean downloadContent(String url, int length, int countLength, int totaldownloadedSize) throws NetworkConnectedException {
        WelmelixLog.log(" Parameter \n currentUrl = " + url + "\n totalCount = " + length + "\n currentCount = " + countLength);

        InputStream inputStream = null;
        BufferedInputStream bufferedInputStream = null;
        FileOutputStream fileOutputStream = null;
        BufferedOutputStream bufferedOutputStream = null;
        HttpURLConnection urlConnection = null;
        filePath = downloadPathOf(url);
        try {
            // Canonical paths resolve ".." and links. A URL whose relative part climbs out of
            // downloadDir, for example "/../x", is refused, and the whole task is marked
            // cancelled.
            if (!isInsideDownloadDir(filePath)) {
                throw new IOException("invalid download path : " + filePath);
            }
        } catch (IOException e) {
            this.cancelled = true;
            throw new NetworkConnectedException(e);
        }
        // A supplied callback replaces the built-in HTTP transfer entirely. It receives the
        // checked local path to write, and no progress is published here.
        if (this.downloadCallback != null) {
            boolean downloaded = this.downloadCallback.downloadFile(url, length, countLength, filePath);
            if (!downloaded) this.cancelled = true;
            return downloaded;
        }

        try {
            URL u = new URL(url);
            urlConnection = (HttpURLConnection) u.openConnection();
            File f = new File(filePath);
            if (!f.getParentFile().exists()) {
                // This exception is raised inside the try block, so the catch below rewraps it as
                // a network exception.
                if (!f.getParentFile().mkdirs()) {
                    throw new WelmelixDownloadException("can't make dirs");
                }
            }
            // The size of the existing partial file becomes the range start. For example, 40000
            // bytes on disk sends "bytes=40000-", and a missing file sends "bytes=0-".
            int downloadedSize = (int) f.length();
            urlConnection.setRequestProperty("Cookie", this.cookie);
            urlConnection.setRequestMethod("GET");
            urlConnection.setRequestProperty("Range", "bytes=" + downloadedSize + "-");
            urlConnection.connect();
            int responsecode = urlConnection.getResponseCode();
            Log.d(TAG, "responseCode : " + responsecode + " : " + u.getFile());
            // HTTP 416 means the range starts at or past the end, so the local file is treated as
            // complete. Progress reports the file's size on disk against the period total.
            if (responsecode == 416) {
                Log.d(TAG, SecureTimeUtil.getFileName(u.getFile()) + " is already downloaded");
                if (countLength != -1) {
                    DownloadProgress downloadProgress = new DownloadProgress((int) (((double) downloadedSize / totaldownloadedSize) * 100), downloadedSize, totaldownloadedSize, length, countLength, contentName);
                    publishProgress(downloadProgress);
                }
                return true;
            }

            int fileLength = urlConnection.getContentLength();
            // An empty body also counts as complete, and the existing file is left untouched.
            if (fileLength == 0) {
                Log.d(TAG, SecureTimeUtil.getFileName(u.getFile()) + " is already downloaded");
                if (countLength != -1) {
                    DownloadProgress downloadProgress = new DownloadProgress((int) (((double) fileLength / totaldownloadedSize) * 100), fileLength, totaldownloadedSize, length, countLength, contentName);
                    publishProgress(downloadProgress);
                }
                return true;
            }

            urlConnection.setReadTimeout(3000);
            urlConnection.setConnectTimeout(3000);

            inputStream = urlConnection.getInputStream();
            bufferedInputStream = new BufferedInputStream(inputStream);
            // Append mode is used only when bytes already exist and the server answered 206. A 200
            // reply carries the whole file, so it overwrites from the start.
            fileOutputStream = new FileOutputStream(f, downloadedSize != 0 && responsecode == HttpURLConnection.HTTP_PARTIAL);
            bufferedOutputStream = new BufferedOutputStream(fileOutputStream);

            byte[] buffer = new byte[100 * 1024];
            int bufferLength;
            int progress = 0;
            // The percentage compares the shared downloadedSize with the caller's total, and
            // events fire only when the whole-number percent changes. For example, with a total of
            // 1,000,000 and 400,000 already saved, reading 102,400 more gives 50%. With a total of
            // 0 the division is in double, so no exception is thrown.
            while ((bufferLength = bufferedInputStream.read(buffer)) != -1) {
                // Cancellation is checked before and after each write. Either exit leaves the
                // partial file in place for a later range request, and the finally block closes
                // the streams.
                if (this.cancelled) {
                    break;
                }
                bufferedOutputStream.write(buffer, 0, bufferLength);
                this.downloadedSize += bufferLength;
                int currentDownloadedSize = (int) (((double) this.downloadedSize / totaldownloadedSize) * 100);
                if (progress != currentDownloadedSize) {
                    progress = currentDownloadedSize;
                    if (countLength != -1) {
                        DownloadProgress downloadProgress = new DownloadProgress(currentDownloadedSize, this.downloadedSize, totaldownloadedSize, length, countLength, contentName);
                        publishProgress(downloadProgress);
                    }
                }
                if (this.cancelled) {
                    Log.d(TAG, "download task is cancelled");
                    return false;
                }
            }

            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
                urlConnection.disconnect();
            }
            if (this.cancelled) {
                return false;
            }

        } catch (Exception e) {
            // Any failure, including an HTTP error status surfacing from getInputStream, cancels
            // the task and is rethrown as the network exception.
            this.cancelled = true;
            throw new NetworkConnectedException(e);
        } finally {
            // The buffered stream is flushed so the last chunk reaches the file. An IOException
            // thrown here replaces the method's normal return value with the network exception.
            try {
                Log.d(TAG, "start to release download resource!");
                if (bufferedOutputStream != null) {
                    bufferedOutputStream.flush();
                    bufferedOutputStream.close();
                }
                if (fileOutputStream != null) {
                    fileOutputStream.close();
                }

                if (inputStream != null) {
                    inputStream.close();
                }

                if (bufferedInputStream != null) {
                    bufferedInputStream.close();
                }
                if (urlConnection != null && Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
                    urlConnection.disconnect();
                }
                Log.d(TAG, "complete to release download resource!");
            } catch (IOException e) {
                throw new NetworkConnectedException(e);
            }
        }

        return true;
    }


    private boolean isInsideDownloadDir(String path) throws IOException {
        String base = new File(downloadDir).getCanonicalPath();
        String target = new File(path).getCanonicalPath();
        // The target must lie strictly below the base folder. Adding the separator also rejects
        // sibling names such as "movie1x" when the base is "movie1".
        return target.startsWith(base + File.separator);
    }

    private String getDownloadDir(String contentName) {
        // The app's own external Downloads folder plus contentName. It returns null when external
        // storage is unavailable and ignores downloadedFolderName.
        File dir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        if (dir == null) return null;
        String s = dir.getAbsolutePath() + "/" + contentName;
        Log.d(TAG, "downloadDir : " + s);
        return s;
    }

    private String getDownloadBaseDir(String contentName) {
        File dir = context.getExternalFilesDir(null);
        if (dir == null) return null;
        String s;
        // For example, with folder "offline" and name "movie1" the path is <external
        // files>/offline/movie1. Without a folder it is <external files>/movie1.
        if (this.downloadedFolderName == null) {
            s = dir.getAbsolutePath() + "/" + contentName;
        } else {
            s = dir.getAbsolutePath() + "/" + this.downloadedFolderName + "/" + contentName;
        }
        Log.d(TAG, "DownloadBaseDir : " + s);
        return s;
    }

    private DataSource.Factory createDataSourceFactory() {
        HttpDataSource.Factory httpDataSourceFactory = createHttpDataSourceFactory();
        // The cookie header is attached only when a non-empty cookie was set. The returned factory
        // serves both file and HTTP URIs, which the manifest load relies on.
        if (this.cookie != null && !this.cookie.equals("")) {
            HashMap<String, String> cookieProperty = new HashMap<>();
            cookieProperty.put("Cookie", this.cookie);
            httpDataSourceFactory.setDefaultRequestProperties(cookieProperty);
        }
        return new DefaultDataSource.Factory(context, httpDataSourceFactory);
    }

    private HttpDataSource.Factory createHttpDataSourceFactory() {
        return new DefaultHttpDataSource.Factory().setUserAgent(Util.getUserAgent(context, "WelmeLixWidevineSDK"));
    }

    /**
     * DownloadTask's method onPreExecute
     */
    @Override
    protected void onPreExecute() {
        // Runs on the UI thread before doInBackground, so the listener must not be null.
        Log.d(TAG, "onPreExecute.");
        eventListener.onPreExecute();
        super.onPreExecute();
    }

    /**
     * DownloadTask's method doInBackground
     *
     * @param voids set a void
     * @return a result of background
     */
    @Override
    protected Void doInBackground(Void... voids) {
        try {
            // Must precede startDownload, because every local path is derived by removing this
            // prefix.
            baseUrlPrefix = SecureTimeUtil.getParentPath(contentUrl);
            downloadStrategy.startDownload();

            // The finish callback runs on the background thread and is skipped when the cancelled
            // flag was set.
            if (finishCallback != null && !this.cancelled) {
                finishCallback.onDownloadFinish();
            }
        } catch (NetworkConnectedException e) { // if network connection error occured
            // Setting the flag stops onPostExecute from moving a partial folder. Listener calls
            // are posted to the handler's thread, and if the handler is null, the error is only
            // recorded in the flag.
            this.cancelled = true;
            final NetworkConnectedException exception = e;
            if (eventHandler != null && eventListener != null) {
                eventHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        eventListener.onNetworkError(exception);
                    }
                });
            }
        } catch (IOException e) {   // if other error occured
            this.cancelled = true;
            final WelmelixDownloadException exception = new WelmelixDownloadException(e);
            if (eventHandler != null && eventListener != null) {
                eventHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        eventListener.onWelmelixDownloadError(exception);
                    }
                });
            }
        }
        return null;
    }

    /**
     * DownloadTask's method onPostExecute
     *
     * @param aVoid set a void
     */
    @Override
    protected void onPostExecute(Void aVoid) {
        Log.d(TAG, "onPostExecute.");
        // A run that failed or was terminated keeps its files in the working folder, so a later
        // run can resume.
        if (this.cancelled) return;

        String downloadTmpDir = getDownloadDir(this.contentName);
        String downloadRealDir = getDownloadBaseDir(this.contentName);
        File srcDir = new File(downloadTmpDir);
        if (!srcDir.exists()) return;

        File destDir = new File(downloadRealDir);
        // Any earlier finished copy is deleted so the new folder can take its name. If the first
        // rename fails, the destination is created and the rename is tried once more, with a
        // failure only logged.
        if (destDir.exists()) {
            Log.d(TAG, "old folder will be removed");
            deleteRecursively(destDir);
        }
        if (srcDir.renameTo(destDir)) {
            Log.d(TAG, "src folder has been moved to target folder");
        } else {
            destDir.mkdirs();
            if (!srcDir.renameTo(destDir)) {
                Log.d(TAG, "src folder has not been moved to target folder");
            }
        }
        // Reached even when the move failed. It is skipped when the working folder did not exist.
        eventListener.onPostExecute();
    }

    @Override
    protected void onProgressUpdate(Object... values) {
        // Routes each published object to the matching listener overload on the UI thread, and
        // ignores other types.
        if (values[0] instanceof DownloadProgress) {
            DownloadProgress downloadProgress = (DownloadProgress) values[0];
            eventListener.onProgressUpdate(downloadProgress.contentName, downloadProgress.downloadedSize, downloadProgress.totalSize, downloadProgress.percent, downloadProgress.totalCount, downloadProgress.currentCount);
        } else if (values[0] instanceof SegmentProgress) {
            SegmentProgress segmentProgress = (SegmentProgress) values[0];
            eventListener.onProgressUpdate(segmentProgress.contentName, segmentProgress.totalCount, segmentProgress.currentCount, segmentProgress.percent);
        }
        super.onProgressUpdate(values);
    }

    @Override
    protected void onCancelled(Void aVoid) {
        Log.d(TAG, "onCancelled.");
        // Only AsyncTask.cancel leads here. terminate() notifies the listener itself without going
        // through this method.
        eventListener.onCancelled();
        super.onCancelled(aVoid);
    }


    /*
    Interface
     */
    public void terminate() {
        Log.d(TAG, "terminate");
        // The flag stops the read loop at its next check and prevents the folder move. The
        // listener is told on the caller's thread right away, before the worker has stopped.
        this.cancelled = true;
        eventListener.onCancelled();
    }

    /**
     * to set cookie value to set cookie header for http requesting
     *
     * @param cookie set a cookie
     */
    public void setCookie(String cookie) {
        // The value itself is never logged. Both the HTTP connections and the manifest loader read
        // this field, so it must be set before execute().
        WelmelixLog.log(" Parameter \n cookie = " + (cookie == null ? null : "<hidden>"));
        this.cookie = cookie;
    }

    /**
     * get a local uri for playing
     *
     * @param contentUri  a content uri
     * @param contentName a name of content
     * @return the local uri
     */
    public Uri getLocalUri(Uri contentUri, String contentName) {
        WelmelixLog.log(" Parameter \n contentUri = " + contentUri + "\n contentName = " + contentName);
        // Uses the contentName argument rather than the task's own, and does not check that the
        // file exists.
        String downloadDir = getDownloadBaseDir(contentName);
        String fileName = SecureTimeUtil.getFileName(contentUri.toString());
        return Uri.parse(downloadDir + "/" + fileName);
    }

    /**
     * to check whether the content has been downloaded
     *
     * @return return true if the content has been downloaded, otherwise return false
     * @throws WelmelixDownloadException On download failure
     */
    public boolean isDownloadCompleted() throws NetworkConnectedException, WelmelixDownloadException, NetworkOnMainThreadException {
        try {
            String url = this.contentUrl;
            // The query is dropped before taking the file name, so the same content URL with a
            // different token maps to the same local file.
            if (url.indexOf("?") != -1) {
                url = url.substring(0, url.indexOf("?"));
            }
            URL u = new URL(url);
            String filePath = this.downloadBaseDir + "/" + SecureTimeUtil.getFileName(u.getFile());
            File file = new File(filePath);
            // Plain files need only exist, while manifests also need every BaseURL file, as
            // decided by the strategy chosen in the constructor.
            return this.downloadStrategy.isDownloaded(file);
        } catch (MalformedURLException e) {
            throw new WelmelixDownloadException(e);
        }
    }

    /**
     * to remove downloaded content
     */
    public void removeDownloadContent() {
        File downloadPath = new File(downloadBaseDir);
        // Deletes only the final folder. A partial working folder under Downloads is left in
        // place.
        deleteRecursively(downloadPath);
        Log.d(TAG, downloadPath.getAbsolutePath() + " directory has been removed.");
    }

    /**
     * to set modified MPD file path for ONLY MPD downloading.
     *
     * @param path The path of the modified mpd file.
     */
    public void setModifiedMpdPath(String path) {
        WelmelixLog.log(" Parameter \n path = " + path);
        // Read only by the manifest strategy at the start of a run, so it must be set before
        // execute().
        this.modifiedMpdPath = path;
    }

    /*
    EventListener
     */
    public interface WelmelixDownloadEventListener {
        /**
         * call when a process onPreExecute is called
         */
        void onPreExecute();

        /**
         * call when a process onPostExecute is called
         */
        void onPostExecute();

        /**
         * call when a process onProgressUpdate is called
         *
         * @param contentName    set a contentName
         * @param downloadedSize set a downloadedSize
         * @param totalSize      set a totalSize
         * @param percent        set a percent
         * @param totalCount     set a totalCount
         * @param currentCount   set a currentCount
         */
        void onProgressUpdate(String contentName, long downloadedSize, long totalSize, int percent, int totalCount, int currentCount);

        /**
         * Segment-level progress: length is the number of representations in the period,
         * countLength is the 1-based position of the current one, and percentDownloaded is the
         * share of segments fetched in this run.
         */
        void onProgressUpdate(String contentName, int length, int countLength, int percentDownloaded);

        /**
         * call when download is cancelled
         */
        void onCancelled();

        /**
         * call when network problem
         *
         * @param e set a NetworkConnectedException
         */
        void onNetworkError(NetworkConnectedException e);

        /**
         * call when welmelix drm download failed
         *
         * @param ex set a WelmelixDownloadException
         */
        void onWelmelixDownloadError(WelmelixDownloadException ex);
    }

    /*
    SegmentProgress
     */
    protected static class SegmentProgress {
        /**
         * Carries one segment-progress event from the worker to onProgressUpdate. Its fields map
         * to the listener's second overload in the order name, totalCount, currentCount, percent.
         */
        int percent;
        int totalCount = 0;
        int currentCount = 0;
        String contentName = "";

        public SegmentProgress(int percent, int totalCount, int currentCount, String contentName) {
            this.percent = percent;
            this.totalCount = totalCount;
            this.currentCount = currentCount;
            this.contentName = contentName;
        }
    }

    /*
    DownloadProgress
     */
    public static class DownloadProgress {
        /**
         * Carries one byte-progress event. Within a manifest period, downloadedSize and totalSize
         * cover all single-file representations together rather than one file.
         */
        int percent = 0;
        long downloadedSize = 0;
        long totalSize = 0;
        int totalCount = 0;
        int currentCount = 0;
        String contentName = "";

        public DownloadProgress(int percent, long downloadedSize, long totalSize, int totalCount, int currentCount, String contentName) {
            this.percent = percent;
            this.downloadedSize = downloadedSize;
            this.totalSize = totalSize;
            this.totalCount = totalCount;
            this.currentCount = currentCount;
            this.contentName = contentName;
        }
    }

}
