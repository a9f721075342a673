/*
 * Builds a full-screen dialog where the user gathers a list of terms, hands that list to the
 * application object for tag cleanup, and writes changed song tags back. Each Add click appends
 * the text field's contents to replaceTerms and to a space-separated display. Picking a stored
 * search token in the spinner prefills that field. Save walks every song key in mApp.songs and
 * writes title, album, artist and composer for those flagged as changed. The dialog reference is
 * kept so later calls can check whether it is showing or dismiss it.
 */
package com.pelnotra.audioplayer.chromecastaudio.free;

import android.support.v7.app.AppCompatDialog;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.gc.materialdesign.views.ButtonFlat;

import java.util.ArrayList;
import java.util.Set;

public class CleanupTags {
	private String TAG = "===CleanupTags";
	MainActivity mainActivity = null;
	AppCompatDialog cleanupTagsDialog;
	String[] tokenArray;
	EditText replaceTerm;
	/**
	 * Grows with each Add click and is never cleared here, so terms persist for the life of this
	 * object; duplicates and empty strings are kept.
	 */
	ArrayList<String> replaceTerms = new ArrayList<String>();
	TextView replaceTermsTextView;

	Spinner spinner;

	MuzigridApplication mApp;

	public CleanupTags(MainActivity mainActivity){
		this.mainActivity = mainActivity;
		this.mApp = mainActivity.mApp;
	}
	public void dismissDialog(){
		if(isShowing()){
			cleanupTagsDialog.dismiss();
		}
	}

	public boolean isShowing(){
		if(cleanupTagsDialog!=null && cleanupTagsDialog.isShowing())
			return true;
		else
			return false;
	}

	public void showCleanupTags(){
		if( (cleanupTagsDialog!=null && cleanupTagsDialog.isShowing())){//el Dialog del cleanupTags ya existe and is showing
			return;
		}
		else{//new dialog
			// Opens the restriction prompt instead of the dialog only when checksum is negative
			// and HAS_SKU_ALBUM is false.
			if(mApp.checksum<0 && !mApp.HAS_SKU_ALBUM)
			{
				mainActivity.showRestriction();
				return;
			}
			else{
				mApp.mShowCleanupTagsDialog = false;
				cleanupTagsDialog = new AppCompatDialog(this.mainActivity);
				cleanupTagsDialog.setContentView(R.layout.cleanup);
				cleanupTagsDialog.getWindow().setLayout(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
				cleanupTagsDialog.setTitle("Muzigrid Tag Cleaner");

				ButtonFlat addButton = (ButtonFlat) cleanupTagsDialog.findViewById(R.id.addbutton);
				ButtonFlat cleanupButton = (ButtonFlat) cleanupTagsDialog.findViewById(R.id.cleanupbutton);
				cleanupButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						mApp.cleanupTags(replaceTerms);
					}
				});
				ButtonFlat save = (ButtonFlat) cleanupTagsDialog.findViewById(R.id.savebutton);
				save.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						for(MusicRetriever.Item song: mApp.songs.keySet()){
							if(song.IsTagsChanged()){
								ID3Data  id3Data = new ID3Data();
								id3Data.title = song.getTitle();
								id3Data.album = song.getAlbum();
								id3Data.artist = song.getArtist();
								id3Data.composer = song.getComposer();
								Utility.setID3Data(mainActivity, song, id3Data);
								// Clearing the flag means a second Save writes only songs changed
								// since the first.
								song.SetTagsChanged(false);
							}
						}
					}
				});
				addButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						try{
							// Each term gets a leading space in the display, so adding "a" then
							// "b" shows " a b".
							replaceTerms.add(replaceTerm.getText().toString());
							replaceTermsTextView.setText(replaceTermsTextView.getText()+" "+replaceTerm.getText().toString());
						}
						catch(Exception ex){
							Log.e(TAG, "ERROR:"+ex.getMessage());
							Toast.makeText(mainActivity, "ERROR:"+ex.getMessage(), Toast.LENGTH_LONG).show();
						}
					}
				});
				// Must run after setContentView, because it assigns replaceTerm and
				// replaceTermsTextView, which the Add handler reads.
				setSearchMetadata();


				if(cleanupTagsDialog!=null)
					cleanupTagsDialog.show();
			}
		}
	}

	private void setSearchMetadata() {
		replaceTerm = (EditText) cleanupTagsDialog.findViewById(R.id.replaceterm);
		replaceTermsTextView = (TextView) cleanupTagsDialog.findViewById(R.id.replaceterms);
		Set<String> tokens = mApp.mSearchTokens;
		// With no tokens, the spinner gets no adapter or listener, so terms can only be typed.
		if(tokens!=null && tokens.size()>0) {
			tokenArray = new String[tokens.size()];
			tokenArray = tokens.toArray(tokenArray);
			spinner = (Spinner) cleanupTagsDialog.findViewById(R.id.searchterms);

			ArrayAdapter<String> adapter = new ArrayAdapter<String>(this.mainActivity, android.R.layout.simple_spinner_item, tokenArray);
			spinner.setAdapter(adapter);

			spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					// Only copies the token into the text field; Add must still be pressed to
					// store it.
					replaceTerm.setText(tokenArray[position]);
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {
				}
			});
		}
	}

}
