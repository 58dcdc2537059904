/*
 * Opens a system chooser to send an email through whichever app the user picks, filled in with
 * recipients, subject, body and file attachments when they are given.
 */
package com.alrofen.another_radio.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import com.alrofen.another_radio.R;

import java.io.File;
import java.util.ArrayList;

public class EmailUtil {

	/**
	 * send email to specific people
	 * @param context
	 * @param files if this parameter is not null,then add attachments
	 * @param emails
	 * @param subject
	 * @param content
	 */
	public static void sendMail(Context context, File[] files, String[] emails,
			String subject, String content) {

		final Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
		intent.setType("message/rfc822");

		// With no recipients only a warning toast is shown, and the chooser still opens with the
		// other fields.
		if (null == emails || emails.length == 0) {
			Toast.makeText(context, "No Email address!", Toast.LENGTH_LONG).show();
		} else {
			intent.putExtra(Intent.EXTRA_EMAIL, emails);
		}

		if (null != subject) {
			intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		}

		if (null != content) {
			intent.putExtra(Intent.EXTRA_TEXT, content);
		}
		ArrayList<Uri> uris = new ArrayList<Uri>();
		if (null != files && files.length != 0) {
			for (int i = 0; i < files.length; i++) {
				uris.add(Uri.fromFile(files[i]));
			}
		}

		// The stream extra is set even when no files were passed, as an empty list.
		intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
		context.startActivity(Intent.createChooser(intent, context.getString(R.string.send_mail)));
	}
}
