/*
 * Runs the sign-in screen. It authenticates against a web API with HTTP Basic credentials and
 * saves the returned identity and token in the "Login" shared preferences. It then chains
 * asynchronous calls: a configuration lookup sets ShowImage, which feeds a driver or client
 * approval lookup, which starts the matching activity or, for a suspended driver, a suspension
 * dialog. Every follow-up request reads the Token committed by the login step, so that step must
 * finish first. Side paths fetch a driver count, send a forgot-password request and download a
 * policy PDF on a worker thread with progress text. mDialog and isApproved are shared across these
 * callbacks.
 */
package com.telnovan.nspandroidapp;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.text.Html;
import android.util.Base64;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.UnsupportedCharsetException;

import org.apache.http.Header;
import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends ActionBarActivity {

	Button btnLogin, btnCancel;
	EditText txtUserName, txtPassword;
	TextView text_loading;
	/**
	 * Content length reported by the PDF download; it can be -1 when the server sends no length,
	 * which the progress code checks for.
	 */
	int totalsize;
	/**
	 * A single non-cancelable progress dialog that several requests show and dismiss, so whichever
	 * callback finishes first hides it.
	 */
	ProgressDialog mDialog;
	/**
	 * Written by the approval callbacks and read later by the suspension dialog's Close button, so
	 * it holds the result of the most recent approval lookup.
	 */
	Boolean isApproved = false;
	int downloadedSize = 0;
	/**
	 * Download progress in percent, 0 to 100, or 0 when the total size is unknown.
	 */
	float per = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);

		ActionBar ab = getSupportActionBar();
		ab.setDisplayShowHomeEnabled(true);
		ab.setIcon(R.mipmap.nsp_logo);
		ab.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#093C71")));
		ab.setTitle(Html.fromHtml("<i>" + getResources().getString(R.string.app_name) + "</i>"));

		mDialog = new ProgressDialog(this);
		mDialog.setMessage("Loading");
		mDialog.setCancelable(false);

		// Needs no token, so it runs before any login state exists.
		GetDriverCount();

		// checkSavedLogin always returns false, so the form listeners are wired even while a login
		// with stored credentials is running.
		if (checkSavedLogin() == false) {
			btnLogin = (Button) findViewById(R.id.btnLogin);
			txtUserName = (EditText) findViewById(R.id.txtUserName);
			txtPassword = (EditText) findViewById(R.id.txtPassword);
			btnCancel = (Button) findViewById(R.id.btnCancel);

			btnLogin.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View arg0) {
					checkLogin(txtUserName.getText().toString(),
							txtPassword.getText().toString());
				}
			});

			btnCancel.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View arg0) {
					finish();
				}
			});

			TextView SignUp = (TextView) findViewById(R.id.SignUp);
			SignUp.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View arg0) {
					Intent intent = new Intent(LoginActivity.this, SignUpActivity.class);
					startActivity(intent);
				}
			});

			TextView forgot_password = (TextView) findViewById(R.id.forgot_password);
			forgot_password.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View arg0) {
					ForgotPassword();
				}
			});

			TextView privacy = (TextView) findViewById(R.id.privacy);
			privacy.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View arg0) {
					// text_loading is assigned only here, before OpenPDF, because setText and
					// setTextError write to it from the download thread.
					text_loading = (TextView) findViewById(R.id.text_loading);
					OpenPDF();
				}
			});
		}

	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Clearing on every prepare removes the items inflated in onCreateOptionsMenu, so the
		// action bar shows no menu entries.
		menu.clear();
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_login, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		item.getItemId();

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Posts to the login endpoint with a Basic header. On success it stores the identity and
	 * Token, then routes to the password-reset screen or the role-specific image and approval
	 * chain. On failure it shows an error only for status 401.
	 */
	private void checkLogin(final String UserName, final String Password) {

		AsyncHttpClient client = new AsyncHttpClient();
		mDialog.show();
		String url = getResources().getString(R.string.web_api_url);
		// Base64.DEFAULT ends its output with a newline, which would break the header, so the
		// result is trimmed; for example "a:b" becomes "YTpi".
		String auth = Base64.encodeToString((UserName + ":" + Password)
				.getBytes(), Base64.DEFAULT).trim();
		client.addHeader("Authorization", "Basic " + auth);
		client.post(url + "login", null, new JsonHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers,
					JSONObject response) {
				try {
					mDialog.dismiss();
					// The presence of UserId is what marks a login as accepted; any other body is
					// treated as wrong credentials even with a 2xx status.
					if (response.has("UserId")) {

						String token = "";
						// The token comes from a response header named exactly Token, where the
						// match is case-sensitive. If several headers match, the last one wins,
						// and the token stays empty if none does.
						for (Header header : headers) {
							if (header.getName().equals("Token"))
								token = header.getValue();
						}
						String UserId = response.getString("UserId");
						String roleType = "";
						String Name = "";
						int EntId = 0;
						// Role parsing sits in its own try so a malformed body still saves the
						// login. An exception skips the rest of the block, so a FirstName without
						// a LastName leaves Name empty and EntId 0.
						if (response.has("Role")) {
							try {
								if (response.getJSONObject("Role").has("RoleType")) {
									JSONObject joRoleType = response.getJSONObject("Role").getJSONObject("RoleType");
									if (joRoleType.has("RoleTypeName"))
										roleType = joRoleType.getString("RoleTypeName");
								}

								if (response.has("FirstName"))
									Name = response.getString("FirstName") + " " + response.getString("LastName");

								// EntId takes DriverId for a driver role and ClientId for a client
								// role, and stays 0 for any other role.
								if (roleType.equalsIgnoreCase("driver") && response.has("DriverId"))
									EntId = response.getInt("DriverId");

								if (roleType.equalsIgnoreCase("client") && response.has("ClientId"))
									EntId = response.getInt("ClientId");

							} catch (Exception ex) {
								ex.printStackTrace();
							}
						}
						SharedPreferences sp = getSharedPreferences("Login", Context.MODE_PRIVATE);
						SharedPreferences.Editor Ed = sp.edit();
						Ed.putString("UserId", UserId);
						Ed.putString("UserName", UserName);
						Ed.putString("Password", Password);
						Ed.putString("Token", token);
						Ed.putString("RoleType", roleType);
						Ed.putString("Name", Name);
						Ed.putInt("EntId", EntId);
						// commit writes synchronously, so the Token is in preferences before
						// CheckShowDriverImage or CheckShowClientImage reads it.
						Ed.commit();
						// Nothing further happens after saving unless the response carries
						// IsPasswordReset.
						if (response.has("IsPasswordReset")) {
							// A JSON null reads back as the string "null" and is mapped to false;
							// any other value goes through getBoolean.
							Boolean resetpwd = response.getString("IsPasswordReset").toString().equals("null") ? false : response.getBoolean("IsPasswordReset");
							if (resetpwd == true) {
								Intent intent = new Intent(LoginActivity.this, ChangePasswordActivity.class);
								intent.putExtra("Reset", resetpwd);
								startActivity(intent);
							} else {
								// Any role other than driver, including an empty one, takes the
								// client path.
								if (roleType.equalsIgnoreCase("driver")) {
									CheckShowDriverImage();
								} else {
									CheckShowClientImage();
								}
								startService(new Intent(LoginActivity.this, MessageReceivingService.class));
							}
						}
					} else {
						Toast.makeText(getApplicationContext(),
								"Wrong Credentials", Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			public void onFailure(int statusCode, Header[] headers,
					Throwable throwable, JSONObject response) {
				mDialog.dismiss();
				if (statusCode == 401)
					Toast.makeText(getApplicationContext(),
							"Wrong Credentials", Toast.LENGTH_SHORT).show();
			}

			// String-body failures are forwarded with a null JSON body so they share the dismiss
			// and 401 handling.
			public void onFailure(int statusCode, Header[] headers,
					String responseString, Throwable throwable) {
				onFailure(statusCode, headers, throwable, (JSONObject) null);
			}
		});

	}

	/**
	 * Starts a login with the stored UserName and Password when a name is saved; its result
	 * arrives asynchronously, so the return value reflects none of it.
	 */
	private boolean checkSavedLogin() {

		SharedPreferences sp1 = getSharedPreferences("Login", Context.MODE_PRIVATE);
		String UserName = sp1.getString("UserName", "");
		String Password = sp1.getString("Password", "");

		if (UserName != "") {
			checkLogin(UserName, Password);
		}
		return false;
	}

	/**
	 * Shows a dialog asking for an email. An empty field after trimming gets a "required" error
	 * and an address rejected by Common.isValidMail gets an "invalid" error. Otherwise the
	 * untrimmed text is sent and the dialog closes.
	 */
	private void ForgotPassword() {
		final Dialog dialog = new Dialog(this);
		dialog.setContentView(R.layout.forgot_password);
		dialog.setTitle("Forgot Password");

		Button submitButton = (Button) dialog.findViewById(R.id.btn_submit);
		submitButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				EditText text_email = (EditText) dialog.findViewById(R.id.text_email);

				if (text_email.getText().toString().trim().equals("")) {
					text_email.setError("Email is required!");
				} else if (!Common.isValidMail(text_email.getText().toString())) {
					text_email.setError("Email is not valid!");
				} else {
					PasswordDetails(text_email.getText().toString());
					dialog.dismiss();
				}
			}
		});

		Button cancelButton = (Button) dialog.findViewById(R.id.btn_cancel);
		cancelButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View view) {
				dialog.dismiss();
			}
		});
		dialog.show();
	}

	/**
	 * Sends a PUT with the body {"UserName": email} and a Bearer header built from the saved
	 * Token, which is an empty string when none is stored.
	 */
	private void PasswordDetails(String email) {
		JSONObject user = new JSONObject();

		try {
			user.put("UserName", email);
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		try {
			AsyncHttpClient client = new AsyncHttpClient();
			String token = getSharedPreferences("Login", Context.MODE_PRIVATE).getString("Token",
					"");
			client.addHeader("Authorization", "Bearer " + token);
			String url = getResources().getString(R.string.web_api_url)
					+ "users/forgetPassword";
			StringEntity entity = new StringEntity(user.toString(), "UTF-8");
			client.put(this.getBaseContext(), url, entity, "application/json",
					new JsonHttpResponseHandler() {
						@Override
						public void onSuccess(int statusCode, Header[] headers,
								JSONObject response) {
							Toast.makeText(
									getApplicationContext(),
									"New Password has been sent to your email",
									Toast.LENGTH_SHORT).show();
						}

						@Override
						public void onFailure(int statusCode, Header[] headers,
											  Throwable throwable, JSONObject response) {
							// Without a JSON body a generic message is shown; otherwise the body's
							// Message, which optString turns into an empty string if the key is
							// absent.
							Toast.makeText(
									getApplicationContext(),
									response != null ? response.optString("Message") : "Some error occured try again.",
									Toast.LENGTH_LONG).show();
						}
					});
		} catch (UnsupportedCharsetException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Fetches driver personal details, maps JSON null fields to false, and stores the approval,
	 * submission, type and suspension flags. It then routes: showImage true opens the driver
	 * dashboard; otherwise a suspended driver sees the suspension message and any other driver
	 * goes to the ad list.
	 */
	public void GetDriverApproved(final Boolean showImage) {
		String url = getResources().getString(R.string.web_api_url)
				+ "drivers/personalDetails";
		AsyncHttpClient client = new AsyncHttpClient();
		try {
			String token = getSharedPreferences("Login", Context.MODE_PRIVATE).getString("Token", "");
			client.addHeader("Authorization", "Bearer " + token);
			client.get(url, new JsonHttpResponseHandler() {

				@Override
				public void onSuccess(int statusCode, Header[] headers,
						JSONObject response) {
					String drivertypeName = "";
					Boolean submitted = false;

					// optString gives "" for a missing key, so only an explicit null ApprovedDate
					// counts as unapproved; a missing key counts as approved.
					isApproved = response.optString("ApprovedDate").toString().equals("null") ? false : true;
					Boolean IsSuspended = response.optString("IsSuspended").toString().equals("null") ? false : response.optBoolean("IsSuspended");
					Boolean IsSuspendedByJob = response.optString("IsSuspendedByJob").toString().equals("null") ? false : response.optBoolean("IsSuspendedByJob");
					Boolean IsSubmittedForReview = response.optString("IsSubmittedForReview").toString().equals("null") ? false : response.optBoolean("IsSubmittedForReview");

					// A null driverType leaves the type empty; a driverType whose DriverTypeName
					// is null stores "Done"; a JSONException leaves it empty.
					if (!response.optString("driverType").equals("null")) {
						try {
							if (response.getJSONObject("driverType").getString("DriverTypeName").toString().equals("null")) {
								drivertypeName = "Done";
							} else {
								drivertypeName = response.getJSONObject("driverType").getString("DriverTypeName");
							}
						} catch (JSONException e) {
						}
					}

					if (response.optString("SubmittedForApprovalDate").equals("null"))
						submitted = false;
					else
						submitted = true;

					SharedPreferences sp = getSharedPreferences("Login", Context.MODE_PRIVATE);
					SharedPreferences.Editor Ed = sp.edit();
					Ed.putBoolean("Approved", isApproved);
					Ed.putBoolean("Submitted", submitted);
					Ed.putString("DriverType", drivertypeName);
					Ed.putBoolean("IsSuspended", IsSuspended);
					Ed.putBoolean("IsSuspendedByJob", IsSuspendedByJob);
					Ed.putBoolean("IsSubmittedForReview", IsSubmittedForReview);
					Ed.commit();

					// The image flag is checked before suspension, so a suspended driver with
					// showImage true still reaches the dashboard.
					if (showImage) {
						Intent intent = new Intent(LoginActivity.this,
								DriverDashboardActivity.class);
						intent.putExtra("Type", "Dashboard");
						intent.putExtra("Approved", isApproved);
						startActivity(intent);
					} else {
						if (IsSuspended) {
							ShowSuspendedMessage();
						} else {
							Intent intent = new Intent(LoginActivity.this, RunAdListActivity.class);
							intent.putExtra("Type", "Dashboard");
							intent.putExtra("Approved", isApproved);
							startActivity(intent);
						}
					}
				}

				public void onFailure(int statusCode, Header[] headers,
									  Throwable throwable, JSONObject response) {
					// The toast text comes from throwable.getMessage().
					Toast.makeText(getApplicationContext(), "Error: " + statusCode + " " + throwable.getMessage(), Toast.LENGTH_LONG).show();
				}
			});
		} catch (Exception e) {
			Toast.makeText(getApplicationContext(), "Error: " + e.getMessage(), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Client version of the approval lookup. It stores the approval, submission, first-approval
	 * and suspension flags, then opens the client dashboard when showImage is true and the driver
	 * list otherwise. Suspension is stored but does not change the route here.
	 */
	public void GetClientApproved(final Boolean showImage) {
		String url = getResources().getString(R.string.web_api_url) + "clients/generalDetails";
		AsyncHttpClient client = new AsyncHttpClient();
		try {
			String token = getSharedPreferences("Login", Context.MODE_PRIVATE).getString("Token", "");
			client.addHeader("Authorization", "Bearer " + token);
			client.get(url, new JsonHttpResponseHandler() {
				@Override
				public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
					isApproved = response.optString("ApprovedDate").toString().equals("null") ? false : true;
					Boolean submitted = response.optString("SubmittedForApprovalDate").toString().equals("null") ? false : true;
					// Computed with the same test as isApproved, so the two stored values always
					// match.
					Boolean firstApproval = response.optString("ApprovedDate").toString().equals("null") ? false : true;
					Boolean IsSuspended = response.optString("IsSuspended").toString().equals("null") ? false : response.optBoolean("IsSuspended");

					SharedPreferences sp = getSharedPreferences("Login", Context.MODE_PRIVATE);
					SharedPreferences.Editor Ed = sp.edit();
					Ed.putBoolean("Approved", isApproved);
					Ed.putBoolean("Submitted", submitted);
					Ed.putBoolean("FirstApproval", firstApproval);
					Ed.putBoolean("IsSuspended", IsSuspended);
					Ed.commit();

					if (showImage) {
						Intent intent = new Intent(LoginActivity.this, ClientDashboardActivity.class);
						intent.putExtra("Approved", isApproved);
						startActivity(intent);
					} else {
						Intent intent = new Intent(LoginActivity.this, DriverListActivity.class);
						intent.putExtra("Approved", isApproved);
						startActivity(intent);
					}
				}

				public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject response) {
					Toast.makeText(getApplicationContext(), "Error: " + statusCode + " " + throwable.getMessage(), Toast.LENGTH_LONG).show();
				}
			});
		} catch (Exception e) {
			Toast.makeText(getApplicationContext(), "Error: " + e.getMessage(), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Reads the ShowDashboardImage setting and stores it as ShowImage before calling
	 * GetDriverApproved. A null value or a failed request defaults to true. parseBoolean makes any
	 * value other than a case-insensitive "true" false, so "yes" gives false. A missing key throws
	 * JSONException, which only dismisses the dialog and stops the chain.
	 */
	public void CheckShowDriverImage() {
		String url = getResources().getString(R.string.web_api_url)
				+ "ApplicationConfiguration?key=ShowDashboardImage";
		AsyncHttpClient client = new AsyncHttpClient();
		mDialog.show();
		try {
			String token = getSharedPreferences("Login", Context.MODE_PRIVATE).getString("Token", "");
			client.addHeader("Authorization", "Bearer " + token);
			client.get(url, new JsonHttpResponseHandler() {

				@Override
				public void onSuccess(int statusCode, Header[] headers,
						JSONObject response) {
					mDialog.dismiss();
					try {
						Boolean showImage = response.getString("ApplicationConfigurationValue").toString().equals("null") ? true : Boolean.parseBoolean(response.getString("ApplicationConfigurationValue"));
						SharedPreferences sp = getSharedPreferences("Login", Context.MODE_PRIVATE);
						SharedPreferences.Editor Ed = sp.edit();
						Ed.putBoolean("ShowImage", showImage);
						Ed.commit();

						GetDriverApproved(showImage);

					} catch (JSONException e) {
						e.printStackTrace();
					}
				}

				public void onFailure(int statusCode, Header[] headers,
						Throwable throwable, JSONObject response) {
					mDialog.dismiss();
					Boolean showImage = true;
					SharedPreferences sp = getSharedPreferences("Login", Context.MODE_PRIVATE);
					SharedPreferences.Editor Ed = sp.edit();
					Ed.putBoolean("ShowImage", showImage);
					Ed.commit();

					GetDriverApproved(showImage);
				}
			});
		} catch (Exception e) {
			Toast.makeText(getApplicationContext(), "Error: " + e.getMessage(), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Same flow as CheckShowDriverImage, with the client-login configuration key, continuing into
	 * GetClientApproved.
	 */
	public void CheckShowClientImage() {
		String url = getResources().getString(R.string.web_api_url)
				+ "ApplicationConfiguration?key=ShowDashboardImageforClientLogin";
		AsyncHttpClient client = new AsyncHttpClient();
		mDialog.show();
		try {
			String token = getSharedPreferences("Login", Context.MODE_PRIVATE).getString("Token", "");
			client.addHeader("Authorization", "Bearer " + token);
			client.get(url, new JsonHttpResponseHandler() {

				@Override
				public void onSuccess(int statusCode, Header[] headers,
						JSONObject response) {
					mDialog.dismiss();
					try {
						Boolean showImage = response.getString(
								"ApplicationConfigurationValue").toString()
								.equals("null") ? true : Boolean
								.parseBoolean(response
										.getString("ApplicationConfigurationValue"));

						SharedPreferences sp = getSharedPreferences("Login", Context.MODE_PRIVATE);
						SharedPreferences.Editor Ed = sp.edit();
						Ed.putBoolean("ShowImage", showImage);
						Ed.commit();
						GetClientApproved(showImage);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}

				public void onFailure(int statusCode, Header[] headers,
						Throwable throwable, JSONObject response) {
					Boolean showImage = true;
					SharedPreferences sp = getSharedPreferences("Login", Context.MODE_PRIVATE);
					SharedPreferences.Editor Ed = sp.edit();
					Ed.putBoolean("ShowImage", showImage);
					Ed.commit();
					// Dismissing after the commit rather than before makes no difference, since
					// both run on the same callback thread before GetClientApproved.
					mDialog.dismiss();
					GetClientApproved(showImage);
				}
			});
		} catch (Exception e) {
			Toast.makeText(getApplicationContext(), "Error: " + e.getMessage(), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * The download is blocking network I/O, so it runs on a new thread; UI changes go through
	 * setText and setTextError. A null file means an error message has already been shown.
	 */
	void OpenPDF() {
		new Thread(new Runnable() {
			public void run() {
				setText("");
				File pdf = downloadAndOpenPDF();
				if (pdf == null)
					return;
				Uri path = Uri.fromFile(pdf);
				try {
					Intent objIntent = new Intent(Intent.ACTION_VIEW);
					objIntent.setDataAndType(path, "application/pdf");
					objIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(objIntent);
				} catch (ActivityNotFoundException e) {
					setTextError("No Application available to view PDF.", Color.RED);
				}
			}
		}).start();
	}

	/**
	 * Downloads the policy PDF from the pgway_url base into a folder on external storage while
	 * reporting progress. It returns the file only when the whole stream was copied, and null on
	 * any failure.
	 */
	private File downloadAndOpenPDF() {
		File file = null;
		boolean complete = false;
		String dwnload_file_path = getString(R.string.pgway_url) + "Images/BBH_Privacy_Policy.pdf";

		try {
			URL url = new URL(dwnload_file_path);
			HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
			String extStorageDirectory = Environment.getExternalStorageDirectory().toString();
			File folder = new File(extStorageDirectory, "BBH");
			folder.mkdir();

			file = new File(folder, " BBH_Privacy_Policy.pdf");

			try {
				file.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}

			FileOutputStream fileOutput = null;
			InputStream inputStream = null;
			try {
				fileOutput = new FileOutputStream(file);
				inputStream = urlConnection.getInputStream();
				setText("Starting download...");
				totalsize = urlConnection.getContentLength();
				downloadedSize = 0;
				// A 1 MiB buffer; read returns 0 or -1 to end the loop.
				byte[] buffer = new byte[1024 * 1024];
				int bufferLength = 0;

				while ((bufferLength = inputStream.read(buffer)) > 0) {
					fileOutput.write(buffer, 0, bufferLength);
					downloadedSize += bufferLength;

					// For example, 1,024,000 of 2,048,000 bytes gives 50%. With an unknown length
					// (-1) progress stays 0 and the size line shows bytes received so far.
					per = totalsize > 0 ? ((float) downloadedSize / totalsize) * 100 : 0;
					// Size is shown in whole kilobytes, so 2,048,000 bytes prints as 2000 KB.
					setText("Total PDF File size  : " + ((totalsize > 0 ? totalsize : downloadedSize) / 1024) + " KB\n\nDownloading PDF " + (int) per + "% complete");
				}

				fileOutput.close();
				// Set only after the copy loop and close succeed, so any exception before this
				// point makes the method return null.
				complete = true;
				setText("Policy Download Complete.");

			} catch (MalformedURLException e) {
				setTextError("Some error occured try again.", Color.RED);
			} catch (IOException e) {
				setTextError("Some error occured try again.", Color.RED);
			} finally {
				try {
					if (fileOutput != null)
						fileOutput.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				try {
					if (inputStream != null)
						inputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				urlConnection.disconnect();
			}
		} catch (MalformedURLException e) {
			setTextError("Some error occured try again.", Color.RED);
		} catch (IOException e) {
			setTextError("Some error occured try again.", Color.RED);
		} catch (Exception e) {
			// The outer catch-all covers failures outside the copy, such as opening the connection
			// or reading the storage path.
			setTextError("Failed to download file. Please check your internet connection.", Color.RED);
		}
		return complete ? file : null;
	}

	/**
	 * Posts to the UI thread because callers run on the download thread. The color stays set,
	 * since setText does not reset it.
	 */
	void setTextError(final String message, final int color) {
		runOnUiThread(new Runnable() {
			public void run() {
				text_loading.setTextColor(color);
				text_loading.setText(message);
			}
		});

	}

	void setText(final String txt) {
		runOnUiThread(new Runnable() {
			public void run() {
				text_loading.setText(txt);
			}
		});

	}

	/**
	 * Fetches the public driver count without an Authorization header. A JSON null shows "000000",
	 * a failed request leaves the text unchanged, and a missing key is only logged.
	 */
	public void GetDriverCount() {
		String url = getResources().getString(R.string.web_api_url)
				+ "users/driverCount";
		AsyncHttpClient client = new AsyncHttpClient();
		try {

			client.get(url, new JsonHttpResponseHandler() {

				@Override
				public void onSuccess(int statusCode, Header[] headers,
						JSONObject response) {
					try {
						String s = response.getString("DriverCount")
								.toString().equals("null") ? "000000"
								: response.getString("DriverCount");
						TextView txtCount = (TextView) findViewById(R.id.txtCount);
						txtCount.setText(s);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}

				public void onFailure(int statusCode, Header[] headers,
						Throwable throwable, JSONObject response) {

				}
			});
		} catch (Exception e) {
			Toast.makeText(getApplicationContext(), "Error: " + e.getMessage(), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Fetches the suspension text for the driver and removes <br/> tags before showing it. A
	 * failed request shows a default message in the same dialog.
	 */
	private void ShowSuspendedMessage() {
		String url = getResources().getString(R.string.web_api_url) + "drivers/suspendedMessage";
		AsyncHttpClient client = new AsyncHttpClient();
		mDialog.show();
		try {
			String token = getSharedPreferences("Login", Context.MODE_PRIVATE).getString("Token", "");
			client.addHeader("Authorization", "Bearer " + token);
			client.get(url, new JsonHttpResponseHandler() {

				@Override
				public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
					mDialog.dismiss();
					String msg = response.optString("Message").replace("<br/>", "");
					ShowDialog(msg);
				}

				public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject response) {
					mDialog.dismiss();
					ShowDialog("Your account has been suspended.");
				}
			});
		} catch (Exception e) {
			Toast.makeText(getApplicationContext(), "Error: " + e.getMessage(), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Reuses the unapproved-message layout with relabelled buttons. Edit Profile opens the driver
	 * profile at its Personal section, and Close continues to the ad list with the last isApproved
	 * value.
	 */
	private void ShowDialog(String msg) {
		final Dialog dialog = new Dialog(this);
		dialog.setContentView(R.layout.unapproved_msg_dialog);
		dialog.setTitle("Suspension Alert");

		TextView text_msg = (TextView) dialog.findViewById(R.id.text_msg);
		text_msg.setText(msg);

		Button okButton = (Button) dialog.findViewById(R.id.btn_OK);
		okButton.setText("Edit Profile");
		okButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(LoginActivity.this,DriverProfileActivity.class);
				intent.putExtra("position", "Personal");
				startActivity(intent);
				dialog.dismiss();
			}
		});

		Button cancelButton = (Button) dialog.findViewById(R.id.btn_cancel);
		cancelButton.setText("Close");
		cancelButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View view) {
				Intent intent = new Intent(LoginActivity.this,RunAdListActivity.class);
				intent.putExtra("Type", "Dashboard");
				intent.putExtra("Approved", isApproved);
				startActivity(intent);
				dialog.dismiss();
			}
		});

		dialog.show();
	}

}
