package com.pelnotra.audioplayer.chromecastaudio.free;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

/**
 * Shows one page of the playlist grid. onCreateView reads the page index from the "PAGE" argument
 * that GridPagerAdapter sets, then fills a GridView with a GridDynamicAdapter over that page's
 * playlists. The pager forwards clipboard drops and rearrange requests to the fragment on screen.
 * A drop pastes the clipboard into the playlist under the drop point; rearranging renumbers
 * columns and rebuilds the adapter.
 */
public class GridPageFragment extends Fragment
{
    View rootView ;
    GridView gridView;
    GridDynamicAdapter gridDynamicAdapter=null;
    MuzigridApplication mApp;
    int mPage;
   
    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState)
    {
    	// With no container no view is made and the fields stay unset; clipboardDrop and
    	// rearrangeGrid use gridView and the adapter, so they need a created view.
    	if(container==null)return null;
    	rootView = inflater.inflate(R.layout.gridpage_fragment, container,false);
		Bundle args = getArguments();
		// Reads the bundle that GridPagerAdapter.getItem attaches; a missing key yields 0, the
		// first page.
		mPage=args.getInt("PAGE");
		mApp=(MuzigridApplication)(getActivity().getApplicationContext());
		 gridView = (GridView) rootView.findViewById(R.id.gridview);  
         gridDynamicAdapter = new GridDynamicAdapter(getActivity(), R.layout.songitem,mApp.getPlayLists(mPage));
         gridView.setAdapter(gridDynamicAdapter);      		
         return rootView;
    }
    
    
    @Override
    public void onResume() {
        // The delayed runnable does nothing.
        super.onResume();
     if(mApp.mGridMode==MuzigridApplication.GridMode.EDIT) {
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() 
        {
            public void run() 
            {
            }
        }, 300);             
    }
    }
   
    
   public void   onLongClickItem() {
   
   }
    
    public void clipboardDrop(int x, int y) {
    
    	Log.e("====CLIPBOARDDRAG","Grid PAge Fragemnt Drop At: "+x+" "+y);
    	// x and y are coordinates inside the tab host (the drag listener's view); a drop outside
    	// any cell is ignored.
    	int[] tabHost = new int[2], grid = new int[2];
    	((MainActivity) getActivity()).mTabHost.getLocationInWindow(tabHost);
    	gridView.getLocationInWindow(grid);
    	// Example: tab host at (0, 100) in the window, grid at (0, 250), drop at (40, 300) gives
    	// grid point (40, 150).
    	int pos = gridView.pointToPosition(x + tabHost[0] - grid[0], y + tabHost[1] - grid[1]);
   	 if(pos != AdapterView.INVALID_POSITION)
   	 {
   		 Log.e("====CLIPBOARDDRAG","Position:"+pos);
   		MainActivity
   			mainActivity = (MainActivity) getActivity(); 

		// getItem reads the list this page's adapter was created with.
		MuzigridApplication.PlayList playList= gridDynamicAdapter.getItem(pos);
		mainActivity.mApp.paste(playList);
		gridDynamicAdapter.notifyDataSetChanged();
   		 
   	 }// End if(pos != AdapterView.INVALID_POSITION)
    }
   
    public void   doneEditingGrid()   {
    	
    }
    /**
     * Renumbers columns over the adapter's list, non-empty playlists first in their current order
     * and then empty ones; counts 0, 5, 3, 0 give columns 2, 0, 1, 3. A new adapter is then built
     * from mApp.getPlayLists(mPage), and the change is marked for saving.
     */
    public void rearrangeGrid() {
    	int col=0;
    	for(MuzigridApplication.PlayList p: gridDynamicAdapter.getItems()) {
    	 if(p.getCount()>0) {
    		 p.setColumn(col++);
    	 }    	  
    	}
    	for(MuzigridApplication.PlayList p: gridDynamicAdapter.getItems()) {
       	 if(p.getCount()<=0) {
       		 p.setColumn(col++);
       	 }    	  
       	} 
    	 gridDynamicAdapter = new GridDynamicAdapter(getActivity(), R.layout.songitem,mApp.getPlayLists(mPage));
         gridView.setAdapter(gridDynamicAdapter);
        mApp.setSaveRequired();
    	}
    
}
