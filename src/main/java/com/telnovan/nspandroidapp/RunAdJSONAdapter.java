/*
 * Shows run ads as list rows, one per JSON object in the array last passed to updateData. getView
 * fills a row from one ad. Absent keys, JSON nulls and bad nested objects fall back to defaults,
 * and ISO-style timestamps become US-style dates. It also works out a pay estimate. The roleType
 * given at construction decides whether each row shows that pay estimate or the cost figure. Row
 * views are reused through a ViewHolder kept in each view's tag.
 */
package com.telnovan.nspandroidapp;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class RunAdJSONAdapter extends BaseAdapter {

    Context mContext;
    LayoutInflater mInflater;
	JSONArray mJsonArray;
    /**
     * Compared case-insensitively with "driver" in getView to choose between showing the pay
     * fields or the cost fields.
     */
    String roleType;


    /**
     * The adapter starts with an empty array, so the list shows no rows until updateData supplies
     * data.
     */
    public RunAdJSONAdapter(Context context, LayoutInflater inflater, String roleType) {
        mContext = context;
        mInflater = inflater;
        mJsonArray = new JSONArray();
        this.roleType = roleType;
    }

    @Override
    public int getCount() {
        return mJsonArray.length();
    }

    @Override
    public Object getItem(int position) {
    	// optJSONObject gives null when the position holds something other than a JSON object.
    	return mJsonArray.optJSONObject(position);
    }

    @Override
    public long getItemId(int position) {
        // Row ids are just positions, so an id names a different ad once updateData swaps the
        // array.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;

        // A view is inflated and its TextViews looked up only when the ListView has no recycled
        // row; the holder is stored in the tag so later calls skip findViewById.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.run_ad_row_detail, null);
            holder = new ViewHolder();
            holder.RunTitle = (TextView) convertView.findViewById(R.id.text_run_title);
            holder.OOIO = (TextView) convertView.findViewById(R.id.text_ooio);
            holder.Company = (TextView) convertView.findViewById(R.id.text_company);
            holder.DriverClass = (TextView) convertView.findViewById(R.id.text_driver_class);
            holder.StartDate = (TextView) convertView.findViewById(R.id.text_start_date);
            holder.EndDate = (TextView) convertView.findViewById(R.id.text_end_date);
            holder.PickupCity = (TextView) convertView.findViewById(R.id.text_pickup_city);
            holder.DropCity = (TextView) convertView.findViewById(R.id.text_drop_city);
            holder.PickupLoc = (TextView) convertView.findViewById(R.id.text_pickup_loc);
            holder.DropLoc = (TextView) convertView.findViewById(R.id.text_drop_loc);
            holder.est_pay = (TextView) convertView.findViewById(R.id.text_est_pay);
            holder.lbl_est_pay = (TextView) convertView.findViewById(R.id.lbl_est_pay);
            holder.est_cost = (TextView) convertView.findViewById(R.id.text_est_cost);
            holder.lbl_est_cost = (TextView) convertView.findViewById(R.id.lbl_est_cost);
            holder.conf_by = (TextView) convertView.findViewById(R.id.text_conf_by);
            holder.OneWay = (TextView) convertView.findViewById(R.id.text_one_way);
            holder.FlexibleSch = (TextView) convertView.findViewById(R.id.text_flexible);
            holder.run_ad_no = (TextView) convertView.findViewById(R.id.text_run_ad_no);
            holder.run_desc = (TextView) convertView.findViewById(R.id.text_desc);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        JSONObject jsonObject = (JSONObject) getItem(position);
        
        // These defaults are what a row shows when a key is absent: blank text, pay "0", "No" for
        // trip type and "Fixed" for schedule.
        String RunTitle = "", OOIO = "", Company = "", DriverClass = "", StartDate = "", PickupCity = "", DropCity = "", PickupLoc = "", DropLoc = "", EndDate = "";
        String est_pay = "0" ,est_cost = "", confby = "";
        String OneWay = "No", FlexibleSch = "Fixed", RunAdNo = "",RunDesc="",NoDays="0";
        
        
        if (jsonObject.has("RunTitle")) {
            RunTitle = jsonObject.optString("RunTitle");
        }
        if (jsonObject.has("RunDescription")) {
        	 RunDesc = jsonObject.optString("RunDescription");
        }
        if (jsonObject.has("RunADNumber")) {
        	// A JSON null reads back from optString as the text "null", so this check keeps the ad
        	// number blank instead of showing that word.
        	if(jsonObject.optString("RunADNumber").toString().equals("null"))
       		{}
	       	else
	       	{
	       		 RunAdNo = jsonObject.optString("RunADNumber").toString();;
	       	}
        }

        
        // The nested lookups throw when the sub-object or its name key is missing or not the
        // expected type; the empty catch leaves the field blank.
        if (jsonObject.has("DriverType")) {
        	try
        	{
        		OOIO = jsonObject.getJSONObject("DriverType").getString("DriverTypeName");
        	}catch(Exception e){}
        }
        if (jsonObject.has("Client")) {
        	try
        	{
        		Company = jsonObject.getJSONObject("Client").getString("ClientName");
            }catch(Exception e){}
        }
        if (jsonObject.has("DriverClass")) {
        	try
        	{
        		DriverClass = jsonObject.getJSONObject("DriverClass").getString("DriverClassName");
        	}catch(Exception e){}
        }
        if (jsonObject.has("PickUpDate")) {
        	StartDate = jsonObject.optString("PickUpDate");
        	try
	        { 
		        // The "T" separator is swapped for a space so the pattern matches, e.g.
		        // yyyy-MM-ddTHH:mm:ss becomes MM/dd/yyyy; on a parse failure the raw string stays.
		        Date date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(StartDate.replace("T", " ")); 
		        StartDate = new SimpleDateFormat("MM/dd/yyyy").format(date); 
	        }catch(Exception e){}
        }
        if (jsonObject.has("DropOffDate")) {
        	EndDate = jsonObject.optString("DropOffDate");
        	try
	        { 
		        Date date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(EndDate.replace("T", " ")); 
		        EndDate = new SimpleDateFormat("MM/dd/yyyy").format(date); 
	        }catch(Exception e){}
        }
        if (jsonObject.has("PickUpAddress")) {
        	try
	        { 
	        	// City is assigned before the state and zip lookups, so a missing StateCode or
	        	// ZipCode still leaves the city shown while the location stays blank.
	        	PickupCity = jsonObject.getJSONObject("PickUpAddress").getString("City");
	        	PickupLoc = jsonObject.getJSONObject("PickUpAddress").getString("StateCode") + ", " + jsonObject.getJSONObject("PickUpAddress").getString("ZipCode");
	        }catch(Exception e){}
        }
        if (jsonObject.has("DropOffAddress")) {
        	try
	        { 
	        	DropCity = jsonObject.getJSONObject("DropOffAddress").getString("City");
	        	DropLoc = jsonObject.getJSONObject("DropOffAddress").getString("StateCode") + ", " + jsonObject.getJSONObject("DropOffAddress").getString("ZipCode");
	        }catch(Exception e){}
        }
        // A null pay is turned into "0" because est_pay is later parsed with Double.parseDouble,
        // which cannot read the text "null".
        if (jsonObject.has("EstimatedPayPerDriver")) {
       	 if(jsonObject.optString("EstimatedPayPerDriver").toString().equals("null"))
       		{
       			est_pay = "0";
       		}
	       	else
	       	{
	       		est_pay = jsonObject.optString("EstimatedPayPerDriver");
	       	}
        }
        // Unlike pay, a missing cost key leaves the text empty, so the row shows just "$".
        if (jsonObject.has("EstimatedCostPerDriver")) {
          	 if(jsonObject.optString("EstimatedCostPerDriver").toString().equals("null"))
          		{
          			est_cost = "0";
          		}
   	       	else
   	       	{
   	       		est_cost = jsonObject.optString("EstimatedCostPerDriver");
   	       	}
           }
        if(jsonObject.has("BBHCommission") && !jsonObject.optString("BBHCommission").toString().equals("null")) {
        	jsonObject.optString("BBHCommission");
        }
        
        // A null confirmation date becomes "" and then fails to parse, so it stays blank; a real
        // one is shown with hours and minutes as MM/dd/yyyy HH:mm.
        if (jsonObject.has("ConfirmationByDate")) {
          	 if(jsonObject.optString("ConfirmationByDate").toString().equals("null"))
          		{
          		confby = "";
          		}
   	       	else
   	       	{
   	       		confby = jsonObject.optString("ConfirmationByDate").toString();
   	       	}
          	 try
	        { 
		        Date date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(confby.replace("T", " ")); 
		        confby = new SimpleDateFormat("MM/dd/yyyy HH:mm").format(date); 
	        }catch(Exception e){}
           }
        // "Round" needs a true value; a JSON null or false gives "One Way", and only an absent key
        // leaves the "No" default.
        if (jsonObject.has("IsRoundTrip")) {
       	 if(jsonObject.optString("IsRoundTrip").toString().equals("null"))
       		{OneWay = "One Way";}
	       	else
	       	{
	       		if(jsonObject.optBoolean("IsRoundTrip"))
	       			{
	       		OneWay = "Round";
	       			}
	       		else
	       			{
	       		OneWay = "One Way";
	       			}
	       	}
        }
        // Only a true value shows "Flexible"; null, false or an absent key all show "Fixed".
        if (jsonObject.has("IsFlexibleSchedule")) {
          	 if(jsonObject.optString("IsFlexibleSchedule").toString().equals("null"))
          		{
          		FlexibleSch = "Fixed";
          		}
   	       	else
   	       	{
   	       		if(jsonObject.optBoolean("IsFlexibleSchedule"))
    	       		{
    	       		FlexibleSch = "Flexible";
    	       		}
    	       		else
    	       		{
    	       		FlexibleSch = "Fixed";
    	       		}
   	       	}
              }
        
        // NoDays multiplies the per-driver pay below; a null or missing value gives "0", which
        // makes the displayed pay zero.
        if (jsonObject.has("ExpectedDaysToComplete")) {
            if (jsonObject.optString("ExpectedDaysToComplete").toString().equals("null")) {
                NoDays = "0";
            } else {
                NoDays = jsonObject.optString("ExpectedDaysToComplete");
            }
        }


        holder.RunTitle.setText(RunTitle);
        holder.OOIO.setText(OOIO);
        holder.Company.setText(Company);
        holder.DriverClass.setText(DriverClass);
        holder.StartDate.setText(StartDate);
        holder.EndDate.setText(EndDate);
        holder.PickupCity.setText(PickupCity);
        holder.DropCity.setText(DropCity);
        holder.PickupLoc.setText(PickupLoc);
        holder.DropLoc.setText(DropLoc);
        holder.conf_by.setText(confby);
        holder.est_cost.setText("$" + est_cost);
        // Shown pay is per-driver pay times expected days as a double, e.g. "150" and "3" display
        // as "$450.0".
        holder.est_pay.setText("$" + Double.parseDouble(est_pay) * (Double.parseDouble(NoDays)));
        holder.run_ad_no.setText(RunAdNo);
        holder.run_desc.setText(RunDesc);
        // Every branch sets visibility explicitly because rows are recycled and must not keep the
        // visibility of a row drawn before.
        if(roleType.equalsIgnoreCase("driver")){
            holder.lbl_est_pay.setText("Est. Pay :");
            holder.lbl_est_cost.setVisibility(View.GONE);
            holder.est_cost.setVisibility(View.GONE);
            holder.est_pay.setVisibility(View.VISIBLE);
        }
        else{
            holder.lbl_est_pay.setVisibility(View.GONE);
            holder.lbl_est_cost.setVisibility(View.VISIBLE);
            holder.est_cost.setVisibility(View.VISIBLE);
            holder.est_pay.setVisibility(View.GONE);
        }
        holder.OneWay.setText(OneWay);
        holder.FlexibleSch.setText(FlexibleSch);

        

        return convertView;
    }

    /**
     * The new array replaces the old one rather than being appended, and notifyDataSetChanged
     * makes the ListView call getCount and getView again.
     */
    public void updateData(JSONArray jsonArray) {
        // update the adapter's dataset
        mJsonArray = jsonArray;
        notifyDataSetChanged();
    }

    /**
     * Caches a row's TextViews so a recycled row skips repeated findViewById lookups.
     */
    private static class ViewHolder {
        public TextView OOIO;
        public TextView Company;
        public TextView conf_by;
        public TextView DriverClass;
        public TextView PickupCity;
        public TextView PickupLoc;
        public TextView DropCity;
        public TextView DropLoc;
        public TextView RunTitle;
        public TextView StartDate;
        public TextView EndDate;
        public TextView est_cost;
        public TextView lbl_est_cost;
        public TextView est_pay;
        public TextView lbl_est_pay;
        public TextView OneWay;
        public TextView FlexibleSch;
        public TextView run_ad_no;
        public TextView run_desc;
    }
}
