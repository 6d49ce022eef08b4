/*
 * Holds one history entry made of a store, a timestamp, a total, an id and a ticket string, built
 * from JSON or a Parcel, and fills a list-row View through copy. The JSON timestamp is epoch
 * milliseconds held as a string, and the total is a string in cents that copy turns into a
 * two-decimal amount followed by a euro sign. writeToParcel and the Parcel constructor share one
 * field order: store, time, total, id, ticket.
 */
package com.evvorix.mobile.autoescaneo.data.atomic;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;
import android.view.View;

import com.evvorix.mobile.autoescaneo.R;
import com.evvorix.mobile.autoescaneo.view.TextViewCustomFont;

import java.io.Serializable;
import java.text.NumberFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class MshopHistoricListItem implements Parcelable, Serializable {

	private static final long serialVersionUID = 8964881390193463242L;

	private MshopStore store;
	private Date dateHeure;
	private String total="";
	private String id;
	private String ticket="";

	public MshopHistoricListItem(Parcel in) throws NumberFormatException, JSONException {

		store = in.readParcelable(MshopStore.class.getClassLoader());
		// The date travels as epoch milliseconds; writeToParcel calls getTime, so dateHeure must
		// be non-null when writing.
		dateHeure = new Date(in.readLong());
		total = in.readString();
		id = in.readString();
		ticket = in.readString();
	}

	public MshopHistoricListItem(JSONObject jsonObject) throws JSONException {
		store = new MshopStore(jsonObject.getJSONObject("store"));

		// Any failure reading or parsing "dateHeure", such as a missing key or non-numeric text,
		// falls back to the current time instead of failing the whole entry.
		try{
			dateHeure = new Date(Long.parseLong(jsonObject.getString("dateHeure")));
			Log.d("tuc", dateHeure.toLocaleString());
		} catch (Exception e){
			dateHeure = new Date();
		}
		total = jsonObject.getString("total");
		id = jsonObject.getString("id");
		// optString gives an empty string when "ticket" is absent, while "total" and "id" are
		// required and throw JSONException if missing.
		ticket = jsonObject.optString("ticket");
	}

	public void copy(View v){
		((TextViewCustomFont)v.findViewById(R.id.tvc_store)).setText(store.getLabel());
		((TextViewCustomFont)v.findViewById(R.id.tvc_date)).setText(dateHeure.toLocaleString());

		((TextViewCustomFont)v.findViewById(R.id.tvc_total)).setTypeFace(v.getContext(),"HelveticaNeue.ttf");

		// An empty total, a null total or the literal text "null" shows a formatted zero amount
		// instead of being parsed.
		if(total != null && !total.equalsIgnoreCase("") && !total.equalsIgnoreCase("null"))
		{
			// total is given in cents
			double totalNb = Double.parseDouble(total)/100;

			// For total "1250": 1250/100 = 12.5, formatted as "12.50" before the euro symbol is
			// appended; the decimal separator follows the default locale, so it may be a comma.
			String totalFormated = String.format("%.2f", totalNb);

			((TextViewCustomFont)v.findViewById(R.id.tvc_total)).setText(totalFormated+v.getResources().getString(R.string.euro_symbol));
		} else {
			((TextViewCustomFont)v.findViewById(R.id.tvc_total)).setText(NumberFormat.getInstance().format(0)+v.getResources().getString(R.string.euro_symbol));
		}
	}

	public static long getSerialversionuid() {
		return serialVersionUID;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public Date getDateHeure() {
		return dateHeure;
	}

	public String getId() {
		return id;
	}

	public MshopStore getStore() {
		return store;
	}

	public String getTicket() {
		return ticket;
	}

	public synchronized String getTotal() {
		return total;
	}

	public void setDateHeure(Date dateHeure) {
		this.dateHeure = dateHeure;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setStore(MshopStore store) {
		this.store = store;
	}

	public void setTicket(String ticket) {
		this.ticket = ticket;
	}

	public synchronized void setTotal(String total) {
		this.total = total;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {

		dest.writeParcelable(store, 0);
		dest.writeLong(dateHeure.getTime());
		dest.writeString(total);
		dest.writeString(id);
		dest.writeString(ticket);
	}

	public static final Parcelable.Creator<MshopHistoricListItem> CREATOR
	= new Parcelable.Creator<MshopHistoricListItem>() {
		@Override
		public MshopHistoricListItem createFromParcel(Parcel in) {
			try {
				return new MshopHistoricListItem(in);
			} catch (NumberFormatException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		public MshopHistoricListItem[] newArray(int size) {
			return new MshopHistoricListItem[size];
		}
	};
}
