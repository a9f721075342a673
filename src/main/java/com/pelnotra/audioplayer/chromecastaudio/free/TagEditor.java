/*
 * Shows a full-screen dialog for editing one song's tags and writes them back to the MP3 file.
 * showTagEditor builds the dialog and wires the save and remove buttons, shows it, and then calls
 * refreshTagEditor, which reads the file's ID3v2 tag (or its ID3v1 tag) into the tags array and
 * the edit fields. That order is required because refreshTagEditor returns early unless the dialog
 * is showing. Save hands the fields to Utility.setID3Data, which writes an ID3v2 tag. Remove
 * strips ID3v2 and writes ID3v1 itself, using the same rename, save and fallback steps. Both paths
 * then update mItem and put it back into mApp.songs.
 */
package com.pelnotra.audioplayer.chromecastaudio.free;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.support.v7.app.AppCompatDialog;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.gc.materialdesign.views.ButtonFlat;
import com.mpatric.mp3agic.ID3v1;
import com.mpatric.mp3agic.ID3v1Genres;
import com.mpatric.mp3agic.ID3v1Tag;
import com.mpatric.mp3agic.ID3v2;
import com.mpatric.mp3agic.Mp3File;

import java.io.File;

public class TagEditor {
    MainActivity mainActivity = null;
    MuzigridApplication mApp;
    /* tag values */
    String[] tags;
    int tagTextIndex;
    EditText etitle, ealbum, eartist, eyear, ecomposer, etrack;
    AppCompatDialog tagEditorDialog;
    /**
     * The song being edited; after a successful write its fields and path are rewritten to match
     * the saved file.
     */
    MusicRetriever.Item mItem;

    public TagEditor(MainActivity mainActivity, MusicRetriever.Item item)
    {
        // tags holds eight slots filled by refreshTagEditor: 0 title, 1 artist, 2 album, 3 genre
        // name, 4 year, 5 composer, 6 URL, 7 lyrics.
        tags = new String[8];
        tagTextIndex = 0;
        this.mainActivity = mainActivity;
        mApp = mainActivity.mApp;
        mItem = item;
    }

    public void dismissDialog()
    {
        if (isShowing())
            tagEditorDialog.dismiss();
    }

    /**
     * False until showTagEditor has run at least once, because the dialog is only created there.
     */
    public boolean isShowing()
    {
        return (tagEditorDialog!=null && tagEditorDialog.isShowing());
    }

    /**
     * Does nothing while the dialog is already showing, so repeated calls don't stack dialogs;
     * each new showing builds a fresh dialog and rebinds every edit field.
     */
    public void showTagEditor() {
        if ( (tagEditorDialog == null || !tagEditorDialog.isShowing()) ) {

            // The dialog opens only when checksum is non-negative or HAS_SKU_ALBUM is set;
            // otherwise the restriction is shown and no dialog is created.
            if (! ( mApp.checksum  >=  0 || mApp.HAS_SKU_ALBUM )) {
                mainActivity.showRestriction();
                return ;
            }

            mApp.mShowTagEditorDialog = false;

            tagEditorDialog = new AppCompatDialog(mainActivity);
            tagEditorDialog.setContentView(R.layout.tageditor);
            tagEditorDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                                                ViewGroup.LayoutParams.MATCH_PARENT);
            tagEditorDialog.setTitle("Muzigrid Tag Editor");

            ButtonFlat deleteButton = (ButtonFlat) tagEditorDialog.findViewById(R.id.rmbutton);
            Spinner dropdown = (Spinner) tagEditorDialog.findViewById(R.id.genres);
            // The spinner lists the ID3v1 genres in their own order, so a selected position equals
            // the numeric genre code that is written, and a code read from the file can be passed
            // straight to setSelection.
            String[] items = ID3v1Genres.GENRES;
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(mainActivity, android.R.layout.simple_spinner_item, items);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            dropdown.setAdapter(adapter);

            // The tag fields of the edited song
            etitle =
                    (EditText) tagEditorDialog.findViewById(R.id.tracktitle);
            ealbum =
                    (EditText) tagEditorDialog.findViewById(R.id.album);
            eartist =
                    (EditText) tagEditorDialog.findViewById(R.id.artist);
            eyear =
                    (EditText) tagEditorDialog.findViewById(R.id.year);
            etrack =
                    (EditText) tagEditorDialog.findViewById(R.id.track);
            ecomposer =
                    (EditText) tagEditorDialog.findViewById(R.id.composer);


            // Find the button with ID save
            // and assign a button click listener to it
            ButtonFlat save = (ButtonFlat) tagEditorDialog
                    .findViewById(R.id.savebutton);


            save.setOnClickListener(new View.OnClickListener() {

                public void onClick(View v) {
                    ID3Data id3Data = new ID3Data();
                    id3Data.title = etitle.getText().toString();
                    id3Data.album = ealbum.getText().toString();
                    id3Data.artist = eartist.getText().toString();
                    id3Data.composer = ecomposer.getText().toString();
                    // The URL is not editable here, so the value refreshTagEditor read is passed
                    // through; for an ID3v1-only file it is the empty string.
                    id3Data.url = tags[6];

                    // A blank or non-numeric year or track leaves the field at whatever ID3Data
                    // starts with; setID3Data skips year and track only when they are -1.
                    try{  id3Data.year = Integer.parseInt(eyear.getText().toString());
                    } catch (Exception ex){}

                    try{  id3Data.track =  Integer.parseInt(etrack.getText().toString());
                    } catch (Exception ex){}

                    id3Data.genre = dropdown.getSelectedItemPosition();

                    // setID3Data catches its own errors and reports them with a toast, so the
                    // dialog is dismissed whether or not the write succeeded.
                    Utility.setID3Data(mainActivity,mItem,id3Data);
                    tagEditorDialog.dismiss();

                }
            });

            // Find the button with ID remove
            // and assign a button click listener to it:
            // it drops the ID3v2 tag and writes the fields as an ID3v1 tag
            deleteButton.setOnClickListener(new View.OnClickListener()
            {
                public void onClick(View v)
                {

                    try {
                        String title = etitle.getText().toString();
                        String album = ealbum.getText().toString();
                        String artist = eartist.getText().toString();
                        // Unlike save, an unparsable year or track falls back to 0 here and is
                        // written into the tag as "0".
                        int year=0;
                        try{  year = Integer.parseInt(eyear.getText().toString());
                        } catch (Exception ex){}
                        int track=0;
                        try{  track =  Integer.parseInt(etrack.getText().toString());
                        } catch (Exception ex){}
                        int genre = dropdown.getSelectedItemPosition();

                        boolean newfileCreated = false;


                        if (!Utility.isExternalStorageWritable()) {
                            Toast.makeText(mainActivity, "Cannot write to SD Card/External Storage...", Toast.LENGTH_LONG).show();

                        } else {
                            // This instance is opened from the original path before any rename, so
                            // if the rename fails it is the one saved to the new_ file.
                            Mp3File mp3file = new Mp3File(mItem.path);

                            File oldFile = new File(mItem.getPath());
                            File folder = oldFile.getParentFile();
                            File newFile = null;
                            // The original is renamed to "old" plus its name so the rewritten file
                            // can be saved under the original path while the source it is read
                            // from has another name.
                            File renFile = new File(folder, "old" + oldFile.getName());

                            boolean renamed = false;
                            try {
                                renamed = oldFile.renameTo(renFile);
                                // After a rename the file is re-read from the renamed copy,
                                // newFile takes the original path and oldFile points at the copy,
                                // which is deleted later; for example song.mp3 is read as
                                // oldsong.mp3 and written back as song.mp3.
                                if (renamed) {
                                    mp3file = new Mp3File( renFile.getAbsolutePath());
                                    newFile = oldFile;
                                    oldFile = renFile;
                                }
                            } catch (Exception ex) {
                                Log.e("TagEditor", "Error Renaming " + ex.getMessage());
                            }

                            if (!renamed) {
                                // Without a rename the output goes beside the original as "new_"
                                // plus the typed title plus the original extension, so title Intro
                                // on track.mp3 gives new_Intro.mp3; it is a new path, so it is
                                // flagged for a media scan.
                                newFile = new File(new File(mItem.path).getParentFile(), "new_" + title+ "." + Utility.getFileExt(mItem.path));
                                newfileCreated = true;
                            }


                            try {
                                ID3v1 id3v1Tag;
                                // ID3v2 is stripped so only the ID3v1 tag carries the data; an
                                // existing v1 tag is edited in place, otherwise a new one is
                                // attached.
                                if (mp3file.hasId3v2Tag()) {
                                    mp3file.removeId3v2Tag();
                                }
                                if (mp3file.hasId3v1Tag()) {
                                    id3v1Tag = mp3file.getId3v1Tag();
                                } else {
                                    // we need to create new tag
                                    id3v1Tag = new ID3v1Tag();
                                    mp3file.setId3v1Tag(id3v1Tag);
                                }


                                // create a new id3v1 tag or change existing data
                                id3v1Tag.setAlbum(album);
                                id3v1Tag.setTitle(title);
                                id3v1Tag.setArtist(artist);
                                id3v1Tag.setGenre( genre);
                                id3v1Tag.setYear(""+year);
                                id3v1Tag.setTrack("" + track );

                                mp3file.save(newFile.getAbsolutePath());


                            } catch (Exception ex) {
                                // saving next to the original failed, fall back to the public music folder
                                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                                    // The original goes back to its own name.
                                    if (renamed)
                                        oldFile.renameTo(newFile);
                                    // Before KitKat there is no fallback location: the error is
                                    // reported and the method returns before the song list is
                                    // touched.
                                    Toast.makeText(mainActivity, "Cannot write to SD Card/External Storage...", Toast.LENGTH_LONG).show();
                                    return;
                                }
                                // On KitKat and later the copy goes into the public Music folder
                                // under the original file name, and newFile points there so the
                                // item's path follows it.
                                newFile = new File(Environment.getExternalStoragePublicDirectory(
                                        Environment.DIRECTORY_MUSIC), new File(mItem.path).getName());

                                // If this second save throws too, the original goes back to its
                                // own name, the outer handler reports the error and the song list
                                // is left as it was.
                                try {
                                    mp3file.save(newFile.getAbsolutePath());
                                } catch (Exception saveEx) {
                                    if (renamed)
                                        oldFile.renameTo(new File(mItem.path));
                                    throw saveEx;
                                }
                                // The fallback file is always at a new location, so it is
                                // announced to the media scanner.
                                newfileCreated = true;
                            }
                            // Only files written to a new path are announced; a save back over the
                            // original path is not.
                            if (newfileCreated) {

                                //  scan SD card or external storage and refresh media player
                                Uri contentUri = Uri.fromFile(newFile);
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {

                                    Intent mediaScanIntent = new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE");
                                    mediaScanIntent.setData(contentUri);
                                    mainActivity.sendBroadcast(mediaScanIntent);
                                } else {

                                    //Full reScan of Sd Cards
                                    mainActivity.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, contentUri));
                                }
                            }

                            // The playlist is looked up before the item is removed, so the item
                            // can be put back under the same playlist once its fields and path
                            // change.
                            MuzigridApplication.PlayList curPlayList = mApp.getPlayList(mItem);
                            mApp.songs.remove(mItem);
                            try
                            {
                            // Deletes the renamed copy, or the original itself when no rename
                            // happened; File.delete reports failure by its return value, which the
                            // exists check below catches.
                            oldFile.delete();
                            } catch (Exception ex){
                                Log.e("TagEditor", "Error deleting File " + oldFile.getAbsolutePath() + ex.getMessage());
                            }

                            if (oldFile.exists())
                            {
                                // A file that could not be deleted is passed to the trash together
                                // with the item.
                                mApp.addToTrash(mItem);
                            }

                            mItem.album = album;
                            mItem.artist = artist;
                            mItem.title = title;
                            // path now names whichever of the three destinations was actually
                            // saved.
                            mItem.path = newFile.getAbsolutePath();
                            mItem.year = year;
                            mItem.track = track;
                            try {
                                // Metadata errors are ignored so the item is still re-added and
                                // the save is still flagged.
                                mApp.processMetadata(mItem);
                            }catch (Exception ex){};

                            mApp.songs.put(mItem, curPlayList);

                            mApp.setSaveRequired();
                        }

                    }
                    catch (Exception ex){
                        // Any error above, including a rethrown fallback save, ends here; when it
                        // is thrown before the song list is touched, the list stays as it was.
                        Log.e("===TagEditor", "ERROR:" + ex.getMessage());
                        Toast.makeText(mainActivity, "ERROR:" + ex.getMessage(), Toast.LENGTH_LONG).show();

                    }

                }

            });

            // show must come before refreshTagEditor, which returns early unless the dialog is
            // showing.
            tagEditorDialog.show();
            refreshTagEditor();
        }
    }

    /**
     * Copies tag slots into the edit fields, but only while the dialog is showing; the track field
     * and genre spinner are not touched.
     */
    private void updateTagEditorTags()
    {
        if (tagEditorDialog != null && tagEditorDialog.isShowing()) {
            etitle.setText(tags[0]);
            ealbum.setText(tags[1]);
            eartist.setText(tags[2]);
            eyear.setText(tags[4]);
            //Custom tags
            ecomposer.setText(tags[5]);


    }

        }

        private void updateIconEditorTags()
        {



            String tagtext = "";
            for (int i = 0; i < 8; i++)
                    tagtext += "<" + ellipses(tags[i]) + ">";
        }

    /**
     * A null or empty value becomes "???", and anything longer than 12 characters is cut to 12
     * plus "...", so "Bohemian Rhapsody" becomes "Bohemian Rha...".
     */
    private String ellipses(String s) {
        if (s == null || s.length() == 0)
            s =  "???";

        if (s.length() > 12)
            s = s.substring(0, 12) + "...";

        return s;
    }
    /**
     * Reloads the dialog from the file on each call: it clears the slots, reads ID3v2 or else
     * ID3v1, and then fills the fields and spinner, falling back to defaults where nothing was
     * read.
     */
    private void refreshTagEditor() {

        if(tagEditorDialog == null || !tagEditorDialog.isShowing() )
            return;

        // Clearing first keeps values from an earlier file from showing when this file has no tag
        // or cannot be read.
        for (int i = 0;i < tags.length; i++)
            tags[i]= "";
                    String path ="", fullName="", track="";
                    // 12 is the genre index used when no tag supplies one.
                    int genre = 12;
            if ( mItem != null) {
                path = mItem.getPath();
                fullName = mItem.getFullName();

                try {

                    Mp3File mp3file = new Mp3File(mItem.path);
                    // ID3v2 wins when both tags exist; ID3v1 is read only otherwise, and slots 5
                    // to 7 are blanked because ID3v1 has no composer, URL or lyrics fields.
                    if (mp3file.hasId3v2Tag()) {
                        ID3v2 id3v2Tag =  mp3file.getId3v2Tag();
                        byte[] imageData = id3v2Tag.getAlbumImage();
                        if (imageData != null) {
                            id3v2Tag.getAlbumImageMimeType();
                            BitmapFactory.decodeByteArray(imageData, 0, imageData.length);
                        }

                        tags[0] = id3v2Tag.getTitle();
                        tags[1] = id3v2Tag.getArtist();
                        tags[2] = id3v2Tag.getAlbum();
                        tags[4] = id3v2Tag.getYear();
                        tags[5] = id3v2Tag.getComposer();
                        tags[6] = id3v2Tag.getUrl();
                        tags[7] = id3v2Tag.getLyrics();

                        track = id3v2Tag.getTrack();
                        genre = id3v2Tag.getGenre();

                    } else if (mp3file.hasId3v1Tag()) {
                        ID3v1 id3v1Tag = mp3file.getId3v1Tag();
                        track = id3v1Tag.getTrack();
                        genre = id3v1Tag.getGenre();
                        tags[0] = id3v1Tag.getTitle();
                        tags[1] = id3v1Tag.getArtist();
                        tags[2] = id3v1Tag.getAlbum();
                        tags[4] = id3v1Tag.getYear();
                        tags[5] = "";
                        tags[6] = "";
                        tags[7] = "";

                    }

                } catch (Exception ex) {
                    // On a read failure the fields show the cleared values, with the full name as
                    // the title.
                    Log.e("===TAG Editor Ex ", ex.getMessage());
                }
            }


        TextView textView = (TextView) tagEditorDialog.findViewById(R.id.file);
        textView.setText(path);


        // An empty or missing title shows getFullName instead.
        etitle.setText((tags[0] == null || tags[0].length() <= 0) ? fullName : tags[0]);
        ealbum.setText(tags[2]);
                eartist.setText(tags[1]);
        //Custom tags
                ecomposer.setText(tags[5]);
            eyear.setText( tags[4]);
            etrack.setText(track);

        // An out-of-range code, for example -1, is replaced with 12 before it indexes GENRES,
        // which would otherwise throw.
        if (genre < 0 | genre >= ID3v1Genres.GENRES.length)
            genre = 12;
        // Slot 3 keeps the genre name; the spinner keeps the index.
        tags[3] = ID3v1Genres.GENRES[genre];

        Spinner dropdown =  (Spinner) tagEditorDialog.findViewById(R.id.genres);
        dropdown.setSelection(genre);



    }


}
