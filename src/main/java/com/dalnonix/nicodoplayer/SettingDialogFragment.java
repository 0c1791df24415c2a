/*
 * Builds one of several input dialogs, choosing which by parsing the fragment's tag as an int and
 * matching it against the TAG_NG_* constants or against menu and string resource ids. A caller
 * sets the argument fields and the handler through the setters before the dialog is created.
 * onCreateDialog reads them once to fill the views, and the button listeners read them again on
 * click. Each positive button turns the typed or selected values into a message on mHandler: text
 * goes in obj, numbers in arg1 and arg2, and groups of values in a Bundle under the KEY_* names.
 * Spinner listeners rewrite mArg1 while the dialog is open, so the value sent on OK is the last
 * selection, not the one passed in.
 */
package com.dalnonix.nicodoplayer;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.DialogFragment;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.dalnonix.nicodoplayer.util.FileUtil;

/**
 * One instance serves one dialog kind, and that kind comes only from the tag given when the
 * fragment is shown. A tag that matches no case below yields a dialog with no title, body or
 * buttons, because the switch has no default branch.
 */
public class SettingDialogFragment extends DialogFragment {
    /**
     * Tag values for the NG list dialogs, passed as decimal strings such as "4" for word edit. The
     * ADD kinds offer add and cancel. The EDIT kinds also offer delete and preselect the existing
     * text so typing replaces it.
     */
    public static final int TAG_NG_ID_ADD = 1;
    public static final int TAG_NG_ID_EDIT = 2;
    public static final int TAG_NG_WORD_ADD = 3;
    public static final int TAG_NG_WORD_EDIT = 4;
    public static final int TAG_NG_COMMAND_ADD = 5;
    public static final int TAG_NG_COMMAND_EDIT = 6;

    /**
     * Bundle keys for the messages that carry more than one value: title and episode from the
     * title dialog, the movie id from the URL dialog, and mail, body, vpos and the checkbox flag
     * from the send dialog. Receivers must read the same keys.
     */
    public static final String KEY_COMMENT_TITLE = "comment_title";
    public static final String KEY_COMMENT_EPISODE = "comment_episode";
    public static final String KEY_MOVIE_ID = "movie_id";
    public static final String KEY_CHAT_MAIL = "chat_mail";
    public static final String KEY_CHAT_BODY = "chat_body";
    public static final String KEY_CHAT_VPOS = "chat_vpos";
    public static final String KEY_CHAT_184 = "chat_184";

    /**
     * Views of the dialog being built. mEditText1 is rebound in every case, mEditText2 only in the
     * title and send cases, mTextView only in the URL case and mCheck only in the send case.
     * Listeners read these fields when clicked, not when created.
     */
    private EditText mEditText1;
    private EditText mEditText2;
    private TextView mTextView;
    private HandlerWrapper mHandler;
    private CheckBox mCheck;

    /**
     * Caller-supplied numbers whose meaning depends on the kind. For the NG dialogs mArg1 is the
     * list position sent back as arg1; for shift it is the starting value; for URL it is a
     * FileUtil file type; for send it is the vpos; for sort and filter it is the current choice.
     * mArg2 is the URL message's arg2, the send dialog's checkbox switch, or the sort dialog's
     * layout id.
     */
    private int mArg1 = 0;
    private int mArg2 = 0;
    /**
     * Prefill texts start as empty strings, not null. The NG edit and tag cases call
     * mText1.length(), so a null passed through setText1 would throw there, while the add and
     * search cases test with TextUtils.isEmpty, which accepts null.
     */
    private String mText1 = "";
    private String mText2 = "";

    /**
     * Code groups offered to other classes. The two MOMOIRO codes, here and in the filter group,
     * share the value -2.
     */
    public static final int URL_TYPE_MOMOIRO = -2;
    public static final int URL_TYPE_DALNONIX = 0;
    public static final int URL_TYPE_NOSUB = 1;
    public static final int URL_TYPE_SAYMOVE = 2;
    public static final int URL_TYPE_NICO = 3;

    /**
     * Filter kind codes run from 0 to 10, with the extra code -2.
     */
    public static final int FILTER_TYPE_UNKNOW = 0;
    public static final int FILTER_TYPE_DALNONIX = 1;
    public static final int FILTER_TYPE_NOSUB = 2;
    public static final int FILTER_TYPE_SAYMOVE = 3;
    public static final int FILTER_TYPE_B9DM = 4;
    public static final int FILTER_TYPE_ANITUBE = 5;
    public static final int FILTER_TYPE_KISSANIME = 6;
    public static final int FILTER_TYPE_YOUTUBE = 7;
    public static final int FILTER_TYPE_FC2 = 8;
    public static final int FILTER_TYPE_NICO = 9;
    public static final int FILTER_TYPE_LOCAL_FILE = 10;
    public static final int FILTER_TYPE_MOMOIRO = -2;
    
    /**
     * These setters only store values. Calling them after the dialog is built changes what the
     * listeners read at click time, such as the arg1 of an NG message, but not text already placed
     * in the views.
     */
    public void setArg1(int arg) {
        mArg1 = arg;
    }
    public void setArg2(int arg) {
        mArg2 = arg;
    }
    public void setText1(String arg) {
        mText1 = arg;
    }
    public void setText2(String arg) {
        mText2 = arg;
    }
    /**
     * Without a handler, every button that would send a message does nothing. The empty-input
     * toast also sits behind the handler check, so it is skipped as well.
     */
    public void setHandler(HandlerWrapper handler) {
        mHandler = handler;
    }

    @Override
    @SuppressLint("InflateParams")
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The builder and the inflater both come from getActivity(), so this runs only while the
        // fragment is attached, which holds during onCreateDialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
	    LayoutInflater inflater = getActivity().getLayoutInflater();
        switch(Integer.parseInt(getTag())) {
	        // On add, the input is trimmed first, so "   " counts as empty and shows a toast.
	        // AlertDialog buttons dismiss the dialog on click, so the dialog still closes and the
	        // user has to reopen it. Valid text goes out as obj, with the list position in arg1.
	        case SettingDialogFragment.TAG_NG_ID_ADD:
		        // A null root, which the annotation above permits, means the root element's layout
		        // params are dropped and the dialog places the view itself.
		        View view_id_add = inflater.inflate(R.layout.ng_id_dialog, null, false);
		        builder.setTitle(R.string.pref_title_ng_id);
		        builder.setPositiveButton(R.string.button_add,
		                new DialogInterface.OnClickListener() {
		                    public void onClick(DialogInterface dialog, int which) {
		                        if (null != mHandler) {
			                        String text = mEditText1.getText().toString().trim();
			                        if (TextUtils.isEmpty(text)) {
			                            Toast.makeText(getActivity(), R.string.message_no_input_data, Toast.LENGTH_LONG).show();
			                         } else {
			                            Message msg = mHandler.obtainMessage(HandlerWrapper.MSG_ID_ACTION_NG_ADD, text);
			                            msg.arg1 = mArg1;
			                            mHandler.sendMessage(msg);
			                         }
		                        }
		                    }
		                }
		        );
		        // Cancel only dismisses; no message is sent.
		        builder.setNegativeButton(android.R.string.cancel,
		                new DialogInterface.OnClickListener() {
		                    public void onClick(DialogInterface dialog, int which) {
		                    }
		                }
		        );
		        builder.setView(view_id_add);
		        mEditText1 = view_id_add.findViewById(R.id.text_ng_id);
		        // Add mode fills the field only when text was given, so otherwise the field stays
		        // as the layout defines it.
		        if (!TextUtils.isEmpty(mText1)) {
		            mEditText1.setText(mText1);
		        }
	            break;
	        // Uses the same layout as ID add, but OK sends a change message for position mArg1,
	        // and the neutral button deletes that entry.
	        case SettingDialogFragment.TAG_NG_ID_EDIT:
		        View view_id_edit = inflater.inflate(R.layout.ng_id_dialog, null, false);
		        builder.setTitle(R.string.pref_title_ng_id);
		        builder.setPositiveButton(R.string.button_change,
		                new DialogInterface.OnClickListener() {
		                    public void onClick(DialogInterface dialog, int which) {
			                    if (null != mHandler) {
				                    String text = mEditText1.getText().toString().trim();
				                    if (TextUtils.isEmpty(text)) {
					                    Toast.makeText(getActivity(), R.string.message_no_input_data, Toast.LENGTH_LONG).show();
				                    } else {
					                    Message msg = mHandler.obtainMessage(HandlerWrapper.MSG_ID_ACTION_NG_CHANGE, text);
					                    msg.arg1 = mArg1;
					                    mHandler.sendMessage(msg);
				                    }
			                    }
		                    }
		                }
		        );
		        builder.setNeutralButton(R.string.button_delete,
		                new DialogInterface.OnClickListener() {
		                    public void onClick(DialogInterface dialog, int which) {
		                        if (null != mHandler) {
		                            // Delete sends no text, only the position in arg1 with arg2
		                            // set to 0, and there is no confirmation step.
		                            mHandler.obtainMessage(HandlerWrapper.MSG_ID_ACTION_NG_DELETE, mArg1, 0).sendToTarget();
		                        }
		                    }
		                }
		        );
		        builder.setNegativeButton(android.R.string.cancel,
		                new DialogInterface.OnClickListener() {
		                    public void onClick(DialogInterface dialog, int which) {
		                    }
		                }
		        );
		        builder.setView(view_id_edit);
		        mEditText1 = view_id_edit.findViewById(R.id.text_ng_id);
		        // selectAll makes the first keystroke replace the old value. length() here throws
		        // if mText1 was set to null.
		        if (mText1.length() > 0) {
		            mEditText1.setText(mText1);
		            mEditText1.selectAll();
		        }
		        break;
	        // Mirrors the ID add case with the word layout. The message carries the same NG add
	        // what code as the ID case, so only obj and arg1 differ between the kinds.
	        case SettingDialogFragment.TAG_NG_WORD_ADD:
		        View view_word_add = inflater.inflate(R.layout.ng_word_dialog, null, false);
		        builder.setTitle(R.string.pref_title_ng_word);
		        builder.setPositiveButton(R.string.button_add,
		                new DialogInterface.OnClickListener() {
		                    public void onClick(DialogInterface dialog, int which) {
			                    if (null != mHandler) {
				                    String text = mEditText1.getText().toString().trim();
				                    if (TextUtils.isEmpty(text)) {
					                    Toast.makeText(getActivity(), R.string.message_no_input_data, Toast.LENGTH_LONG).show();
				                    } else {
					                    Message msg = mHandler.obtainMessage(HandlerWrapper.MSG_ID_ACTION_NG_ADD, text);
					                    msg.arg1 = mArg1;
					                    mHandler.sendMessage(msg);
				                    }
			                    }
		                    }
		                }
		        );
		        builder.setNegativeButton(android.R.string.cancel,
		                new DialogInterface.OnClickListener() {
		                    public void onClick(DialogInterface dialog, int which) {
		                    }
		                }
		        );
		        builder.setView(view_word_add);
		        mEditText1 = view_word_add.findViewById(R.id.text_ng_word);
		        if (!TextUtils.isEmpty(mText1)) {
		            mEditText1.setText(mText1);
		        }
		        break;
	        // Word edit follows the ID edit flow: a change message on OK and a delete of position
	        // mArg1 on the neutral button.
	        case SettingDialogFragment.TAG_NG_WORD_EDIT:
		        View view_word_edit = inflater.inflate(R.layout.ng_word_dialog, null, false);
		        builder.setTitle(R.string.pref_title_ng_word);
		        builder.setPositiveButton(R.string.button_change,
		                new DialogInterface.OnClickListener() {
		                    public void onClick(DialogInterface dialog, int which) {
			                    if (null != mHandler) {
				                    String text = mEditText1.getText().toString().trim();
				                    if (TextUtils.isEmpty(text)) {
					                    Toast.makeText(getActivity(), R.string.message_no_input_data, Toast.LENGTH_LONG).show();
				                    } else {
					                    Message msg = mHandler.obtainMessage(HandlerWrapper.MSG_ID_ACTION_NG_CHANGE, text);
					                    msg.arg1 = mArg1;
					                    mHandler.sendMessage(msg);
				                    }
			                    }
		                    }
		                }
		        );
		        builder.setNeutralButton(R.string.button_delete,
		                new DialogInterface.OnClickListener() {
		                    public void onClick(DialogInterface dialog, int which) {
			                    if (null != mHandler) {
				                    mHandler.obtainMessage(HandlerWrapper.MSG_ID_ACTION_NG_DELETE, mArg1, 0).sendToTarget();
			                    }
		                    }
		                }
		        );
		        builder.setNegativeButton(android.R.string.cancel,
		                new DialogInterface.OnClickListener() {
		                    public void onClick(DialogInterface dialog, int which) {
		                    }
		                }
		        );
		        builder.setView(view_word_edit);
		        mEditText1 = view_word_edit.findViewById(R.id.text_ng_word);
		        if (mText1.length() > 0) {
		            mEditText1.setText(mText1);
		            mEditText1.selectAll();
		        }
		        break;
	        // Command add follows the same add flow with the command layout and the same NG add
	        // what code.
	        case SettingDialogFragment.TAG_NG_COMMAND_ADD:
		        View view_command_add = inflater.inflate(R.layout.ng_command_dialog, null, false);
		        builder.setTitle(R.string.pref_title_ng_command);
		        builder.setPositiveButton(R.string.button_add,
		                new DialogInterface.OnClickListener() {
		                    public void onClick(DialogInterface dialog, int which) {
			                    if (null != mHandler) {
				                    String text = mEditText1.getText().toString().trim();
				                    if (TextUtils.isEmpty(text)) {
					                    Toast.makeText(getActivity(), R.string.message_no_input_data, Toast.LENGTH_LONG).show();
				                    } else {
					                    Message msg = mHandler.obtainMessage(HandlerWrapper.MSG_ID_ACTION_NG_ADD, text);
					                    msg.arg1 = mArg1;
					                    mHandler.sendMessage(msg);
				                    }
			                    }
		                    }
		                }
		        );
		        builder.setNegativeButton(android.R.string.cancel,
		                new DialogInterface.OnClickListener() {
		                    public void onClick(DialogInterface dialog, int which) {
		                    }
		                }
		        );
		        builder.setView(view_command_add);
		        mEditText1 = view_command_add.findViewById(R.id.text_ng_command);
		        if (!TextUtils.isEmpty(mText1)) {
		            mEditText1.setText(mText1);
		        }
		        break;
	        // Command edit follows the same edit flow, with change and delete both keyed by mArg1.
	        case SettingDialogFragment.TAG_NG_COMMAND_EDIT:
		        View view_command_edit = inflater.inflate(R.layout.ng_command_dialog, null, false);
		        builder.setTitle(R.string.pref_title_ng_command);
		        builder.setPositiveButton(R.string.button_change,
		                new DialogInterface.OnClickListener() {
		                    public void onClick(DialogInterface dialog, int which) {
			                    if (null != mHandler) {
				                    String text = mEditText1.getText().toString().trim();
				                    if (TextUtils.isEmpty(text)) {
					                    Toast.makeText(getActivity(), R.string.message_no_input_data, Toast.LENGTH_LONG).show();
				                    } else {
					                    Message msg = mHandler.obtainMessage(HandlerWrapper.MSG_ID_ACTION_NG_CHANGE, text);
					                    msg.arg1 = mArg1;
					                    mHandler.sendMessage(msg);
				                    }
			                    }
		                    }
		                }
		        );
		        builder.setNeutralButton(R.string.button_delete,
		                new DialogInterface.OnClickListener() {
		                    public void onClick(DialogInterface dialog, int which) {
			                    if (null != mHandler) {
				                    mHandler.obtainMessage(HandlerWrapper.MSG_ID_ACTION_NG_DELETE, mArg1, 0).sendToTarget();
			                    }
		                    }
		                }
		        );
		        builder.setNegativeButton(android.R.string.cancel,
		                new DialogInterface.OnClickListener() {
		                    public void onClick(DialogInterface dialog, int which) {
		                    }
		                }
		        );
		        builder.setView(view_command_edit);
		        mEditText1 = view_command_edit.findViewById(R.id.text_ng_command);
		        if (mText1.length() > 0) {
			        mEditText1.setText(mText1);
			        mEditText1.selectAll();
		        }
		        break;
	        // Here the tag is a string resource id. A name is sent only when it differs from
	        // mText1 ignoring case. Renaming "Music" to "music", or leaving it unchanged, sends
	        // nothing and shows no toast.
	        case R.string.context_menu_tag_name_change:
		        View view_tag = inflater.inflate(R.layout.tag_dialog, null, false);
		        builder.setTitle(R.string.context_menu_tag_name_change);
		        builder.setPositiveButton(android.R.string.ok,
		                new DialogInterface.OnClickListener() {
		                    public void onClick(DialogInterface dialog, int which) {
		                        if (null != mHandler) {
			                        String text = mEditText1.getText().toString().trim();
			                        if (TextUtils.isEmpty(text)) {
			                            Toast.makeText(getActivity(), R.string.message_no_input_data, Toast.LENGTH_LONG).show();
			                        } else if (!text.equalsIgnoreCase(mText1)) {
			                            Message msg = mHandler.obtainMessage(HandlerWrapper.MSG_ID_ACTION_TAG_NAME_CHANGE, text);
			                            mHandler.sendMessage(msg);
			                         }
		                        }
		                    }
		                }
		        );
		        builder.setNegativeButton(android.R.string.cancel,
		                new DialogInterface.OnClickListener() {
		                    public void onClick(DialogInterface dialog, int which) {
		                    }
		                }
		        );
		        builder.setView(view_tag);
		        mEditText1 = view_tag.findViewById(R.id.text_tag_name);
		        if (mText1.length() > 0) {
			        mEditText1.setText(mText1);
			        mEditText1.selectAll();
		        }
		        break;
	        // The field starts at mArg1, and the two image buttons step it by one without closing
	        // the dialog. OK sends the final typed value.
	        case R.id.menu_comment_shift:
		        View view_shift = inflater.inflate(R.layout.comment_shift_dialog, null, false);
		        builder.setTitle(R.string.menu_comment_shift);
		        builder.setPositiveButton(android.R.string.ok,
		                new DialogInterface.OnClickListener() {
		                    public void onClick(DialogInterface dialog, int which) {
		                        if (null != mHandler) {
			                        String text = mEditText1.getText().toString().trim();
			                        // An empty field, or one that holds no int (a lone minus sign,
			                        // a number beyond int), sends nothing. Otherwise the parsed
			                        // shift goes out as arg1 of what 10.
			                        if (text.length() != 0) {
				                        try {
					                        int shift = Integer.parseInt(text);
					                        mHandler.obtainMessage(HandlerWrapper.MSG_ID_ACTION_COMMENT_SHIFT, shift, 0).sendToTarget();
				                        } catch (NumberFormatException e) {
				                        }
			                        }
		                        }
		                    }
		                }
		        );
		        builder.setNegativeButton(android.R.string.cancel,
		                new DialogInterface.OnClickListener() {
		                    public void onClick(DialogInterface dialog, int which) {
		                    }
		                }
		        );
		        // These listeners are set before mEditText1 is assigned below. That is fine
		        // because they run only on click, after the assignment. An empty field, a lone minus
		        // sign or a number beyond int steps to 0 rather than to ±1.
		        ImageButton plus = view_shift.findViewById(R.id.button_plus);
		        plus.setOnClickListener(new View.OnClickListener() {
			        @Override
			        public void onClick(View v) {
				        int shift = 0;
				        if (!TextUtils.isEmpty(mEditText1.getText())) {
					        try {
						        // Integer.parseInt accepts a leading minus, so "-3" steps to "-2"
						        // and "5" steps to "6".
						        shift = Integer.parseInt(mEditText1.getText().toString()) + 1;
					        } catch (NumberFormatException e) {
					        }
					        // The cap is applied after the increment, so "99999" becomes 100000
					        // and is set back to 99999. Only the upper end is capped here, so
					        // "-20000" steps to "-19999".
					        if (shift > 99999) {
						        shift = 99999;
					        }
                        }
                        // Writing the number back normalises the text, so "007" becomes "8" after
                        // a plus press.
                        mEditText1.setText(String.valueOf(shift));
				        mEditText1.selectAll();
			        }
		        });
		        ImageButton minus = view_shift.findViewById(R.id.button_minus);
		        minus.setOnClickListener(new View.OnClickListener() {
			        @Override
			        public void onClick(View v) {
				        int shift = 0;
				        if (!TextUtils.isEmpty(mEditText1.getText())) {
					        try {
						        shift = Integer.parseInt(mEditText1.getText().toString()) - 1;
					        } catch (NumberFormatException e) {
					        }
					        // The floor is applied after the decrement, so "-9999" becomes -10000
					        // and is set back to -9999. This lower bound differs from the plus
					        // button's upper bound of 99999.
					        if (shift < -9999) {
						        shift = -9999;
					        }
				        }
				        mEditText1.setText(String.valueOf(shift));
				        mEditText1.selectAll();
			        }
		        });
		        builder.setView(view_shift);
		        mEditText1 = view_shift.findViewById(R.id.text_comment_shift);
		        // String.valueOf shows a zero shift as "0" rather than an empty field, so OK with
		        // no edits sends mArg1 back unchanged.
		        mEditText1.setText(String.valueOf(mArg1));
		        mEditText1.selectAll();
		        break;
	        // mArg1 arrives as a FileUtil file type and picks the starting spinner row, the prefix
	        // label and the keyboard type. OK sends mArg1 and mArg2 as arg1 and arg2, with the
	        // trimmed id in a Bundle; an empty id is sent as well.
	        case R.id.menu_comment_url:
		        View view_url = inflater.inflate(R.layout.comment_url_dialog, null, false);
		        builder.setTitle(R.string.menu_comment_url);
		        builder.setPositiveButton(android.R.string.ok,
		                new DialogInterface.OnClickListener() {
		                    public void onClick(DialogInterface dialog, int which) {
			                    if (null != mHandler) {
				                    String movie_id = mEditText1.getText().toString().trim();
				                    Message msg = mHandler.obtainMessage(HandlerWrapper.MSG_ID_ACTION_COMMENT_URL, mArg1, mArg2);
				                    Bundle bundle = new Bundle(1);
				                    bundle.putString(KEY_MOVIE_ID, movie_id);
				                    msg.setData(bundle);
				                    msg.sendToTarget();
				                    // The keyboard is hidden through the field's window token
				                    // after the message is sent.
				                    InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
				                    imm.hideSoftInputFromWindow(mEditText1.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			                    }
		                    }
		                }
		        );
		        builder.setNegativeButton(android.R.string.cancel,
		                new DialogInterface.OnClickListener() {
		                    public void onClick(DialogInterface dialog, int which) {
		                    }
		                }
		        );
		        builder.setView(view_url);
		        mEditText1 = view_url.findViewById(R.id.text_movie_id);
		        if (!TextUtils.isEmpty(mText1)) {
		            mEditText1.setText(mText1);
		            mEditText1.selectAll();
		        }
		        mTextView = view_url.findViewById(R.id.label_comment_url);
		        Spinner spinner2 = view_url.findViewById(R.id.spinner_comment_url);
            	// The plain and HDP variants of each type map to the same row. Any other type,
            	// including the default one, lands on row 0.
            	switch (mArg1) {
            		case FileUtil.FILE_TYPE_NOSUB:
            		case FileUtil.FILE_TYPE_NOSUB_HDP:
			            spinner2.setSelection(1);
			            mTextView.setText("http://www.nosub.tv/watch/");
			            // The rows with numeric ids get a number-only keyboard. Row 4 instead gets
			            // a text keyboard with the URI variation and auto-complete.
			            mEditText1.setInputType(InputType.TYPE_CLASS_NUMBER);
            			break;
            		case FileUtil.FILE_TYPE_SAYMOVE:
            		case FileUtil.FILE_TYPE_SAYMOVE_HDP:
			            spinner2.setSelection(2);
			            mTextView.setText("http://say-move.org/comeplay.php?comeid=");
			            mEditText1.setInputType(InputType.TYPE_CLASS_NUMBER);
			            break;
			        case FileUtil.FILE_TYPE_MOMOIRO:
            		case FileUtil.FILE_TYPE_MOMOIRO_HDP:
				        spinner2.setSelection(3);
				        mTextView.setText("http://momovideo.net/mediaview/playback/");
				        mEditText1.setInputType(InputType.TYPE_CLASS_NUMBER);
				        break;
				    case FileUtil.FILE_TYPE_NICO:
            		case FileUtil.FILE_TYPE_NICO_HDP:
				        spinner2.setSelection(4);
				        mTextView.setText("https://www.nicovideo.jp/watch/");
				        mEditText1.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI | InputType.TYPE_TEXT_FLAG_AUTO_COMPLETE);
				        break;
            		default:
			            spinner2.setSelection(0);
			            mTextView.setText("http://dalnonix.in/");
			            mEditText1.setInputType(InputType.TYPE_CLASS_NUMBER);
			            break;
            	}
		        // Picking a row overwrites mArg1 with that row's number: 0 gives 1, 1 gives 2, 2
		        // gives 4, 3 gives 6 and 4 gives 13. The arg1 sent on OK therefore follows the
		        // spinner rather than the file type passed in. The keyboard type and label change
		        // with the row.
		        spinner2.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			        public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
				        switch (pos) {
					        case 0:
						        mArg1 = 1;
						        mTextView.setText("http://dalnonix.in/");
						        mEditText1.setInputType(InputType.TYPE_CLASS_NUMBER);
						        break;
					        case 1:
						        mArg1 = 2;
						        mTextView.setText("http://www.nosub.tv/watch/");
						        mEditText1.setInputType(InputType.TYPE_CLASS_NUMBER);
						        break;
					        case 2:
						        mArg1 = 4;
						        mTextView.setText("http://say-move.org/comeplay.php?comeid=");
						        mEditText1.setInputType(InputType.TYPE_CLASS_NUMBER);
						        break;
						    case 3:
						        mArg1 = 6;
						        mTextView.setText("http://momovideo.net/mediaview/playback/");
						        mEditText1.setInputType(InputType.TYPE_CLASS_NUMBER);
						        break;
						    case 4:
						        mArg1 = 13;
						        mTextView.setText("https://www.nicovideo.jp/watch/");
						        mEditText1.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI | InputType.TYPE_TEXT_FLAG_AUTO_COMPLETE);
						        break;
				        }
			        }
			        public void onNothingSelected(AdapterView<?> parent) {
			        }
		        });
		        break;
	        // Title and episode are both sent trimmed in one Bundle, even when empty. Focus goes
	        // to the first empty field; when both are filled, focus is left as the layout sets it.
	        case R.id.menu_comment_title:
		        View view_title = inflater.inflate(R.layout.comment_title_dialog, null, false);
		        builder.setTitle(R.string.menu_comment_tilte);
		        builder.setPositiveButton(android.R.string.ok,
		                new DialogInterface.OnClickListener() {
		                    public void onClick(DialogInterface dialog, int which) {
			                    if (null != mHandler) {
				                    String title = mEditText1.getText().toString().trim();
				                    String episode = mEditText2.getText().toString().trim();
				                    Message msg = mHandler.obtainMessage(HandlerWrapper.MSG_ID_ACTION_COMMENT_TITLE);
				                    Bundle bundle = new Bundle(2);
				                    bundle.putString(KEY_COMMENT_TITLE, title);
				                    bundle.putString(KEY_COMMENT_EPISODE, episode);
				                    msg.setData(bundle);
				                    msg.sendToTarget();
				                    InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
				                    imm.hideSoftInputFromWindow(mEditText1.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
				                    // Both fields are checked because either one may hold the
				                    // keyboard.
				                    imm.hideSoftInputFromWindow(mEditText2.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			                    }
		                    }
		                }
		        );
		        builder.setNegativeButton(android.R.string.cancel,
		                new DialogInterface.OnClickListener() {
		                    public void onClick(DialogInterface dialog, int which) {
		                    }
		                }
		        );
		        builder.setView(view_title);
		        mEditText1 = view_title.findViewById(R.id.text_comment_title);
		        mEditText1.setText(mText1);
		        mEditText2 = view_title.findViewById(R.id.text_comand_episode);
		        mEditText2.setText(mText2);
		        if (TextUtils.isEmpty(mText1)) {
			        mEditText1.requestFocus();
		        } else if (TextUtils.isEmpty(mText2)) {
			        mEditText2.requestFocus();
		        }
		        break;
	        // A comment that is empty after trimming sends the play-start message instead of a
	        // comment. That is the same message cancel sends, so both paths reach the handler the
	        // same way. Otherwise the comment, command, mArg1 as vpos and the checkbox state go
	        // out in a Bundle.
	        case R.id.menu_comment_send:
		        View view_send = inflater.inflate(R.layout.comment_send_dialog, null, false);
		        builder.setTitle(R.string.menu_comment_send);
		        builder.setPositiveButton(android.R.string.ok,
		                new DialogInterface.OnClickListener() {
		                    public void onClick(DialogInterface dialog, int which) {
		                        if (null != mHandler) {
			                        String comment = mEditText1.getText().toString().trim();
			                        String command = mEditText2.getText().toString().trim();
			                        if (TextUtils.isEmpty(comment)) {
			                            Message msg = mHandler.obtainMessage(HandlerWrapper.MSG_ID_PLAY_START);
			                            msg.sendToTarget();
			                         } else {
			                             comment = comment.trim();
			                             command = command.trim();
			                             Message msg = mHandler.obtainMessage(HandlerWrapper.MSG_ID_ACTION_COMMENT_SEND);
			                             Bundle bundle = new Bundle(4);
			                             // The command field goes under the mail key and the
			                             // comment under the body key.
			                             bundle.putString(KEY_CHAT_MAIL, command);
			                             bundle.putString(KEY_CHAT_BODY, comment);
			                             bundle.putInt(KEY_CHAT_VPOS, mArg1);
			                             bundle.putBoolean(KEY_CHAT_184, mCheck.isChecked());
			                             msg.setData(bundle);
			                             msg.sendToTarget();
			                             InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			                             imm.hideSoftInputFromWindow(mEditText1.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			                         }
		                        }
		                    }
		                }
		        );
		        builder.setNegativeButton(android.R.string.cancel,
		                new DialogInterface.OnClickListener() {
		                    public void onClick(DialogInterface dialog, int which) {
			                    if (null != mHandler) {
			                        // Unlike the other dialogs, cancel here sends a message. A
			                        // back press or an outside touch does not click this button,
			                        // so those close the dialog without it.
			                        mHandler.obtainMessage(HandlerWrapper.MSG_ID_PLAY_START).sendToTarget();
			                    }
		                    }
		                }
		        );
		        builder.setView(view_send);
                mEditText1 = view_send.findViewById(R.id.text_comment_send);
		        mEditText2 = view_send.findViewById(R.id.text_comand_send);
		        mCheck = view_send.findViewById(R.id.checkbox_184);
		        // Only mArg2 equal to 5 shows and pre-checks the box. In every other case the box
		        // keeps the layout's visibility and checked state, and isChecked is still read on
		        // OK.
		        if (mArg2 == 5) {
			        mCheck.setVisibility(View.VISIBLE);
			        mCheck.setChecked(true);
		        }
		        break;
            // Sort values 0 to 9 pack a kind, value / 2, which is spinner row 0 to 4, with the
            // order from the existing comment below. For example, 7 is kind row 3 in order 1.
            case R.id.menu_sort:
                // mArg2 holds the layout resource of the sort dialog
                View view_sort = inflater.inflate(mArg2, null, false);
                builder.setTitle(R.string.menu_sort);
                // OK sends the last mArg1 computed by the two listeners as arg1.
                builder.setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
	                            if (null != mHandler) {
	                                mHandler.obtainMessage(HandlerWrapper.MSG_ID_ACTION_SORT, mArg1, 0).sendToTarget();
	                            }
                            }
                        }
                );
                builder.setNegativeButton(android.R.string.cancel,
                        new DialogInterface.OnClickListener() {
	                        public void onClick(DialogInterface dialog, int which) {
                            }
                        }
                );
                builder.setView(view_sort);
                final Spinner spinner_sort_kind = view_sort.findViewById(R.id.spinner_sort_kind);
                final Spinner spinner_sort_order = view_sort.findViewById(R.id.spinner_sort_order);
                // Even sort values use order 0, odd ones order 1
                switch (mArg1) {
                    case 0:
                        spinner_sort_kind.setSelection(0);
                        spinner_sort_order.setSelection(0);
                        mArg2 = 0;
                        break;
                    case 1:
                        spinner_sort_kind.setSelection(0);
                        spinner_sort_order.setSelection(1);
                        mArg2 = 1;
                        break;
                    case 2:
                        spinner_sort_kind.setSelection(1);
                        spinner_sort_order.setSelection(0);
                        mArg2 = 0;
                        break;
                    case 3:
                        spinner_sort_kind.setSelection(1);
                        spinner_sort_order.setSelection(1);
                        mArg2 = 1;
                        break;
                    case 4:
                        spinner_sort_kind.setSelection(2);
                        spinner_sort_order.setSelection(0);
                        mArg2 = 0;
                        break;
                    case 5:
                        spinner_sort_kind.setSelection(2);
                        spinner_sort_order.setSelection(1);
                        mArg2 = 1;
                        break;
                    case 6:
                        spinner_sort_kind.setSelection(3);
                        spinner_sort_order.setSelection(0);
                        mArg2 = 0;
                        break;
                    case 7:
                        spinner_sort_kind.setSelection(3);
                        spinner_sort_order.setSelection(1);
                        mArg2 = 1;
                        break;
                    case 8:
                        spinner_sort_kind.setSelection(4);
                        spinner_sort_order.setSelection(0);
                        mArg2 = 0;
                        break;
                    case 9:
                        spinner_sort_kind.setSelection(4);
                        spinner_sort_order.setSelection(1);
                        mArg2 = 1;
                        break;
                    default:
                        break;
                }
                // Kind row pos gives mArg1 = 2 * pos + order. For example, row 2 with order 0
                // gives 4, and with order 1 gives 5.
                spinner_sort_kind.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                        switch (pos) {
                            case 0:
                                if (mArg2 == 0) {
                                    mArg1 = 0;
                                } else {
                                    mArg1 = 1;
                                }
                                break;
                            case 1:
                                if (mArg2 == 0) {
                                    mArg1 = 2;
                                } else {
                                    mArg1 = 3;
                                }
                                break;
                            case 2:
                                if (mArg2 == 0) {
                                    mArg1 = 4;
                                } else {
                                    mArg1 = 5;
                                }
                                break;
                            case 3:
                                if (mArg2 == 0) {
                                    mArg1 = 6;
                                } else {
                                    mArg1 = 7;
                                }
                                break;
                            case 4:
                                if (mArg2 == 0) {
                                    mArg1 = 8;
                                } else {
                                    mArg1 = 9;
                                }
                                break;
                        }
                    }
                    public void onNothingSelected(AdapterView<?> parent) {
                    }
                });
                // The order row is stored in mArg2 first, then mArg1 keeps its kind pair and takes
                // the new order. For example, 6 with row 1 becomes 7, and 7 with row 0 becomes 6.
                // An mArg1 outside 0 to 9 is left unchanged, while mArg2 still updates.
                spinner_sort_order.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                        mArg2 = pos;
                        switch (mArg1) {
                            case 0:
                            case 1:
                                if (mArg2 == 0) {
                                    mArg1 = 0;
                                } else {
                                    mArg1 = 1;
                                }
                                break;
                            case 2:
                            case 3:
                                if (mArg2 == 0) {
                                    mArg1 = 2;
                                } else {
                                    mArg1 = 3;
                                }
                                break;
                            case 4:
                            case 5:
                                if (mArg2 == 0) {
                                    mArg1 = 4;
                                } else {
                                    mArg1 = 5;
                                }
                                break;
                            case 6:
                            case 7:
                                if (mArg2 == 0) {
                                    mArg1 = 6;
                                } else {
                                    mArg1 = 7;
                                }
                                break;
                            case 8:
                            case 9:
                                if (mArg2 == 0) {
                                    mArg1 = 8;
                                } else {
                                    mArg1 = 9;
                                }
                                break;
                        }
                    }
                    public void onNothingSelected(AdapterView<?> parent) {
                    }
                });
                break;
	        // Spinner rows 0 to 10 stand for filter values 0, 1, 3, 5, 7, 8, 9, 10, 11, 12 and 14.
	        // The switch maps a value to its row and the listener maps a row back, so the two
	        // tables must change together. OK sends mArg1 as arg1.
	        case R.id.menu_filter:
		        View view_filter = inflater.inflate(R.layout.filter_dialog, null, false);
		        builder.setTitle(R.string.menu_filter);
		        builder.setPositiveButton(android.R.string.ok,
		                new DialogInterface.OnClickListener() {
		                    public void onClick(DialogInterface dialog, int which) {
		                    	if (null != mHandler) {
			                        mHandler.obtainMessage(HandlerWrapper.MSG_ID_ACTION_FILTER, mArg1, 0).sendToTarget();
		                        }
		                    }
		                }
		        );
		        builder.setNegativeButton(android.R.string.cancel,
		                new DialogInterface.OnClickListener() {
		                    public void onClick(DialogInterface dialog, int which) {
		                    }
		                }
		        );
		        builder.setView(view_filter);
		        Spinner spinner_filter = view_filter.findViewById(R.id.spinner_filter_kind);
		        // Values such as 2, 4, 6 and 13 have no row, so no selection is made for them
		        // here.
		        switch (mArg1) {
			        case 0:
				        spinner_filter.setSelection(0);
				        break;
			        case 1:
				        spinner_filter.setSelection(1);
				        break;
			        case 3:
				        spinner_filter.setSelection(2);
				        break;
			        case 5:
				        spinner_filter.setSelection(3);
				        break;
			        case 7:
				        spinner_filter.setSelection(4);
				        break;
			        case 8:
				        spinner_filter.setSelection(5);
				        break;
			        case 9:
				        spinner_filter.setSelection(6);
				        break;
			        case 10:
				        spinner_filter.setSelection(7);
				        break;
			        case 11:
				        spinner_filter.setSelection(8);
				        break;
			        case 12:
				        spinner_filter.setSelection(9);
				        break;
			        case 14:
				        spinner_filter.setSelection(10);
				        break;
				}
		        spinner_filter.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                        switch (pos) {
                            case 0:
	                            mArg1 = 0;
	                            break;
	                        case 1:
	                            mArg1 = 1;
	                            break;
	                        case 2:
                                mArg1 = 3;
                                break;
                            case 3:
                            	mArg1 = 5;
                                break;
                            case 4:
                                mArg1 = 7;
                                break;
                            case 5:
                            	mArg1 = 8;
                            	break;
	                        case 6:
		                        mArg1 = 9;
		                        break;
	                        case 7:
		                        mArg1 = 10;
		                        break;
	                        case 8:
		                        mArg1 = 11;
		                        break;
	                        case 9:
		                        mArg1 = 12;
		                        break;
	                        case 10:
		                        mArg1 = 14;
		                        break;
	                        default:
	                        	break;
                        }
                    }
                    public void onNothingSelected(AdapterView<?> parent) {
                    }
                });
		        break;
	        // Reuses the NG word layout and replaces its hint with a search one. The trimmed
	        // keyword is sent even when empty, because this case has no toast check.
	        case R.id.menu_search_comment_word:
		        final View view_search_word = inflater.inflate(R.layout.ng_word_dialog, null, false);
		        builder.setTitle(R.string.menu_search_comment_word);
		        builder.setPositiveButton(android.R.string.search_go,
		                new DialogInterface.OnClickListener() {
		                    public void onClick(DialogInterface dialog, int which) {
                                if (null != mHandler) {
                                    String keyword = mEditText1.getText().toString().trim();
                                    // The keyword travels as obj, with arg1 and arg2 left at 0.
                                    mHandler.obtainMessage(HandlerWrapper.MSG_ID_ACTION_SEARCH_COMMENT, keyword).sendToTarget();
                                }
		                    }
		                }
		        );
		        builder.setNegativeButton(android.R.string.cancel,
		                new DialogInterface.OnClickListener() {
		                    public void onClick(DialogInterface dialog, int which) {
		                    }
		                }
		        );
		        builder.setView(view_search_word);
		        mEditText1 = view_search_word.findViewById(R.id.text_ng_word);
		        mEditText1.setHint(R.string.description_search_keyword);
		        if (!TextUtils.isEmpty(mText1)) {
		            mEditText1.setText(mText1);
		        }
		        break;
	        // Reuses the NG ID layout with a search hint. As with the word search, the trimmed id
	        // is sent even when empty.
	        case R.id.menu_search_comment_id:
		        final View view_search_id = inflater.inflate(R.layout.ng_id_dialog, null, false);
		        builder.setTitle(R.string.menu_search_comment_id);
		        builder.setPositiveButton(android.R.string.search_go,
		                new DialogInterface.OnClickListener() {
		                    public void onClick(DialogInterface dialog, int which) {
			                    if (null != mHandler) {
				                    String userid = mEditText1.getText().toString().trim();
				                    mHandler.obtainMessage(HandlerWrapper.MSG_ID_ACTION_SEARCH_ID, userid).sendToTarget();
			                    }
		                    }
		                }
		        );
		        builder.setNegativeButton(android.R.string.cancel,
		                new DialogInterface.OnClickListener() {
		                    public void onClick(DialogInterface dialog, int which) {
		                    }
		                }
		        );
		        builder.setView(view_search_id);
		        mEditText1 = view_search_id.findViewById(R.id.text_ng_id);
		        mEditText1.setHint(R.string.description_search_id);
		        if (!TextUtils.isEmpty(mText1)) {
		            mEditText1.setText(mText1);
		        }
		        break;
	        // Works like the tag rename case, but OK sends any non-empty name, even one equal to
	        // mText1, and shows the toast when the field is empty.
	        case R.id.menu_tag_create:
		        View view_tag_create = inflater.inflate(R.layout.tag_dialog, null, false);
		        builder.setTitle(R.string.menu_tag_create);
		        builder.setPositiveButton(android.R.string.ok,
		                new DialogInterface.OnClickListener() {
		                    public void onClick(DialogInterface dialog, int which) {
			                    if (null != mHandler) {
				                    String text = mEditText1.getText().toString().trim();
				                    if (TextUtils.isEmpty(text)) {
					                    Toast.makeText(getActivity(), R.string.message_no_input_data, Toast.LENGTH_LONG).show();
				                    } else {
					                    Message msg = mHandler.obtainMessage(HandlerWrapper.MSG_ID_ACTION_TAG_CREATE, text);
					                    mHandler.sendMessage(msg);
				                    }
			                    }
		                    }
		                }
		        );
		        builder.setNegativeButton(android.R.string.cancel,
		                new DialogInterface.OnClickListener() {
		                    public void onClick(DialogInterface dialog, int which) {
		                    }
		                }
		        );
		        builder.setView(view_tag_create);
		        mEditText1 = view_tag_create.findViewById(R.id.text_tag_name);
		        if (mText1.length() > 0) {
			        mEditText1.setText(mText1);
			        mEditText1.selectAll();
		        }
		        break;
        }
	    // create() is called for every tag. When no case matched, the builder has nothing set and
	    // the dialog is blank.
	    return builder.create();
    }

}
