/*
 * Resolves TV stream urls into playback urls served by a native P2P media engine loaded through
 * JNI, and relays engine events to a bridge callback. executeTask dispatches commands: parse_tv
 * picks a regional url, appends the access token and asks the engine for a playing url, first
 * reloading the engine when shared preferences list a new md5 for the engine library. The
 * constructor creates the engine and starts a HandlerThread that rechecks CPU capacity every five
 * minutes, and that result gates whether parse_tv does anything. Engine events go through the same
 * thread before reaching the callback, and release frees the engine and stops the thread.
 */
package com.alvilin.plugincenter.parsers.plugins.tvplugins;

import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.alvilin.plugincenter.parsers.AbstractParser;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressWarnings("unused")
public class P2pParser extends AbstractParser {

    private static final String TAG = "P2pParser";

    /**
     * Name of the engine library file kept in the private "parsers" directory; the ".back" copy
     * can replace it when its md5 matches.
     */
    private static final String FILE_P2P_MEDIA_SERVER = "libP2PMediaServer.so";
    private static final String FILE_P2P_MEDIA_SERVER_BACK = FILE_P2P_MEDIA_SERVER + ".back";

    private static final int MSG_CHECK_CPU_CAPACITY = 2;

    /**
     * 300000 ms, so the CPU check repeats every five minutes while the handler exists.
     */
    private static final long CHECK_CPU_LOOP_DURATION = 300000L;

    private static final int CPU_DISABLE = 0;
    private static final int CPU_AVAILABLE = 1;

    private static final int MSG_P2P_MEDIAEVENT = 1;

    private static final int NOT_REOPEN = 0;
    private static final int P2P_THRESHOLD = 512 * 1024;

    public static final String KEY_EVENT_FLOAT_EXTRA1 = "event_float_extra1";
    public static final String KEY_EVENT_INT_EXTRA1 = "event_int_extra1";
    public static final String KEY_EVENT_STRING_EXTRA1 = "event_string_extra1";
    public static final String KEY_EVENT_TYPE = "event_type";

    public static final int ON_ERROR = 0;
    public static final int ON_PREPARED = 1;
    public static final int ON_COMPLETED = 2;
    public static final int ON_BUFFERING_PERCENTAGE = 3;
    public static final int ON_BUFFERING_RATE = 4;
    public static final int ON_DIFF_DATA = 5;
    public static final int ON_SPACE_EMPTY = 6;
    public static final int ON_RUN_STATUS = 7;

    public static final int ON_RUN_STATUS_0 = 0;
    public static final int ON_RUN_STATUS_1 = 1;
    public static final int ON_RUN_STATUS_2 = 2;

    /**
     * Region codes that select the url carrying the livetv6 tag in getRegionAlvilinP2pUrl; every
     * other region selects the livetv5 tag.
     */
    private static final ArrayList<Integer> LIVETV6_AREA_LIST = new ArrayList<>();
    static {
        LIVETV6_AREA_LIST.add(230000); //黑龙江
        LIVETV6_AREA_LIST.add(220000); //吉林
        LIVETV6_AREA_LIST.add(210000); //辽宁
        LIVETV6_AREA_LIST.add(110000); //北京  华北
        LIVETV6_AREA_LIST.add(120000); //天津
        LIVETV6_AREA_LIST.add(370000); //山东 华东
        LIVETV6_AREA_LIST.add(410000); //河南 华中
        LIVETV6_AREA_LIST.add(130000); //河北
        LIVETV6_AREA_LIST.add(140000); //山西
        LIVETV6_AREA_LIST.add(320000); //江苏
        LIVETV6_AREA_LIST.add(340000); //安徽
        LIVETV6_AREA_LIST.add(150000); //内蒙古
        LIVETV6_AREA_LIST.add(610000); //陕西 西北
        LIVETV6_AREA_LIST.add(620000); //甘肃
        LIVETV6_AREA_LIST.add(640000); //宁夏
        LIVETV6_AREA_LIST.add(630000); //青海
        LIVETV6_AREA_LIST.add(650000); //新疆
    }

    /**
     * Created lazily by handleTask and cleared by releaseHandler; both run under the instance
     * lock, and checkCpuCapacity reads it under the same lock.
     */
    private Handler mHandler;
    private HandlerThread mTaskThread;

    private Context mContext;

    // whether cpu is available.
    private volatile boolean mIsCpuAvailable = true;

    /**
     * May stay null, in which case onGetMediaEvent drops events.
     */
    private AbstractParser.BridgeCallback mCallback;

    /**
     * -1 means the region file has not been read yet; after a successful read optInt gives at
     * least 0, so the file is read only once.
     */
    private int mProvinceCode = -1;
    private int mCityCode = -1;

    /**
     * md5 of the library last passed to Create from the private directory; it changes only when
     * that file validated.
     */
    private String mCurrentMd5;


    private native int Create(String path);

    private native String GetPlayingUrl(String psUrl, int flag);

    private native int Release();

    private native int CheckCPUCapacity();

    private native int Start();

    private native int Stop();


    /**
     * The engine is created and the CPU check loop starts here, so constructing the object already
     * spawns the task thread.
     */
    public P2pParser(Context context) {
        super(context);
        mContext = context;
        // start p2p engine.
        startP2pEngine(mContext);
    }

    @Override
    public JSONObject executeTask(JSONObject jo) {
        JSONObject result = null;
        final String command = jo.optString("command");
        if ("parse_tv".equals(command)) {
            result = getPlayUrl(jo);
        } else if ("stop".equals(command)){
            stop();
        } else if ("release".equals(command)) {
            release();
        }
        return result;
    }

    @Override
    public void setBridgeCallback(BridgeCallback callback) {
        mCallback = callback;
    }

    /**
     * Fills in the given object and returns it. When the CPU check has marked the CPU unavailable,
     * jb comes back unchanged with no playUrl.
     */
    public JSONObject getPlayUrl(JSONObject jb) {
        try {
            final String url = jb.optString("url");
            if (mIsCpuAvailable) {
                final String p2pUrl = getRegionAlvilinP2pUrl(url);

                String playingUrl;
                if (p2pUrl.contains("?")) {
                    playingUrl = p2pUrl + "&access_token=";
                } else {
                    playingUrl = p2pUrl + "?access_token=";
                }
                final String p2pPlayingUrl = getP2pPlayingUrl(playingUrl + jb.optString("access_token"));

                // An empty engine result sets playUrl to "error"; any Throwable, including a
                // missing native library, leaves jb as it was.
                if (!TextUtils.isEmpty(p2pPlayingUrl)) {
                    jb.put("alvilin_p2p", true);
                    jb.put("playUrl", p2pPlayingUrl);
                } else {
                    jb.put("playUrl", "error");
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }

        return jb;
    }

    private static void initDebug() {
        try {
            final String path = Environment.getExternalStorageDirectory().getAbsoluteFile() + "/Debug/debug.txt";
            File f = new File(path);
            if (f.exists()) {
                sDebug = true;
                Log.i(TAG, "is debug model >>>>>>>>>>>>>.");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * This initializer runs before the static block below calls initDebug; if the order were
     * swapped, the initializer would reset the flag to false.
     */
    private static boolean sDebug = false;
    static {
        initDebug();
        try {
            // A load failure is only printed, so later native calls throw UnsatisfiedLinkError,
            // which the wrappers catch as Throwable.
            if (sDebug) {
                System.load("/data/data/com.alvilin.livevideo/lib/libP2PMediaServer_Jni.so");
            } else {
                System.loadLibrary("P2PMediaServer_Jni");
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }

    }


    /**
     * Freeing the engine comes before stopping the task thread; if Release throws, releaseHandler
     * is skipped because both share one try.
     */
    public void release() {
        try {
            Release();
            releaseHandler();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Any Throwable from here is caught by getPlayUrl. Because mCurrentMd5 changes only when the
     * downloaded file validates, a listed md5 whose file never validates leads to Release and
     * Create on every call.
     */
    private String getP2pPlayingUrl(String url) {
        // update p2p engine so.
        final String md5 = getSupportSoMd5();
        if (!TextUtils.isEmpty(md5) && !md5.equalsIgnoreCase(mCurrentMd5)) {
            Release();
            Create(getP2pSoPath(md5));
        }

        return GetPlayingUrl(url, NOT_REOPEN);
    }

    /**
     * Falls back to the library in the app's own lib directory in debug mode, when no md5 is
     * listed, or when neither the file nor its backup matches the md5.
     */
    private String getP2pSoPath(String md5) {
        try {
            Log.i(TAG, "md5 --------------------------------- " + md5);
            if (!sDebug && !TextUtils.isEmpty(md5) && isSupportSoValid(md5)) {
                mCurrentMd5 = md5;
                return new File(mContext.getDir("parsers", Context.MODE_PRIVATE), FILE_P2P_MEDIA_SERVER).getAbsolutePath();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return mContext.getFilesDir().getParent() + "/lib/" + FILE_P2P_MEDIA_SERVER;
    }

    /**
     * The primary file wins if its md5 matches. Otherwise a matching backup replaces it by delete
     * and rename, and the result is whether the rename worked.
     */
    private boolean isSupportSoValid(String md5) {
        boolean isValid = false;
        File soFile = new File(mContext.getDir("parsers", Context.MODE_PRIVATE), FILE_P2P_MEDIA_SERVER);
        if (soFile.exists()) {
            String fileMD5 = getMD5StringOfFile(soFile);
            if (fileMD5 != null && fileMD5.equalsIgnoreCase(md5)) {
                return true;
            }
        }

        File backSoFile = new File(mContext.getDir("parsers", Context.MODE_PRIVATE), FILE_P2P_MEDIA_SERVER_BACK);
        if (backSoFile.exists()) {
            String fileMD5 = getMD5StringOfFile(backSoFile);
            if (fileMD5 != null && fileMD5.equalsIgnoreCase(md5)) {
                if (soFile.exists()) {
                    soFile.delete();
                }
                isValid = backSoFile.renameTo(soFile);
            }
        }

        return isValid;
    }

    /**
     * Reads the plugin info JSON and returns the md5 of the first file_list entry named after the
     * engine library, or null when the info, the array or the entry is absent; a missing md5 field
     * yields "".
     */
    private String getSupportSoMd5() {
        String md5 = null;
        try {
            // p2p parser json info.
            String info = mContext.getSharedPreferences("plugin_info", Context.MODE_MULTI_PROCESS | Context.MODE_PRIVATE).getString("p2p_parser", "");
            if (!TextUtils.isEmpty(info)) {
                JSONObject obj = new JSONObject(info);
                JSONArray jsonArray = obj.optJSONArray("file_list");
                if (jsonArray != null) {
                    final int length = jsonArray.length();
                    for (int i = 0; i < length; i ++) {
                        final JSONObject so = jsonArray.optJSONObject(i);
                        if (so != null && FILE_P2P_MEDIA_SERVER.equals(so.optString("name"))) {
                            md5 = so.optString("md5");
                            break;
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return md5;
    }

    /**
     * Streams the file through MD5 in 4096-byte chunks and returns uppercase hex, or null if
     * opening or reading fails.
     */
    private String getMD5StringOfFile(File file) {
        String result = null;
        FileInputStream in = null;
        byte[] buffer = new byte[4096];
        int readLength;
        try {
            in = new FileInputStream(file);
            MessageDigest digester = MessageDigest.getInstance("MD5");
            while ((readLength = in.read(buffer)) > 0) {
                digester.update(buffer, 0, readLength);
            }
            byte[] digest = digester.digest();
            result = byteArray2HexStr(digest);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return result;
    }

    private static String byteArray2HexStr(byte[] b) {
        StringBuffer sb = new StringBuffer();
        for(byte c:b){
            sb.append(byte2HexStr(c));
        }
        return sb.toString();
    }

    private static String byte2HexStr(byte b) {
        // Makes the signed byte unsigned, so -1 becomes 255, which splits into 15 and 15 and
        // renders as "FF".
        int n = b;
        if (n < 0) n = 256 + n;
        int d1 = n / 16;
        int d2 = n % 16;
        return (Integer.toHexString(d1) + Integer.toHexString(d2)).toUpperCase();
    }

    /**
     * 获取区域live day视频流地址
     */
    private String getRegionAlvilinP2pUrl(String urlsStr) {
        try {
            // If the region file is missing, the exception leaves both codes at -1 and the read is
            // retried on the next call.
            if (mProvinceCode < 0 && mCityCode < 0) {
                final File file = mContext.getFileStreamPath("region");
                String result = getStringFromFile(file, null);
                if (result != null && result.length() > 0) {
                    JSONObject obj = new JSONObject(result);
                    mProvinceCode = obj.optInt("province");
                    mCityCode = obj.optInt("city");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        Log.i(TAG, "province code == " + mProvinceCode + "  city code === " + mCityCode);
        String result = "error";
        // Urls are separated by "##". A single entry is returned as is, even when empty; for
        // "a##b" each part is checked for the tag chosen by region.
        String[] urls = urlsStr.split("##");
        if (urls.length == 1) {
            result = urls[0];
        } else {
            for (String url : urls) {
                if (url != null && url.length() > 0) {
                    // The region is tested against the province code and the city code, and a
                    // match on either one is enough.
                    if (LIVETV6_AREA_LIST.contains(mProvinceCode) || LIVETV6_AREA_LIST.contains(mCityCode)) {
                        if (url.contains("livetv6")) {
                            Log.i(TAG, "is livetv6 region  >>>>>>");
                            return url;
                        }
                    } else {
                        if (url.contains("livetv5")) {
                            Log.i(TAG, "is livetv5 region  >>>>>>");
                            return url;
                        }
                    }
                }
            }

            // no regional match, fall back to the first non-empty url
            for (String url : urls) {
                if (url != null && url.length() > 0) {
                    result = url;
                    break;
                }
            }

        }

        return result;
    }

    /**
     * With an empty delimiter the lines are joined with no separators; otherwise only the first
     * line containing the delimiter is returned, or "" if none does.
     */
    private String getStringFromFile(File file, String delimiter) throws FileNotFoundException, IOException {
        BufferedReader in = new BufferedReader(new FileReader(file));
        StringBuilder result = new StringBuilder();

        String line;
        while ((line = in.readLine()) != null) {
            if (TextUtils.isEmpty(delimiter)) {
                result.append(line);
            } else {
                if (line.contains(delimiter)) {
                    result.append(line);
                    break;
                }
            }
        }
        in.close();

        return result.toString();
    }

    private void startP2pEngine(final Context context) {
        try {
            // Uses the same md5 lookup and validation as reloading does, so a validated download
            // sets mCurrentMd5 here.
            Create(getP2pSoPath(getSupportSoMd5()));
            // A zero delay queues the first check at once; until it runs, mIsCpuAvailable keeps
            // its default true.
            handleTask(MSG_CHECK_CPU_CAPACITY, null, 0L);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    private void start() {
        try {
            Start();
            Log.i(TAG, "start p2p engin ########");
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    private void stop() {
        try {
            Stop();
            Log.i(TAG, "stop p2p engine ########");
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs on the task thread. A native failure leaves the previous value. It reschedules itself
     * only while a handler exists, so the loop ends after releaseHandler.
     */
    private void checkCpuCapacity() {
        try {
            if (CheckCPUCapacity() == CPU_AVAILABLE) {
                mIsCpuAvailable = true;
            } else {
                mIsCpuAvailable = false;
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        Log.i(TAG, "cpu is available >>>> " + mIsCpuAvailable);
        synchronized (this) {
            if (mHandler != null) {
                handleTask(MSG_CHECK_CPU_CAPACITY, null, CHECK_CPU_LOOP_DURATION);
            }
        }
    }

    /**
     * Creates the thread and handler on first use, including after releaseHandler, so a later
     * event or check starts a new thread.
     */
    private synchronized void handleTask(int what, Object param, long delay) {
        if (mHandler == null) {
            mTaskThread = new HandlerThread("p2p_event");
            mTaskThread.start();
            mHandler = new Handler(mTaskThread.getLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    switch (msg.what) {
                        case MSG_CHECK_CPU_CAPACITY:
                            checkCpuCapacity();
                            break;
                        case MSG_P2P_MEDIAEVENT:
                            // The cast holds because MSG_P2P_MEDIAEVENT is only sent by
                            // onP2pMediaServerEvent with a HashMap as its payload.
                            onGetMediaEvent((Map<String, Object>)msg.obj);
                            break;
                        default:
                            break;
                    }
                }
            };
        }
        // Drops a pending CPU check, so only the newest is queued. Media events are all delivered.
        if (what == MSG_CHECK_CPU_CAPACITY) {
            mHandler.removeMessages(what);
        }
        Message msg = mHandler.obtainMessage(what, param);
        mHandler.sendMessageDelayed(msg, delay);
    }

    private synchronized void releaseHandler() {
        Log.i(TAG, "release handler #####");
        if (mHandler != null) {
            // Pending checks and events are discarded before the looper quits, so queued events
            // never reach the callback.
            mHandler.removeCallbacksAndMessages(null);
            mHandler = null;
        }

        if (mTaskThread != null) {
            mTaskThread.quit();
            mTaskThread = null;
        }
    }

    /**
     * Packs an event's type and extras into a map, adding the string extra only when it is
     * non-empty, and queues it with no delay on the task thread.
     */
    private void onP2pMediaServerEvent(int type, int extra, float fextra, String sextra) {
        Log.i(TAG, "===== onP2pMediaServerEvent eventType:" + type
                + " intvalue:" + extra
                + " floatValue:" + fextra
                + " msg:" + sextra);
        Map<String, Object> eventObject = new HashMap<>();
        eventObject.put(KEY_EVENT_TYPE, type);
        eventObject.put(KEY_EVENT_INT_EXTRA1, extra);
        eventObject.put(KEY_EVENT_FLOAT_EXTRA1, fextra);
        if (sextra != null && sextra.length() > 0) {
            eventObject.put(KEY_EVENT_STRING_EXTRA1, sextra);
        }

        handleTask(MSG_P2P_MEDIAEVENT, eventObject, 0L);
    }

    private void onGetMediaEvent(Map<String, Object> event) {
        Log.i(TAG, "onGetMediaEvent event :" + event);

        if (mCallback != null) {
            // The tag is added to the map itself before the callback receives it.
            event.put("message_type", "alvilin_p2p_event");
            mCallback.messageEvent(event);
        }

    }
}
