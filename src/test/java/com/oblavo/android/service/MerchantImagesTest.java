/*
 * Tests how MerchantRepository and CacheStorage fetch and cache images from the feed server. It
 * covers downloading card faces and logos, reusing or refetching a cached logo depending on its
 * .hash file, and hashing an image through HashingService. It also covers downloads that stall.
 * The server starts once per class. The stall tests add a /slow/ handler that sends half a logo
 * and then pauses longer than the app waits. Native graphics mode gives real pixel values from
 * decoded bitmaps.
 */
package com.oblavo.android.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;

import com.oblavo.android.model.Store;
import com.oblavo.android.service.merchants.MerchantRepository;
import com.oblavo.stubserver.StubServer;
import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.commons.codec.digest.DigestUtils;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MerchantImagesTest {

    /**
     * Expected at pixel (0, 0) of the front image and of a freshly downloaded logo. It tells a
     * real download apart from a file planted in the cache.
     */
    private static final int ACME_RED = 0xffc82828;
    private static final String LOGO = "stubs/feed/images/static.example/logos/acme-logo.png";

    @BeforeClass
    public static void startServer() throws Exception {
        Feeds.startServer();
    }

    @Test
    public void imagesAreDownloadedCachedAndFoundByHash() throws Exception {
        MerchantRepository merchants = Feeds.injector().getInstance(MerchantRepository.class);
        Store acme = merchants.findMerchant("Acme Foods");

        // front and back of the card, then the logo
        assertEquals(ACME_RED, merchants.getFrontImageForDensity(acme, false).getPixel(0, 0));
        assertEquals(0xffff6464, merchants.getBackImageForDensity(acme, false).getPixel(0, 0));
        assertEquals(48, merchants.getBannerByHash(acme, "Acme").getWidth());

        // the cached logo is used while its hash is the merchant's, downloaded again when not
        File cached = new File(RuntimeEnvironment.getApplication().getCacheDir(), "merchants/acme-logo.png");
        // The banner call above cached the logo together with its .hash file. Only the PNG is
        // replaced here, so the hash still matches and the planted pixel must come back.
        try (FileOutputStream out = new FileOutputStream(cached)) {
            Bitmap.createBitmap(new int[] { 0xff0000ff }, 1, 1, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        assertEquals(0xff0000ff, merchants.getBannerByHash(acme, "Acme").getPixel(0, 0));
        // Once the .hash differs from the merchant's logo hash, the repository fetches the logo
        // again, and ACME_RED comes back.
        Files.write(new File(cached.getPath() + ".hash").toPath(), "0123".getBytes(StandardCharsets.UTF_8));
        assertEquals(ACME_RED, merchants.getBannerByHash(acme, "Acme").getPixel(0, 0));
    }

    @Test
    @Config(qualifiers = "hdpi")
    public void imageWithoutETagIsHashedByTheHashingService() throws Exception {
        MerchantRepository merchants = Feeds.injector().getInstance(MerchantRepository.class);

        Bitmap logo = merchants.loadBanner("Acme Foods", "Acme");

        // resized for the screen, and hashed from a copy of the downloaded file
        assertEquals(38, logo.getWidth());
        // loadBanner only queued the hashing. The service is run by hand so that the .hash file
        // exists for the checks below.
        Intent hashing = Feeds.nextStarted(HashingService.class);
        Robolectric.buildService(HashingService.class, hashing).create().get().onHandleIntent(hashing);
        File cache = new File(RuntimeEnvironment.getApplication().getCacheDir(), "merchants");
        // The expected value is the MD5 hex of the bytes the server serves, so the stored hash
        // must be taken over the downloaded file.
        String served = DigestUtils.md5Hex(Files.readAllBytes(new File("stubs/feed/images/hd-images.example/Acme Foods@2x.gif").toPath()));
        // The cache name keeps the URL encoding of the space as %20.
        assertEquals(served, new String(Files.readAllBytes(new File(cache, "Acme%20Foods@2x.gif.hash").toPath()), StandardCharsets.UTF_8));
        assertFalse(new File(cache, "Acme%20Foods@2x.gif.hash-image").exists());
    }

    @Test
    public void bannerWithoutMerchantIsLoadedByItsKey() {
        MerchantRepository merchants = Feeds.injector().getInstance(MerchantRepository.class);

        // With no Store given, the key alone is enough to find a banner.
        assertNotNull(merchants.getBannerByHash(null, "Acme Foods"));
    }

    @Test
    public void stalledImageDownloadFailsAtTheTimeout() throws Exception {
        StubServer.start().handle("/slow/", MerchantImagesTest::stall);
        File banners = new File(RuntimeEnvironment.getApplication().getCacheDir(), "banners");

        CacheStorage storage = Feeds.injector().getInstance(CacheStorage.class);
        // The handler sends half the body and then sleeps six seconds. Finishing under 4000 ms is
        // only possible if the download was abandoned before the second half arrived.
        long start = System.currentTimeMillis();
        storage.downloadImageToFileName("http://deal-assets.example/slow/deal.png", banners.getPath(),
                new File(banners, "deal.png").getPath(), false);
        // the read gives up at the connection's timeout of 2 s instead of waiting out the stall
        assertTrue(System.currentTimeMillis() - start < 4000);
    }

    @Test
    public void logoCutOffMidwayIsNotKept() throws Exception {
        StubServer.start().handle("/slow/", MerchantImagesTest::stall);
        Store shop = new Store();
        shop.setName("Slow Shop");
        shop.setLogo("slow/shop-logo.png");
        // The hash covers the full logo, so a half-received file can never match it. The logo path
        // begins with slow/, the same context registered above.
        shop.setLogoHash(DigestUtils.md5Hex(Files.readAllBytes(new File(LOGO).toPath())));

        MerchantRepository merchants = Feeds.injector().getInstance(MerchantRepository.class);
        assertNull(merchants.getBannerByHash(shop, "Slow Shop"));
        File cache = new File(RuntimeEnvironment.getApplication().getCacheDir(), "merchants");
        assertFalse(new File(cache, "shop-logo.png").exists());
        assertFalse(new File(cache, "shop-logo.png.hash").exists());
    }

    /** Sends the headers and half of a logo at once, the rest six seconds later. */
    private static void stall(HttpExchange exchange) throws IOException {
        byte[] image = Files.readAllBytes(new File(LOGO).toPath());
        // The full length is declared up front, so the client keeps waiting for bytes that only
        // arrive after the sleep.
        exchange.sendResponseHeaders(200, image.length);
        new Thread(() -> {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(image, 0, image.length / 2);
                // Flushed so the first half reaches the client before the pause starts.
                out.flush();
                Thread.sleep(6000);
                out.write(image, image.length / 2, image.length - image.length / 2);
            } catch (IOException | InterruptedException e) {
                // the app has stopped reading
            }
        }).start();
    }
}
