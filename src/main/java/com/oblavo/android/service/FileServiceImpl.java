/*
 * Resolves the app's storage directories and reads the screen density once, at construction, and
 * keeps both for the life of the instance. It hands out those paths, empties the cache directory,
 * and decodes bitmaps from files. It also downloads images: it opens a connection with short
 * timeouts, decodes the stream, rescales the bitmap by density and a large/small flag, and writes
 * it as a PNG to a path the caller gives. Download failures are logged and reported as false
 * rather than thrown.
 */
package com.oblavo.android.service;

import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.util.DisplayMetrics;

import com.google.inject.Inject;
import com.google.inject.Provider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

import roboguice.util.Ln;

class FileServiceImpl implements CacheStorage {

    // The application, not the context of the screen: the image downloads run off the main thread,
    // where RoboGuice has no screen context.
    private final Provider<Application> contextProvider;

    /**
     * Final and set once in the constructor, so a storage mount or unmount later does not move
     * these paths; isSdCardPresent reads the state afresh instead.
     */
    private final String filesPath;
    private final String cachePath;
    private final String backupPath;
    /**
     * Read once here and used by downloadImageToFileName to choose a scale factor.
     */
    private final int density;

    @Inject
    public FileServiceImpl(Provider<Application> contextProvider) {
        this.contextProvider = contextProvider;

        Context context = this.contextProvider.get();
        // External storage is used when mounted. The cache path ends with '/' in both cases, as
        // callers append directory names to it; the internal files path does not. Without
        // external storage, backups share the files directory.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            final String sd = Environment.getExternalStorageDirectory().getPath();
            filesPath = sd + "/Android/data/com.oblavo.android/files/";
            cachePath = sd + "/Android/data/com.oblavo.android/cache/";
            backupPath = sd + "/CardStar";
        } else {
            filesPath = context.getFilesDir().getPath();
            cachePath = context.getCacheDir().getPath() + "/";
            backupPath = filesPath;
        }

        final DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        density = metrics.densityDpi;
    }

    public String getFilesPath() {
        return filesPath;
    }

    @Override
    public String getCachePath() {
        return cachePath;
    }

    @Override
    public String getBackupPath() {
        return backupPath;
    }

    @Override
    public void clearCache() {
        // If the cache directory does not exist, listFiles returns null and nothing happens.
        deleteRecursively(new File(cachePath));
    }

    @Override
    public boolean isSdCardPresent() {
        final boolean sdCardExist = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
        return sdCardExist;
    }

    @Override
    public Bitmap getBitmapFromFile(File file) {
        // Returns null both for a missing file and for one BitmapFactory cannot decode.
        return file.exists() ? BitmapFactory.decodeFile(file.getPath()) : null;
    }

    public void deleteFile(File file) {
        // Directories are left alone; only an existing regular file is deleted, and the result of
        // delete is ignored.
        if (file.exists() && !file.isDirectory()) {
            file.delete();
        }
    }

    @Override
    public boolean downloadImageToFileName(String imageUrl, String directoryName, String fileNameWithPath,
            boolean isLarge) {
        try {
            URL url = new URL(imageUrl);
            URLConnection ucon = url.openConnection();
            ucon.setConnectTimeout(2000);
            ucon.setReadTimeout(2000);
            // getContentLength returns -1 when the length is unknown. Such responses count as
            // failure, and no directory is created. The image itself is read from the same
            // connection, with its timeouts.
            if (ucon.getContentLength() > -1) {

                // Creates any missing parent directories for the target file; the return value is
                // ignored, so a failure shows up later when the output stream is opened.
                new File(directoryName).mkdirs();

                InputStream imageStream = ucon.getInputStream();
                try {
                    // A stream that cannot be decoded gives null here; the later use of the bitmap
                    // then throws, which the catch below turns into false.
                    Bitmap bmpRaw = BitmapFactory.decodeStream(imageStream);
                    boolean shouldResize = true;
                    Bitmap bitmap = bmpRaw;
                    double factor = 0;
                    // Medium and unlisted densities keep the original size. For example, a 100x50
                    // image becomes 160x80 on high density when small, 80x40 on high density when
                    // large, and 200x100 on extra-high density when small.
                    switch (density) {
                    case DisplayMetrics.DENSITY_MEDIUM:
                        shouldResize = false;
                        break;
                    case DisplayMetrics.DENSITY_HIGH:
                        if (isLarge) {
                            // The float literal widens to a double just above 0.8; 100 * factor
                            // still truncates to 80.
                            factor = 0.8f;
                        } else {
                            factor = 1.6f;
                        }
                        break;
                    case DisplayMetrics.DENSITY_XHIGH:
                        if (isLarge) {
                            shouldResize = false;
                        } else {
                            factor = 2d;
                        }
                        break;
                    default:
                        shouldResize = false;
                        break;
                    }

                    if (shouldResize) {
                        // The cast truncates, so fractional pixel sizes round down.
                        bitmap = Bitmap.createScaledBitmap(bmpRaw, (int) (bmpRaw.getWidth() * factor),
                                (int) (bmpRaw.getHeight() * factor), true);
                        // The raw bitmap is recycled only after the scaled copy exists; when no
                        // resize happens, the same object is compressed below and must stay alive.
                        bmpRaw.recycle();
                    }

                    OutputStream outputStream = null;
                    try {
                        // save it
                        outputStream = new FileOutputStream(fileNameWithPath);
                        // PNG is lossless, so the quality argument of 0 has no effect on the
                        // output.
                        bitmap.compress(CompressFormat.PNG, 0, outputStream);
                    } finally {
                        if (outputStream != null) {
                            outputStream.close();
                        }
                    }
                } catch (Exception ex) {
                    // Covers decode, scaling and file writing; the input stream is still closed by
                    // the finally below.
                    Ln.e(ex, "Failed to download image " + imageUrl);
                    return false;
                } finally {
                    if (imageStream != null) {
                        imageStream.close();
                    }
                }
            } else {
                // Unknown content length: reported as failure before anything is read.
                return false;
            }
        } catch (Exception ex) {
            // Catches a malformed URL, connection errors, and an IOException thrown while closing
            // the streams.
            Ln.e(ex, "Error while attempting to download logo");
            return false;
        }

        // Reached only when the PNG was written and both streams closed without error.
        return true;
    }

    /**
     * Walks the tree depth first and deletes only files; the directories themselves are kept.
     */
    private void deleteRecursively(File root) {
        final File[] files = root.listFiles();
        if (files != null) {
            for (final File file : files) {
                if (file.isDirectory()) {
                    deleteRecursively(file);
                } else {
                    file.delete();
                }
            }
        }
    }

}
