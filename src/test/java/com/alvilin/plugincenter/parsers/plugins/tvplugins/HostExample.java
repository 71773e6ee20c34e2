package com.alvilin.plugincenter.parsers.plugins.tvplugins;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.HandlerThread;
import android.os.Looper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Does the plug-in center's part for P2pParser, under Robolectric: applies the host's state from
 * the JSON file named by -Dhost.input, creates the parser, and runs the file's commands through
 * it, printing each answer and event.
 * Run: mvn -q test -Dtest=HostExample -Dhost.input=examples/session.json
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {

    @Test
    public void run() throws Exception {
        final JSONObject input = new JSONObject(new String(
                Files.readAllBytes(Paths.get(System.getProperty("host.input"))), StandardCharsets.UTF_8));
        final Context context = RuntimeEnvironment.getApplication();
        applyHostState(context, input);
        final P2pParser parser = new P2pParser(context);
        parser.setBridgeCallback(event -> System.out.println("event: " + event));
        idleEventThread();
        final JSONArray commands = input.optJSONArray("commands");
        for (int i = 0; commands != null && i < commands.length(); i++) {
            final JSONObject command = commands.getJSONObject(i);
            if (command.has("host")) {
                applyHostState(context, command.getJSONObject("host"));
            } else {
                System.out.println("result: " + parser.executeTask(command));
            }
            idleEventThread();
        }
    }

    /** Writes the region file, the plugin_info preferences and the downloaded engine files. */
    static void applyHostState(Context context, JSONObject state) throws Exception {
        if (state.has("region")) {
            Files.write(context.getFileStreamPath("region").toPath(),
                    state.get("region").toString().getBytes(StandardCharsets.UTF_8));
        }
        if (state.has("p2p_parser")) {
            context.getSharedPreferences("plugin_info", Context.MODE_PRIVATE).edit()
                    .putString("p2p_parser", state.get("p2p_parser").toString()).commit();
        }
        final JSONObject parsers = state.optJSONObject("parsers");
        if (parsers != null) {
            final File dir = context.getDir("parsers", Context.MODE_PRIVATE);
            for (Iterator<String> names = parsers.keys(); names.hasNext(); ) {
                final String name = names.next();
                Files.copy(Paths.get(parsers.getString(name)), new File(dir, name).toPath(),
                        StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    /** Waits until the parser's event thread has handled what was posted to it so far. */
    static void idleEventThread() {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            final Looper looper = thread instanceof HandlerThread && "p2p_event".equals(thread.getName())
                    ? ((HandlerThread) thread).getLooper() : null;
            try {
                if (looper != null) {
                    shadowOf(looper).idle();
                }
            } catch (IllegalStateException quitting) {
                // released: a looper that is quitting has nothing left to run
            }
        }
    }
}
