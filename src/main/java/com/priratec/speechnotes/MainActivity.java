/*
 * Lets the user dictate or type a note and post it to a remote notes service under a personal
 * link. On creation the activity checks the "UserInfo" preferences for a stored link and, if there
 * is none, calls firstAuthHandler, which fetches a link and hash and saves them. postText,
 * visitMyLink and shareMyLink later read those same two preference keys. The speak button opens
 * the platform speech recognizer, whose result reaches the text box through onActivityResult, and
 * both network calls run asynchronously behind a progress dialog that their callbacks dismiss.
 */
package com.priratec.speechnotes;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * 
 * Provides elements and handlers to post notes to the server.
 * 
 * 
 */
public class MainActivity extends Activity {

	/**
	 * Tags the recognizer request so onActivityResult can tell its result apart from any other
	 * activity result; both places must use this same value.
	 */
	private int SPEECH_REQUEST_CODE = 1234;

	/**
	 * Shows a short toast
	 * 
	 * @param mess
	 *            Message to be pushed
	 */
	private void makeToast(String mess) {
		Toast toast = Toast.makeText(getApplicationContext(), mess,
				Toast.LENGTH_SHORT);
		toast.show();
	}

	/**
	 * Asks the API to generate a new link and stores it
	 */
	private void firstAuthHandler() {
		// The dialog is final so both callbacks can reach it, and it is dismissed on success and
		// on failure alike.
		final ProgressDialog dialog = new ProgressDialog(this);
		dialog.setMessage("Creating your link...");
		dialog.setIndeterminate(true);
		dialog.show();
		AsyncHttpClient client = new AsyncHttpClient();
		client.get("http://memohost.example/api/firstauth",
				new AsyncHttpResponseHandler() {
					@Override
					public void onSuccess(String response) {
						dialog.dismiss();
						System.out.println("firstAuthHandler's running");
						System.out.println(response);
						String error = null;
						String link = null;
						String hash = null;

						try {
							// A response that is not JSON or lacks an "error" key throws here and
							// lands in the catch below; an empty "error" means success, and then
							// "url" and "hash" must also be present.
							JSONObject j = new JSONObject(response);
							error = j.getString("error");
							if (error.length() == 0) {
								link = j.getString("url");
								hash = j.getString("hash");

							} else {
								makeToast(error);
							}
						} catch (Exception e) {
							// Nulling error makes sure the save step below is skipped after any
							// parse failure, even one thrown after an empty error was already
							// read.
							error = null;
							makeToast("JSON parsing error");
						}

						// Saving only on an empty error keeps the previous link and hash when the
						// server reports a problem; commit writes before the toast shows the new
						// address.
						if (error != null && error.length() == 0) {

							SharedPreferences settings = getSharedPreferences(
									"UserInfo", MODE_PRIVATE);
							SharedPreferences.Editor editor = settings.edit();
							editor.putString("link", link);
							editor.putString("hash", hash);
							editor.commit();
							makeToast("New link: http://memohost.example/v/"
									+ link);
						}
					}

					@Override
					public void onFailure(Throwable e, String content) {
						dialog.dismiss();
					}
				});
	}

	/**
	 * Handles 'Post' button pushing.
	 * 
	 * @param text
	 *            Text to be posted
	 */
	private void postText(String text) {
		final ProgressDialog dialog = new ProgressDialog(this);
		dialog.setMessage("Posting...");
		dialog.setIndeterminate(true);
		dialog.show();
		System.out.println("Post Text activate");
		SharedPreferences settings = getSharedPreferences("UserInfo", MODE_PRIVATE);
		// Missing preferences default to empty strings, so a post made before a link has been
		// stored still goes out, with empty link and hash fields.
		final String link = settings.getString("link", "");
		final String hash = settings.getString("hash", "");
		RequestParams params = new RequestParams();
		params.put("link", link);
		params.put("text", text);
		params.put("hash", hash);
		AsyncHttpClient client = new AsyncHttpClient();
		client.post("http://memohost.example/api/postdata", params,
				new AsyncHttpResponseHandler() {

					@Override
					public void onSuccess(String response) {
						dialog.dismiss();
						System.out.println(response);

						try {
							JSONObject j = new JSONObject(response);
							String error = j.getString("error");
							// Any non-empty error text from the server gives the same generic
							// toast; the server's message itself is not shown.
							if (error.length() == 0) {

								makeToast("Successfully posted");
							}

							else {
								makeToast("Failed. Server error.");
							}

						} catch (Exception e) {
							makeToast("Failed. JSON parse error.");
						}

					}

					@Override
					public void onFailure(Throwable e, String content) {
						// On a network failure the dialog is closed and no message is shown.
						dialog.dismiss();
					}
				});
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		// Assign buttons and textboxes
		Button pushButton = findViewById(R.id.button1);
		Button clearButton = findViewById(R.id.button2);
		Button speakButton = findViewById(R.id.button3);
		final EditText text = findViewById(R.id.editText1);
		text.setHint("Click on the button above to record a note");

		// Reading saved preferences (we need link!)
		SharedPreferences settings = getSharedPreferences("UserInfo", MODE_PRIVATE);
		// An empty value, including one never stored, triggers a new link request each time the
		// activity is created.
		String link = settings.getString("link", "");

		if (link.length() == 0) {
			// if no link
			firstAuthHandler();
		} else {
			System.out.println("link is already in defaults");
		}

		pushButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Texts shorter than two characters are refused: "a" gets the toast, while "ok" is
				// posted.
				if (text.getText().toString().length() < 2)
					makeToast("Too short");
				else
					postText(text.getText().toString());
			}
		});

		clearButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				text.setText("");

			}
		});

		speakButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(
						RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
				intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
						RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
				intent.putExtra(RecognizerIntent.EXTRA_PROMPT, "Listening");
				intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1000);
				// The recognizer's answer comes back through onActivityResult, tagged with
				// SPEECH_REQUEST_CODE.
				startActivityForResult(intent, SPEECH_REQUEST_CODE);

			}
		});

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled recognitions and other request codes are ignored, which leaves the text box
		// unchanged.
		if (requestCode == SPEECH_REQUEST_CODE && resultCode == RESULT_OK) {
			ArrayList<String> matches = data
					.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
			if (matches.size() == 0) {
				makeToast("Heard nothing");
			} else {
				// Only the first match is used; it replaces the box's current text rather than
				// being added to it.
				String heard = matches.get(0);
				EditText text = findViewById(R.id.editText1);
				text.setText(heard);
			}
		}
	}

	/**
	 * Handles 'Visit my link' menu item. Just opens the link in any default
	 * browser.
	 */
	private void visitMyLink() {
		SharedPreferences settings = getSharedPreferences("UserInfo", MODE_PRIVATE);
		// With no stored link the appended part is empty, so the browser opens the bare /v/
		// address.
		String link = "http://memohost.example/v/"
				+ settings.getString("link", "");
		Uri uriUrl = Uri.parse(link);
		Intent launchBrowser = new Intent(Intent.ACTION_VIEW, uriUrl);
		startActivity(launchBrowser);
	}

	/**
	 * Handles 'Share my link' menu item. Formats your link and allows you to
	 * share it using e-mail, etc.
	 */
	private void shareMyLink() {
		SharedPreferences settings = getSharedPreferences("UserInfo", MODE_PRIVATE);
		String link = "http://memohost.example/v/"
				+ settings.getString("link", "");

		// ACTION_SEND with type text/plain lets the user pick any app that accepts shared text,
		// and the full link is the only content.
		Intent sendIntent = new Intent();
		sendIntent.setAction(Intent.ACTION_SEND);
		sendIntent.putExtra(Intent.EXTRA_TEXT, link);
		sendIntent.setType("text/plain");
		startActivity(sendIntent);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// Requesting a new link overwrites the stored link and hash once the server answers with
		// an empty error.
		case R.id.get_new_link:
			firstAuthHandler();
			break;
		case R.id.visit_link:
			visitMyLink();
			break;
		case R.id.share_link:
			shareMyLink();
			break;
		default:
			break;
		}

		// True is returned for every item, including unknown ones, so each selection is reported
		// as handled.
		return true;
	}

}
