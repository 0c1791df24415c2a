/*
 * Dialog that edits a category filter and a term filter and a flag for saving them. Callers set
 * the starting values and a handler before showing it. The OK button sends all four values,
 * including the target value that no control changes, as a MSG_ID_ACTION_FILTER message with a
 * Bundle.
 */
package com.dalnonix.nicodoplayer;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Spinner;

// カテゴリフィルタダイアログ
public class FilterCategoryDialog extends Dialog {

	/**
	 * Bundle keys for the OK message; a receiver has to use these same strings to read the values.
	 */
	public static final String KEY_CATEGORY	= "fileter_category";
	public static final String KEY_TERM			= "fileter_term";
	public static final String KEY_TARGET			= "fileter_taraget";
	public static final String KEY_SAVE			= "fileter_save";

	/**
	 * Starting values the spinners and checkbox show unless setters override them; term starts at
	 * position 1.
	 */
	private int mTarget = 0;
	private int mTerm = 1;
	private int mCategory = 0;
	private boolean mSave = false;

	/**
	 * Must be set before OK is pressed; the OK handler uses it without a null check.
	 */
	private HandlerWrapper mHandler;

	public FilterCategoryDialog(Context context) {
		super(context);

	}

	public void setTarget( int val ){
		mTarget = val;
	}

	public void setTerm( int val ){
		mTerm = val;
	}

	public void setCategory( int val ){
		mCategory = val;
	}

	public void setSave( boolean val ){
		mSave = val;
	}

	public void setHandler(HandlerWrapper handler) {
		mHandler = handler;
	}

	/**
	 * Dialog.onCreate runs on the first show, so setters called after that do not move the
	 * controls.
	 */
	@Override
	public void onCreate( Bundle savedInstanceState ){
		super.onCreate(savedInstanceState);

		setContentView(R.layout.filter_category_dialog);
		setTitle( R.string.menu_filter_category );

		// Okボタンの制御
		Button positiveButton = ( Button ) findViewById(R.id.button_ok);
		positiveButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// カテゴリフィルタ設定通知
				Message msg = mHandler.obtainMessage( HandlerWrapper.MSG_ID_ACTION_FILTER );

				// The four values sent are the last spinner positions, the checkbox state and the
				// value passed to setTarget.
				Bundle bn = new Bundle(4);

				bn.putInt( KEY_CATEGORY, mCategory );
				bn.putInt( KEY_TERM, mTerm );
				bn.putInt( KEY_TARGET, mTarget );
				bn.putBoolean( KEY_SAVE, mSave );

				msg.setData(bn);
				msg.sendToTarget();

				// cancel closes the dialog after the message is queued; Cancel closes it without
				// sending anything.
				cancel();
			}});

		// Cancelボタンの制御
		Button negativeButton = ( Button ) findViewById(R.id.button_cancel);
		negativeButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				cancel();

			}});

		// カテゴリリスト
		Spinner categorySpinner = ( Spinner ) findViewById(R.id.spinner_filter_category);
		// Spinner positions are used directly as the category and term values, so they follow the
		// order of the spinner entries.
		categorySpinner.setSelection(mCategory);
		categorySpinner
            .setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
	                //　アイテム選択
	                @Override
	                public void onItemSelected(AdapterView<?> parent,
	                    View view, int position, long id) {
	    				mCategory = position;
	                }
	                //　アイテム未選択
	                @Override
	                public void onNothingSelected(AdapterView<?> parent) {
	                }
	             });

		// 期間リスト
		Spinner termSpinner = ( Spinner ) findViewById(R.id.spinner_filter_term);
		termSpinner.setSelection(mTerm);
		termSpinner
            .setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
	                //　アイテム選択
	                @Override
	                public void onItemSelected(AdapterView<?> parent,
	                    View view, int position, long id) {
	    				mTerm = position;
	                }
	                //　アイテム未選択
	                @Override
	                public void onNothingSelected(AdapterView<?> parent) {
	                }
	             });

		// フィルタ設定を保存
		CheckBox filterSaveCheckBox = ( CheckBox ) findViewById(R.id.checkbox_filter_save);

		// The checkbox shows the value from setSave, and any toggle updates mSave for the OK
		// message.
		filterSaveCheckBox.setChecked(mSave);
		filterSaveCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				mSave = isChecked;
			}
		});

	}

}
