/*
 * Settings entry that shows a stored folder path as its summary and opens a directory chooser when
 * tapped. The chosen folder's absolute path is saved under the preference key.
 */
package com.dalnonix.nicodoplayer;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.DialogPreference;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import com.dalnonix.nicodoplayer.util.DirectoryListDialog;
import com.dalnonix.nicodoplayer.util.FileUtil;

import java.io.File;

public class DirectorySelectPreference extends DialogPreference implements DirectoryListDialog.onFileListDialogListener
{
    private String _defaultPath = "";

    public DirectorySelectPreference(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        // The XML defaultValue attribute is read without a namespace. If it is absent or empty,
        // FileUtil's work folder is used.
        String default_value = attrs.getAttributeValue(null, "defaultValue");
        if (TextUtils.isEmpty(default_value)) {
            _defaultPath = FileUtil.getWorkDir(context);
        } else {
            _defaultPath = default_value;
        }
    }

    @Override
    protected void onBindView(View view){
        SharedPreferences pref = getSharedPreferences();
        if (pref != null) {
            // A stored value overrides the default, and the result is also where the chooser
            // opens.
            _defaultPath = pref.getString(getKey(), _defaultPath);
        }

        setSummary(_defaultPath);

        super.onBindView(view);
    }

    @Override
    protected void onClick() {
        DirectoryListDialog dlg = new DirectoryListDialog(getContext());
        dlg.setOnFileListDialogListener(this);
        dlg.show(_defaultPath, _defaultPath);
    }

    @Override
    public void onClickFileList(File file) {
        // Null means the chooser closed without a selection, so nothing is saved.
        if (file != null) {
            SharedPreferences.Editor editor = getEditor();
            editor.putString(getKey(), file.getAbsolutePath());
            editor.commit();
            // notifyChanged makes the preference rebind, so onBindView shows the new path.
            notifyChanged();
        }
    }
}
