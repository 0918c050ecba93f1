/*
 * Shows up to four media thumbnails of a tweet in four frames arranged as two slots of two frames
 * each. setBean clears the frames, puts a progress bar in one frame per media URL and starts a
 * ThumbnailLoader. The loader downloads or reads cached images on a background thread, then fills
 * the same frames with a bitmap, GIF or retry placeholder. allocate, release and clear keep
 * mFrames in step with the visible frames, and dispatchSlot recomputes which frames, separators
 * and slots are shown after each change.
 */
package jp.ne.calmebex.twipple;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.ne.calmebex.twipple.TweetBean.Media;
import jp.ne.calmebex.twipple.setting.SettingReader;
import jp.ne.calmebex.twipple.timeline.TimelineUtil;
import jp.ne.calmebex.twipple.timeline.multireply.TimelineActivityBase;
import jp.ne.calmebex.twipple.util.LinkMaker;

public class MultiImageView extends FrameLayout {
	/**スロット管理用 */
	public Map<Object, Integer> mFrames = new HashMap<Object, Integer>();
	public static class OutOfSlotException extends Exception {
	}
	
	private Context context;
	/**
	 * Read in dispatchSlot: when false and only one frame is used, an empty second frame is still
	 * shown.
	 */
	private boolean isHeight;
	
	public static class ThumbnailData {
		public Bitmap bmp;
		public byte[] gifdata;
		public Media media;
		public long tweetId;
	}

	/**
	 * Filled by setBean and run once per bean; results are only applied if the layout's tag still
	 * holds this bean's id.
	 */
	public class ThumbnailLoader extends AsyncTask<String, Integer, List<ThumbnailData>> {
		private static final int MAX_LOAD_THUMBNAIL_COUNT = 4;
		private Context mContext;
		private TweetBean mBean;
		private MultiImageView mLayout;
		private DisplayMetrics metrics = new DisplayMetrics();
		private boolean isRT;

		public ThumbnailLoader(Context context, TweetBean bean, MultiImageView layout, boolean isRT) {
			mContext = context;
			mBean = bean;
			mLayout = layout;
			this.isRT = isRT;
			
			// The tag records which tweet the layout currently shows; a later loader for another
			// tweet overwrites it, and onPostExecute compares against it to drop stale results.
			mLayout.setTag(bean.getId());
			
			WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            display.getMetrics(metrics);
		}
		
		@Override
		protected List<ThumbnailData> doInBackground(String... params) {
			// One entry per loaded media item, in media order, so onPostExecute allocates frames
			// in the same order setBean did.
			List<ThumbnailData> datalist = new ArrayList<ThumbnailData>(mBean.getMedia().size());
			for (int i=0; i < mBean.getMedia().size() && MAX_LOAD_THUMBNAIL_COUNT > i; i++) {
				//キャッシュに画像が存在しなければ、ネットから取得する
				if (!ImageUtil.isExistCacheTweetImageFile(mContext, mBean.getMedia().get(i).mediaUrl)) {
				    // If this download leaves no cache file, the entry below gets neither bitmap
				    // nor GIF data and is shown as a retry placeholder.
				    ImageUtil.makeTweetImageFromNet(mContext, mBean.getMedia().get(i).mediaUrl, true);
				}
				
				ThumbnailData data = new ThumbnailData();
				data.tweetId = mBean.getId();
				data.media = mBean.getMedia().get(i);
				
				if (ImageUtil.isExistCacheTweetImageFile(mContext, mBean.getMedia().get(i).mediaUrl)) {
					// キャッシュに画像が存在するなら、GIFデータまたはBitmapとして読み込む
					if (TimelineUtil.twippleDecoPattern.matcher(mBean.getMedia().get(i).mediaUrl).matches()) {
						Log.d("ThumbnailLoader", "gif data");
						try {	
            				byte[] imgdata = ImageUtil.getTweetImageData(mContext, mBean.getMedia().get(i).mediaUrl);
            				data.gifdata = imgdata;
            			} catch (Exception e) {
            				e.printStackTrace();
            			}	
					} else {
						Log.d("ThumbnailLoader", "bmp data");
		                String dirpath = SettingReader.getInstance(mContext.getApplicationContext())
		                        .getFileDepository(mContext.getApplicationContext()).getAbsolutePath();
		                String filename = ImageUtil.convertTweetImageFilename(mBean.getMedia().get(i).mediaUrl);
		                // The cached file path is rebuilt from the file depository and the
		                // converted file name; a missing file also leaves data.bmp null.
		                File imageFile = new File(dirpath + "/" + filename);
		                if (imageFile.exists()) {
		                    try {
		                        BitmapFactory.Options options = new BitmapFactory.Options();
		                        options.inJustDecodeBounds = true;
		                        // With inJustDecodeBounds set, this pass only fills options with
		                        // the image size and returns no bitmap.
		                        BitmapFactory.decodeFile(imageFile.getPath(), options);
		
		                        int reqWidth = metrics.widthPixels;
		                        int reqHeight = mContext.getResources()
		                                .getDimensionPixelSize(R.dimen.thumbnail_height);
		                        int remapSize = mContext.getResources()
		                                .getDimensionPixelSize(R.dimen.timeline_medium_retweet_icon_size);
		                        // Target width is the screen width minus the retweet icon size,
		                        // halved when there are two or more images; e.g. 1080 - 96 = 984,
		                        // then 492 for two images.
		                        reqWidth -= remapSize;
		                        if (mBean.getMedia().size() > 1) {
		                            reqWidth /= 2;
		                        }
		                        options.inSampleSize = ImageUtil.calculateInSampleSize(options, reqWidth, reqHeight);
		
		                        options.inJustDecodeBounds = false;
		                        // まずはデコード
		                        Bitmap bmp = BitmapFactory.decodeFile(imageFile.getPath(), options);
		                        // A failed decode deletes the cached file and leaves data.bmp
		                        // null, so this item shows the retry placeholder.
		                        if (bmp == null) {
		                            // デコードに失敗
		                            imageFile.delete();
		                        }
		                        data.bmp = bmp;
		                    } catch(Exception e) {
		                        e.printStackTrace();
		                    } catch (OutOfMemoryError e) {
		                        e.printStackTrace();
		                    }
		                }
					}
                }
				datalist.add(data);
			}
			return datalist;
		}
		
		/**
	     * バージョンに合わせてThreadPoolExecutorで非同期処理を実行する
	     */
	    public void execute() {
	        // From Honeycomb on, the thread-pool executor lets loaders for several rows run in
	        // parallel. The else branch calls AsyncTask's own execute(Params...), not this method
	        // again, because the argument type differs.
	        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
	            executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]); 
	        } else {
	            execute(new String[0]); 
	        }
        }
		
		@Override
		protected void onPostExecute(final List<ThumbnailData> result) {
			// レイアウトが別のツイートに再利用されている場合は何もしない
			if (!((Long)mLayout.getTag()).equals(mBean.getId())) {
				return;
			}
			// Removes the progress bars and frees all frames before results are placed again in
			// media order.
			mLayout.clear();

			for (final ThumbnailData data : result) {
				try {
					// Using the media URL as the tag makes two items with the same URL share one
					// frame.
					ViewGroup vg = (ViewGroup)mLayout.allocate(data.media.mediaUrl);
					ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
					
					if (data.bmp != null) {
						// BMPデータがある場合はImageを生成
						final ThumbnailView tv = new ThumbnailView(mContext);
						tv.setLayoutParams(params);
	                    tv.setBitmap(data.bmp);
						vg.addView(tv);
						setOnClickToThumbnailView(tv, data.tweetId, data.media);
					} else {
						if (data.gifdata != null) {
							final GIFView gv = new GIFView(mContext, GIFView.ViewType.TIMELINE);
							gv.setResource(data.gifdata);
							gv.setLayoutParams(params);
							vg.addView(gv);
						} else {
						    // データがない場合はローディング中としてVIEWを配置しておく
							View v = new View(mContext);
							v.setLayoutParams(params);
							// Tapping the placeholder starts a new loader for the same bean and
							// layout, which resets the tag and reloads every item.
							v.setOnClickListener(new OnClickListener() {
								@Override
								public void onClick(View v) {
									// 最初から読み込みをやりなおす
									TweetBean bean = new TweetBean();
									bean.setId(data.tweetId);
									for (ThumbnailData data : result) {
										Media media = new Media(data.media.displayUrl, data.media.mediaUrl);
										bean.getMedia().add(media);
									}
									Bundle bundle = new Bundle();
									bundle.putSerializable("tweet_bean_key", bean);
									
									ThumbnailLoader loader = new ThumbnailLoader(mContext, mBean, mLayout, isRT);
						            loader.execute();
								}
							});
							vg.addView(v);
						}
					}
				} catch (OutOfSlotException e) {
					e.printStackTrace();
				}
			}
		}
		
		/**
		 * Sets the tap action and vertical padding for one bitmap thumbnail.
		 */
		private void setOnClickToThumbnailView(final ThumbnailView iv, final long tweetId, final Media media) {
            iv.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // タイムライン上では無効
                    if (mContext instanceof TimelineActivityBase) {}
                    else {
                        // トレンドURLのリンクならば別処理
                        if (media.displayUrl.contains(mContext.getString(R.string.trend_url))) {
                            // Casting the context to Activity requires that this view lives in an
                            // Activity.
                            LinkMaker.setActionViewForAu((Activity) mContext, media.displayUrl);
                        }
                        else {
                            Intent intent = new Intent(mContext.getApplicationContext(),
                                    ImageActivity.class);

                            intent.putExtra("original_url", media.displayUrl);
                            intent.putExtra("image_url", media.mediaUrl);
                            // For a retweet, the activity receives tweet id -1 together with the
                            // whole serialized bean; otherwise only the bean id is passed.
                            if (isRT) {
                                intent.putExtra("tweet_id", -1L);
                                Bundle bundle = new Bundle();
                                bundle.putSerializable("bean", mBean);
                                intent.putExtras(bundle);
                            }
                            else {
                                intent.putExtra("tweet_id", mBean.getId());
                            }
                            mContext.startActivity(intent);
                        }
                    }
                }
            });
            
            iv.setPadding(0, 5, 0, 5);
		}
	}
	
	
	public MultiImageView(Context context) {
        super(context);
        init(context, null, 0, 0);
    }

    public MultiImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0, 0);
    }

    public MultiImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs, defStyle, 0);
    }

    /**
     * defStyle and defStyleRes are accepted but only the context is used.
     */
    private void init(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        this.context = context;
        // Starts from the high-quality thumbnail setting; setNoDummyThumbMode can override it
        // afterwards.
        isHeight = SettingReader.getInstance(context).thumbnailQualityIsHigh();
        // Inflates the frames, separators and slots that every findViewById below expects to find.
        View.inflate(context, R.layout.view_multiimage, this);
    }
    
    public void setNoDummyThumbMode(boolean isNoDummy) {
        isHeight = isNoDummy;
    }
	
	/**フレームをアロケートするメソッド */
	public View allocate(Object tag) throws OutOfSlotException {
		View v = null;
		// An already allocated tag gets its existing frame back without using a new one.
		if (mFrames.containsKey(tag)) {
			// 既にtagに対してスロットをアサインしているのでそのviewを返す
			v = findViewById(mFrames.get(tag));
		} else {
			// 未アサインなので空きフレームを割り当てる（空きがなければ例外）
			if(mFrames.size() >= 4) {
				throw new OutOfSlotException();
			}
			// The next frame is picked by the current number of entries: the first tag gets
			// frame0, the second frame1, and so on.
			int id = getFrameIdAt(mFrames.size());
			v = findViewById(id);
			mFrames.put(tag, id);
			dispatchSlot(); 
		}
		return v;
	}

	/**tagに対応するフレームをリリースするメソッド */
	public void release(Object tag) {
		// Removing a tag that was never allocated changes nothing except re-running dispatchSlot.
		mFrames.remove(tag);
		dispatchSlot();
	}

	/**アサインをクリアするメソッド */
	public void clear() {
		// Removes every child from all four frames as well as the assignments, then hides them
		// through dispatchSlot.
		if(mFrames != null) {
		    mFrames.clear();
		}
        ((FrameLayout)findViewById(R.id.frame0)).removeAllViews();
        ((FrameLayout)findViewById(R.id.frame1)).removeAllViews();
		((FrameLayout)findViewById(R.id.frame2)).removeAllViews();
		((FrameLayout)findViewById(R.id.frame3)).removeAllViews();
		dispatchSlot();
	}
	
	/**
	 * アサインによって隠したり表示したりするメソッド
	 * 
	 * どこのスロットにも誰もアサインしていないセルは隠す
	 * 
	 * 0+2がスロット0
	 * 1+3がスロット1
	 * 
	 */
	private void dispatchSlot() {
		// Bit 0x01 to 0x08 stand for frame0 to frame3; e.g. frames 0 and 1 in use give 0x03, so
		// slot0 (mask 0x05) and slot1 (mask 0x0a) are both shown.
		int framestate = 0;
		
		// for all assigned map
		for (Map.Entry<Object, Integer> entry : mFrames.entrySet()) {
			int frameId = (int)entry.getValue();
			
			if (frameId == R.id.frame0) {
				framestate |= 0x01;
			} else if (frameId == R.id.frame1) {
				framestate |= 0x02;
			} else if (frameId == R.id.frame2) {
				framestate |= 0x04;
			} else if (frameId == R.id.frame3) {
				framestate |= 0x08;
			}
		}
		
		//0を描画しなくてはいけない場合は0を表示
		findViewById(R.id.frame0).setVisibility((framestate&0x01) != 0 ? View.VISIBLE : View.GONE);
		// 1を描画しているときは1の前のセパレータを表示
		findViewById(R.id.separate_1_2).setVisibility((framestate&0x02) != 0 ? View.VISIBLE : View.GONE);
		//1を描画しなくてはいけない場合は1を表示
		findViewById(R.id.frame1).setVisibility((framestate&0x02) != 0 ? View.VISIBLE : View.GONE);
        // 2を描画しているときは2の前のセパレータを表示
        findViewById(R.id.separate_2_3).setVisibility((framestate&0x04) != 0 ? View.VISIBLE : View.GONE);
		// 2を描画しなくてはいけない場合は2を表示
		findViewById(R.id.frame2).setVisibility((framestate&0x04) != 0 ? View.VISIBLE : View.GONE);
        // 3を描画しているときは3の前のセパレータを表示
        findViewById(R.id.separate_1_4).setVisibility((framestate&0x08) != 0 ? View.VISIBLE : View.GONE);
		// 3を描画しなくてはいけない場合は3を表示
		findViewById(R.id.frame3).setVisibility((framestate&0x08) != 0 ? View.VISIBLE : View.GONE);
		
        // 0か2を描画しているときはスロット0を表示
		findViewById(R.id.slot0).setVisibility((framestate&0x05) != 0 ? View.VISIBLE : View.GONE);
        // 1か3を描画しているときはスロット1を表示
        findViewById(R.id.slot1).setVisibility((framestate&0x0a) != 0 ? View.VISIBLE : View.GONE);
		
		// thumbnails are exist. 
		findViewById(R.id.content).setVisibility(framestate != 0 ? View.VISIBLE : View.GONE);
		
		// 画像が一枚の時のサイズ調整を行う
		if (mFrames.size() == 1) {
			// With a single thumbnail and isHeight false, the empty frame1, its separator and
			// slot1 stay visible next to it.
			boolean dummy = !isHeight;
			if (dummy && (framestate & 0x02) == 0) {
				findViewById(R.id.frame1).setVisibility(View.VISIBLE);
				findViewById(R.id.separate_1_2).setVisibility(View.VISIBLE);
				findViewById(R.id.slot1).setVisibility(View.VISIBLE);
			}
		}
	}
	
	/**tagに対応するフレームを返すメソッド */
	public View findFrameByTag(Object tag) {
		// The tag must be allocated; for an unknown tag the null lookup is unboxed to int and
		// throws NullPointerException.
		return findViewById(mFrames.get(tag));
	}
	
	public View getFrameAt(int index) {
		return findViewById(getFrameIdAt(index));
	}
	
	private int getFrameIdAt(int index) {
	    int frameId;
        // Only indexes 0 to 3 are valid; any other index throws RuntimeException.
        switch(index) {
        case 0: frameId = R.id.frame0; break;
        case 1: frameId = R.id.frame1; break;
        case 2: frameId = R.id.frame2; break;
        case 3: frameId = R.id.frame3; break;
        default:
            throw new RuntimeException(String.format("unknown index: %d", index));
        }
        return frameId;
	}
	
	/** thumbnail viewを設定する */
	public void setBean(TweetBean bean, int folderHeight, boolean isRT) {
	    if (isRT) {
	        // For retweets the content area gets the height passed in by the caller before
	        // thumbnails are placed.
	        findViewById(R.id.content).getLayoutParams().height = folderHeight;
	    }
	    
        // メディアごとにフレームを確保してプログレスバーを表示する
        try {
            // Null or empty media hides the whole view and starts no loader.
            if (bean.getMedia() == null || bean.getMedia().size() == 0) {
                setVisibility(View.GONE);
            } else {
    		    setVisibility(View.VISIBLE);
                clear();
                // At most MAX_LOAD_THUMBNAIL_COUNT items are shown, the same limit doInBackground
                // uses.
                for (Media media : bean.getMedia().subList(0, Math.min(ThumbnailLoader.MAX_LOAD_THUMBNAIL_COUNT, bean.getMedia().size()))) {
                    ViewGroup v = (ViewGroup)allocate(media.mediaUrl);
                    ProgressBar bar = new ProgressBar(getContext());
                    LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                    params.gravity = Gravity.CENTER;
                    bar.setLayoutParams(params);
                    v.addView(bar);
                }
                // Starting the loader sets the layout tag to this bean's id, making any earlier
                // loader's results stale.
                ThumbnailLoader loader = new ThumbnailLoader(getContext(), bean, this, isRT);
                loader.execute();
            }
        } catch (OutOfSlotException e) {
            e.printStackTrace();
        }
	}
}
