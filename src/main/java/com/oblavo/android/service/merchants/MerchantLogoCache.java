/*
 * Supplies merchant names, records and card images, and rebuilds or updates the merchant table
 * through MerchantsDao. Images come from files cached under a "merchants/" folder of the cache
 * path, from bundled assets under "logos/" and "fronts/", or from a download. Lookups by hash
 * first try the cached file named by the store's URL, then download it; lookups by name try
 * assets, then older cached GIFs, then a download. Each cached image may have a ".hash" file
 * beside it; that value is later compared with the store's hash to decide whether the file is
 * still current. Screen density picks between the high and standard resolution images and sets the
 * resize factor for downloads.
 */
package com.oblavo.android.service.merchants;

import android.app.Application;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabaseCorruptException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import com.oblavo.android.CardStarApplication;
import com.oblavo.android.R;
import com.oblavo.android.model.Store;
import com.oblavo.android.service.AnalyticsTracker;
import com.oblavo.android.service.CacheStorage;
import com.oblavo.android.service.HashingService;
import com.google.inject.Inject;
import com.google.inject.Provider;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import org.apache.commons.io.IOUtils;

import roboguice.inject.InjectResource;
import roboguice.util.Ln;

class MerchantLogoCache implements MerchantRepository {

    @InjectResource(R.string.other_merchant)
    private String otherName;

    @InjectResource(R.string.other_merchant_decorated)
    private String otherDecoratedName;

    @InjectResource(R.string.library_merchant)
    private String libraryName;

    @InjectResource(R.string.libraries_merchant)
    private String librariesName;

    @InjectResource(R.string.all_merchants_category_decorated)
    private String allMerchantsCategory;

    @InjectResource(R.string.local_merchant_category)
    private String localCategory;

    /**
     * Set once in the constructor. The cast means the injected Application must be that subclass,
     * or construction fails with a ClassCastException.
     */
    private final CardStarApplication application;

    /**
     * Guice injects fields after the constructor returns, so the constructor must not use this
     * field, merchantDao or the resource strings.
     */
    @Inject
    private Provider<MerchantParser> xmlParserProvider;

    @Inject
    private final Provider<CacheStorage> cacheServiceProvider;

    @Inject
    private MerchantsDao merchantDao;

    /**
     * Derived once from CacheStorage. Every cached image, ".hash" and ".hash-image" file is built
     * by plain concatenation onto this prefix.
     */
    private final String cacheDirectory;
    private final int densityDpi;

    @Inject
    public MerchantLogoCache(Application application, Provider<CacheStorage> cacheServiceProvider) {

        this.application = (CardStarApplication) application;

        // Captured here so the resolution choice stays fixed for the life of this instance.
        this.densityDpi = this.application.getResources().getDisplayMetrics().densityDpi;

        this.cacheServiceProvider = cacheServiceProvider;

        final CacheStorage cacheService = this.cacheServiceProvider.get();
        this.cacheDirectory = cacheService.getCachePath() + "merchants/";

    }

    @Override
    public String getOtherMerchantName() {
        return otherName;
    }

    @Override
    public String getOtherMerchantDecoratedName() {
        return otherDecoratedName;
    }

    @Override
    public String getLibraryMerchantName()
    {
        return libraryName;
    }

    @Override
    public String getAllMerchantsDecoratedCategory() {
        return allMerchantsCategory;
    }

    @Override
    public Store findMerchant(String name) {
        return merchantDao.findByName(name);
    }

    @Override
    public int getMerchantId(String name) {
        return merchantDao.getMerchantCode(name);
    }

    @Override
    public boolean isOtherMerchant(String name) {
        // equals is called on the resource strings, so a null name returns false and does not
        // throw.
        return otherName.equals(name) || otherDecoratedName.equals(name);
    }

    @Override
    public void createMerchantDatabaseFromXml() {
        // The import runs only when merchants.xml sits at the root of external storage. Otherwise
        // nothing changes.
        File file = new File(Environment.getExternalStorageDirectory().getPath() + "/merchants.xml");
        if (file.exists()) {
            Ln.i("Creating Merchant database from XML");
            try {
                // All rows are cleared before parsing. A corrupt database is only logged, and the
                // import still goes ahead.
                merchantDao.deleteAll();
            } catch (SQLiteDatabaseCorruptException e) {
                Ln.e(e);
            }

            FileInputStream stream = null;
            try {
                stream = new FileInputStream(file);
                xmlParserProvider.get().importMerchants(stream);
            } catch (Throwable t) {
                // Any Throwable, including errors raised by the parser, is logged and reported to
                // AnalyticsTracker rather than passed to the caller.
                Ln.e(t, "Error parsing merchant list");
                AnalyticsTracker.logBlank("Parsing Error", "Error while parsing merchant xml.", t.toString());
            } finally {
                IOUtils.closeQuietly(stream);
            }
        }
    }

    @Override
    public Bitmap loadImage(String merchantName, String defaultImageKey) {
        // Normalises the name, for example to "Library" or "Other", then searches the assets and
        // the older name-based cache. Nothing is downloaded here.
        final String logoName = resolveLogoKeyFromName(merchantName, defaultImageKey);
        return loadLogo(logoName);
    }

    @Override
    public Bitmap getLogoByHash(Store store, String defaultImageKey) {
        Bitmap logo = null;

        if (store == null) {
            return null;
        }

        // The hash is not checked (searchHighRes false), so any cached file for the logo URL is
        // used as it is.
        logo = loadCachedLogo(store.getLogo(), store.getLogoHash(), store.getHiLogo(), store.getHiLogoHash(), false);

        if (logo == null) {
            // Falls back to a bundled or older cached logo keyed by the store's name.
            // defaultImageKey is ignored here because store is not null.
            final String logoKey = resolveLogoKey(store, defaultImageKey);
            logo = loadLogo(logoKey);
        }

        return logo;
    }

    @Override
    public Bitmap getFrontImage(Store store) {
        Bitmap logo = null;

        if (store == null) {
            return null;
        }

        // Same cache step as getLogoByHash, but using the front image URLs and hashes.
        logo = loadCachedLogo(store.getFront(), store.getFrontHash(), store.getHiFront(), store.getHiFrontHash(), false);

        if (logo == null) {
            final String logoKey = resolveLogoKey(store, null);

            InputStream stream = null;
            try {
                // Above medium density the "@2x" PNG is tried first. There is no fallback to the
                // standard PNG when it is missing.
                if (densityDpi > DisplayMetrics.DENSITY_MEDIUM) {
                    stream = application.getAssets().open("fronts/"+logoKey+"@2x.png");
                } else {
                    stream = application.getAssets().open("fronts/"+logoKey+".png");
                }

                if (stream != null) {
                    logo = BitmapFactory.decodeStream(stream);
                    if (logo != null) {
                        Ln.d("Loaded front image from assets");
                    }
                }
            } catch (IOException e) {
                // no bundled front image for this merchant
            } finally {
                IOUtils.closeQuietly(stream);
            }
        }

        return logo;
    }

    @Override
    public Bitmap getFrontImageForDensity(Store store, boolean searchHighRes) {
        Bitmap logo = null;

        if (store == null) {
            return null;
        }

        // With searchHighRes true, a cached file whose stored ".hash" differs from the store's
        // hash is rejected. The method then downloads it again.
        logo = loadCachedLogo(store.getFront(), store.getFrontHash(), store.getHiFront(), store.getHiFrontHash(), searchHighRes);

        if (logo == null) {
            logo = downloadLogoImage(store.getName(), store.getFront(), store.getFrontHash(), store.getHiFront(),
                    store.getHiFrontHash());
        }

        return logo;
    }

    @Override
    public Bitmap getBackImage(Store store) {
        Bitmap logo = null;

        if (store == null) {
            return null;
        }

        // Cache only: returns null when no cached back image exists. Nothing is bundled or
        // downloaded here.
        logo = loadCachedLogo(store.getBack(), store.getBackHash(), store.getHiBack(), store.getHiBackHash(), false);

        return logo;
    }

    @Override
    public Bitmap getBackImageForDensity(Store store, boolean searchHighRes) {
        Bitmap logo = null;

        if (store == null) {
            return null;
        }

        // Same flow as getFrontImageForDensity, using the back image URLs and hashes.
        logo = loadCachedLogo(store.getBack(), store.getBackHash(), store.getHiBack(), store.getHiBackHash(), searchHighRes);

        if (logo == null) {
            logo = downloadLogoImage(store.getName(), store.getBack(), store.getBackHash(), store.getHiBack(), store.getHiBackHash());
        }

        return logo;
    }

    @Override
    public Bitmap loadBanner(String merchantName, String defaultImageKey) {
        final String logoName = resolveLogoKeyFromName(merchantName, defaultImageKey);
        // Assets and the older cache are tried first. The download below runs only when neither
        // has the logo.
        Bitmap logo = loadLogo(logoName);

        if (logo == null) {
            final String logoKey = encodeLogoFileName(logoName);

            File hdFile = null;
            final String hdFileUrlPart = cacheDirectory + logoKey + "@2x.gif";
            final String sdFileUrlPart = cacheDirectory + logoKey + ".gif";

            if (densityDpi > DisplayMetrics.DENSITY_MEDIUM) {
                hdFile = new File(hdFileUrlPart);
                downloadLogo(merchantName, "http://hd-images.example/" + logoKey + "@2x.gif", cacheDirectory, hdFile, null, true);
            }

            File sdFile = null;
            // The standard GIF is downloaded at low or medium density, and also when the high
            // resolution download left no file.
            if (densityDpi <= DisplayMetrics.DENSITY_MEDIUM || (hdFile != null && !hdFile.exists())) {
                sdFile = new File(sdFileUrlPart);
                downloadLogo(merchantName, "http://sd-images.example/" + logoKey + ".gif", cacheDirectory, sdFile, null, false);
            }

            // The file is read back whether or not either download succeeded. When only the HD
            // path was used it is that file; otherwise it is the standard one.
            logo = cacheServiceProvider.get().getBitmapFromFile(sdFile != null ? sdFile : hdFile);
        }

        return logo;
    }

    @Override
    public Bitmap getBannerByHash(Store store, String defaultImageKey) {
        Bitmap logo = null;

        if (store != null) {
            // With the hash check on, a stale cached banner falls through to a fresh download from
            // the store's logo URLs.
            logo = loadCachedLogo(store.getLogo(), store.getLogoHash(), store.getHiLogo(), store.getHiLogoHash(), true);

            if (logo != null) {
                return logo;
            }

            logo = downloadLogoImage(store.getName(), store.getLogo(), store.getLogoHash(), store.getHiLogo(), store.getHiLogoHash());

            if (logo != null) {
                return logo;
            }
        }

        // Reached when store is null or both the cache and the hash download gave nothing. With a
        // null store, defaultImageKey is used as both the name and the key.
        logo = loadBanner(store != null ? store.getName() : defaultImageKey, defaultImageKey);

        return logo;
    }

    /**
     * Determines which key to use when looking up the cached or assets logos
     */
    private String resolveLogoKey(Store merchant, String defaultImageKey) {
        // A null store with a null defaultImageKey makes the contains call below throw a
        // NullPointerException.
        String logoKey = merchant != null ? merchant.getName() : defaultImageKey;
        // Any name containing the library or libraries string maps to the bundled "Library" image.
        // Only an exact match of the decorated other name maps to "Other".
        if (logoKey.contains(libraryName) || logoKey.contains(librariesName)) {
            logoKey = "Library";
        } else if (otherDecoratedName.equals(logoKey)) {
            logoKey = "Other";
        } else {
            if (logoKey.contains("/")) {
                // Slashes are removed, and everything from the first " (" on is dropped. For
                // example, "Foo/Bar (East)" becomes "FooBar".
                logoKey = logoKey.replace("/", "");
            }

            final int bracketIndex = logoKey.indexOf(" (");

            if (bracketIndex != -1) {
                logoKey = logoKey.substring(0, bracketIndex);
            }
        }

        return logoKey;
    }

    /**
     * Same normalisation as resolveLogoKey, but the library test is made on defaultImageKey while
     * the other tests use merchantName. Both arguments must be non-null.
     */
    private String resolveLogoKeyFromName(String merchantName, String defaultImageKey) {
        String logoKey = merchantName;
        if (defaultImageKey.contains(libraryName) || defaultImageKey.contains(librariesName)) {
            logoKey = "Library";
        } else if (otherDecoratedName.equals(logoKey)) {
            logoKey = "Other";
        } else {
            if (logoKey.contains("/")) {
                logoKey = logoKey.replace("/", "");
            }

            final int bracketIndex = logoKey.indexOf(" (");

            if (bracketIndex != -1) {
                logoKey = logoKey.substring(0, bracketIndex);
            }
        }

        return logoKey;
    }

    /**
     * Escapes spaces and ampersands and drops brackets and slashes from the logo name
     */
    private String encodeLogoFileName(final String logoName) {
        // Ten extra characters are reserved up front because each space or ampersand grows by two
        // characters. The builder still grows if more are needed.
        final StringBuilder builder = new StringBuilder(logoName.length() + 10);

        for (int i = 0; i < logoName.length(); ++i) {
            switch (logoName.charAt(i)) {
            case ' ':
                builder.append("%20");
                break;
            case '(':
            case ')':
            case '/':
                // continue moves to the next character without appending, so brackets and slashes
                // vanish from the name.
                continue;
            case '&':
                builder.append("%26");
                break;
            default:
                builder.append(logoName.charAt(i));
            }
        }

        return builder.toString();
    }

    /**
     * Returns the part after the last separator. For example, "cards/abc.png" gives "abc.png". A
     * name with no separator comes back unchanged, and a null or empty input gives null.
     */
    private String stripDirectoryPath(String filePath) {
        String path = null;
        if (!TextUtils.isEmpty(filePath)) {
            int pos = filePath.lastIndexOf(File.separator);
            if (pos != -1) {
                path = filePath.substring(pos + 1);
            } else {
                path = filePath;
            }
        }

        return path;
    }

    /**
     * Downloads into targetFile and records a hash beside it: the server's ETag if there is one,
     * else downloadHash. It then rescales the image for the screen density. Returns false on a
     * missing length or an error, and true otherwise.
     */
    private boolean downloadLogo(String merchantName, String downloadUrl, String cacheDir, File targetFile,
                                 String downloadHash, boolean highRes) {
        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
                // Older platforms get HTTP keep-alive turned off for the whole process before the
                // connection is opened.
                System.setProperty("http.keepAlive", "false");
            }
            final URL imageUrl = new URL(downloadUrl);
            final HttpURLConnection openConnection = (HttpURLConnection) imageUrl.openConnection();
            // Both timeouts are 2000 ms, so a slow host fails quickly and the caller falls back.
            openConnection.setConnectTimeout(2000);
            openConnection.setReadTimeout(2000);
            openConnection.setDefaultUseCaches(false);
            openConnection.setUseCaches(false);

            // getContentLength returns -1 when the length is unknown, and such responses are
            // treated as failed downloads. Calling it also makes the request.
            if (openConnection.getContentLength() > -1) {
                Ln.d("Downloading image from: " + imageUrl);
                Ln.v("Header fields: " + openConnection.getHeaderFields());

                // Ensure the cache directory exists
                targetFile.getParentFile().mkdirs();

                long saveImageStart = System.currentTimeMillis();
                {
                    InputStream connIn = null;
                    FileOutputStream fileOut = null;
                    try {
                        connIn = openConnection.getInputStream();
                        fileOut = new FileOutputStream(targetFile);
                        IOUtils.copy(connIn, fileOut);
                    } catch (IOException e) {
                        Ln.e(e);
                        // A partial image is not kept, nor given a hash
                        targetFile.delete();
                        return false;
                    } finally {
                        IOUtils.closeQuietly(connIn);
                        IOUtils.closeQuietly(fileOut);
                    }
                }

                // The ETag, when present, takes priority over the downloadHash the caller passed
                // in.
                String eTag = openConnection.getHeaderField("ETag");

                if (!TextUtils.isEmpty(eTag)) {
                    // Strip the quotes around the ETag
                    downloadHash = eTag.substring(1, eTag.length() - 1);
                }

                if (!TextUtils.isEmpty(downloadHash)) {
                    // Store the hash next to the downloaded image
                    File targetHash = new File(targetFile.getParentFile(), targetFile.getName() + ".hash");
                    {
                        BufferedWriter writer = null;
                        try {
                            writer = new BufferedWriter(new FileWriter(targetHash));
                            writer.write(downloadHash);
                        } catch (IOException e) {
                            Ln.e(e);
                        } finally {
                            IOUtils.closeQuietly(writer);
                        }
                    }
                    Ln.d("Downloaded image hash set to: " + downloadHash);
                }

                Ln.d("Image downloaded in: " + (System.currentTimeMillis() - saveImageStart) + "ms");

                // Resize downloaded file for current density
                double factor = 0;
                boolean resizeNeeded = false;
                switch (densityDpi) {
                case DisplayMetrics.DENSITY_MEDIUM:
                    if (highRes) {
                        factor = 0.5;
                        resizeNeeded = true;
                    }
                    break;
                case DisplayMetrics.DENSITY_TV:
                case DisplayMetrics.DENSITY_XHIGH:
                    if (!highRes) {
                        factor = 2.0;
                        resizeNeeded = true;
                    }
                    break;
                case DisplayMetrics.DENSITY_HIGH:
                    if (!highRes) {
                        factor = 1.6f;
                    } else {
                        factor = 0.8f;
                    }
                    resizeNeeded = true;
                    break;
                }

                if (!resizeNeeded) {
                    // Without an ETag and with no resize, the downloaded file's path is passed to
                    // HashingService.startHashing.
                    if (TextUtils.isEmpty(eTag)) {
                        // hash for downloaded logo
                        HashingService.startHashing(application, targetFile.getAbsolutePath());
                    }
                } else {
                    long hashStart = System.currentTimeMillis();

                    // hash for downloaded logo
                    File targetHash = new File(targetFile.getParentFile(), targetFile.getName() + ".hash-image");

                    if (TextUtils.isEmpty(eTag)) {
                        InputStream reader = null;
                        FileOutputStream writer = null;
                        try {
                            reader = new FileInputStream(targetFile);
                            writer = new FileOutputStream(targetHash);
                            IOUtils.copy(reader, writer);
                        } finally {
                            IOUtils.closeQuietly(writer);
                            IOUtils.closeQuietly(reader);
                        }
                    }

                    {
                        // decodeFile returns null for undecodable data. The resulting
                        // NullPointerException is caught by the outer catch, and the method
                        // returns false.
                        Bitmap original = BitmapFactory.decodeFile(targetFile.getAbsolutePath());
                        Bitmap bitmap = Bitmap.createScaledBitmap(original, (int) (original.getWidth() * factor),
                                (int) (original.getHeight() * factor), true);
                        // The original bitmap is recycled at once to free its pixels before the
                        // scaled copy is written back as PNG over targetFile.
                        original.recycle();
                        FileOutputStream output = null;
                        try {
                            output = new FileOutputStream(targetFile);
                            bitmap.compress(Bitmap.CompressFormat.PNG, 100, output);
                        } catch (FileNotFoundException e) {
                            Ln.e(e);
                        } finally {
                            IOUtils.closeQuietly(output);
                            bitmap.recycle();
                        }
                    }

                    Ln.d("Resized image - factor:" + factor + " in: " + (System.currentTimeMillis() - hashStart) + "ms");

                    if (TextUtils.isEmpty(eTag)) {
                        HashingService.startHashing(application, targetHash.getAbsolutePath(), true);
                    }
                }
            } else {
                Ln.v("Failed to download logo from: " + imageUrl);
                return false;
            }
        } catch (Exception e) {
            Ln.e(e, "Error while attempting to download logo");
            return false;
        }

        return true;
    }

    private Bitmap loadCachedLogo(String urlPart, String urlPartHash, String hdDownloadUrl, String hdDownloadHash,
                                  boolean searchHighRes) {
        Bitmap logo = null;

        // At medium density or lower, the high resolution URL and hash are ignored, so the
        // standard image is looked up.
        if (densityDpi <= DisplayMetrics.DENSITY_MEDIUM) {
            hdDownloadHash = null;
            hdDownloadUrl = null;
        }

        // When a high resolution URL applies, it replaces the standard URL and hash for the whole
        // lookup.
        if (!TextUtils.isEmpty(hdDownloadUrl)) {
            urlPartHash = hdDownloadHash;
            urlPart = hdDownloadUrl;
        }

        // "N/A" marks a store with no image and is treated like an empty URL.
        if (!TextUtils.isEmpty(urlPart) && !"N/A".equals(urlPart)) {
            String filename = stripDirectoryPath(urlPart);
            final File logoFile = new File(cacheDirectory + filename);
            if (logoFile.exists()) {
                String currHash = null;
                File currHashFile = null;
                // Without searchHighRes no hash file is read, so currHash stays null and any
                // existing file is accepted.
                if (searchHighRes) {
                    currHashFile = new File(cacheDirectory + filename + ".hash");
                    if (currHashFile.exists()) {
                        BufferedReader reader = null;
                        try {
                            reader = new BufferedReader(new FileReader(currHashFile));
                            currHash = reader.readLine();
                        } catch (FileNotFoundException e) {
                            // treated as having no local hash
                            currHash = null;
                        } catch (IOException e) {
                            // treated as having no local hash
                            currHash = null;
                        } finally {
                            IOUtils.closeQuietly(reader);
                        }
                    }
                }
                Ln.d("Comparing local file hash: " + currHash + " to remote hash: " + urlPartHash);

                // The file is kept unless both hashes are known and differ. For example, a local
                // "abc" against a remote "abd" returns null, while a missing remote hash keeps the
                // file.
                if (currHash == null || urlPartHash == null || currHash.equals(urlPartHash)) {
                    Ln.d("Using existing logo image: " + logoFile.getAbsolutePath());
                    logo = BitmapFactory.decodeFile(logoFile.getAbsolutePath());
                }
            }
        }

        return logo;
    }

    private Bitmap loadLogo(final String logoName) {
        InputStream stream = null;
        try {
            if (densityDpi > DisplayMetrics.DENSITY_MEDIUM) {
                stream = application.getAssets().open("logos/"+logoName+"@2x.gif");
            } else {
                stream = application.getAssets().open("logos/"+logoName+".gif");
            }

            if (stream != null) {
                Bitmap logo = BitmapFactory.decodeStream(stream);
                if (logo != null) {
                    Ln.d("Loaded logo image from assets");
                    return logo;
                }
            }
        } catch (IOException e) {
            // not bundled, fall back to the cache below
        } finally {
            IOUtils.closeQuietly(stream);
        }

        // Can't find the logo locally, go to the fallback cache
        final String logoKey = encodeLogoFileName(logoName);
        final String hdFileUrlPart = cacheDirectory + logoKey + "@2x.gif";
        final String sdFileUrlPart = cacheDirectory + logoKey + ".gif";

        if (densityDpi > DisplayMetrics.DENSITY_MEDIUM) {
            // decodeFile returns null for a missing file, so an absent HD file just falls through
            // to the standard file.
            Bitmap logo = BitmapFactory.decodeFile(hdFileUrlPart);
            if (logo != null) {
                Ln.d("Loaded cached legacy hdpi logo image: " + hdFileUrlPart);
                return logo;
            }
        }

        Bitmap logo = BitmapFactory.decodeFile(sdFileUrlPart);
        if (logo != null) {
            Ln.d("Loaded cached legacy mdpi logo image: " + sdFileUrlPart);
        }
        return logo;
    }

    private Bitmap downloadLogoImage(String name, String urlPart, String urlPartHash, String hdDownloadUrl,
                                     String hdDownloadHash) {
        Bitmap logo = null;
        boolean searchHighRes = false;
        String downloadHash;
        File logoFile;

        // Same density rule as loadCachedLogo, so a download fetches the same file that the cache
        // lookup checked.
        if (densityDpi <= DisplayMetrics.DENSITY_MEDIUM) {
            hdDownloadHash = null;
            hdDownloadUrl = null;
        }

        if (TextUtils.isEmpty(hdDownloadUrl)) {
            downloadHash = urlPartHash;
        } else {
            downloadHash = hdDownloadHash;
            // A high resolution download is marked highRes, which moves downloadLogo to the
            // scale-down branch of its resize table.
            searchHighRes = true;
            urlPart = hdDownloadUrl;
        }

        if (!TextUtils.isEmpty(urlPart)) {
            String filename = stripDirectoryPath(urlPart);
            logoFile = new File(cacheDirectory + filename);

            Ln.d("Downloading updated image. Expecting download hash to be: " + downloadHash);
            // The result of downloadLogo is not checked. Whatever file then sits at logoFile,
            // possibly one cached earlier, is read back.
            downloadLogo(name, "http://static.example/" + urlPart, cacheDirectory, logoFile, downloadHash,
                    searchHighRes);

            logo = cacheServiceProvider.get().getBitmapFromFile(logoFile);
        }

        return logo;
    }

    @Override
    public void saveMerchants(List<ContentValues> merchants) {
        if(merchants != null) {
            for(ContentValues cv : merchants) {
                // local merchant entries are skipped, except the one with the reserved merchant code
                if(!localCategory.equals(cv.getAsString("CategoryGroup")) || cv.getAsInteger("MerchantCode") == 145178796) {
                    // Each row is deleted and then persisted, so saving replaces an existing entry
                    // rather than adding a duplicate.
                    merchantDao.delete(cv);
                    merchantDao.persist(cv);
                }
            }
        }
    }

    @Override
    public Cursor queryByNameAndCategory(String categoryName, String name) {

        // A null category or the decorated all-merchants category both search by name alone,
        // across every category.
        if (allMerchantsCategory.equals(categoryName) || categoryName == null) {
            return merchantDao.queryByName(name);
        }

        return merchantDao.queryByNameAndCategory(categoryName, name);
    }

    @Override
    public Cursor queryCategories() {
        return merchantDao.queryCategories();
    }

}
