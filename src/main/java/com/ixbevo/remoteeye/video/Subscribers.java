/*
 * Holds up to three OpenTok subscribers for a session: audio, video and screen share, each built
 * from a stream for the activity. A create call replaces the stored subscriber in its slot.
 * destroy tears down each existing subscriber and clears its slot. pause and resume toggle
 * receiving only on the audio and video subscribers.
 */
package com.ixbevo.remoteeye.video;

import com.opentok.android.Stream;
import com.opentok.android.Subscriber;
import com.ixbevo.remoteeye.MainActivity;

public class Subscribers {

	private Subscriber otSubscriberAudio;
	private Subscriber otSubscriberVideo;
	private Subscriber otSubscriberShareScreen;

	public Subscriber getOtSubscriberAudio() {
		return otSubscriberAudio;
	}

	public Subscriber getOtSubscriberShareScreen() {
		return otSubscriberShareScreen;
	}

	public Subscriber getOtSubscriberVideo() {
		return otSubscriberVideo;
	}

	public void createSubscriberAudio(MainActivity mainActivity, Stream stream) {
		otSubscriberAudio = new Subscriber.Builder(mainActivity, stream).build();
	}

	public void createSubscriberVideo(MainActivity mainActivity, Stream stream) {
		otSubscriberVideo = new Subscriber.Builder(mainActivity, stream).build();
	}

	public void createSubscriberShareScreen(MainActivity mainActivity,
											Stream stream) {
		otSubscriberShareScreen = new Subscriber.Builder(mainActivity, stream).build();
	}

	/**
	 * Each slot is nulled after destroy, so a second call, or one with empty slots, does nothing.
	 */
	public void destroy() {

		if (otSubscriberAudio != null) {
			otSubscriberAudio.destroy();
			otSubscriberAudio = null;
		}

		if (otSubscriberVideo != null) {
			otSubscriberVideo.destroy();
			otSubscriberVideo = null;
		}

		if (otSubscriberShareScreen != null) {
			otSubscriberShareScreen.destroy();
			otSubscriberShareScreen = null;
		}
	}

	/**
	 * Stops receiving without destroying the subscribers; resume turns audio and video back on.
	 */
	public void pause(){
		if (otSubscriberAudio != null) {
			otSubscriberAudio.setSubscribeToAudio(false);
		}
		if (otSubscriberVideo != null) {
			otSubscriberVideo.setSubscribeToVideo(false);
		}
	}

	public void resume(){
		if (otSubscriberAudio != null) {
			otSubscriberAudio.setSubscribeToAudio(true);
		}
		if (otSubscriberVideo != null) {
			otSubscriberVideo.setSubscribeToVideo(true);
		}
	}


}
