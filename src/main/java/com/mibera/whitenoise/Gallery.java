/*
 * A scrolling list of images inside a given view, with a header row first. Rows are sized from
 * each resource's proportions and their bitmaps are loaded asynchronously by
 * MyUtilities.loadBitmap. Loaded bitmaps go into a memory cache shared across rows and keyed by
 * resource id. Tapping a row, but not the header, tells the owning MainActivity to open that
 * image. The context passed in must be a MainActivity, since the constructor casts it.
 */
package com.mibera.whitenoise;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.support.v4.util.LruCache;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.google.android.gms.analytics.Tracker;
import com.medio.myutilities.ImageHolder;
import com.medio.myutilities.MyUtilities;

import java.util.ArrayList;

public class Gallery {
	MainActivity activity;
	Context context;
	View view;
	Tracker tracker;

	// bitmaps cache
	private LruCache<String, Bitmap> bitmapCache;

	// Constructor
	public Gallery(Context context, Tracker tracker, View galleryView) {
		this.context = context;
		this.tracker = tracker;
		activity = (MainActivity) context;
		view = galleryView;

		// initialize the bitmap cache
		int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
		// use 1/4th of the available memory for this memory cache
		int cacheSize = maxMemory / 4;

		bitmapCache = new LruCache<String, Bitmap>(cacheSize) {

			@Override
			protected int sizeOf(String key, Bitmap bitmap) {
				// The cache size will be measured in kilobytes rather than
				// number of items.
				return entrySize(key, bitmap);
			}

			protected int entrySize(String key, Bitmap bitmap) {

				return bitmapBytes(bitmap) / 1024;
			}

			@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
			public int bitmapBytes(Bitmap bitmap) {
				// Byte size of the bitmap: getByteCount where available, else row bytes times
				// height. A 1080x720 RGB_565 bitmap is 1555200 bytes, which sizeOf counts as 1518
				// KB.
				return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) ? bitmap.getByteCount() : bitmap.getRowBytes() * bitmap.getHeight();
			}

		};

		// addHeaderView wraps the adapter in a HeaderViewListAdapter, which is why add and destroy
		// unwrap it to reach GalleryListViewAdapter.
		View galleryListHeader = activity.getLayoutInflater().inflate(R.layout.gallery_list_header, null);
		ListView galleryList = (ListView) view.findViewById(R.id.gallery_list);
		galleryList.addHeaderView(galleryListHeader);
		// A transparent cache colour hint keeps the list from filling its background with a solid
		// colour while scrolling.
		galleryList.setCacheColorHint(0);

		galleryList.setAdapter(new GalleryListViewAdapter());
		galleryList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				// Position 0 is the header, so the item index is the list position minus one.
				if (position > 0)
					activity.startImagesAndHideGallery(position - 1);
			}
		});
	}

	// add pictures' resIDs
	public void add(int imageResID, String imageDescription, int requiredWidth) {
		// Only bounds are decoded, so no pixel memory is used; the row height keeps the resource's
		// proportions. A 1080x720 resource with requiredWidth 540 gives a ratio of 0.5 and a
		// height of 360.
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		options.inPreferredConfig = Bitmap.Config.RGB_565;
		BitmapFactory.decodeResource(activity.getResources(), imageResID, options);

		float ratio = (float) requiredWidth / options.outWidth;

		((GalleryListViewAdapter) ((HeaderViewListAdapter) ((ListView) view.findViewById(R.id.gallery_list))
				.getAdapter()).getWrappedAdapter()).add(imageResID, imageDescription, requiredWidth,
				(int) (options.outHeight * ratio));
	}

	// set picture selected
	public void setSelected(int selectedItem) {
		((ListView) view.findViewById(R.id.gallery_list)).setSelection(selectedItem);
	}

	public boolean isShown() {
		return ((ListView) view.findViewById(R.id.gallery_list)).isShown();
	}

	/**
	 * Drops every row entry and every cached bitmap.
	 */
	public void destroy() {
		((GalleryListViewAdapter) ((HeaderViewListAdapter) ((ListView) view.findViewById(R.id.gallery_list))
				.getAdapter()).getWrappedAdapter()).clear();

		bitmapCache.evictAll();
	}

	public class GalleryListViewAdapter extends BaseAdapter {

		private ArrayList<ItemHolder> items = new ArrayList<ItemHolder>();

		GalleryListViewAdapter() {
			items.clear();
		}

		public int getCount() {
			return items.size();
		}

		public Object getItem(int position) {
			return null;
		}

		public long getItemId(int position) {
			return 0;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			Bitmap bitmap = null;
			if (convertView == null) {
				LayoutInflater viewInflater = LayoutInflater.from(parent.getContext());
				convertView = viewInflater.inflate(R.layout.gallery_list_item, null);
			}

			ImageView imageView = (ImageView) convertView.findViewById(R.id.gallery_image);
			// Every row, new or reused, gets the height stored for its item, so a recycled row
			// never keeps its previous size.
			imageView.getLayoutParams().height = items.get(position).imgSizeHeight;

			if (bitmapCache != null) {
				// The cache key is the resource id as a string; the same cache is passed to
				// loadBitmap below, so each loaded bitmap becomes a hit on later scrolls.
				bitmap = bitmapCache.get(String.valueOf(items.get(position).itemResId));
				if (bitmap != null)
					imageView.setImageBitmap(bitmap);
			}

			ProgressBar itemProgressBar = (ProgressBar) convertView.findViewById(R.id.gallery_progress);
			// The tag carries the row position and its progress bar along with the load; a reused
			// row takes its new position on a cache hit too, so an earlier load no longer draws on it.
			imageView.setTag(new ImageHolder(position, itemProgressBar));
			// The progress bar shows only while no cached bitmap exists and the asynchronous load
			// is running; on a cache hit it is hidden.
			if (bitmap == null) {
				itemProgressBar.setVisibility(View.VISIBLE);

				MyUtilities.loadBitmap(context, tracker, items.get(position).itemResId, imageView,
						items.get(position).imgSizeWidth, items.get(position).imgSizeHeight, Bitmap.Config.RGB_565,
						bitmapCache);

			} else {
				itemProgressBar.setVisibility(View.INVISIBLE);
			}

			return convertView;

		}

		public void add(int imageResID, String imageDescription, int requiredWidth, int requiredHeight) {
			// Each entry records its index at insertion time, so entries are numbered 0, 1, 2 in
			// the order add is called.
			ItemHolder ih = new ItemHolder(imageResID, items.size(), imageDescription, requiredWidth, requiredHeight);
			items.add(ih);
		}

		public void clear() {
			items.clear();
		}
	}
}
