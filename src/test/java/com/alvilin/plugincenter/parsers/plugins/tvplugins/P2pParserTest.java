/*
 * Drives P2pParser through the calls the plug-in center makes. Each test lays down host state
 * (region file, plugin_info preferences, engine files in the parsers dir) through
 * HostExample.applyHostState, builds a parser and sends parse_tv, stop, rewind or release commands
 * to executeTask. Wherever work may have been posted to the p2p_event thread,
 * HostExample.idleEventThread runs it before anything is asserted. The assertions fix regional URL
 * choice, token appending, engine swapping by md5, event delivery and a CPU-count gate read from
 * the p2p.minCpus system property.
 */
package com.alvilin.plugincenter.parsers.plugins.tvplugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

/** Drives P2pParser as the plug-in center does, against the engine stand-in from stubs/. */
@RunWith(RobolectricTestRunner.class)
public class P2pParserTest {

    private static final String ENGINE = "libP2PMediaServer.so";
    /**
     * Two candidates joined by "##". The tests expect the livetv5 one by default and the livetv6
     * one for some regions.
     */
    private static final String REGIONAL = "http://tv.test/livetv5/a.m3u8##http://tv.test/livetv6/a.m3u8";
    /**
     * Every successful playUrl is expected to start with this prefix, followed by the source URL's
     * path and the token.
     */
    private static final String PLAYING = "http://127.0.0.1:6878/tv.test/";

    private final Context context = RuntimeEnvironment.getApplication();
    private final File parsersDir = context.getDir("parsers", Context.MODE_PRIVATE);
    private final List<Map<String, Object>> events = new ArrayList<>();

    /**
     * System properties are process-wide, so without this the CPU test's threshold would carry
     * into later tests.
     */
    @After
    public void resetCpus() {
        System.clearProperty("p2p.minCpus");
    }

    @Test
    public void startLoadsTheDownloadedEngineFromItsBackCopy() throws Exception {
        // Only the .back copy exists before create(), and its md5 is published, so the parser is
        // expected to move it to ENGINE.
        placeEngine(ENGINE + ".back", "engine v2");
        final P2pParser parser = create();
        assertTrue(new File(parsersDir, ENGINE).exists());
        assertFalse(new File(parsersDir, ENGINE + ".back").exists());
        assertEquals(PLAYING + "livetv5/a.m3u8?access_token=tok", parse(parser, REGIONAL).getString("playUrl"));
    }

    @Test
    public void parseTvPicksTheRegionalUrlAndAddsTheToken() throws Exception {
        setHost("{region: {province: 230000, city: 230100}}");
        final JSONObject result = parse(create(), REGIONAL);
        assertTrue(result.getBoolean("alvilin_p2p"));
        assertEquals(PLAYING + "livetv6/a.m3u8?access_token=tok", result.getString("playUrl"));
    }

    @Test
    public void regionRules() throws Exception {
        // Province 440000 with city 110000 expects livetv6. The same province with city 440100
        // expects livetv5.
        setHost("{region: {province: 440000, city: 110000}}");
        assertEquals(PLAYING + "livetv6/a.m3u8?access_token=tok", parse(create(), REGIONAL).getString("playUrl"));

        setHost("{region: {province: 440000, city: 440100}}");
        final P2pParser parser = create();
        assertEquals(PLAYING + "livetv5/a.m3u8?access_token=tok", parse(parser, REGIONAL).getString("playUrl"));
        // "##x##y" splits into an empty first segment, x and y. The expected URL is x.
        assertEquals(PLAYING + "x?access_token=tok",
                parse(parser, "##http://tv.test/x##http://tv.test/y").getString("playUrl"));
        // The URL already has a query, so the token is expected to join with "&" rather than "?".
        assertEquals(PLAYING + "livetv6/b?q=1&access_token=tok",
                parse(parser, "http://tv.test/livetv6/b?q=1").getString("playUrl"));
        assertEquals("error", parse(parser, "").getString("playUrl"));
    }

    @Test
    public void missingRegionFileMeansLivetv5() throws Exception {
        // No region file is written here, so the result shows the fallback.
        assertEquals(PLAYING + "livetv5/a.m3u8?access_token=tok", parse(create(), REGIONAL).getString("playUrl"));
    }

    @Test
    public void parseTvSwitchesToANewlyDownloadedEngine() throws Exception {
        final P2pParser parser = create();
        // The engine appears only after construction, so parse_tv itself is expected to pick it
        // up.
        placeEngine(ENGINE + ".back", "engine v3");
        assertEquals(PLAYING + "livetv5/a.m3u8?access_token=tok", parse(parser, REGIONAL).getString("playUrl"));
        assertTrue(new File(parsersDir, ENGINE).exists());
        assertFalse(new File(parsersDir, ENGINE + ".back").exists());
    }

    @Test
    public void engineFilesWhoseMd5DiffersAreLeftAlone() throws Exception {
        Files.write(new File(parsersDir, ENGINE).toPath(), "engine v1".getBytes(StandardCharsets.UTF_8));
        Files.write(new File(parsersDir, ENGINE + ".back").toPath(), "other".getBytes(StandardCharsets.UTF_8));
        // The published md5 matches neither file, so both are expected to keep their contents.
        setHost("{p2p_parser: {file_list: [{name: '" + ENGINE + "', md5: '0123456789abcdef0123456789abcdef'}]}}");
        final P2pParser parser = create();
        assertEquals(PLAYING + "livetv5/a.m3u8?access_token=tok", parse(parser, REGIONAL).getString("playUrl"));
        assertEquals("engine v1", read(ENGINE));
        assertEquals("other", read(ENGINE + ".back"));
    }

    @Test
    public void stopAndReleaseAnswerNullAndReleaseEndsTheEngine() throws Exception {
        final P2pParser parser = create();
        assertNull(parser.executeTask(new JSONObject("{command: stop}")));
        // An unrecognised command answers null like stop.
        assertNull(parser.executeTask(new JSONObject("{command: rewind}")));
        assertNull(parser.executeTask(new JSONObject("{command: release}")));
        // After release, parse_tv answers "error" instead of a playing URL.
        assertEquals("error", parse(parser, REGIONAL).getString("playUrl"));
    }

    @Test
    public void engineEventsReachTheCallbackOnlyWhenOneIsSet() throws Exception {
        final P2pParser parser = create();
        // This parse happens before any callback is set. The empty list afterwards shows its event
        // is not held back for a later callback.
        parse(parser, REGIONAL);
        HostExample.idleEventThread();
        parser.setBridgeCallback(events::add);
        HostExample.idleEventThread();
        assertTrue(events.isEmpty());

        final String playUrl = parse(parser, REGIONAL).getString("playUrl");
        HostExample.idleEventThread();
        assertEquals(1, events.size());
        assertEquals(P2pParser.ON_PREPARED, events.get(0).get(P2pParser.KEY_EVENT_TYPE));
        assertEquals(0, events.get(0).get(P2pParser.KEY_EVENT_INT_EXTRA1));
        assertEquals(0f, events.get(0).get(P2pParser.KEY_EVENT_FLOAT_EXTRA1));
        assertEquals(playUrl, events.get(0).get(P2pParser.KEY_EVENT_STRING_EXTRA1));
        assertEquals("alvilin_p2p_event", events.get(0).get("message_type"));

        // Events that queue up while the callback is busy are all delivered, none replaced.
        final CountDownLatch busy = new CountDownLatch(1);
        // The callback blocks on the latch for up to ten seconds. The next three parses therefore
        // queue events behind a busy callback.
        parser.setBridgeCallback(event -> {
            events.add(event);
            try {
                busy.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        });
        parse(parser, REGIONAL);
        parse(parser, REGIONAL);
        parse(parser, REGIONAL);
        busy.countDown();
        HostExample.idleEventThread();
        // The total is the one earlier event plus one for each of the three parses.
        assertEquals(4, events.size());
    }

    @Test
    public void cpuCheckTurnsP2pOffUntilALaterCheckAnswersOne() throws Exception {
        // A minimum no device reaches makes the check fail. parse_tv then answers without playUrl
        // or alvilin_p2p.
        System.setProperty("p2p.minCpus", "100000");
        final P2pParser parser = create();
        final JSONObject untouched = parse(parser, REGIONAL);
        assertFalse(untouched.has("playUrl"));
        assertFalse(untouched.has("alvilin_p2p"));

        System.setProperty("p2p.minCpus", "1");
        // At four minutes p2p is still off, despite the lowered threshold. At five minutes it is
        // on, so a recheck is expected between those times.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(4));
        HostExample.idleEventThread();
        assertFalse(parse(parser, REGIONAL).has("playUrl"));
        ShadowSystemClock.advanceBy(Duration.ofMinutes(1));
        HostExample.idleEventThread();
        assertTrue(parse(parser, REGIONAL).getBoolean("alvilin_p2p"));
    }

    private P2pParser create() {
        // Idling after construction lets work the constructor posted finish before the test goes
        // on.
        final P2pParser parser = new P2pParser(context);
        HostExample.idleEventThread();
        return parser;
    }

    private JSONObject parse(P2pParser parser, String url) throws Exception {
        // Every expected playUrl ends with the token "tok" passed here.
        return parser.executeTask(new JSONObject().put("command", "parse_tv").put("url", url).put("access_token", "tok"));
    }

    private void setHost(String state) throws Exception {
        HostExample.applyHostState(context, new JSONObject(state));
    }

    /** Writes an engine file into the parsers dir and publishes its md5 in plugin_info. */
    private void placeEngine(String name, String content) throws Exception {
        final byte[] bytes = content.getBytes(StandardCharsets.UTF_8);
        Files.write(new File(parsersDir, name).toPath(), bytes);
        final StringBuilder md5 = new StringBuilder();
        // Each digest byte becomes two lowercase hex digits, for example 10 becomes "0a".
        for (byte b : MessageDigest.getInstance("MD5").digest(bytes)) {
            md5.append(String.format("%02x", b));
        }
        // The entry always names ENGINE, even when the written file is ENGINE.back, so the md5
        // describes the copy waiting to be moved.
        setHost("{p2p_parser: {file_list: [{name: '" + ENGINE + "', md5: '" + md5 + "'}]}}");
    }

    private String read(String name) throws Exception {
        return new String(Files.readAllBytes(new File(parsersDir, name).toPath()), StandardCharsets.UTF_8);
    }
}
