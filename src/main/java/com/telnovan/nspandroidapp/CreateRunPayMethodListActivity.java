/*
 * Lets the user build a list of payment-method rows for a run created from a run AD, then creates
 * the run on the server and updates it. onCreate reads the run AD id, driver ids and run JSON from
 * the intent extras, and the add button calls AddNewRow. AddNewRow inflates a row and calls
 * funSetPayMethod to fill that row's spinner from the paymentMethods endpoint. On save,
 * funSetJSONParameters validates every row into saveJsonParams, SaveData posts them, and UpdateRun
 * puts RunJson to the new run before opening its detail screen. Every request sends the bearer
 * token stored in the "Login" preferences.
 */
package com.telnovan.nspandroidapp;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Bundle;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;

import java.nio.charset.UnsupportedCharsetException;

import org.apache.http.Header;
import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CreateRunPayMethodListActivity extends MainActivity {

	/**
	 * JSON body sent unchanged as the PUT to runs/{RunId} in UpdateRun, once the run has been
	 * created.
	 */
	String RunJson;

	/**
	 * One non-cancelable progress dialog shared by GetPaymentMethod, SaveData and UpdateRun; each
	 * shows it before its request and dismisses it in its callbacks.
	 */
	ProgressDialog mDialog;

	/**
	 * Rebuilt from an empty array on each funSetJSONParameters call; if a row fails validation,
	 * the method returns before the remaining rows are added.
	 */
	JSONArray saveJsonParams;

	String strJsonobj;

	String FromActivity;

	/**
	 * Replaced by every paymentMethods response; each row's SpinAdapter is built from the array
	 * created for that row's own response.
	 */
	SpinnerItem[] payMethod;

	int RunAdId;

	String DriverIds;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_create_run_pay_method_list);
		setMenu();
		mDialog = new ProgressDialog(this);
		mDialog.setMessage("Loading");
		mDialog.setCancelable(false);
		RunAdId = getIntent().getExtras().getInt("RunAdId");
		strJsonobj = getIntent().getExtras().getString("jsonObject");
		FromActivity = getIntent().getExtras().getString("From");
		// Spaces are stripped because the ids are appended as-is to the driverIds query string in
		// SaveData.
		DriverIds = getIntent().getExtras().getString("DriverIds")
				.replace(" ", "");
		RunJson = getIntent().getExtras().getString("RunJson");

		ImageButton btnAdd = (ImageButton) findViewById(R.id.btn_add);
		btnAdd.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// A null JSON object makes a blank row whose hidden id is "0" and whose spinner
				// starts on the placeholder.
				AddNewRow(getLayoutInflater(), null);

			}
		});

		// / Save button
		Button btnSave = (Button) findViewById(R.id.btnSave);
		btnSave.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				SaveData();
			}

		});

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_create_run_pay_method_list, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == R.id.action_settings) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Fetches the payment methods and binds them to one row's spinner. Index 0 is a "--Select--"
	 * placeholder with value 0, so a server list of 3 methods gives a 4-item array. A nonzero
	 * paymentMethodId moves the spinner to the item with that value; 0 leaves it on the
	 * placeholder. Choosing "flat rate" (in any case) sets the units field to 1 and disables it;
	 * any other choice clears and enables it.
	 */
	private void funSetPayMethod(final int paymentMethodId,
			final Spinner pay_method, final EditText estunit) {

		// Pay Method
		String url = getResources().getString(R.string.web_api_url)
				+ "paymentMethods";
		AsyncHttpClient client = new AsyncHttpClient();
		try {
			// Read Token
			SharedPreferences pref = getSharedPreferences("Login",
					Activity.MODE_PRIVATE);
			String token = pref.getString("Token", "");

			client.addHeader("Authorization", "Bearer " + token);
			client.get(url, new JsonHttpResponseHandler() {

				@Override
				public void onSuccess(int statusCode, Header[] headers,
						JSONObject response) {

					try {
						JSONArray payMethods = response
								.getJSONArray("PaymentMethods");
						payMethod = new SpinnerItem[payMethods.length() + 1];
						payMethod[0] = new SpinnerItem();
						payMethod[0].setVal(0);
						payMethod[0].setText("--Select--");
						for (int i = 0; i < payMethods.length(); i++) {
							payMethod[i + 1] = new SpinnerItem();
							JSONObject pmclass = payMethods.getJSONObject(i);
							if (pmclass.has("PaymentMethodId")) {

								payMethod[i + 1].setVal(pmclass
										.getInt("PaymentMethodId"));
							}

							if (pmclass.has("PaymentMethodName")) {
								payMethod[i + 1].setText(pmclass
										.getString("PaymentMethodName"));
							}
						}

						final SpinAdapter dcadapter = new SpinAdapter(
								getBaseContext(),
								android.R.layout.simple_spinner_item, payMethod);

						pay_method.setAdapter(dcadapter);

						if (paymentMethodId != 0) {
							int spinnerPosition = dcadapter
									.getPositionbyVal(paymentMethodId);
							pay_method.setSelection(spinnerPosition);
						}

						pay_method
								.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

									@Override
									public void onItemSelected(
											AdapterView<?> adapterView,
											View view, int position, long id) {
										SpinnerItem paymeth = dcadapter
												.getItem(position);
										if (paymeth.getText().toString()
												.equalsIgnoreCase("flat rate")) {
											estunit.setText("1");
											estunit.setEnabled(false);
										} else {
											estunit.setText("");
											estunit.setEnabled(true);
										}
									}

									@Override
									public void onNothingSelected(
											AdapterView<?> adapter) {
									}

								});

					} catch (JSONException ex) {
						ex.printStackTrace();
					}
				}

				public void onFailure(int statusCode, Header[] headers,
						Throwable throwable, JSONObject response) {
					Common chklogin = new Common();
					// On 440, if Common.checkLogin returns true, the same request is repeated for
					// the same row; otherwise the login screen opens. A 401 always opens the login
					// screen.
					if (statusCode == 440) {
						if (chklogin.checkLogin()) {
							funSetPayMethod(paymentMethodId, pay_method, estunit);
						} else {
							Intent intent = new Intent(
									CreateRunPayMethodListActivity.this,
									LoginActivity.class);
							startActivity(intent);
						}
					}
					if (statusCode == 401) {
						Intent intent = new Intent(
								CreateRunPayMethodListActivity.this,
								LoginActivity.class);
						startActivity(intent);
					}

				}
			});

		} catch (Exception e) {
			// Only exceptions raised while building or sending the request reach this toast;
			// response errors go to onFailure.
			Toast.makeText(getApplicationContext(), "Error: " + e.getMessage(),
					Toast.LENGTH_LONG).show();
		}

	}

	/**
	 * Inflates one paymethoddetail row and appends it to linearLayoutForm. Given a server object,
	 * the row is prefilled: the hidden text holds RunPaymentMethodId, the spinner loads with the
	 * stored PaymentMethodId selected, and units and rate are copied in. Removing such a row asks
	 * for confirmation. Given null, the row gets id "0" and is removed without asking.
	 */
	public void AddNewRow(LayoutInflater inflater, JSONObject paymethod) {
		final LinearLayout linearLayoutForm = (LinearLayout) findViewById(R.id.linearLayoutForm);

		final LinearLayout newView = (LinearLayout) (inflater.inflate(
				R.layout.paymethoddetail, null));

		TextView paymethodid = (TextView) newView
				.findViewById(R.id.text_paymethod_id);

		Spinner pay_method = (Spinner) newView.findViewById(R.id.pay_method);

		Display display = getWindowManager().getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		int width = size.x;
		// The spinner takes a third of the screen width less 95 px; on a 1080 px wide screen that
		// is (1080 - 95) / 3 = 328 px.
		width = width - 95;
		pay_method.setLayoutParams(new TableRow.LayoutParams(width / 3,
				TableRow.LayoutParams.MATCH_PARENT));

		final EditText unit = (EditText) newView.findViewById(R.id.text_unit);
		EditText Rate = (EditText) newView.findViewById(R.id.text_rate);

		if (paymethod != null) {

			if (paymethod.has("RunPaymentMethodId")) {

				paymethodid.setText(paymethod.optString("RunPaymentMethodId"));

			}

			if (paymethod.has("PaymentMethod")) {
				try {
					// If the nested PaymentMethodId is missing, the exception is swallowed and the
					// spinner gets no adapter, which funSetJSONParameters later reports as "Select
					// paymethod".
					funSetPayMethod(paymethod.getJSONObject("PaymentMethod")
							.getInt("PaymentMethodId"), pay_method, unit);

				} catch (Exception e) {

				}
			}
			if (paymethod.has("EstimatedUnits")) {

				unit.setText(paymethod.optString("EstimatedUnits"));

			}

			if (paymethod.has("EstimatedRate")) {

				Rate.setText(paymethod.optString("EstimatedRate"));

			}

			ImageButton btnRemove = (ImageButton) newView
					.findViewById(R.id.btnRemove);
			btnRemove.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					ConfirmDelete(linearLayoutForm, newView);

				}
			});
		} else {
			ImageButton btnRemove = (ImageButton) newView
					.findViewById(R.id.btnRemove);
			btnRemove.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					linearLayoutForm.removeView(newView);

				}
			});

			funSetPayMethod(0, pay_method, unit);
			// The "0" id marks a new row, which funSetJSONParameters sends without a
			// RunPaymentMethodId.
			paymethodid.setText("0");
		}

		newView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));

		linearLayoutForm.addView(newView);
	}

	/**
	 * Shows the delete_confirm_dialog layout. Only OK removes the row from the form, and Cancel
	 * just closes the dialog. A removed row is no longer a child of the form, so it is left out of
	 * the next save's list.
	 */
	private void ConfirmDelete(final LinearLayout linearLayoutForm,
			final LinearLayout newView) {
		final Dialog dialog = new Dialog(this);
		dialog.setContentView(R.layout.delete_confirm_dialog);
		dialog.setTitle("Run");

		Button okButton = (Button) dialog.findViewById(R.id.btn_OK);
		okButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				linearLayoutForm.removeView(newView);
				dialog.dismiss();

			}
		});

		Button cancelButton = (Button) dialog.findViewById(R.id.btn_cancel);
		cancelButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		dialog.show();
	}

	/**
	 * Loads a run's existing payment methods from url and adds one prefilled row per entry in
	 * RunPaymentMethods. The empty check after the loop also runs when parsing fails, so a
	 * successful response always leaves at least one row in the form. On failure, a toast shows
	 * the status and message, followed by the same 440/401 handling as funSetPayMethod.
	 */
	@SuppressWarnings("deprecation")
	private void GetPaymentMethod(final LayoutInflater inflater, final String url) {

		mDialog.show();
		AsyncHttpClient client = new AsyncHttpClient();

		try {
			// Read Token
			SharedPreferences pref = getSharedPreferences("Login",
					Activity.MODE_PRIVATE);
			String token = pref.getString("Token", "");

			client.addHeader("Authorization", "Bearer " + token);
			client.get(url, new JsonHttpResponseHandler() {

				@Override
				public void onSuccess(int statusCode, Header[] headers,
						JSONObject response) {

					try {
						JSONArray paymeth = response
								.getJSONArray("RunPaymentMethods");
						for (int i = 0; i < paymeth.length(); i++) {
							JSONObject paymethod = paymeth.getJSONObject(i);
							AddNewRow(inflater, paymethod);
						}

					} catch (JSONException ex) {

					}
					final LinearLayout scrollViewlinerLayout = (LinearLayout) findViewById(R.id.linearLayoutForm);
					if (scrollViewlinerLayout.getChildCount() == 0) {
						AddNewRow(inflater, null);
					}

					mDialog.dismiss();
				}

				public void onFailure(int statusCode, Header[] headers,
						Throwable throwable, JSONObject response) {
					mDialog.dismiss();
					Toast.makeText(getApplicationContext(),
							"Error: " + statusCode + " " + throwable.getMessage(),
							Toast.LENGTH_LONG).show();

					Common chklogin = new Common();
					if (statusCode == 440) {
						if (chklogin.checkLogin()) {
							// The retry passes the same inflater and url, and it shows the dialog
							// again for the new attempt.
							GetPaymentMethod(inflater, url);
						} else {
							Intent intent = new Intent(
									CreateRunPayMethodListActivity.this,
									LoginActivity.class);
							startActivity(intent);
						}
					}
					if (statusCode == 401) {
						Intent intent = new Intent(
								CreateRunPayMethodListActivity.this,
								LoginActivity.class);
						startActivity(intent);
					}

				}
			});

		} catch (Exception e) {
			Toast.makeText(getApplicationContext(), "Error: " + e.getMessage(),
					Toast.LENGTH_LONG).show();
		}

	}

	/**
	 * Checks rows top to bottom and turns each valid row into a JSON object in saveJsonParams; the
	 * first invalid field gets an error mark and the method returns false at once. For each row, a
	 * method other than the value-0 placeholder must be chosen, and units and rate must be
	 * present, numeric and not zero. A flat-rate row may not exceed 1 unit. An empty form passes
	 * with an empty array.
	 */
	private boolean funSetJSONParameters() {
		boolean retVal;
		// Linear layout
		final LinearLayout scrollViewlinerLayout = (LinearLayout) findViewById(R.id.linearLayoutForm);

		saveJsonParams = new JSONArray();

		for (int i = 0; i < scrollViewlinerLayout.getChildCount(); i++) {
			LinearLayout innerLayout = (LinearLayout) scrollViewlinerLayout
					.getChildAt(i);
			Spinner pay_method = (Spinner) innerLayout
					.findViewById(R.id.pay_method);
			SpinnerItem paymethod = (SpinnerItem) pay_method
					.getSelectedItem();

			TextView txtrunpayid = (TextView) innerLayout
					.findViewById(R.id.text_paymethod_id);
			EditText txtunit = (EditText) innerLayout
					.findViewById(R.id.text_unit);
			EditText txtRate = (EditText) innerLayout
					.findViewById(R.id.text_rate);

			/* Validating */
			if (paymethod == null) {
				Toast.makeText(getApplicationContext(), "Select paymethod",
						Toast.LENGTH_SHORT).show();
				retVal = false;
				return retVal;
			}

			if (paymethod.getVal() == 0) {
				// The selected item's own text view is turned red and relabelled, because a
				// Spinner has no setError of its own.
				TextView errorText = (TextView) pay_method.getSelectedView();
				errorText.setError("anything here, just to add the icon");
				errorText.setTextColor(Color.RED);// just to highlight that this is an error
				errorText.setText("Select paymethod");
				retVal = false;
				return retVal;
			}

			if (txtunit.getText().toString().trim().equals("")) {
				txtunit.setError("Est. Unit is required");
				retVal = false;
				return retVal;

			}

			if (!isNumber(txtunit.getText().toString())) {
				txtunit.setError("Est. Unit should be a number");
				retVal = false;
				return retVal;
			}

			// isNumber has already accepted this text, so parsing it here cannot throw.
			if (Double.parseDouble(txtunit.getText().toString()) == 0) {
				txtunit.setError("Est. Unit should be greater than 0");
				retVal = false;
				return retVal;
			}

			// For example, a flat-rate row with 2 units fails here, while 1 or 0.5 passes.
			if (paymethod.getText().equalsIgnoreCase("flat rate")
					&& Double.parseDouble(txtunit.getText().toString()) > 1) {
				txtunit.setError("Est. Unit should be equal to 1");
				retVal = false;
				return retVal;
			}

			if (txtRate.getText().toString().trim().equals("")) {
				txtRate.setError("Est. Rate is required");
				retVal = false;
				return retVal;
			}

			if (!isNumber(txtRate.getText().toString())) {
				txtRate.setError("Est. Rate should be a number");
				retVal = false;
				return retVal;
			}

			if (Double.parseDouble(txtRate.getText().toString()) == 0) {
				txtRate.setError("Est. Rate should be greater than 0");
				retVal = false;
				return retVal;
			}

			try {
				JSONObject runPayMethod = new JSONObject();

				// New rows (id "0") omit RunPaymentMethodId; existing rows send their id parsed
				// back to an int.
				if (!txtrunpayid.getText().toString().equals("0")) {
					runPayMethod.put("RunPaymentMethodId",
							Integer.parseInt(txtrunpayid.getText().toString()));

				}
				JSONObject PaymentMethod = new JSONObject();
				PaymentMethod.put("PaymentMethodId", paymethod.getVal());

				runPayMethod.put("PaymentMethod", PaymentMethod);

				runPayMethod
						.put("EstimatedUnits",
								Double.parseDouble(txtunit.getText()
										.toString()));

				runPayMethod.put("EstimatedRate",
						Double.parseDouble(txtRate.getText().toString()));

				saveJsonParams.put(runPayMethod);

			} catch (JSONException ex) {
				ex.printStackTrace();

			}

		}
		retVal = true;
		return retVal;
	}

	/**
	 * Accepts anything Double.parseDouble accepts, including forms like "1e3" or "NaN".
	 */
	private boolean isNumber(String text) {
		try {
			Double.parseDouble(text);
			return true;
		} catch (NumberFormatException e) {
			return false;
		}
	}

	/**
	 * Does nothing unless every row validates. Posts {"RunPaymentMethods": [...]} to
	 * runAD/{RunAdId}/createRunFromRunAD with the driver ids in the query string. On success it
	 * reads RunId from the response and passes it to UpdateRun, which shows the progress dialog
	 * again.
	 */
	private void SaveData() {

		if (funSetJSONParameters()) {

			try {

				mDialog.show();
				AsyncHttpClient client = new AsyncHttpClient();
				SharedPreferences pref = getSharedPreferences("Login",
						Activity.MODE_PRIVATE);
				String token = pref.getString("Token", "");

				client.addHeader("Authorization", "Bearer " + token);

				String url = getResources().getString(R.string.web_api_url)
						+ "runAD/" + RunAdId + "/createRunFromRunAD?driverIds="
						+ DriverIds;

				// set parameter for post
				JSONObject savedata = new JSONObject();

				savedata.put("RunPaymentMethods", saveJsonParams);

				StringEntity entity = new StringEntity(savedata.toString(), "UTF-8");

				client.post(getBaseContext(), url, entity, "application/json",
						new JsonHttpResponseHandler() {

							@Override
							public void onSuccess(int statusCode,
									Header[] headers, JSONObject response) {
								mDialog.dismiss();
								Toast.makeText(getApplicationContext(),
										"Run Details Created Successfully",
										Toast.LENGTH_SHORT).show();
								try {
									// A response without RunId is only logged, so the user stays
									// on this screen after the success toast.
									Integer RunId = response.getInt("RunId");
									UpdateRun(RunId);

								} catch (JSONException ex) {
									ex.printStackTrace();
								}

							}

							public void onFailure(int statusCode,
									Header[] headers, Throwable throwable,
									JSONObject response) {
								mDialog.dismiss();
								Toast.makeText(
										getApplicationContext(),
										"Error saving details."
												+ String.valueOf(response),
										Toast.LENGTH_SHORT).show();

							}

						});
			} catch (UnsupportedCharsetException e1) {
				e1.printStackTrace();
			} catch (JSONException e1) {
				e1.printStackTrace();
			}

		}
	}

	/**
	 * Sends RunJson as a PUT to runs/{RunId}. Only after that succeeds does it open
	 * RunDetailEditTabActivity on its General tab, passing the run id, the run AD id and this URL.
	 * It then finishes this screen, so Back does not return to the form.
	 */
	private void UpdateRun(final Integer RunId) {

		try {
			mDialog.show();
			final String Url = getResources().getString(R.string.web_api_url)
					+ "runs/" + RunId;
			AsyncHttpClient client = new AsyncHttpClient();

			// Read Token
			SharedPreferences pref = getSharedPreferences("Login",
					Activity.MODE_PRIVATE);
			String token = pref.getString("Token", "");

			client.addHeader("Authorization", "Bearer " + token);
			StringEntity entity = new StringEntity(RunJson, "UTF-8");
			client.put(getBaseContext(), Url, entity, "application/json",
					new JsonHttpResponseHandler() {

						@Override
						public void onSuccess(int statusCode, Header[] headers,
								JSONObject response) {
							mDialog.dismiss();

							Intent intent = new Intent(
									CreateRunPayMethodListActivity.this,
									RunDetailEditTabActivity.class);
							intent.putExtra("position", "General");
							intent.putExtra("RunId", RunId);
							intent.putExtra("RunAdId", RunAdId);

							intent.putExtra("Url", Url);

							startActivity(intent);
							finish();

						}

						public void onFailure(int statusCode, Header[] headers,
								Throwable throwable, JSONObject response) {
							mDialog.dismiss();
							Toast.makeText(
									getApplicationContext(),
									"Error saving details." + String.valueOf(response),
									Toast.LENGTH_SHORT).show();

						}

					});
		} catch (UnsupportedCharsetException e1) {
			e1.printStackTrace();
		}
	}

}
