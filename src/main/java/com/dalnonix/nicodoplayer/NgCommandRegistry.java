/*
 * Keeps an ordered list of strings in memory, capped at the pref_max_ng resource value, and stores
 * it as a JSON object whose registory array holds the entries. getInstance creates one shared
 * instance and fills it from the default SharedPreferences; edits change only memory until save
 * writes them back. Subclasses pass their own preference key through the protected constructor.
 * exportFile and importFile use the same JSON shape in a file, and import merges new entries and
 * saves.
 */
package com.dalnonix.nicodoplayer;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.dalnonix.nicodoplayer.util.FileUtil;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NgCommandRegistry {

	private ArrayList<String> mImputs = new ArrayList<>();
	private Context mContext;
	private static final String PREFERENCE_KEY = "ng_command_list";
	/**
	 * Keeps the context from the first getInstance call for the life of the process.
	 */
	private static NgCommandRegistry instance =null;
	// NgWordRegistry and NgIdRegistry keep their lists under their own keys
	private String mPreferenceKey = PREFERENCE_KEY;

	private NgCommandRegistry(Context context){
		mContext = context;
	}

	protected NgCommandRegistry(Context context, String preferenceKey){
		mContext = context;
		mPreferenceKey = preferenceKey;
	}

	/**
	 * Returns false and leaves the list unchanged once it holds pref_max_ng entries; duplicates
	 * are not checked here.
	 */
	public boolean addData(String data) {
		if(mImputs.size() >= mContext.getResources().getInteger(R.integer.pref_max_ng)){
			return false;
		}
		mImputs.add(data);
		return true;
	}

	/**
	 * Invalid positions are caught and only logged, here and in insertData and setData; insertData
	 * does not apply the cap.
	 */
	public void removeData(int position){
		try{
			mImputs.remove(position);
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	public void insertData(String data, int position){
		try{
			mImputs.add(position, data);
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	public void setData(String data, int position){
		try{
			mImputs.set(position, data);
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	public boolean checkDuplicateData(String data){
		if(mImputs==null){
			return false;
		}
		return mImputs.contains(data);
	}

	public void clearData() {
		mImputs.clear();
	}

	public int getSize(){
		return mImputs.size();
	}

	/**
	 * Replaces the backing list by reference, and getList returns the live list, so changes made
	 * by callers affect this registry directly.
	 */
	public void setList(ArrayList<String> list){
		mImputs = list;
	}

	public ArrayList<String> getList() {
		return mImputs;
	}

	/**
	 * Double-checked lazy creation; load runs once inside the lock, so the first caller already
	 * gets a filled list.
	 */
	public static NgCommandRegistry getInstance(Context context) {
		if (instance == null) {
			synchronized (NgCommandRegistry.class) {
				if (instance == null) {
					instance = new NgCommandRegistry(context);
					instance.load();
				}
			}
		}
		return instance;
	}

	protected void load() {
		// A missing key yields the non-JSON default, so the JSONException leaves the list as it
		// was; the list is cleared only after the registory array has been read.
		String jsonString = PreferenceManager.getDefaultSharedPreferences(mContext).getString(mPreferenceKey, "no_file");
		try{
			JSONObject jsonObj = new JSONObject(jsonString);
			JSONArray jsonAry = jsonObj.getJSONArray("registory");
			int i = 0;
			int length = jsonAry.length();
			mImputs.clear();
			for (i = 0; i < length; i++){
				mImputs.add(jsonAry.getString(i));
			}
		}catch (JSONException e){
			return;
		}
	}

	public void save() {
		JSONArray jsArray = new JSONArray(mImputs);
		HashMap<String, JSONArray> map = new HashMap<>();
		map.put("registory", jsArray);
		JSONObject json = new JSONObject(map);
		SharedPreferences sharedprefarence = PreferenceManager.getDefaultSharedPreferences(mContext);
		SharedPreferences.Editor editor = sharedprefarence.edit();
		// commit writes the preference synchronously before returning.
		editor.putString(mPreferenceKey, json.toString()).commit();
	}

	public boolean exportFile(String filePath) {
		try {
			JSONArray jsArray = new JSONArray(mImputs);
			HashMap<String, JSONArray> map = new HashMap<>();
			map.put("registory", jsArray);
			JSONObject json = new JSONObject(map);
			FileUtil.writeFile(filePath, json.toString());
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Adds entries not already present, stops once the list reaches pref_max_ng, then saves. On
	 * any exception it returns false without saving, though entries added before the failure stay
	 * in memory.
	 */
	public boolean importFile(String filePath) {
		try {
			String fileRead = FileUtil.readFile(filePath);
			JSONObject jsonObj = new JSONObject(fileRead);
			JSONArray jsonAry = jsonObj.getJSONArray("registory");

			int i = 0;
			int length = jsonAry.length();
			for (i = 0; i < length; i++){
				if(mImputs.contains(jsonAry.getString(i)))continue;
				mImputs.add(jsonAry.getString(i));
				if(getSize() >= mContext.getResources().getInteger(R.integer.pref_max_ng)) {
					break;
				}
			}
			save();

			return true;

		} catch (Exception e) {
			try {
				e.printStackTrace();
			} catch (Exception e2) {
			}
		}

		return false;
	}
}
