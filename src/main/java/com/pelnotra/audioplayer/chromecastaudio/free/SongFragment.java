/*
 * Page showing album art for one queue position, passed as the "SONG" argument. The layout is
 * inflated at once and the art is decoded off the main thread by an AsyncTask. On success the
 * image is shown and the page background takes the art's top-left pixel colour. Otherwise a button
 * tinted with the primary colour opens the album icon maker for that item.
 */
package com.pelnotra.audioplayer.chromecastaudio.free;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.gc.materialdesign.views.ButtonFlat;

public class SongFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Without a parent container no view is created and null is returned.
        if (container == null) {
            return null;
        }

        View rootView = inflater.inflate(R.layout.song_fragment, container, false);

        Bundle args = getArguments();
        final MainActivity mainActivity = (MainActivity)getActivity();
        int songPosition = args.getInt("SONG");

        final MusicRetriever.Item item = mainActivity.getItemAt(songPosition);
        // A null item from getItemAt leaves the page as the bare layout.
        if (item == null)
            return rootView;

        // With low memory the art is not loaded, and the layout is returned without image or
        // button.
        if (!mainActivity.isMemoryAvailable()) {
            return rootView;
        }

        ViewHolder viewholder = new ViewHolder();
        viewholder.path = item.getPath();
        viewholder.image = (ImageView) rootView.findViewById(R.id.art);
        viewholder.rootView = rootView;
        viewholder.button = (ButtonFlat)rootView.findViewById(R.id.getalbum);
        new AsyncTask<ViewHolder, Void, Bitmap>() {
            private ViewHolder v;
            @Override
            protected Bitmap doInBackground(ViewHolder... params) {
                // The holder is kept in a field because onPostExecute receives only the bitmap;
                // the field is written in the background and read afterwards on the main thread.
                v = params[0];
                return Utility.prepareAlbumArt(v.path, true);
            }
            @Override
            protected void onPostExecute(Bitmap result) {
                super.onPostExecute(result);

                if (result != null) {
                    v.image.setImageBitmap(result);
                    try {
                        // A failure reading the pixel leaves the background unchanged while the
                        // image stays shown.
                        int color = result.getPixel(0, 0);
                        v.rootView.setBackgroundColor(color);
                    } catch(Exception e) {

                    }
                } else {
                    v.button.setBackgroundColor(mainActivity.getPrimaryColor());
                    v.button.setVisibility(View.VISIBLE);
                    v.button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            mainActivity.showIconMaker(MuzigridApplication.IconMakerMode.Album, item);
                        }
                    });

                }
            }
        }.execute(viewholder);

        return rootView;
    }

    private class ViewHolder {
        String path;
        ImageView image;
        View rootView;
        ButtonFlat button;
    }
}
