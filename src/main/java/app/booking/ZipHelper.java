/*
 * Writes backup archives and reads them back. createBackupZip stamps the archive with a small
 * info.dat file holding the creation time, then adds the listed files or folders through the
 * recursive addToZip. unzipFromUri reads an archive from a content Uri into a directory and
 * rejects any entry whose path would resolve outside it. Its info-only mode extracts just info.dat
 * and stops, so the stamp can be read without unpacking everything.
 */
package app.booking;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class ZipHelper {

    public static int MODE_INFO_ONLY = 1;
    public static int MODE_NO_DIRS = 2;


    /**
     * Writes one entry per regular file, named by its path relative to the starting point. For
     * example, folder "db" holding "a.sqlite" becomes the entry "db/a.sqlite". Directories add no
     * entry of their own, so empty folders are not stored.
     */
    public static void addToZip(ZipOutputStream zos, File file, 
            String parentDirName) {
        try {
            if (file == null) {
                return;
            }
            
            if (!file.exists())
                return;
            
            String zipEntryName = file.getName();
            // A null or empty parent name puts the file at the root of the archive.
            if (parentDirName!=null && !parentDirName.isEmpty()) {
                zipEntryName = parentDirName + "/" + file.getName();
            }

            if (file.isDirectory()) {
                for (File f : file.listFiles()) {
                    addToZip(zos, f, zipEntryName);
                }
            } else {
                byte[] buffer = new byte[1024];
                FileInputStream fis = new FileInputStream(file);
                try {
                    zos.putNextEntry(new ZipEntry(zipEntryName));
                    int length;
                    while ((length = fis.read(buffer)) > 0) {
                        zos.write(buffer, 0, length);
                    }
                    zos.closeEntry();
                } finally {
                    // The file stream is closed even when writing the entry fails; the IOException
                    // then goes to the catch below.
                    fis.close();
                }
            }
        } catch (IOException ioe) {
            Log.e("", ioe.getMessage());
        }
    }


    /**
     * Returns true when the archive was read without an exception, including an empty archive, and
     * false on the first failure. Entries written before a failure stay on disk.
     */
    public static boolean unzipFromUri(Context context, Uri zipUri, String destDirectory, int mode) {
        final int BUFFER = 16 * 1024;
        byte[] buffer = new byte[BUFFER];
        ZipInputStream zis = null;

        try {
            File destDir = new File(destDirectory);
            if (!destDir.exists()) {
                destDir.mkdirs();
            }
            InputStream is = context.getContentResolver().openInputStream(zipUri);
            zis = new ZipInputStream(is);
            ZipEntry ze = zis.getNextEntry();
            String fileName = "";
            while (ze != null) {
                // In MODE_NO_DIRS, directory entries are created as folders inside the
                // destination.
                if (mode == MODE_NO_DIRS && ze.isDirectory()) {
                    String dir = destDirectory + File.separator + ze.getName();
                    File dirFile = new File(dir);
                    if (isInsideDir(destDir, dirFile)) {
                        dirFile.mkdir();
                    }
                } else {

                    fileName = ze.getName();
                    // In MODE_INFO_ONLY only the entry named info.dat at the archive root is
                    // written; every other mode writes all file entries.
                    if (mode != MODE_INFO_ONLY || fileName.equals("info.dat")) {
                        File entryFile = new File(destDirectory + File.separator + fileName);
                        // Canonical paths resolve ".." and symbolic links, so an entry such as
                        // "../x" that leads outside the destination is skipped.
                        if (isInsideDir(destDir, entryFile)) {
                            String destinationPath = entryFile.getCanonicalPath();
                            // The canonical path is split at its last "/" into folder and file
                            // name, so intermediate folders are created even when the archive has
                            // no directory entries.
                            fileName = destinationPath.substring(destinationPath.lastIndexOf("/") + 1);
                            destinationPath = destinationPath.substring(0,destinationPath.lastIndexOf("/") );
                            File destFolder = new File(destinationPath);

                            destFolder.mkdirs();

                            File unzipedFile = new File(destFolder, fileName);
                            unzipedFile.createNewFile();
                            FileOutputStream fos = new FileOutputStream(unzipedFile);

                            int len = 0;
                            try {
                                // Reading from zis returns only the current entry's data and ends
                                // at the entry boundary.
                                while ((len = zis.read(buffer)) > 0) {
                                    fos.write(buffer, 0, len);
                                }
                            } finally {
                                fos.close();
                            }
                        }
                    }
                }
                ze = zis.getNextEntry();
                // In info-only mode, reading stops once info.dat has been written, so later
                // entries are never read.
                if (mode == MODE_INFO_ONLY && fileName.equals("info.dat")) {
                    try {
                        BufferedReader bBufReader = new BufferedReader(new FileReader(new File(destDirectory + File.separator + fileName)));
                        String line;
                        while ((line = bBufReader.readLine()) != null) {
                        }
                        bBufReader.close();
                    } catch (IOException e) {
                    }
                    break;
                }
            }
        } catch (Exception ioe) {
            ioe.printStackTrace();
            return false;
        } finally {
            if (zis != null) {
                try {
                    zis.close();
                } catch (IOException e) {
                }
            }
        }
        return true;
    }


    /**
     * The trailing separator stops a sibling with a shared prefix from counting as inside. For
     * example, with base "/data/app", "/data/app2/x" is rejected while "/data/app/x" passes. The
     * base folder itself is not inside.
     */
    private static boolean isInsideDir(File baseDir, File target) throws IOException {
        String base = baseDir.getCanonicalPath();
        String path = target.getCanonicalPath();
        return path.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
    }


    /**
     * Writes info.dat and the archive zipName into homeDir itself. Each name in fileNames is
     * resolved against homeDir, and names that do not exist are skipped.
     */
    public static void createBackupZip(String homeDir, String zipName, String[] fileNames) {
        ZipOutputStream zos = null;
        try {
            Date currentDate = new Date();
            String fd = "";

            for (int i = 0; i < 1; i++) {
                // The stamp is the year in four digits, month and day in two, a dash, then hour
                // and minute in two digits each, followed by a newline.
                fd = fd + String.format("%tY%tm%td-%tH%tM", currentDate, currentDate, currentDate,
                        currentDate, currentDate)+"\n";
            }
            FileOutputStream outputStream = new FileOutputStream(homeDir + File.separator +
                    "info.dat");
            outputStream.write(fd.getBytes());
            outputStream.flush();
            outputStream.close();

            FileOutputStream fos = new FileOutputStream(homeDir + File.separator + zipName);
            zos = new ZipOutputStream(fos);
            // Level 0 turns off compression, so the data is stored at full size.
            zos.setLevel(0);

            for (String fileName:fileNames) {
                File srcFile = new File(homeDir + File.separator + fileName);
                addToZip(zos, srcFile, "");
            }
            // info.dat is added after the listed files and so is the last entry in the archive.
            File infoFile = new File(homeDir + File.separator + "info.dat");
            addToZip(zos, infoFile, "");
            infoFile.delete();

            zos.flush();
            zos.close();
            fos.flush();
            fos.close();

        } catch (Exception e) {
            Log.e("",e.getMessage());
        } finally {
            if (zos != null) {
                try {
                    zos.close();
                } catch (IOException e) {
                }
            }
            // The stamp file is deleted again here so that a failure part way through does not
            // leave it in homeDir.
            new File(homeDir + File.separator + "info.dat").delete();
        }
    }
}
