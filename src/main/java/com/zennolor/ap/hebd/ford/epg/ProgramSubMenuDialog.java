/*
 * Shows a bottom-anchored menu for one program with only the actions that fit its timing against a
 * given moment, and forwards the chosen action to the target fragment. newInstance packs the
 * program and moment into the arguments. onCreateView reads them back, wires every button to
 * onClick and shows buttons by comparing the moment with the start and end. onClick calls the
 * matching ProgramSubMenuListener method and closes the dialog. If the target fragment does not
 * implement the listener, the buttons only close the dialog.
 */
package com.zennolor.ap.hebd.ford.epg;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zennolor.ap.hebd.ford.ui.utility.AppUtils;
import com.zennolor.dokodemodiga.R;

public class ProgramSubMenuDialog extends android.support.v4.app.DialogFragment implements View.OnClickListener{
	
	private Program program = null;
	private ProgramSubMenuListener listener = null;
	
	private View playTunerButton = null;
	private View playRecButton = null;
	private View reserveButton = null;
	private View dubbingButton = null;
	private View showDetailButton = null;
	private View addWatchLaterButton = null;
	private View addFavoriteButton = null;
	
	private Long time = 0L;
	
	/**
	 * timeStamp is compared with times from AppUtils.parseTimestampMillis, so it must use the same
	 * unit; a null timeStamp throws when putLong unboxes it.
	 */
	public static ProgramSubMenuDialog newInstance(Program program, Long timeStamp) {
		Bundle args = new Bundle();
		ProgramSubMenuDialog fragment = new ProgramSubMenuDialog();
		
		args.putSerializable("PROGRAM", program);
		args.putLong("TIME", timeStamp);
		
		fragment.setArguments(args);
		return fragment;
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setStyle(STYLE_NO_TITLE,R.style.Theme_SubMenuDialog);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		
		View view = inflater.inflate(R.layout.dialog_epg_submenu, container, false);
		
		// get listener
        if (getTargetFragment() instanceof ProgramSubMenuListener)
        	listener = (ProgramSubMenuListener) getTargetFragment();
        
        // get program object
        program = (Program) getArguments().getSerializable("PROGRAM");
        
        // get time object
        time = getArguments().getLong("TIME");
		
		// initialize
        TextView title = (TextView)view.findViewById(R.id.submenu_Title);
        // A null program here means the arguments lacked "PROGRAM", which throws.
        title.setText(program.getTitle());
        
        playTunerButton = view.findViewById(R.id.submenu_play_tuner);
        playTunerButton.setOnClickListener(this);
        
        playRecButton = view.findViewById(R.id.submenu_play_rec);
        playRecButton.setOnClickListener(this);
        
        showDetailButton = view.findViewById(R.id.submenu_show_detail);
        showDetailButton.setOnClickListener(this);
        
        reserveButton = view.findViewById(R.id.submenu_reserve);
        reserveButton.setOnClickListener(this);
        
        dubbingButton = view.findViewById(R.id.submenu_dubbing);
        dubbingButton.setOnClickListener(this);
        
        addWatchLaterButton = view.findViewById(R.id.submenu_add_watchlater);
        addWatchLaterButton.setOnClickListener(this);
        
        addFavoriteButton = view.findViewById(R.id.submenu_add_favorite);
        addFavoriteButton.setOnClickListener(this);
        
        View cancelButton = view.findViewById(R.id.submenu_cancel);
        cancelButton.setOnClickListener(this);
        
        
        // determine proper flags according to the current time
        int flag;
        try {
        	// note is read as hexadecimal, so "10" gives 16, the value that enables dubbing; a
        	// null or non-hex note gives 0.
        	flag = Integer.parseInt(program.getNote(), 16);
        } catch (Exception e) {
        	flag = 0;
        }
        
        String extra = program.getExtra();
        String summary = program.getSummary();
        long startTime = 0;
        long endTime = 0;
        
        try {
        	// Both times are truncated to whole seconds, e.g. 1500 becomes 1000; a start or end
        	// that fails to parse becomes 0.
        	startTime = AppUtils.parseTimestampMillis(AppUtils.formatIcalTimestamp(program.getStartTime())) / 1000L * 1000L;
        } catch (Exception e) {
        	startTime = 0;
        }
        try {
        	endTime = AppUtils.parseTimestampMillis(AppUtils.formatIcalTimestamp(program.getEndTime())) / 1000L * 1000L;
        } catch (Exception e) {
        	endTime = 0;
        }
        
        // On air means start <= time < end; if both times failed to parse they are 0, the window
        // is empty and any non-negative time takes the after branch. This code only makes buttons
        // visible and never hides them.
        if (time >= startTime && time < endTime) {
        	playTunerButton.setVisibility(View.VISIBLE);
        	
        	// reserve only when the summary is not marked "RR"
        	if (summary == null || !summary.startsWith("RR"))
        		reserveButton.setVisibility(View.VISIBLE);
        }
        else if (time >= startTime) {	// after
        	
        	// Playing a recording needs extra to start with "TR"; dubbing further needs the note
        	// flag to equal 16.
        	if (extra != null && extra.startsWith("TR")) {	// playable
        		playRecButton.setVisibility(View.VISIBLE);
        		
        		if (flag == 16) // dubbing
        			dubbingButton.setVisibility(View.VISIBLE);
        	}
        }
        else {	// before
        	
        	// reserve only when the summary is not marked "RR"
        	if (summary == null || !summary.startsWith("RR"))
        		reserveButton.setVisibility(View.VISIBLE);
        }
        
        
        // adjust dialog position (bottom of screen)
        getDialog().getWindow().setGravity(Gravity.BOTTOM);
        
        return view;
	}

	@Override
	public void onClick(View v) {
		// A known button calls the listener when present and then reaches dismiss; cancel only
		// dismisses; an unknown id returns and leaves the dialog open.
		switch (v.getId()) {
        case R.id.submenu_play_tuner:
        	if (listener != null)
        		listener.playTuner(program, true);
        	break;
        case R.id.submenu_play_rec:
        	if (listener != null)
        		listener.playRec(program);
        	break;
        case R.id.submenu_show_detail:
        	if (listener != null)
        		listener.showDetail(program);
        	break;
        case R.id.submenu_reserve:
        	if (listener != null)
        		listener.reserve(program);
        	break;
        case R.id.submenu_dubbing:
        	if (listener != null)
        		listener.dubbing(program);
        	break;
        case R.id.submenu_add_watchlater:
        	if (listener != null)
        		listener.addWatchLater(program);
        	break;
        case R.id.submenu_add_favorite:
        	// Passes the title rather than the program, as a search keyword.
        	if (listener != null)
        		listener.addFavorite(program.getTitle());
        	break;
        case R.id.submenu_cancel:
        	break;
        default:
        	return;
        }
		
		// close popup
		dismiss();
	}
	
	public interface ProgramSubMenuListener {
		public void playTuner(Program program, boolean startNow);
		public void playRec(Program program);
		public void showDetail(Program program);
		public void reserve(Program program);
		public void dubbing(Program program);
		public void addWatchLater(Program program);
		public void addFavorite(String keyword);
	}
}
