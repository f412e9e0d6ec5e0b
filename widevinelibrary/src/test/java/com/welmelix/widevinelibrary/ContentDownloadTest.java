/*
 * Tests the download task, the MPD track selector, MPD size info and root detection against a
 * StandInServer. The server serves the test resource folder that holds dash/manifest.mpd. run()
 * makes each download synchronous: the task's background work runs on the calling thread, then the
 * main looper is idled so the callbacks posted there are delivered. The listener records every
 * callback as a string in events. Tests assert on that list, on files under
 * getExternalFilesDir(null)/<contentName>, and on server.requests to see what was fetched and in
 * what order.
 */
package com.welmelix.widevinelibrary;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;

import com.welmelix.stubs.ShadowWelmeLixDetectRooting;
import com.welmelix.stubs.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Offline content download, MPD track selection, MPD size info and root detection. */
@RunWith(RobolectricTestRunner.class)
public class ContentDownloadTest {
    private Context context;
    private StandInServer server;
    private File contentRoot;
    /**
     * Order matters: some tests compare the whole list, such as "[pre, network error]".
     */
    private final List<String> events = new ArrayList<>();

    /**
     * The two onProgressUpdate overloads log differently, so tests can tell them apart. Whole-file
     * progress records bytes and percent, and segment progress records only the percent.
     */
    private final WelmelixDownloadTask.WelmelixDownloadEventListener listener =
            new WelmelixDownloadTask.WelmelixDownloadEventListener() {
                @Override
                public void onPreExecute() {
                    events.add("pre");
                }

                @Override
                public void onPostExecute() {
                    events.add("post");
                }

                @Override
                public void onProgressUpdate(String contentName, long downloadedSize, long totalSize, int percent,
                        int totalCount, int currentCount) {
                    events.add("progress " + downloadedSize + " " + percent);
                }

                @Override
                public void onProgressUpdate(String contentName, int length, int countLength, int percent) {
                    events.add("segment " + percent);
                }

                @Override
                public void onCancelled() {
                    events.add("cancelled");
                }

                @Override
                public void onNetworkError(NetworkConnectedException e) {
                    events.add("network error");
                }

                @Override
                public void onWelmelixDownloadError(WelmelixDownloadException ex) {
                    events.add("download error");
                }
            };

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // This must resolve to a plain file, not a jar entry, for toURI and File to work. Its
        // parent folder is what the server serves.
        contentRoot = new File(getClass().getResource("/dash/manifest.mpd").toURI()).getParentFile();
        // A new server for each test resets the switches that tests change, such as chunked,
        // contentAnswersLeft and contentDelayMillis.
        server = new StandInServer(contentRoot);
    }

    @After
    public void tearDown() {
        server.close();
    }

    private Uri content(String name) {
        // URLs take the form <server>/content/<name>, which matches request strings such as "GET
        // /content/init-stream0.m4s".
        return Uri.parse(server.url() + "/content/" + name);
    }

    private WelmelixDownloadTask task(String file, String contentName) throws Exception {
        // The null is cast so the constructor overload taking a WelmelixDownloadCallback is
        // chosen. The handler posts callbacks to the main looper.
        return new WelmelixDownloadTask(context, content(file), contentName, listener,
                new Handler(Looper.getMainLooper()), (WelmelixDownloadTask.WelmelixDownloadCallback) null);
    }

    /** Runs the task's background work on this thread, then its main-thread callbacks. */
    private void run(WelmelixDownloadTask task) {
        // An executor that runs the work inline, so all background work is done when this returns.
        task.executeOnExecutor(Runnable::run);
        // Delivers callbacks such as onPostExecute that the task posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private File baseDir(String contentName) {
        return new File(context.getExternalFilesDir(null), contentName);
    }

    private int index(String request) {
        // Returns -1 for a request never made. Comparing two indexes checks the order of requests.
        return server.requests.indexOf(request);
    }

    @Test
    public void aPlainFileDownloadsMovesToTheBaseFolderAndIsRemoved() throws Exception {
        String name = "chunk-stream0-00001.m4s";
        WelmelixDownloadTask task = task(name, "movie");
        run(task);
        File downloaded = new File(baseDir("movie"), name);
        assertArrayEquals(Files.readAllBytes(new File(contentRoot, name).toPath()), Files.readAllBytes(downloaded.toPath()));
        // events.get(1) is the first entry after "pre", so progress must be reported before
        // completion.
        assertTrue(events.toString(), events.contains("post") && events.get(1).startsWith("progress"));
        // The final progress entry must carry the full byte count of the saved file at 100
        // percent.
        assertTrue(events.toString(), events.contains("progress " + downloaded.length() + " 100"));
        assertTrue(task.isDownloadCompleted());
        // getLocalUri maps the remote URI and content name to the moved file in the base folder.
        assertEquals(downloaded.getAbsolutePath(), task.getLocalUri(content(name), "movie").getPath());
        // Deleting the content also clears the completed state.
        task.removeDownloadContent();
        assertFalse(downloaded.exists());
        assertFalse(task.isDownloadCompleted());
        // A response of unknown length, sent chunked, is still written.
        server.chunked = true;
        // A new task under a different name, so the earlier file cannot satisfy the check.
        run(task(name, "chunked"));
        assertArrayEquals(Files.readAllBytes(new File(contentRoot, name).toPath()),
                Files.readAllBytes(new File(baseDir("chunked"), name).toPath()));
    }

    @Test
    public void aPartlyDownloadedFileResumesWithARangeRequest() throws Exception {
        String name = "chunk-stream1-00001.m4s";
        byte[] whole = Files.readAllBytes(new File(contentRoot, name).toPath());
        // A partial file is looked for under the external Downloads folder, in a subfolder named
        // after the content.
        File partDir = new File(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "resumed");
        partDir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(partDir, name))) {
            out.write(whole, 0, 5000);
        }
        run(task(name, "resumed"));
        // After 5000 bytes on disk, the task must request "bytes=5000-", meaning from byte 5000 to
        // the end, and join the two parts into the whole file.
        assertEquals("bytes=5000-", server.contentRanges.get(name));
        assertArrayEquals(whole, Files.readAllBytes(new File(baseDir("resumed"), name).toPath()));
    }

    @Test
    public void aDashManifestDownloadsEverySegmentVideoFirst() throws Exception {
        run(task("manifest.mpd", "dash"));
        File base = baseDir("dash");
        // Init segments and chunks of all three streams, plus the manifest itself, land in the
        // base folder.
        for (String file : new String[] {"manifest.mpd", "init-stream0.m4s", "chunk-stream0-00002.m4s",
                "init-stream1.m4s", "chunk-stream1-00001.m4s", "init-stream2.m4s", "chunk-stream2-00002.m4s"}) {
            assertTrue(file, new File(base, file).isFile());
        }
        // Stream 1's last chunk must be requested before stream 2's init segment, which checks the
        // stream order.
        assertTrue(index("GET /content/chunk-stream1-00002.m4s") < index("GET /content/init-stream2.m4s"));
        assertTrue(events.toString(), events.contains("segment 100") && events.contains("post"));
        // Segment numbers run from the template's startNumber.
        run(task("start2.mpd", "numbered"));
        assertTrue(new File(baseDir("numbered"), "chunk-stream2-00003.m4s").isFile());
        // A representation's BaseURL names its one file, or the folder of its segments.
        events.clear();
        // Each representation in single.mpd names one whole file, so progress counts bytes across
        // both files.
        WelmelixDownloadTask single = task("single.mpd", "single");
        run(single);
        long total = 0;
        for (String file : new String[] {"video-1.mp4", "audio-1.mp4"}) {
            byte[] expected = Files.readAllBytes(new File(contentRoot, file).toPath());
            assertArrayEquals(file, expected, Files.readAllBytes(new File(baseDir("single"), file).toPath()));
            total += expected.length;
        }
        // The final progress must report the sum of both file sizes at 100 percent.
        assertTrue(events.toString(), events.contains("progress " + total + " 100") && events.contains("post"));
        assertTrue(single.isDownloadCompleted());
        run(task("media.mpd", "media"));
        // In media.mpd the BaseURL is a folder, and segments keep that subfolder under the base
        // folder.
        assertTrue(new File(baseDir("media"), "media/chunk-m-1.m4s").isFile());
    }

    @Test
    public void trackSelectionKeepsOnlyTheChosenRepresentationsInTheDownload() throws Exception {
        MpdTrackSelector selector = new MpdTrackSelector(context);
        assertTrue(selector.parseMpd(content("manifest.mpd")));
        assertEquals(1, selector.getNumberOfPeriod());
        assertEquals(1, selector.getNumberOfVideoAdaptiveSet(0));
        assertEquals(2, selector.getNumberOfVideoRepresentation(0, 0));
        // Lists come back as strings in representation order: rep 0 is 180 high at 60000, and rep
        // 1 is 90 high at 30000.
        assertEquals(Arrays.asList("avc1.f4000b", "avc1.f4000a"), selector.getVideoCodecList(0, 0));
        assertEquals(Arrays.asList("video/mp4", "video/mp4"), selector.getVideoMimeTypeList(0, 0));
        assertEquals(Arrays.asList("60000", "30000"), selector.getVideoBandwidthList(0, 0));
        assertEquals(Arrays.asList("180", "90"), selector.getVideoHeightList(0, 0));
        assertEquals(Arrays.asList("22050"), selector.getAudioSamplingrateList(0, 0));
        assertEquals(Arrays.asList("mp4a.40.2"), selector.getAudioCodecList(0, 0));

        // Everything is selected first, then video rep 0 (height 180) and the only audio rep are
        // deselected.
        selector.selectAll(true);
        selector.selectVideoRepresentation(0, 0, 0, false);
        selector.selectAudioRepresentation(0, 0, 0, false);
        String modified = selector.writeModifiedMpd();
        assertNotNull(modified);
        String written = new String(Files.readAllBytes(new File(modified).toPath()), "UTF-8");
        // The written manifest keeps only the 90-high video. It drops the audio mime type and
        // contains no DownloadFlag text.
        assertTrue(written.contains("height=\"90\"") && !written.contains("height=\"180\"")
                && !written.contains("audio/mp4") && !written.contains("DownloadFlag"));

        WelmelixDownloadTask task = task("manifest.mpd", "selected");
        // The task downloads from the written manifest, so only the selected representation is
        // fetched.
        task.setModifiedMpdPath(modified);
        run(task);
        assertTrue(new File(baseDir("selected"), "chunk-stream1-00002.m4s").isFile());
        // Neither init-stream0 (the deselected video) nor init-stream2 (the audio) is ever
        // requested.
        assertEquals(-1, index("GET /content/init-stream0.m4s"));
        assertEquals(-1, index("GET /content/init-stream2.m4s"));

        // Best-quality selection must also produce a writable manifest.
        selector.selectBestQuality();
        assertNotNull(selector.writeModifiedMpd());

        // One file per representation: only the chosen one is fetched.
        selector = new MpdTrackSelector(context);
        assertTrue(selector.parseMpd(content("single.mpd")));
        selector.selectAll(true);
        // With the audio deselected, only video-1.mp4 is fetched, and audio-1.mp4 is never
        // requested.
        selector.selectAudioRepresentation(0, 0, 0, false);
        task = task("single.mpd", "video");
        task.setModifiedMpdPath(selector.writeModifiedMpd());
        run(task);
        assertTrue(new File(baseDir("video"), "video-1.mp4").isFile());
        assertEquals(-1, index("GET /content/audio-1.mp4"));

        // Best quality is the highest bandwidth, also against a later set of one; a set without
        // usable representations selects nothing and stays in the manifest.
        selector = new MpdTrackSelector(context);
        assertTrue(selector.parseMpd(content("sets.mpd")));
        // The first audio set has no usable representations, so it reports 0.
        assertEquals(0, selector.getNumberOfAudioRepresentation(0, 0));
        selector.selectBestQuality();
        written = new String(Files.readAllBytes(new File(selector.writeModifiedMpd()).toPath()), "UTF-8");
        // Only the highest-bandwidth "high" survives among the video representations. "nocodec"
        // stays in the manifest because its set selects nothing.
        assertTrue(written, written.contains("\"high\"") && !written.contains("\"mid\"")
                && !written.contains("\"low\"") && written.contains("\"nocodec\""));
    }

    @Test
    public void networkFailuresEscapingPathsAndTerminationAreReported() throws Exception {
        // Caps the server at two more content answers, so a later segment fails. That gives a
        // network error and never reaches "post".
        server.contentAnswersLeft = 2;
        run(task("manifest.mpd", "broken"));
        assertTrue(events.toString(), events.contains("network error"));
        assertFalse(events.contains("post"));

        events.clear();
        // Lifts the cap for the rest of the test.
        server.contentAnswersLeft = Integer.MAX_VALUE;
        run(task("missing.m4s", "missing"));
        // A missing file yields exactly "pre" and then a network error, with no progress in
        // between.
        assertEquals("[pre, network error]", events.toString());

        events.clear();
        run(task("escape.mpd", "escape"));
        assertTrue(events.toString(), events.contains("network error"));
        // A segment path in escape.mpd that leads out of the content folder is refused before any
        // request for it is sent.
        assertFalse(server.requests.toString().contains("escape-init"));

        // A manifest that fails to parse leaves the earlier complete download in place.
        run(task("chunk-stream0-00001.m4s", "kept"));
        events.clear();
        run(task("broken.mpd", "kept"));
        assertEquals("[pre, download error]", events.toString());
        assertTrue(new File(baseDir("kept"), "chunk-stream0-00001.m4s").isFile());

        events.clear();
        List<String> finished = new ArrayList<>();
        Handler handler = new Handler(Looper.getMainLooper());
        WelmelixDownloadTask task = new WelmelixDownloadTask(context, content("chunk-stream0-00002.m4s"), "stopped",
                listener, handler, (WelmelixDownloadTask.WelmelixDownloadCallback) null, () -> finished.add("stopped"));
        // Terminating before run makes the task report cancellation instead of completion.
        task.terminate();
        run(task);
        assertTrue(events.toString(), events.contains("cancelled"));
        assertFalse(events.contains("post"));
        // A download callback that fails leaves the download unfinished.
        run(new WelmelixDownloadTask(context, content("chunk-stream0-00002.m4s"), "refused", listener, handler,
                (url, totalCount, index, path) -> false, () -> finished.add("refused")));
        // Neither completion runnable ran, neither for the terminated task nor for the refused
        // one.
        assertEquals("[]", finished.toString());
        assertFalse(events.contains("post"));
    }

    @Test
    public void mpdSizeInfoIsReadFromTheInfoComment() throws Exception {
        WelmeLixMpegDashInfo info = new WelmeLixMpegDashInfo(context, content("info.mpd"));
        info.extractWelmeLixMPDSizeInfo();
        // Each size list is "key : size" lines ending in a newline, in the order the info comment
        // gives them.
        assertEquals("30000 : 12455\n60000 : 21388\n120000 : 90000\n", info.getVideoBitrateSize());
        assertTrue(info.getVideoResolutionSize().contains("160x90 : 12455\n"));
        assertTrue(info.getAudioLanguageSize().contains("en : 6900\n"));
        assertEquals("ko : 1200\n", info.getSubtitleLanguageSize());
        String meta = info.getMPDWelmeLixMeta();
        assertTrue(meta, meta.contains("version : 1.2") && meta.contains("duration : 2.0") && meta.contains("output_format : dash"));

        // manifest.mpd has no info comment, so extraction fails with WelmelixDrmException.
        assertThrows(WelmelixDrmException.class,
                () -> new WelmeLixMpegDashInfo(context, content("manifest.mpd")).extractWelmeLixMPDSizeInfo());
        // A manifest still on its way after the wait is not read, nor the copy an earlier call left.
        new WelmeLixMpegDashInfo(context, content("info.mpd")).extractWelmeLixMPDSizeInfo();
        // With a 3500 ms delay on each content answer, the manifest is not available within the
        // reader's wait. The copy from the preceding successful call must not be used instead.
        server.contentDelayMillis = 3500;
        assertThrows(WelmelixDrmException.class,
                () -> new WelmeLixMpegDashInfo(context, content("info.mpd")).extractWelmeLixMPDSizeInfo());
    }

    @Test
    public void rootDetectionFindsAnSuBinary() throws Exception {
        // No su exists under the default root, so both forms report false.
        assertFalse(WelmeLixDetectRooting.detectRootingDevice());
        assertFalse(WelmeLixDetectRooting.detectRootingDevice(2));
        File root = Files.createTempDirectory("device").toFile();
        new File(root, "system/xbin").mkdirs();
        new File(root, "system/xbin/su").createNewFile();
        // The shadow looks for files under this temporary root, where an empty system/xbin/su now
        // exists, so both calls turn true.
        ShadowWelmeLixDetectRooting.setRoot(root);
        assertTrue(WelmeLixDetectRooting.detectRootingDevice());
        assertTrue(WelmeLixDetectRooting.detectRootingDevice(2));
    }
}
