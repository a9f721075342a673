/*
 * Holds static helpers used around the player: dp and pixel conversion, bitmap effects and bounds,
 * list union and intersection, reading album art from an MP3, and setID3Data, which rewrites a
 * song's ID3v2 tag. setID3Data follows the same rename, save and fallback sequence as the tag
 * editor's remove button, then re-registers the item in the app's song map.
 */
package com.pelnotra.audioplayer.chromecastaudio.free;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.mpatric.mp3agic.ID3v2;
import com.mpatric.mp3agic.ID3v24Tag;
import com.mpatric.mp3agic.Mp3File;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class Utility {
    // Convert dp to pixels
    public static int dp2p(Context context, int dp)
    {
        // Get the Resources object
        Resources r = context.getResources();
        DisplayMetrics metrics = r.getDisplayMetrics();
        // The density is divided by an extra 1.5, so at densityDpi 480 the factor is 480/160/1.5 =
        // 2 and 10 dp gives 20 px; the cast truncates.
        float px= dp * (metrics.densityDpi / 160f / 1.5f);

        return (int) px;
    }

    public static int p2dp(Context context, int pixels)
    {
        Resources r = context.getResources();
        DisplayMetrics metrics = r.getDisplayMetrics();

        // Inverse of dp2p: at densityDpi 480, 1.5*20/3 = 10, so 20 px gives 10 dp.
        float dp = 1.5f * pixels / (metrics.densityDpi / 160f);

        return (int) dp;
    }


    // Rounded Corners for Thumb Album cover

    // Bitmaps with RGB_565 encoding support only opaque colors
    // With transparent colors, ARGB_8888 is the only other config that can be used to create a valid Bitmap.
    // Use ARGB_8888 for Transparent colors.
    public static Bitmap getRoundedCornerBitmap(Bitmap bitmap, int pixels)
    {
        try
        {
            // The output is ARGB_8888 because the cut-away corners must be transparent.
            Bitmap result = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(),
                                                 Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(result);
            final int color = 0xff424242;
            final Paint paint = new Paint();
            final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
            final RectF rectF = new RectF(rect);

            paint.setAntiAlias(true);
            // The canvas starts fully transparent, then an opaque rounded rectangle with radius
            // pixels on both axes marks the area to keep.
            canvas.drawARGB(0, 0, 0, 0);
            paint.setColor(color);
            canvas.drawRoundRect(rectF, pixels, pixels, paint);

            // SRC_IN draws the source bitmap only where the rounded rectangle was painted, so the
            // corners stay transparent.
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));

            canvas.drawBitmap(bitmap, rect, rect, paint);


            return result;

        }
        catch (Exception ex)
        {
            // Any exception returns the input bitmap unchanged instead of a rounded copy.
            return bitmap;
        }

    }


    /* Checks if external storage is available for read and write */
    public static boolean isExternalStorageWritable() {
        String state = Environment.getExternalStorageState();
        // Only a read-write mount counts; a read-only mount returns false.
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            return true;
        }
        return false;
    }

    // Return File Extn
    public static String getFileExt(String fileName){
        // Returns the text after the last dot, e.g. "song.mp3" gives "mp3"; a name with no dot
        // gives lastIndexOf -1, so the whole name comes back.
        return fileName.substring(fileName.lastIndexOf(".")+1,fileName.length());
    }

    /**
     * Writes id3Data into the song's ID3v2 tag, then updates the item and the app's song map;
     * every error is caught and shown as a toast, so callers never see an exception.
     */
    public static void setID3Data(MainActivity context, MusicRetriever.Item item, ID3Data id3Data) {
        try
        {
            boolean newfileCreated = false;


            if (!isExternalStorageWritable()) {
                Toast.makeText(context, "Cannot write to SD Card/External Storage...", Toast.LENGTH_LONG).show();

            } else {
                Mp3File mp3file = new Mp3File(item.path);

                File oldFile = new File(item.getPath());
                File folder = oldFile.getParentFile();
                File newFile = null;
                // The original is renamed to "old" plus its name so the rewritten file can be
                // saved under the original path while it is read from the renamed copy.
                File renFile = new File(folder, "old" + oldFile.getName());

                boolean renamed = false;
                try {
                    renamed = oldFile.renameTo(renFile);
                    if (renamed) {
                        mp3file = new Mp3File( renFile.getAbsolutePath());
                        newFile = oldFile;
                        oldFile = renFile;
                    }
                } catch (Exception ex) {
                    Log.e("TagEditor", "Error Renaming " + ex.getMessage());
                }

                if (!renamed) {
                    // Without a rename the output goes beside the original as "new_" plus its
                    // name, e.g. song.mp3 gives new_song.mp3.
                    newFile = new File(new File(item.path).getParentFile(), "new_" + oldFile.getName());
                    newfileCreated = true;
                }


                try {
                    ID3v2 id3v2Tag;
                    // An existing ID3v2 tag is edited in place; when there is none, any ID3v1 tag
                    // is removed and a new ID3v2.4 tag is attached.
                    if (mp3file.hasId3v2Tag()) {
                        id3v2Tag = mp3file.getId3v2Tag();
                    } else {
                        if (mp3file.hasId3v1Tag()) {
                            mp3file.removeId3v1Tag();
                        }
                        // we need to create new tag
                        id3v2Tag = new ID3v24Tag();
                        mp3file.setId3v2Tag(id3v2Tag);
                    }

                    if (id3Data.cover != null)
                    {
                        ByteArrayOutputStream stream = new ByteArrayOutputStream();
                        // The cover is re-encoded as JPEG at quality 100 before it is embedded.
                        id3Data.cover.compress(Bitmap.CompressFormat.JPEG, 100, stream);
                        byte[] imageInByte = stream.toByteArray();

                        id3v2Tag.setAlbumImage(imageInByte, "image/jpeg");
                    }

                    // create a new id3v2 tag or change existing data

                    if(id3Data.album != null )
                        id3v2Tag.setAlbum(id3Data.album);
                    if(id3Data.title != null )
                        id3v2Tag.setTitle(id3Data.title);
                    if(id3Data.artist != null )
                        id3v2Tag.setArtist(id3Data.artist);
                    if (id3Data.genre != -1 )
                        id3v2Tag.setGenre( id3Data.genre);

                    if (id3Data.composer != null )
                        id3v2Tag.setComposer(id3Data.composer);
                    if (id3Data.url != null )
                        id3v2Tag.setUrl(id3Data.url);
                    if (id3Data.year != -1 )
                        id3v2Tag.setYear("" + id3Data.year);
                    if (id3Data.track != -1 )
                        id3v2Tag.setTrack("" + id3Data.track);
                    if (id3Data.lyrics != null )
                        id3v2Tag.setLyrics(id3Data.lyrics);

                    mp3file.save(newFile.getAbsolutePath());


                } catch (Exception ex) {
                    // saving next to the original failed, fall back to the public music folder
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                        // the original goes back to its own name
                        if (renamed)
                            oldFile.renameTo(newFile);
                        Toast.makeText(context, "Cannot write to SD Card/External Storage...", Toast.LENGTH_LONG).show();
                        return;
                    }
                    // On KitKat and later the copy goes into the public Music folder under the
                    // original file name.
                    newFile = new File(Environment.getExternalStoragePublicDirectory(
                            Environment.DIRECTORY_MUSIC), new File(item.path).getName());

                    try {
                        mp3file.save(newFile.getAbsolutePath());
                    } catch (Exception saveEx) {
                        // the original goes back to its own name before the error is reported
                        if (renamed)
                            oldFile.renameTo(new File(item.path));
                        // The rename is undone before the rethrow, and the outer catch reports the
                        // error.
                        throw saveEx;
                    }
                    newfileCreated = true;
                }
                // Only a file saved to a new path is announced to the media scanner.
                if (newfileCreated) {

                    //  scan SD card or external storage and refresh media player
                    Uri contentUri = Uri.fromFile(newFile);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {

                        Intent mediaScanIntent = new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE");
                        mediaScanIntent.setData(contentUri);
                        context.sendBroadcast(mediaScanIntent);
                    } else {

                        //Full reScan of Sd Cards
                        context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, contentUri));
                    }
                }

                // The playlist is looked up before removal so the item can be re-put under it
                // after its fields change.
                MuzigridApplication.PlayList curPlayList = context.mApp.getPlayList(item);
                context.mApp.songs.remove(item);
                try
                {
                    // Deletes the renamed copy, or the original itself when the rename failed; a
                    // failed delete is caught by the exists check below.
                    oldFile.delete();
                } catch (Exception ex){
                    Log.e("TagEditor", "Error deleting File " + oldFile.getAbsolutePath() + ex.getMessage());
                }

                if (oldFile.exists())
                {
                    context.mApp.addToTrash(item);
                }

                // The item follows the same null and -1 rules as the tag, but its path is always
                // updated to the saved file.
                if(id3Data.album != null )
                item.album = id3Data.album;
                if(id3Data.title != null )
                item.title = id3Data.title;
                if(id3Data.artist != null )
                item.artist = id3Data.artist;
                if (id3Data.composer != null )
                item.composer = id3Data.composer;

                if (id3Data.year != -1 )
                    item.year = id3Data.year;
                if (id3Data.track != -1 )
                     item.track = id3Data.track;

                item.path = newFile.getAbsolutePath();
                try {
                    context.mApp.processMetadata(item);
                }catch (Exception ex){};

                context.mApp.songs.put(item, curPlayList);


                context.mApp.setSaveRequired();
            }

        }
        catch (Exception ex){
            Log.e("===TagEditor", "ERROR:" + ex.getMessage());
            Toast.makeText(context, "ERROR:" + ex.getMessage(), Toast.LENGTH_LONG).show();

        }

    }

    /**
     * Duplicates across and within both lists collapse through the HashSet, and the result order
     * is not defined; [a,b] and [b,c] give a, b and c in some order.
     */
    public static <T> ArrayList<T> union(List<T> list1, List<T> list2) {
        Set<T> set = new HashSet<T>();

        set.addAll(list1);
        set.addAll(list2);

        return new ArrayList<T>(set);
    }

    /**
     * Keeps list1's order and its duplicates: [a,a,b] with [a] gives [a,a]; each contains call
     * scans list2, so cost grows with the product of the sizes.
     */
    public static <T> List<T> intersection(List<T> list1, List<T> list2) {
        List<T> list = new ArrayList<T>();

        for (T t : list1) {
            if(list2.contains(t)) {
                list.add(t);
            }
        }

        return list;
    }

    /**
     * Returns the ID3v2 embedded image bytes; null when there is no ID3v2 tag, no image, or the
     * file cannot be read.
     */
    public static byte [] getAlbumArtData(String filename, boolean cropToSquare)
    {
        try
        {
            Mp3File mp3file = new Mp3File( filename);

            if (mp3file.hasId3v2Tag()) {
                ID3v2 id3v2Tag = mp3file.getId3v2Tag();
                return id3v2Tag.getAlbumImage();
            }
        }
        catch (Exception ex){}

        return null;
    }

    public static Bitmap prepareAlbumArt(String filename, boolean large){
        Bitmap bitmap = null;
        try {

            byte [] imageData = Utility.getAlbumArtData(filename, large);
            if (imageData != null) {

                // First decode with inJustDecodeBounds=true to check dimensions
                final BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                // With inJustDecodeBounds only outWidth and outHeight are filled, and no pixels
                // are allocated.
                bitmap = BitmapFactory.decodeByteArray(imageData, 0, imageData.length, options);

                // The target edge is 512 for large art and 128 otherwise.
                final int REQUIRED_SIZE = large ? 512 : 128;

                // Find the correct scale value. It should be the power of 2.

                int width_tmp = options.outWidth, height_tmp = options.outHeight;
                int scale = 1;
                while (true) {
                    // Halving stops as soon as either half would drop below the target, so scale
                    // is a power of two: a 2000x2000 image at target 128 halves to 1000, 500 and
                    // 250 and stops, giving scale 8.
                    if (width_tmp / 2 < REQUIRED_SIZE
                            || height_tmp / 2 < REQUIRED_SIZE) {
                        break;
                    }
                    width_tmp /= 2;
                    height_tmp /= 2;
                    scale *= 2;
                }

                // decode with inSampleSize
                BitmapFactory.Options options2 = new BitmapFactory.Options();
                options2.inSampleSize = scale;
                // Decoding with inSampleSize 8 yields roughly 250x250 in that example.
                bitmap = BitmapFactory.decodeByteArray(imageData, 0, imageData.length, options2);

            }

        }
        catch (Exception ex){

        }
        // Null when there is no art or decoding throws.
        return bitmap;
    }

    public static Bitmap screenShot(View view) {
        // The view must already have a nonzero width and height, since createBitmap rejects zero
        // sizes.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        view.draw(canvas);
        return bitmap;
    }

    public static void invertColors(Drawable drawableEntry){
        // Maps each color channel c to 255 - c and leaves alpha unchanged, so a red value of 200
        // becomes 55.
        float[] colorMatrix_Negative = {
                -1.0f, 0, 0, 0, 255, //red
                0, -1.0f, 0, 0, 255, //green
                0, 0, -1.0f, 0, 255, //blue
                0, 0, 0, 1.0f, 0  //alpha
        };

        ColorFilter colorFilter_Negative = new ColorMatrixColorFilter(colorMatrix_Negative);
        // The filter is set on the given drawable itself, not on a copy.
        drawableEntry.setColorFilter(colorFilter_Negative);
    }


    /**
     * Only the image bounds and type are read into the returned options; no pixels are decoded.
     */
    public static BitmapFactory.Options getBitmapOptionsWithoutDecoding(String filePath) {
        final BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filePath, opts);
        return opts;
    }
}
