/*
 * Shows a full-screen equalizer dialog whose controls write straight into shared settings fields
 * on the application object, mark them for saving and queue a change event. A Timer thread drains
 * that queue once a second and turns each event into an intent for MusicService. The intent
 * carries only the kind of change and, for bands, the band index, so the level itself stays in the
 * shared fields. The event list is touched by the UI thread when adding and by the timer thread
 * when taking, so both sides go through the same lock.
 */
package com.pelnotra.audioplayer.chromecastaudio.free;

import android.content.Intent;
import android.os.Handler;
import android.support.v7.app.AppCompatDialog;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.gc.materialdesign.views.Slider;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class Equalizer {
	/**
	 * Stays null until the first showEqualizer call that gets past every check; isShowing and
	 * dismissDialog handle the null case.
	 */
	AppCompatDialog equalizerDialog = null;
	MuzigridApplication mApp; 
	MainActivity activity;
    /**
     * Guards the events list, which UI listeners fill and the timer thread empties.
     */
    private final Object lock = new Object();
    
	public Equalizer(MainActivity _activity){
		mApp = _activity.mApp;
	    activity = _activity;
	}
	
	public void dismissDialog(){
		if (isShowing())
			equalizerDialog.dismiss();
	}
	
	public boolean isShowing(){
		return(equalizerDialog != null && equalizerDialog.isShowing());
	}
	
	
	/**
	 * NONE doubles as the empty-queue result of getNextEvent; EQ0 to EQ7 match band indices 0 to 7
	 * one for one.
	 */
	enum EQEVENT{
		NONE,BASS, VIRT, PRESET,ON,EQ0,EQ1,EQ2,EQ3,EQ4,EQ5,EQ6,EQ7
	};
	
	private class MySliderChangeListener implements Slider.OnValueChangedListener
	{
		private short index=0;
		public MySliderChangeListener (short id){
			index = id;
		}
		
		@Override
		public void onValueChanged(int progressValue) {
			// Slider positions start at zero, so the band's lowest level is added back: with
			// range[0] = -1500 and progress 1700, the level is 200.
			int new_level = progressValue + mApp.range[0];  
			// Steps of 100 or less are ignored (exactly 100 too). With 200 stored, a new level of
			// 250 changes nothing, but 350 is stored and queued.
			if (Math.abs(mApp.bands[index] - new_level) > 100){
				mApp.bands[index] = (short)new_level;
				mApp.setSaveRequired();
				EQEVENT event = EQEVENT.NONE;
				// Each of the 8 sliders has its band's event.
				switch (index){
	        	case 0:
	        		event = EQEVENT.EQ0;
	        		break;
	        	case 1:
	        		event = EQEVENT.EQ1;
	        		break;
	        	case 2:
	        		event = EQEVENT.EQ2;
	        		break;
	        	case 3:
	        		event = EQEVENT.EQ3;
	        		break;
	        	case 4:
	        		event = EQEVENT.EQ4;
	        		break;
	        	case 5:
	        		event = EQEVENT.EQ5;
	        		break;
	        	case 6:
	        		event = EQEVENT.EQ6;
	        		break;
	        	case 7:
	        		event = EQEVENT.EQ7;
	        		break;
	        	}
				
				// An index above 7 leaves NONE, so the level is stored and saved but never sent.
				if (event != EQEVENT.NONE)
					addEvent(event);
			}
		}

	}
	
	public void showEqualizer(){
		// Returning here keeps a second call from building another dialog and starting a second
		// timer.
		if (equalizerDialog != null && equalizerDialog.isShowing()){
			return;
		}

        // A negative checksum without the equalizer purchase flag shows the restriction screen
        // instead.
        if (mApp.checksum < 0 && !mApp.HAS_SKU_EQUALIZER){
        	activity.showRestriction();
        	return;
        }
		
		// While casting, only a message is shown and no dialog or timer is created.
		if (activity.isConnectedToCast()){
			activity.showGenericMessage("Muzigrid Equalizer", "Equalizer works only when connected to Headphones, or directly plugged into a music system.", R.drawable.eq);
			return;
		}
		
		mApp.mShowEqualizerDialog = false;
		equalizerDialog = new AppCompatDialog(activity);
		equalizerDialog.setContentView(R.layout.equalizer);
		equalizerDialog.setTitle("Muzigrid Equalizer");
		equalizerDialog.getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		// If the title view is missing or is not a TextView, the exception is swallowed and the
		// dialog still opens.
		try{
			TextView t = (TextView)equalizerDialog.findViewById(R.id.title);
			t.setVisibility(View.GONE);
		}catch(Exception ee){
		}
		
		Slider bassSlider = (Slider) equalizerDialog.findViewById(R.id.bass_slider);
		// Bass boost and virtualizer strength both run from 0 to 1000 and are stored as shorts.
		bassSlider.setMax(1000);
		bassSlider.setValue(mApp.bassBoost);
		// Bass and virtualizer changes are stored, marked for saving and queued like the bands.
		bassSlider.setOnValueChangedListener(new Slider.OnValueChangedListener() { 
			@Override
			public void onValueChanged(int progress) {
				mApp.bassBoost = (short)progress;
				mApp.setSaveRequired();
				addEvent(EQEVENT.BASS);
			}
		});
		
		Slider virtualizerSlider = (Slider) equalizerDialog.findViewById(R.id.virtuaizer_slider);
		virtualizerSlider.setMax(1000);
		virtualizerSlider.setValue(mApp.virtualizerStrength);
		virtualizerSlider.setOnValueChangedListener(new Slider.OnValueChangedListener() { 
			@Override
			public void onValueChanged(int progress) {
				mApp.virtualizerStrength = (short)progress;
				mApp.setSaveRequired();
				addEvent(EQEVENT.VIRT);
			}
		});
		
		
		// The layout holds exactly eight band rows, so these arrays are fixed at eight whatever
		// the band count.
		final Slider[] sliders = new Slider[8];
		TextView[] slider_labels = new TextView[8];
		TableRow[] rows = new TableRow[8];
		
		
		// Only the first eight band names get a slider; rows past the band count are hidden below.
		int num_sliders = mApp.bandNames.length;
		
		final ToggleButton equalizerToggle = (ToggleButton) equalizerDialog.findViewById(R.id.toggle_equalizer);
		equalizerToggle.setChecked(mApp.isEqualizerEnabled);
		equalizerToggle.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				mApp.isEqualizerEnabled = equalizerToggle.isChecked();
				addEvent(EQEVENT.ON);
			    mApp.setSaveRequired();
			}
		});
		Spinner dropdown = (Spinner) equalizerDialog.findViewById(R.id.presets);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(activity, android.R.layout.simple_spinner_item, mApp.presetNames);

		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		dropdown.setAdapter(adapter);
		dropdown.setSelection(mApp.presetEq);
		dropdown.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, final int position,
					long id) {
				
				// This check stops the current preset from being queued again, for example when
				// the spinner reports the selection set just above.
				if (mApp.presetEq != position){
					mApp.presetEq = (short) position;
					mApp.setSaveRequired();
					addEvent(EQEVENT.PRESET);
					// Refresh the band sliders once the service has applied the preset
					Handler handler = new Handler(); 
				    // After 3000 ms the sliders are reset from the shared band levels, offset by
				    // range[0] as when they were first filled.
				    handler.postDelayed(new Runnable() { 
				         @Override
				         public void run() { 
				        	for (int i=0; i< mApp.bands.length; i++){
				      		  sliders[i].setValue(mApp.bands[i] - mApp.range[0]);
				      	  	}
				        } 
				   }, 3000);
				}
				
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

				
			}
		});
		
		sliders[0] = (Slider) equalizerDialog.findViewById(R.id.eseek0);
		slider_labels[0] = (TextView) equalizerDialog.findViewById(R.id.elabel0);
		rows[0] = (TableRow) equalizerDialog.findViewById(R.id.tr0);
		
		sliders[1] = (Slider) equalizerDialog.findViewById(R.id.eseek1);
		slider_labels[1] = (TextView) equalizerDialog.findViewById(R.id.elabel1);
		rows[1] = (TableRow) equalizerDialog.findViewById(R.id.tr1);
		
		sliders[2] = (Slider) equalizerDialog.findViewById(R.id.eseek2);
		slider_labels[2] = (TextView) equalizerDialog.findViewById(R.id.elabel2);
		rows[2] = (TableRow) equalizerDialog.findViewById(R.id.tr2);
		
		
		sliders[3] = (Slider) equalizerDialog.findViewById(R.id.eseek3);
		slider_labels[3] = (TextView) equalizerDialog.findViewById(R.id.elabel3);
		rows[3] = (TableRow) equalizerDialog.findViewById(R.id.tr3);
		
		
		sliders[4] = (Slider) equalizerDialog.findViewById(R.id.eseek4);
		slider_labels[4] = (TextView) equalizerDialog.findViewById(R.id.elabel4);
		rows[4] = (TableRow) equalizerDialog.findViewById(R.id.tr4);
		
		sliders[5] = (Slider) equalizerDialog.findViewById(R.id.eseek5);
		slider_labels[5] = (TextView) equalizerDialog.findViewById(R.id.elabel5);
		rows[5] = (TableRow) equalizerDialog.findViewById(R.id.tr5);
		
		
		sliders[6] = (Slider) equalizerDialog.findViewById(R.id.eseek6);
		slider_labels[6] = (TextView) equalizerDialog.findViewById(R.id.elabel6);
		rows[6] = (TableRow) equalizerDialog.findViewById(R.id.tr6);
		
		sliders[7] = (Slider) equalizerDialog.findViewById(R.id.eseek7);
		slider_labels[7] = (TextView) equalizerDialog.findViewById(R.id.elabel7);
		rows[7] = (TableRow) equalizerDialog.findViewById(R.id.tr7);
	    
	    // The slider span is the full level range: for range -1500 to 1500, max is 3000 and a
	    // stored level of 0 sits at position 1500.
	    int max = mApp.range[1] - mApp.range[0];
	    int i=0;
	    for(i=0;i<num_sliders&&i<8;i++){
	    	  slider_labels[i].setText(mApp.bandNames[i]);
	    	  sliders[i].setMax(max);
		      sliders[i].setValue(mApp.bands[i] - mApp.range[0]);
		      // Each listener gets its own band index, which picks both the slot in bands and the
		      // queued EQ event.
		      sliders[i].setTag(i);
		      sliders[i].setOnValueChangedListener(new MySliderChangeListener((short)i));
	      }
	    
	    // Rows for bands the device lacks are hidden; with five bands, rows 5 to 7 are gone.
	    if (num_sliders < 8){
		    for (i = num_sliders; i < 8; i++){
	    	  rows[i].setVisibility(View.GONE);
	      }
	    }
	   
	    
		// Shown before the timer starts, so isShowing is true on the first tick.
		equalizerDialog.show();
		
	    // Send one queued equalizer change to the service every second
		final Timer eventTimer = new Timer();
		// Starts after 1 second and repeats every second, sending at most one event per tick. A
		// new Timer is created each time the dialog opens; it ends once the dialog is closed and
		// the queue is empty.
		eventTimer.schedule(new TimerTask() {
	        @Override
	        public void run() {
	        	EQEVENT event = getNextEvent();
	        	// Events queued before the dialog closed are still sent; the timer is cancelled
	        	// only when the queue is empty and the dialog is closed. NONE matches no case
	        	// below, so that tick sends nothing.
	        	if (event == EQEVENT.NONE && !isShowing())
	        		eventTimer.cancel();
	        	switch(event){
	        	
	        	case BASS:
	        		// Actions that are not bands send 0 as the value; band actions send the band
	        		// index instead.
	        		sendEqualizerAction(MusicService.EqualizerAction.BassBoost, (short)0);
	        		break;
	        	case VIRT:
	        		sendEqualizerAction(MusicService.EqualizerAction.Virtualizer, (short)0);
	        		break;
	        	case PRESET:
	        		sendEqualizerAction(MusicService.EqualizerAction.Preset, (short)0);
	        		break;
	        	case ON:
	        		sendEqualizerAction(MusicService.EqualizerAction.Enable, (short)0);
	        		break;
	        	case EQ0:
	        		sendEqualizerAction(MusicService.EqualizerAction.Band, (short)0);
	        		break;
	        	case EQ1:
	        		sendEqualizerAction(MusicService.EqualizerAction.Band, (short)1);
	        		break;
	        	case EQ2:
	        		sendEqualizerAction(MusicService.EqualizerAction.Band, (short)2);
	        		break;
	        	case EQ3:
	        		sendEqualizerAction(MusicService.EqualizerAction.Band, (short)3);
	        		break;
	        	case EQ4:
	        		sendEqualizerAction(MusicService.EqualizerAction.Band, (short)4);
	        		break;
	        	case EQ5:
	        		sendEqualizerAction(MusicService.EqualizerAction.Band, (short)5);
	        		break;
	        	case EQ6:
	        		sendEqualizerAction(MusicService.EqualizerAction.Band, (short)6);
	        		break;
	        	case EQ7:
	        		sendEqualizerAction(MusicService.EqualizerAction.Band, (short)7);
	        		break;
	        	}
	       }
	    }, 1000, 1000);
	}
	  
	/**
	 * Builds an explicit intent for MusicService with the equalizer action string. The enum goes
	 * in as a Serializable extra next to the short value, and startService delivers it to the
	 * service.
	 */
	private void sendEqualizerAction(MusicService.EqualizerAction action, short value){
		Intent intent = new Intent(mApp, MusicService.class);
		intent.setAction("com.pelnotra.audioplayer.chromecastaudio.free.action.EQUALIZER");
		intent.putExtra("Action", action);
		intent.putExtra("Value", value);
		activity.startService(intent);
	}
	
	private ArrayList<EQEVENT> events = new ArrayList<EQEVENT>();
	/**
	 * A kind of event already waiting is not added twice, so many slider moves between ticks lead
	 * to one send. It keeps its first place in the queue.
	 */
	private void addEvent(EQEVENT event){
		synchronized(lock) { 
			if (!events.contains(event))
				events.add(event);
		}
	}
	
	/**
	 * Takes from the head, so events go out in the order first queued; an empty queue gives NONE.
	 */
	private EQEVENT getNextEvent(){
		synchronized(lock) { 
			if (events.size() == 0)
				return EQEVENT.NONE;
			return events.remove(0);
		}
	}
	

}
