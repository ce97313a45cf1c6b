/*
 * Serves an HLS playlist from a local com.sun HttpServer and plays it through PlaybackController2.
 * The server's handler records each request's path and User-Agent in a thread-safe list, and the
 * listener records each playback state. The test pumps the main looper until the first request
 * arrives, then releases the session and stops the server. The request must ask for the given path
 * with a User-Agent that ends in the app's version name, and the first state reported must be 2.
 */
package com.zennolor.ap.hebd.ford.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Streaming: the player is set up with the stream's URL, asks the stream's server for it and reports its states. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackController2Test {

    @Test
    public void anHlsStreamIsRequestedFromItsUrlAndThePlayerBuffers() throws Exception {
        List<String> requests = new CopyOnWriteArrayList<String>();
        // Port 0 lets the system pick a free port, which is read back later through getAddress.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Runs on the server's thread, hence the CopyOnWriteArrayList; each entry is the path,
            // a space, then the User-Agent header.
            requests.add(exchange.getRequestURI().getPath() + " " + exchange.getRequestHeaders().getFirst("User-Agent"));
            // A minimal playlist with one 2-second segment; the test only needs the player to
            // request it.
            byte[] body = "#EXTM3U\n#EXT-X-TARGETDURATION:2\n#EXTINF:2.0,\nseg0.ts\n".getBytes(StandardCharsets.US_ASCII);
            exchange.getResponseHeaders().set("Content-Type", "application/vnd.apple.mpegurl");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        List<Integer> states = new CopyOnWriteArrayList<Integer>();
        try {
            PlaybackController2 session = new PlaybackController2(RuntimeEnvironment.getApplication(), PlaybackController2.HLS_STREAM_TYPE);
            session.addListener(new PlaybackController2.PlaybackListener() {
                @Override public void onPlaybackSpeedChanged(float speed) { }
                @Override public void onVideoSizeChanged2(int width, int height, int rotation, float ratio) { }
                @Override public void onError(Exception error) { }
                @Override public void onStateChanged(boolean playWhenReady, int playbackState) { states.add(playbackState); }
            });
            session.setUri("http://127.0.0.1:" + server.getAddress().getPort() + "/live/ch1.m3u8");
            session.prepare();
            session.setPlayWhenReady(true);
            // Waits up to 300 × 10 ms = 3 s for the first request, pumping the looper so the
            // player's posted work can run.
            for (int i = 0; i < 300 && requests.isEmpty(); i++) {
                ShadowLooper.idleMainLooper();
                Thread.sleep(10);
            }
            // Pumps once before and once after release, so state changes posted around it are
            // delivered before the assertions.
            ShadowLooper.idleMainLooper();
            session.release();
            ShadowLooper.idleMainLooper();
        } finally {
            // The server is stopped even if the session throws, with no delay for open exchanges.
            server.stop(0);
        }
        assertTrue(requests.toString(), requests.size() > 0);
        assertTrue(requests.get(0), requests.get(0).startsWith("/live/ch1.m3u8 "));
        // The header must end with a slash followed by the versionName that the package manager
        // reports.
        assertTrue(requests.get(0), requests.get(0).endsWith("/" + RuntimeEnvironment.getApplication().getPackageManager()
                .getPackageInfo(RuntimeEnvironment.getApplication().getPackageName(), 0).versionName));
        // Only the first reported state is checked: it must be 2, the buffering the test's name
        // refers to.
        assertEquals(Integer.valueOf(2), states.get(0));
    }
}
