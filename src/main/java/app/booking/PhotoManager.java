/*
 * Stores, lists and deletes photos that belong to a main-table record, with image files on disk
 * and their names in the database through PhotoDao. Each file operation first reads the backup
 * path from the app configuration and works in a photo subdirectory under it; an unset or empty
 * path makes the operation return early. Each photo has a full image and a thumbnail whose name is
 * the image name prefixed with "t". showPhotos creates that thumbnail on first display, and every
 * delete path removes it together with the image. Decoding samples large images down, applies the
 * EXIF rotation and retries with smaller regions when bitmap creation fails.
 */
package app.booking;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import app.reservation.view.PhotoThumbView;

import gmin.app.reservations.dds2.free.PhotoViewAct;
import gmin.app.reservations.dds2.free.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

import com.squareup.picasso.Callback;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;

public class PhotoManager {

    /**
     * The activity supplies resources, configuration and the photo_list view; dbHelper is only
     * passed on to PhotoDao.
     */
    Activity activity;
    DatabaseHelper dbHelper;
    
    /**
     * In decodeScaledBitmap this mode scales both axes by the width factor; any other mode value
     * scales each axis to its target on its own.
     */
    public static int MODE_STRETCH = 1;

    public PhotoManager(Activity activity, DatabaseHelper dbHelper) {
        this.activity = activity;
        this.dbHelper = dbHelper;
    }

    /**
     * Handles a delete request whose arg1 is the delete button id and whose obj is the photo id as
     * a Long. It removes the image and thumbnail files, then the database row, then the matching
     * thumbnail view.
     */
    public Handler.Callback deleteCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (msg.arg1 != R.id.delete_btn) {
                return false;
            }

            DatabaseInitializer eConfig = new DatabaseInitializer(activity);
            ContentValues configValues = DatabaseInitializer.loadConfig(activity);
            String backupDir = configValues.getAsString(activity.getResources().
                    getString(R.string.app_cfg_param_bcp_path));
            // Without a backup path the file location is unknown, so nothing is deleted, neither
            // files nor row.
            if (backupDir==null) return false;
            if (backupDir.equals("")) return false;
            
            String photoFileDir = backupDir + "/" + activity.getResources().
                    getString(R.string.photo_dir);

            // The cast unboxes obj, so obj must be a Long; any other type throws here.
            long id = (long) msg.obj;

            ContentValues values = PhotoDao.findPhoto(id, activity, dbHelper);
            if (values == null) return false;

            String fileName = values.getAsString(
                    activity.getResources().getString(R.string.tc_cuphoto_fname));

            // An exception here returns before the database row is deleted, so the photo stays
            // listed.
            try {
                File imgFile = new File(photoFileDir + "/" + fileName);
                imgFile.delete();

                if (new File(photoFileDir + "/" + "t" + fileName).exists()) {
                    new File(photoFileDir + "/" + "t" + fileName).delete();
                }
            } catch (Exception e) {
                return false;
            }

            // The row is deleted only after the files, because the file name is read from that
            // row.
            PhotoDao.deletePhoto(id, activity, dbHelper);

            boolean childFound = false;
            int index = 0;
            // The list can hold views other than thumbnails, so only PhotoThumbView children are
            // compared with the id; the first match is removed.
            for (int i = 0; i < 
                    ((LinearLayout)activity.findViewById(R.id.photo_list)).getChildCount(); i++) {
                if (((LinearLayout)activity.findViewById(R.id.photo_list)).getChildAt(i) instanceof
                        PhotoThumbView) {
                    if (((PhotoThumbView)((LinearLayout)activity.findViewById(R.id.photo_list)).
                            getChildAt(i)).photoId == id) {
                        childFound = true;
                        index = i;
                        break;
                    }
                }
            }
            
            if (childFound) {
                ((LinearLayout)activity.findViewById(R.id.photo_list)).removeViewAt(index);
            }
            
            // Returning false leaves the message unconsumed, so the Handler's own handleMessage
            // still runs after this callback.
            return false;
        }
    };
    

    // get a proper picture size(calculate in sample size)
    // to avoid the creation of bitmap with heap memory
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {

        // Returns a power of two that keeps both sampled sides at or above the request. Example: a
        // 4000x3000 image with a 200x150 request gives halves of 2000x1500, and size doubles to 2,
        // 4, 8 and 16. It stops at 16 because 2000/16 = 125 is below 200, and decoding at 16
        // yields 250x187.
        int size = 1;
        
        final int height = options.outHeight;
        final int width = options.outWidth;

        // An image already within the requested size keeps a sample size of 1.
        if (height > reqHeight || width > reqWidth) {
            size = 1;
            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            while ((halfHeight / size) >= reqHeight && (halfWidth / size) >= reqWidth) {
                size *= 2;
            }
        }

        return size;
    }
    
    /**
     * Maps the EXIF orientation tag to clockwise degrees (0, 90, 180 or 270). Mirrored
     * orientations, a missing tag and an unreadable file all give 0.
     */
    private static int readExifRotation(String photoPath) {
        int rotation = 0;
        
        try {
            File imageFile = new File(photoPath);
            ExifInterface exif = new ExifInterface(imageFile.getAbsolutePath());
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    rotation = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    rotation = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    rotation = 270;
                    break;
                case ExifInterface.ORIENTATION_NORMAL:
                default:
                    rotation = 0;
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        
        return rotation;
    }

    
    /**
     * Decodes filePath, scales it to width by height and rotates it by its EXIF orientation.
     * Passing -1 as width keeps the native size. Returns null if the file cannot be decoded or
     * every attempt to build the final bitmap fails.
     */
    public static Bitmap decodeScaledBitmap(String filePath, int width, int height, int mode) {


        // Create bitmap options to calculate and use sample size
        BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
        bitmapOptions.inScaled = true;

        // First decode with inJustDecodeBounds=true to check dimensions
        bitmapOptions.inJustDecodeBounds = true;
        // RGB_565 uses two bytes per pixel and drops alpha, halving memory compared with the
        // default ARGB_8888.
        bitmapOptions.inPreferredConfig = Bitmap.Config.RGB_565;
        // With inJustDecodeBounds set, this call only fills outWidth and outHeight; it returns no
        // bitmap.
        BitmapFactory.decodeFile(filePath, bitmapOptions);
        
        if (width==-1 || width == -1) {
            bitmapOptions.inSampleSize = 1;
        }
        else {
            // Sampling only reduces by powers of two; the matrix below does the exact scaling to
            // the target size.
            bitmapOptions.inSampleSize = calculateInSampleSize(bitmapOptions, width * 1, height * 1);
        }
        
        // Load the bitmap with a sample size set
        bitmapOptions.inJustDecodeBounds = false;
        Bitmap bitmap = BitmapFactory.decodeFile(filePath, bitmapOptions);

        //Do we actually have an image to work with?
        if (bitmap == null) {
            return null;
        }
        
        int sourceWidth = bitmap.getWidth();
        int sourceHeight = bitmap.getHeight();

        float scaleWidth = 1;
        float scaleHeight = 1;

        // Example in stretch mode: a sampled 250x187 bitmap with width 120 gives 0.48 on both
        // axes, about 120x90; in other modes the height factor is height divided by 187.
        if (width != -1) {
            scaleWidth = ((float) width) / sourceWidth;
            if (mode != MODE_STRETCH)
                scaleHeight = ((float) height) / sourceHeight;
            else
                scaleHeight = scaleWidth;
        }

        Matrix matrix = new Matrix();
        if (width != -1) {
            matrix.postScale(scaleWidth, scaleHeight);
        }
        // Rotation is added after scaling, so the output swaps width and height for 90 and 270
        // degrees.
        int rotation = readExifRotation(filePath);
        matrix.postRotate(rotation);

        boolean success = false;
        
        Bitmap rotatedBitmap = null;
        // Up to four attempts. Each failure shrinks the source region to 75% per side from the
        // top-left corner, so a later success covers only part of the image, for example 75% then
        // about 56% of the width. If all four attempts fail, the result is null.
        for(int i=0; i<4; i++) {
            try {
                rotatedBitmap = Bitmap.createBitmap(bitmap,
                        0, 0, sourceWidth, sourceHeight,
                        matrix, false);
                success = true;
            } catch (Exception | OutOfMemoryError e) {
                sourceWidth = (int) (sourceWidth * .75);
                sourceHeight = (int) (sourceHeight * .75);
            }

            if (success) {
                break;
            }
        }

        return rotatedBitmap;
    }


    public static void loadImageWithSpinner(Context context, String imageUrl, ImageView imageView, View spinner) {
        Picasso.with(context)
                .load("file:///"+imageUrl)
                .fit()
                .memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE)
                .into(imageView, new Callback() {
                    @Override
                    public void onError() {
                        spinner.setVisibility(View.GONE);
                    }

                    @Override
                    public void onSuccess() {
                        spinner.setVisibility(View.GONE);
                    }
                });
    }
    

    /**
     * Deletes the image and thumbnail files of every photo of one main-table record; the database
     * rows are left untouched.
     */
    public static void deleteAllPhotoFiles(long mainTableId,
                                           Activity activity,
                                           DatabaseHelper dbHelper) {

        DatabaseInitializer eConfig = new DatabaseInitializer(activity);
        ContentValues configValues = DatabaseInitializer.loadConfig(activity);
        String backupDir = configValues.getAsString(activity.getResources().
                getString(R.string.app_cfg_param_bcp_path));
        if (backupDir==null) return;
        if (backupDir.equals("")) return;

        String photoFileDir = backupDir + "/" + activity.getResources().
                getString(R.string.photo_dir);
        ArrayList<IdValuePair> list = PhotoDao.findPhotos(mainTableId, activity, dbHelper);
        
        // A null list means there is nothing to delete; failures on single files are ignored so
        // the loop goes on to the next photo.
        if (list==null) return;

        for (IdValuePair ivp : list) {
            ContentValues values = ivp.getValues();
            String fileName = values.getAsString(activity.getResources().
                    getString(R.string.tc_cuphoto_fname));

            File imgFile = new File(photoFileDir + "/" + fileName);
            try {
                imgFile.delete();
            } catch(Exception e) { }

            File thumbFile = new File(photoFileDir + "/" + "t" + fileName);
            try {
                thumbFile.delete();
            } catch(Exception e) { }
        }
    }
    
    
    /**
     * Deletes the image and thumbnail files of a single photo id; its database row stays, and the
     * files must go before the row because the row holds the file name.
     */
    public static void deletePhotoFiles(long id,
                                        Activity activity,
                                        DatabaseHelper dbHelper) {

        String photoFileDir = null;
        DatabaseInitializer eConfig = new DatabaseInitializer(activity);
        ContentValues configValues = DatabaseInitializer.loadConfig(activity);
        String backupDir = configValues.getAsString(activity.getResources().
                getString(R.string.app_cfg_param_bcp_path));
        if (backupDir==null) return;
        if (backupDir.equals("")) return;
        
        photoFileDir = backupDir + "/" + activity.getResources().
                getString(R.string.photo_dir);


        ContentValues values = PhotoDao.findPhoto(id, activity, dbHelper);
        if (values == null) return;

        String fileName = values.getAsString(
                activity.getResources().getString(R.string.tc_cuphoto_fname));

        File imgFile = new File(photoFileDir + "/" + fileName);
        try {
            imgFile.delete();
        } catch(Exception e) { }

        File thumbFile = new File(photoFileDir + "/" + "t" + fileName);
        try {
            thumbFile.delete();
        } catch(Exception e) { }
    }

    
    /**
     * Moves the file at imagePath into the photo directory under its own name and then records it
     * in the database for mainTableId. If the copy fails, it returns with no row added and the
     * source kept. A file with the same name already in the directory is overwritten.
     */
    public void savePhoto(Context context, long mainTableId, String imagePath) {
        
        if (imagePath==null) return;
        if (imagePath.equals("")) return;
        
        String fileName;
        String filePath;
        try {
            File file = new File(imagePath);
            fileName = file.getName();
            filePath = file.getAbsolutePath().replace(file.getName(),"");
        } catch (Exception e) {
            return;
        }

        DatabaseInitializer eConfig = new DatabaseInitializer(activity);
        ContentValues configValues = DatabaseInitializer.loadConfig(activity);
        String backupDir = configValues.getAsString(activity.getResources().
                getString(R.string.app_cfg_param_bcp_path));
        if (backupDir==null) return;
        if (backupDir.equals("")) return;
        
        String photoFileDir = backupDir + "/" + activity.getResources().
                getString(R.string.photo_dir);
        InputStream in = null;
        OutputStream out = null;
        try {

            byte[] buff = new byte[1024];

            // mkdirs also creates missing parent directories below the backup path.
            File directory = new File(photoFileDir);
            if (!directory.exists()) {
                directory.mkdirs();
            }

            in = new FileInputStream(imagePath);
            out = new FileOutputStream(photoFileDir + "/" + fileName);
            int read;
            while ((read = in.read(buff)) != -1) {
                out.write(buff, 0, read);
            }
            in.close();
            out.flush();
            out.close();
            // A thumbnail left from an earlier photo with the same name is removed, so showPhotos
            // builds a fresh one from the new image.
            new File(photoFileDir + "/" + "t" + fileName).delete();
            
            // The source is deleted once its copy is complete, so this works as a move.
            new File(imagePath).delete();
            
        } catch (Exception e) {
            try { if (in != null) in.close(); } catch (Exception e2) { }
            try { if (out != null) out.close(); } catch (Exception e2) { }
            return;
        }

        ContentValues values = new ContentValues();
        values.put(activity.getResources().getString(R.string.tc_cuphoto_cuId), mainTableId);
        values.put(activity.getResources().getString(R.string.tc_cuphoto_fname), fileName);
        PhotoDao.insertPhoto(values, activity, dbHelper);
        new File(imagePath).delete();
    }
    

    /**
     * Clears the container and fills it with one clickable thumbnail per photo of mainTableId.
     * Decoding and file work happen on the calling thread, and every change to the container is
     * posted to the handler. Because the clear is posted first, it runs before the additions.
     */
    public void showPhotos(Handler handler, ProgressDialog dialog, LinearLayout container, long mainTableId, String cuName) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                container.removeAllViews();
            }
        });

        DatabaseInitializer eConfig = new DatabaseInitializer(activity);
        ContentValues configValues = DatabaseInitializer.loadConfig(activity);
        String backupDir = configValues.getAsString(activity.getResources().
                getString(R.string.app_cfg_param_bcp_path));
        if (backupDir==null) return;
        if (backupDir.equals("")) return;
        
        String photoFileDir = backupDir + "/" + activity.getResources().
                getString(R.string.photo_dir);


        ArrayList<IdValuePair> list = PhotoDao.findPhotos(mainTableId, activity, dbHelper);
        if (list==null) return;

        for (IdValuePair ivp : list) {
            ContentValues values = ivp.getValues();
            String fileName = values.getAsString(activity.getResources().
                    getString(R.string.tc_cuphoto_fname));

            File origFile = new File(photoFileDir + "/" + fileName);
            String thumbFilePath = photoFileDir + "/" + "t" + fileName;
            File thumbFile = new File(thumbFilePath);

            Bitmap thumbBitmap;
            // A thumbnail missing on disk is decoded from the full image at the landscape
            // thumbnail size and saved for later calls. If decoding gave null, compress throws
            // inside the try, so the catch deletes the partial file and the null check below skips
            // the photo.
            if (thumbFile.exists() == false) {
                thumbBitmap = decodeScaledBitmap(photoFileDir + "/" + fileName,
                        activity.getResources().getDimensionPixelSize(R.dimen.photoThumb_landWidth),
                        activity.getResources().getDimensionPixelSize(R.dimen.photoThumb_landHeight),
                        MODE_STRETCH);

                FileOutputStream out = null;
                try {
                    out = new FileOutputStream(thumbFile);
                    // JPEG at quality 100 keeps the saved thumbnail as close as possible to the
                    // decoded bitmap.
                    thumbBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                    out.flush();
                    out.close();
                } catch (Exception e) {
                    try { if (out != null) out.close(); } catch (Exception e2) { }
                    thumbFile.delete();
                }

            } else {
                // A saved thumbnail is already the right size, so it is decoded at native size,
                // with EXIF rotation still applied.
                thumbBitmap = decodeScaledBitmap(thumbFilePath, -1, -1, MODE_STRETCH);
            }

            if (thumbBitmap==null) continue;

            // The photo id stored in the view is what deleteCallback compares to find the view to
            // remove.
            PhotoThumbView ptv = new PhotoThumbView(activity, ivp.getId());
            ptv.setImageBitmap(thumbBitmap);
            LinearLayout.LayoutParams lps = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            lps.leftMargin = activity.
                    getResources().getDimensionPixelSize(R.dimen.formInputEntries_marginH);
            lps.rightMargin = 0;

            ptv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Handler handler2 = new Handler();
                    handler2.post(new Runnable() {
                        @Override
                        public void run() {
                            // The viewer gets the photo id, the photo directory and the name
                            // passed in as cuName; its result returns under request code 21091.
                            Intent intent = new Intent(activity, PhotoViewAct.class);
                            intent.putExtra("id", ivp.getId());
                            intent.putExtra("pfd", photoFileDir);
                            intent.putExtra("cn", cuName);
                            activity.startActivityForResult(intent, 21091);
                        }
                    });
                }
            });

            handler.post(new Runnable() {
                @Override
                public void run() {
                    container.addView(ptv, lps);
                    container.invalidate();
                }
            });
        }
    }
}
