/*
 * Binds playlists to square card cells of a grid page. getView inflates a card once, hangs one
 * PlaylistViewHolder on the card, its tap area and its menu button, and rebinds that holder to the
 * playlist at each position. build fills in the title, the song count and an image: a stock
 * drawable, or album art found by a background task that then darkens the card to the art's corner
 * pixel. The popup menu and the tap handlers read the holder from the clicked view's tag and pass
 * the bound playlist to MainActivity and its application object.
 */
package com.pelnotra.audioplayer.chromecastaudio.free;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.CardView;
import android.support.v7.widget.PopupMenu;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

public class GridDynamicAdapter extends ArrayAdapter<MuzigridApplication.PlayList>
{
	/**
	 * Shallow copy made in setPlayLists and returned by getItems; getItem(position) in getView
	 * reads the list handed to the ArrayAdapter superclass instead, so adding to or removing from
	 * one list does not change the other.
	 */
	ArrayList<MuzigridApplication.PlayList> playLists;

	/**
	 * Set from the constructor's context by a cast, so the adapter must be created with a
	 * MainActivity.
	 */
	MainActivity mainActivity;
	
	/**
	 * Card colours for non-empty playlists, picked in getView by (row + column) % 7. For example,
	 * row 1, column 2 gives index 3, and row 4, column 5 wraps 9 to index 2. Cells next to each
	 * other differ by one in row + column, so they never share a colour.
	 */
	public static int colors[]=new int[]{
			Color.rgb(31,135,230),
			Color.rgb(238,110,0),
			Color.rgb(66,165,246),
			Color.rgb(254,87,34),
			Color.rgb(21,98,190),
			Color.rgb(221, 44, 0),
			Color.rgb(254,196,0)
    };
	
	public GridDynamicAdapter(Context context, int textViewResourceId, ArrayList<MuzigridApplication.PlayList> objects)
	{
		super(context, textViewResourceId, objects);
		mainActivity = (MainActivity) context;
		setPlayLists(objects);
	}

	/**
	 * Replaces the held list with a new copy, so later changes to the caller's list do not show up
	 * in getItems.
	 */
	public void setPlayLists(ArrayList<MuzigridApplication.PlayList> playlists)
	{
		this.playLists = new ArrayList<MuzigridApplication.PlayList>();
		this.playLists.addAll(playlists);
	}

	public ArrayList<MuzigridApplication.PlayList> getItems()
	{
		return playLists;
	}

	/**
	 * Holds the views of one card and the playlist last bound to it; getView stores the same
	 * holder as the tag of three views, so every listener finds the current playlist through
	 * view.getTag().
	 */
	private class PlaylistViewHolder
	{
		private MuzigridApplication.PlayList playList;
		private CardView cardView;
		private TextView titleText;
		private ImageView image;
		private TextView countText;

		public MuzigridApplication.PlayList getPlayList()
		{
			return playList;
		}

		private PlaylistViewHolder(View view)
		{
			cardView = (CardView) view;
			titleText = (TextView) view.findViewById(R.id.item_title);
			image = (ImageView) view.findViewById(R.id.item_img);
			countText = (TextView) view.findViewById(R.id.count);
		}

		/**
		 * A recycled card is rebound many times; the playList field set here is what pending
		 * album-art tasks compare against.
		 */
		void build(MuzigridApplication.PlayList playList)
		{
			this.playList = playList;			
			titleText.setText(playList.getTitle());
			int count=playList.getCount();
			// An empty playlist shows no count text; 12 songs shows "12 songs".
			countText.setText(count==0?"":count+" songs");
			
			// Icon values above 3 index a stock drawable in backGroundList. Lower values fall back
			// to album art when the playlist has songs, and to backGroundList[0] when it has none.
			if(playList.getIcon()>3) {
				Resources res=(mainActivity).getResources();
				 BitmapDrawable b = (BitmapDrawable) res.getDrawable(MuzigridApplication.backGroundList[playList.getIcon()]);
				  image.setImageDrawable(b);
			}
			else 
			if (playList.getCount()>0)
			{				
				// Album art is loaded off the UI thread. A recycled holder may start several
				// tasks; only one for the playlist that the holder still shows sets the image.
				new AsyncTask<PlaylistViewHolder, Void, Bitmap>()
				{				
					private PlaylistViewHolder v;
					// Captured when the task is created, before any later rebind changes the
					// holder's playList.
					private final MuzigridApplication.PlayList shown = playList;

					// Looks for art in order: the playlist's own icon path, then a cached bitmap
					// for its temporary icon path, then the song paths. Each song path is tried
					// first in the memory cache and then, if memory allows, from its file. A file
					// hit is added to the memory cache, and any song hit is recorded with
					// setScannedForIcon(path).
					protected Bitmap doInBackground(PlaylistViewHolder... params)
					{
						v = params[0];
						Bitmap bitmap = null;
						
						// An empty icon path is treated the same as null.
						if(v.playList.getIconPath()!=null && v.playList.getIconPath().length()>0) {
							bitmap=mainActivity.mApp.getBitmap(v.playList.getIconPath());
						} else {
						
							String tempPath=v.playList.getTempIconPath();
							if (tempPath != null)
							{
								bitmap = mainActivity.mApp.getBitmapFromMemCache(tempPath);
                                if (bitmap != null)
								{
									return bitmap;
								}
							}
						
							// setScannedForIcon() is called before the loop, so the playlist is
							// marked even when no song yields art.
							if (v.playList.getSongs().length() > 0 && v.playList.isScanningNeeded())
							{
								// Song paths are kept in one string separated by double quotes;
								// splitting the text "a"b gives "", "a" and "b", and the length
								// check below skips the empty entry.
								String array[] = v.playList.getSongs().split("\"");
								int count = 0;
								v.playList.setScannedForIcon();
								
								for (String path : array)
								{
									if (path.length() > 0)
									{
										bitmap = mainActivity.mApp.getBitmapFromMemCache(path);
										
										if (bitmap != null)
										{
		                                    v.playList.setScannedForIcon(path);								
											return bitmap;
										}
										else
										if (mainActivity.isMemoryAvailable())
										{
											Log.e("XXXX","====== FETCHING FROM FILE");
											bitmap = Utility.prepareAlbumArt(path, false);
											if (bitmap != null)
											{
												mainActivity.mApp.addBitmapToMemoryCache(path, bitmap);
												v.playList.setScannedForIcon(path);
												return bitmap;
											}
										}
									}
																				
									// count is tested before it grows, so the loop stops after the
									// 32nd entry (count 31 > 30), empty entries included.
									if (count++ > 30)
										break;
								}
							}
						}
						
						return bitmap;

					}
					
					@Override
					protected void onPostExecute(Bitmap result)
					{						
							super.onPostExecute(result);
							// Compares by reference, so rebinding the same playlist object still
							// accepts the result.
							if (v.playList != shown)
								return;
							// A null result clears the image; getPixel then throws, and the catch
							// leaves the card colour that getView set.
							v.image.setImageBitmap(result);
						try
						{
							// The top-left pixel sets the card colour with its value halved, e.g.
							// HSV (200, 0.8, 0.9) becomes (200, 0.8, 0.45); a pure white corner
							// keeps getView's colour.
							int color = result.getPixel(0, 0);
							if (color != Color.WHITE)
							{
								float hsv[] = new float[3];
								Color.colorToHSV(color, hsv);
								hsv[2] *= 0.5f; // value component
								color = Color.HSVToColor(hsv);
								cardView.setCardBackgroundColor(color);
							}
						}
						catch (Exception e)
						  {}
					}
				}.execute(this);
				
				
			} else { 
				Resources res=(mainActivity).getResources();
				 BitmapDrawable b = (BitmapDrawable) res.getDrawable(MuzigridApplication.backGroundList[0]);
				  image.setImageDrawable(b);
			}	
					}
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent)
	{
		PlaylistViewHolder holder;
		
		if (convertView == null)
		{
			// Listeners are attached only when a card is first inflated; because they read the
			// holder from the tag, they act on whatever playlist build last bound to a recycled
			// card.
			convertView = LayoutInflater.from(getContext()).inflate(R.layout.grid_item, null);
			
			convertView.findViewById(R.id.morebutton).setOnClickListener(new View.OnClickListener()
			{
			
				@Override
				public void onClick(View view) {
					PopupMenu popup = new PopupMenu(mainActivity, view);
					MenuInflater inflater = popup.getMenuInflater();
					inflater.inflate(R.menu.grid, popup.getMenu());
					popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
				         public boolean onMenuItemClick(MenuItem item) {
				         switch (item.getItemId()) {
				         
					        case R.id.page1:
					         // Items page1 to page7 map to page indexes 0 to 6; the view switches
					         // only when movePlayListToPage reports success.
					         MuzigridApplication.PlayList pl = ((PlaylistViewHolder) view.getTag()).getPlayList();
					         int page=0;
					         if (mainActivity.mApp.movePlayListToPage(pl, page))
					         mainActivity.switchToPage(page);
								break;
					        case R.id.page2:
						         pl= ((PlaylistViewHolder) view.getTag()).getPlayList();
						         page=1;
						         if (mainActivity.mApp.movePlayListToPage(pl, page))
						         mainActivity.switchToPage(page);
									break;
					        case R.id.page3:
						         pl= ((PlaylistViewHolder) view.getTag()).getPlayList();
						         page=2;
						         if (mainActivity.mApp.movePlayListToPage(pl, page))
						         mainActivity.switchToPage(page);
									break;
					        case R.id.page4:
						         pl= ((PlaylistViewHolder) view.getTag()).getPlayList();
						         page=3;
						         if (mainActivity.mApp.movePlayListToPage(pl, page))
						         mainActivity.switchToPage(page);
									break;
					        case R.id.page5:
						         pl= ((PlaylistViewHolder) view.getTag()).getPlayList();
						         page=4;
						         if (mainActivity.mApp.movePlayListToPage(pl, page))
						         mainActivity.switchToPage(page);
									break;
					        case R.id.page6:
						         pl= ((PlaylistViewHolder) view.getTag()).getPlayList();
						         page=5;
						         if (mainActivity.mApp.movePlayListToPage(pl, page))
						         mainActivity.switchToPage(page);
									break;
					        case R.id.page7:
						         pl= ((PlaylistViewHolder) view.getTag()).getPlayList();
						         page=6;
						         if (mainActivity.mApp.movePlayListToPage(pl, page))
						         mainActivity.switchToPage(page);
									break;
					         
					         case R.id.iconmaker:
						         mainActivity.showIconMaker(MuzigridApplication.IconMakerMode.Icon,((PlaylistViewHolder) view.getTag()).getPlayList());
						         break;
					         case R.id.list:
					        	mainActivity.mApp.mListContentPlayList= ((PlaylistViewHolder) view.getTag()).getPlayList();
					        	mainActivity.mApp.mListContentType= MuzigridApplication.ListContent.PLAYLIST;
 					        	mainActivity.showListView();	
						         break;
					         case R.id.icon:
					        	 mainActivity.showIconPalette(((PlaylistViewHolder) view.getTag()).getPlayList());
					         break;
					         case R.id.paste:
					        	 // Pasting needs a non-empty clipboard; after a paste both the
					        	 // grid and the clipboard view are refreshed.
					        	 if(mainActivity.mApp.clipboard.getCount()==0)	
					        	 {
					        		Toast.makeText(mainActivity,"Clipboard is empty. Cut/Copy items from List View and try again.", Toast.LENGTH_LONG).show();
					        	 } else {
					        	 mainActivity.mApp.paste(((PlaylistViewHolder) view.getTag()).getPlayList());
					        	 notifyDataSetChanged();
					        	 mainActivity.refreshClipBoard();
					        	 }
						         break; 
					         case R.id.add:
						         // addToQueue returns the number of tracks queued, which the toast
						         // reports.
						         int count=mainActivity.mApp.addToQueue(((PlaylistViewHolder) view.getTag()).getPlayList());
						         Toast.makeText(mainActivity,count+" Tracks added to play queue.",Toast.LENGTH_LONG).show();
						         break;
					         case R.id.play:
					        	  mainActivity.startPlay(((PlaylistViewHolder) view.getTag()).getPlayList());
					        	  break;
					         case R.id.clear:
					        
										new AlertDialog.Builder(mainActivity)
												.setTitle("Clear Play Lists")
												.setMessage(
														"Are you sure you want to delete this play list?")
												.setCancelable(true)
												.setIcon(R.drawable.tick)
												.setPositiveButton(
														"Yes",
														new DialogInterface.OnClickListener() {
															public void onClick(
																	DialogInterface dialog,
																	int id) {
																// A confirmed clear empties the playlist object
																// itself, redraws the grid and marks the data for
																// saving.
																dialog.cancel();
																((PlaylistViewHolder) view.getTag()).getPlayList().clearAll();
																notifyDataSetChanged();
																mainActivity.mApp.setSaveRequired();
															}
														})
												.setNegativeButton(
														"No",
														new DialogInterface.OnClickListener() {
															public void onClick(
																	DialogInterface dialog,
																	int id) {
																dialog.cancel();
															}
														}).show();
										
							        } 
				         // Returning false for every item leaves the click unconsumed by this
				         // listener.
				         return false;
				         }
				         });

					      popup.show();
				}
			});
			
			convertView.findViewById(R.id.ripple).setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					PlaylistViewHolder holder=(PlaylistViewHolder) view.getTag();
				 // onClickGridItem reports whether grid data changed; the grid is redrawn only in
				 // that case.
				 boolean gridChanged=	mainActivity.onClickGridItem(holder.getPlayList());
				 if(gridChanged)
				   notifyDataSetChanged();
				}
			});
			
			convertView.findViewById(R.id.ripple).setOnLongClickListener(new View.OnLongClickListener()
			{
				@Override
				public boolean onLongClick(View v) 
				{
				 mainActivity.onLongClickGridItem();
					// Returning false leaves the long click unconsumed.
					return false;
				}			
			});
			
			// The same holder is tagged on all three views that the listeners read from.
			holder = new PlaylistViewHolder(convertView);
			convertView.setTag(holder);
			convertView.findViewById(R.id.ripple).setTag(holder);
			convertView.findViewById(R.id.morebutton).setTag(holder);		
		}
		else
		{
			holder = (PlaylistViewHolder) convertView.getTag();
		}
		
		
		// Binding comes before colouring. An art task started by build posts its result later, so
		// its colour overrides the one set here.
		holder.build(getItem(position));
		CardView cardView=((CardView) convertView);		
		int count= holder.getPlayList().getCount();
		// Empty playlists get white cards; all others take a colour from the colours table.
		int colorSet= count==0?Color.WHITE:colors[(holder.getPlayList().getRow()+holder.getPlayList().getColumn())%colors.length];
			cardView.setCardBackgroundColor(colorSet);
		return convertView;
	}
	
	
	
	
}
