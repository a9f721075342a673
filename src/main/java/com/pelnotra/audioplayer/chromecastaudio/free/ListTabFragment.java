/*
 * Shows a song list tab whose content depends on mApp.mListContentType: the whole library, the
 * current play queue, search matches or a single playlist. refreshShowList rebuilds
 * filteredPlayList for that mode and installs a fresh ShowListAdapter. The select-all box and the
 * row checkboxes add or remove items through mApp request methods and then recount the selections.
 * Sorting stores the order in mApp, sorts filteredPlayList in place and binds a new adapter.
 * Playback actions go to MainActivity, or to MusicService as intents. Most shared state lives on
 * the application object, so mApp must be set before any list setup runs.
 */
package com.pelnotra.audioplayer.chromecastaudio.free;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.PopupMenu;
import android.util.Log;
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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class ListTabFragment extends Fragment implements MuzigridTab {
	MuzigridApplication mApp;
	View rootView;

	/**
	 * The rows currently shown. Each refresh replaces this list rather than clearing it, and the
	 * adapter keeps its own copy, so a new adapter is needed before a new list appears on screen.
	 */
	ArrayList<MusicRetriever.Item> filteredPlayList = new ArrayList<MusicRetriever.Item>();
	Map<MuzigridApplication.PlayList, TextView> bucketList = new HashMap<MuzigridApplication.PlayList, TextView>();

	private CheckBox checkAll;
	private TextView dropdown;
	/**
	 * Set by refreshShowList, which setupList calls during onCreateView. Methods that notify the
	 * adapter rely on the view having been created first.
	 */
	ShowListAdapter mListAdapter = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// With no parent container there is nothing to attach to, so no view is created and none
		// of the setup below runs.
		if (container == null) {
			return null;
		}
		rootView = inflater.inflate(R.layout.listtab_fragment, container, false);
		getArguments();
		((MainActivity) getActivity()).setListTabFragmentTag(this.getTag());
		// This has to come before setupList, because refreshShowList reads and writes state on
		// mApp.
		mApp = ((MuzigridApplication) getActivity().getApplicationContext());
		// setupList builds the first adapter through refreshShowList. The select-all listener and
		// the sort handlers use mListAdapter and dropdown later.
		setupList();
		setupSelectAll();
		setupPopupMenu();
		setupSorting();
		return rootView;
	}

	private void setupSelectAll() {
		checkAll = (CheckBox) rootView.findViewById(R.id.songselectall);
		checkAll.setChecked(false);
		checkAll.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CheckBox cb = (CheckBox) v;
				// The box's new state is applied to every shown row: checked adds each item with
				// addNextRequest, unchecked removes each with removeRequest.
				for (MusicRetriever.Item item : filteredPlayList) {
					if (cb.isChecked()) {
						mApp.addNextRequest(item);
					} else {
						mApp.removeRequest(item);
					}
				}
				// Rows redraw their checkboxes from isSelected, and then the count line is
				// updated.
				mListAdapter.notifyDataSetChanged();
				refreshSelectionCount();

			}
		});
	}

	private void setupPopupMenu() {
		View menuBtn = rootView.findViewById(R.id.morebutton);
		menuBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				PopupMenu popupMenu = new PopupMenu(getActivity(), v);
				popupMenu.getMenuInflater().inflate(R.menu.list, popupMenu.getMenu());
				popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
					@Override
					public boolean onMenuItemClick(MenuItem menuItem) {
						switch (menuItem.getItemId()) {
						case R.id.add:
							// Menu actions uncheck the select-all box and rebuild the list.
							// refreshShowList also clears the selections in mApp.
							int count = mApp.addSelectedToQueue();
							checkAll.setChecked(false);
							refreshShowList();
							Toast.makeText(getActivity(), count + " Tracks added to Play Queue", Toast.LENGTH_SHORT).show();
							break;
						case R.id.play:
							mApp.setSelectedToPlay();
							checkAll.setChecked(false);
							((MainActivity) getActivity()).startPlay();
							refreshShowList();
							break;

						case R.id.copy:
							// copy returns false when nothing was copied. The clipboard view is
							// refreshed in both cases.
							if (!mApp.copy()) {
								Toast.makeText(getActivity(), "Please select a few items and try again", Toast.LENGTH_SHORT).show();
							} else {
								checkAll.setChecked(false);
								((MainActivity) getActivity()).switchTab("grid");
								Toast.makeText(getActivity(), "Paste the items into any PlayList", Toast.LENGTH_SHORT).show();
							}
							((MainActivity) getActivity()).refreshClipBoard();
							break;

						case R.id.showall:
							// FORCEALL and FORCEPLAYLIST are one-shot modes: refreshShowList
							// resets them to ALL once it has built the list.
							mApp.mListContentType = MuzigridApplication.ListContent.FORCEALL;
							refreshShowList();
							break;
						case R.id.currentq:
							mApp.mListContentType = MuzigridApplication.ListContent.FORCEPLAYLIST;
							refreshShowList();
							break;
						}
						return false;
					}
				});
				popupMenu.show();
			}
		});
	}

	private void setupSorting() {
		dropdown = (TextView) rootView.findViewById(R.id.sort);
		View ddbtn = rootView.findViewById(R.id.down);
		ddbtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showSortMenu(v);
			}
		});
		// On creation the label shows the order already stored in mApp.
		dropdown.setText(getSortName(mApp.getSortOrder()));
		dropdown.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showSortMenu(v);
			}
		});

	}

	/**
	 * Maps a stored order code to its label: 0 is shuffle, 1 title, 2 album/track, 3 date. Any
	 * other code keeps the generic "Sort Order" text.
	 */
	private String getSortName(int sortorder) {
		String sortname = "Sort Order";
		switch (sortorder) {
		case 1:
			sortname = "SORT BY TITLE";
			break;
		case 2:
			sortname = "SORT BY ALBUM/TRACK";
			break;
		case 3:
			sortname = "SORT BY DATE";
			break;
		case 0:
			sortname = "SHUFFLE";
			break;
		}
		return sortname;
	}

	private void showSortMenu(View v) {
		PopupMenu popupMenu = new PopupMenu(getActivity(), v);
		popupMenu.getMenuInflater().inflate(R.menu.sort, popupMenu.getMenu());
		popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem menuItem) {
				// Starts at 0, so a menu id that matches no case falls back to shuffle.
				int sortorder = 0;
				switch (menuItem.getItemId()) {
				case R.id.title:
					sortorder = 1;
					break;
				case R.id.shuffle:
					sortorder = 0;
					break;
				case R.id.album:
					sortorder = 2;
					break;
				case R.id.date:
					sortorder = 3;
					break;
				}
				dropdown.setText(getSortName(sortorder));

				mApp.setSortOrder(sortorder);
				// Sorts filteredPlayList in place. The adapter holds a private copy, so a new
				// adapter is set instead of only notifying the old one.
				mApp.sortItems(filteredPlayList);
				ListView lv = (ListView) rootView.findViewById(R.id.songselection);
				mListAdapter = new ShowListAdapter(getActivity(), R.layout.songitem, filteredPlayList);
				lv.setAdapter(mListAdapter);
				mListAdapter.notifyDataSetChanged();
				// Brings the playing song back into view if the new order moved it off screen.
				songListScrollTo();
				return false;
			}
		});
		popupMenu.show();
	}

	private void setupList() {
		ListView lv = (ListView) rootView.findViewById(R.id.songselection);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent(mApp, MusicService.class);
				intent.setAction("com.pelnotra.audioplayer.chromecastaudio.free.action.PLAYTHIS");
				// The clicked position is looked up in filteredPlayList, and only that item's path
				// is sent to MusicService.
				intent.putExtra("SongPath", filteredPlayList.get(position).path);
				getActivity().startService(intent);
			}
		});

		refreshShowList();

	}


	public void refreshShowList() {
		// Each rebuild drops all selections and unchecks select-all, so selections never carry
		// over into a different list.
		mApp.clearSelections();
		checkAll = (CheckBox) rootView.findViewById(R.id.songselectall);
		checkAll.setChecked(false);
		if (mApp.mListContentType == MuzigridApplication.ListContent.FORCEALL) {
			filteredPlayList = mApp.prepareSongList();
			mApp.mListContentType = MuzigridApplication.ListContent.ALL; // restore
		} else if (mApp.mListContentType == MuzigridApplication.ListContent.FORCEPLAYLIST) {
			filteredPlayList = new ArrayList<MusicRetriever.Item>();
			for (MusicRetriever.Item p : mApp.getCurrentQueue()) {
				filteredPlayList.add(p);
			}
			mApp.mListContentType = MuzigridApplication.ListContent.ALL; // restore
		} else {
			// In ALL mode the list follows playback: while a song is playing or paused the current
			// queue is shown, otherwise the full library from prepareSongList.
			if (mApp.mListContentType == MuzigridApplication.ListContent.ALL) {
				if (mApp.getPlayerStatus() == MusicService.State.Playing || mApp.getPlayerStatus() == MusicService.State.Paused) {
					// The queue is copied item by item, so adding or removing rows in
					// filteredPlayList does not change the queue's list.
					filteredPlayList = new ArrayList<MusicRetriever.Item>();
					for (MusicRetriever.Item p : mApp.getCurrentQueue()) {
						filteredPlayList.add(p);
					}
					Log.e("--List Refresh", "Current Queue");

				} else {
					filteredPlayList = mApp.prepareSongList();
					Log.e("--List Refresh", "ALL");

				}

			} else if (mApp.mListContentType == MuzigridApplication.ListContent.SEARCH) {
				// SEARCH
				String[] searchParams = ((MainActivity) getActivity()).getSearchParameters();
				filteredPlayList = new ArrayList<MusicRetriever.Item>();
				// Null parameters leave the list empty. An empty array keeps every song, since
				// there is no key that could fail to match.
				if (searchParams != null) {
					ArrayList<MusicRetriever.Item> playList = mApp.prepareSongList();
					for (MusicRetriever.Item item : playList) {
						// Matching runs on the full name and the title joined by a space, all
						// lower-cased, and every key must occur (logical AND). For example, keys
						// "love" and "live" both match "live album love song".
						String fullName = item.getFullName().toLowerCase() + " " + item.getTitle().toLowerCase();
						boolean found = true;
						for (String key : searchParams) {
							if (!fullName.contains(key.toLowerCase())) {
								found = false;
								break;
							}
						}
						if (found) {
							filteredPlayList.add(item);
						}
					}

				}
				Log.e("--List Refresh", "SEARCH");
			} else {
				// Any other mode shows the one playlist in mListContentPlayList, wrapped in a
				// one-element list for prepareSongList, and then falls back to ALL. SEARCH is the
				// only mode besides ALL that survives a refresh.
				ArrayList<MuzigridApplication.PlayList> list = new ArrayList<MuzigridApplication.PlayList>();
				list.add(mApp.mListContentPlayList);

				filteredPlayList = mApp.prepareSongList(list);
				mApp.mListContentType = MuzigridApplication.ListContent.ALL; // restore
				Log.e("--List Refresh", "PLAYLIST");
			}

		}

		ListView lv = (ListView) rootView.findViewById(R.id.songselection);
		// A fresh adapter is needed because ShowListAdapter copies the list it is given.
		mListAdapter = new ShowListAdapter(getActivity(), R.layout.songitem, filteredPlayList);
		lv.setAdapter(mListAdapter);
		mListAdapter.notifyDataSetChanged();
		refreshSelectionCount();
	}

	/**
	 * Counts the shown rows whose isSelected is true. For example, 2 selected out of 10 shown
	 * displays "2/10 Songs"; the total is the shown list, not the library.
	 */
	void refreshSelectionCount() {
		TextView tv = (TextView) rootView.findViewById(R.id.songcount);
		int count = 0;
		for (MusicRetriever.Item p : filteredPlayList) {
			if (p.isSelected()) {
				count++;
			}
		}

		tv.setText(count + "/" + filteredPlayList.size() + " Songs");
	}

	@Override
	public void refresh() {
		Log.e("===List Tag", "Refresh...");
		mListAdapter.notifyDataSetChanged();
	}

	@Override
	public void loadAll() {
		refreshShowList();
	}

	@Override
	public void play() {
		// Selected requests take priority. With none selected, the whole shown list is played in
		// its current order.
		if (mApp.mRequests.size() > 0) {
			mApp.setItemsToPlay(mApp.mRequests);
		} else {
			mApp.setItemsToPlay(filteredPlayList);
		}
		((MainActivity) getActivity()).startPlay();

	}

	@Override
	public void shuffle() {
		// Order code 0 is shuffle. The list is rebuilt and then a SKIP action is sent to the music
		// service.
		mApp.setSortOrder(0);
		refreshShowList();
		((MainActivity) getActivity()).invokeMusicService("com.pelnotra.audioplayer.chromecastaudio.free.action.SKIP");
	}

	void songListScrollTo() {
		MusicRetriever.Item item = mApp.getCurrentPlayItem();
		// Does nothing when there is no current play item.
		if (item != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
			ListView l = (ListView) rootView.findViewById(R.id.songselection);
			// indexOf compares with equals. A result of -1 means the playing song is not in this
			// list, so no scroll happens.
			int index = filteredPlayList.indexOf(item);
			int last = l.getLastVisiblePosition();
			int first = l.getFirstVisiblePosition();
			if (index >= 0) {
				// Jumps only when the row lies outside the visible range first..last, so a song
				// that is already visible does not move the list.
				if (index < first || index > last) {
					l.setSelection(index);
				}
			}

		}

	}

	public void refreshPlayStatus() {
		mListAdapter.notifyDataSetChanged();
		songListScrollTo();
	}

	private class ShowListAdapter extends ArrayAdapter<MusicRetriever.Item> {
		MainActivity mainActivity = null;
		private ArrayList<MusicRetriever.Item> songList;

		/**
		 * The context must be a MainActivity. The list is copied and getView reads only the copy,
		 * so later changes to the caller's list are not shown by this adapter.
		 */
		public ShowListAdapter(Context context, int textViewResourceId, ArrayList<MusicRetriever.Item> songList) {
			super(context, textViewResourceId, songList);
			mainActivity = (MainActivity) context;
			this.songList = new ArrayList<MusicRetriever.Item>();
			this.songList.addAll(songList);
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			final ViewHolder holder;
			// Views are recycled. Inflation and the checkbox listener happen only for new rows;
			// later binds reuse the ViewHolder stored as the view's tag.
			if (convertView == null) {
				LayoutInflater vi = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = vi.inflate(R.layout.songitem, null);

				holder = new ViewHolder();
				holder.title = (TextView) convertView.findViewById(R.id.title);
				holder.songName = (TextView) convertView.findViewById(R.id.songname);
				holder.duration = (TextView) convertView.findViewById(R.id.songduration);
				holder.selection  = (CheckBox) convertView.findViewById(R.id.songselected);
				holder.image = (ImageView) convertView.findViewById(R.id.item_img);
				convertView.setTag(holder);

				holder.selection.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						CheckBox cb = (CheckBox) v;
						// The item comes from the tag set at bind time, so a recycled row acts on
						// the song it shows now.
						MusicRetriever.Item item = (MusicRetriever.Item) cb.getTag();
						if (cb.isChecked()) {
							mApp.addNextRequest(item);
						} else {
							mApp.removeRequest(item);
						}
						refreshSelectionCount();
						mListAdapter.notifyDataSetChanged();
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

			MusicRetriever.Item song = songList.get(position);
			String songTitle = song.getTitle();
			String songName = song.getFullName();

			holder.title.setText(songTitle);
			holder.songName.setText(songName);
			// Duration is in milliseconds: 185000 gives 185000/60000 = 3 minutes and 185 % 60 = 5
			// seconds, shown as 3:05.
			holder.duration.setText(String.format("%d:%02d", song.getDuration() / (1000 * 60), (song.getDuration() / 1000) % 60));
			holder.selection.setChecked(song.isSelected());

			holder.songName.setTag(song);
			holder.selection.setTag(song);
			// The playing song's title uses the accent colour; every other title uses the normal
			// font colour.
			holder.title.setTextColor(getResources().getColor(song.isPlaying ? R.color.accent: R.color.fontcolor));
			// The background loader checks holder.path, so the row's current path is stored here.
			holder.path = song.getPath();
			Bitmap b =  mainActivity.mApp.getBitmapFromMemCache(song.getPath());
			// This is set even when b is null, which clears any art left over from the row's
			// previous song.
			holder.image.setImageBitmap(b);
			if ( b == null) {
				// Load the album art off the UI thread and cache it
				AsyncTask<ViewHolder, Void, Bitmap> worker = new AsyncTask<ViewHolder, Void, Bitmap>() {
					private ViewHolder v;
					// Captured when the task is created, so the result stays tied to this bind's
					// song even if holder.path changes later.
					private final String path = holder.path;
					
					@Override
					protected Bitmap doInBackground(ViewHolder... params) {
						v = params[0];
						 // The cache is checked again in the background, since another task may
						 // have filled it in the meantime.
						 Bitmap bitmap = mainActivity.mApp.getBitmapFromMemCache(path);
						// Art is decoded only when isMemoryAvailable is true. Otherwise null is
						// returned and the row stays without art.
						if (bitmap == null && mainActivity.isMemoryAvailable()) {
							bitmap = Utility.prepareAlbumArt(path, false);
							// Only non-null bitmaps are cached, so a failed decode is tried again
							// on a later bind.
							if (bitmap != null  )
								mainActivity.mApp.addBitmapToMemoryCache(path, bitmap);
						}
						return bitmap;
					}

					@Override
					protected void onPostExecute(Bitmap result) {
						super.onPostExecute(result);
						// A row rebound to another song in the meantime keeps that song's art.
						if (path.equals(v.path))
							v.image.setImageBitmap(result);
					}
				};
				worker.execute(holder);
			}

			
			RippleView rv = (RippleView) convertView.findViewById(R.id.ripple);
			// The row click and the more button read the song from their tags, for the same
			// recycling reason as the checkbox.
			rv.setTag(song);
			rv.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					MusicRetriever.Item item = (MusicRetriever.Item) v.getTag();
					((MainActivity) getActivity()).playThis(item);
				}
			});
			View moreButton = convertView.findViewById(R.id.morebutton);
			moreButton.setTag(song);
			moreButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View v) {

					PopupMenu popupMenu = new PopupMenu(getActivity(), v);
					popupMenu.getMenuInflater().inflate(R.menu.listitem, popupMenu.getMenu());
					popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
						@Override
						public boolean onMenuItemClick(MenuItem menuItem) {
							switch (menuItem.getItemId()) {
							case R.id.add:
								MusicRetriever.Item item = (MusicRetriever.Item) v.getTag();
								mApp.addToQueue(item);
								// Starts playback when nothing is playing, so adding a track to an
								// idle player also plays it.
								if (!mApp.isPlaying()) {
									((MainActivity) getActivity()).startPlay();
								}
								Toast.makeText(getActivity(), "1 Track added to Play Queue", Toast.LENGTH_SHORT).show();
								break;

							case R.id.play:
								item = (MusicRetriever.Item) v.getTag();
								mApp.addToQueue(item);
								((MainActivity) getActivity()).playThis(item);
								break;

							case R.id.playfrom:
								item = (MusicRetriever.Item) v.getTag();
								boolean isSimpleSkip = false;
								// If playback is running and playFromHere accepts the item, a SKIP
								// moves the service on. Otherwise the play items are replaced by
								// the shown list starting at this item.
								if ( mApp.isPlaying() ) {
									if ( mApp.playFromHere(item) ) {
										((MainActivity) getActivity()).invokeMusicService("com.pelnotra.audioplayer.chromecastaudio.free.action.SKIP");
										isSimpleSkip = true;
									} 
								} 
								if ( !isSimpleSkip) {
									// Trims a copy of filteredPlayList so it starts at the chosen
									// item; the list shown stays whole. For example, index 3
									// removes the first three entries.
									ArrayList<MusicRetriever.Item> fromHere = new ArrayList<MusicRetriever.Item>(filteredPlayList);
									int index = fromHere.indexOf(item);
									// If the item is not in the shown list, index is -1 and the
									// whole list is queued.
									if (index  >= 0 ) {
										for (int i=0; i<index; i++ ) {
											fromHere.remove(0);
										}
										
									}
									mApp.setItemsToPlay(fromHere);
									if ( mApp.playFromHere(item))
										((MainActivity) getActivity()).startPlay();
								}
								break;
							case R.id.copy:
								item = (MusicRetriever.Item) v.getTag();
								mApp.copy(item);
								((MainActivity) getActivity()).switchTab("grid");
								Toast.makeText(getActivity(), "Paste the items into any PlayList", Toast.LENGTH_SHORT).show();
								((MainActivity) getActivity()).refreshClipBoard();
								break;

							case R.id.setalbum:
								item = (MusicRetriever.Item) v.getTag();
								MainActivity mainActivity = (MainActivity) getActivity();
								mainActivity.showIconMaker(MuzigridApplication.IconMakerMode.Album,item);
								// Drops the cached art so the next bind loads it again from the
								// file.
								mainActivity.mApp.removeFromMemCache(item.getPath());
								break;

							case R.id.addlyrics:
								item = (MusicRetriever.Item) v.getTag();
								mainActivity = (MainActivity) getActivity();
								mainActivity.showIconMaker(MuzigridApplication.IconMakerMode.Lyrics,item);
								break;

							case R.id.edit:
								item = (MusicRetriever.Item) v.getTag();
								mainActivity = (MainActivity) getActivity();
								TagEditor editor = new TagEditor( mainActivity, item);
								editor.showTagEditor();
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

		private class ViewHolder {
			TextView title;
			TextView songName;
			TextView duration;
			ImageView image;		
			CheckBox selection;
			String  path;
		}
	}

	@Override
	public void setShown(boolean isShown) {
		// isShown is not read, so this scrolls the playing song into view whether the tab is being
		// shown or hidden.
		songListScrollTo();
		
	}
}
