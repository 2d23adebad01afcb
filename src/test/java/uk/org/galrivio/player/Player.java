/*
 * A test fixture that writes a layout into a temporary library folder as layout 1. It serves a
 * small CMS on a loopback port with HttpServer, then starts PlayerActivity with settings pointing
 * at both. Tests build it, may fill resources or stop the CMS, then call start before reading
 * views. They move the main looper's clock with advance or waitFor, and close it to tear down the
 * activity and server. The resources and log collections are filled from HttpServer threads and
 * read on the test thread, hence the concurrent types.
 */
package uk.org.galrivio.player;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsoluteLayout;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * Test helper: a library folder with a layout, a CMS on loopback, and the player started on them.
 */
public class Player implements AutoCloseable
{
    /**
     * A fresh temporary directory that holds 1.xlf and whatever files the player writes, such as
     * fetched or wrapper pages.
     */
    public final File library;
    /** What the CMS answers for /resource, by layoutId_regionId_mediaId. */
    public final Map<String, String> resources = new ConcurrentHashMap<>();
    /** The log lines the CMS took: "level tag: message". */
    public final List<String> log = new CopyOnWriteArrayList<>();
    private final HttpServer cms;
    /**
     * Null until start; close checks it so a Player that was never started still closes.
     */
    private ActivityController<PlayerActivity> controller;

    public Player(String layout) throws IOException
    {
        library = Files.createTempDirectory("library").toFile();
        // The regions are wrapped in a layout element and named 1.xlf to match the layoutId "1"
        // that start writes.
        Files.writeString(new File(library, "1.xlf").toPath(), "<layout>" + layout + "</layout>");
        cms = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        cms.createContext("/resource", exchange -> {
            Map<String, String> q = form(exchange.getRequestURI().getRawQuery());
            // Absent query fields become "null" in the key, which simply finds no resource.
            String page = resources.get(q.get("layoutId") + "_" + q.get("regionId") + "_" + q.get("mediaId"));
            byte[] body = page == null ? new byte[0] : page.getBytes(StandardCharsets.UTF_8);
            // 404 with length -1 tells HttpServer there is no body; 200 sends the page's exact
            // byte count.
            exchange.sendResponseHeaders(page == null ? 404 : 200, page == null ? -1 : body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        cms.createContext("/log", exchange -> {
            // The log arrives as a form-encoded POST body, so it is decoded with the same helper
            // as the query.
            Map<String, String> f = form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            log.add(f.get("level") + " " + f.get("tag") + ": " + f.get("message"));
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        cms.start();
    }

    /**
     * Each pair must contain '='; keys are kept raw, values are URL-decoded as UTF-8, and a
     * repeated key keeps its last value.
     */
    static Map<String, String> form(String encoded)
    {
        Map<String, String> fields = new ConcurrentHashMap<>();
        for (String pair : encoded.split("&")) {
            String[] kv = pair.split("=", 2);
            fields.put(kv[0], URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
        }
        return fields;
    }

    private String cmsAddress()
    {
        return "http://127.0.0.1:" + cms.getAddress().getPort();
    }

    public Player start()
    {
        // commit writes synchronously, so the settings are in place before the activity is created
        // on the next line.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("libraryPath", library.getPath())
                .putString("layoutId", "1")
                .putString("cmsAddress", cmsAddress())
                .commit();
        // Animation frames then wait for the clock instead of moving it on.
        ShadowChoreographer.setPaused(true);
        // setup drives create, start and resume, so the layout is built and its first media shown
        // when start returns.
        controller = Robolectric.buildActivity(PlayerActivity.class).setup();
        return this;
    }

    public void stopCms()
    {
        // Lets a test make the CMS unreachable before start; close calls stop again afterwards.
        cms.stop(0);
    }

    /** The views in the layout's container. */
    public View[] views()
    {
        // The layout's container is taken to be the first child of the content view, so start must
        // have run.
        ViewGroup content = controller.get().findViewById(android.R.id.content);
        ViewGroup container = (ViewGroup) content.getChildAt(0);
        View[] views = new View[container.getChildCount()];
        for (int i = 0; i < views.length; i++) {
            views[i] = container.getChildAt(i);
        }
        return views;
    }

    /** Where a view stands in the container: "x,y widthxheight". */
    public static String box(View view)
    {
        // Assumes every child was added with AbsoluteLayout params.
        AbsoluteLayout.LayoutParams p = (AbsoluteLayout.LayoutParams) view.getLayoutParams();
        return p.x + "," + p.y + " " + p.width + "x" + p.height;
    }

    /** Moves the player's clock on, a frame at a time. */
    public void advance(long millis)
    {
        // 10 ms steps let animation and timer work run in order; 25 ms, for example, goes as 10,
        // 10 and 5.
        for (long step = 0; step < millis; step += 10) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(10, millis - step)));
        }
    }

    /**
     * Waits for loader threads and the network until the condition holds, moving the clock a
     * millisecond a step so that layout passes run.
     */
    public void waitFor(BooleanSupplier condition) throws InterruptedException
    {
        // At most 500 rounds of 10 ms real sleep, about 5 seconds, each moving simulated time by
        // just 1 ms.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        }
        // Checked once more so that a condition met in the last round still passes.
        if (!condition.getAsBoolean()) {
            throw new AssertionError("Timed out waiting");
        }
    }

    @Override
    public void close()
    {
        if (controller != null) {
            // Runs the activity back down through the lifecycle in order before the server is
            // stopped.
            controller.pause().stop().destroy();
        }
        cms.stop(0);
    }
}
