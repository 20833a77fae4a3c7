/*
 * A dialog for moving a stored bookmark's time in one-second steps while previewing the video,
 * saving the new position on OK. onCreateDialog inflates and sizes the views, builds the alert
 * dialog and starts an AsyncTask that loads the bookmark by id off the main thread. Its
 * onPostExecute passes the bookmark to updateViewForBookmark, which sets the video path, listeners
 * and timestamp label; until then _bookmark and _previewVideoHandler are null and no click
 * listeners are set. The arrow buttons stop any preview, move and clamp the position, and seek.
 * Tapping the video plays a three-second preview that a Handler ends by pausing and seeking back.
 */
package com.pritetra.ragtimevideobookmarker.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.pritetra.ragtimevideobookmarker.R;
import com.pritetra.ragtimevideobookmarker.model.Bookmark;
import com.pritetra.ragtimevideobookmarker.util.BookmarkDatabaseHelper;
import com.pritetra.ragtimevideobookmarker.util.BookmarkUtilities;

public class AdjustBookmarkTimeDialogFragment extends DialogFragment
		implements View.OnClickListener, MediaPlayer.OnPreparedListener {

	private static final String ARG_BOOKMARK_ID = "bookmarkId";

	private CustomVideoView _videoView;
	private View _backwardTimeButton, _forwardTimeButton;
	private TextView _bookmarkTimestampLabel;
	private ImageView _videoPlayingStateImage;

	private Bookmark _bookmark;
	/**
	 * The position as loaded. On OK it is compared with the current position so that an unchanged
	 * bookmark is neither saved nor reported.
	 */
	private int _originalBookmarkPosition;
	/**
	 * Upper bound for calculateNewBookmarkPosition, in milliseconds, taken from the prepared video
	 * in onPrepared.
	 */
	private int _videoDuration;
	private PreviewVideoHandler _previewVideoHandler;
	/**
	 * Cancelled with the dialog's view, so a load that ends after the dialog is gone fills nothing.
	 */
	private UpdateDialogViewAsyncTask _updateDialogViewAsyncTask;

	public static AdjustBookmarkTimeDialogFragment newInstance(long bookmarkId) {
		AdjustBookmarkTimeDialogFragment adjustBookmarkTimeDialogFragment = new AdjustBookmarkTimeDialogFragment();
		adjustBookmarkTimeDialogFragment.setArguments(createAdjustBookmarkTimeDialogArguments(bookmarkId));

		return adjustBookmarkTimeDialogFragment;
	}

	private static Bundle createAdjustBookmarkTimeDialogArguments(long bookmarkId) {
		Bundle args = new Bundle();
		args.putLong(ARG_BOOKMARK_ID, bookmarkId);

		return args;
	}

	public AdjustBookmarkTimeDialogFragment() {
		_videoDuration = 0;
	}

	@Override
	public void onClick(View v) {
		if (v == _videoView) {
			videoViewClicked();
		} else if (v == _backwardTimeButton) {
			navigateVideoBySecondOffset(-1);
		} else if (v == _forwardTimeButton) {
			navigateVideoBySecondOffset(1);
		}
	}

	private void navigateVideoBySecondOffset(int offset) {
		// A running preview is paused and its end timer removed first, so the video stops on the
		// new position instead of playing on.
		_previewVideoHandler.ensurePreviewPausedAndSeekVideoToBookmarkPositionTimerCanceled();

		int bookmarkPosition = calculateNewBookmarkPosition(offset);
		// Only the in-memory bookmark changes here; the database is written in okButtonClicked.
		_bookmark.setPosition(bookmarkPosition);

		updateBookmarkTimestamp();
		seekVideoViewToBookmarkPosition();
	}

	/**
	 * Steps 1000 ms per offset unit, then clamps to 0 and _videoDuration. For example, 2500 with
	 * -1 gives 1500; 500 with -1 gives -500, clamped to 0; 59500 with +1 and a 60000 duration
	 * gives 60500, clamped to 60000.
	 */
	private int calculateNewBookmarkPosition(int offset) {
		int bookmarkPosition = _bookmark.getPosition();
		bookmarkPosition += offset * 1000;
		bookmarkPosition = Math.min(bookmarkPosition, _videoDuration);
		bookmarkPosition = Math.max(bookmarkPosition, 0);

		return bookmarkPosition;
	}

	private void videoViewClicked() {
		_previewVideoHandler.togglePreview();
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		_videoDuration = _videoView.getDuration();
	}

	void updateViewForBookmark(Bookmark bookmark) {
		// A null bookmark leaves the dialog as built, with no title, video or listeners.
		if (bookmark != null) {
			_bookmark = bookmark;
			_originalBookmarkPosition = _bookmark.getPosition();

			getDialog().setTitle(_bookmark.getName());

			// Set before setVideoPath so onPrepared fires for this video and records its duration.
			_videoView.setOnPreparedListener(this);
			_videoView.setVideoPath(_bookmark.getFilePath());
			seekVideoViewToBookmarkPosition();

			// Created only now that the bookmark is loaded. Click listeners are added after it, so
			// onClick never runs while the handler is null.
			_previewVideoHandler = new PreviewVideoHandler();
			addVideoViewListeners();
			addNavigationButtonsListeners();

			updateBookmarkTimestamp();
		}
	}

	private void addNavigationButtonsListeners() {
		_backwardTimeButton.setOnClickListener(this);
		_forwardTimeButton.setOnClickListener(this);
	}

	private void addVideoViewListeners() {
		_videoView.setOnClickListener(this);
		_videoView.setPlayPauseListener(createVideoViewPlayPauseListener());
	}

	private CustomVideoView.PlayPauseListener createVideoViewPlayPauseListener() {
		return new CustomVideoView.PlayPauseListener() {

			@Override
			public void onPlay() {
				// The overlay shows the pause icon while the video plays and the play icon while
				// it is paused.
				_videoPlayingStateImage.setImageResource(R.drawable.media_pause);			
			}

			@Override
			public void onPause() {
				_videoPlayingStateImage.setImageResource(R.drawable.media_play);			
			}

		};
	}

	void seekVideoViewToBookmarkPosition() {
		_videoView.seekTo(_bookmark.getPosition());
	}

	private void updateBookmarkTimestamp() {
		_bookmarkTimestampLabel.setText(BookmarkUtilities.getTimestampForMilliseconds(
				_bookmark.getPosition()));
	}
	
	/**
	 * For example, 300 dp at density 2.0 gives 600 px.
	 */
	private int getPixelsFromDp(int dp) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		View v = LayoutInflater.from(getContext()).inflate(
				R.layout.adjust_bookmark_time_dialog_fragment, null, false);
		_videoView = (CustomVideoView) v.findViewById(R.id.videoView);
		_videoPlayingStateImage = (ImageView) v.findViewById(R.id.videoPlayingStateImage);

		calculateVideoViewSize();

		_backwardTimeButton = v.findViewById(R.id.backwardTimeButton);
		_forwardTimeButton = v.findViewById(R.id.forwardTimeButton);

		_bookmarkTimestampLabel = (TextView) v.findViewById(R.id.bookmarkTimestampLabel);

		AlertDialog dialog = createAlertDialog(v);

		long bookmarkId = getArguments().getLong(ARG_BOOKMARK_ID);
		_updateDialogViewAsyncTask = new UpdateDialogViewAsyncTask(bookmarkId, this);
		_updateDialogViewAsyncTask.execute();

		return dialog;
	}

	@Override
	public void onDestroyView() {
		_updateDialogViewAsyncTask.cancel(false);
		super.onDestroyView();
	}

	/**
	 * The width in dp is capped at 300 and at a third of the screen height, and the height is
	 * width × 400 / 300. For example, a 640 dp screen gives a cap of 213, so width 213 and height
	 * 284; a 1200 dp screen gives width 300 and height 400.
	 */
	private void calculateVideoViewSize() {
		final int MAX_VIDEO_WIDTH = 300;
		float maxVideoHeight = calculateScreenHeightInDp() / 3;
		int videoWidth = MAX_VIDEO_WIDTH;
		int videoHeight = (int) maxVideoHeight;
		videoWidth = Math.min(videoWidth, videoHeight);
		videoHeight = (int) (videoWidth / (float) MAX_VIDEO_WIDTH * 400);

		updateVideoPlayingStateImageScale(videoWidth);
		updateVideoViewSize(videoWidth, videoHeight);
	}

	private void updateVideoViewSize(int videoWidth, int videoHeight) {
		videoWidth = getPixelsFromDp(videoWidth);
		videoHeight = getPixelsFromDp(videoHeight);

		ViewGroup.LayoutParams params = _videoView.getLayoutParams();
		params.width = videoHeight;
		params.height = videoWidth;
	}

	private void updateVideoPlayingStateImageScale(int videoWidth) {
		final int STANDARD_VIDEO_WIDTH = 300;
		// For example, a 213 dp width gives a scale of 0.71, so the icon shrinks along with the
		// video.
		float videoPlayingStateImageScale = videoWidth / (float) STANDARD_VIDEO_WIDTH;
		_videoPlayingStateImage.setScaleX(videoPlayingStateImageScale);
		_videoPlayingStateImage.setScaleY(videoPlayingStateImageScale);
	}

	private float calculateScreenHeightInDp() {
		DisplayMetrics metrics = getContext().getResources().getDisplayMetrics();
		int screenHeightInPixels = metrics.heightPixels;
		// For example, 1920 px at density 3.0 is 640 dp.
		return screenHeightInPixels / metrics.density;
	}

	private AlertDialog createAlertDialog(View dialogView) {
		// Given a non-empty title at build time; updateViewForBookmark later replaces it with the
		// bookmark's name. Cancel has no listener, so it only closes the dialog and saves nothing.
		return new AlertDialog.Builder(getContext())
				.setView(dialogView)
				.setTitle(" ")
				.setPositiveButton(android.R.string.ok, createOkButtonListener())
				.setNegativeButton(android.R.string.cancel, null).create();
	}

	private DialogInterface.OnClickListener createOkButtonListener() {
		return new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				okButtonClicked();
			}

		};
	}

	void okButtonClicked() {
		// Nothing is saved or reported if the bookmark never loaded or its position is unchanged.
		if (isBookmarkPositionModified()) {
			saveBookmarkPositionToDatabase();
			notifyTargetFragmentBookmarkPositionChanged();
		}
	}

	/**
	 * A static class with an explicit fragment reference. It reads the bookmark on a background
	 * thread and hands it to the fragment on the main thread.
	 */
	private static class UpdateDialogViewAsyncTask
			extends AsyncTask<Void, Void, Void> {

		private Bookmark _bookmark;
		private final AdjustBookmarkTimeDialogFragment _adjustBookmarkTimeDialogFragment;
		private final long _bookmarkId;

		public UpdateDialogViewAsyncTask(long bookmarkId, AdjustBookmarkTimeDialogFragment adjustBookmarkTimeDialogFragment) {
			super();

			_bookmarkId = bookmarkId;
			_adjustBookmarkTimeDialogFragment = adjustBookmarkTimeDialogFragment;
		}

		@Override
		protected Void doInBackground(Void... params) {
			// A cancel that happens before the background step starts skips the database read,
			// leaving _bookmark null.
			if (!isCancelled()) {
				_bookmark = BookmarkDatabaseHelper.get(_adjustBookmarkTimeDialogFragment.getContext()).getBookmark(
						_bookmarkId);
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);

			_adjustBookmarkTimeDialogFragment.updateViewForBookmark(_bookmark);
		}

	}

	/**
	 * Posts itself to a main-thread Handler; run ends a preview by pausing and returning to the
	 * bookmark position.
	 */
	private class PreviewVideoHandler implements Runnable {
		private final Handler _handler = new Handler();

		public void togglePreview() {
			// Starts a preview if paused; otherwise stops the current one early.
			if (!isPlayingVideoView()) {
				playVideoView();
			} else {
				ensurePreviewPausedAndSeekVideoToBookmarkPositionTimerCanceled();
			}
		}

		private void playVideoView() {
			_videoView.start();
			startTimer();
		}

		private void startTimer() {
			final long PREVIEW_TIME_MILLIS = 3000;
			_handler.postDelayed(this, PREVIEW_TIME_MILLIS);
		}

		private void pauseVideoView() {
			_videoView.pause();
		}

		@Override
		public void run() {
			pauseVideoView();
			seekVideoViewToBookmarkPosition();
		}

		/**
		 * Acts only while the video is playing: it removes the pending end-of-preview callback and
		 * pauses.
		 */
		public void ensurePreviewPausedAndSeekVideoToBookmarkPositionTimerCanceled() {
			if (isPlayingVideoView()) {
				_handler.removeCallbacks(this);
				pauseVideoView();
			}
		}

		private boolean isPlayingVideoView() {
			return _videoView.isPlaying();
		}

	}

	/**
	 * Reads the key that createResultDataIntent writes, and returns -1 when the intent is null or
	 * lacks the extra.
	 */
	public static long getBookmarkIdFromResultDataIntent(Intent data) {
		return (data != null) ? data.getLongExtra(
				ARG_BOOKMARK_ID, -1) : -1;
	}

	private void notifyTargetFragmentBookmarkPositionChanged() {
		Fragment targetFragment = getTargetFragment();

		if (targetFragment != null) {
			Intent data = createResultDataIntent();

			// The result goes straight to the target fragment's onActivityResult with RESULT_OK
			// and the bookmark id.
			targetFragment.onActivityResult(getTargetRequestCode(),
					Activity.RESULT_OK, data);
		}
	}

	private boolean isBookmarkPositionModified() {
		return (_bookmark != null && _bookmark.getPosition() != _originalBookmarkPosition);
	}

	private void saveBookmarkPositionToDatabase() {
		BookmarkDatabaseHelper database = BookmarkDatabaseHelper.get(getContext());
		database.updateBookmarkPosition(_bookmark.getId(),
				_bookmark.getPosition());
	}

	private Intent createResultDataIntent() {
		Intent data = new Intent();
		data.putExtra(ARG_BOOKMARK_ID, _bookmark.getId());

		return data;
	}

}
