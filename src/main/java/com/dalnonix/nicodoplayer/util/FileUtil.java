/*
 * Static helpers for the app's file handling: copying, moving and deleting files, reading
 * little-endian integers from streams, making names safe for the file system, listing directories
 * in sorted order, picking a writable work directory, and zipping or unzipping trees. A second
 * group works on the metadata files that sit beside a media file under the same base name:
 * getHdpFileType and getXmlFileType classify a ".hdp" or ".xml" file by text markers found in its
 * content, and getMovieId uses that type code to choose how to pull a movie id out of the same
 * file. allDeleteFile relies on getHdpFileType to pick which files to remove. The class is
 * abstract with only static members, so it is never instantiated and keeps no state between calls.
 */
package com.dalnonix.nicodoplayer.util;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Xml;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.StringReader;
import java.nio.channels.FileChannel;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.xmlpull.v1.XmlPullParser;

/**
 * ファイル操作関連のユーティリティ
 */
public abstract class FileUtil {
    private static final boolean USE_FILE_CHANNEL = false; // ファイルチャンネルを使用するフラグ

    // ファイルタイプ
    public static final int FILE_TYPE_UNKNOW = 0x00;
    /**
     * Type codes returned by getXmlFileType and getHdpFileType and passed back in as the type
     * argument of getMovieId and allDeleteFile; 0 (FILE_TYPE_UNKNOW) is what both detectors return
     * when the file is missing or no marker matched.
     */
    public static final int FILE_TYPE_DALNONIX = 0x01;
    public static final int FILE_TYPE_NOSUB = 0x02;
    public static final int FILE_TYPE_NOSUB_HDP = 0x03;
    public static final int FILE_TYPE_SAYMOVE = 0x04;
    public static final int FILE_TYPE_SAYMOVE_HDP = 0x05;
    public static final int FILE_TYPE_MOMOIRO = 0x06;
    public static final int FILE_TYPE_MOMOIRO_HDP = 0x07;
    public static final int FILE_TYPE_B9DM_HDP = 0x08;
    public static final int FILE_TYPE_ANITUBE_HDP = 0x09;
    public static final int FILE_TYPE_KISSANIME_HDP = 0x0a;
    public static final int FILE_TYPE_YOUTUBE_HDP = 0x0b;
    public static final int FILE_TYPE_FC2_HDP = 0x0c;
    public static final int FILE_TYPE_NICO = 0x0d;
    public static final int FILE_TYPE_NICO_HDP = 0x0e;
    public static final int FILE_TYPE_LOCAL_FILE = 0x0f;

    // ファイルソートタイプ
    public static final int FILE_SORT_NAME_ASC = 0x00;
    /**
     * Sort codes for fileSort; only the first six have a comparator there, so the COMMENT and
     * MYLIST values fall through to the default case and leave the listing unsorted.
     */
    public static final int FILE_SORT_NAME_DESC = 0x01;
    public static final int FILE_SORT_DATE_ASC = 0x02;
    public static final int FILE_SORT_DATE_DESC = 0x03;
    public static final int FILE_SORT_SIZE_ASC = 0x04;
    public static final int FILE_SORT_SIZE_DESC = 0x05;
    public static final int FILE_SORT_COMMENT_ASC = 0x06;
    public static final int FILE_SORT_COMMENT_DESC = 0x07;
    public static final int FILE_SORT_MYLIST_ASC = 0x08;
    public static final int FILE_SORT_MYLIST_DESC = 0x09;

    /**
     * ファイルコピー
     *
     * @param inFile
     *            入力ファイル
     * @param outFile
     *            出力ファイル
     * @throws IOException
     */
    public static void copyFile(File inFile, File outFile) throws IOException {
        InputStream inputStream = null;
        OutputStream outputStream = null;
        FileInputStream fi = null;
        RandomAccessFile fo = null;
        try {
            fi = new FileInputStream(inFile);
            inputStream = fi;
            // The input size comes from the channel before any bytes are read, so the output can
            // be sized to match in one step.
            final FileChannel fc = fi.getChannel();
            final long fileSize = fc.size();
            byte[] buf = new byte[8024];
            inputStream = new BufferedInputStream(inputStream);
            fo = new RandomAccessFile(outFile, "rw");
            // Setting the length first truncates an existing longer output file; for example,
            // copying 4 KB over an old 10 KB file leaves exactly 4096 bytes instead of a stale 6
            // KB tail. Writing then starts again at offset 0.
            fo.setLength(fileSize);
            fo.seek(0);
            int readSize;
            // read returns -1 only at end of input, so the loop copies every chunk of up to 8024
            // bytes until the source is exhausted.
            while ((readSize = inputStream.read(buf)) >= 0) {
                fo.write(buf, 0, readSize);
            }
        } finally {
            if (fi != null) {
                fi.close();
            }
            if (fo != null) {
                fo.close();
            }
            if (inputStream != null) {
                closeIgnoreException(inputStream);
            }
            if (outputStream != null) {
                closeIgnoreException(outputStream);
            }
        }
    }

    /**
     * ファイル移動
     *
     * @param inFile
     *            入力ファイル
     * @param outFile
     *            出力ファイル
     */
    public static void moveFile(File inFile, File outFile) {
        // renameTo returns false when the move cannot be done as a rename, as when the two paths
        // are on different storage volumes; only then is the slower copy-and-delete path taken.
        if (!inFile.renameTo(outFile)) {
            try {
                // The source is deleted only after copyFile returns normally; if the copy throws,
                // the exception is printed and the source stays in place, while a partly written
                // target may remain.
                FileUtil.copyFile(inFile, outFile);
                inFile.delete();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 指定ディレクトリのファイルを全て削除
     *
     * @param file
     *            指定ディレクトリ
     * @param fileType
     *            削除対象のファイル種別(0は全て)
     */
    public static void allDeleteFile(File file, int fileType) {
        try {
            // Only the direct children are examined; subdirectories are neither entered nor
            // deleted.
            File dir = new File(file.getAbsolutePath());
            File[] files = dir.listFiles();
            if (files != null) {
                for (File f : files) {
                    // For a nonzero fileType each file is judged by getHdpFileType, which reads
                    // the ".hdp" file sharing its base name. So "clip.mp4" is removed when
                    // "clip.hdp" has that type, and the ".hdp" itself matches too. A file name
                    // with no '.' makes getHdpFileType throw, and the outer catch then ends the
                    // whole loop with the remaining files untouched.
                    if (f.isFile()
                            && (fileType == 0 || fileType == FileUtil
                            .getHdpFileType(f.getAbsolutePath()))) {
                        f.delete();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 指定したStreamを例外を出さないように閉じる
     *
     * @param stream
     *            {@link Closeable}
     */
    public static void closeIgnoreException(Closeable stream) {
        // Any IOException from close is printed and swallowed so that cleanup code in finally
        // blocks can go on to close the next resource.
        try {
            stream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Streamから指定したlengthの分finishまで取得する
     *
     * @param in
     *            {@link InputStream}
     * @param b
     *            バッファ
     * @param off
     *            オフセット
     * @param len
     *            長さ
     * @return 実際に読み込んだ長さ
     * @throws IOException
     */
    public static int readComplete(InputStream in, byte[] b, int off, int len) throws IOException {
        int readSize = 0;
        // A single read may return fewer bytes than asked, so reading repeats until len bytes are
        // in b starting at off. For example, with len 10 and reads of 6 and then 4 bytes, the
        // result is 10.
        for (readSize = 0; readSize < len;) {
            int ret = in.read(b, off + readSize, len - readSize);
            // If the stream ends before len bytes arrive, the method returns the negative read
            // result rather than the partial count; bytes already copied remain in b, but the
            // caller cannot tell how many there are.
            if (ret < 0) {
                return ret;
            }
            readSize += ret;
        }
        return readSize;
    }

    /**
     * Streamからfinishまで取得する
     *
     * @param in
     *            {@link InputStream}
     * @param b
     *            バッファ
     * @return 実際に読み込んだ長さ
     * @throws IOException
     */
    public static int readComplete(InputStream in, byte[] b) throws IOException {
        // Fills the whole array from index 0, with the same negative return on early end of
        // stream.
        return readComplete(in, b, 0, b.length);
    }

    /**
     * Streamから指定したlengthの分finishまで取得する
     *
     * @param in
     *            {@link RandomAccessFile}
     * @param b
     *            バッファ
     * @param off
     *            オフセット
     * @param len
     *            長さ
     * @return 実際に読み込んだ長さ
     * @throws IOException
     */
    public static int readComplete(RandomAccessFile in, byte[] b, int off, int len)
            throws IOException {
        int readSize = 0;
        // Same loop as the InputStream form, applied to a RandomAccessFile, so reading advances
        // the file pointer by the bytes consumed.
        for (readSize = 0; readSize < len;) {
            int ret = in.read(b, off + readSize, len - readSize);
            if (ret < 0) {
                return ret;
            }
            readSize += ret;
        }
        return readSize;
    }

    /**
     * Streamからfinishまで取得する
     *
     * @param in
     *            {@link RandomAccessFile}
     * @param b
     *            バッファ
     * @return 実際に読み込んだ長さ
     * @throws IOException
     */
    public static int readComplete(RandomAccessFile in, byte[] b) throws IOException {
        // Fills all of b from the current file pointer.
        return readComplete(in, b, 0, b.length);
    }

    /**
     * Streamから値を1バイト読み込む
     *
     * @param in
     *            {@link InputStream}
     * @return 値
     * @throws EOFException
     *             読み込めなかった場合
     * @throws IOException
     */
    public static int readByte(InputStream in) throws EOFException, IOException {
        int temp = in.read();
        // read gives -1 at end of stream, which is turned into an EOFException so that a valid
        // byte value (0 to 255) is never mixed up with end of data.
        if (temp < 0) {
            throw new EOFException("read byte failed");
        }
        return temp;
    }

    /**
     * Streamからリトルエンディアンで値を2バイト読み込む
     *
     * @param in
     *            {@link InputStream}
     * @return 値
     * @throws EOFException
     *             読み込めなかった場合
     * @throws IOException
     */
    public static int readShortLE(InputStream in) throws EOFException, IOException {
        int temp = 0;
        int ret = 0;
        temp = in.read();
        if (temp < 0) {
            throw new EOFException("read short failed");
        }
        // The first byte read is the low-order byte. For example, bytes 0x34 then 0x12 give
        // 0x1234, and the result always lies in 0 to 65535 because it is never sign-extended.
        ret = temp & 0xff;
        temp = in.read();
        if (temp < 0) {
            throw new EOFException("read short failed");
        }
        ret |= (temp & 0xff) << 8;
        return ret;
    }

    /**
     * Streamからリトルエンディアンで値を4バイト読み込む
     *
     * @param in
     *            {@link InputStream}
     * @return 値
     * @throws EOFException
     *             読み込めなかった場合
     * @throws IOException
     */
    public static int readIntLE(InputStream in) throws EOFException, IOException {
        int temp = 0;
        int ret = 0;
        temp = in.read();
        if (temp < 0) {
            throw new EOFException("read int failed");
        }
        // Each later byte is shifted 8 bits further left and ORed in; bytes 0x78 0x56 0x34 0x12
        // give 0x12345678. A top byte of 0x80 or more makes the int negative, so FF FF FF FF
        // returns -1.
        ret = temp & 0xff;
        temp = in.read();
        if (temp < 0) {
            throw new EOFException("read int failed");
        }
        ret |= (temp & 0xff) << 8;
        temp = in.read();
        if (temp < 0) {
            throw new EOFException("read int failed");
        }
        ret |= (temp & 0xff) << 16;
        temp = in.read();
        if (temp < 0) {
            throw new EOFException("read int failed");
        }
        ret |= (temp & 0xff) << 24;
        return ret;
    }

    /**
     * RandomAccessFileから値を1バイト読み込む
     *
     * @param in
     *            {@link RandomAccessFile}
     * @return 値
     * @throws EOFException
     *             読み込めなかった場合
     * @throws IOException
     */
    public static int readByte(RandomAccessFile in) throws EOFException, IOException {
        // Same check as the InputStream form: end of file raises EOFException instead of returning
        // -1.
        int temp = in.read();
        if (temp < 0) {
            throw new EOFException("read byte failed");
        }
        return temp;
    }

    /**
     * RandomAccessFileからリトルエンディアンで値を2バイト読み込む
     *
     * @param in
     *            {@link RandomAccessFile}
     * @return 値
     * @throws EOFException
     *             読み込めなかった場合
     * @throws IOException
     */
    public static int readShortLE(RandomAccessFile in) throws EOFException, IOException {
        int temp = 0;
        int ret = 0;
        temp = in.read();
        if (temp < 0) {
            throw new EOFException("read short failed");
        }
        // Decoded exactly as the InputStream form, low byte first, giving 0 to 65535.
        ret = temp & 0xff;
        temp = in.read();
        if (temp < 0) {
            throw new EOFException("read short failed");
        }
        ret |= (temp & 0xff) << 8;
        return ret;
    }

    /**
     * RandomAccessFileからリトルエンディアンで値を4バイト読み込む
     *
     * @param in
     *            {@link RandomAccessFile}
     * @return 値
     * @throws EOFException
     *             読み込めなかった場合
     * @throws IOException
     */
    public static int readIntLE(RandomAccessFile in) throws EOFException, IOException {
        int temp = 0;
        int ret = 0;
        temp = in.read();
        if (temp < 0) {
            throw new EOFException("read int failed");
        }
        // Decoded low byte first as in the InputStream form, with the same sign behaviour for a
        // top byte of 0x80 or more.
        ret = temp & 0xff;
        temp = in.read();
        if (temp < 0) {
            throw new EOFException("read int failed");
        }
        ret |= (temp & 0xff) << 8;
        temp = in.read();
        if (temp < 0) {
            throw new EOFException("read int failed");
        }
        ret |= (temp & 0xff) << 16;
        temp = in.read();
        if (temp < 0) {
            throw new EOFException("read int failed");
        }
        ret |= (temp & 0xff) << 24;
        return ret;
    }

    /**
     * ファイル名エンコード
     *
     * @param fileName
     *            ファイル名
     * @return エンコード後ファイル名
     */
    public static String fileNameEncode(String fileName) {
        // Each ASCII character in the list, including ',' and '%', is replaced with its full-width
        // counterpart, and CR and LF are removed outright. For example, "a:b/c?" becomes "a：b／c？",
        // so the result can serve as a single path segment.
        String outFileName = fileName;
        outFileName = outFileName.replace(":", "：");
        outFileName = outFileName.replace("\\", "￥");
        outFileName = outFileName.replace("|", "｜");
        outFileName = outFileName.replace(",", "，");
        outFileName = outFileName.replace("*", "＊");
        outFileName = outFileName.replace("?", "？");
        outFileName = outFileName.replace("\"", "”");
        outFileName = outFileName.replace("<", "＜");
        outFileName = outFileName.replace(">", "＞");
        outFileName = outFileName.replace("%", "％");
        outFileName = outFileName.replace("/", "／");
        outFileName = outFileName.replace("\r", "");
        outFileName = outFileName.replace("\n", "");
        return outFileName;
    }

    /**
     * xmlファイルからmovieIdを取得する
     *
     * @param hdpFilePath
     *            hdpファイルパス
     * @param type
     *            変換タイプ
     * @return 動画ID
     */
    public static String getMovieId(String hdpFilePath, int type) {
        String movieId = "";

        // The extension is cut at the last '.', so the path must contain a dot; without one,
        // substring throws before the try block and the exception reaches the caller.
        String strFilePath = hdpFilePath.substring(0, hdpFilePath.lastIndexOf("."));
        InputStream ins = null;
        InputStreamReader reader = null;

        File file = new File(strFilePath + ".xml");
        // The ".xml" file next to the path is preferred; the ".hdp" file is used only when no
        // ".xml" exists and the type is not one of the five listed here.
        if (!file.exists()) {
            if (type == FILE_TYPE_B9DM_HDP || type == FILE_TYPE_ANITUBE_HDP
                    || type == FILE_TYPE_KISSANIME_HDP || type == FILE_TYPE_YOUTUBE_HDP
                    || type == FILE_TYPE_FC2_HDP) {
                // For these five types no id is read from the ".hdp" file, so a missing ".xml"
                // simply gives an empty id.
                return "";
            } else {
                file = new File(strFilePath + ".hdp");
            }
        }
        // When neither candidate file exists the method returns the initial empty string.
        if (file.exists()) {
            try {
                try {
                    ins = new FileInputStream(file);
                    reader = new InputStreamReader(ins, "UTF-8");
                    StringBuilder out = new StringBuilder();
                    final char[] buffer = new char[4096];
                    int rsz;
                    // The whole file is read into memory as UTF-8 text before any matching,
                    // because the regex and pull-parser steps need the full content.
                    while ((rsz = reader.read(buffer, 0, buffer.length)) >= 0) {
                        out.append(buffer, 0, rsz);
                    }
                    String wk = out.toString();
                    // A leading byte-order mark U+FEFF is dropped so that the XML parser sees the
                    // markup first. An empty file makes charAt(0) throw; the general catch below
                    // prints it and the id stays empty.
                    if (wk.charAt(0) == 0xFEFF) {
                        wk = wk.substring(1);
                    }

                    // Types whose ids come from HTML pages use regular expressions: find locates
                    // the first matching tag, and the fixed text around the id is then removed
                    // with replace. Any other type is treated as XML and goes to the pull parser.
                    if (type == FILE_TYPE_NOSUB_HDP) {
                        Pattern p = Pattern
                                .compile("<link rel=\"canonical\" href=\"http://www.nosub.tv/watch/.*?.html");
                        // For example, a canonical link ending in "/watch/abc123.html" gives the
                        // id "abc123" once the prefix and ".html" are stripped.
                        Matcher m = p.matcher(wk);
                        if (m.find()) {
                            String w = m.group();
                            w = w.replace(
                                    "<link rel=\"canonical\" href=\"http://www.nosub.tv/watch/", "");
                            w = w.replace(".html", "");
                            movieId = w;
                        }
                    } else if (type == FILE_TYPE_SAYMOVE_HDP) {
                        // The '?' in the URL is escaped in the pattern because it is a regex
                        // metacharacter, but it appears unescaped in the replace call, since
                        // String.replace matches literal text.
                        Pattern p = Pattern
                                .compile("<meta property=\"og:url\" content=\"http://say-move.org/comeplay.php\\?comeid=.*?\"");
                        Matcher m = p.matcher(wk);
                        if (m.find()) {
                            String w = m.group();
                            w = w.replace(
                                    "<meta property=\"og:url\" content=\"http://say-move.org/comeplay.php?comeid=",
                                    "");
                            w = w.replace("\"", "");
                            movieId = w;
                        }
                    } else if (type == FILE_TYPE_MOMOIRO_HDP) {
                        // Matches text such as params['video_id'] = 'xyz'; removing the prefix and
                        // then every single quote leaves xyz.
                        Pattern p = Pattern.compile("params\\['video_id'\\] = '.*?'");
                        Matcher m = p.matcher(wk);
                        if (m.find()) {
                            String w = m.group();
                            w = w.replace("params['video_id'] = '", "");
                            w = w.replace("'", "");
                            movieId = w;
                        }
                    } else if (type == FILE_TYPE_MOMOIRO) {
                        // The first <movie_id_momoiro> element is found by a non-greedy match, and
                        // both tags are stripped to leave its content.
                        Pattern p = Pattern.compile("<movie_id_momoiro>.*?</movie_id_momoiro>");
                        Matcher m = p.matcher(wk);
                        if (m.find()) {
                            String w = m.group();
                            w = w.replace("<movie_id_momoiro>", "");
                            w = w.replace("</movie_id_momoiro>", "");
                            movieId = w;
                        }
                    } else {
                        String tag = null;
                        // A raw '&' makes the pull parser fail, so every '&' is escaped first.
                        // This also turns existing entities into plain text; for example, "&lt;"
                        // comes back as the literal "&lt;".
                        wk = wk.replace("&", "&amp;");
                        XmlPullParser xmlPullParser = Xml.newPullParser();
                        StringReader strReader = new StringReader(wk);
                        xmlPullParser.setInput(strReader);
                        int eventType;
                        // Events are read until the first nonempty id is found or the document
                        // ends. Ids come either from the "id" attribute of a <movie> or
                        // <view_counter> start tag, or from the text right after one of the listed
                        // id tags opens.
                        while ((eventType = xmlPullParser.next()) != XmlPullParser.END_DOCUMENT) {
                            switch (eventType) {
                                case XmlPullParser.START_DOCUMENT:
                                    break;
                                case XmlPullParser.START_TAG:
                                    tag = xmlPullParser.getName();
                                    // getAttributeValue returns null when the tag has no "id"
                                    // attribute; TextUtils.isEmpty treats null as empty, so
                                    // parsing simply goes on.
                                    if ("movie".equals(tag)) {
                                        try {
                                            movieId = xmlPullParser.getAttributeValue(null, "id");
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    } else if ("view_counter".equals(tag)) {
                                        try {
                                            movieId = xmlPullParser.getAttributeValue(null, "id");
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                    break;
                                case XmlPullParser.END_TAG:
                                    // Clearing the tag at every end tag means that only text
                                    // directly inside an id element counts; text after a nested
                                    // child closes is ignored.
                                    tag = null;
                                    break;
                                case XmlPullParser.TEXT:
                                    String text = xmlPullParser.getText();
                                    if (tag != null) {
                                        if ("movie_id".equals(tag) || "movie_id_nosub".equals(tag)
                                                || "movie_id_momoiro".equals(tag)
                                                || "video_id".equals(tag)
                                                || "movie_id_nico".equals(tag)) {
                                            movieId = text;
                                        }
                                    }
                                    break;
                            }
                            // Parsing stops at the first nonempty id, so when several id tags are
                            // present the one that appears first in the document wins.
                            if (!TextUtils.isEmpty(movieId)) {
                                break;
                            }
                        }
                        strReader.close();
                    }
                } catch (OutOfMemoryError e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } finally {
                if (ins != null) {
                    try {
                        ins.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return movieId;
    }

    /**
     * xmlファイルからhdpファイル種別を取得する
     *
     * @param xmlFilePath
     *            xmlファイルパス
     * @return 種別
     */
    public static int getXmlFileType(String xmlFilePath) {
        int fileType = 0;

        // Like getMovieId, the path must contain a '.', and only the base name counts: "clip.mp4"
        // and "clip.hdp" both lead to "clip.xml".
        String strFilePath = xmlFilePath.substring(0, xmlFilePath.lastIndexOf("."));
        InputStream ins = null;
        InputStreamReader reader = null;

        File file = new File(strFilePath + ".xml");
        if (file.exists()) {
            // An existing .xml with none of the markers below is reported as FILE_TYPE_DALNONIX; 0
            // means there is no .xml file.
            fileType = FileUtil.FILE_TYPE_DALNONIX;
            try {
                try {
                    ins = new FileInputStream(file);
                    reader = new InputStreamReader(ins, "UTF-8");
                    StringBuilder out = new StringBuilder();
                    final char[] buffer = new char[4096];
                    int rsz;
                    // After each 4096-char chunk the text read so far is searched again, so a
                    // marker split across a chunk boundary is still found on the next pass. The
                    // checks run in a fixed order and reading stops at the first hit, so a file
                    // containing two markers gets the earlier one in this list.
                    while ((rsz = reader.read(buffer, 0, buffer.length)) >= 0) {
                        out.append(buffer, 0, rsz);
                        String wk = out.toString();
                        if (wk.contains("<information>")) {
                            fileType = FileUtil.FILE_TYPE_NOSUB;
                            break;
                        } else if (wk.contains("<view_counter id")) {
                            fileType = FileUtil.FILE_TYPE_SAYMOVE;
                            break;
                        } else if (wk.contains("<movie_id_momoiro>")) {
                            fileType = FileUtil.FILE_TYPE_MOMOIRO;
                            break;
                        } else if (wk.contains("<movie_id_nico>")) {
                            fileType = FileUtil.FILE_TYPE_NICO;
                            break;
                        }
                    }
                } catch (OutOfMemoryError e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } finally {
                if (ins != null) {
                    try {
                        ins.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return fileType;
    }

    /**
     * hdpファイルから種別を取得する
     *
     * @param hdpFilePath
     *            hdpファイルパス
     * @return 種別
     */
    public static int getHdpFileType(String hdpFilePath) {
        int fileType = 0;

        // Only the base name matters; the ".hdp" file with that base name is read, whatever
        // extension the argument has.
        String strFilePath = hdpFilePath.substring(0, hdpFilePath.lastIndexOf("."));
        InputStream ins = null;
        InputStreamReader reader = null;

        File file = new File(strFilePath + ".hdp");
        if (file.exists()) {
            try {
                try {
                    ins = new FileInputStream(file);
                    reader = new InputStreamReader(ins, "UTF-8");
                    StringBuilder out = new StringBuilder();
                    final char[] buffer = new char[4096];
                    int rsz;
                    // As in getXmlFileType, the accumulated text is searched after every chunk and
                    // the first matching marker in this order wins; a file with no marker, or one
                    // that cannot be read, yields 0.
                    while ((rsz = reader.read(buffer, 0, buffer.length)) >= 0) {
                        out.append(buffer, 0, rsz);
                        String wk = out.toString();
                        // Only this test trims leading whitespace, so "<movie>" counts only when
                        // it is the first markup in the file, possibly after blank lines.
                        if (wk.trim().startsWith("<movie>")) {
                            fileType = FILE_TYPE_DALNONIX;
                            break;
                        } else if (wk.contains("http://www.nosub.tv/wp-content/")) {
                            fileType = FILE_TYPE_NOSUB_HDP;
                            break;
                        } else if (wk.contains("http://static.fc2.com/saymove/js/")) {
                            fileType = FILE_TYPE_SAYMOVE_HDP;
                            break;
                        } else if (wk.contains("http://momovideo.net/public/")) {
                            fileType = FILE_TYPE_MOMOIRO_HDP;
                            break;
                        } else if (wk.contains("http://b9good.com/index.php/")) {
                            fileType = FILE_TYPE_B9DM_HDP;
                            break;
                        } else if (wk.contains("http://www.anitube.se/video/")) {
                            fileType = FILE_TYPE_ANITUBE_HDP;
                            break;
                        } else if (wk.contains("<kissanime_movie_id>")) {
                            fileType = FILE_TYPE_KISSANIME_HDP;
                            break;
                        } else if (wk.contains("\"url_encoded_fmt_stream_map\"")) {
                            fileType = FILE_TYPE_YOUTUBE_HDP;
                            break;
                        } else if (wk.contains("http://static.fc2.com/video/js_smartphone_new/")) {
                            fileType = FILE_TYPE_FC2_HDP;
                            break;
                        } else if (wk.contains("nicovideo_thumb_response")
                                || wk.contains("base href=\"http://www.nicovideo.jp/\"")
                                || wk.contains("base href=\"https://www.nicovideo.jp/\"")) {
                            fileType = FILE_TYPE_NICO_HDP;
                            break;
                        } else if (wk.startsWith("local_file=")) {
                            fileType = FILE_TYPE_LOCAL_FILE;
                            break;
                        }
                    }
                } catch (OutOfMemoryError e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } finally {
                if (ins != null) {
                    try {
                        ins.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return fileType;
    }

    /**
     * ファイルから文字列を読み取る
     *
     * @param fileName
     *            任意のファイルパス
     * @return ファイルから読み取った文字列
     * @throws IOException
     */
    public static String readFile(String fileName) throws IOException, FileNotFoundException {
        StringBuilder dataBuilder = new StringBuilder();
        FileReader fr = null;
        try {
            File f = null;
            try {
                f = new File(fileName);
                // FileReader decodes with the platform default charset, not a fixed UTF-8.
                fr = new FileReader(f);
                char[] str = new char[1024];
                int intSize = -1;
                while ((intSize = fr.read(str, 0, str.length)) != -1) {
                    dataBuilder.append(str, 0, intSize);
                }
            } catch (OutOfMemoryError e) {
                throw new IOException(e.getMessage());
            }

        } finally {
            if (fr != null) {
                fr.close();
            }
        }
        return dataBuilder.toString();
    }

    /**
     * ファイルに文字列を書き込む
     *
     * @param fileName
     *            任意のファイルパス
     * @param data
     *            任意の文字列
     * @throws IOException
     */
    public static void writeFile(String fileName, String data) throws IOException {
        FileWriter fw = null;
        try {
            File f = new File(fileName);
            // FileWriter truncates an existing file and writes with the platform default charset.
            fw = new FileWriter(f);
            fw.write(data);
        } finally {
            if (fw != null) {
                fw.close();
            }
        }
    }

    /**
     * ファイルソート(デフォルト)
     *
     * @param workDir
     *            作業ディレクトリ
     * @return ファイルリスト
     */
    public static File[] fileSort(String workDir) {
        // Same as fileSort with FILE_SORT_NAME_ASC.
        return fileSort(workDir, FILE_SORT_NAME_ASC);
    }

    /**
     * ファイルソート
     *
     * @param workDir
     *            作業ディレクトリ
     * @param sortKind
     *            ソートタイプ
     * @return ファイルリスト
     */
    public static File[] fileSort(String workDir, int sortKind) {
        File[] files;
        File dir = new File(workDir);
        // listFiles returns null when the path is not a directory or cannot be read, and that null
        // is what the method returns; an empty directory instead gives an empty array.
        files = dir.listFiles();
        if (files == null) {
            files = null;
        } else {
            switch (sortKind) {
                case FILE_SORT_NAME_ASC:
                    Arrays.sort(files, new FileSortNameAsc());
                    break;
                case FILE_SORT_NAME_DESC:
                    Arrays.sort(files, new FileSortNameDesc());
                    break;
                case FILE_SORT_DATE_ASC:
                    Arrays.sort(files, new FileSortDateAsc());
                    break;
                case FILE_SORT_DATE_DESC:
                    Arrays.sort(files, new FileSortDateDesc());
                    break;
                case FILE_SORT_SIZE_ASC:
                    Arrays.sort(files, new FileSortSizeAsc());
                    break;
                case FILE_SORT_SIZE_DESC:
                    Arrays.sort(files, new FileSortSizeDesc());
                    break;
                // Unhandled codes, including the COMMENT and MYLIST values, return the entries in
                // whatever order listFiles produced.
                default:
                    break;
            }
        }
        return files;
    }

    /**
     * Directories always come before files; within each group names are compared after lowercasing
     * with the default locale, so "B.mp4" sorts after "a.mp4".
     */
    static class FileSortNameAsc implements Comparator<File> {
        @Override
        public int compare(File src, File target) {
            int diff;
            if ((src.isDirectory() && target.isDirectory())
                    || (!src.isDirectory() && !target.isDirectory()))
                diff = src.getName().toLowerCase(Locale.getDefault())
                        .compareTo(target.getName().toLowerCase(Locale.getDefault()));
            else if (src.isDirectory()) {
                diff = -1;
            } else {
                diff = 1;
            }
            return diff;
        }
    }

    /**
     * The name comparison is negated, but directories still sort ahead of files, since only
     * same-kind pairs are reversed.
     */
    static class FileSortNameDesc implements Comparator<File> {
        @Override
        public int compare(File src, File target) {
            int diff;
            if ((src.isDirectory() && target.isDirectory())
                    || (!src.isDirectory() && !target.isDirectory()))
                diff = -(src.getName().toLowerCase(Locale.getDefault())
                        .compareTo(target.getName().toLowerCase(Locale.getDefault())));
            else if (src.isDirectory()) {
                diff = -1;
            } else {
                diff = 1;
            }
            return diff;
        }
    }

    /**
     * A later lastModified gives -1, so newer entries come first in this comparator, after the
     * directories.
     */
    static class FileSortDateAsc implements Comparator<File> {
        @Override
        public int compare(File src, File target) {
            int diff;
            if ((src.isDirectory() && target.isDirectory())
                    || (!src.isDirectory() && !target.isDirectory())) {
                if (src.lastModified() > target.lastModified()) {
                    diff = -1;
                } else if (src.lastModified() < target.lastModified()) {
                    diff = 1;
                } else {
                    diff = 0;
                }
            } else if (src.isDirectory()) {
                diff = -1;
            } else {
                diff = 1;
            }
            return diff;
        }
    }

    /**
     * An earlier lastModified gives -1 here, so older entries come first, after the directories.
     */
    static class FileSortDateDesc implements Comparator<File> {
        @Override
        public int compare(File src, File target) {
            int diff;
            if ((src.isDirectory() && target.isDirectory())
                    || (!src.isDirectory() && !target.isDirectory())) {
                if (src.lastModified() < target.lastModified()) {
                    diff = -1;
                } else if (src.lastModified() > target.lastModified()) {
                    diff = 1;
                } else {
                    diff = 0;
                }
            } else if (src.isDirectory()) {
                diff = -1;
            } else {
                diff = 1;
            }
            return diff;
        }
    }

    /**
     * Every comparison opens both files to read their sizes, so sorting n files opens streams on
     * the order of n log n times.
     */
    static class FileSortSizeAsc implements Comparator<File> {
        @Override
        public int compare(File src, File target) {
            int diff = 1;
            if ((src.isDirectory() && target.isDirectory())
                    || (!src.isDirectory() && !target.isDirectory())) {
                FileInputStream srcIs = null;
                FileInputStream targetIs = null;
                try {
                    srcIs = new FileInputStream(src);
                    targetIs = new FileInputStream(target);
                    // Size is taken from the channels of newly opened streams, and the larger one
                    // sorts first. If either cannot be opened (a directory), the two count as equal.
                    long srcSize = srcIs.getChannel().size();
                    long targetSize = targetIs.getChannel().size();
                    if (srcSize > targetSize) {
                        diff = -1;
                    } else if (srcSize < targetSize) {
                        diff = 1;
                    } else {
                        diff = 0;
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    diff = 0;
                } finally {
                    if (srcIs != null) {
                        try {
                            srcIs.close();
                        } catch (IOException e) {
                        }
                    }
                    if (targetIs != null) {
                        try {
                            targetIs.close();
                        } catch (IOException e) {
                        }
                    }
                }
            } else if (src.isDirectory()) {
                diff = -1;
            } else {
                diff = 1;
            }
            return diff;
        }
    }

    /**
     * Directories stay first, as in the other comparators; each comparison opens both files to
     * read their sizes.
     */
    static class FileSortSizeDesc implements Comparator<File> {
        @Override
        public int compare(File src, File target) {
            int diff = 1;
            if ((src.isDirectory() && target.isDirectory())
                    || (!src.isDirectory() && !target.isDirectory())) {
                FileInputStream srcIs = null;
                FileInputStream targetIs = null;
                try {
                    srcIs = new FileInputStream(src);
                    targetIs = new FileInputStream(target);
                    // The smaller size sorts first here, and an open failure counts as equal.
                    long srcSize = srcIs.getChannel().size();
                    long targetSize = targetIs.getChannel().size();
                    if (srcSize < targetSize) {
                        diff = -1;
                    } else if (srcSize > targetSize) {
                        diff = 1;
                    } else {
                        diff = 0;
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    diff = 0;
                } finally {
                    if (srcIs != null) {
                        try {
                            srcIs.close();
                        } catch (IOException e) {
                        }
                    }
                    if (targetIs != null) {
                        try {
                            targetIs.close();
                        } catch (IOException e) {
                        }
                    }
                }
            } else if (src.isDirectory()) {
                diff = -1;
            } else {
                diff = 1;
            }
            return diff;
        }
    }

    /**
     * 拡張子取り出し
     *
     * @param filePath
     *            ファイルパス
     * @return 拡張子
     */
    public static String getFileExt(String filePath) {
        // The last '.' anywhere in the path is used: "a.b.mp4" gives "mp4", "name" gives null, and
        // "dir.v2/file" gives "v2/file", since the search does not stop at separators.
        int ch = filePath.lastIndexOf('.');
        return ch >= 0 ? filePath.substring(ch + 1) : null;
    }

    /**
     * ワーキングディレクトリ取得
     *
     * @param context
     *            {@link Context}
     * @return ワーキングディレクトリ
     */
    public static String getWorkDir(Context context) {
        // Candidates are tried in order: the external storage root, the first writable
        // app-specific external directory, the file system root "/", and finally the app's
        // internal files directory, which is returned without a check.
        String workDir = Environment.getExternalStorageDirectory().getAbsolutePath();
        File file = new File(workDir);
        if (!file.isDirectory() || !file.canWrite()) {
            try {
                // getExternalFilesDirs exists only from API 19, so earlier releases skip straight
                // to the "/" fallback.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    File[] externalFilesDirs = context.getExternalFilesDirs(null);
                    if (externalFilesDirs != null) {
                        // Entries of the array may be null for volumes that are unavailable; any
                        // exception here is caught and printed, leaving file pointing at the
                        // unwritable first candidate.
                        for (File dir : externalFilesDirs) {
                            if (dir.isDirectory() && dir.canWrite()) {
                                file = dir;
                                workDir = dir.getAbsolutePath();
                                break;
                            }
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Reached when no external directory was usable; file still refers to the failed
            // candidate, so this test repeats the original check.
            if (!file.isDirectory() || !file.canWrite()) {
                workDir = "/";
                file = new File(workDir);
                if (!file.isDirectory() || !file.canWrite()) {
                    workDir = context.getFilesDir().getAbsolutePath();
                }
            }
        }
        return workDir;
    }

    /**
     * ディレクトリを圧縮ファイルに圧縮する。
     *
     * @param out
     *            ZIPOutputStream
     * @param base
     *            Fileクラスのベースファイル
     * @param target
     *            Fileクラスのdir、またはベースファイル
     * @throws IOException
     */
    public static void archive(ZipOutputStream out, File base, File target) throws IOException {
        // Only directory targets add entries: each regular file below target is added through the
        // private overload and subdirectories are walked recursively. A file target adds nothing,
        // and empty directories leave no entry.
        File file;
        if (target.isDirectory()) {
            File[] flist = target.listFiles();
            for (int i = 0; i < flist.length; i++) {
                file = flist[i];
                if (file.isDirectory()) {
                    archive(out, base, file);
                } else {
                    // A file equal to base is skipped, so when base is the archive being written
                    // inside target it is not added to itself.
                    if (!file.getAbsoluteFile().equals(base)) {
                        // The entry name is the path relative to base's parent directory. With
                        // base /sdcard/out.zip, the file /sdcard/data/a.txt becomes "/data/a.txt"
                        // after removing "/sdcard", and substring(1) drops the leading separator
                        // to give "data/a.txt".
                        archive(out, base, file, file.getAbsolutePath()
                                .replace(base.getParent(), "").substring(1));
                    }
                }
            }
        }
    }

    /**
     * Opens the entry, streams the file into it in 1 KB chunks, and closes the entry; the input
     * stream is closed even when a write fails, but the entry is then left open.
     */
    private static void archive(ZipOutputStream out, File base, File target, String name)
            throws IOException {
        // The compression level is set before each entry, so every entry is written at level 5.
        out.setLevel(5);
        out.putNextEntry(new ZipEntry(name));
        BufferedInputStream in = new BufferedInputStream(new FileInputStream(target));

        byte[] buf = new byte[1024];
        int amount = 0;

        try {
            while ((amount = in.read(buf, 0, buf.length)) != -1) {
                out.write(buf, 0, amount);
            }
        } finally {
            in.close();
        }
        out.closeEntry();
    }

    /**
     * Unpacks every entry of the zip file base under dir, creating directories as needed and
     * overwriting existing files; it throws IOException as soon as an entry would resolve outside
     * dir.
     */
    public static void extract(File base, File dir) throws IOException {
        ZipInputStream zipIn = null;
        try {
            zipIn = new ZipInputStream(new BufferedInputStream(new FileInputStream(base)));
            String dirPath = dir.getCanonicalPath();
            // The prefix ends with a separator so that a sibling such as "/data/app2" does not
            // pass a prefix test meant for "/data/app".
            String dirPrefix = dirPath.endsWith(File.separator) ? dirPath : dirPath
                    + File.separator;
            ZipEntry zipEntry = null;
            while ((zipEntry = zipIn.getNextEntry()) != null) {
                // Entry names always use '/', which is converted to the local separator before the
                // path is built.
                String fileName = dir + "/" + zipEntry.getName().replace('/', File.separatorChar);
                File file = new File(fileName);
                String filePath = file.getCanonicalPath();
                // The check uses canonical paths, so ".." segments and symbolic links are resolved
                // first. With dir "/data/app", the entry "../x" resolves to "/data/x", which fails
                // both tests and throws; an entry resolving to dir itself is allowed.
                if (!filePath.equals(dirPath) && !filePath.startsWith(dirPrefix)) {
                    throw new IOException("invalid zip entry: " + zipEntry.getName());
                }
                // Directory entries only create folders; nothing is written for them.
                if (zipEntry.isDirectory()) {
                    if (!file.exists()) {
                        file.mkdirs();
                    }
                    continue;
                }

                // Parent folders are created even when the zip has no separate directory entries,
                // since entries may come in any order.
                File parentDir = file.getParentFile();
                if (!parentDir.exists()) {
                    File dirFile = new File(fileName).getParentFile();
                    dirFile.mkdirs();
                }

                BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(fileName));
                byte[] buf1 = new byte[1024];
                int len;
                try {
                    // ZipInputStream read returns -1 at the end of the current entry, so each
                    // output file receives exactly that entry's bytes before getNextEntry moves
                    // on.
                    while ((len = zipIn.read(buf1)) != -1) {
                        out.write(buf1, 0, len);
                    }
                } finally {
                    out.close();
                }
            }
        } finally {
            if (zipIn != null) {
                zipIn.close();
            }
        }
    }
}
