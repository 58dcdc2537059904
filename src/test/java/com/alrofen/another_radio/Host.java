/*
 * addMpegDecoder registers a pass-through audio/mpeg decoder with Robolectric's codec shadows so
 * the player can find one. idleUntil moves the paused main looper forward in small steps while
 * also sleeping in real time, so work on other threads and callbacks on the main thread can both
 * progress. serveUntil does the same, and in addition creates, starts and destroys RadioServiceAAC
 * whenever the app asks. The static service field is shared across calls and tests, so each test
 * must reset it and destroy it.
 */
package com.alrofen.another_radio;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import com.google.android.exoplayer2.mediacodec.MediaCodecUtil;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * What the host device gives the app under Robolectric: an MPEG audio decoder, and a main looper
 * whose clock moves while the player's threads work, and the services that the app starts and stops.
 */
public class Host {
	/**
	 * This is the one service instance the host runs. It is created on the first start request,
	 * reused for later ones and cleared when a stop request is seen.
	 */
	static ServiceController<RadioServiceAAC> service;

	public static void addMpegDecoder() {
		// ExoPlayer caches its decoder lookups, so the cache is cleared for the added codec to be
		// found.
		MediaCodecUtil.clearDecoderInfoCache();
		MediaFormat format = MediaFormat.createAudioFormat("audio/mpeg", 44100, 2);
		MediaCodecInfo info = MediaCodecInfoBuilder.newBuilder().setName("host.mp3.decoder")
				.setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
						.setMediaFormat(format).build())
				.build();
		ShadowMediaCodecList.addCodec(info);
		// Decoding is a copy: the app only needs the frames to pass through.
		ShadowMediaCodec.addDecoder("host.mp3.decoder",
				new ShadowMediaCodec.CodecConfig(8192, 8192, (in, out) -> out.put(in)));
	}

	/** As idleUntil, and runs the service that the app starts or stops, as the device would. */
	public static boolean serveUntil(BooleanSupplier condition, long timeoutMillis) throws InterruptedException {
		Application app = RuntimeEnvironment.getApplication();
		return idleUntil(() -> {
			// Each step takes at most one start request; any further queued request is handled on
			// a later step.
			Intent started = shadowOf(app).getNextStartedService();
			if (started != null) {
				// Only the first start creates the service. Later starts reuse it and just deliver
				// the new intent, as the platform does for a running service.
				if (service == null) {
					service = Robolectric.buildService(RadioServiceAAC.class, started).create();
				}
				service.withIntent(started).startCommand(0, 0);
			}
			// A stop request that arrives with no running service is consumed and ignored.
			if (shadowOf(app).getNextStoppedService() != null && service != null) {
				service.destroy();
				service = null;
			}
			// The condition is checked after the service work, so a test can wait for the service
			// itself to appear.
			return condition.getAsBoolean();
		}, timeoutMillis);
	}

	/** Runs the main looper in 10 ms steps until the condition holds or the time is up. */
	public static boolean idleUntil(BooleanSupplier condition, long timeoutMillis) throws InterruptedException {
		// The deadline uses the wall clock, not the looper's simulated clock.
		long end = System.currentTimeMillis() + timeoutMillis;
		// The condition is checked first, so one that already holds returns true without a single
		// step.
		while (!condition.getAsBoolean()) {
			// On timeout this returns false instead of failing, leaving the verdict to the caller.
			if (System.currentTimeMillis() > end) {
				return false;
			}
			// Moves the paused looper's clock 10 ms forward and runs whatever falls due, such as
			// delayed posts from the app.
			shadowOf(getMainLooper()).idleFor(Duration.ofMillis(10));
			// The real sleep gives the player's background threads time to work between steps.
			// Each step adds 10 ms of simulated time per at least 5 ms of real time, so simulated
			// time runs at most twice as fast as real time.
			Thread.sleep(5);
		}
		return true;
	}
}
