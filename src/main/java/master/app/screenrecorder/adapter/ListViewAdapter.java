/*
 * Feeds a ListView with recorded screen videos held in three parallel lists of names, full paths
 * and times, and keeps an ad row at index 1 of all three. The constructor inserts the ad
 * placeholder, preloads an ad and registers the adapter as the list's scroll listener. getView
 * fills each video row from the memory cache and the file's metadata, while loadImages, driven by
 * onScroll and onScrollStateChanged, fills in missing thumbnails from disk or from a frame
 * extracted on a pool thread. Row buttons and the popup menu act on a position: play, share and
 * trim pass the path on, while rename and delete change files on disk and the lists, then call
 * notifyDataSetChanged. setmCallback must be called before the lists can become empty, because
 * getCount calls the callback then.
 */
package master.app.screenrecorder.adapter;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.support.v4.content.FileProvider;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quarelix.nativesdk.Campaign;
import com.makeramen.roundedimageview.RoundedImageView;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import master.app.screenrecorder.AppApplication;
import master.app.screenrecorder.R;
import master.app.screenrecorder.thread.ThreadPool;
import master.app.screenrecorder.ui.MainActivity;
import master.app.screenrecorder.ui.TrimActivity;
import master.app.screenrecorder.utils.ADUtils;
import master.app.screenrecorder.utils.BitmapUtils;
import master.app.screenrecorder.utils.Constants;
import master.app.screenrecorder.utils.FileUtils;
import master.app.screenrecorder.utils.ImageLruCache;
import master.app.screenrecorder.utils.StringUtils;
import master.app.screenrecorder.utils.UiUtils;

public class ListViewAdapter extends BaseAdapter implements AbsListView.OnScrollListener, MainActivity.PopupWindowCallback {
	private static final String TAG = ListViewAdapter.class.getSimpleName();
	/**
	 * View-type ids returned by getItemViewType; getViewTypeCount returns 2 to match, so the
	 * ListView hands a recycled ad row only to an ad position and a recycled video row only to a
	 * video position.
	 */
	private static final int AD_TYPE = 0;
	private static final int VIDEO_TYPE = 1;
	private Context mContext;
	/**
	 * Parallel lists indexed by row position: a name, its full path and its time share one index,
	 * and the constructor puts the "ad" placeholder at index 1 in each.
	 */
	private ArrayList<String> mRecorderNames;
	private ArrayList<String> mUrls;
	private FileUtils mFileUtils;
	private ArrayList<Long> mFileTimes;
	private ImageLruCache mImageLruCache;
	private MediaMetadataRetriever mMetadataRetriever;
	private ListView mListView;

	/**
	 * Scratch slot for the cached thumbnail of the row getView is filling; it is overwritten on
	 * every video row.
	 */
	private Bitmap mBitmap;
	private int mImageWidth;
	private int mImageHeight;

	/**
	 * True until onScroll first sees a visible row; that first load runs without waiting for an
	 * idle scroll state.
	 */
	private boolean mIsfirstIn;
	/**
	 * Visible range recorded by onScroll: mStart is the first visible position and mEnd is one
	 * past the last, so loadImages covers mStart up to but not including mEnd.
	 */
	private int mStart;
	private int mEnd;

	private Bitmap mVideoBitmap;

	private EmptyCallBack mCallback;

	public static final int MSG_LOADED = 0x62;

	/**
	 * Container inflated with the application context only to receive the constructor's ad
	 * preload; ad rows build their own containers in getView.
	 */
	private FrameLayout mAdContainer;

	/**
	 * Campaign stored by whichever preload finishes; once set, showAd renders it directly into new
	 * ad rows instead of preloading again.
	 */
	private Campaign mCampaign;

	private Handler mHandler;

	/**
	 * The most recently opened row menu, kept so dismissPopupWindow can close it from outside.
	 */
	private PopupWindow popupWindow;


	/**
	 * notifyUi is called from getCount whenever the adapter has no rows, which can happen on every
	 * layout pass while the list stays empty.
	 */
	public interface EmptyCallBack {
		void notifyUi();
	}

	public ListViewAdapter(Context context, ListView listView, ArrayList<String> recorderNames, ArrayList<String> urls, ArrayList<Long> times) {
		mContext = context;
		mListView = listView;
		mRecorderNames = recorderNames;
		mUrls = urls;
		mFileTimes = times;
		mFileUtils = new FileUtils();
		mImageLruCache = ImageLruCache.getsInstance();
		mMetadataRetriever = new MediaMetadataRetriever();
		mIsfirstIn = true;

		// The ad placeholder always sits at position 1
		if (mRecorderNames.size() > 1 && !mRecorderNames.get(1).equals("ad")) {
			mRecorderNames.add(1, "ad");
			mUrls.add(1, "ad");
			mFileTimes.add(1, 0l);
		} else if (mRecorderNames.size() == 1){
			mRecorderNames.add( "ad");
			mUrls.add( "ad");
			mFileTimes.add( 0l);
		}


		mAdContainer = (FrameLayout) LayoutInflater.from(AppApplication.getInstance()).inflate(R.layout.video_list_ad_layout, null, false).findViewById(R.id.video_list_ad_container);
		loadAd();


		// Thumbnail loading is driven by the scroll callbacks, so the adapter has to be the list's
		// scroll listener; a listener set on the list later would replace it.
		mListView.setOnScrollListener(this);
		initImageMetrics();


	}


	@Override
	public int getCount() {
		int count = 0;
		if (mRecorderNames != null && mRecorderNames.size() > 0) {
			count = mRecorderNames.size();
		}
		if (count == 0) {
			mCallback.notifyUi();
		}
		return count;
	}

	@Override
	public Object getItem(int i) {
		return mRecorderNames.get(i);
	}

	@Override
	public long getItemId(int i) {
		return i;
	}

	@Override
	public int getItemViewType(int position) {
		int type = VIDEO_TYPE;

		// Positions past the end of the names fall back to BaseAdapter's own answer; every other
		// position except 1 is a video row.
		if (mRecorderNames == null || position >= mRecorderNames.size()) {

			type = super.getItemViewType(position);
		} else if (position == 1) {
			type = AD_TYPE;
		}

		return type;
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View view = convertView;

		int type = getItemViewType(position);

		switch (type) {
			case VIDEO_TYPE:
				ItemViewHolder holder;
				// Inflating once and caching the child views in the tag lets a recycled row skip
				// the findViewById lookups.
				if (convertView == null) {
					view = LayoutInflater.from(mContext).inflate(R.layout.listview_item, parent, false);
					holder = new ItemViewHolder();
					holder.topDivider = view.findViewById(R.id.listview_item_top);
					holder.thumbnail = (RoundedImageView) view.findViewById(R.id.screen_recorder_fragment_listview_item_image);
					holder.timeText = (TextView) view.findViewById(R.id.screen_recorder_fragment_listview_item_time);
					holder.playButton = (ImageView) view.findViewById(R.id.screen_recorder_fragment_listview_item_play_button);
					holder.detailTimeText = (TextView) view.findViewById(R.id.screen_recorder_fragment_listview_item_detailtime);
					holder.deleteButton = (ImageView) view.findViewById(R.id.screen_recorder_fragment_listview_item_delete);
					holder.shareButton = (ImageView) view.findViewById(R.id.screen_recorder_fragment_listview_item_share);
					holder.durationText = (TextView) view.findViewById(R.id.screen_recorder_fragment_listview_item_duration);
					holder.infoText = (TextView) view.findViewById(R.id.screen_recorder_fragment_listview_item_infodescription);
					holder.editButton = (ImageView) view.findViewById(R.id.screen_recorder_fragment_listview_item_edit);
					holder.moreButton = (ImageView) view.findViewById(R.id.screen_recorder_fragment_listview_item_more);
					view.setTag(holder);
				} else {
					view = convertView;
					holder = (ItemViewHolder) view.getTag();
				}


				// The thumbnail key drops only the last extension: "clip.v2.mp4" becomes
				// "clip.v2", cached as "clip.v2.jpg".
				String filename = mRecorderNames.get(position);
				if (filename.contains(".")) {
					filename = filename.substring(0, filename.lastIndexOf("."));
				}
				mBitmap = mImageLruCache.getBitmapFromCache(filename + ".jpg");

				// The tag is the key loadImages looks up with findViewWithTag and the value a
				// background load checks before showing its result, so it must be set on every
				// bind, recycled rows included.
				holder.thumbnail.setTag(filename);
				if (mBitmap != null) {
					holder.thumbnail.setBackground(mContext.getResources().getDrawable(R.drawable.video_card_image_shape));
					holder.thumbnail.setImageBitmap(mBitmap);
				} else {
					// On a cache miss the loading background shows and the image is cleared, so a
					// recycled row does not keep the previous video's picture until loadImages
					// runs.
					holder.thumbnail.setBackground(mContext.getResources().getDrawable(R.drawable.video_card_image_loading_shape));
					holder.thumbnail.setImageBitmap(null);
				}

				// Listeners capture the position at bind time and are replaced on each bind, so
				// they act on whatever video the row currently shows.
				holder.playButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						playVIdeo(position);
					}
				});

				final ItemViewHolder fHolder = holder;

				holder.moreButton.setOnClickListener(new View.OnClickListener() {
					@TargetApi(Build.VERSION_CODES.LOLLIPOP)
					@Override
					public void onClick(View v) {
						// The menu is rebuilt on each tap and stored in the field; each item
						// performs its action and then closes it.
						View contentView = LayoutInflater.from(mContext).inflate( R.layout.screen_recorder_fragment_listview_item_more_pop_window_layout, null, false);
						 popupWindow = new PopupWindow(mContext);


						TextView mShareTextView = (TextView) contentView.findViewById(R.id.screen_recorder_listview_item_share);
						TextView mDeleteTextView = (TextView) contentView.findViewById(R.id.screen_recorder_listview_item_delete);
						TextView mRenameTextView = (TextView) contentView.findViewById(R.id.screen_recorder_listview_item_rename);
						TextView mTrimTextView = (TextView) contentView.findViewById(R.id.screen_recorder_listview_item_trim);

						mShareTextView.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								FileUtils.shareFile(mContext, mUrls.get(position), "video");
								popupWindow.dismiss();
							}
						});
						mDeleteTextView.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								showDeleteDialog(position);
								popupWindow.dismiss();
							}
						});
						mRenameTextView.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								showRenameDialog(position);
								popupWindow.dismiss();
							}
						});
						mTrimTextView.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								// Trim opens TrimActivity with the full path under the "video_url"
								// extra.
								Intent intent = new Intent(mContext, TrimActivity.class);
								intent.putExtra("video_url", mUrls.get(position));
								mContext.startActivity(intent);
								popupWindow.dismiss();
							}
						});

						popupWindow.setContentView(contentView);
						popupWindow.setWidth(UiUtils.dipToPx(120));
						popupWindow.setHeight(UiUtils.dipToPx(192));
						// Context.getDrawable and setElevation need API 21, which is why this
						// click handler carries the Lollipop target annotation.
						popupWindow.setBackgroundDrawable(mContext.getDrawable(R.drawable.pop_window_shape));
						popupWindow.setElevation(UiUtils.dipToPx(8));
						// Focusable plus outside-touchable lets a tap outside the menu or the back
						// key close it.
						popupWindow.setFocusable(true);
						popupWindow.setTouchable(true);
						popupWindow.setOutsideTouchable(true);


						// Anchored below the duration text, shifted 72dp left and 22dp down.
						popupWindow.showAsDropDown(fHolder.durationText, UiUtils.dipToPx(-72), UiUtils.dipToPx(22));
					}
				});

				holder.deleteButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						showDeleteDialog(position);
					}
				});
				holder.shareButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						FileUtils.shareFile(mContext, mUrls.get(position), "video");
					}
				});

				// Defaults shown when the path has no file: the screen size as resolution, "0B",
				// "00:00" and "on 1 Jan".
				String duration = "00:00";
				String resolutionWidth = "" + UiUtils.getScreenWidthPixels();
				String resolutionHeight = "" + UiUtils.getScreenHeightPixels();
				String size = "0B";
				String detailTime = "on 1 Jan";

				File file = new File(mUrls.get(position));
				if (file.exists()) {
					// A file that cannot be read (corrupt, or still being written) keeps the defaults.
					try {
						// The one shared retriever is reused for every row on the UI thread; each
						// setDataSource replaces the previous row's source.
						mMetadataRetriever.setDataSource(mContext, Uri.parse(mUrls.get(position)));
						duration = getDuration(mMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION), position);
						resolutionWidth = mMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
						resolutionHeight = mMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
					} catch (Exception e) {
						e.printStackTrace();
					}
					// Size and age are read outside the try, so they still appear when metadata
					// extraction fails; values read before a failure are kept.
					size = getVideoSize(position);
					detailTime = getTime(position);
				}
				String info = String.format(mContext.getResources().getString(R.string.video_metrics), resolutionWidth, resolutionHeight, size);
				holder.infoText.setText(info);
				holder.durationText.setText(duration);

				holder.detailTimeText.setText(detailTime);

				holder.timeText.setText(mRecorderNames.get(position));

				// Every video row is reset to 204dp first, because a recycled view may carry the
				// taller first-row or last-row height.
				AbsListView.LayoutParams layoutParams = (AbsListView.LayoutParams) view.getLayoutParams();
				layoutParams.height = UiUtils.dipToPx(204);
				view.setLayoutParams(layoutParams);

				if (position == 0) {

					// The first row is 8dp taller (212dp) and shows the top divider.
					layoutParams.height = UiUtils.dipToPx(212);
					view.setLayoutParams(layoutParams);
					holder.topDivider.setVisibility(View.VISIBLE);

				} else if (position == mRecorderNames.size() - 1) {

					// Always true here, since the height was just reset; the last row becomes 204
					// + 88 = 292dp, leaving space below the final card.
					if (layoutParams.height == UiUtils.dipToPx(204)) {
						layoutParams.height = layoutParams.height + UiUtils.dipToPx(88);
						holder.topDivider.setVisibility(View.GONE);
						view.setLayoutParams(layoutParams);
					}

				} else {
					layoutParams.height = UiUtils.dipToPx(204);
					view.setLayoutParams(layoutParams);
					holder.topDivider.setVisibility(View.GONE);
				}
				break;
			case AD_TYPE:
				// A recycled ad row is returned untouched and keeps the ad it already shows; only
				// a newly inflated row asks for one. The local container shadows the field of the
				// same name.
				if (convertView == null) {
					view = LayoutInflater.from(mContext).inflate(R.layout.video_list_ad_layout, parent, false);
					FrameLayout mAdContainer = (FrameLayout) view.findViewById(R.id.video_list_ad_container);
					showAd(mAdContainer);
				}
				break;
		}
		return view;
	}

	/*
		加载广告
	 */
	private void loadAd() {
		// This listener only records the campaign; a failed load leaves it null, so showAd
		// preloads again for the first ad row.
		ADUtils.getsInstance(AppApplication.getInstance()).preLoadAD(AppApplication.getInstance(), mAdContainer, new ADUtils.ADListener() {
			@Override
			public void onAdLoadFailed(String error) {

			}

			@Override
			public void onAdLoaded(RelativeLayout adBodyLayout, Campaign campaign) {
				mCampaign = campaign;
			}
		});
	}

	/*
		展示广告
	 */
	private void showAd(final ViewGroup adContainer) {
		// With a campaign from an earlier load the ad is built into the container at once;
		// otherwise a fresh preload fills this container when it arrives and stores its campaign
		// for later rows, and a failure leaves the container as inflated.
		if (mCampaign != null) {
			RelativeLayout layout = ADUtils.getsInstance(AppApplication.getInstance()).loadedCampaign(mCampaign, adContainer, AppApplication.getInstance());
			adContainer.setVisibility(View.VISIBLE);
			adContainer.removeAllViews();
			adContainer.addView(layout);
		} else {
			ADUtils.getsInstance(AppApplication.getInstance()).preLoadAD(AppApplication.getInstance(), adContainer, new ADUtils.ADListener() {
				@Override
				public void onAdLoadFailed(String error) {

				}

				@Override
				public void onAdLoaded(RelativeLayout adBodyLayout, Campaign campaign) {
					adContainer.setVisibility(View.VISIBLE);
					adContainer.removeAllViews();
					adContainer.addView(adBodyLayout);
					mCampaign = campaign;
				}
			});
		}
	}

	@Override
	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
	}

	public Bitmap getVideoThumbnail(String videoPath, int width, int height, int kind) {

		// videoPath is a file name relative to the recordings folder, not the full path kept in
		// mUrls.
		File file = new File(Constants.RECORD_SCREEN_VIDEO_PATH + videoPath);
		// This runs on pool threads, so it has its own retriever rather than the one getView uses.
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(Constants.RECORD_SCREEN_VIDEO_PATH + videoPath);
		} catch (Exception e) {
		}

		// The first sync frame at or after time 0 is taken, then scaled to width by height with
		// the unscaled frame recycled.
		Bitmap videoThumbnail = retriever.getFrameAtTime(0,
				MediaMetadataRetriever.OPTION_NEXT_SYNC);
		try { retriever.release(); } catch (IOException e) { e.printStackTrace(); }

		videoThumbnail = ThumbnailUtils.extractThumbnail(videoThumbnail, width, height, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);

		// The JPEG (quality 100) is written and cached only while external storage is mounted;
		// otherwise the scaled bitmap is returned but kept nowhere. Its name is the video name
		// minus the last extension, matching the key getView and loadImages use.
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			try {
				String filename = videoPath.substring(0, videoPath.lastIndexOf("."));
				file = new File(Constants.RECORD_SCREEN_THUMB_PATH + filename + ".jpg");
				if (!file.exists()) {
					file.createNewFile();
				}
				try (OutputStream os = new BufferedOutputStream(new FileOutputStream(file))) {
					videoThumbnail.compress(Bitmap.CompressFormat.JPEG, 100, os);
					mImageLruCache.addBitmapToCache(filename + ".jpg", videoThumbnail);
					os.flush();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
		return videoThumbnail;
	}

	@Override
	public void onScrollStateChanged(AbsListView absListView, int scrollState) {
		// Images load only once scrolling stops, for the range the last onScroll reported, so rows
		// that merely fly past start no work.
		if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
			loadImages(mStart, mEnd);
		}

	}

	@Override
	public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		mStart = firstVisibleItem;
		mEnd = firstVisibleItem + visibleItemCount;
		// Example: first visible 0 with 5 rows visible sets the range 0 to 5 and loads it at once,
		// since no idle state arrives until the user scrolls.
		if (mIsfirstIn && visibleItemCount >= 1) {
			loadImages(mStart, mEnd);
			mIsfirstIn = false;
		}

	}

	/**
	 * Child views of one video row, cached in the row's tag by getView.
	 */
	static class ItemViewHolder {
		View topDivider;
		RoundedImageView thumbnail;
		TextView timeText;
		ImageView playButton;
		TextView detailTimeText;
		ImageView deleteButton;
		ImageView shareButton;
		TextView durationText;
		TextView infoText;
		ImageView editButton;
		ImageView moreButton;
	}


	/**
	 * The parameters shadow the fields of the same name; both callers pass those fields.
	 */
	private void loadImages(int mStart, int mEnd) {
		for (int i = mStart; i < mEnd; i++) {
			// Index 1 is the ad row and has no thumbnail.
			if (i == 1) {
				continue;
			}
			String filename = mRecorderNames.get(i);
			// Strip the file extension
			if (filename.contains(".")) {
				filename = filename.substring(0, filename.lastIndexOf("."));
			}

			mVideoBitmap = null;


			mVideoBitmap = mImageLruCache.getBitmapFromCache(filename + ".jpg");

			// Rows not currently attached have no view with this tag and are skipped; getView
			// shows their cached image once they bind.
			final ImageView thumb = (ImageView) mListView.findViewWithTag(filename);

			if (thumb == null) {
				continue;
			}
			if (mVideoBitmap != null) {
				thumb.setBackground(mContext.getResources().getDrawable(R.drawable.video_card_image_shape));
				thumb.setImageBitmap(mVideoBitmap);
			} else if (mVideoBitmap == null) {

				// Second tier: a JPEG saved by an earlier extraction is decoded at the row size
				// and put in the memory cache.
				File file = new File(Constants.RECORD_SCREEN_THUMB_PATH + filename + ".jpg");
				if (file.exists()) {
					mVideoBitmap = BitmapUtils.loadBitmap(Constants.RECORD_SCREEN_THUMB_PATH + filename + ".jpg", mImageWidth, mImageHeight);

				}
				if (mVideoBitmap != null) {
					thumb.setBackground(mContext.getResources().getDrawable(R.drawable.video_card_image_shape));
					thumb.setImageBitmap(mVideoBitmap);
					mImageLruCache.addBitmapToCache(filename + ".jpg", mVideoBitmap);

				} else if (mVideoBitmap == null) {
					// Last tier: a frame is extracted on a pool thread, which also writes the JPEG
					// and the cache entry, and the result is posted back so views are touched only
					// on the UI thread.
					final int position = i;
					final String tag = filename;

					ThreadPool.runOnPool(new Runnable() {
						@Override
						public void run() {
							// The name, not the path, is passed, since getVideoThumbnail adds the
							// recordings folder itself; the name is read from the list when the
							// task runs.
							final Bitmap videoBitmap = getVideoThumbnail(mRecorderNames.get(position), mImageWidth, mImageHeight, 2);

							ThreadPool.runOnUi(new Runnable() {
								@Override
								public void run() {
									// The row may have been reused for another video in the meantime.
									if (videoBitmap != null && tag.equals(thumb.getTag())) {
										thumb.setBackground(mContext.getResources().getDrawable(R.drawable.video_card_image_shape));
										thumb.setImageBitmap(videoBitmap);
									}
								}
							});
						}
					});

				}
			}
		}


	}

	private void initImageMetrics() {
		// Thumbnails are sized to the full screen width by 196dp, both for disk decodes and for
		// new extractions.
		mImageWidth = UiUtils.getScreenWidthPixels();
		mImageHeight = UiUtils.dipToPx(196);
	}

	public void setmCallback(EmptyCallBack callback) {
		this.mCallback = callback;
	}

	/**
	 * Example: a file last modified 90,000 ms ago is past 60,000 and within 3,600,000, so it reads
	 * "1 minutes ago"; exactly 60,000 still reads "60 seconds ago". Beyond five days the day and
	 * month show instead, such as "on 3 Mar".
	 */
	private String getTime(int position) {
		Date now = new Date();
		long lastModify = now.getTime() - new File(mUrls.get(position)).lastModified();

		String time = "now";
		if (lastModify < 1000) {
			time = "now";
		} else if (lastModify >= 1000 && lastModify <= 1000 * 60) {
			time = (int) (lastModify / 1000) + " seconds ago";
		} else if (lastModify > 1000 * 60 && lastModify <= 1000 * 60 * 60) {
			time = (int) (lastModify / (1000 * 60)) + " minutes ago";
		} else if (lastModify > 1000 * 60 * 60 && lastModify <= 1000 * 60 * 60 * 24) {
			time = (int) (lastModify / (1000 * 60 * 60)) + " hours ago";
		} else if (lastModify > 1000 * 60 * 60 * 24 && lastModify <= 1000 * 60 * 60 * 24 * 5) {
			time = (int) (lastModify / (1000 * 60 * 60 * 24)) + " days ago";
		} else {
			SimpleDateFormat formatter = new SimpleDateFormat();
			Date date = new Date(new File(mUrls.get(position)).lastModified());
			formatter.format(date);
			Calendar calendar = Calendar.getInstance();
			calendar.setTime(date);
			// Calendar months count from 0, so the value is raised by one to fit parseDate's 1 to
			// 12.
			int month = calendar.get(Calendar.MONTH);
			month++;
			String monthStr = parseDate(month);


			time = "on " + calendar.get(Calendar.DAY_OF_MONTH) + " " + monthStr;
		}

		return time;
	}

	/**
	 * Maps 1 to 12 to an English three-letter month; any other value yields an empty string.
	 */
	private String parseDate(int month) {
		String monthStr = "";
		switch (month) {
			case 1:
				monthStr = "Jan";
				break;
			case 2:
				monthStr = "Feb";
				break;
			case 3:
				monthStr = "Mar";
				break;
			case 4:
				monthStr = "Apr";
				break;
			case 5:
				monthStr = "May";
				break;
			case 6:
				monthStr = "Jun";
				break;
			case 7:
				monthStr = "Jul";
				break;
			case 8:
				monthStr = "Aug";
				break;
			case 9:
				monthStr = "Sep";
				break;
			case 10:
				monthStr = "Oct";
				break;
			case 11:
				monthStr = "Nov";
				break;
			case 12:
				monthStr = "Dec";
				break;
			default:
				break;
		}
		return monthStr;
	}

	/**
	 * The byte count is what a fresh stream reports as available, formatted by
	 * StringUtils.formatBytes; if the file cannot be opened an empty string is returned.
	 */
	private String getVideoSize(int position) {
		File file = new File(mUrls.get(position));
		String size = "";
		try {
			FileInputStream fis = new FileInputStream(file);
			size = StringUtils.formatBytes(fis.available());
			fis.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return size;
	}

	/**
	 * True only for an existing path with no entries, or one listFiles cannot read such as a plain
	 * file; a missing path gives false.
	 */
	private boolean isEmpty(String path) {
		boolean empty = false;
		File file = new File(path);
		if (file.exists()) {
			File[] files = file.listFiles();
			if (files == null || files.length == 0) {
				empty = true;
			}
		}
		return empty;
	}

	/**
	 * duration is metadata milliseconds. Example: "125400" gives 2 minutes and (125400 - 120000) /
	 * 1000 = 5 seconds, passed as "02" and "05" to R.string.video_duration; minutes are not folded
	 * into hours, so 3,725,000 gives 62 and 5. A null duration yields "00:00".
	 */
	private String getDuration(String duration, int position) {
		String durationStr = "00:00";
		if (duration != null) {
			long durationTemp = Long.parseLong(duration);
			int minute = (int) (durationTemp / (1000 * 60));
			int secound = (int) (durationTemp - (minute * 1000 * 60)) / 1000;
			durationStr = String.format(mContext.getResources().getString(R.string.video_duration), String.format("%02d", minute), String.format("%02d", secound));
		}
		return durationStr;
	}


	/**
	 * True only if the file exists, a stream reports bytes, and the retriever finds both width and
	 * height; missing dimensions or any exception delete the file and return false, while zero
	 * readable bytes alone return false without deleting.
	 */
	private boolean videoExists(String path) throws IOException {
		File file = new File(path);
		if (file.exists()) {
			boolean isExistContent = false;
			MediaMetadataRetriever retriever = null;
			try {
				isExistContent = new FileInputStream(file).available() > 0 ? true : false;
				retriever = new MediaMetadataRetriever();
				retriever.setDataSource(path);
				String width = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
				String height = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
				if (width == null || height == null) {
					isExistContent = false;
					file.delete();
				}
			} catch (Exception e) {
				e.printStackTrace();
				file.delete();
				isExistContent = false;
			} finally {
				if (retriever != null) {
					try { retriever.release(); } catch (IOException e) { e.printStackTrace(); }
				}
			}
			return isExistContent;
		} else {
			return false;
		}
	}

	/**
	 * The custom layout replaces the dialog body; the window is 280dp wide, centred horizontally
	 * and 191dp from the top, with attributes set before show.
	 */
	private void showDeleteDialog(final int position) {
		AlertDialog confirmDeleteDialog = new AlertDialog.Builder(mContext).create();

		View confirmDeleteDialogView = LayoutInflater.from(mContext).inflate(R.layout.delete_dialog_layout, null, false);

		final TextView deleteTextView = (TextView) confirmDeleteDialogView.findViewById(R.id.delete_dialog_layout_delete);
		final TextView cancelTextView = (TextView) confirmDeleteDialogView.findViewById(R.id.delete_dialog_layout_cancel);

		deleteTextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Confirming removes the files and the list entries at once; this dialog is the
				// only confirmation.
				deleteFile(position);
				confirmDeleteDialog.dismiss();
			}
		});

		cancelTextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				confirmDeleteDialog.dismiss();
			}
		});


		confirmDeleteDialog.setView(confirmDeleteDialogView);
		Window rootWindow = confirmDeleteDialog.getWindow();
		WindowManager.LayoutParams lp = rootWindow.getAttributes();
		lp.width = UiUtils.dipToPx(280);
		lp.height = WindowManager.LayoutParams.WRAP_CONTENT;

		rootWindow.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.TOP);
		lp.y = UiUtils.dipToPx(191);
		rootWindow.setAttributes(lp);

		confirmDeleteDialog.show();
	}

	private void showRenameDialog(final int position) {

		AlertDialog dialog = new AlertDialog.Builder(mContext).create();
		final View contentView = LayoutInflater.from(mContext).inflate(R.layout.dialog_layout, null, false);
		final EditText editText = (EditText) contentView.findViewById(R.id.dialog_edit);
		// The full name with its extension is prefilled and selected, so typing replaces it.
		editText.setText(mRecorderNames.get(position));
		editText.selectAll();
		TextView cancel = (TextView) contentView.findViewById(R.id.dialog_cancel);
		TextView ok = (TextView) contentView.findViewById(R.id.dialog_rename);

		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dialog.dismiss();
			}
		});

		editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
				View dividerView = contentView.findViewById(R.id.edit_dialog_edittext_bottom);
				dividerView.setBackgroundColor(mContext.getResources().getColor(R.color.colorActionBarColor));
				return true;
			}
		});

		ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				String newName = editText.getText() + "";
				// Example: "clip" becomes "clip.mp4"; "clip.mov" becomes "clip.mov.mp4".
				if (!newName.endsWith(".mp4")) {
					newName = newName + ".mp4";
				}


				File video = new File(mUrls.get(position));
				File renamed = new File(video.getParentFile(), newName);
				// A name another file already has would be overwritten, so it, like a failed rename,
				// changes nothing and keeps the dialog open.
				if (!renamed.equals(video) && renamed.exists() || video.exists() && !video.renameTo(renamed)) {
					return;
				}

				// The saved thumbnail follows the new base name so the key getView derives still
				// finds a file on disk; the old name must contain a dot here.
				File thumb = new File(Constants.RECORD_SCREEN_THUMB_PATH + mRecorderNames.get(position).substring(0, mRecorderNames.get(position).lastIndexOf(".")) + ".jpg");
				if (thumb.exists()) {
					thumb.renameTo(new File(Constants.RECORD_SCREEN_THUMB_PATH + newName.substring(0, newName.lastIndexOf(".")) + ".jpg"));
				}

				// Only name and path change; the row is rebuilt by the refresh below.
				mRecorderNames.set(position, newName);
				mUrls.set(position, renamed.getAbsolutePath());

				dialog.dismiss();

				notifyDataSetChanged();

			}
		});

		editText.setText(mRecorderNames.get(position));

		dialog.setView(contentView);

		Window rootWindow = dialog.getWindow();

		WindowManager.LayoutParams lp = rootWindow.getAttributes();
		lp.width = UiUtils.dipToPx(280);
		lp.height = WindowManager.LayoutParams.WRAP_CONTENT;

		rootWindow.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.TOP);
		lp.y = UiUtils.dipToPx(191);
		rootWindow.setAttributes(lp);

		dialog.show();
	}


	private void deleteFile(int position) {
		String thumbName = mRecorderNames.get(position);
		if (thumbName.contains(".")) {
			thumbName = thumbName.substring(0, thumbName.lastIndexOf("."));
		}
		new File(Constants.RECORD_SCREEN_THUMB_PATH + thumbName + ".jpg").delete();
		new File(mUrls.get(position)).delete();
		// Removing row 0 must keep the ad at index 1. Example: [a, ad, b, c] becomes [ad, b, c],
		// then [b, ad, b, c] after inserting get(1) at 0, then [b, ad, c] after removing index 2.
		// With only [a, ad] both lists are cleared, so getCount reports zero and calls the empty
		// callback.
		if (position == 0) {
			if (mRecorderNames.size() > 2) {
				mRecorderNames.remove(position);
				mRecorderNames.add(0, mRecorderNames.get(1));
				mRecorderNames.remove(2);

				mUrls.remove(position);
				mUrls.add(0, mUrls.get(1));
				mUrls.remove(2);
			} else if (mRecorderNames.size() == 2) {
				mRecorderNames.clear();
				mUrls.clear();

			}
		} else {
			// Rows after the ad are removed directly, and every later row shifts up one.
			mRecorderNames.remove(position);
			mUrls.remove(position);
		}


		notifyDataSetChanged();
	}

	private void playVIdeo(int position) {
		String url = mUrls.get(position);
		// getUriForFile throws IllegalArgumentException when the path lies outside the provider's
		// configured roots.
		Uri uri = FileProvider.getUriForFile(mContext, Constants.FILE_PROVIDER_AUTHORITY, new File(url));

		// The stored path is handed to the viewer app as a content Uri typed "video/mp4" that it
		// may read; with no viewer the tap does nothing.
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(uri, "video/mp4");
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		if (intent.resolveActivity(mContext.getPackageManager()) != null) {
			mContext.startActivity(intent);
		}
	}

	@Override
	public void dismissPopupWindow() {
		if ( popupWindow != null && popupWindow.isShowing()) {
			popupWindow.dismiss();
		}
	}
}
