/*
 * Contract for storage access: reporting storage paths and whether an SD card is present,
 * downloading a remote image into a directory under a given name, deleting files, and loading
 * image files as bitmaps.
 */
package com.oblavo.android.service;

import android.graphics.Bitmap;

import java.io.File;

public interface FileService
{
    /**
     * A constant in an interface is implicitly static and final, so every implementation shares
     * this name.
     */
    public final static String BACKUP_FILENAME = "CardStar_Backup.xml";

    public String getRootDirectory();

    public String getBackupPath();

    public String getAuditPath();

    public boolean downloadImageToFileName( String location, String directory, String filename, boolean getIfAlreadyExists );

    public void deleteFile( File file );

    public String getDealImageDirectory();

    public boolean isSdCardPresent();

    public Bitmap getBitmapFromFile( File imageFile );

	public String getSdPath();
}
