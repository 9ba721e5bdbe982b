package com.syvoria.unica;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.syvoria.common.DisableViewPager;
import com.syvoria.common.PagerTransformer;
import com.syvoria.common.TouchImageView;
import com.syvoria.mysentinel.R;
import com.syvoria.unica.AppEnums.ConnectionState;
import com.syvoria.unica.AppEnums.Screen;
import com.viewpagerindicator.CirclePageIndicator;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

/**
 * A fragment representing the list of photos and the caption message
 */
public class PhotoFragment extends android.support.v4.app.Fragment {
	/**
	 * Set in onAttach; every caller below expects it to be non-null.
	 */
	private OnPhotoListener listener;
	private TouchImageView photoView;
	private String photoFilePath;
	private boolean zoomVisible;
	private boolean ignorePageChange;
	private boolean fileExists;
	/**
	 * Set true only by showDecodeError and cleared once a page decodes or a download starts. It
	 * marks the current photo as undecodable, so rebuilt pages show the error again.
	 */
	private boolean decodeFailed;
	private ImageView fullScreenButton;
	private int currentIndex;
	private TextView progressPercentText;
	private DisableViewPager pager;
	private TextView titleText;

	public interface OnPhotoListener {
		public void onFullScreenClosed();

		public ConnectionState getConnectionState();
	}

	/**
	 * Both onAttach overloads do the same cast, so the listener is set whichever one the platform
	 * calls.
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			listener = (OnPhotoListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement OnPhotoListener");
		}
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		Activity activity;
		if (context instanceof Activity) {
			activity = (Activity) context;
			try {
				listener = (OnPhotoListener) activity;
			} catch (ClassCastException e) {
				throw new ClassCastException(activity.toString() + " must implement OnPhotoListener");
			}
		}
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}

	/**
	 * Show the progress bar for the respective ViewPager image item
	 *
	 * @param view image item
	 * @param showing true to show the progress bar, false to show the image
	 */
	private void showLoadingState(View view, boolean showing) {
		TouchImageView iv = (TouchImageView) view.findViewById(R.id.idPhotoToDisplay);
		LinearLayout progLayout = (LinearLayout) view.findViewById(R.id.llPhotoProgress);
		ProgressBar progBar = (ProgressBar) view.findViewById(R.id.pbPhotoProgress);
		if (!showing) {
			iv.setVisibility(View.VISIBLE);
			progLayout.setVisibility(View.GONE);
		} else {
			iv.setVisibility(View.GONE);
			progLayout.setVisibility(View.VISIBLE);
			progBar.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Reads ConnectionTaskFragment.label, so callers update the selection before calling this.
	 */
	private void updateTitle() {
		String objLabel = ConnectionTaskFragment.label;
		String title = getString(R.string.barPhoto);
		title += " - " + objLabel;
		titleText.setText(title);
	}

	/**
	 * When requesting a new photo, display the initial waiting text inside the progress bar
	 */
	private void showWaitingText() {
		if (progressPercentText != null) {
			final String value = getString(R.string.waitingCapturing);
			progressPercentText.setText(value);
		}
	}

	/**
	 * Reads a text file and returns it within a string
	 *
	 * @param fileLocation file absolute path
	 * @return string of the file text
	 */
	public static String readFileText(String fileLocation) throws IOException {
		FileReader fReader = null;
		BufferedReader bReader = null;
		String text = "";
		String line;

		fReader = new FileReader(fileLocation);
		bReader = new BufferedReader(fReader);

		while ((line = bReader.readLine()) != null)
			text += line;
		bReader.close();

		return text;
	}
	/**
	 * Load requested photo inside the Image View (auto scaled)
	 */
	private void loadPhoto(View view) {
		this.showLoadingState(view, false);
		photoView = (TouchImageView) view.findViewById(R.id.idPhotoToDisplay);
		if (decodeImageFile(photoFilePath)) {
			decodeFailed = false;
		} else {
			// Delete bad file
			if (!new File(photoFilePath).delete()) {
				Toast.makeText(getActivity().getApplicationContext(), "Error: cannot delete image file", Toast.LENGTH_SHORT).show();
			}
			showDecodeError(null);
			// A request turns paging off; a failed decode turns it back on.
			pager.setPagingEnabled(true);
		}
	}

	/**
	 * Check if image file exists
	 *
	 * @param file file path
	 * @return true if file present, false otherwise
	 */
	private boolean photoFileExists(String file) {
		File theFile = new File(file);
		return theFile.exists();
	}

	/**
	 * Decode base64 string and insert image into bitmap image view
	 *
	 * @param filePath image file absolute path
	 * @return true on success, otherwise false
	 */
	private boolean decodeImageFile(String filePath) {
		boolean result = true;
		byte[] decodedByte = null;
		Bitmap bitmap = null;
		try {
			String img = readFileText(filePath);
			decodedByte = Base64.decode(img, Base64.DEFAULT);
			if (decodedByte == null) {
				throw new IOException("error Base64.decode");
			}
			bitmap = BitmapFactory.decodeByteArray(decodedByte, 0, decodedByte.length);
			if (bitmap == null) {
				// A null bitmap means the bytes are not a readable image. It is turned into an
				// IOException so every failure leaves through the single catch.
				throw new IOException("error BitmapFactory.decodeByteArray");
			}
			photoView.setImageBitmap(bitmap);
		} catch (IOException | IllegalArgumentException e) {
			result = false;
		}
		return result;
	}

	/**
	 * Update photo path when photo required and whether photo exists
	 *
	 * @param position
	 *            page number in the ViewPager
	 */
	private void updatePhotoPath(int position) {
		this.fileExists = false;
		if (ConnectionTaskFragment.objectId >= 0) {
			photoFilePath = ConnectionTaskFragment.filesDirPath + position + "_" + ConnectionTaskFragment.objectId + "_base64.bin";
		} else {
			photoFilePath = ConnectionTaskFragment.filesDirPath + ConnectionTaskFragment.zoneId + "_base64.bin";
		}
		if (photoFileExists(photoFilePath)) {
			this.fileExists = true;
		}
	}

	private class PhotoPagerAdapter extends android.support.v4.view.PagerAdapter {

		@Override
		public int getCount() {
			// One page per unit of ConnectionTaskFragment.photoCount.
			return ConnectionTaskFragment.photoCount;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			LayoutInflater inflater = (LayoutInflater) getActivity().getLayoutInflater();
			View vw = inflater.inflate(R.layout.photo_slide_pager, container, false);
			int panelNumber = position + 1;
			// The tag is the 1-based panel number. findViewWithTag(ConnectionTaskFragment.photoPage) finds
			// pages by it.
			vw.setTag(panelNumber);
			// photoFilePath and fileExists are shared fields. The pager also builds neighbour
			// pages, so after this they describe this page, not necessarily the one on screen.
			updatePhotoPath(panelNumber);
			// A file for the page still being downloaded is not decoded yet.
			if (fileExists && ConnectionTaskFragment.connection.pendingPage != panelNumber) {
				// Display the photo identified by filePath if not done already (fileExists has been already set)
				loadPhoto(vw);
			} else if (decodeFailed) { // mark this item as present but bad for Decode (item display action later)
					showDecodeError(vw);
			} else {
				// Show the indeterminate progress bar
				showLoadingState(vw, true);
				if (ConnectionTaskFragment.objectId < 0) {
					progressPercentText = (TextView) vw.findViewById(R.id.pbPhotoProgressPercentage);
					showWaitingText();
				}
			}
			container.addView(vw);
			return vw;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object obj) {
			container.removeView((View) obj);
		}

		@Override
		public boolean isViewFromObject(View view, Object obj) {
			return obj == view;
		}

		@Override
		public void setPrimaryItem(ViewGroup container, int position, Object obj) {
			View vw = (View) obj;
			// Progress text follows the page on screen, so addDownloadProgress updates what the
			// user sees.
			progressPercentText = (TextView) vw.findViewById(R.id.pbPhotoProgressPercentage);
		}
	}

	private class PhotoPageChangeListener extends ViewPager.SimpleOnPageChangeListener {
		@Override
		public void onPageSelected(int position) {
			// Tracked even when ignored, so the full-screen button opens the page on screen.
			currentIndex = position;
			// True after creation and after returnToStart, so programmatic page changes send no
			// request.
			if (!ignorePageChange) {
				ConnectionTaskFragment.photoPage = position + 1;
				updatePhotoPath(ConnectionTaskFragment.photoPage);
				updateTitle();
				if (!fileExists) {
					// Send request
					// Check for connection Established:
					if (listener.getConnectionState() == ConnectionState.isConnected) {
						// Paging stays off until the download ends in reloadCurrentPhoto or in a
						// failed decode.
						pager.setPagingEnabled(false);
						ConnectionTaskFragment.connection.ReqOrder = Integer.toString(ConnectionTaskFragment.photoPage);
						ConnectionTaskFragment.connection.ReqValue = "";
						// Same name as updatePhotoPath builds for this panel.
						ConnectionTaskFragment.connection.FilePathImage = ConnectionTaskFragment.filesDirPath + ConnectionTaskFragment.photoPage + "_" + ConnectionTaskFragment.objectId
								+ "_base64.bin";
						ConnectionTaskFragment.connection.historyRequestImageIndex();
						// Stored 1-based, like page tags; 0 means nothing pending.
						ConnectionTaskFragment.connection.pendingPage = position + 1;
						fullScreenButton.setVisibility(View.GONE);
						zoomVisible = false;
					} else {
						Toast.makeText(getActivity().getApplicationContext(), R.string.comConnAbsent, Toast.LENGTH_SHORT).show();
					}
				}
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.photo_fragment, container, false);
		pager = (DisableViewPager) view.findViewById(R.id.view_pager_photo_slide);
		if (savedInstanceState != null) {
			decodeFailed = savedInstanceState.getBoolean("avail", false);
			zoomVisible = savedInstanceState.getBoolean("zoom_vis", false);
			ignorePageChange = false;
			// Swiping is allowed after recreation only when connected with no download pending.
			if (listener.getConnectionState() == ConnectionState.isConnected && ConnectionTaskFragment.connection.pendingPage == 0) {
				pager.setPagingEnabled(true);
			} else {
				// Keep page unchangeable
				pager.setPagingEnabled(false);
			}
		} else {
			zoomVisible = false;
			// Fresh start: the first page selection must not send a request.
			ignorePageChange = true;
			ConnectionTaskFragment.photoPage = 1;
			decodeFailed = false;
			pager.setPagingEnabled(false); // prevent swipe when no photo is available
		}
		fileExists = false;
		PhotoPagerAdapter adapter = new PhotoPagerAdapter();
		pager.setAdapter(adapter);
		pager.setPageTransformer(true, new PagerTransformer());
		CirclePageIndicator titleIndicator = (CirclePageIndicator) view
				.findViewById(R.id.titlesphoto);
		titleIndicator.setViewPager(pager);
		titleIndicator.setOnPageChangeListener(new PhotoPageChangeListener());

		float density = getResources().getDisplayMetrics().density;

		titleIndicator.setFillColor(getResources().getColor(R.color.light_blue));
		titleIndicator.setStrokeColor(Color.WHITE);
		titleIndicator.setStrokeWidth((float) 1);
		// Radius in pixels, e.g. density 2.0 gives 12 px.
		titleIndicator.setRadius((float) 6 * density);
		// Only output photos have several pages. Zone photos (negative objectId) hide the
		// indicator.
		if (ConnectionTaskFragment.objectId >= 0) {
			titleIndicator.setVisibility(View.VISIBLE);
		} else {
			titleIndicator.setVisibility(View.GONE);
		}
		titleText = (TextView) view.findViewById(R.id.photoTitle);
		fullScreenButton = (ImageView) view.findViewById(R.id.idImFullScreen);
		if (zoomVisible) {
			fullScreenButton.setVisibility(View.VISIBLE);
		} else {
			fullScreenButton.setVisibility(View.GONE);
		}
		fullScreenButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(getActivity(), FullScreenViewActivity.class);
				if (ConnectionTaskFragment.objectId >= 0) {
					// Recomputes the path from currentIndex because building neighbour pages may
					// have changed photoFilePath.
					ConnectionTaskFragment.photoPage = currentIndex + 1;
					updatePhotoPath(ConnectionTaskFragment.photoPage);
				}
				intent.putExtra("filePath", photoFilePath);
				startActivity(intent);
			}
		});
		currentIndex = 0;
		updateTitle();
		return view;
	}

	public void returnToStart() {
		listener.onFullScreenClosed();
		// Set before setCurrentItem so the resulting page selection sends no request.
		ignorePageChange = true;
		// No page has tag -1, so later lookups by photoPage find nothing until a page is
		// selected.
		ConnectionTaskFragment.photoPage = -1;
		pager.setCurrentItem(0);
	}

	public DisableViewPager getPager() {
		return this.pager;
	}

	/**
	 * Reload current photo from file
	 */
	public void reloadCurrentPhoto() {
		ignorePageChange = false;
		this.fileExists = false;
		// Returns early when the page for photoPage is not built or photoPage is -1.
		View view = pager.findViewWithTag(ConnectionTaskFragment.photoPage);
		if (view == null) {
			return;
		}
		updatePhotoPath(ConnectionTaskFragment.photoPage);
		loadPhoto(view);
		// The zoom button appears only when no download is pending and the photo decoded.
		if (ConnectionTaskFragment.connection.pendingPage == 0 && !decodeFailed) {
			fullScreenButton.setVisibility(View.VISIBLE);
			zoomVisible = true;
		} else {
			fullScreenButton.setVisibility(View.GONE);
			zoomVisible = false;
		}
		pager.setPagingEnabled(true);
	}

	public void showDecodeError(View vw) {
		decodeFailed = true;
		// Clears the pending download, so a restored fragment re-enables paging.
		ConnectionTaskFragment.connection.pendingPage = 0;
		// With no view, the current panel's page is used. If that page is not built, only the
		// flags change.
		if (vw == null) {
			vw = pager.findViewWithTag(ConnectionTaskFragment.photoPage);
			if (vw == null)
				return;
		}
		ProgressBar progressbar = (ProgressBar) vw.findViewById(R.id.pbPhotoProgress);
		progressPercentText = (TextView) vw.findViewById(R.id.pbPhotoProgressPercentage);
		TouchImageView iv = (TouchImageView) vw.findViewById(R.id.idPhotoToDisplay);
		LinearLayout progLayout = (LinearLayout) vw.findViewById(R.id.llPhotoProgress);
		iv.setVisibility(View.GONE);
		progLayout.setVisibility(View.VISIBLE);
		progressbar.setVisibility(View.GONE);
		progressPercentText.setVisibility(View.VISIBLE);
		progressPercentText.setText(getString(R.string.decodingImageError));
	}

	public void setDownloadTotal(int size) {
		View page = pager.findViewWithTag(ConnectionTaskFragment.photoPage);
		if (page != null)
			progressPercentText = (TextView) page.findViewById(R.id.pbPhotoProgressPercentage);
		// A zero total means nothing to download, shown as a decode error.
		if (size == 0) {
			showDecodeError(null);
		} else {
			decodeFailed = false;
			// downloadReceived counts received bytes and downloadTotal holds the total, used by
			// addDownloadProgress.
			ConnectionTaskFragment.downloadReceived = 0;
			ConnectionTaskFragment.downloadTotal = size;
		}
	}
	public void addDownloadProgress(int size) {
		// A zero total is skipped to avoid dividing by zero.
		if (ConnectionTaskFragment.downloadTotal > 0) {
			ConnectionTaskFragment.downloadReceived += size;
			// Integer percent, e.g. 512 of 2048 bytes gives 25.
			int percent = ConnectionTaskFragment.downloadReceived * 100 / ConnectionTaskFragment.downloadTotal;
			String barPercentage = getString(R.string.downloadImage) + " " + percent + "%";
			if (progressPercentText != null)
				progressPercentText.setText(barPercentage);
		}
	}
	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Keys must match those read in onCreateView.
		outState.putBoolean("avail", decodeFailed);
		outState.putBoolean("zoom_vis", zoomVisible);
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onResume() {
		super.onResume();
		ConnectionTaskFragment.currentListType = Screen.PHOTO;
	}
}
