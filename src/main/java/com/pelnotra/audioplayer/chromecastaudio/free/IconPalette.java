/*
 * Shows a full-screen dialog where the user picks a playlist icon from a four-column grid supplied
 * by PaletteAdapter and may type a new title. Only the save button changes anything: it applies
 * the selected icon and a non-empty title to the playlist, marks app data for saving, closes the
 * dialog and refreshes the main activity. Closing the dialog any other way leaves the playlist as
 * it was.
 */
package com.pelnotra.audioplayer.chromecastaudio.free;

import android.support.v7.app.AppCompatDialog;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

public class IconPalette {

    AppCompatDialog iconPaletteDialog;
    RecyclerView mRecyclerView;
    RecyclerView.LayoutManager mLayoutManager;
    PaletteAdapter mAdapter;

    MainActivity mainActivity = null;
    MuzigridApplication mApp;
    MuzigridApplication.PlayList mPlayList;

    /**
     * The playlist passed here receives the icon and title on save.
     */
    public IconPalette(MainActivity m, MuzigridApplication.PlayList playList) {
        mainActivity = m;
        mApp = m.mApp;
        mPlayList = playList;
    }

    public void dismissDialog() {
        if (isShowing()) {
            iconPaletteDialog.dismiss();
        }
    }

    public boolean isShowing() {
        return iconPaletteDialog != null && iconPaletteDialog.isShowing();
    }

    void showIconPalette() {
        // Ignored while the dialog is already showing.
        if (iconPaletteDialog == null || !iconPaletteDialog.isShowing()) {
            // With a negative checksum and no album purchase, only the restriction notice appears.
            if (mApp.checksum < 0 && !mApp.HAS_SKU_ALBUM) {
                mainActivity.showRestriction();
            } else {
                mApp.mShowIconDialog = false;
                iconPaletteDialog = new AppCompatDialog(mainActivity);
                iconPaletteDialog.setContentView(R.layout.palette);
                Window window = iconPaletteDialog.getWindow();
                window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
                try {
                    ((TextView) iconPaletteDialog.findViewById(R.id.title)).setVisibility(View.GONE);
                } catch (Exception ee) {
                }
                mRecyclerView = (RecyclerView) iconPaletteDialog.findViewById(R.id.recycler_view);
                mRecyclerView.setHasFixedSize(true);
                mLayoutManager = new GridLayoutManager(mainActivity, 4);
                mRecyclerView.setLayoutManager(mLayoutManager);
                mAdapter = new PaletteAdapter(mainActivity);
                mRecyclerView.setAdapter(mAdapter);

                final EditText title = (EditText) iconPaletteDialog.findViewById(R.id.pltitle);

                iconPaletteDialog.findViewById(R.id.btn_save).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Null when nothing is picked, which leaves the icon unchanged.
                        PaletteAdapter.PaletteItem icon = mAdapter.getSelectedIcon();
                        // "|" and newlines are removed: "Rock|Pop\n" becomes "RockPop", and a
                        // title made only of those characters ends up empty and is ignored.
                        String newTitle = title.getText().toString().replace("|", "").replace("\n", "");
                        if (icon != null) {
                            // A built-in icon has an index of 0 or more; otherwise the item refers
                            // to an image file, and its path is stored.
                            if (icon.iconIndex > -1)
                                mPlayList.setIcon(icon.iconIndex);
                            else
                                mPlayList.setIcon(icon.getIconPath());
                        }
                        if (newTitle.length() > 0)
                            mPlayList.setTitle(newTitle);
                        // The data is marked for saving even when neither the icon nor the title
                        // changed.
                        mApp.setSaveRequired();
                        iconPaletteDialog.dismiss();
                        mainActivity.refresh();
                    }
                });

                iconPaletteDialog.show();
            }

        }
    }

}
