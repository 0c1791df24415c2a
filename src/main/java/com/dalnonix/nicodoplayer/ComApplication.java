/*
 * Holds process-wide settings in static fields: one shared login context created when the class
 * loads, font sizes for each screen size in three steps, and the comment scroll speed. The getters
 * and setters only read and write these fields, so any screen sees the last value another one set.
 */
package com.dalnonix.nicodoplayer;

import android.app.Application;

public class ComApplication extends Application {
    private static NicoLoginContext mNicoLoginContext = new  NicoLoginContext();
    /**
     * Starts at 380. The font sizes start at 0 until their setters run.
     */
    private static int mCommentSpeed = 380; // コメントのスクロール速度

    // 画面サイズ毎のフォントサイズ（大）
    private static int mFontSizeBig;

    // 画面サイズ毎のフォントサイズ（中）
    private static int mFontSizeMedium;

    // 画面サイズ毎のフォントサイズ（小）
    private static int mFontSizeSmall;

    /**
     * Nicoのログイン用クラス取得
     */
    public static NicoLoginContext getNicoLoginContext() {
        return mNicoLoginContext;
    }

    /**
     * フォントサイズ（大）設定
     * @param fontSize
     */
    public static void setFontSizeBig(int fontSize) {
        mFontSizeBig = fontSize;
    }

    /**
     * フォントサイズ（大）取得
     */
    public static int getFontSizeBig() {
        return mFontSizeBig;
    }


    /**
     * フォントサイズ（中）設定
     * @param fontSize
     */
    public static void setFontSizeMedium(int fontSize) {
        mFontSizeMedium= fontSize;
    }

    /**
     * フォントサイズ（中）取得
     */
    public static int getFontSizeMedium() {
        return mFontSizeMedium;
    }

    /**
     * フォントサイズ（小）設定
     * @param fontSize
     */
    public static void setFontSizeSmall(int fontSize) {
        mFontSizeSmall = fontSize;
    }

    /**
     * フォントサイズ（小）取得
     */
    public static int getFontSizeSmall() {
        return mFontSizeSmall;
    }

    /**
     * コメントスクロールの速度設定
     * @param speed
     */
    public static void setCommentSpeed(int speed) {
        mCommentSpeed = speed;
    }

    /**
     * コメントスクロールの速度取得
     */
    public static int getCommentSpeed() {
        return mCommentSpeed;
    }
}
