/*
 * Shows the folder playlists that the application object provides once media retrieval has
 * finished, as a checkable list with bulk and per-row actions. onCreateView inflates the layout
 * and wires up the list, the select-all box, the bulk action menu and the sort menu.
 * refreshShowList loads the playlists into filteredPlayList and builds a ShowListAdapter over
 * them. Selection is stored on each PlayList object, so it survives re-sorting and adapter
 * rebuilds. Every bulk action walks filteredPlayList for selected items before handing them to the
 * application or MainActivity. Row art comes from the application's bitmap cache or is loaded on a
 * background task.
 */
package com.pelnotra.audioplayer.chromecastaudio.free;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v7.widget.PopupMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.andexert.library.RippleView;
import com.pelnotra.audioplayer.chromecastaudio.free.MuzigridApplication.ListContent;
import com.pelnotra.audioplayer.chromecastaudio.free.MuzigridApplication.PlayList;
import com.pelnotra.audioplayer.chromecastaudio.free.MuzigridApplication.RetrievingStatus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

public class FolderTabFragment extends Fragment implements MuzigridTab {

    /**
     * Inflated in onCreateView; every setup and refresh method looks up its views through it, so
     * none of them may run before inflation.
     */
    View rootView;
    MainActivity mainActivity;
    MuzigridApplication mApp;
    private CheckBox checkAll;
    /**
     * The list the screen shows and acts on. Row clicks index into it by position, and the sort
     * menu reorders it in place. refreshShowList replaces it with whatever getFirstTabPlaylists
     * returns.
     */
    ArrayList<PlayList> filteredPlayList = new ArrayList<>();
    Map<PlayList, TextView> bucketList = new HashMap<>();
    private TextView dropdown;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // With no container there is no layout to attach to, so nothing below runs and rootView
        // stays null.
        if (container == null) {
            // Currently in a layout without a container, so no reason to create our view.
            return null;
        }
        rootView = inflater.inflate(R.layout.listtab_fragment, container, false);
        getArguments();
        // Registers this fragment's tag with the activity, presumably so the activity can find
        // this fragment again later.
        mainActivity = (MainActivity) getActivity();
        mainActivity.setFolderTabFragmentTag(getTag());

        // mApp must be set before setupList, because setupList calls refreshShowList, which reads
        // the retrieval status and playlists from it.
        mApp = (MuzigridApplication) getActivity().getApplicationContext();
        setupList();
        setupSelectAll();
        setupPopupMenu();
        setupSorting();
        return rootView;

    }

    private void setupSelectAll() {

        checkAll = (CheckBox) rootView.findViewById(R.id.songselectall);
        // Starts unchecked on every view creation, whatever the selection state of the items.
        checkAll.setChecked(false);
        checkAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CheckBox cb = (CheckBox) v;
                // Applies to every item in filteredPlayList, not only the rows on screen. The
                // adapter, once there is one, is then told to redraw so the row checkboxes match.
                for (PlayList item : filteredPlayList) {
                    if (cb.isChecked()) {
                        item.setIsSelected(true);
                    } else item.setIsSelected(false);
                }
                refresh();
                refreshSelectionCount();
            }
        });
    }

    /**
     * Wires the header's more button to the bulk action menu. Every action considers only items in
     * filteredPlayList whose selected flag is set, and shows a toast instead when none is.
     */
    private void setupPopupMenu() {
        View moreButton = rootView.findViewById(R.id.morebutton);
        moreButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                PopupMenu popupMenu = new PopupMenu(getActivity(), v);
                popupMenu.getMenuInflater().inflate(R.menu.folder, popupMenu.getMenu());

                popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

                    public boolean onMenuItemClick(MenuItem menuItem) {
                        ArrayList<PlayList> pl;
                        boolean anySelections=false;
                         switch (menuItem.getItemId()) {
                            // Menu entries page1 to page7 map to zero-based page indexes 0 to 6.
                            case R.id.page1:
                                copySelectedToPage(0);
                                break;
                            case R.id.page2:
                                copySelectedToPage(1);
                                break;
                            case R.id.page3:
                                copySelectedToPage(2);
                                break;
                            case R.id.page4:
                                copySelectedToPage(3);
                                break;
                            case R.id.page5:
                                copySelectedToPage(4);
                                break;
                            case R.id.page6:
                                copySelectedToPage(5);
                                break;
                            case R.id.page7:
                                copySelectedToPage(6);
                                break;
                            case R.id.add:
                                // Sums the track counts of the selected folders for the toast. For
                                // example, selected folders of 12 and 5 songs give "17 Tracks
                                // added to Play Queue".
                                int count=0;
                                for (PlayList pitem : filteredPlayList) {
                                    if (pitem.isSelected()) {
                                        mApp.addToQueue(pitem);
                                        count=count+pitem.getCount();
                                        anySelections=true;
                                    }
                                }
                                if (anySelections) {
                                    Toast.makeText(getActivity(), count+" Tracks added to Play Queue", Toast.LENGTH_SHORT).show();
                                }else   {
                                    Toast.makeText(getActivity(), " Select one or more folders and try again", Toast.LENGTH_SHORT).show();
                                }
                                break;
                            case R.id.play:
                                 pl = new ArrayList<>();
                                 anySelections=false;
                                for (PlayList pitem : filteredPlayList) {
                                    if (pitem.isSelected()) {
                                        anySelections=true;
                                        pl.add(pitem);
                                    }
                                }
                                if (anySelections) {
                                    // Hands the selected folders to the application and then
                                    // starts playback of them in the activity.
                                    mApp.setForPlay(pl);
                                    mainActivity.startPlay();
                                }else   {
                                    Toast.makeText(getActivity(), " Select one or more folders and try again", Toast.LENGTH_SHORT).show();
                                }
                                break;
                            case R.id.list:
                                pl = new ArrayList<>();
                                anySelections=false;
                                for (PlayList pitem : filteredPlayList) {
                                    if (pitem.isSelected()) {
                                        pl.add(pitem);
                                        anySelections=true;
                                    }
                                }
                                if (anySelections) {
                                    mApp.setForPlay(pl);
                                    // Marks the list view as showing the forced play set just
                                    // given to setForPlay. The per-row menu instead sets a single
                                    // playlist with ListContent.PLAYLIST.
                                    mainActivity.mApp.mListContentType = ListContent.FORCEPLAYLIST;
                                    mainActivity.showListView();
                                }else   {
                                    Toast.makeText(getActivity(), " Select one or more folders and try again", Toast.LENGTH_SHORT).show();
                                }
                                break;
                            case R.id.copy:
                                 anySelections=false;
                                for (PlayList pitem : filteredPlayList) {
                                    if (pitem.isSelected()) {
                                        // Each selected folder is passed to the application's
                                        // copy. Afterwards the grid tab is shown and the clipboard
                                        // display refreshed, so the user can paste.
                                        mApp.copy(pitem);
                                        anySelections=true;
                                    }
                                }
                                if (anySelections) {
                                    mainActivity.switchTab("grid");
                                    Toast.makeText(getActivity(), "Paste the items into any PlayList", Toast.LENGTH_SHORT).show();
                                    mainActivity.refreshClipBoard();
                                }else   {
                                    Toast.makeText(getActivity(), " Select one or more folders and try again", Toast.LENGTH_SHORT).show();
                                }
                                break;
                        }

                        // Returning false reports the click as not consumed in every case.
                        return false;
                    }
                });

                popupMenu.show();
            }


        });

    }

    /**
     * Both the sort label and the arrow beside it open the same sort menu, which is anchored to
     * whichever view was tapped.
     */
    private void setupSorting() {

        dropdown = (TextView)rootView.findViewById(R.id.sort);
        rootView.findViewById(R.id.down).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSortMenu(v);
            }
        });

        dropdown.setOnClickListener(new View.OnClickListener() {
           @Override
            public void onClick(View v) {
               showSortMenu(v);

           }
       });
    }

    /**
     * Sorts filteredPlayList in place and then builds a new adapter. The adapter reads rows from
     * its own copy of the list taken at construction, so an in-place sort alone would not change
     * what is drawn.
     */
    private void showSortMenu(View v) {

        PopupMenu popupMenu = new PopupMenu(getActivity(), v);
        popupMenu.getMenuInflater().inflate(R.menu.foldersort, popupMenu.getMenu());

        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

            public boolean onMenuItemClick(MenuItem menuItem) {
                // Stays empty if the chosen id matches no case, and the label is then cleared.
                String sortname="";


                switch (menuItem.getItemId()) {
                    case R.id.name:
                        Collections.sort(filteredPlayList, new Comparator<PlayList>() {

                            @Override
                            public int compare(PlayList o1, PlayList o2) {
                                return (o1.getTitle().compareTo(o2.getTitle()));
                            }
                        });
                         sortname="SORTED BY NAME";
                        break;
                    case R.id.count:
                        Collections.sort(filteredPlayList, new Comparator<PlayList>() {

                            @Override
                            public int compare(PlayList o1, PlayList o2) {
                                // Subtracting count2 minus count1 sorts in descending order of
                                // song count. For example, counts 3 and 10 give 10-3=7 > 0, so the
                                // 10-song folder comes first.
                                return (o2.getCount()-o1.getCount());
                            }
                        });
                        sortname="SORTED BY COUNT";
                        break;
                    case R.id.path:
                        Collections.sort(filteredPlayList, new Comparator<PlayList>() {

                            @Override
                            public int compare(PlayList o1, PlayList o2) {
                                // Sorting by path compares getName, which the rows show under the
                                // title, while sorting by name compares getTitle.
                                return (o1.getName().compareTo(o2.getName()));
                            }
                        });
                        sortname="SORTED BY PATH";
                        break;
                  }
                dropdown.setText(sortname);

                ListView lv = (ListView) rootView.findViewById(R.id.songselection);
                mListAdapter = new ShowListAdapter(getActivity(), R.layout.songitem, filteredPlayList);
                lv.setAdapter(mListAdapter);
                mListAdapter.notifyDataSetChanged();
                songListScrollTo();
                return false;
            }
        });

        popupMenu.show();
    }


    private void setupList() {

        ListView lv = (ListView) rootView.findViewById(R.id.songselection);
        // Tapping a row plays that folder alone, whether or not it is selected.
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            // handle item selection
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                mainActivity.startPlay(filteredPlayList.get(position));

            }

        });

        refreshShowList();
    }

    /**
     * Does nothing until retrieval has reached RETREIVED, leaving the list and adapter as they
     * were. loadAll calls it again later to fill the list.
     */
    public void refreshShowList() {

        if (mApp.mRetrievingStatus == RetrievingStatus.RETREIVED) {
            filteredPlayList=mApp.getFirstTabPlaylists();
            ListView lv = (ListView) this.rootView.findViewById(R.id.songselection);
            // A fresh adapter is built over the new list, because the previous adapter holds its
            // own copy of the old items.
            mListAdapter = new ShowListAdapter(getActivity(), R.layout.songitem, filteredPlayList);
            lv.setAdapter(mListAdapter);
            mListAdapter.notifyDataSetChanged();
            refreshSelectionCount();
        }



    }

    /**
     * Shows the header text as "selected/total mode". For example, 2 of 9 items selected gives
     * "2/9 " followed by the current playlist display mode.
     */
    void refreshSelectionCount() {
        TextView tv = (TextView) rootView.findViewById(R.id.songcount);
        int count=0;
        for (PlayList p: filteredPlayList){
            if(p.isSelected()) {++count;}
        }
        tv.setText(count + "/" + this.filteredPlayList.size() + " " + mApp.getPlaylistDisplayMode().toString());
    }


    @Override
    public void refresh() {

        // The adapter only exists once refreshShowList or a sort has built it, so calls made
        // before retrieval finishes do nothing.
        if(mListAdapter!=null){ mListAdapter.notifyDataSetChanged();
        }
    }

    void songListScrollTo(){

    }

    public void refreshPlayStatus() {
        refresh();
        songListScrollTo();
    }

    @Override
    public void setShown(boolean isShown) {
        songListScrollTo();
    }

    @Override
    public void loadAll() {
        refreshShowList();
    }

    @Override
    public void play() {
        // Unlike the bulk menu's play entry, this collects the selection without checking it, and
        // passes it on even when it is empty.
        ArrayList<PlayList> selectedPlaylists = new ArrayList<PlayList>();
        for (PlayList p : filteredPlayList) {
            if (p.getIsSelected()) {
                selectedPlaylists.add(p);
            }
        }
        mApp.setForPlay(selectedPlaylists);

        mainActivity.startPlay();
    }

    @Override
    public void shuffle() {
        // Resets the application's sort order to 0, rebuilds the list from the application, then
        // sends the skip action to the music service through the activity.
        mApp.setSortOrder(0);
        this.refreshShowList();
        MainActivity mainActivity = (MainActivity) getActivity();
        mainActivity.invokeMusicService("com.pelnotra.audioplayer.chromecastaudio.free.action.SKIP");

    }

    /**
     * Replaced rather than updated whenever the list is reloaded or re-sorted; refresh only
     * redraws the current one.
     */
    ShowListAdapter mListAdapter = null;
    /**
     * Adapter that draws one folder per row, with a checkbox, title, path, song count, album art,
     * a ripple area that starts playback, and a per-row menu.
     */
    private class ShowListAdapter extends ArrayAdapter<PlayList> {

        /**
         * Private copy of the list given at construction; getView reads items from here, not from
         * filteredPlayList.
         */
        private ArrayList<PlayList> playLists;
        MainActivity mainActivity = null;

        public ShowListAdapter(Context context, int textViewResourceId,
                               ArrayList<PlayList> playLists) {
            super(context, textViewResourceId, playLists);
            // The context is cast to MainActivity, so this adapter may only be created with that
            // activity as its context.
            mainActivity = (MainActivity) context;
            this.playLists = new ArrayList<PlayList>();
            this.playLists.addAll(playLists);
        }

        /**
         * Caches a row's child views. path records which song's art the row currently expects, so
         * late image loads can tell whether the row was reused.
         */
        private class ViewHolder {
            TextView title;
            TextView songName;
            TextView duration;
            CheckBox selection;
            ImageView image;
            String path;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            ViewHolder holder;
            // Views are inflated, and the checkbox listener is attached, only on first creation.
            // Reused rows keep that listener, which finds its item through the checkbox tag set on
            // each bind.
            if (convertView == null) {
                LayoutInflater vi = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = vi.inflate(R.layout.songitem, null);

                holder = new ViewHolder();
                holder.title = (TextView) convertView.findViewById(R.id.title);
                holder.songName = (TextView) convertView.findViewById(R.id.songname);
                holder.duration = (TextView) convertView.findViewById(R.id.songduration);
                holder.selection = (CheckBox) convertView.findViewById(R.id.songselected);
                holder.image = (ImageView) convertView.findViewById(R.id.item_img);
                convertView.setTag(holder);


                holder.selection.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        CheckBox cb = (CheckBox) v;
                        // The tag is reassigned to the bound item on every getView, so a recycled
                        // row updates the folder it now shows.
                        PlayList item = (PlayList) cb.getTag();
                        if (cb.isChecked()) {
                            item.setIsSelected(true);
                        } else item.setIsSelected(false);
                        refreshSelectionCount();
                        refresh();
                    }
                });

                holder.duration.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {


                    }
                });

            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // Everything below runs on every bind, including reuse, so each row's text, check
            // state, tags and click targets always match the item at this position.
            PlayList item = playLists.get(position);
            String title = item.getTitle();
            String rest = item.getName();

            holder.title.setText(title);
            holder.songName.setText(rest);
            holder.duration.setText(item.getCount() + " songs");
            holder.selection.setChecked(item.isSelected());
            holder.songName.setTag(item);
            holder.selection.setTag(item);

            // The folder's image is the album art of its first song. Rows with no first song show
            // none.
            MusicRetriever.Item songItem = mainActivity.mApp.getFirstSong(item);
            // Both are reset before lookup so a recycled row never shows the previous folder's art
            // while the new one loads.
            holder.path = null;
            holder.image.setImageBitmap(null);

            if(songItem!=null){
                holder.path = songItem.getPath();
                Bitmap b = mainActivity.mApp.getBitmapFromMemCache(songItem.getPath());
                // A cached bitmap that has been recycled is not shown. Since it is also not null,
                // no load is started, and the row stays without an image.
                if (b != null && !b.isRecycled()) {
                    holder.image.setImageBitmap(b);
                }
                if (b == null) {


                    final AsyncTask<ViewHolder, Void, Bitmap> task = new AsyncTask<ViewHolder, Void, Bitmap>() {
                        private ViewHolder v;
                        // Captures the row's expected path when the task is created; the holder's
                        // path may change later if the row is reused.
                        private final String path = holder.path;

                        @Override
                        protected Bitmap doInBackground(ViewHolder... params) {
                            v = params[0];
                            // The cache is checked again off the main thread because another row's
                            // task may have filled it in the meantime. A new load only happens
                            // when the activity reports memory available; otherwise null is
                            // returned and the row stays empty.
                            Bitmap bitmap = mainActivity.mApp.getBitmapFromMemCache(path);
                            if (bitmap == null && mainActivity.isMemoryAvailable()) {
                                bitmap = Utility.prepareAlbumArt(path, false);
                                if (bitmap != null && !bitmap.isRecycled()) {
                                    mainActivity.mApp.addBitmapToMemoryCache(path, bitmap);
                                }
                            }
                            return bitmap;
                        }

                        @Override
                        protected void onPostExecute(Bitmap result) {
                            if (result != null) {
                                // A bitmap that was recycled between loading and delivery is
                                // treated as no image.
                                if (result.isRecycled()) {
                                    result = null;
                                }
                            }
                            super.onPostExecute(result);
                            // A row recycled for another folder in the meantime keeps its own image.
                            if (path.equals(v.path))
                                v.image.setImageBitmap(result);
                        }
                    };
                    task.execute(holder);
                }
            }

            // Click targets are rebound on every pass with the current item as tag, so the
            // listener reads the item from the clicked view rather than from captured state.
            RippleView rv = (RippleView) convertView.findViewById(R.id.ripple);
            rv.setTag(item);
            rv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    PlayList item = (PlayList) v.getTag();
                    mainActivity.startPlay(item);
                }
            });

            View moreButton = convertView.findViewById(R.id.morebutton);
            moreButton.setTag(item);
            moreButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    PopupMenu popupMenu = new PopupMenu(getActivity(), v);
                    popupMenu.getMenuInflater().inflate(R.menu.folderitem, popupMenu.getMenu());

                    popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

                        public boolean onMenuItemClick(MenuItem menuItem) {
                            // Reads the item from the more button's tag at click time, so it is
                            // the folder the row shows when the menu is used.
                            PlayList item = (PlayList) v.getTag();
                            switch (menuItem.getItemId()) {
                                case R.id.play:
                                    mainActivity.startPlay(item);
                                    break;
                                case R.id.list:
                                    // Shows this one folder in the list view, unlike the bulk
                                    // action, which passes a set through setForPlay.
                                    mainActivity.mApp.mListContentPlayList = item;
                                    mainActivity.mApp.mListContentType = ListContent.PLAYLIST;
                                    mainActivity.showListView();
                                    break;
                                case R.id.add:
                                    mApp.addToQueue(item);
                                    Toast.makeText(getActivity(), item.getCount()+" Tracks added to Play Queue", Toast.LENGTH_SHORT).show();
                                    break;
                                case R.id.copy:
                                    mApp.copy(item);
                                    mainActivity.switchTab("grid");
                                    Toast.makeText(getActivity(), "Paste the items into any PlayList", Toast.LENGTH_SHORT).show();
                                    mainActivity.refreshClipBoard();
                                    break;
                            }
                            return false;
                        }
                    });

                    popupMenu.show();
                }


            });

            return convertView;

        }

    }

    /**
     * Copies every selected folder to the given zero-based grid page, then shows the grid tab. The
     * switch to the page is posted 300 ms later on a Handler bound to the calling thread's looper,
     * so it runs after switchTab has returned. With nothing selected, only a toast is shown.
     */
    void copySelectedToPage(final int page) {
        boolean anySelections=false;
        for (PlayList pitem : filteredPlayList) {
            if (pitem.isSelected()) {

                mainActivity.mApp.copyPlayListToPage(pitem, page);
                anySelections = true;
            }
        }
        if (anySelections) {
            mainActivity.switchTab("grid");
            Handler h = new Handler();
            h.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mainActivity.switchToPage(page);
                }
            },300);
        }else   {
            Toast.makeText(getActivity(), " Select one or more items and try again", Toast.LENGTH_SHORT).show();
        }

    }
}
