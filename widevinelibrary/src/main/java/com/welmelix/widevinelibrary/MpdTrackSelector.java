/*
 * Downloads a DASH manifest to app storage, parses its periods into video and audio adaptation
 * sets with their representations, lets the caller mark representations to keep, and writes a
 * trimmed manifest back to the same file. parseMpd runs the download on a worker thread, then
 * walks the DOM and fills the period list. For each Representation it keeps, it adds a
 * DownloadFlag child whose flagId also sits at the same index in that set's parallel lists. The
 * getters and select methods read and change those lists by period, set and representation index.
 * writeModifiedMpd then looks up the flagIds in the same retained DOM to remove unselected nodes.
 * The expected call order is setCookie, parseMpd, then selection, then writeModifiedMpd.
 */
package com.welmelix.widevinelibrary;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class MpdTrackSelector {
    private static final String TAG = "welmelix_mpd_parser";

    /**
     * Appended to by each parseMpd call and never cleared, so a second parse adds its periods
     * after those of the first.
     */
    private ArrayList<Period> periods = new ArrayList<Period>();
    /**
     * The DOM from the last successful parse, kept so writeModifiedMpd can remove nodes from it
     * and serialize it again.
     */
    private Document document = null;
    /**
     * Both the download target and the output of writeModifiedMpd; it stays null when the external
     * files directory is unavailable, and later File constructions on it then throw.
     */
    private String mpdPath;
    /**
     * Sent as the Cookie request header on the manifest download; set it before parseMpd.
     */
    private String cookie;

    /**
     * One Period element; both list slots are filled by parseMpd right after construction, so
     * neither is null for a parsed period.
     */
    private class Period {
        String id;
        AdaptationSetList[] adaptationSets = new AdaptationSetList[2];    // 0 : video, 1 : audio
    }

    /**
     * A named non-generic subclass, so that an array of these lists can be created, which Java
     * does not allow for a parameterized ArrayList.
     */
    private class AdaptationSetList extends ArrayList<AdaptationSet> {}
    /**
     * Per-representation data is kept in parallel lists: index ri in each list refers to the same
     * Representation, and count equals the size of every list.
     */
    private class AdaptationSet {
        String adaptationId;
        String contentType;
        int count;
        ArrayList<String> representIds;
        ArrayList<String> codecs;
        ArrayList<String> mimeTypes;
        ArrayList<String> bandwidths;
        ArrayList<String> heights;      // only for video
        ArrayList<String> samplingRates;    // only for audio
        ArrayList<String> flagIds;
        ArrayList<Boolean> selected;    // download or not
    }

    /**
     * Only computes the path; nothing is downloaded until parseMpd.
     */
    public MpdTrackSelector(Context ctx) {
        File filesDir = ctx.getExternalFilesDir(null);
        if( filesDir != null ) {
            mpdPath = filesDir.getAbsolutePath() + "/stream.mpd";
        }
    }

    /**
     * Streams the response into mpdPath and overwrites any earlier file. Exceptions are caught and
     * printed here, and a partly written file is deleted, so the caller learns about a failure
     * because the file is missing afterwards.
     */
    private boolean downloadManifest(Uri uri){
        try{
            URL url = new URL(uri.toString());
            URLConnection urlConnection = url.openConnection();
            // A URL whose connection is not HTTP makes this cast throw, which the catch below
            // turns into false and a deleted file.
            HttpURLConnection con = (HttpURLConnection)urlConnection;
            con.setRequestProperty("Cookie", cookie);
            con.connect();

            InputStream inputStream = new BufferedInputStream(con.getInputStream());
            File mpdFile = new File(mpdPath);
            OutputStream outputStream = new FileOutputStream(mpdFile);

            byte data[] = new byte[1024];
            int count;

            // read returns -1 at end of stream; only count bytes are written because the last read
            // may fill only part of the buffer.
            while((count = inputStream.read(data)) != -1){
                outputStream.write(data, 0, count);
            }

            outputStream.flush();
            inputStream.close();
            outputStream.close();
            con.disconnect();
        } catch(Exception e){
            e.printStackTrace();
            new File(mpdPath).delete();
            return false;
        }
        return true;
    }

    public void setCookie(String cookie) {
        this.cookie = cookie;
    }

    /**
     * Returns true once the file downloaded and parsed, even if no video or audio set was found;
     * returns false on timeout, interruption, missing file or any parse exception.
     */
    public boolean parseMpd(final Uri uri) {
        // Removes a file left by an earlier run, so that a failed download cannot be mistaken for
        // success by the existence check further down.
        File removeAlreadyExists = new File(mpdPath);
        removeAlreadyExists.delete();

        // The boolean from downloadManifest is dropped; success is judged only by whether the file
        // exists after the join.
        Thread downloadMpdThread = new Thread() {
            @Override
            public void run() {
                downloadManifest(uri);
            }
        };
        // If the join below times out, this thread keeps running and may still write the file
        // after parseMpd has returned false.
        downloadMpdThread.start();
        // Counters local to one call: flag ids run 0, 1, 2 … across all periods of this document,
        // so each is unique in it, and the generated period and set ids are numbered separately.
        int flagNameGenerator = 0;
        int dummy_pid = 0;
        int dummy_aid = 0;

        try {
            // Waits at most 3000 ms. A download still running after that fails the parse.
            downloadMpdThread.join(3000);
            if (downloadMpdThread.isAlive()) {
                return false;
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
            return false;
        }

        try {
            File mpdFile = new File(mpdPath);
            if(!mpdFile.exists()){
                return false;
            }
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            // do not resolve external entities of the downloaded manifest
            try {
                dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
                dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            } catch (ParserConfigurationException ignored) {
                // parser without support for these features
            }
            DocumentBuilder db = dbf.newDocumentBuilder();

            document = db.parse(mpdFile);

            // Returns every Period element in document order, at any depth below the root.
            NodeList periodEntries = document.getElementsByTagName("Period");

            // parse manifest
            int noPeriod = periodEntries.getLength();
            for (int pi = 0; pi < noPeriod; pi++) {
                Node period = periodEntries.item(pi);
                String periodId;

                // A period without id gets a generated one, for example the first two such periods
                // become custom_pid_0 and custom_pid_1.
                Node pid = period.getAttributes().getNamedItem("id");
                if(pid == null) {
                    periodId = "custom_pid_";
                    periodId += Integer.toString(dummy_pid++);
                } else {
                    periodId = pid.getNodeValue();
                }

                Period periodInstance = new Period();
                periodInstance.id = periodId;
                periodInstance.adaptationSets[0] = new AdaptationSetList();
                periodInstance.adaptationSets[1] = new AdaptationSetList();

                // The period is added before its children are read, so a period with no usable
                // sets still counts in getNumberOfPeriod.
                periods.add(periodInstance);

                NodeList childNodes = period.getChildNodes();
                int noChild = childNodes.getLength();

                // Only direct children are examined; text and comment nodes have names like #text
                // and fail the name check.
                for (int ci = 0; ci < noChild; ci++) {
                    Node childNode = childNodes.item(ci);

                    if (childNode.getNodeName().equalsIgnoreCase("AdaptationSet")) {
                        NamedNodeMap attrMap = childNode.getAttributes();

                        Node adaptId = attrMap.getNamedItem("id");
                        Node cType = attrMap.getNamedItem("contentType");
                        Node mType = attrMap.getNamedItem("mimeType");
                        Node height = attrMap.getNamedItem("height");

                        boolean isVideo = false;
                        boolean isAudio = false;
                        String adaptationId = "";
                        String contentType = "";
                        String mimeType = "";
                        String maxHeight = "";

                        // attirubte check
                        if(adaptId != null)
                            adaptationId = adaptId.getNodeValue();

                        String representType = "unknown";
                        // contentType is read after mimeType, so when both exist contentType
                        // decides the type: mimeType video/mp4 with contentType audio gives an
                        // audio set.
                        if(mType != null){
                            mimeType = mType.getNodeValue();
                            representType = mimeType.toLowerCase();
                        }
                        if(cType != null){
                            contentType = cType.getNodeValue();
                            representType = contentType.toLowerCase();
                        }

                        // Kept as the fallback height for representations of this set that have
                        // none of their own.
                        if(height != null)
                            maxHeight = height.getNodeValue();

                        // video/audio check
                        if(representType.startsWith("video")) {
                            isVideo = true;
                        } else if(representType.startsWith("audio")) {
                            isAudio = true;
                        } else {
                            continue;
                        }

                        // A missing or empty id gets a generated one such as custom_aid_0, used in
                        // the flag's adaptId attribute.
                        if(adaptationId.equals("")) {
                            adaptationId = "custom_aid_";
                            adaptationId += Integer.toString(dummy_aid++);
                        }

                        AdaptationSet adaptationSetInstance = new AdaptationSet();
                        adaptationSetInstance.flagIds = new ArrayList<String>();
                        adaptationSetInstance.adaptationId = adaptationId;
                        adaptationSetInstance.contentType = contentType;
                        adaptationSetInstance.count = 0;
                        adaptationSetInstance.representIds = new ArrayList<String>();
                        adaptationSetInstance.codecs = new ArrayList<String>();
                        adaptationSetInstance.mimeTypes = new ArrayList<String>();
                        adaptationSetInstance.bandwidths = new ArrayList<String>();
                        adaptationSetInstance.heights = new ArrayList<String>();
                        adaptationSetInstance.samplingRates = new ArrayList<String>();
                        adaptationSetInstance.selected = new ArrayList<Boolean>();

                        // The set is stored before its representations are read, so a set where
                        // every representation fails the checks stays with count 0.
                        if(isVideo) {
                            periodInstance.adaptationSets[0].add(adaptationSetInstance);
                        } else if(isAudio) {
                            periodInstance.adaptationSets[1].add(adaptationSetInstance);
                        } else {
                            throw new Exception("Unreachable code. Neither video nor audio.");
                        }

                        NodeList representChildEntries = childNode.getChildNodes();
                        int noRepresntChild = representChildEntries.getLength();
                        // Only direct Representation children are read; nested elements and text
                        // nodes are skipped by the name check.
                        for (int rci = 0; rci < noRepresntChild; ++rci) {
                            Node representChildNode = representChildEntries.item(rci);

                            if (representChildNode.getNodeName().equalsIgnoreCase("Representation")) {
                                NamedNodeMap representAttrMap = representChildNode.getAttributes();
                                Node representId = representAttrMap.getNamedItem("id");
                                Node representCodecs = representAttrMap.getNamedItem("codecs");
                                Node representMimeType = representAttrMap.getNamedItem("mimeType");
                                Node representBandwidth = representAttrMap.getNamedItem("bandwidth");
                                Node representHeight = representAttrMap.getNamedItem("height");
                                Node representSamplingRate = representAttrMap.getNamedItem("audioSamplingRate");
                                String rpHeight = "-1";
                                String rpSamplingRate = "-1";

                                // attribute check
                                if(representId == null){
                                    Log.d(TAG, "no 'id' in 'Representation'");
                                    continue;
                                }
                                if(representCodecs == null){
                                    Log.d(TAG, "no 'codecs' in 'Representation'");
                                    continue;
                                }
                                if(representBandwidth == null){
                                    Log.d(TAG, "no 'bandwidth' in 'Representation'");
                                    continue;
                                }

                                // get attribute
                                String rpid = representId.getNodeValue();
                                String rpcodec = representCodecs.getNodeValue();
                                String rpbandwidth = representBandwidth.getNodeValue();

                                String rpmime;
                                // The representation's own mimeType wins; otherwise the set's
                                // mimeType is inherited, and with neither the representation is
                                // skipped.
                                if(representMimeType == null) {
                                    if(mimeType.equals("")){
                                        Log.d(TAG, "no 'mimeType' in 'Representation'");
                                        continue;
                                    }
                                    else {
                                        rpmime = mimeType;
                                    }
                                } else {
                                    rpmime = representMimeType.getNodeValue();
                                }
                                // maxHeight is never null here, so a video representation without
                                // height takes the set's height, or an empty string when the set
                                // has none either; audio representations keep -1.
                                if(isVideo){
                                    if(representHeight == null) {
                                        if(maxHeight != null)
                                            rpHeight = maxHeight;
                                    } else {
                                        rpHeight = representHeight.getNodeValue();
                                    }
                                }
                                // Audio representations without audioSamplingRate, and every video
                                // representation, keep -1.
                                if(isAudio){
                                    if(representSamplingRate != null) {
                                        rpSamplingRate = representSamplingRate.getNodeValue();
                                    }
                                }

                                // set custom attributes
                                String flagId = Integer.toString(flagNameGenerator++);
                                // The flag is appended into the parsed DOM itself; its flagId is
                                // the only link writeModifiedMpd uses to find this Representation
                                // again.
                                Element downloadFlag = document.createElement("DownloadFlag");
                                downloadFlag.setAttribute("flagId", flagId);
                                downloadFlag.setAttribute("periodId", periodId);
                                downloadFlag.setAttribute("adaptId", adaptationId);
                                downloadFlag.setAttribute("adaptContentType", contentType);
                                downloadFlag.setAttribute("representId", rpid);
                                downloadFlag.setAttribute("representCodec", rpcodec);
                                downloadFlag.setAttribute("representMimeType", rpmime);
                                downloadFlag.setAttribute("representBandwidth", rpbandwidth);
                                downloadFlag.setAttribute("representHeight", rpHeight);
                                downloadFlag.setAttribute("representSamplingrate", rpSamplingRate);

                                representChildNode.appendChild(downloadFlag);

                                // All lists grow together here so the shared index ri stays
                                // aligned; selected starts false, so nothing is kept until a
                                // select method runs.
                                adaptationSetInstance.count++;
                                adaptationSetInstance.flagIds.add(flagId);
                                adaptationSetInstance.representIds.add(rpid);
                                adaptationSetInstance.codecs.add(rpcodec);
                                adaptationSetInstance.mimeTypes.add(rpmime);
                                adaptationSetInstance.bandwidths.add(rpbandwidth);
                                adaptationSetInstance.heights.add(rpHeight);
                                adaptationSetInstance.samplingRates.add(rpSamplingRate);
                                adaptationSetInstance.selected.add(false);
                            }
                        }
                    }
                }
            }

            return true;
        }
        catch (Exception e) {
            // Periods already added before the exception stay in the list even though false is
            // returned.
            e.printStackTrace();
            return false;
        }
    }


    /**
     * Logs each period with its video and audio representations and whether each is marked for
     * download.
     */
    public void logInfo() {
        int noPeriods = getNumberOfPeriod();

        Log.d(TAG, "++++++++++++++++++++++++++++++");

        for (int pi = 0; pi < noPeriods; pi++) {
            // Any exception while logging a period stops the loop, so later periods are not
            // logged.
            try {
                Log.d(TAG, "Period: " + periods.get(pi).id);

                /***** Video Process *****/
                int noVideoAdaptiveSet = getNumberOfVideoAdaptiveSet(pi);
                // getNumberOfVideoAdaptiveSet returns -1 for a bad index, which makes this loop
                // run zero times.
                for (int vi = 0; vi < noVideoAdaptiveSet; vi++) {
                    Log.d(TAG, "  Video: " + periods.get(pi).adaptationSets[0].get(vi).adaptationId + " (" + periods.get(pi).adaptationSets[0].get(vi).contentType + ")");
                    int noVideoRepresent = getNumberOfVideoRepresentation(pi, vi);
                    String[] mime = getVideoMimeTypes(pi, vi);
                    String[] codec = getVideoCodecs(pi, vi);
                    String[] bandwidth = getVideoBandwidths(pi, vi);
                    String[] height = getVideoHeights(pi, vi);
                    for (int ri = 0; ri < noVideoRepresent; ri++) {
                        String selectMessage = "";
                        if (periods.get(pi).adaptationSets[0].get(vi).selected.get(ri)) {
                            selectMessage = " --> download";
                        } else {
                            selectMessage = " --> skip";
                        }
                        Log.d(TAG, "    " + periods.get(pi).adaptationSets[0].get(vi).representIds.get(ri)
                            + ", " + mime[ri]
                            + ", " + codec[ri]
                            + ", " + bandwidth[ri] + " bps"
                            + ", " + height[ri] + " px "
                            + selectMessage);
                    }

                }

                /***** Audio Process *****/
                int noAudioAdaptiveSet = getNumberOfAudioAdaptiveSet(pi);
                for (int ai = 0; ai < noAudioAdaptiveSet; ai++) {
                    Log.d(TAG, "  Audio: " + periods.get(pi).adaptationSets[1].get(ai).adaptationId + " (" + periods.get(pi).adaptationSets[1].get(ai).contentType + ")");
                    int noAudioRepresent = getNumberOfAudioRepresentation(pi, ai);
                    String[] mime = getAudioMimeTypes(pi, ai);
                    String[] codec = getAudioCodecs(pi, ai);
                    String[] bandwidth = getAudioBandwidths(pi, ai);
                    String[] samplingrate = getAudioSamplingrates(pi, ai);
                    for (int ri = 0; ri < noAudioRepresent; ri++) {
                        String selectMessage = "";
                        if (periods.get(pi).adaptationSets[1].get(ai).selected.get(ri)) {
                            selectMessage = " --> download";
                        } else {
                            selectMessage = " --> skip";
                        }
                        Log.d(TAG, "    " + periods.get(pi).adaptationSets[1].get(ai).representIds.get(ri)
                            + ", " + mime[ri]
                            + ", " + codec[ri]
                            + ", " + bandwidth[ri] + " bps"
                            + ", " + samplingrate[ri] + " MHz "
                            + selectMessage);
                    }

                }
            } catch (Exception e) {
                e.printStackTrace();
                break;
            }
        }
        Log.d(TAG, "------------------------------");
    }

    /* Basic Interface */
    public int getNumberOfPeriod() {
        // Counts every period parsed so far, including those from earlier parseMpd calls.
        return periods.size();
    }

    /**
     * The getters below catch index errors and return -1 for counts or null for lists and arrays
     * instead of throwing.
     */
    public int getNumberOfVideoAdaptiveSet(int pi) {
        try {
            return periods.get(pi).adaptationSets[0].size();
        } catch(Exception e) {
            e.printStackTrace();
            return -1;
        }
    }

    public int getNumberOfVideoRepresentation(int pi, int vi) {
        try {
            // count matches the size of each parallel list of this set.
            return periods.get(pi).adaptationSets[0].get(vi).count;
        } catch(Exception e) {
            e.printStackTrace();
            return -1;
        }
    }

    public ArrayList<String> getVideoCodecList(int pi, int vi) {
        try {
            // Returns the set's own list, not a copy, so changes made by the caller change the
            // parsed data.
            return periods.get(pi).adaptationSets[0].get(vi).codecs;
        } catch(Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public String[] getVideoCodecs(int pi, int vi) {
        try {
            // The array is sized from the count, so toArray fills it in place; with a bad index
            // the count is -1, new String[-1] throws, and the catch returns null.
            String[] dstArr = new String[getNumberOfVideoRepresentation(pi, vi)];
            return getVideoCodecList(pi, vi).toArray(dstArr);
        } catch(Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public ArrayList<String> getVideoMimeTypeList(int pi, int vi) {
        try {
            return periods.get(pi).adaptationSets[0].get(vi).mimeTypes;
        } catch(Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public String[] getVideoMimeTypes(int pi, int vi) {
        try {
            String[] dstArr = new String[getNumberOfVideoRepresentation(pi, vi)];
            return getVideoMimeTypeList(pi, vi).toArray(dstArr);
        } catch(Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public ArrayList<String> getVideoBandwidthList(int pi, int vi) {
        try {
            return periods.get(pi).adaptationSets[0].get(vi).bandwidths;
        } catch(Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public String[] getVideoBandwidths(int pi, int vi) {
        try {
            String[] dstArr = new String[getNumberOfVideoRepresentation(pi, vi)];
            return getVideoBandwidthList(pi, vi).toArray(dstArr);
        } catch(Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public ArrayList<String> getVideoHeightList(int pi, int vi) {
        try {
            return periods.get(pi).adaptationSets[0].get(vi).heights;
        } catch(Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Entries are strings: a height from the representation or set, or an empty string when
     * neither gave one.
     */
    public String[] getVideoHeights(int pi, int vi) {
        try {
            String[] dstArr = new String[getNumberOfVideoRepresentation(pi, vi)];
            return getVideoHeightList(pi, vi).toArray(dstArr);
        } catch(Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public int getNumberOfAudioAdaptiveSet(int pi) {
        try {
            return periods.get(pi).adaptationSets[1].size();
        } catch(Exception e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * Same lookup as the video count but in slot 1, the audio list.
     */
    public int getNumberOfAudioRepresentation(int pi, int ai) {
        try {
            return periods.get(pi).adaptationSets[1].get(ai).count;
        } catch(Exception e) {
            e.printStackTrace();
            return -1;
        }
    }

    public ArrayList<String> getAudioCodecList(int pi, int ai) {
        try {
            return periods.get(pi).adaptationSets[1].get(ai).codecs;
        } catch(Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public String[] getAudioCodecs(int pi, int ai) {
        try {
            String[] dstArr = new String[getNumberOfAudioRepresentation(pi, ai)];
            return getAudioCodecList(pi, ai).toArray(dstArr);
        } catch(Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public ArrayList<String> getAudioMimeTypeList(int pi, int ai) {
        try {
            return periods.get(pi).adaptationSets[1].get(ai).mimeTypes;
        } catch(Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public String[] getAudioMimeTypes(int pi, int ai) {
        try {
            String[] dstArr = new String[getNumberOfAudioRepresentation(pi, ai)];
            return getAudioMimeTypeList(pi, ai).toArray(dstArr);
        } catch(Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public ArrayList<String> getAudioBandwidthList(int pi, int ai) {
        try {
            return periods.get(pi).adaptationSets[1].get(ai).bandwidths;
        } catch(Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public String[] getAudioBandwidths(int pi, int ai) {
        try {
            String[] dstArr = new String[getNumberOfAudioRepresentation(pi, ai)];
            return getAudioBandwidthList(pi, ai).toArray(dstArr);
        } catch(Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public ArrayList<String> getAudioSamplingrateList(int pi, int ai) {
        try {
            return periods.get(pi).adaptationSets[1].get(ai).samplingRates;
        } catch(Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Entries are strings; -1 marks a representation without audioSamplingRate.
     */
    public String[] getAudioSamplingrates(int pi, int ai) {
        try {
            String[] dstArr = new String[getNumberOfAudioRepresentation(pi, ai)];
            return getAudioSamplingrateList(pi, ai).toArray(dstArr);
        } catch(Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Sets every representation of every period and both types to the given value; used to reset
     * before selectBestQuality.
     */
    public void selectAll(boolean select) {
        try {
            for(Period period : periods) {
                for(int type = 0; type < 2; type++) { // 0 : video, 1 : audio
                    int noAdaptationSets = period.adaptationSets[type].size();
                    for (int ai = 0; ai < noAdaptationSets; ai++) {
                        int noRepresentations = period.adaptationSets[type].get(ai).selected.size();
                        for (int ri = 0; ri < noRepresentations; ri++) {
                            period.adaptationSets[type].get(ai).selected.set(ri, select);
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void selectVideoRepresentation(int pi, int vi, int ri, boolean select) {
        try {
            // The set is looked up in the video list; a bad index only prints a stack trace and
            // leaves everything unchanged.
            periods.get(pi).adaptationSets[0].get(vi).selected.set(ri, select);
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    public void selectAudioRepresentation(int pi, int ai, int ri, boolean select){
        try{
            // Same as the video form but on the audio list; bad indexes are swallowed.
            periods.get(pi).adaptationSets[1].get(ai).selected.set(ri, select);
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /* Pre defined */
    public void selectBestQuality() {
        // Clears every mark first, so afterwards exactly one representation per non-empty type of
        // each period is selected, or none when the default set 0 has no representations.
        selectAll(false);

        for (Period period : periods) {
            for (int type = 0; type < 2; type++) {
                if (period.adaptationSets[type].isEmpty()) {
                    continue;
                }

                // Defaults point at representation 0 of set 0 with bandwidth 0; they stay when no
                // bandwidth is above 0.
                int maxAd = 0;
                int maxRepre = 0;
                int maxBandwidth = 0;
                int noAdaptationSets = period.adaptationSets[type].size();
                // Compares across all sets of one type in a period: with set 0 at 500000 and
                // 1200000 bps and set 1 holding one representation at 800000, set 0 representation
                // 1 is chosen.
                for (int ai = 0; ai < noAdaptationSets; ai++) {
                    int noRepresentations = period.adaptationSets[type].get(ai).selected.size();
                    // A set with one representation becomes the pick only when its bandwidth beats
                    // the maximum so far, like any other representation.
                    int single = noRepresentations == 1 ? Integer.parseInt(period.adaptationSets[type].get(ai).bandwidths.get(0)) : 0;
                    if(noRepresentations == 1 && single > maxBandwidth){
                        maxAd = ai;
                        maxRepre = 0;
                        maxBandwidth = single;
                        continue;
                    }
                    for (int ri = 0; ri < noRepresentations; ri++) {
                        // Bandwidth is stored as text; a value that is not a decimal int, or
                        // exceeds the int range, makes parseInt throw out of this method, which
                        // has no catch.
                        int bandwidth = Integer.parseInt(period.adaptationSets[type].get(ai).bandwidths.get(ri));
                        // The strict comparison keeps the first of equal bandwidths.
                        if (bandwidth > maxBandwidth) {
                            maxAd = ai;
                            maxRepre = ri;
                            maxBandwidth = bandwidth;
                        }
                    }
                }

                // With the defaults still in place, this marks representation 0 of set 0, if it has
                // one.
                if (maxRepre < period.adaptationSets[type].get(maxAd).selected.size()) {
                    period.adaptationSets[type].get(maxAd).selected.set(maxRepre, true);
                }
            }
        }
    }

    /* Write Modified MPD */
    public String writeModifiedMpd() {
        // Returns the manifest path after rewriting it, or null when nothing is unselected or an
        // error occurs; in the null cases the file on disk is not rewritten.
        ArrayList<String> removeAdaptIds = new ArrayList<String>();
        ArrayList<String> removeRepresentIds = new ArrayList<String>();
        ArrayList<String> tempIds = new ArrayList<String>();

        try {
            for (Period period : periods) {
                for (int type = 0; type < 2; type++) {  // 0 : video, 1 : audio
                    for (AdaptationSet adaptSet : period.adaptationSets[type]) {
                        // count equals the number of flags this set got during parsing.
                        int noRepre = adaptSet.count;

                        // store unselected entries
                        tempIds.clear();
                        // Collects the flagIds of unselected representations of this set.
                        for (int ri = 0; ri < noRepre; ri++) {
                            if (!adaptSet.selected.get(ri)) {
                                tempIds.add(adaptSet.flagIds.get(ri));
                            }
                        }

                        // If all entries are not selected, remove whole AdaptationSet. A set with no
                        // recorded entries has no flag to find it by and stays.
                        if (noRepre > 0 && tempIds.size() == noRepre) {
                            // One flagId is enough to find the set, since any flag's grandparent
                            // is the AdaptationSet.
                            removeAdaptIds.add(tempIds.get(0));
                        }
                        // If some entries are selected, remove such unselected entries.
                        else {
                            // When some are selected this adds only the unselected ones; when all
                            // are selected nothing is added.
                            removeRepresentIds.addAll(tempIds);
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        // Nothing to remove means every flagged representation is selected; the downloaded file is
        // then left as it is and null is returned.
        if ((removeAdaptIds.size() > 0) || (removeRepresentIds.size() > 0)) {
            Log.d(TAG, "!! modified !!");
            Log.d(TAG, "remove AdaptationSet which contains: " + removeAdaptIds);
            Log.d(TAG, "remove Representation which contains: " + removeRepresentIds);
        } else {
            Log.d(TAG, "Nothing is modified");
            return null;
        }

        try {
            // node manipulation
            // Taken as a fixed list: a live NodeList would shrink as flags are removed below.
            NodeList liveFlagNodes = document.getElementsByTagName("DownloadFlag");
            ArrayList<Node> flagNodes = new ArrayList<Node>();
            for (int i = 0; i < liveFlagNodes.getLength(); i++) flagNodes.add(liveFlagNodes.item(i));
            int noFlags = flagNodes.size();
            for (int i = 0; i < noFlags; i++) {
                Node flagNode = flagNodes.get(i);

                // Every flag created by parseMpd has a flagId, so this branch only drops flags
                // without one.
                Node flagNameNode = flagNode.getAttributes().getNamedItem("flagId");
                if(flagNameNode == null) {
                    Log.d(TAG, "Invalid 'DownloadFlag'. (Internal logic error)");
                    flagNode.getParentNode().removeChild(flagNode);
                    continue;
                }
                String flagId = flagNameNode.getNodeValue();

                int index;

                // whole adaptationset
                index = removeAdaptIds.indexOf(flagId);
                if(index != -1) {
                    Log.d(TAG, "removing AdaptationSet which contains flagId " + flagId);
                    // Removing matched ids keeps each list entry from being used twice.
                    removeAdaptIds.remove(index);
                    Node parentParent = flagNode.getParentNode().getParentNode();
                    parentParent.getParentNode().removeChild(parentParent);
                }
                // representation
                index = removeRepresentIds.indexOf(flagId);
                if(index != -1) {
                    Log.d(TAG, "removing Representation which contains flagId " + flagId);
                    removeRepresentIds.remove(index);
                    // The Representation holding the flag is removed from its AdaptationSet.
                    Node parent = flagNode.getParentNode();
                    parent.getParentNode().removeChild(parent);
                }

                // Every flag is removed, including those of kept and already removed nodes, so the
                // written manifest carries no DownloadFlag elements.
                flagNode.getParentNode().removeChild(flagNode);
            }

            // Write to mpd
            DOMSource domSource = new DOMSource(document);
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            StreamResult streamResult = new StreamResult(mpdPath);

            transformer.transform(domSource, streamResult);
        } catch(Exception e) {
            e.printStackTrace();
            return null;
        }

        // The same path the manifest was downloaded to, now holding the trimmed version.
        return this.mpdPath;
    }
}
