/*
 * A VideoView that reports play and pause to one listener and pauses itself when a wired headset
 * is unplugged during playback. start registers a broadcast receiver for headset-plug events, and
 * pause or ownerOnPause unregisters it. A flag keeps each registration paired with one
 * unregistration. The receiver remembers the last plug state, so only a change from plugged to
 * unplugged pauses playback.
 */
package com.pritetra.ragtimevideobookmarker.view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.util.AttributeSet;
import android.widget.VideoView;

public class CustomVideoView extends VideoView {

	public interface PlayPauseListener {

		public void onPlay();
		public void onPause();

	}

	private PlayPauseListener _listener;
	/**
	 * Its callback calls this view's pause, which also notifies the listener and unregisters the
	 * receiver.
	 */
	private final HeadsetUnpluggedReceiver _headsetUnpluggedReceiver = new HeadsetUnpluggedReceiver() {

		@Override
		protected void headsetUnplugged() {
			CustomVideoView.this.pause();
		}

	};
	/**
	 * Tracks whether the receiver is registered; unregisterReceiver throws
	 * IllegalArgumentException for a receiver that is not registered.
	 */
	private boolean _detectHeadsetUnplugged = false;

	public CustomVideoView(Context context) {
		super(context);
	}

	public CustomVideoView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CustomVideoView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setPlayPauseListener(PlayPauseListener listener) {
		this._listener = listener;
	}

	@Override
	public void pause() {
		super.pause();

		if (_listener != null) {
			_listener.onPause();
		}

		setDetectHeadsetUnplugged(false);
	}

	@Override
	public void start() {
		super.start();

		if (_listener != null) {
			_listener.onPlay();
		}

		setDetectHeadsetUnplugged(true);
	}

	/**
	 * Disables headset unplugged detection - should be called when the activity / fragment that owns this video view
	 * pauses.
	 */
	public void ownerOnPause() {
		setDetectHeadsetUnplugged(false);
	}

	private void setDetectHeadsetUnplugged(boolean detect) {
		// Repeated start or pause calls fall through here without registering twice or
		// unregistering an absent receiver.
		if (detect != _detectHeadsetUnplugged) {
			_detectHeadsetUnplugged = detect;

			if (_detectHeadsetUnplugged) {
				registerHeadsetUnpluggedReceiver();
			} else {
				getContext().unregisterReceiver(_headsetUnpluggedReceiver);
			}
		}
	}

	private void registerHeadsetUnpluggedReceiver() {
		// ACTION_HEADSET_PLUG is a sticky broadcast and is delivered again on registration.
		// Seeding the current state first means an already-unplugged headset does not pause
		// playback at once.
		_headsetUnpluggedReceiver.setHeadsetUnpluggedState(isHeadsetUnplugged());
		getContext().registerReceiver(_headsetUnpluggedReceiver, new IntentFilter(AudioManager.ACTION_HEADSET_PLUG));
	}

	private boolean isHeadsetUnplugged() {
		return !( (AudioManager)getContext().getSystemService(Context.AUDIO_SERVICE) ).isWiredHeadsetOn();
	}

	private static abstract class HeadsetUnpluggedReceiver extends BroadcastReceiver {

		private static final String EXTRA_HEADSET_STATE = "state";
		private static final int STATE_UNPLUGGED = 0;
		private static final int STATE_PLUGGED = 1;

		private boolean _headsetUnpluggedState;

		public HeadsetUnpluggedReceiver() {
			// Starts out as unplugged, so an unplug event that comes before any plug event does
			// nothing.
			_headsetUnpluggedState = true;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (AudioManager.ACTION_HEADSET_PLUG.equals(action)) {
				// A missing state extra reads as -1 and matches neither branch, so it is ignored.
				int state = intent.getIntExtra(EXTRA_HEADSET_STATE, -1);

				if (state == STATE_UNPLUGGED) {
					headsetUnplugStateReceived();
				} else if (state == STATE_PLUGGED) {
					_headsetUnpluggedState = false;
				}
			}
		}

		private void headsetUnplugStateReceived() {
			// Only a change from plugged to unplugged calls headsetUnplugged; repeated unplug
			// events are dropped.
			if (!_headsetUnpluggedState) {
				_headsetUnpluggedState = true;

				headsetUnplugged();
			}
		}

		public void setHeadsetUnpluggedState(boolean headsetUnplugged) {
			_headsetUnpluggedState = headsetUnplugged;
		}

		protected abstract void headsetUnplugged();

	}

}
