/*
 * Screen for searching a video site by keyword, by video ID or by list number, and for managing
 * the stored keyword history. onCreate wires a radio group that picks the input mode, a site
 * spinner fixed at position 8 and hidden, and type and target spinners whose items and visibility
 * follow the site and the mode. The search button and the keyboard's search action run one click
 * handler that checks the text and starts a list or info activity. An incoming URL on the site's
 * host pre-fills the field and the mode. Keyword searches go into SearchHistoryRegistry, which
 * feeds the auto-complete suggestions and is pruned through the options-menu dialogs.
 */
package com.dalnonix.nicodoplayer;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SearchActivity extends AdViewActivity implements Handler.Callback {
	/**
	 * Shared input for all three modes; each radio change clears it and swaps its adapter, hint
	 * and input type.
	 */
	private AutoCompleteTextView mTextView;
	/**
	 * Suggestion list built from the registry's list; rebuilt after each keyword search and edited
	 * in place by the delete dialogs.
	 */
	private ArrayAdapter<String> mAdapter;
	
	private HandlerWrapper mHandler = new HandlerWrapper(this);
	
	private Spinner mSpinnerSite;
	/**
	 * Its selected item id becomes the "search_type" extra; its items are replaced each time a
	 * site with a label set is selected.
	 */
	private Spinner mSpinnerSerchType;
	/**
	 * Its selected item id becomes the "search_target" extra; it is shown only for site 8 in
	 * keyword mode, and an incoming tag URL preselects index 1.
	 */
	private Spinner mSpinnerSerchTarget;
	private RadioGroup mRadioGroup;
	private RadioButton mRadioButtonMyList;
	private SearchHistoryRegistry mSearchHistoryRegistry;
	
	/**
	 * Snapshot of the history shown in the delete dialog, kept between dialogs so a cancelled
	 * confirmation can reopen the same list.
	 */
	private CharSequence mChkItems[];
	/**
	 * Check state parallel to mChkItems, index for index; it is updated from the dialog's clicks
	 * and read when deleting.
	 */
	private boolean mChkSts[];

	/**
	 * Returns false for every message, so the message is not marked as handled; the drop-down call
	 * is wrapped because showing a popup can throw when the view is not ready.
	 */
	@Override
    public boolean handleMessage(Message msg) {
		
		switch (msg.what) {
			// show the search history drop-down
			case HandlerWrapper.MSG_ID_ACTION_SHOW_DROP_DOWW:
				try{
					mTextView.showDropDown();
				}catch(Exception e){
					e.printStackTrace();
				}
				break;
		}
        return false;
    }
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.activity_search);
        
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
	        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
	        	getActionBar().setDisplayHomeAsUpEnabled(true);
		}
        
        mRadioGroup = (RadioGroup)findViewById(R.id.radiogroup_search);
        mRadioGroup.check(R.id.radiobutton_search_word);
        // The checked state was set before this listener was attached, so the initial word mode
        // does not run this code; later checks, including those made from code, do, and each one
        // clears the text.
        mRadioGroup.setOnCheckedChangeListener( new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {

				// Each mode sets the adapter, hint, input type and spinner visibility from the
				// site spinner's current selection.
				switch (checkedId){
				case R.id.radiobutton_search_word:
					// Only word mode gets history suggestions; the other modes set a null adapter
					// so numbers are not matched against stored keywords.
					mTextView.setAdapter(mAdapter);
					mTextView.setHint(R.string.description_search_keyword);
					mTextView.setText("");
					mTextView.setInputType(InputType.TYPE_TEXT_FLAG_AUTO_COMPLETE | InputType.TYPE_CLASS_TEXT);

					// Sites 4 to 7 take no type or target in word mode; site 8 is the only one
					// that also shows the target spinner.
					if (mSpinnerSite.getSelectedItemId() == 4 || mSpinnerSite.getSelectedItemId() == 5 || 
						mSpinnerSite.getSelectedItemId() == 6 || mSpinnerSite.getSelectedItemId() == 7){
						mSpinnerSerchType.setVisibility(View.INVISIBLE);
						mSpinnerSerchTarget.setVisibility(View.INVISIBLE);
					}else{
						mSpinnerSerchType.setVisibility(View.VISIBLE);
						if (mSpinnerSite.getSelectedItemId() == 8)
							mSpinnerSerchTarget.setVisibility(View.VISIBLE);
						else
							mSpinnerSerchTarget.setVisibility(View.INVISIBLE);
					}
					break;
					
				case R.id.radiobutton_movie_id:
					mTextView.setAdapter(null);
					mTextView.setHint(R.string.description_movie_id);
					mTextView.setText("");

					// Sites 7 and 8 use IDs that contain letters (for example "sm9"), so they get
					// a text keyboard; the others get a number pad.
					if (mSpinnerSite.getSelectedItemId() == 7 || mSpinnerSite.getSelectedItemId() == 8 ){
						mTextView.setInputType(InputType.TYPE_TEXT_FLAG_AUTO_COMPLETE | InputType.TYPE_TEXT_VARIATION_URI | InputType.TYPE_CLASS_TEXT);
					}else{
						mTextView.setInputType(InputType.TYPE_CLASS_NUMBER);
					}

					if (mSpinnerSite.getSelectedItemId() == 4)
						mSpinnerSerchType.setVisibility(View.VISIBLE);
					else
						mSpinnerSerchType.setVisibility(View.INVISIBLE);
					
					// Site 6 has no ID mode, so this falls back to word mode, which runs this
					// listener again with the word-mode branch.
					if (mSpinnerSite.getSelectedItemId() == 6)
						mRadioGroup.check(R.id.radiobutton_search_word);
					
					mSpinnerSerchTarget.setVisibility(View.INVISIBLE);

					break;
					
				case R.id.radiobutton_my_list:
					mTextView.setAdapter(null);
					mTextView.setHint(R.string.description_list_id);
					mTextView.setText("");
					mTextView.setInputType(InputType.TYPE_CLASS_NUMBER);
					
					mSpinnerSerchType.setVisibility(View.INVISIBLE);
					mSpinnerSerchTarget.setVisibility(View.INVISIBLE);
					break;
				}
			}
        });
        
        // The registry must exist before the adapter below is built from its list.
        mSearchHistoryRegistry = SearchHistoryRegistry.getInstance( this );

        mTextView = (AutoCompleteTextView)findViewById(R.id.text_search_keyword);
        // With a zero threshold and the click listener below, tapping the field opens the history
        // list even while it is empty.
        mTextView.setThreshold(0);
        mAdapter = new ArrayAdapter<String>(this, R.layout.list_item_search, mSearchHistoryRegistry.getList());
        mTextView.setAdapter(mAdapter);
        mTextView.setOnClickListener(
        	new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try{
			        	mTextView.showDropDown();
					}catch(Exception e){}
				}
			}
        );
        
        mTextView.setOnEditorActionListener(
            new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    boolean handled = false;
                    // The keyboard's search key goes through the button's own click handler, so
                    // both paths use the same checks and launch.
                    if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                        handled = true;
                        Button button = (Button)findViewById(R.id.button_search);
                        button.performClick();
                    }
                    return handled;
                }
        });
        
        mRadioButtonMyList = (RadioButton)findViewById(R.id.radiobutton_my_list);

        mSpinnerSite = (Spinner) findViewById(R.id.spinner_site);
        // Each selection builds a new adapter for the type spinner from that site's labels;
        // positions 5 to 7 add none and leave the type spinner's items unchanged.
        mSpinnerSite.setOnItemSelectedListener(
        	new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent,
					View view, int position, long id) {
				ArrayAdapter<String> adapter = new ArrayAdapter<String>(SearchActivity.this, android.R.layout.simple_spinner_item);
				switch (position){
					case 0:
						adapter.add( getString( R.string.tab2 ));
						adapter.add( getString( R.string.tab3 ));
				        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				        mSpinnerSerchType.setAdapter(adapter);

				        // Only site 8 shows the list button, so the other sites move list mode
				        // back to word mode before setting visibility.
				        if (mRadioGroup.getCheckedRadioButtonId() == R.id.radiobutton_my_list)
				        	mRadioGroup.check(R.id.radiobutton_search_word);
				        
				        if (mRadioGroup.getCheckedRadioButtonId() == R.id.radiobutton_search_word)
				        	mSpinnerSerchType.setVisibility(View.VISIBLE);
				        else{
							mSpinnerSerchType.setVisibility(View.INVISIBLE);
							mTextView.setInputType(InputType.TYPE_CLASS_NUMBER);
				        }
				        
				        mSpinnerSerchTarget.setVisibility(View.INVISIBLE);

				        mRadioButtonMyList.setVisibility( View.INVISIBLE );

						break;
						
					case 1:
				        adapter.add( getString( R.string.all ) );
						adapter.add( getString( R.string.tab2_nosub ));
						adapter.add( getString( R.string.tab3_nosub ));
						adapter.add( getString( R.string.tab4_nosub ));
						adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
						mSpinnerSerchType.setAdapter(adapter);

				        if (mRadioGroup.getCheckedRadioButtonId() == R.id.radiobutton_my_list)
				        	mRadioGroup.check(R.id.radiobutton_search_word);
				        
				        if (mRadioGroup.getCheckedRadioButtonId() == R.id.radiobutton_search_word)
				        	mSpinnerSerchType.setVisibility(View.VISIBLE);
				        else{
							mSpinnerSerchType.setVisibility(View.INVISIBLE);
							mTextView.setInputType(InputType.TYPE_CLASS_NUMBER);
				        }
				        
				        mSpinnerSerchTarget.setVisibility(View.INVISIBLE);

				        mRadioButtonMyList.setVisibility( View.INVISIBLE );
				        
						break;
					
					case 2:
						adapter.add( getString( R.string.tab2_saymove ));
						adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
						mSpinnerSerchType.setAdapter(adapter);

				        if (mRadioGroup.getCheckedRadioButtonId() == R.id.radiobutton_my_list)
				        	mRadioGroup.check(R.id.radiobutton_search_word);
				        
				        if (mRadioGroup.getCheckedRadioButtonId() == R.id.radiobutton_search_word)
				        	mSpinnerSerchType.setVisibility(View.VISIBLE);
				        else{
							mSpinnerSerchType.setVisibility(View.INVISIBLE);
							mTextView.setInputType(InputType.TYPE_CLASS_NUMBER);
				        }
				        
				        mSpinnerSerchTarget.setVisibility(View.INVISIBLE);

				        mRadioButtonMyList.setVisibility( View.INVISIBLE );
						break;
						
					case 3:
						adapter.add( getString( R.string.tab2_momoiro ));
						adapter.add( getString( R.string.tab3_momoiro ));
						adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
						mSpinnerSerchType.setAdapter(adapter);

				        if (mRadioGroup.getCheckedRadioButtonId() == R.id.radiobutton_my_list)
				        	mRadioGroup.check(R.id.radiobutton_search_word);
				        
				        if (mRadioGroup.getCheckedRadioButtonId() == R.id.radiobutton_search_word)
				        	mSpinnerSerchType.setVisibility(View.VISIBLE);
				        else{
							mSpinnerSerchType.setVisibility(View.INVISIBLE);
							mTextView.setInputType(InputType.TYPE_CLASS_NUMBER);
				        }
					        
				        mSpinnerSerchTarget.setVisibility(View.INVISIBLE);

				        mRadioButtonMyList.setVisibility( View.INVISIBLE );
						break;
						
					case 4:
						adapter.add( "new" );
						adapter.add( "hd" );
						adapter.add( "wj" );
						adapter.add( "jcb" );
						adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
						mSpinnerSerchType.setAdapter(adapter);

				        if (mRadioGroup.getCheckedRadioButtonId() == R.id.radiobutton_my_list)
				        	mRadioGroup.check(R.id.radiobutton_search_word);
				        
				        // Site 4 reverses the usual rule: the type spinner is hidden in word mode
				        // and shown in ID mode.
				        if (mRadioGroup.getCheckedRadioButtonId() == R.id.radiobutton_search_word)
				        	mSpinnerSerchType.setVisibility(View.INVISIBLE);
				        else{
				        	mSpinnerSerchType.setVisibility(View.VISIBLE);
							mTextView.setInputType(InputType.TYPE_CLASS_NUMBER);
				        }
				        
				        mSpinnerSerchTarget.setVisibility(View.INVISIBLE);

				        mRadioButtonMyList.setVisibility( View.INVISIBLE );
						break;
					
					case 5:
						mSpinnerSerchType.setVisibility(View.INVISIBLE);
						mSpinnerSerchTarget.setVisibility(View.INVISIBLE);
						
						if (mRadioGroup.getCheckedRadioButtonId() == R.id.radiobutton_my_list)
							mRadioGroup.check(R.id.radiobutton_search_word);
						
						if (mRadioGroup.getCheckedRadioButtonId() == R.id.radiobutton_movie_id)
							mTextView.setInputType(InputType.TYPE_CLASS_NUMBER);

						break;
					
					case 6:
						mSpinnerSerchType.setVisibility(View.INVISIBLE);
						mSpinnerSerchTarget.setVisibility(View.INVISIBLE);
						
						// Site 6 always moves to word mode, whatever was checked before.
						mRadioGroup.check(R.id.radiobutton_search_word);
						
						if (mRadioGroup.getCheckedRadioButtonId() == R.id.radiobutton_movie_id)
							mTextView.setInputType(InputType.TYPE_CLASS_NUMBER);

				        mRadioButtonMyList.setVisibility( View.INVISIBLE );
						break;
					
					case 7:

						mSpinnerSerchType.setVisibility(View.INVISIBLE);
						mSpinnerSerchTarget.setVisibility(View.INVISIBLE);
						
						if (mRadioGroup.getCheckedRadioButtonId() == R.id.radiobutton_my_list)
							mRadioGroup.check(R.id.radiobutton_search_word);
						
						if (mRadioGroup.getCheckedRadioButtonId() == R.id.radiobutton_movie_id)
							mTextView.setInputType(InputType.TYPE_TEXT_FLAG_AUTO_COMPLETE | InputType.TYPE_TEXT_VARIATION_URI | InputType.TYPE_CLASS_TEXT);

				        mRadioButtonMyList.setVisibility( View.INVISIBLE );

						break;

					case 8:
						adapter.add( getString( R.string.tab1_nico_s ) );
						adapter.add( getString( R.string.tab2_nico_s ) );
						adapter.add( getString( R.string.tab3_nico_s ) );
						adapter.add( getString( R.string.tab4_nico_s ) );
						adapter.add( getString( R.string.tab5_nico_s ) );
						adapter.add( getString( R.string.tab6_nico_s ) );
						adapter.add( getString( R.string.tab7_nico_s ) );
						adapter.add( getString( R.string.tab8_nico_s ) );
						adapter.add( getString( R.string.tab9_nico_s ) );
						adapter.add( getString( R.string.tab10_nico_s ) );
						adapter.add( getString( R.string.tab11_nico_s ) );
						adapter.add( getString( R.string.tab12_nico_s ) );
						adapter.add( getString( R.string.tab13_nico_s ) );
						adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
						mSpinnerSerchType.setAdapter(adapter);

				        // Site 8 leaves the radio selection as it is, so text already in the field
				        // is kept; in the other modes it switches to a text keyboard, since both
				        // IDs and list numbers can be typed there.
				        if (mRadioGroup.getCheckedRadioButtonId() == R.id.radiobutton_search_word){
				        	mSpinnerSerchType.setVisibility(View.VISIBLE);
				        	mSpinnerSerchTarget.setVisibility(View.VISIBLE);
				        }else{
							mSpinnerSerchType.setVisibility(View.INVISIBLE);
					        mSpinnerSerchTarget.setVisibility(View.INVISIBLE);
					        
							mTextView.setInputType(InputType.TYPE_TEXT_FLAG_AUTO_COMPLETE | InputType.TYPE_TEXT_VARIATION_URI | InputType.TYPE_CLASS_TEXT);
				        }

				        mRadioButtonMyList.setVisibility( View.VISIBLE );

						break;
					default:
						break;
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
        	
        });
        
        // The site is fixed at position 8 and the picker is then hidden, so users never change it;
        // the listener above still runs for this selection.
        mSpinnerSite.setSelection(8);
        mSpinnerSite.setVisibility(View.INVISIBLE);
        
        mSpinnerSerchType = (Spinner) findViewById(R.id.spinner_search_type);
        mSpinnerSerchTarget = (Spinner) findViewById(R.id.spinner_search_target);

        final Button button = (Button)findViewById(R.id.button_search);
        button.setOnClickListener(
            new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					
					// The checked mode decides how the text is checked and which activity gets it;
					// each failed check shows a toast and returns without starting anything.
					switch (mRadioGroup.getCheckedRadioButtonId()){
					case R.id.radiobutton_search_word:

				        String keyword = mTextView.getText().toString().trim();
						
				        // Site 0 needs at least two characters after trimming (" a " is refused);
				        // other sites accept any non-empty keyword.
				        switch ((int) mSpinnerSite.getSelectedItemId()) {
						case 0:
							if (TextUtils.isEmpty( keyword ) || keyword.length() < 2 ){
								 Toast.makeText(SearchActivity.this, R.string.message_fail_keyword_length, Toast.LENGTH_LONG).show();
								 return;
							 }
							break;
							
						default:
							if (TextUtils.isEmpty( keyword )){
								 Toast.makeText(SearchActivity.this, R.string.description_search_keyword, Toast.LENGTH_LONG).show();
								 return;
							}
							break;
						}
						
				        Intent intentMovieList = new Intent(getApplicationContext(), MovieListActivity_nico.class );
				        
				        // Spinner item ids are the positions in their ArrayAdapter, so the extras
				        // carry the index of the chosen type and target.
				        intentMovieList.putExtra("search_type", (int) mSpinnerSerchType.getSelectedItemId());
				        intentMovieList.putExtra("search_target", (int) mSpinnerSerchTarget.getSelectedItemId());
				        intentMovieList.putExtra("search_keyword", keyword);
				        startActivity(intentMovieList);
				        
				        // The keyword is saved only after the list activity has been started; the
				        // adapter is then rebuilt from the registry so the new keyword appears in
				        // the suggestions.
				        mSearchHistoryRegistry.addData( keyword );
				        mSearchHistoryRegistry.save();
					    mAdapter = new ArrayAdapter<String>(SearchActivity.this, R.layout.list_item_search, mSearchHistoryRegistry.getList());
				        mTextView.setAdapter(mAdapter);

						// The soft keyboard is hidden so the screen is clear when the user comes
						// back from the results.
						InputMethodManager imm = (InputMethodManager)getSystemService( Context.INPUT_METHOD_SERVICE );
						imm.hideSoftInputFromWindow( mTextView.getWindowToken() , InputMethodManager.HIDE_NOT_ALWAYS );
						
						break;

					case R.id.radiobutton_movie_id:

						keyword = mTextView.getText().toString().trim();
						
						// "0" is refused before any site-specific check; for example " sm9 " is
						// trimmed to "sm9" and goes on.
						if (TextUtils.isEmpty( keyword ) || keyword.length() < 1 || keyword.equals("0")){
							Toast.makeText(SearchActivity.this, R.string.message_no_input_movie_id, Toast.LENGTH_LONG).show();
							return;
						}
						
						Intent intentMovieInfo = null;
				        String targetUrl = null;
				        switch ( (int) mSpinnerSite.getSelectedItemId()) {
					        case 8:
						        // Site 8 IDs need the "sm" or "so" prefix and at least one more
						        // character: "sm" alone fails, while "sm9" becomes the nico_url
						        // resource plus "watch/sm9".
						        if (keyword.startsWith("sm") || keyword.startsWith("so")) {
						        	 if (keyword.length() < 3){
											Toast.makeText(SearchActivity.this, R.string.message_fail_movie_id, Toast.LENGTH_LONG).show();
											return;
						        	 }
						        	 intentMovieInfo = new Intent(getApplicationContext(), MovieInfoActivity_nico.class );
						        	 targetUrl = getString(R.string.nico_url) + "watch/" + keyword;
					        	 }else{
						        		 Toast.makeText(SearchActivity.this, R.string.message_fail_movie_id, Toast.LENGTH_LONG).show();
					        			 return;
					        	 }
					            break;

				        }

				        // The info activity reads the target from the intent's data URI, not from
				        // extras.
				        intentMovieInfo.setData(Uri.parse( targetUrl ));
				        startActivity(intentMovieInfo);

						break;

					case R.id.radiobutton_my_list:

						keyword = mTextView.getText().toString().trim();
						
						// Only positive whole numbers are accepted; BigInteger takes digit strings
						// of any length, so "000" has signum 0 and is refused while "0042" passes.
						if (TextUtils.isEmpty( keyword ) || keyword.length() < 1 || !TextUtils.isDigitsOnly(keyword) || new java.math.BigInteger(keyword).signum() <= 0){
							Toast.makeText(SearchActivity.this, R.string.message_no_input_data, Toast.LENGTH_LONG).show();
							return;
						}

						intentMovieInfo = null;
						targetUrl = null;
				        switch ( (int) mSpinnerSite.getSelectedItemId()) {

				        	case 8:
				            	intentMovieInfo = new Intent(getApplicationContext(), MovieListActivity_nico.class );
				            	// The list number is sent as the path "mylist/<number>" under the
				            	// nico_url resource, and MovieListActivity_nico opens it through
				            	// the data URI.
				            	targetUrl = getString(R.string.nico_url) + "mylist/" + keyword;
				            	break;
				        
				        }

				        intentMovieInfo.setData(Uri.parse( targetUrl ));
				        startActivity(intentMovieInfo);

						break;
					}
					
				}
        });
        
        // When the activity is opened from a link on the site's host, the URL pre-fills the search
        // field and picks the matching mode.
        Intent intent = getIntent();
		String url = intent.getDataString();
		if(!TextUtils.isEmpty(url) && url.contains("nicovideo.jp") ){
			String movieID = null;
			String myList = null;

			mSpinnerSite.setSelection( 8 );
			
			// Both host prefixes and the "/tag/" and "/search/" path parts are removed, so a tag
			// link leaves just the percent-encoded tag, which is decoded next.
			String keyword = url.replace("https://www.nicovideo.jp","");
			keyword = keyword.replace("https://sp.nicovideo.jp", "");
			keyword = keyword.replace("/tag/", "");
			keyword = keyword.replace("/search/", "");

			// A malformed percent sequence, e.g. "100%", leaves the keyword encoded.
			try {
				keyword = URLDecoder.decode(keyword, "utf-8");
			} catch (UnsupportedEncodingException | IllegalArgumentException e) {	}

			mTextView.setText(keyword);

			// video ID such as sm12345 or so12345
			Pattern p = Pattern.compile("(so|sm)[0-9]+");
			Matcher m = p.matcher(keyword);
			// find() matches anywhere in the string, so "watch/sm9" gives "sm9"; the text is set
			// after check() because the radio listener clears the field.
			if(m.find()){
				movieID = m.group();
				mRadioGroup.check(R.id.radiobutton_movie_id);
				mTextView.setText(movieID);
			}
			else{
				// A list path such as "mylist/123" selects list mode and leaves "123" in the
				// field.
				p = Pattern.compile("mylist/[0-9]+");
				m = p.matcher(keyword);
				if(m.find()){
					myList = m.group();
					mRadioGroup.check(R.id.radiobutton_my_list);
					mTextView.setText(myList.replace("mylist/", ""));
				}
				else{
					mTextView.setText(keyword);

					// Only tag links change the target spinner; a plain search link keeps its
					// default target.
					if (url.contains("/tag/"))
						mSpinnerSerchTarget.setSelection(1);
				}
			}

		}
		
		// The key includes this class's simple name, giving "ad_disable_time_SearchActivity".
		setPrefAdDiableTimeKey("ad_disable_time_" + getClass().getSimpleName() );
		
    }
    
    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menu_search, menu);
		
		return true;
	}
    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // The history-delete item is hidden when there is nothing to delete, so the dialog never
        // opens with an empty list.
        if (mSearchHistoryRegistry.getSize() == 0)
        	menu.findItem(R.id.menu_delete_history).setVisible(false);
        else
        	menu.findItem(R.id.menu_delete_history).setVisible(true);
        
        return true;
    }
    
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
		case android.R.id.home:
			// The action bar's up button, enabled in onCreate, closes this screen.
			finish();
			break;

		case R.id.menu_delete_history:
			deleteHistoryDialog(false);
			break;
		}

		return true;
	}
    
    @Override
    public void onPause (){
    	super.onPause ();
    }
    
    @Override
    public void onResume (){
    	super.onResume ();
    }
    
    @Override
    public void onDestroy() {
    	super.onDestroy();
    	
		// Clearing the adapter and releasing the handler is wrapped so a failure here is only
		// logged and does not disturb teardown.
		try{
            if (mAdapter != null){
            	mAdapter.clear();
            	mAdapter = null;
            }
            mHandler.release();
            mHandler = null;
		}catch (Exception e) {
			e.printStackTrace();
		}
    }
    
    /**
     * With redisp false the check list is rebuilt from the registry with every box cleared; with
     * true the existing arrays are shown again, so a cancelled confirmation keeps the user's
     * checks.
     */
    private void deleteHistoryDialog( boolean redisp ) {
    	
    	if (redisp == false){
    		mChkItems = new CharSequence[mSearchHistoryRegistry.getSize()];
    		mChkSts = new boolean[mSearchHistoryRegistry.getSize()];
	    	for (int i = 0; i < mSearchHistoryRegistry.getSize(); i++){
	    		mChkItems[i] = mSearchHistoryRegistry.getList().get(i);
	    		mChkSts[i] = false;
	    	}
    	}
    	
	    AlertDialog.Builder checkDlg = new AlertDialog.Builder(this);
	    checkDlg.setTitle( R.string.menu_delete_history );
	    checkDlg.setMultiChoiceItems(mChkItems, mChkSts, new DialogInterface.OnMultiChoiceClickListener() {
	        @Override
			public void onClick(DialogInterface dialog, int whichButton, boolean isChecked) {
	        	// The dialog does not hand back its checks, so each toggle is copied into mChkSts
	        	// for the delete button and the confirm step.
	        	mChkSts[whichButton] = isChecked;
	    	}
	    });
	    checkDlg.setPositiveButton( getString( R.string.button_all_delete ), new DialogInterface.OnClickListener() {
	        @Override
			public void onClick(DialogInterface dialog, int whichButton) {
	        	confirmAllDeleteDialog();
	        }
	    });
	    checkDlg.setNeutralButton( R.string.button_delete, new DialogInterface.OnClickListener() {
	        @Override
			public void onClick(DialogInterface dialog, int whichButton) {
	        	// The confirm dialog opens only if at least one entry is checked; otherwise the
	        	// list is shown again from a fresh snapshot.
	        	for (int i = 0; i < mChkItems.length; i++){
	        		if (mChkSts[i] == true){
	        			confirmDeleteDialog();
	        			return;
	        		}
	        	}
	        	deleteHistoryDialog(false);
	        }
	    });
	    checkDlg.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
	        @Override
			public void onClick(DialogInterface dialog, int whichButton) {
	        }
	    });
	    checkDlg.create().show();
    }

    /**
     * Confirming clears both the suggestion adapter and the registry and saves the empty registry;
     * cancelling returns to the check list with its checks intact.
     */
    private void confirmAllDeleteDialog() {
    	AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        
        alertDialogBuilder.setTitle(R.string.confirm);
        alertDialogBuilder.setMessage( R.string.message_confirm_delete );
        
        alertDialogBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
	         @Override
			public void onClick(DialogInterface dialog,int which) {
		    	mAdapter.clear();
		    	
		    	mSearchHistoryRegistry.clearData();
		        mSearchHistoryRegistry.save();

		    	mAdapter.notifyDataSetChanged();

		    	Toast.makeText(SearchActivity.this, R.string.message_complete_delete, Toast.LENGTH_LONG).show();
	         }
         });
         alertDialogBuilder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
	         @Override
			public void onClick(DialogInterface dialog,int which) {
				deleteHistoryDialog(true);
	         }
         });

        alertDialogBuilder.setCancelable(true);
        
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }
    
    private void confirmDeleteDialog() {
    	AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        
        alertDialogBuilder.setTitle(R.string.confirm);
        alertDialogBuilder.setMessage( R.string.message_confirm_delete );
        
        alertDialogBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
	         @Override
			public void onClick(DialogInterface dialog,int which) {
	        	// Each checked entry is removed by its text from the adapter and from the
	        	// registry, and the registry is saved once after the loop.
	        	for (int i = 0; i < mChkItems.length; i++){
	        		if (mChkSts[i] == true){
	        			mAdapter.remove( mChkItems[i].toString() );
	        			
	        			mSearchHistoryRegistry.removeData( mChkItems[i].toString() );
	        		}
	        	}
	        	mSearchHistoryRegistry.save();
	        	
		    	mAdapter.notifyDataSetChanged();

		    	Toast.makeText(SearchActivity.this, R.string.message_complete_delete, Toast.LENGTH_LONG).show();
	         }
         });
         alertDialogBuilder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
	         @Override
			public void onClick(DialogInterface dialog,int which) {
	        	 // Cancelling reopens the check list without rebuilding it, so the same entries
	        	 // stay checked.
	        	 deleteHistoryDialog(true);
	         }
         });

        alertDialogBuilder.setCancelable(true);
        
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }
}
