/*
 * Edits reader settings held in app.settings. onResume reloads the stored preferences and copies
 * them into the four check boxes, the transition radio group and the highlighted preview. onPause
 * copies the widgets back and saves them. The three option buttons write selectedIndex straight
 * into app.settings and move the highlight. onCreate finds all the widgets, so it must run before
 * either copy.
 */
package com.syrevan.epubtest;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RadioGroup;

import vn.obvato.android.view.ButtonAwesome;

public class SettingActivity extends Activity {
	public ImageView firstPreview, secondPreview, thirdPreview;
	public Button firstButton, secondButton, thirdButton;
	public CheckBox firstCheckBox, secondCheckBox, thirdCheckBox, fourthCheckBox;
	public RadioGroup choiceGroup;
	public SkyApplication app;
	@Override
	public void onBackPressed() { 
		finish();
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The title feature must be requested before the content view is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		app = (SkyApplication)this.getApplication();
		app.loadPreferences();
		getWindow().setFlags( WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.setting_activity_layout);
		firstCheckBox = (CheckBox)this.findViewById(R.id.firstCheckBox);
		secondCheckBox = (CheckBox)this.findViewById(R.id.secondCheckBox);
		thirdCheckBox = (CheckBox)this.findViewById(R.id.thirdCheckBox);
		fourthCheckBox = (CheckBox)this.findViewById(R.id.fourthCheckBox);
		ButtonAwesome btnBack = (ButtonAwesome) findViewById(R.id.btnBack);
		btnBack.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		firstButton = (Button)this.findViewById(R.id.firstButton);
		firstButton.setOnClickListener(optionClickListener);
		secondButton = (Button)this.findViewById(R.id.secondButton);
		secondButton.setOnClickListener(optionClickListener);
		thirdButton = (Button)this.findViewById(R.id.thirdButton);
		thirdButton.setOnClickListener(optionClickListener);
		firstPreview = (ImageView)this.findViewById(R.id.firstPreview);
		firstPreview.setScaleType(ImageView.ScaleType.FIT_CENTER);
		firstPreview.setAdjustViewBounds(true);
		secondPreview = (ImageView)this.findViewById(R.id.secondPreview);
		secondPreview.setScaleType(ImageView.ScaleType.FIT_CENTER);
		secondPreview.setAdjustViewBounds(true);
		thirdPreview = (ImageView)this.findViewById(R.id.thirdPreview);
		thirdPreview.setScaleType(ImageView.ScaleType.FIT_CENTER);
		thirdPreview.setAdjustViewBounds(true);
		choiceGroup = (RadioGroup)this.findViewById(R.id.choices);
	}	
	public void loadSettings(){
		firstCheckBox.setChecked(app.settings.doublePaged);
		secondCheckBox.setChecked(app.settings.globalPagination);
		thirdCheckBox.setChecked(app.settings.fullscreen);
		fourthCheckBox.setChecked(app.settings.rightToLeft);
		// Transition types 0 and 1 map to the first two radio buttons and any other value selects
		// the third, so one button is always checked after this method.
		int choice = app.settings.transitionType;
		if(choice==0){
			choiceGroup.check(R.id.fistChoice);
		}else if(choice==1){
			choiceGroup.check(R.id.secondChoice);
		}else{
			choiceGroup.check(R.id.thirdChoice);
		}
		updateSelection(app.settings.selectedIndex);
	}
    private View.OnClickListener optionClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Any view other than the first two buttons counts as the third option.
			int selectedIndex;
			if(v==firstButton){
				selectedIndex = 0;
			}else if(v==secondButton){
				selectedIndex = 1;
			}else{
				selectedIndex = 2;
			}
			app.settings.selectedIndex = selectedIndex;
			updateSelection(selectedIndex);
		}
    	
    };
    public void updateSelection(int selectedIndex){
    	// All three backgrounds are cleared first so that only the chosen preview stays
    	// highlighted; an index other than 0 or 1 highlights the third.
    	firstPreview.setBackgroundColor(Color.TRANSPARENT);
    	secondPreview.setBackgroundColor(Color.TRANSPARENT);
    	thirdPreview.setBackgroundColor(Color.TRANSPARENT);
    	if(selectedIndex==0){
    		firstPreview.setBackgroundColor(0xaabfff00);
    	}else if(selectedIndex==1){
    		secondPreview.setBackgroundColor(0xaabfff00);
    	}else{
    		thirdPreview.setBackgroundColor(0xaabfff00);
    	}
    }
	public void saveSettings(){
		app.settings.doublePaged = firstCheckBox.isChecked();
		app.settings.globalPagination = secondCheckBox.isChecked();
		app.settings.fullscreen = thirdCheckBox.isChecked();
		app.settings.rightToLeft = fourthCheckBox.isChecked();
		
		// The stored transition type is the checked button's position among the group's children,
		// so the layout order must match the 0, 1, 2 mapping used in loadSettings.
		int checkedId = choiceGroup.getCheckedRadioButtonId();
		View radioButton = findViewById(checkedId);
		int choiceIndex = choiceGroup.indexOfChild(radioButton);
		app.settings.transitionType = choiceIndex;
	}
	@Override
	public void onPause(){
		super.onPause();
		// The widgets are copied into app.settings before savePreferences so the saved state
		// includes the latest edits.
		saveSettings();
		app.savePreferences();
	}
	@Override
	public void onResume(){
		super.onResume();
		// Reloading before loadSettings refreshes the widgets from the stored values each time the
		// screen returns.
		app.loadPreferences();
		loadSettings();
	}
}
