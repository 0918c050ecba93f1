/*
 * Downloads a design's images, shrinks each to fit the screen, and stores them as PNG files in the
 * app's cache directory. download fetches every URL from design.getDownloadData() through
 * makeDesignImageFromNet and writes each image into a cache "tmp" folder. Only after all of them
 * succeed does it delete the old "D_" cache files and move the new files up into the cache
 * directory. makeDesignImageFromNet uses a cached file found by getCacheFile when one exists,
 * otherwise downloadFile; both routes pass the bitmap through weightSaving. Cache file names are a
 * type prefix ("D_" or "Dt_") plus the URL-encoded URL, built the same way in cacheFileTmp,
 * cacheFile and getCacheFile.
 */
package jp.ne.calmebex.twipple.design;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.PasswordAuthentication;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.Set;

import jp.ne.calmebex.twipple.FlushedInputStream;

/**
 * デザイン画像のダウンローダー
 */
public class DesignImageDownloader {

	/**
	 * THUMB selects the "Dt_" file-name prefix and DESIGN the "D_" prefix wherever a cache file
	 * name is built.
	 */
	public enum DesignImageType {
		THUMB,
		DESIGN;
	}

	/**
	 * Returns false at the first URL that throws, after removing the tmp folder, so the existing
	 * "D_" files stay as they were; result itself never changes from true. isSaveCache is false so
	 * makeDesignImageFromNet never writes into the cache directory directly; new files reach it
	 * only through tmp.
	 */
	public boolean download(Context context,Design design) {
		boolean result = true;
		Set<String> downloadList = design.getDownloadData();

		Iterator<String> iterator = downloadList.iterator();
		while(iterator.hasNext()){
			Bitmap bitmap = null;
			String targetURL = iterator.next();

			// Missing or empty URLs are skipped rather than counted as a failure.
			if(targetURL == null || targetURL.length() == 0){continue;}
			try{
				// A null bitmap (the OutOfMemoryError case) makes bmp.compress in cacheFileTmp
				// throw, so it is handled as a failure below.
				bitmap = makeDesignImageFromNet(context, targetURL, DesignImageType.DESIGN, false);
				cacheFileTmp(context, targetURL, bitmap, DesignImageType.DESIGN);
			}catch(Exception e){
				deleteTmpDir(context);
				return false;
			}
		}

		// Runs only after every image was fetched and saved to tmp; thumbnails named "Dt_" do not
		// start with "D_" and are kept.
		File[] oldFile = context.getCacheDir().listFiles();
		for(File file : oldFile){
			String filename = file.getName();
			if(filename.startsWith("D_")){
				file.delete();
			}
		}
		File tmpDir = new File(context.getCacheDir() + "/tmp/");
		File[] tmpFileList = tmpDir.listFiles();
		//一時フォルダが作られていない場合はnullになる
		if(tmpFileList != null){
			for(File file : tmpFileList){
				//一時フォルダ内のファイルを外に移動させる
				file.renameTo(new File(context.getCacheDir(), file.getName()));
			}
		}
		// Also removes any tmp files that were not moved out by the renames above.
		deleteTmpDir(context);
		return result;
	}

	/**
	 * ネットにある画像をダウンロードしてBitmapで返す。
	 * @param context コンテキスト
	 * @param url URL
	 * @param isSaveCache キャッシュに保存する場合はtrue。しない場合はfalse
	 * @return 画像のBitmap
	 * @throws Exception
	 */
	public static Bitmap makeDesignImageFromNet(Context context, String url, DesignImageType imageType, boolean isSaveCache) throws Exception {
		
		Bitmap bmp;
		// A cached file is decoded first; if decoding yields null the image is downloaded again,
		// otherwise the cached bitmap is passed through weightSaving again.
		try {
			//キャッシュファイルのパスを取得
			String filepath = getCacheFile(context, url, imageType);
			if (filepath != null) {
				FileInputStream fis = new FileInputStream(filepath);
				try {
					bmp = BitmapFactory.decodeStream(new FlushedInputStream(fis));
				} finally {
					fis.close();
				}
				if (bmp == null) {
					//キャッシュされたbitmapが何かしらの原因で取り出せなかった場合。
					bmp = downloadFile(context, url);//再度ダウンロード
					if (isSaveCache) {
						cacheFile(context, url, bmp, imageType);
					}
				}else{
					//キャッシュから取得してきた画像に対してweightSavingを行う。
					//weightSavingの結果、値が変化していた場合は更新されたものを使用する。
					Bitmap lightBmp = weightSaving(context, bmp);
					// weightSaving returns the same bitmap when it does not scale, so a change in
					// row bytes shows that a smaller copy was made; for example, a 2000-pixel-wide
					// ARGB_8888 row of 8000 bytes scaled to 720 pixels becomes 2880 bytes.
					if(bmp.getRowBytes() != lightBmp.getRowBytes()){
						//キャッシュを更新して、lightBmpを使用する。
						bmp = lightBmp;
						if (isSaveCache) {
							cacheFile(context, url, lightBmp, imageType);
						}
					}
				}
			} else {
				bmp = downloadFile(context, url);
				if (isSaveCache) {
					cacheFile(context, url, bmp, imageType);
				}
			}
			
		} catch (OutOfMemoryError e) {
			bmp = null;
		}
		
		return bmp;
	}

	/**
	 * ネットから画像をダウンロードしてbitmapで返す。
	 * @param context　コンテキスト
	 * @param　url ＵＲＬ文字列
	 * @return　ダウンロード画像
	 * @throws java.net.MalformedURLException
	 * @throws java.io.IOException
	 */
	public static Bitmap downloadFile(Context context, String url)
			throws MalformedURLException, IOException {

		/* basic 認証の解除 */
		Authenticator.setDefault(new Authenticator() {
			// Replaces the process-wide default Authenticator on every call, so these credentials
			// are offered to any authentication challenge from any URL connection in the process.
			protected PasswordAuthentication getPasswordAuthentication() {
				return new PasswordAuthentication("USER_PLACEHOLDER", "PASSWORD_PLACEHOLDER".toCharArray());
			}
		});

		/* URLConnectionオブジェクトを取得 */
		HttpURLConnection hUrlCon = (HttpURLConnection) new URL(url)
				.openConnection();

		/* 接続 */
		hUrlCon.connect();

		/* レスポンス取得 */
		InputStream is = hUrlCon.getInputStream();

		/* レスポンスを画像に変換 */
		Bitmap bitmap;
		try {
			// decodeStream returns null for data it cannot decode, and weightSaving then throws
			// when it reads the width.
			bitmap = BitmapFactory.decodeStream(new FlushedInputStream(is));
			bitmap = weightSaving(context, bitmap);
		} finally {
			// The stream is closed and the connection dropped even when decoding or scaling
			// throws.
			is.close();
			hUrlCon.disconnect();
		}

		return bitmap;
	}

	/**
	 * The files are deleted first because File.delete does not remove a directory that still has
	 * contents.
	 */
	private void deleteTmpDir(Context context){
		File tmpDir = new File(context.getCacheDir() + "/tmp/");
		if(tmpDir.exists()){
			//中のファイルを消してからフォルダを削除する
			File[] files = tmpDir.listFiles();
			if(files != null){
				for(File file : files){
					file.delete();
				}
			}
			tmpDir.delete();
		}
	}

	/**
	 * Bitmapを一時フォルダにPNGとして保存する。
	 * @param context
	 * @param url
	 * @param bmp
	 * @return
	 * @throws IOException
	 */
	private boolean cacheFileTmp(Context context, String url, Bitmap bmp, DesignImageType type)
			throws IOException {

		// The whole PNG is held in memory before it is written; PNG is lossless, so the quality
		// value of 100 has no effect.
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		bmp.compress(CompressFormat.PNG, 100, bos);

		byte[] data = bos.toByteArray();
		String saveUUID = null;
		if(type == DesignImageType.DESIGN){
			// URL encoding turns characters such as "/" and ":" into percent escapes, so the whole
			// URL forms a single file name.
			saveUUID = "D_" + URLEncoder.encode(url, "UTF-8");
		}else{
			saveUUID = "Dt_" + URLEncoder.encode(url, "UTF-8");
		}
		
		//一時フォルダが無ければ作成する
		File tmpDir = new File(context.getCacheDir() + "/tmp/");
		if(!tmpDir.exists()){
			// mkdir creates only the last level, which is enough because the cache directory
			// itself already exists.
			tmpDir.mkdir();
		}
		File outputFile = new File(tmpDir, saveUUID);
		OutputStream output = new FileOutputStream(outputFile);
		output.write(data);
		output.close();
		return true;
	}
	
	/**
	 * Bitmapをキャッシュフォルダに PNGとして保存する。
	 * @param context
	 * @param url
	 * @param bmp
	 * @return
	 * @throws IOException
	 */
	public static boolean cacheFile(Context context, String url, Bitmap bmp, DesignImageType type)
			throws IOException {

		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		bmp.compress(CompressFormat.PNG, 100, bos);

		byte[] data = bos.toByteArray();
		String saveUUID = null;
		if(type == DesignImageType.DESIGN){
			saveUUID = "D_" + URLEncoder.encode(url, "UTF-8");
		}else{
			saveUUID = "Dt_" + URLEncoder.encode(url, "UTF-8");
		}
		// Writes straight into the cache directory, replacing the file that getCacheFile finds for
		// the same url and type.
		File outputFile = new File(context.getCacheDir() + "/", saveUUID);
		OutputStream output = new FileOutputStream(outputFile);
		output.write(data);
		output.close();
		return true;
	}

	/**
	 * キャッシュファイルを取得する。なければnullを返す
	 * @param context
	 * @param url
	 * @param type
	 * @return
	 */
	public static String getCacheFile(Context context, String url, DesignImageType type){
		// Returns the path only when the file exists and is non-empty; a zero-length file counts
		// as missing and returns null.
		StringBuffer filePath = new StringBuffer();
		try {
			String saveUUID = null;
			if(type == DesignImageType.DESIGN){
				saveUUID = "D_" + URLEncoder.encode(url, "UTF-8");
			}else{
				saveUUID = "Dt_" + URLEncoder.encode(url, "UTF-8");
			}
			filePath.append(context.getCacheDir());
			filePath.append("/");
			filePath.append(saveUUID);

			File targetFile = new File(filePath.toString());
			if (targetFile.exists()) {
				if(targetFile.length() > 0){
				}else{
					return null;
				}
			}else{
				return null;
			}
		} catch (UnsupportedEncodingException exception) {
			Log.e(context.getClass().getSimpleName(), exception.getMessage());
		}
		return filePath.toString();
	}

	/**
	 * 背景画像の揮発性を利用して画面占有率を少なくする
	 * 戻り値としては画面占有面積が小さくなったbmpが返ってくる
	 * @param c
	 * @param bmp 軽くするBitmap
	 * @return 重さを軽くしたbmp
	 */
	private static Bitmap weightSaving(Context c, Bitmap bmp) {
		// Scales the bitmap down only when it is larger than the display in both dimensions, after
		// turning the display dimensions to match the bitmap's orientation.
		Bitmap ret = bmp;
		int bmpWidth = bmp.getWidth();
		int bmpHeight = bmp.getHeight();

		WindowManager wm = (WindowManager) c.getSystemService(Context.WINDOW_SERVICE);
		Display disp = wm.getDefaultDisplay();
		int dispWidth;
		int dispHeight;

		// 画像が横/縦向きなのに、ディスプレイが縦/横向きな場合はdispHeight/dispWidthを入れ替えしておく
		if ((bmpWidth > bmpHeight && disp.getWidth() > disp.getHeight()) ||
			(bmpHeight > bmpWidth && disp.getHeight() > disp.getWidth())) {
			dispWidth = disp.getWidth();
			dispHeight = disp.getHeight();
		} else {
			dispWidth = disp.getHeight();
			dispHeight = disp.getWidth();
		}

		double scaleWidth = (double) dispWidth / (double) bmpWidth;
		double scaleHeight = (double) dispHeight / (double) bmpHeight;

		// Continuing the example, scaleWidth is 0.72 and scaleHeight 0.64, both below 1.0, so the
		// bitmap is scaled.
		if (scaleWidth >= 1.0 || scaleHeight >= 1.0) {
			//どちらかが1.0以上の場合はリサイズしなくてもいいはずなのでそのまま返す
			ret = bmp;
		} else {
			// The larger factor is used, so one side matches the display exactly and the other
			// still covers it: 0.72 gives 720x1440. The casts truncate any fraction.
			if (scaleWidth >= scaleHeight) {
				//widhtの方が大きい時（＝Widthの方はもっとリサイズしてもいい余裕がある）
				//widthにディスプレイの縦（or横)サイズに合わせてリサイズ。

				double reBmpWidth = (double) bmpWidth * scaleWidth;
				double reBmpHeight = (double) bmpHeight * scaleWidth;
				ret = Bitmap.createScaledBitmap(bmp, (int) reBmpWidth, (int) reBmpHeight, true);
			} else if(scaleHeight > scaleWidth){
				double reBmpWidth = (double) bmpWidth * scaleHeight;
				double reBmpHeight = (double) bmpHeight * scaleHeight;
				ret = Bitmap.createScaledBitmap(bmp, (int) reBmpWidth, (int) reBmpHeight, true);
			}
		}
		return ret;
	}

}
