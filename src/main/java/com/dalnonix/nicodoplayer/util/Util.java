/*
 * Static helpers: HTTP clients with fixed timeouts, AES string encryption, decoding of HTML
 * character references, sorting and reversing of JSONArray, cutting text between two markers, a
 * package check, and an error dialog and toast. encrypt and decrypt share one layout, a random
 * 16-byte IV followed by the ciphertext and Base64-encoded without line breaks, and both derive
 * the key the same way in createSecretKey. Both turn any failure into "" after logging it.
 */
package com.dalnonix.nicodoplayer.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import com.dalnonix.nicodoplayer.R;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONArray;

/**
 * アプリ共通の小さな処理
 */
public class Util {
	private static final String LOG_TAG = "Util";

	private static final int CONNECTION_TIMEOUT_MS = 20000;		// 接続タイムアウト(ms)
	private static final int SOCKET_TIMEOUT_MS = 30000;			// 受信タイムアウト(ms)

	/**
	 * CBC with PKCS5 padding rounds the ciphertext up to the next multiple of 16 bytes: 5 UTF-8
	 * bytes give 16, and 16 bytes give 32.
	 */
	private static final String CIPHER_ALGORITHM = "AES/CBC/PKCS5Padding";
	private static final int IV_LENGTH = 16;
	/**
	 * Only the first 16 of the 32 SHA-256 bytes are used, which gives an AES-128 key.
	 */
	private static final int KEY_LENGTH = 16;

	/**
	 * &amp;name; &amp;#NNN; &amp;#xHH; の形の文字参照
	 */
	private static final Pattern HTML_ENTITY_PATTERN = Pattern.compile("&(#[0-9]+|#[xX][0-9a-fA-F]+|[a-zA-Z][a-zA-Z0-9]*);");
	/**
	 * Lookups are case-sensitive: "&AMP;" matches the pattern but no key here, so it is kept as
	 * written.
	 */
	private static final Map<String, String> HTML_ENTITY_MAP = new HashMap<String, String>();
	static {
		HTML_ENTITY_MAP.put("amp", "&");
		HTML_ENTITY_MAP.put("lt", "<");
		HTML_ENTITY_MAP.put("gt", ">");
		HTML_ENTITY_MAP.put("quot", "\"");
		HTML_ENTITY_MAP.put("apos", "'");
		HTML_ENTITY_MAP.put("nbsp", "\u00a0");
		HTML_ENTITY_MAP.put("copy", "\u00a9");
		HTML_ENTITY_MAP.put("reg", "\u00ae");
		HTML_ENTITY_MAP.put("yen", "\u00a5");
		HTML_ENTITY_MAP.put("hellip", "\u2026");
		HTML_ENTITY_MAP.put("ndash", "\u2013");
		HTML_ENTITY_MAP.put("mdash", "\u2014");
		HTML_ENTITY_MAP.put("lsquo", "\u2018");
		HTML_ENTITY_MAP.put("rsquo", "\u2019");
		HTML_ENTITY_MAP.put("ldquo", "\u201c");
		HTML_ENTITY_MAP.put("rdquo", "\u201d");
	}

	private Util() {
	}

	/**
	 * 呼び出し毎に新しい HttpClient を作る。呼び出し側で Cookie やインターセプタを足してよい。
	 */
	public static DefaultHttpClient createHttpClient() {
		DefaultHttpClient httpClient = new DefaultHttpClient();
		HttpParams params = httpClient.getParams();
		HttpConnectionParams.setConnectionTimeout(params, CONNECTION_TIMEOUT_MS);
		HttpConnectionParams.setSoTimeout(params, SOCKET_TIMEOUT_MS);
		return httpClient;
	}

	/**
	 * 文字列を暗号化する (AES、鍵は key の SHA-256 から作る)。
	 * 結果は IV と暗号文を並べた Base64 文字列。空文字は空文字のまま。
	 */
	public static String encrypt(String plain, String key) {
		if (plain == null || plain.length() == 0) {
			return "";
		}
		try {
			byte[] iv = new byte[IV_LENGTH];
			// A fresh random IV on each call makes two encryptions of the same text and key
			// differ; decrypt reads the IV back from the front of the data.
			new SecureRandom().nextBytes(iv);
			Cipher cipher = Cipher.getInstance(CIPHER_ALGORITHM);
			cipher.init(Cipher.ENCRYPT_MODE, createSecretKey(key), new IvParameterSpec(iv));
			byte[] encrypted = cipher.doFinal(plain.getBytes("UTF-8"));

			// Bytes 0–15 hold the IV and the rest is ciphertext; "abc" gives 16 + 16 = 32 bytes,
			// which are 44 Base64 characters.
			byte[] data = new byte[iv.length + encrypted.length];
			System.arraycopy(iv, 0, data, 0, iv.length);
			System.arraycopy(encrypted, 0, data, iv.length, encrypted.length);
			return Base64.encodeToString(data, Base64.NO_WRAP);
		} catch (Exception e) {
			Log.e(LOG_TAG, "encrypt failed", e);
			return "";
		}
	}

	/**
	 * encrypt の逆変換。空文字、壊れた文字列、別の鍵で暗号化された文字列は空文字を返す。
	 */
	public static String decrypt(String encrypted, String key) {
		if (encrypted == null || encrypted.length() == 0) {
			return "";
		}
		try {
			byte[] data = Base64.decode(encrypted, Base64.NO_WRAP);
			// Data no longer than the IV holds no ciphertext, so "" is returned before any cipher
			// work.
			if (data.length <= IV_LENGTH) {
				return "";
			}
			Cipher cipher = Cipher.getInstance(CIPHER_ALGORITHM);
			cipher.init(Cipher.DECRYPT_MODE, createSecretKey(key), new IvParameterSpec(data, 0, IV_LENGTH));
			// Only the bytes after the IV are decrypted; a padding mismatch throws here and ends
			// in the catch as "".
			byte[] plain = cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH);
			return new String(plain, "UTF-8");
		} catch (Exception e) {
			Log.e(LOG_TAG, "decrypt failed", e);
			return "";
		}
	}

	private static SecretKeySpec createSecretKey(String key) throws Exception {
		MessageDigest digest = MessageDigest.getInstance("SHA-256");
		// A null key is hashed as "", so null and "" give the same key.
		byte[] hash = digest.digest((key == null ? "" : key).getBytes("UTF-8"));
		return new SecretKeySpec(hash, 0, KEY_LENGTH, "AES");
	}

	/**
	 * HTML の文字参照を文字に戻す。"&amp;lt;" は "&lt;" になる(一度だけ戻す)。
	 * 知らない名前の参照はそのまま残す。
	 */
	public static String convertHtmlEscapedCharacter(String text) {
		// Returns the argument itself, null included, when there is no '&', which skips the regex.
		if (text == null || text.indexOf('&') < 0) {
			return text;
		}
		Matcher matcher = HTML_ENTITY_PATTERN.matcher(text);
		StringBuffer sb = new StringBuffer();
		while (matcher.find()) {
			// Group 1 is the text between '&' and ';', for example "#x41", "#65" or "lt".
			String entity = matcher.group(1);
			String replace = null;
			if (entity.charAt(0) == '#') {
				try {
					int codePoint;
					// "&#x41;" parses "41" in base 16 to 65, and "&#65;" parses to 65 in decimal;
					// both yield "A".
					if (entity.length() > 1 && (entity.charAt(1) == 'x' || entity.charAt(1) == 'X')) {
						// The pattern allows only digits here, so a NumberFormatException can only
						// come from a value too large for an int.
						codePoint = Integer.parseInt(entity.substring(2), 16);
					} else {
						codePoint = Integer.parseInt(entity.substring(1));
					}
					if (Character.isValidCodePoint(codePoint)) {
						// toChars gives a surrogate pair above U+FFFF; values above U+10FFFF fail
						// isValidCodePoint and are kept as written.
						replace = new String(Character.toChars(codePoint));
					}
				} catch (NumberFormatException e) {
					replace = null;
				}
			} else {
				replace = HTML_ENTITY_MAP.get(entity);
			}
			if (replace == null) {
				// Unknown or invalid references are written back whole, for example "&foo;".
				replace = matcher.group();
			}
			// quoteReplacement stops a "$" or "\" produced by a reference from being read as a
			// group reference by appendReplacement.
			matcher.appendReplacement(sb, Matcher.quoteReplacement(replace));
		}
		matcher.appendTail(sb);
		return sb.toString();
	}

	/**
	 * パッケージがインストールされているか
	 */
	public static boolean isInstalled(PackageManager packageManager, String packageName) {
		try {
			// Flags 0: only whether the package exists matters, and a missing package throws
			// NameNotFoundException.
			packageManager.getPackageInfo(packageName, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/**
	 * JSONArray の要素を comparator の順に並べた新しい JSONArray を返す (同順の要素は元の順)。
	 */
	public static JSONArray sort(JSONArray array, Comparator<Object> comparator) {
		List<Object> list = new ArrayList<Object>();
		for (int i = 0; i < array.length(); i++) {
			// opt copies each element as stored, so the comparator receives the JSON values
			// themselves.
			list.add(array.opt(i));
		}
		// Collections.sort is stable, which is why equal elements keep their original order.
		Collections.sort(list, comparator);
		JSONArray result = new JSONArray();
		for (Object item : list) {
			result.put(item);
		}
		return result;
	}

	/**
	 * JSONArray の要素を逆順にした新しい JSONArray を返す
	 */
	public static JSONArray reverse(JSONArray array) {
		JSONArray result = new JSONArray();
		for (int i = array.length() - 1; i >= 0; i--) {
			result.put(array.opt(i));
		}
		return result;
	}

	/**
	 * text の最初の start から、その後の最初の end までの間の文字列 (start と end は含まない)。
	 * どちらかが見つからなければ空文字。
	 */
	public static String subString(String text, String start, String end) {
		if (text == null || start == null || end == null) {
			return "";
		}
		int startIndex = text.indexOf(start);
		if (startIndex < 0) {
			return "";
		}
		// The end is searched for only after the start marker: subString("id=12&x=3", "id=", "&")
		// gives startIndex 3, endIndex 5 and returns "12".
		startIndex += start.length();
		int endIndex = text.indexOf(end, startIndex);
		if (endIndex < 0) {
			return "";
		}
		return text.substring(startIndex, endIndex);
	}

	/**
	 * エラーダイアログを表示する。finish が true ならダイアログを閉じた時に activity も閉じる。
	 */
	public static Dialog showErrorDialog(final Activity activity, String message, final boolean finish) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(R.string.error_dialog_title);
		builder.setIcon(android.R.drawable.ic_dialog_alert);
		builder.setMessage(message);
		// OK has no handler of its own and simply dismisses the dialog; the dismiss listener below
		// also runs on back or any other dismissal.
		builder.setPositiveButton(android.R.string.ok, null);
		AlertDialog dialog = builder.create();
		if (finish) {
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialogInterface) {
					activity.finish();
				}
			});
		}
		dialog.show();
		return dialog;
	}

	/**
	 * エラーメッセージをトーストで表示する
	 */
	public static void showErrorToast(Context context, int resId) {
		// Shown for the long duration; resId must be a string resource.
		Toast.makeText(context, resId, Toast.LENGTH_LONG).show();
	}
}
