/*
 * Computes an MD5 digest of a file on the IntentService worker thread and writes it as lowercase
 * hex into a sibling file ending in ".hash". The static startHashing helpers put the path in the
 * "filename" extra, which is what onHandleIntent reads; the data URI is set too. The image is
 * deleted afterwards only when the "deleteImage" extra is true. A file named like
 * "logo.hash-image" gets its hash in "logo.hash".
 */
package com.oblavo.android.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.apache.commons.io.IOUtils;

import roboguice.util.Ln;

public class HashingService extends IntentService {

    /**
     * Sets no "deleteImage" extra, so onHandleIntent's default of false keeps the image.
     */
    public static void startHashing(Context context, String imagePath) {
        Intent intent = new Intent(context, HashingService.class);
        intent.setData(Uri.parse("file://" + imagePath));
        intent.putExtra("filename", imagePath);
        context.startService(intent);
    }

    public static void startHashing(Context context, String filename, boolean deleteImage) {
        Intent intent = new Intent(context, HashingService.class);
        intent.setData(Uri.parse("file://" + filename));
        intent.putExtra("filename", filename);
        intent.putExtra("deleteImage", deleteImage);
        context.startService(intent);
    }

    public HashingService() {
        // The name is given to the IntentService's worker thread.
        super("hash");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Intents without the extra, or naming a missing file, are ignored.
        if (intent.hasExtra("filename")) {
            File imageFile = new File(intent.getStringExtra("filename"));
            if (imageFile.exists()) {
                long start = System.currentTimeMillis();
                // An empty string on any read or digest failure: then no hash is written and the
                // image is kept.
                String imageHash = computeMd5(imageFile);
                if (imageHash.length() == 0) {
                    return;
                }
                String baseFileName = imageFile.getName();
                if (baseFileName.contains(".hash-image")) {
                    // Drops the last 11 characters, the length of ".hash-image", so
                    // "logo.hash-image" becomes "logo".
                    baseFileName = baseFileName.substring(0, baseFileName.length() - 11);
                }
                File hashFile = new File(imageFile.getParentFile(), baseFileName + ".hash");
                BufferedWriter out = null;
                try {
                    out = new BufferedWriter(new FileWriter(hashFile));
                    out.write(imageHash);
                } catch (IOException e) {
                    // A failed write is only logged; the image is still deleted below if
                    // requested.
                    Ln.e(e);
                } finally {
                    IOUtils.closeQuietly(out);
                }

                if (intent.getBooleanExtra("deleteImage", false)) {
                    imageFile.delete();
                }

                long diff = System.currentTimeMillis() - start;
                Ln.d("Computed & saved image MD5 hash: " + imageHash + " in: " + diff + "ms");
            }
        }
    }

    private String computeMd5(File file) {
        if (!file.exists()) {
            return "";
        }
        DigestInputStream dis = null;
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            dis = new DigestInputStream(new FileInputStream(file), md);
            // Each read passes the byte through the digest; the loop only drains the stream.
            while (dis.read() != -1) {
            }
            byte[] digest = md.digest();
            StringBuffer hashString = new StringBuffer();
            for (int i = 0; i < digest.length; i++) {
                // Masking with 0xFF keeps negative bytes from sign-extending; a byte 0x0A gives
                // "a", padded to "0a", so 16 digest bytes always give 32 characters.
                String hex = Integer.toHexString(digest[i] & 0xFF);
                if (hex.length() == 1) {
                    hashString.append("0");
                    hashString.append(hex);
                } else {
                    hashString.append(hex);
                }
            }
            return hashString.toString();
        } catch (NoSuchAlgorithmException e) {
            Ln.e(e);
        } catch (FileNotFoundException e) {
            Ln.e(e);
        } catch (IOException e) {
            Ln.e(e);
        } finally {
            IOUtils.closeQuietly(dis);
        }
        return "";
    }
}
