/*
 * Downloads images for the rows of a list fragment in background tasks, limits how many run at
 * once, and puts each result into the matching ImageView. addImageUrl skips URLs that are already
 * running or waiting, then either starts a GetImageTask or parks it in the wait queue. Each task,
 * when it finishes, removes itself from the running list and starts the oldest waiting task. A row
 * gets the bitmap only while its ImageView's tag equals the URL, and that tag is cleared once the
 * image is set. Each fetched bitmap is also saved as a PNG in the app cache directory under a name
 * from makeFilePath.
 */
package jp.ne.calmebex.twipple;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v4.app.ListFragment;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import jp.ne.calmebex.twipple.common.MyLog;

public class GetImageForListView {

    /** 画像読み込み（実行中） */
    private List<GetImageTask> getImageTaskExecQ = Collections.synchronizedList(new ArrayList<GetImageTask>());
    /** 画像読み込み（待ち） */
    private List<GetImageTask> getImageTaskWaitQ = Collections.synchronizedList(new ArrayList<GetImageTask>());
    /**
     * The two synchronized queues above are shared between callers of addImageUrl and the
     * UI-thread onPostExecute of finishing tasks.
     */
    private ListFragment listFragmet;
    /**
     * Id of the ImageView looked up inside each visible row.
     */
    private int resourceId;
    /**
     * Placed in front of the encoded URL in each cache file name.
     */
    private String cacheFilePrefix;

    public GetImageForListView(ListFragment listFragmet, int resourceId, String cacheFilePrefix) {
        this.listFragmet = listFragmet;
        this.resourceId = resourceId;
        this.cacheFilePrefix = cacheFilePrefix;
    }

    public void addImageUrl(String imageUrl) {
        // A URL that is already running or waiting is ignored, so each URL has at most one task in
        // flight.
        for (GetImageTask getImage : getImageTaskExecQ) {
            if (imageUrl.equals(getImage.getImageUrl())) {
                // 既に実行中のURL
                return;
            }
        }
        for (GetImageTask getImage : getImageTaskWaitQ) {
            if (imageUrl.equals(getImage.getImageUrl())) {
                // 既に待ち状態のURL
                return;
            }
        }

        GetImageTask image = new GetImageTask(imageUrl);
        // The test is "<= 3", so up to four tasks run at once. For example, with three running the
        // size is 3, so the new task starts and the size becomes 4; the next URL then goes to the
        // wait queue.
        if (getImageTaskExecQ.size() <= 3) {
            getImageTaskExecQ.add(image);
            Log.d("GetImageForListView", "GetImageTask execute");
            // From Honeycomb on, plain execute() runs AsyncTasks one after another, so the thread
            // pool executor is named to let downloads overlap.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                image.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
            } else {
                image.execute(new Void[0]);
            }
        } else {
            getImageTaskWaitQ.add(image);
        }
    }

    public void stop() {
    }

    class GetImageTask extends AsyncTask<Void, Void, Bitmap> {
        private String imageUrl;

        public GetImageTask(String imageUrl) {
            this.imageUrl = imageUrl;
        }

        @Override
        protected Bitmap doInBackground(Void... params) {
            // Runs off the UI thread; if getActivity() returns null the image is still fetched but
            // not cached.
            Bitmap bmp = getBitmapImage(listFragmet.getActivity(), imageUrl);
            return bmp;
        }

        @Override
        protected void onPostExecute(Bitmap result) {

            if (result != null) {
                // onPostExecute runs on the UI thread; rows are updated only while the fragment
                // has a view.
                if (listFragmet.getView() != null) {
                    ListView listView = listFragmet.getListView();
                    // Only the children currently attached to the ListView are scanned. A row
                    // whose tag is null or names another URL keeps its image, so the tag records
                    // which URL the row still wants.
                    for (int i = 0; i < listView.getChildCount(); i++) {
                        View v = listView.getChildAt(i);
                        ImageView imageView = (ImageView) v.findViewById(resourceId);
                        if (imageView != null) {
                            String url = (String) imageView.getTag();
                            if (url != null) {
                                if (url.equals(imageUrl)) {
                                    imageView.setImageBitmap(result);
                                    imageView.setTag(null);
                                }
                            }
                        }
                    }
                }
            }
            // Frees this slot and starts the oldest waiting task, whether or not the download worked.
            getImageTaskExecQ.remove(this);
            // Taking index 0 starts waiting tasks in the order they were added.
            if (getImageTaskWaitQ.size() > 0) {
                GetImageTask image = getImageTaskWaitQ.remove(0);
                getImageTaskExecQ.add(image);
                Log.d("GetImageForListView", "GetImageTask execute");
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    image.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
                } else {
                    image.execute(new Void[0]);
                }
            }
        }

        private String getImageUrl() {
            return imageUrl;
        }

        /**
         * Returns null for a malformed URL, an I/O error, or data BitmapFactory cannot decode.
         * These errors are logged and not rethrown.
         */
        public Bitmap getBitmapImage(Activity activity, String urlString) {

            HttpURLConnection conn = null;
            InputStream is = null;
            Bitmap bitmapImg = null;
            try {
                URL url = new URL(urlString);
                conn = (HttpURLConnection) url.openConnection();
                conn.connect();
                is = conn.getInputStream();

                FlushedInputStream fis = new FlushedInputStream(is);
                bitmapImg = BitmapFactory.decodeStream(fis);
                if (activity != null) {
                    saveImage(activity.getApplicationContext(), bitmapImg, urlString);
                }

            } catch (MalformedURLException e) {
                MyLog.e("Twipple", e.getLocalizedMessage());
            } catch (IOException e) {
                MyLog.e("Twipple", e.getLocalizedMessage());
            } finally {
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException e) {
                        MyLog.e("Twipple", e.getLocalizedMessage());
                    }
                }
                if (conn != null) {
                    conn.disconnect();
                }
            }

            return bitmapImg;
        }

        private void saveImage(Context context, Bitmap bmp, String url) {

            final String filePath = makeFilePath(context, url);
            // A null path from an encoding failure, or a null bitmap from a failed decode, means
            // nothing is written.
            if (filePath == null || bmp == null) {
                return;
            }

            File file = new File(filePath);
            // An existing cache file is left as it is. Otherwise the bitmap is compressed to PNG
            // in memory and then written in a single call.
            if (!file.exists()) {
                // キャッシュディレクトリに画像を保存
                FileOutputStream fileOutput = null;
                ByteArrayOutputStream byteOutput = null;
                try {
                    fileOutput = new FileOutputStream(filePath);
                    byteOutput = new ByteArrayOutputStream();
                    bmp.compress(Bitmap.CompressFormat.PNG, 100, byteOutput);
                    fileOutput.write(byteOutput.toByteArray());
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    try {
                        if (fileOutput != null) {
                            fileOutput.close();
                        }
                        if (byteOutput != null) {
                            byteOutput.close();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    public String makeFilePath(Context context, String url) {
        String filePath = null;
        try {
            filePath = context.getCacheDir() + "/" + cacheFilePrefix + URLEncoder.encode(url, "UTF-8") + ".png";
        } catch (UnsupportedEncodingException e) {
            // エンコード失敗時は null を返す
        }
        return filePath;
    }

}
