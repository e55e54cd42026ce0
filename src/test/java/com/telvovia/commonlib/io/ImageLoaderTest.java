/*
 * Runs the image loading path end to end against a local HTTP server that serves one small PNG. A
 * first AsyncImageView load downloads it. A second view is then answered from the memory cache,
 * and a bare ImageLoader request with no memory cache is answered from the file cache. A request
 * counter on the server shows that only the first load reaches the network.
 */
package com.telvovia.commonlib.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;
import com.telvovia.commonlib.cache.GlobalCache;
import com.telvovia.commonlib.ui.views.AbsAsyncImageView;
import com.telvovia.commonlib.ui.views.AsyncImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class ImageLoaderTest {

    @Test
    public void loadsIntoTheViewThenServesFromTheMemoryAndFileCaches() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        final ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A blank 12x8 image; its width and height are checked after the loads to show the bitmap
        // was decoded.
        ImageIO.write(new BufferedImage(12, 8, BufferedImage.TYPE_INT_ARGB), "png", png);
        final AtomicInteger downloads = new AtomicInteger();
        // Port 0 lets the system pick a free port, which is read back below to build the url.
        final HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/photo.png", exchange -> {
            downloads.incrementAndGet();
            exchange.sendResponseHeaders(200, png.size());
            exchange.getResponseBody().write(png.toByteArray());
            exchange.close();
        });
        server.start();
        final String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/photo.png";
        try {
            final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
            final AsyncImageView view = new AsyncImageView(activity);
            activity.setContentView(view);
            view.setUrl(url);
            // The download runs off the main thread and the view updates through the main looper,
            // so the loop idles the looper every 10 ms for up to 500 rounds, roughly five seconds.
            for (int i = 0; i < 500 && view.getState() != AbsAsyncImageView.STATE_LOAD_FINISHED; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
            }
            final Bitmap loaded = ((BitmapDrawable) view.getDrawable()).getBitmap();
            assertEquals(12, loaded.getWidth());
            assertEquals(1, downloads.get());
            // The download was kept in the file cache under the cache folder
            final String key = Integer.toHexString(url.hashCode());
            // The file name is the url's hashCode in hex, inside IMAGES under the app cache
            // folder.
            assertTrue(new File(activity.getCacheDir(), "IMAGES/" + key).isFile());

            // A second view of the same url is served at once from memory
            final AsyncImageView again = new AsyncImageView(activity);
            again.setUrl(url);
            // Checked right after setUrl with no looper pump, so a memory hit finishes
            // synchronously.
            assertEquals(AbsAsyncImageView.STATE_LOAD_FINISHED, again.getState());
            assertSame(loaded, ((BitmapDrawable) again.getDrawable()).getBitmap());

            // Without the memory cache the file cache answers, with no new download
            final Bitmap[] fromFile = new Bitmap[1];
            final ImageLoadRequest.Listener listener = (request, bitmap) -> fromFile[0] = bitmap;
            // The null is cast so that the BitmapMemCache overload of setBitmapMemCache is chosen.
            ImageLoader.getInstance().submitRequest(new ImageLoadRequest.Builder(url, listener)
                    .setBitmapMemCache((com.telvovia.commonlib.cache.mem.BitmapMemCache) null)
                    .setBitmapFSCache(GlobalCache.FileSystem.getBitmapFSCache()).build());
            for (int i = 0; i < 500 && fromFile[0] == null; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
            }
            assertNotNull(fromFile[0]);
            assertEquals(8, fromFile[0].getHeight());
            // Still one download: the file cache served this request.
            assertEquals(1, downloads.get());
        } finally {
            // In finally, so the server stops even when an assertion fails; 0 means no wait for
            // open exchanges.
            server.stop(0);
        }
    }
}
