/*
 * Screen of actions that set a sleep timer, share the app, open store pages, show an about dialog
 * with a feedback mail button, and exit. A Handler loop redraws the remaining sleep time from the
 * App object once a second. onResume starts that loop, and onPause stops it through the paused
 * flag, so it runs only while the screen is visible.
 */
package com.alrofen.another_radio;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.alrofen.another_radio.util.EmailUtil;

public class MoreActivity extends Activity {
	private Handler handler;
	/**
	 * True between onPause and onResume. While it is set, the next countdown message ends the loop
	 * by not posting another.
	 */
	private boolean paused;
	private App app;
	private TextView timerButton;
	private AlertDialog timerDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		app = (App) getApplication();
		setContentView(R.layout.activity_more);
		timerButton = (TextView) findViewById(R.id.pick_timer_button);
		// Refreshes the sleep timer countdown once a second while visible.
		handler = new Handler(new Handler.Callback() {

			@Override
			public boolean handleMessage(Message msg) {
				if (msg.what == 0) {
					if (!paused) {
						int count = app.getSleepTimer();
						// A count of zero or less means no timer is set, and the off label is
						// shown.
						if (count <= 0) {
							timerButton.setText(getString(R.string.off));
						} else {
							// Seconds become zero-padded minutes and seconds: 905 gives 15 and 5,
							// shown as 15:05. Minutes are not capped at 59, so 7200 shows 120:00.
							int minute = count / 60;
							int second = count % 60;
							timerButton
									.setText((minute < 10 ? "0" + minute
											: minute)
											+ ":"
											+ (second < 10 ? "0" + second
													: second));
						}
						// Re-posting itself after 1000 ms is what keeps the label ticking while
						// the screen is visible.
						handler.sendEmptyMessageDelayed(0, 1000);
					}
				}
				return false;
			}
		});

	}

	public void clickBack(View v) {
		finish();
	}

	@Override
	protected void onPause() {
		super.onPause();
		paused = true;
	}

	@Override
	protected void onResume() {
		super.onResume();
		paused = false;
		// Starts the refresh loop at once, so the label is current as soon as the screen shows.
		handler.sendEmptyMessage(0);
	}

	@SuppressLint("InflateParams")
	public void clickPickTime(View v) {
		// The picker dialog is built on the first click and reused afterwards; later calls only
		// show it again.
		if (timerDialog == null) {
			View view = LayoutInflater.from(this).inflate(
					R.layout.timer_pick_view, null, false);
			timerDialog = new AlertDialog.Builder(this).show();
			// The custom view is set on the window after show(), because showing the AlertDialog
			// installs its own content, which would replace a view set earlier.
			timerDialog.getWindow().setContentView(view);
		} else {
			timerDialog.show();
		}
	}

	public void clickShare(View v) {
		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("text/plain");
		shareIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.share_title));
		shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.share_text));
		startActivity(Intent.createChooser(shareIntent, getString(R.string.share_title)));
	}

	public void clickRate(View v) {
		openUrl("https://play.google.com/store/apps/details?id=com.alrofen.another_radio");
	}

	@SuppressLint("InflateParams")
	public void clickAbout(View v) {
		// A new about dialog and view are inflated on every click; nothing is cached here.
		View view = LayoutInflater.from(this).inflate(R.layout.about_view, null, false);
		AlertDialog dialog = new AlertDialog.Builder(this).show();
		View button = view.findViewById(R.id.feedback_button);
		button.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				EmailUtil.sendMail(MoreActivity.this, null, new String[] {
						"feedback@mail.example"
				}, "Another Radio Feedback",
						"Feedback for Another Radio:");
			}
		});
		dialog.getWindow().setContentView(view);
	}

	public void clickExit(View v) {
		Intent intent = new Intent(this, MainActivity.class);
		// CLEAR_TOP removes this screen and any others above an existing MainActivity, and the
		// close extra is passed for that activity to read.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("close", true);
		startActivity(intent);
	}
	
	public void clickMoreApp(View v) {
		openUrl("https://play.google.com/store/apps/developer?id=Example+Developer");
	}
	
	public void clickAD1(View v) {
		openUrl("https://play.google.com/store/apps/details?id=com.alrofen.stereo_game");
	}
	
	public void clickAD2(View v) {
		openUrl("https://play.google.com/store/apps/details?id=com.alrofen.flashgameplayer");
	}
	
	public void clickAD3(View v) {
		openUrl("https://play.google.com/store/apps/details?id=com.alrofen.double_camera");
	}
	
	public void clickAD4(View v) {
		openUrl("https://play.google.com/store/apps/details?id=net.alrofen.microphone_amplifier");
	}
	
	private void openUrl(String url) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(Uri.parse(url));
		this.startActivity(intent);
	}
	
	public void clickTimer(View v) {
		// Dismisses the picker first, then maps the tapped id to seconds. For example, timer_90
		// gives 90 * 60 = 5400, and timer_off gives 0, which the countdown shows as off. An id not
		// listed here leaves the timer unchanged.
		if (timerDialog != null) {
			timerDialog.dismiss();
		}
		switch (v.getId()) {
		case R.id.timer_15:
			app.setSleepTimer(15 * 60);
			break;
		case R.id.timer_30:
			app.setSleepTimer(30 * 60);
			break;
		case R.id.timer_60:
			app.setSleepTimer(60 * 60);
			break;
		case R.id.timer_90:
			app.setSleepTimer(90 * 60);
			break;
		case R.id.timer_120:
			app.setSleepTimer(120 * 60);
			break;
		case R.id.timer_off:
			app.setSleepTimer(0);
			break;
		}
	}

}
