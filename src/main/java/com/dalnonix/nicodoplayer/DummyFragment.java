package com.dalnonix.nicodoplayer;

import android.support.v4.app.Fragment;

/**
 * 中身のないフラグメント。読み込み中のタブの置き場所として使う (UserTabActivity)。
 */
public class DummyFragment extends Fragment {
}
