/*
 * Keeps a newest-first list of search strings in a process-wide singleton, backed by a JSON string
 * in the default shared preferences. getInstance reloads the list from preferences on every call
 * whenever a saved list parses. Callers change the list with addData and the remove, insert and
 * set helpers, then persist it with save. Preferences and backup files both use the {"registory":
 * [...]} shape, and the R.integer.pref_max_search_history resource limits length in addData and
 * importFile.
 */
package com.dalnonix.nicodoplayer;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.dalnonix.nicodoplayer.util.FileUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/***
 * <p>検索履歴を保存するクラスです。</p>
 *
 */
public class SearchHistoryRegistry {
	
	private static final String PREFERENCE_KEY = "search_history_list";

	private static SearchHistoryRegistry instance = null;

	private Context mContext;
	
	/**
	 * Index 0 holds the newest entry.
	 */
	private ArrayList<String> mImputs = new ArrayList<String>();
	
	private SearchHistoryRegistry(Context context) {
		mContext = context;
	}
	
	/**
	 * <p>検索履歴追加</p>
	 * @param data 追加するデータ
	 */
	public boolean addData(String data){

		// 重複データチェック
		if(checkDuplicateData(data)){
			// A repeated entry moves to the front: with [c,b,a], adding b removes index 1 to give
			// [c,a], then inserts to give [b,c,a]. The method always returns true.
			int index = getDataIndex(data);
			if(0 <= index && index < getSize()){
				removeData(index);
			}
		}else{
			// A new entry pushes out the last, oldest one once the cap is reached: with a cap of 3
			// and [c,b,a], adding d gives [c,b], then [d,c,b].
			if(mImputs.size() >= mContext.getResources().getInteger(R.integer.pref_max_search_history)){
				removeData(getSize()-1);
			}
		}
		insertData(data, 0);
		return true;
	}
		
	/**
	 * <p>ArrayListのデータ削除</p>
	 * @param i 削除する位置
	 */
	public void removeData(int i){
		try{
			// An out-of-range index is caught and logged, and the list stays unchanged.
			mImputs.remove(i);
		}catch (Exception e){
			e.printStackTrace();
		}
	}
	/**
	 * <p>ArrayListで指定したのデータを削除</p>
	 * @param data 削除するデータ
	 */
	public void removeData(String data){
		try{
			// Removes only the first match; -1 means the string is absent.
			int index = getDataIndex(data);
			if(index >= 0){
				mImputs.remove(index);
			}

		}catch (Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * <p>ArrayListにデータをインサートする</p>
	 * @param data データ
	 * @param i 挿入する位置
	 */
	public void insertData(String data, int i){
		try{
			mImputs.add(i, data);

		}catch (Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * <p>ArrayListを更新する</p>
	 * @param data データ
	 * @param i 更新する位置
	 */
	public void setData(String data, int i){
		try{
			mImputs.set(i, data);

		}catch (Exception e){
			e.printStackTrace();
		}
	}
	
	
	/**
	 * <p>同じデータが存在するかをチェックする</p>
	 * 
	 *@return 存在する：true 存在しない：false
	 */
	public boolean checkDuplicateData(String data) {
		if(mImputs == null){
			return false;
		}else{
			return mImputs.contains(data);
		}
	}

	/**
	 * <p>ArrayListをクリアする</p>
	 */
	public void clearData() {
		mImputs.clear();
	}

	/**
	 * <p>ArrayListのサイズを返す</p>
	 */
	public int getSize() {
		return mImputs.size();
	}

	/**
	 * <p>ArrayListをセットする</p>
	 * @param l ArrayList of input data
	 */
	public void setList(ArrayList<String> l){
		// Stores the caller's list object itself, so later changes through either reference are
		// shared.
		mImputs = l;
	}
	
	public ArrayList<String> getList(){
		return mImputs;
	}
	
	/**
	 * Linear search with equals that returns the first matching index, or -1.
	 */
	public int getDataIndex(String data){
		int index = 0;
		for (String i : mImputs) {
			if(i.equals(data)){
				return index;
			}
			index++;
		}
		return -1;
	}
	
	/**
	 * <p>インスタンスを取得し、保存済みのデータを読み込みます</p>
	 */
	public static SearchHistoryRegistry getInstance(Context context) {
		// Double-checked creation keeps one instance. The first caller's Context is kept for all
		// later resource and preference access.
		if (instance == null) {
			synchronized (SearchHistoryRegistry.class) {
				if (instance == null) {
					instance = new SearchHistoryRegistry(context);
				}
			}
		}
		// load runs on every call, outside the lock.
		instance.load();
		return instance;
	}

	/**
	 * <p>プリファレンスからデータを読み込みます</p>
	 */
	private void load() {
		SharedPreferences sharedprefarence = PreferenceManager
				.getDefaultSharedPreferences(mContext);
		// The "no_file" default is not valid JSON. With nothing saved, the parse throws and the
		// current list is left as it is; a parsed list replaces it entirely.
		String jsonString = sharedprefarence.getString(PREFERENCE_KEY, "no_file");
		JSONObject jsonObject;
		try {
			jsonObject = new JSONObject(jsonString);
			JSONArray jsonArray = jsonObject.getJSONArray("registory");
			int jsonLength = jsonArray.length();
			mImputs.clear();
			for (int i = 0; i < jsonLength; i++) {
				mImputs.add(jsonArray.getString(i));
			}
		} catch (JSONException e) {

		}
	}

	/**
	 * <p>データをプリファレンスに保存します</p>
	 */
	public void save() {
		JSONArray jsArray = new JSONArray(mImputs);
		Map<String, JSONArray> map = new HashMap<String, JSONArray>();
		map.put("registory", jsArray);
		JSONObject json = new JSONObject(map);
		SharedPreferences sharedprefarence = PreferenceManager.getDefaultSharedPreferences(mContext);
		SharedPreferences.Editor editor = sharedprefarence.edit();
		// commit writes synchronously, so the preference holds the list when save returns.
		editor.putString(PREFERENCE_KEY, json.toString()).commit();
	}

	/**
	 * <p>バックアップファイルにデータをエクスポートします</p>
	 * @param path パス
	 */
	public boolean exportFile(String path) {

		try {
			JSONArray jsArray = new JSONArray(mImputs);
			Map<String, JSONArray> map = new HashMap<String, JSONArray>();
			map.put("registory", jsArray);

			JSONObject json = new JSONObject(map);

			// Any failure while building or writing the JSON returns false.
			FileUtil.writeFile(path, json.toString());

		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}

		return true;
	}

	/**
	 * <p>バックアップファイルからデータをインポートします</p>
	 * @param path パス
	 */
	public boolean importFile(String path) {
		try {
			String data = FileUtil.readFile(path);
			JSONObject jsonObject = new JSONObject(data);
			JSONArray jsonArray = jsonObject.getJSONArray("registory");
			int jsonLength = jsonArray.length();

			for (int i = 0; i < jsonLength; i++) {

				// Imported entries are appended after the existing ones, skipping duplicates, and
				// none is added once the list is full.
				if (getSize() < mContext.getResources().getInteger(R.integer.pref_max_search_history) && !mImputs.contains(jsonArray.getString(i))) {
					mImputs.add(jsonArray.getString(i));
					// 履歴上限数に達したら以降はインポートしない
					if (getSize() >= mContext.getResources().getInteger(R.integer.pref_max_search_history)) {
						break;
					}
				}
			}

			// The merged list is saved at once. Any read, parse or write failure returns false,
			// and entries added before the failure stay in memory unsaved.
			save();

		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}

		return true;
	}
}
