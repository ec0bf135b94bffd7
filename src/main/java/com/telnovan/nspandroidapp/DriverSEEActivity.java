/*
 * Shows and edits a driver's endorsements, skills and equipment as three stacks of spinner rows,
 * then saves them all in one request. onCreateView wires the buttons and starts three GET
 * requests. Each result becomes rows through AddNewEndorseRow, AddNewSkillRow or AddNewEquipRow,
 * and each row then fetches its own lookup list to fill its spinners and preselect the stored id.
 * Saving runs SaveData, which first calls funSetJSONParameters to walk the three containers,
 * validate every selection and rebuild saveJsonParams, then PUTs that array. Every request carries
 * the bearer token from the "Login" shared preferences. A 440 or 401 response sends the user
 * through Common.checkLogin or LoginActivity.
 */
package com.telnovan.nspandroidapp;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;

import java.io.UnsupportedEncodingException;
import java.nio.charset.UnsupportedCharsetException;

import org.apache.http.Header;
import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment that owns the row containers, the lookup arrays and the progress dialog shared by all
 * handlers. It reads an int "DriverId" from its arguments bundle, so it must be created with
 * arguments set.
 */
public class DriverSEEActivity extends Fragment {
	/**
	 * Root view inflated in onCreateView. Every callback uses it for its Context and to find the
	 * three row containers, so none of the other methods may run before onCreateView has assigned
	 * it.
	 */
	View mainview;
	/**
	 * Read from the arguments with a default of 0 and written as "DriverId" into every object that
	 * funSetJSONParameters builds.
	 */
	int DriverId;
	/**
	 * Rebuilt on each funSetJSONParameters call and read only by SaveData, so it must be filled
	 * right before the PUT is sent.
	 */
	JSONArray saveJsonParams;
	ListView mainListView;
	/**
	 * One dialog instance shared by the three loaders and by SaveData. Each of them shows it when
	 * a request starts and dismisses it in that request's callbacks.
	 */
	ProgressDialog mDialog;
	/**
	 * Each of these four arrays holds the options from the latest response of its lookup request,
	 * with a "--Select--" placeholder of value 0 at index 0. Every row starts its own lookup, so
	 * each later response replaces the array built by an earlier one.
	 */
	SpinnerItem[] eqipment; 
	SpinnerItem[] expSlot; 
	SpinnerItem[] skills;
	SpinnerItem[] endorse;
	
	@Override
	public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Final copy, so that the click listeners and the asynchronous loaders can capture the
        // inflater and build rows after onCreateView has returned.
        final LayoutInflater layoutInflater = inflater;
        mainview = inflater.inflate(R.layout.activity_driver_see, container, false);
        // Not cancelable, so a back press does not close the dialog while a load or a save is in
        // flight.
        mDialog = new ProgressDialog(mainview.getContext());
        mDialog.setMessage("Loading");
        mDialog.setCancelable(false);
 
        //Get Arguments
        this.DriverId = getArguments().getInt("DriverId",0);
        
        
        //Set Button functionalities
	    ImageButton btn_add_endorse =  (ImageButton)mainview.findViewById(R.id.btn_add_endorse);
	    // The add buttons pass a null row object. The row builders treat null as a new empty row:
	    // id text "0", placeholder selected, and removal with no server call.
	    btn_add_endorse.setOnClickListener(new View.OnClickListener() {
	      @Override
	      public void onClick(View v) {
	    	  AddNewEndorseRow(layoutInflater, null);
	      }
	    });
	    
	    ImageButton btn_add_skill =  (ImageButton)mainview.findViewById(R.id.btn_add_skill);
	    btn_add_skill.setOnClickListener(new View.OnClickListener() {
	      @Override
	      public void onClick(View v) {
	    	  AddNewSkillRow(layoutInflater, null);
	      }
	    });
	    
	    ImageButton btn_add_equip =  (ImageButton)mainview.findViewById(R.id.btn_add_equip);
	    btn_add_equip.setOnClickListener(new View.OnClickListener() {
	      @Override
	      public void onClick(View v) {
	    	  AddNewEquipRow(layoutInflater, null);
	      }
	    });
	    
	    // Save checks every row before anything is sent; see funSetJSONParameters for the checks.
	    Button btnSave =  (Button)mainview.findViewById(R.id.btnSave);
	    btnSave.setOnClickListener(new View.OnClickListener() {
		  @Override
		  public void onClick(View v) {
		    	  SaveData();
		  }
	    });
	    
	    // Each list sits in its own ScrollView inside the scrolling page. The touch listeners
	    // below stop the outer container from taking over a drag that starts inside one of the
	    // lists.
	    ScrollView scrollendorse=(ScrollView)mainview.findViewById(R.id.scrollendorse);
		ScrollView scrollskill=(ScrollView)mainview.findViewById(R.id.scrollskill);
		ScrollView scrollequip=(ScrollView)mainview.findViewById(R.id.scrollequip);
		
		scrollendorse.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Disallow the touch request for parent scroll on touch of child view
                v.getParent().requestDisallowInterceptTouchEvent(true);
                // Returning false leaves the event unconsumed, so the inner ScrollView still
                // handles the drag and scrolls itself.
                return false;
            }
        });

		scrollskill.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Disallow the touch request for parent scroll on touch of child view
                v.getParent().requestDisallowInterceptTouchEvent(true);
                return false;
            }
        });

		scrollequip.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Disallow the touch request for parent scroll on touch of child view
                v.getParent().requestDisallowInterceptTouchEvent(true);
                return false;
            }
        });
        
		
		//Retrive data
		String url = getResources().getString(R.string.web_api_url) + "drivers/";
		// The three loads run in parallel and can finish in any order. Each appends only to its
		// own container, so the order of completion does not mix the rows. The URL is web_api_url
		// followed by "drivers/driverSkills", and so on for the other two.
		funGetDriverSkill(layoutInflater, url+"driverSkills");
		funGetDriverEquipment(layoutInflater, url+"driverEquipments");
		funGetDriverEndorsement(layoutInflater, url+"driverEndorsements");

		return mainview;
        		
	}
	
	
	/**
	 * Builds one endorsement row and appends it to the endorsement container. A non-null row
	 * object comes from the server: its DriverExperienceId goes into the id TextView, and its
	 * EquipmentSkillId is preselected once the endorsement list arrives. Null builds a new row
	 * instead. Only one spinner is used here; skill and equipment rows also have a year slot.
	 */
	public void AddNewEndorseRow(LayoutInflater inflater, final JSONObject paymethod) {
		// Returns without adding anything once the fragment is detached, which happens when a
		// loader answers after the user has left. getActivity() is needed just below for the
		// display size.
		if (getActivity() == null) return;
		final LinearLayout linearLayoutForm = (LinearLayout)mainview.findViewById(R.id.linearLayoutFormEndorse);
        final LinearLayout newView = (LinearLayout)inflater.inflate(R.layout.run_endorse_row_detail,null);
        
        TextView RunEquipmentSkillId = (TextView)newView.findViewById(R.id.text_RunEquipmentSkillId);
        Spinner pay_method = (Spinner)newView.findViewById(R.id.run_endorse);
        
        //Adjust Width
      	Display display = getActivity().getWindowManager().getDefaultDisplay();
      	Point size = new Point();
      	display.getSize(size);
      	int width = size.x;
      	// The spinner width is the screen width minus 95 pixels. For example, a screen 1080 px
      	// wide gives a spinner 985 px wide.
      	width = width - 95;
      	pay_method.setLayoutParams(new LinearLayout.LayoutParams(width, LinearLayout.LayoutParams.WRAP_CONTENT));
      	
        if(paymethod != null) 
        {
        	// optString stores the id as text. funSetJSONParameters later reads this text back and
        	// parses it with Integer.parseInt.
        	if(paymethod.has("DriverExperienceId")) RunEquipmentSkillId.setText(paymethod.optString("DriverExperienceId"));
        	if(paymethod.has("EquipmentSkill")) 
        	{
        		// If EquipmentSkill is not an object or has no integer EquipmentSkillId, the
        		// exception is swallowed and funSetEndorsement is not called. The spinner then has
        		// no selected item, which funSetJSONParameters treats as a failed row.
        		try {
        			funSetEndorsement(paymethod.getJSONObject("EquipmentSkill").getInt("EquipmentSkillId"),pay_method);
				} catch (Exception e) {
					
				}
        		
        	}
              
            // Rows loaded from the server ask for confirmation first, because OK also deletes the
            // record on the server through FunDelete.
            ImageButton btnRemove = (ImageButton) newView.findViewById(R.id.btnRemove);
            btnRemove.setOnClickListener(new View.OnClickListener() {
                

                @Override
                public void onClick(View v) {
                    final Dialog dialog = new Dialog(mainview.getContext());
                    dialog.setContentView(R.layout.delete_confirm_dialog);
                    dialog.setTitle("Driver Profile");
                    
                  //set up button
                    Button okButton = (Button) dialog.findViewById(R.id.btn_OK);
                    okButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            //Remove row & Database
                            if(paymethod.has("DriverExperienceId")) FunDelete(paymethod.optString("DriverExperienceId"));
                            // The row leaves the layout at once, without waiting for the DELETE to
                            // answer. FunDelete reports the outcome only as a toast.
                            linearLayoutForm.removeView(newView);
                            dialog.dismiss();
                        }
                    });
                  //set up button
                    Button cancelButton = (Button) dialog.findViewById(R.id.btn_cancel);
                    cancelButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    });
                   
                    dialog.show();
                }

            });
        }
        else {
            
            // New rows exist only on screen, so removing one just detaches its view, with no
            // dialog and no request.
            ImageButton btnRemove = (ImageButton) newView.findViewById(R.id.btnRemove);
            btnRemove.setOnClickListener(new View.OnClickListener() {
                

                @Override
                public void onClick(View v) {
                    
                    //Remove row
                    linearLayoutForm.removeView(newView);

                }

            });
            // Id 0 skips preselection, so the spinner stays on the "--Select--" placeholder until
            // the user picks an item.
            funSetEndorsement(0, pay_method);
            // "0" marks the row as new. funSetJSONParameters leaves DriverExperienceId out for any
            // row whose id text is exactly "0".
            RunEquipmentSkillId.setText("0");
        }

        newView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Rows are appended at the end, so loaded rows keep the order of the server array and rows
        // added by the user follow them.
        linearLayoutForm.addView(newView);

    }
	
	/**
	 * Works like AddNewEndorseRow but for skills. The row adds a second spinner, run_year_slot,
	 * filled by funSetExpSlot, and the first spinner is filled by funSetSkills.
	 */
	public void AddNewSkillRow(LayoutInflater inflater, final JSONObject paymethod) {
		if (getActivity() == null) return;
		final LinearLayout linearLayoutForm = (LinearLayout)mainview.findViewById(R.id.linearLayoutFormSkill);
        final LinearLayout newView = (LinearLayout)inflater.inflate(R.layout.run_equipskill_row_detail,null);
        
        TextView RunEquipmentSkillId = (TextView)newView.findViewById(R.id.text_RunEquipmentSkillId);
        Spinner pay_method = (Spinner)newView.findViewById(R.id.run_endorse);
        Spinner run_year_slot = (Spinner)newView.findViewById(R.id.run_year_slot);
        
        //Adjust Width
      	Display display = getActivity().getWindowManager().getDefaultDisplay();
      	Point size = new Point();
      	display.getSize(size);
      	int width = size.x;
      	width = width - 95;
      	// Two thirds of the width go to the skill spinner and one third to the year slot, using
      	// integer division. For example, 985 px gives (985/3)*2 = 328*2 = 656 px and 328 px.
      	pay_method.setLayoutParams(new LinearLayout.LayoutParams((width/3)*2, LinearLayout.LayoutParams.WRAP_CONTENT));
      	run_year_slot.setLayoutParams(new LinearLayout.LayoutParams(width/3, LinearLayout.LayoutParams.WRAP_CONTENT));
      	
        if(paymethod != null) 
        {
        	if(paymethod.has("DriverExperienceId")) RunEquipmentSkillId.setText(paymethod.optString("DriverExperienceId"));
        	if(paymethod.has("EquipmentSkill")) 
        	{
        		// The two lookups are guarded separately, so a missing or malformed EquipmentSkill
        		// does not stop the year slot from loading, and the reverse.
        		try {
        			funSetSkills(paymethod.getJSONObject("EquipmentSkill").getInt("EquipmentSkillId"),pay_method);
				} catch (Exception e) {
					
				}
        		
        	}
        	if(paymethod.has("ExperienceSlot")) 
        	{
        		try {
        			funSetExpSlot(paymethod.getJSONObject("ExperienceSlot").getInt("ExperienceSlotId"),run_year_slot);
				} catch (Exception e) {
					
				}
        		
        	}
              
        	
        	
        	
            ImageButton btnRemove = (ImageButton) newView.findViewById(R.id.btnRemove);
            btnRemove.setOnClickListener(new View.OnClickListener() {
                

                @Override
                public void onClick(View v) {
                    final Dialog dialog = new Dialog(mainview.getContext());
                    dialog.setContentView(R.layout.delete_confirm_dialog);
                    dialog.setTitle("Driver Profile");
                    
                  //set up button
                    Button okButton = (Button) dialog.findViewById(R.id.btn_OK);
                    okButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            //Remove row & Database
                            if(paymethod.has("DriverExperienceId")) FunDelete(paymethod.optString("DriverExperienceId"));
                            linearLayoutForm.removeView(newView);
                            dialog.dismiss();
                        }
                    });
                  //set up button
                    Button cancelButton = (Button) dialog.findViewById(R.id.btn_cancel);
                    cancelButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    });
                   
                    dialog.show();
                }

            });
        }
        else {
            
            ImageButton btnRemove = (ImageButton) newView.findViewById(R.id.btnRemove);
            btnRemove.setOnClickListener(new View.OnClickListener() {
                

                @Override
                public void onClick(View v) {
                    
                    //Remove row
                    linearLayoutForm.removeView(newView);

                }

            });
            // A new skill row sends two lookup requests, one for skills and one for experience
            // slots. Both leave their spinners on the placeholder.
            funSetSkills(0, pay_method);
            funSetExpSlot(0, run_year_slot);
            RunEquipmentSkillId.setText("0");
        }

        newView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        linearLayoutForm.addView(newView);

    }
	
	/**
	 * Equipment rows reuse the skill row layout and the same 2:1 width split. Only the first
	 * spinner's lookup is different: it uses funSetEquipment.
	 */
	public void AddNewEquipRow(LayoutInflater inflater, final JSONObject paymethod) {
		if (getActivity() == null) return;
		final LinearLayout linearLayoutForm = (LinearLayout)mainview.findViewById(R.id.linearLayoutFormEquip);
        final LinearLayout newView = (LinearLayout)inflater.inflate(R.layout.run_equipskill_row_detail,null);
        
        TextView RunEquipmentSkillId = (TextView)newView.findViewById(R.id.text_RunEquipmentSkillId);
        Spinner pay_method = (Spinner)newView.findViewById(R.id.run_endorse);
        Spinner run_year_slot = (Spinner)newView.findViewById(R.id.run_year_slot);
        
        //Adjust Width
      	Display display = getActivity().getWindowManager().getDefaultDisplay();
      	Point size = new Point();
      	display.getSize(size);
      	int width = size.x;
      	width = width - 95;
      	pay_method.setLayoutParams(new LinearLayout.LayoutParams((width/3)*2, LinearLayout.LayoutParams.WRAP_CONTENT));
      	run_year_slot.setLayoutParams(new LinearLayout.LayoutParams(width/3, LinearLayout.LayoutParams.WRAP_CONTENT));
      	
        if(paymethod != null) 
        {
        	if(paymethod.has("DriverExperienceId")) RunEquipmentSkillId.setText(paymethod.optString("DriverExperienceId"));
        	if(paymethod.has("EquipmentSkill")) 
        	{
        		try {
        			funSetEquipment(paymethod.getJSONObject("EquipmentSkill").getInt("EquipmentSkillId"),pay_method);
				} catch (Exception e) {
					
				}
        		
        	}
        	if(paymethod.has("ExperienceSlot")) 
        	{
        		try {
        			funSetExpSlot(paymethod.getJSONObject("ExperienceSlot").getInt("ExperienceSlotId"),run_year_slot);
				} catch (Exception e) {
					
				}
        		
        	}
              
        	
        	
        	
            ImageButton btnRemove = (ImageButton) newView.findViewById(R.id.btnRemove);
            btnRemove.setOnClickListener(new View.OnClickListener() {
                

                @Override
                public void onClick(View v) {
                    final Dialog dialog = new Dialog(mainview.getContext());
                    dialog.setContentView(R.layout.delete_confirm_dialog);
                    dialog.setTitle("Driver Profile");
                    
                  //set up button
                    Button okButton = (Button) dialog.findViewById(R.id.btn_OK);
                    okButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            //Remove row & Database
                            if(paymethod.has("DriverExperienceId")) FunDelete(paymethod.optString("DriverExperienceId"));
                            linearLayoutForm.removeView(newView);
                            dialog.dismiss();
                        }
                    });
                  //set up button
                    Button cancelButton = (Button) dialog.findViewById(R.id.btn_cancel);
                    cancelButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    });
                   
                    dialog.show();
                }

            });
        }
        else {
            
            ImageButton btnRemove = (ImageButton) newView.findViewById(R.id.btnRemove);
            btnRemove.setOnClickListener(new View.OnClickListener() {
                

                @Override
                public void onClick(View v) {
                    
                    //Remove row
                    linearLayoutForm.removeView(newView);

                }

            });
            funSetEquipment(0, pay_method);
            funSetExpSlot(0, run_year_slot);
            RunEquipmentSkillId.setText("0");
        }

        newView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        linearLayoutForm.addView(newView);

    }
	
	/**
	 * Fetches the experience-slot list, wraps it in a SpinAdapter on exp_slot and, for a nonzero
	 * expslotId, selects the matching entry. The request is asynchronous, so the spinner has no
	 * adapter and no selected item until the response arrives. The ids are captured as finals so
	 * the 440 retry can repeat the call unchanged.
	 */
	private void funSetExpSlot(final int expslotId, final Spinner exp_slot)
	{
		String url = getResources().getString(R.string.web_api_url) + "experienceSlots";
		AsyncHttpClient client = new AsyncHttpClient();
		try
        {
			SharedPreferences sp1=mainview.getContext().getSharedPreferences("Login", Context.MODE_PRIVATE);
			String token = sp1.getString("Token", "");
			// The token is read from the "Login" preferences on every call, so a repeated call
			// sends whatever value is stored at that moment.
			client.addHeader("Authorization", "Bearer "+ token);
    		client.get(url, new JsonHttpResponseHandler() {
        	@Override
        	public void onSuccess(int statusCode, Header[] headers, JSONObject response) 
        	{
        	   
        	   try {
        		   JSONArray payMethods=response.getJSONArray("ExperienceSlots");
        		   // The array is one slot longer than the response: index 0 is the placeholder
        		   // with value 0, and element i of the response goes to index i+1. Three slots
        		   // from the server give a 4-element array.
        		   expSlot = new SpinnerItem[payMethods.length()+1];
        		   expSlot[0] = new SpinnerItem();
        		   expSlot[0].setVal(0);
        		   expSlot[0].setText("--Select--");
        		   for(int i=0;i<payMethods.length();i++)
        		   {
        			   expSlot[i+1] = new SpinnerItem();
	            	   JSONObject pmclass=payMethods.getJSONObject(i);
	            	   
	            	   // An entry without one of these fields is still added, but setVal or
	            	   // setText is not called for that field.
	            	   if (pmclass.has("ExperienceSlotId")) expSlot[i+1].setVal( pmclass.getInt("ExperienceSlotId"));
	            	   if (pmclass.has("ExperienceSlotName")) expSlot[i+1].setText( pmclass.getString("ExperienceSlotName"));
        		   }
        		   SpinAdapter dcadapter = new SpinAdapter(mainview.getContext(),
        				   android.R.layout.simple_spinner_item,
    	    		expSlot);
        		   exp_slot.setAdapter(dcadapter);
        		   
        		   // Zero is the placeholder value, so it is not looked up. The spinner keeps its
        		   // initial selection, the first item, which is the placeholder.
        		   if(expslotId != 0) 
          	     	{
               		// getPositionbyVal turns the stored id into an index in the array. For
               		// example, with values [0, 5, 9], a stored 9 selects position 2.
               		int spinnerPosition = dcadapter.getPositionbyVal(expslotId);
               		exp_slot.setSelection(spinnerPosition);
          	   		}
        		   
        	   } catch (JSONException ex) { ex.printStackTrace(); }
        	}
        	
        	@Override
            public void onFailure(int statusCode, Header[] headers,Throwable throwable, JSONObject response) {
        		// A 440 calls Common.checkLogin(): on true the same lookup runs again, and
        		// otherwise LoginActivity opens. A 401 opens LoginActivity directly. Any other
        		// failure leaves the spinner without data and shows nothing to the user.
        		Common chklogin = new Common();
            	if(statusCode==440){if(chklogin.checkLogin()){funSetExpSlot(expslotId,exp_slot);}else{Intent intent = new Intent(mainview.getContext(), LoginActivity.class);startActivity(intent);}}
            	if(statusCode==401){Intent intent = new Intent(mainview.getContext(), LoginActivity.class);startActivity(intent);}
            }
    	});
        }
   	 catch (Exception e) 
   		{
   		    // Only exceptions thrown while preparing or starting the request land here. Failed
   		    // responses go to onFailure instead.
   		    Toast.makeText(mainview.getContext(), "Error: " + e.getMessage(), Toast.LENGTH_LONG).show();
   		}	
	}

	
	/**
	 * Same flow as funSetExpSlot, but against the "equipments" endpoint. It reads the
	 * "EquipmentSkills" array into eqipment and selects equipmentSkillId when that id is nonzero.
	 */
	private void funSetEquipment(final int equipmentSkillId, final Spinner spin_equip)
	{
		String url = getResources().getString(R.string.web_api_url) + "equipments";
		AsyncHttpClient client = new AsyncHttpClient();
		try
        {
			SharedPreferences sp1=mainview.getContext().getSharedPreferences("Login", Context.MODE_PRIVATE);
			String token = sp1.getString("Token", "");
			client.addHeader("Authorization", "Bearer "+ token);
    		client.get(url, new JsonHttpResponseHandler() {
        	@Override
        	public void onSuccess(int statusCode, Header[] headers, JSONObject response) 
        	{
        	   
        	   try {
        		   JSONArray payMethods=response.getJSONArray("EquipmentSkills");
        		   eqipment = new SpinnerItem[payMethods.length()+1];
        		   eqipment[0] = new SpinnerItem();
        		   eqipment[0].setVal(0);
        		   eqipment[0].setText("--Select--");
        		   for(int i=0;i<payMethods.length();i++)
        		   {
        			   eqipment[i+1] = new SpinnerItem();
	            	   JSONObject pmclass=payMethods.getJSONObject(i);
	            	   
	            	   if (pmclass.has("EquipmentSkillId")) eqipment[i+1].setVal( pmclass.getInt("EquipmentSkillId"));
	            	   if (pmclass.has("EquipmentSkillName")) eqipment[i+1].setText( pmclass.getString("EquipmentSkillName"));
        		   }
        		   SpinAdapter dcadapter = new SpinAdapter(mainview.getContext(),
        				   android.R.layout.simple_spinner_item,
    	    		eqipment);
        		   spin_equip.setAdapter(dcadapter);
        		   
        		   if(equipmentSkillId != 0) 
          	     	{
               		int spinnerPosition = dcadapter.getPositionbyVal(equipmentSkillId);
               		spin_equip.setSelection(spinnerPosition);
          	   		}
        		   
        	   } catch (JSONException ex) { ex.printStackTrace(); }
        	}
        	
        	@Override
            public void onFailure(int statusCode, Header[] headers,Throwable throwable, JSONObject response) {
        		Common chklogin = new Common();
            	if(statusCode==440){if(chklogin.checkLogin()){funSetEquipment(equipmentSkillId,spin_equip);}else{Intent intent = new Intent(mainview.getContext(), LoginActivity.class);startActivity(intent);}}
            	if(statusCode==401){Intent intent = new Intent(mainview.getContext(), LoginActivity.class);startActivity(intent);}
            }
    	});
        }
   	 catch (Exception e) 
   		{
   		    Toast.makeText(mainview.getContext(), "Error: " + e.getMessage(), Toast.LENGTH_LONG).show();
   		}	
	}
	
	/**
	 * Endorsement lookup. It queries "endorsements" but parses an "EquipmentSkills" array with
	 * EquipmentSkillId and EquipmentSkillName fields, the same shape as the equipment and skill
	 * lists, and fills the endorse field.
	 */
	private void funSetEndorsement(final int equipmentSkillId, final Spinner spin_endorse)
	{
		String url = getResources().getString(R.string.web_api_url) + "endorsements";
		AsyncHttpClient client = new AsyncHttpClient();
		try
        {
			SharedPreferences sp1=mainview.getContext().getSharedPreferences("Login", Context.MODE_PRIVATE);
			String token = sp1.getString("Token", "");
			client.addHeader("Authorization", "Bearer "+ token);
    		client.get(url, new JsonHttpResponseHandler() {
        	@Override
        	public void onSuccess(int statusCode, Header[] headers, JSONObject response) 
        	{
        	   
        	   try {
        		   JSONArray payMethods=response.getJSONArray("EquipmentSkills");
        		   endorse = new SpinnerItem[payMethods.length()+1];
        		   endorse[0] = new SpinnerItem();
        		   endorse[0].setVal(0);
        		   endorse[0].setText("--Select--");
        		   for(int i=0;i<payMethods.length();i++)
        		   {
        			   endorse[i+1] = new SpinnerItem();
	            	   JSONObject pmclass=payMethods.getJSONObject(i);
	            	   
	            	   if (pmclass.has("EquipmentSkillId")) endorse[i+1].setVal( pmclass.getInt("EquipmentSkillId"));
	            	   if (pmclass.has("EquipmentSkillName")) endorse[i+1].setText( pmclass.getString("EquipmentSkillName"));
        		   }
        		   SpinAdapter dcadapter = new SpinAdapter(mainview.getContext(),
        				   android.R.layout.simple_spinner_item,
    	    		endorse);
        		   spin_endorse.setAdapter(dcadapter);
        		   
        		   if(equipmentSkillId != 0) 
          	     	{
               		int spinnerPosition = dcadapter.getPositionbyVal(equipmentSkillId);
               		spin_endorse.setSelection(spinnerPosition);
          	   		}
        		   
        	   } catch (JSONException ex) { ex.printStackTrace(); }
        	}
        	
        	@Override
            public void onFailure(int statusCode, Header[] headers,Throwable throwable, JSONObject response) {
        		Common chklogin = new Common();
            	if(statusCode==440){if(chklogin.checkLogin()){funSetEndorsement(equipmentSkillId,spin_endorse);}else{Intent intent = new Intent(mainview.getContext(), LoginActivity.class);startActivity(intent);}}
            	if(statusCode==401){Intent intent = new Intent(mainview.getContext(), LoginActivity.class);startActivity(intent);}
            }
    	});
        }
   	 catch (Exception e) 
   		{
   		    Toast.makeText(mainview.getContext(), "Error: " + e.getMessage(), Toast.LENGTH_LONG).show();
   		}	
	}
	
	/**
	 * Skill lookup against the "skills" endpoint. It parses the same "EquipmentSkills" shape into
	 * the skills field and preselects equipmentSkillId when that id is nonzero.
	 */
	private void funSetSkills(final int equipmentSkillId, final Spinner spin_skill)
	{
		String url = getResources().getString(R.string.web_api_url) + "skills";
		AsyncHttpClient client = new AsyncHttpClient();
		try
        {
			SharedPreferences sp1=mainview.getContext().getSharedPreferences("Login", Context.MODE_PRIVATE);
			String token = sp1.getString("Token", "");
			client.addHeader("Authorization", "Bearer "+ token);
    		client.get(url, new JsonHttpResponseHandler() {
        	@Override
        	public void onSuccess(int statusCode, Header[] headers, JSONObject response) 
        	{
        	   
        	   try {
        		   JSONArray payMethods=response.getJSONArray("EquipmentSkills");
        		   skills = new SpinnerItem[payMethods.length()+1];
        		   skills[0] = new SpinnerItem();
        		   skills[0].setVal(0);
        		   skills[0].setText("--Select--");
        		   for(int i=0;i<payMethods.length();i++)
        		   {
        			   skills[i+1] = new SpinnerItem();
	            	   JSONObject pmclass=payMethods.getJSONObject(i);
	            	   
	            	   if (pmclass.has("EquipmentSkillId")) skills[i+1].setVal( pmclass.getInt("EquipmentSkillId"));
	            	   if (pmclass.has("EquipmentSkillName")) skills[i+1].setText( pmclass.getString("EquipmentSkillName"));
        		   }
        		   SpinAdapter dcadapter = new SpinAdapter(mainview.getContext(),
        				   android.R.layout.simple_spinner_item,
    	    		skills);
        		   spin_skill.setAdapter(dcadapter);
        		   
        		   if(equipmentSkillId != 0) 
          	     	{
               		int spinnerPosition = dcadapter.getPositionbyVal(equipmentSkillId);
               		spin_skill.setSelection(spinnerPosition);
          	   		}
        		   
        	   } catch (JSONException ex) { ex.printStackTrace(); }
        	}
        	
        	@Override
            public void onFailure(int statusCode, Header[] headers,Throwable throwable, JSONObject response) {
        		Common chklogin = new Common();
            	if(statusCode==440){if(chklogin.checkLogin()){funSetSkills(equipmentSkillId,spin_skill);}else{Intent intent = new Intent(mainview.getContext(), LoginActivity.class);startActivity(intent);}}
            	if(statusCode==401){Intent intent = new Intent(mainview.getContext(), LoginActivity.class);startActivity(intent);}
            }
    	});
        }
   	 catch (Exception e) 
   		{
   		    Toast.makeText(mainview.getContext(), "Error: " + e.getMessage(), Toast.LENGTH_LONG).show();
   		}	
	}
	
	/**
	 * Sends a DELETE for one stored experience record, identified by its id text. The caller has
	 * already removed the row, so the result appears only as a toast and the view is not put back
	 * if the request fails.
	 */
	private void FunDelete(String driverExpId) 
	{
        AsyncHttpClient client = new AsyncHttpClient();
        SharedPreferences sp1=mainview.getContext().getSharedPreferences("Login", Context.MODE_PRIVATE);
		String token = sp1.getString("Token", "");
     	client.addHeader("Authorization", "Bearer "+ token);

        // The id is appended as text. For example, "17" gives web_api_url followed by
        // "drivers/driverExperience/17".
        String url = getResources().getString(R.string.web_api_url) + "drivers/driverExperience/"+driverExpId;
        client.delete(mainview.getContext(), url,new JsonHttpResponseHandler()
        {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                Toast.makeText(mainview.getContext(), "Record deleted Successfully", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers,Throwable throwable, JSONObject response) {
            	// The server's JSON body, when there is one, is appended to the message so the
            	// user can see why the delete failed.
            	Toast.makeText(mainview.getContext(), "Error deleting record." + (response != null ? response.toString() : ""), Toast.LENGTH_SHORT).show();
            }
        });

    }
	
	/**
	 * Loads the driver's stored skill records and adds one skill row per element of
	 * "DriverExperiences". url is kept as a parameter so the 440 retry repeats exactly the same
	 * request.
	 */
	private void funGetDriverSkill(final LayoutInflater inflater, final String url) 
	{

        AsyncHttpClient client = new AsyncHttpClient();
      //Show the progress dialog till we get equipment details from Server
        mDialog.show();

        try
        {
           
                SharedPreferences sp1=mainview.getContext().getSharedPreferences("Login", Context.MODE_PRIVATE);
     			String token = sp1.getString("Token", "");
     			client.addHeader("Authorization", "Bearer "+ token);
            client.get(url, new JsonHttpResponseHandler() {
               
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                	try {
						// A JSONException stops the loop at the failing element. Rows added before
						// it stay on screen, and the dialog is still dismissed below.
						JSONArray paymeth = response.getJSONArray("DriverExperiences");
						
						for (int i = 0; i < paymeth.length(); i++)
						{
							JSONObject paymethod=paymeth.getJSONObject(i);
							
							// Each added row starts its own two lookup requests, so n stored
							// records lead to 2n more requests.
							AddNewSkillRow(inflater, paymethod);
								
						}
						
					} catch (JSONException e1) {
					}
                    mDialog.dismiss();
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject response) {
                	// The dialog is dismissed before any redirect, so it does not stay up while
                	// the login screen is shown.
                	mDialog.dismiss();
                    Toast.makeText(mainview.getContext(), "Error: " + statusCode + " " + throwable.getMessage(), Toast.LENGTH_LONG).show();
                    Common chklogin = new Common();
                	if(statusCode==440){if(chklogin.checkLogin()){funGetDriverSkill(inflater,url);}else{Intent intent = new Intent(mainview.getContext(), LoginActivity.class);startActivity(intent);}}
                	if(statusCode==401){Intent intent = new Intent(mainview.getContext(), LoginActivity.class);startActivity(intent);}
                }
            });
        }
        catch (Exception e) {
            Toast.makeText(mainview.getContext(), "Error: " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
      }
	
    /**
     * Equipment counterpart of funGetDriverSkill, using the same "DriverExperiences" key. Each
     * record becomes a row through AddNewEquipRow, which sends two lookups per row.
     */
    private void funGetDriverEquipment(final LayoutInflater inflater, final String url) 
	{

        AsyncHttpClient client = new AsyncHttpClient();
      //Show the progress dialog till we get equipment details from Server
        mDialog.show();

        try
        {
            
                SharedPreferences sp1=mainview.getContext().getSharedPreferences("Login", Context.MODE_PRIVATE);
     			String token = sp1.getString("Token", "");
     			client.addHeader("Authorization", "Bearer "+ token);
            client.get(url, new JsonHttpResponseHandler() {
               
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                	try {
						JSONArray paymeth = response.getJSONArray("DriverExperiences");
						
						for (int i = 0; i < paymeth.length(); i++)
						{
							JSONObject paymethod=paymeth.getJSONObject(i);
							AddNewEquipRow(inflater, paymethod);
							
								
						}
						
					} catch (JSONException e1) {
					}
                    mDialog.dismiss();
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject response) {
                	mDialog.dismiss();
                    Toast.makeText(mainview.getContext(), "Error: " + statusCode + " " + throwable.getMessage(), Toast.LENGTH_LONG).show();
                    Common chklogin = new Common();
                	if(statusCode==440){if(chklogin.checkLogin()){funGetDriverEquipment(inflater,url);}else{Intent intent = new Intent(mainview.getContext(), LoginActivity.class);startActivity(intent);}}
                	if(statusCode==401){Intent intent = new Intent(mainview.getContext(), LoginActivity.class);startActivity(intent);}
                }
            });
        }
        catch (Exception e) {
            Toast.makeText(mainview.getContext(), "Error: " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
      }

    /**
     * Endorsement counterpart of funGetDriverSkill. Rows come from AddNewEndorseRow, which sends
     * only one lookup per row because endorsement rows have no year slot.
     */
    private void funGetDriverEndorsement(final LayoutInflater inflater, final String url) 
	{

       

        AsyncHttpClient client = new AsyncHttpClient();
      //Show the progress dialog till we get equipment details from Server
        mDialog.show();

        try
        {
            
                SharedPreferences sp1=mainview.getContext().getSharedPreferences("Login", Context.MODE_PRIVATE);
     			String token = sp1.getString("Token", "");
     			client.addHeader("Authorization", "Bearer "+ token);
            client.get(url, new JsonHttpResponseHandler() {
               
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                	try {
						JSONArray paymeth = response.getJSONArray("DriverExperiences");
						
						for (int i = 0; i < paymeth.length(); i++)
						{
							JSONObject paymethod=paymeth.getJSONObject(i);
							AddNewEndorseRow(inflater, paymethod);
								
						}
						
					} catch (JSONException e1) {
					}
                    mDialog.dismiss();
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject response) {
                	mDialog.dismiss();
                    Toast.makeText(mainview.getContext(), "Error: " + statusCode + " " + throwable.getMessage(), Toast.LENGTH_LONG).show();
                    Common chklogin = new Common();
                	if(statusCode==440){if(chklogin.checkLogin()){funGetDriverEndorsement(inflater,url);}else{Intent intent = new Intent(mainview.getContext(), LoginActivity.class);startActivity(intent);}}
                	if(statusCode==401){Intent intent = new Intent(mainview.getContext(), LoginActivity.class);startActivity(intent);}
                }
            });
        }
        catch (Exception e) {
            Toast.makeText(mainview.getContext(), "Error: " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
      }

    /**
     * Walks the endorsement, skill and equipment containers in that order and turns every row into
     * one object in a fresh saveJsonParams. Returns false at the first row whose spinner has no
     * selected item or still shows the placeholder, and marks a placeholder spinner's text red.
     * Returns true only when every row passed.
     */
    private boolean funSetJSONParameters() {

        LinearLayout scrollViewlinerLayout = (LinearLayout) mainview.findViewById(R.id.linearLayoutFormEndorse);
        // Recreated on every call. A failed check leaves a partial array behind, and the next call
        // throws it away.
        saveJsonParams = new JSONArray();
        
      //Add Endorsements
        for (int i = 0; i < scrollViewlinerLayout.getChildCount(); i++) {

            JSONObject runPayMethod = null;
            LinearLayout innerLayout = (LinearLayout) scrollViewlinerLayout.getChildAt(i);
            Spinner run_endorse = (Spinner) innerLayout.findViewById(R.id.run_endorse);
            SpinnerItem runendorse = (SpinnerItem)run_endorse.getSelectedItem();
            TextView txtrunequipskillid= (TextView) innerLayout.findViewById(R.id.text_RunEquipmentSkillId);
            // A null selection means the spinner has no adapter yet, for example because its
            // lookup has not answered. Saving is refused without any message in that case.
            if(runendorse == null) return false;
            if(runendorse.getVal() == 0) 
            {
            	// getSelectedView is the view showing the current item. Changing its text and
            	// colour marks the row but leaves the selected SpinnerItem unchanged.
            	TextView errorText = (TextView)run_endorse.getSelectedView();
                errorText.setError("anything here, just to add the icon");
                errorText.setTextColor(Color.RED);//just to highlight that this is an error
                errorText.setText("Select Endorsement");
                return false;
            }
            
            try {
                //Create new JSON Object and set properties for paymethod
                runPayMethod = new JSONObject();
                //If PayMethod Id > 0, its comming from database, update to database
                //else if its new, add record to database.
                if(!txtrunequipskillid.getText().toString().equals("0")) runPayMethod.put("DriverExperienceId", Integer.parseInt(txtrunequipskillid.getText().toString()));
                // For id text "17" and endorsement value 4, the element is
                // {"DriverExperienceId":17,"DriverId":DriverId,"EquipmentSkill":{"EquipmentSkillId":4}}.
                // For a new row the DriverExperienceId key is absent.
                runPayMethod.put("DriverId", DriverId);
                JSONObject eqipskill = new JSONObject();
                eqipskill.put("EquipmentSkillId", runendorse.getVal());
                runPayMethod.put("EquipmentSkill", eqipskill);
                       

                //Add Pay Method object to Pay Method array
                saveJsonParams.put(runPayMethod);
            } catch (JSONException ex) {
                ex.printStackTrace();
            }

        }
        
       
        
        LinearLayout scrollViewlinerLayout1 = (LinearLayout) mainview.findViewById(R.id.linearLayoutFormSkill);
        //Add Skills
        for (int i = 0; i < scrollViewlinerLayout1.getChildCount(); i++) {

            JSONObject runPayMethod = null;
            LinearLayout innerLayout = (LinearLayout) scrollViewlinerLayout1.getChildAt(i);
            Spinner run_endorse = (Spinner) innerLayout.findViewById(R.id.run_endorse);
            SpinnerItem runendorse = (SpinnerItem)run_endorse.getSelectedItem();
            Spinner run_year_slot = (Spinner) innerLayout.findViewById(R.id.run_year_slot);
            SpinnerItem runyearslot = (SpinnerItem)run_year_slot.getSelectedItem();
            // Skill rows need both spinners loaded and both set. The skill is checked before the
            // year slot, so only the first problem in a row is flagged.
            if(runendorse == null || runyearslot == null) return false;
            TextView txtrunequipskillid= (TextView) innerLayout.findViewById(R.id.text_RunEquipmentSkillId);
            if(runendorse.getVal() == 0) 
            {
            	TextView errorText = (TextView)run_endorse.getSelectedView();
                errorText.setError("anything here, just to add the icon");
                errorText.setTextColor(Color.RED);//just to highlight that this is an error
                errorText.setText("Select Skill");
                return false;
            }
            if(runyearslot.getVal() == 0) 
            {
            	TextView errorText = (TextView)run_year_slot.getSelectedView();
                errorText.setError("anything here, just to add the icon");
                errorText.setTextColor(Color.RED);//just to highlight that this is an error
                errorText.setText("Select Year Slot");
                return false;
            }
            
            try {
                //Create new JSON Object and set properties for paymethod
                runPayMethod = new JSONObject();
                //If PayMethod Id > 0, its comming from database, update to database
                //else if its new, add record to database.
                if(!txtrunequipskillid.getText().toString().equals("0")) runPayMethod.put("DriverExperienceId", Integer.parseInt(txtrunequipskillid.getText().toString()));
                runPayMethod.put("DriverId", DriverId);
                JSONObject eqipskill = new JSONObject();
                eqipskill.put("EquipmentSkillId", runendorse.getVal());
                runPayMethod.put("EquipmentSkill", eqipskill);
                // Skill and equipment elements also get a nested ExperienceSlot object holding the
                // year-slot value. Endorsement elements have none.
                JSONObject expslot = new JSONObject();
                expslot.put("ExperienceSlotId", runyearslot.getVal());
                runPayMethod.put("ExperienceSlot", expslot);
                       

                //Add Pay Method object to Pay Method array
                saveJsonParams.put(runPayMethod);
            } catch (JSONException ex) {
                ex.printStackTrace();
            }
        }

        
        // Equipment rows are checked and serialized exactly like skill rows. All three categories
        // end up in the same array, with no field that marks which list an element came from.
        LinearLayout scrollViewlinerLayout2 = (LinearLayout) mainview.findViewById(R.id.linearLayoutFormEquip);
        //Add Equipments
        for (int i = 0; i < scrollViewlinerLayout2.getChildCount(); i++) {

            JSONObject runPayMethod = null;
            LinearLayout innerLayout = (LinearLayout) scrollViewlinerLayout2.getChildAt(i);
            Spinner run_endorse = (Spinner) innerLayout.findViewById(R.id.run_endorse);
            SpinnerItem runendorse = (SpinnerItem)run_endorse.getSelectedItem();
            Spinner run_year_slot = (Spinner) innerLayout.findViewById(R.id.run_year_slot);
            SpinnerItem runyearslot = (SpinnerItem)run_year_slot.getSelectedItem();
            if(runendorse == null || runyearslot == null) return false;
            TextView txtrunequipskillid= (TextView) innerLayout.findViewById(R.id.text_RunEquipmentSkillId);
            
            if(runendorse.getVal() == 0) 
            {
                	TextView errorText = (TextView)run_endorse.getSelectedView();
                    errorText.setError("anything here, just to add the icon");
                    errorText.setTextColor(Color.RED);//just to highlight that this is an error
                    errorText.setText("Select Equipment");
                    return false;
            }
            if(runyearslot.getVal() == 0) 
            {
                	TextView errorText = (TextView)run_year_slot.getSelectedView();
                    errorText.setError("anything here, just to add the icon");
                    errorText.setTextColor(Color.RED);//just to highlight that this is an error
                    errorText.setText("Select Year Ex");
                    return false;
            }
                
            try {
                //Create new JSON Object and set properties for paymethod
                runPayMethod = new JSONObject();
                //If PayMethod Id > 0, its comming from database, update to database
                //else if its new, add record to database.
                if(!txtrunequipskillid.getText().toString().equals("0")) runPayMethod.put("DriverExperienceId", Integer.parseInt(txtrunequipskillid.getText().toString()));
                runPayMethod.put("DriverId", DriverId);
                JSONObject eqipskill = new JSONObject();
                eqipskill.put("EquipmentSkillId", runendorse.getVal());
                runPayMethod.put("EquipmentSkill", eqipskill);
                JSONObject expslot = new JSONObject();
                expslot.put("ExperienceSlotId", runyearslot.getVal());
                runPayMethod.put("ExperienceSlot", expslot);
                           

                //Add Pay Method object to Pay Method array
                saveJsonParams.put(runPayMethod);
            } catch (JSONException ex) {
                ex.printStackTrace();
            }
        }


        // Reached only when every row in all three containers passed. If all three containers are
        // empty, this also returns true, with an empty array.
        return true;
    }

    /**
     * Sends the whole section in one PUT after funSetJSONParameters succeeds. When a check fails,
     * nothing is sent, and the only feedback is any red text on the failing spinner.
     */
    private void SaveData() {

        if (funSetJSONParameters()) {
            try {
                AsyncHttpClient client = new AsyncHttpClient();
                mDialog.show();
                SharedPreferences sp1=mainview.getContext().getSharedPreferences("Login", Context.MODE_PRIVATE);
     			String token = sp1.getString("Token", "");
     			// Read here and made final so the success callback can pick the next screen
     			// without reading the preferences again.
     			final String DriverType = sp1.getString("DriverType", "");
     			client.addHeader("Authorization", "Bearer "+ token);
                String url = getResources().getString(R.string.web_api_url) + "drivers/driverEquipmentSkills";
                JSONObject savedata = new JSONObject();
                // Body shape is {"DriverExperiences":[...]}, with endorsement, skill and equipment
                // elements in that order.
                savedata.put("DriverExperiences",saveJsonParams);
                // StringEntity's constructor declares UnsupportedCharsetException, hence the
                // catch below.
                StringEntity entity = new StringEntity(savedata.toString(), "UTF-8");
                client.put(mainview.getContext(), url,entity,"application/json", new JsonHttpResponseHandler(){

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        mDialog.dismiss();
                        Toast.makeText(mainview.getContext(), "Equipment Details Updated Successfully", Toast.LENGTH_SHORT).show();
                        // After a successful save the profile activity opens on a section chosen
                        // by driver type: "Owner Operator Equipment" for "Owner Operator W/
                        // Authority", and "Document" for any other value, including an empty one.
                        Intent intent = new Intent(mainview.getContext(), DriverProfileActivity.class);
             				if(DriverType.equals("Owner Operator W/ Authority"))
             					intent.putExtra("position", "Owner Operator Equipment");
             				else
             					intent.putExtra("position", "Document");
             				startActivity(intent);
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject response) {
                        mDialog.dismiss();
                    	// The server's JSON body, when present, follows the message. The rows stay
                    	// as they were, so the user can retry the save.
                    	Toast.makeText(mainview.getContext(), "Error saving details." + (response != null ? response.toString() : ""), Toast.LENGTH_SHORT).show();
                    }
                });
            } catch (UnsupportedCharsetException e1) {
                // Encoding or JSON errors while building the body are only logged, and no request
                // is sent.
                e1.printStackTrace();

            } catch (JSONException e1) {
                e1.printStackTrace();
            }

        }

    }
	
	
}
