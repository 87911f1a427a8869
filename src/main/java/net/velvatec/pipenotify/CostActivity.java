/*
 * Lets the user record an expense: three list buttons are filled from rows of a content provider,
 * a fourth button picks one of three fixed tags, and submitting turns the choices plus a typed
 * amount and note into two rows inserted into that same provider. The lists are re-read on every
 * button press by the three get methods, which turn each row into a "code firstword" label, and
 * ShowListDialog writes the picked label straight onto the pressed button. At submit the button
 * texts are read back and cut apart, so each label is expected to be a seven-character code, a
 * space, then a name. The activity finishes after submit whether or not anything was inserted.
 */
package net.velvatec.pipenotify;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.Locale;

public class CostActivity  extends Activity {
	/**
	 * Submit compares the category button's text against this to tell that no category was picked.
	 * It is exactly seven characters long, so the substring(0, 7) that runs before that check
	 * still succeeds.
	 */
	final String initcost = "请选择费用类别";
	/**
	 * Matches the head entry that getAllDebit(false) puts first, so the preselected index 0 agrees
	 * with what the button shows before any pick.
	 */
	final String initssn = "AAAAAAA 未知";
	/**
	 * Matches the head entry that getAllPay always puts first, for the same reason.
	 */
	final String initpay = "0000000 现金";
    /**
     * Source of every list and target of both submitted rows.
     */
    private final Uri CONTENT_URI = Uri.parse("content://net.velvatec.pipe/pipe");
    /**
     * from_who holds the code shown before each label, and content holds text that may be Base64.
     */
    static final String[] PROJECTION = new String[] {
        "_id",
        "content",
        "from_who"
        };
    
    public CostActivity() {
        super();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cost);	

		Button sb1 = (Button) this.findViewById(R.id.cost_button);
		sb1.setText(initcost);
		sb1.setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						// -1 opens the list with nothing preselected, because the initial category
						// label is not one of its entries.
						ShowListDialog(v,getAllCost(),"选择费用类别",R.id.cost_button,-1);
					}
				});
		
		Button sb2 = (Button) this.findViewById(R.id.cost_button_ssn);
		sb2.setText(initssn);
		sb2.setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						ShowListDialog(v,getAllDebit(false),"选择借贷方",R.id.cost_button_ssn,0);
					}
				});
		
		Button sb3 = (Button) this.findViewById(R.id.cost_button_pay);
		sb3.setText(initpay);
		sb3.setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						ShowListDialog(v,getAllPay(),"选择支付方式",R.id.cost_button_pay,0);
					}
				});
		
		Button sb4 = (Button) this.findViewById(R.id.ind);
		sb4.setText("HX");
		sb4.setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						// Only these three texts are expected on this button; submit maps them to
						// IND numbers.
						String[] ind = new String[3];
						ind[0]="HX";
						ind[1]="LM";
						ind[2]="TC";
						ShowListDialog(v,ind,"sel",R.id.ind,0);
					}
				});
		
		Button sb5 = (Button) this.findViewById(R.id.cost_submit);
		sb5.setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						Button sb1 = (Button) findViewById(R.id.cost_button);
						Button sb3 = (Button) findViewById(R.id.cost_button_pay);
						Button sb2 = (Button) findViewById(R.id.cost_button_ssn);
						EditText et1 = (EditText) findViewById(R.id.cost_count);
						EditText et2 = (EditText) findViewById(R.id.cost_note);
						CheckBox cb = (CheckBox) findViewById(R.id.invoice);
						Button sb_ind = (Button) findViewById(R.id.ind);
						final String cost_str = sb1.getText().toString();
						String count_str  = et1.getText().toString();
						final String note_str = et2.getText().toString();
						final String ssn = sb2.getText().toString();
						final String pay = sb3.getText().toString();
						final String ind_str = sb_ind.getText().toString();

						// LM becomes 4, TC becomes 5, and HX or any other text becomes 0.
						int ind=0;
						
						if(ind_str.equals("LM"))
							ind=4;
						else if(ind_str.equals("TC"))
							ind=5;					
						else
							ind=0;
		
						float f=0.00F;
						try
						{
							f = Float.parseFloat(count_str);
						}
						catch (NumberFormatException e)
						{
							count_str = "";
						}
						// The amount is sent in hundredths with PRICE fixed at 0.01, so
						// COUNT×PRICE restores it. For example, "12.5" becomes COUNT 1250. An
						// unparsable amount counts as none.
						int count = Math.round(f*100);
						// Keeps the leading seven-character code of each label; the summary below
						// uses substring(8) to skip the code and its space and keep the name.
						String cost_short = cost_str.substring(0, 7);
						String pay_sn = pay.substring(0, 7);
						String ssn_sn = ssn.substring(0, 7);
		
			        	// Nothing is inserted until a category is chosen and a valid amount is typed.
			        	// The form still finishes either way.
			        	if(!cost_str.equals(initcost) && !count_str.equals(""))	{
							ContentValues cv = new ContentValues();
		
							// Every typed or picked value is escaped with htmlEncode, so a note
							// containing < or & cannot break the tags.
							String xml = "<SN>"+TextUtils.htmlEncode(cost_short)+"</SN>";
							xml += "<PRICE>"+"0.01"+"</PRICE>";
							xml += "<COUNT>"+String.format("%d", count)+"</COUNT>";
							xml += "<NOTE>"+TextUtils.htmlEncode(note_str)+"</NOTE>";
							xml += "<SSN>"+TextUtils.htmlEncode(ssn_sn)+"</SSN>";
							xml += "<PAYSN>"+TextUtils.htmlEncode(pay_sn)+"</PAYSN>";
							if(cb.isChecked())
								xml += "<INVOICE>1</INVOICE>";
							xml += String.format(Locale.getDefault(),"<IND>%d</IND>", ind);
							Log.v("--------", xml);
							
							// The first row, of type queue, carries the record; the second row, of
							// type notify, carries the readable summary. Both are addressed to
							// SERVER.
							cv.put("type", "queue");
							cv.put("content", xml);
							cv.put("to_who", "queue");
							cv.put("to_device", "SERVER");
							getContentResolver().insert(CONTENT_URI, cv);
							
							// The summary shows the full labels and the amount as typed, not the
							// rounded hundredths.
							String html = "SN: "+TextUtils.htmlEncode(cost_str)+"<br />\n";
	                		html += "金额: "+TextUtils.htmlEncode(count_str)+"<br />\n";
	                		html += "备注: "+TextUtils.htmlEncode(note_str)+"<br />\n";
	                		html += "借贷方: "+TextUtils.htmlEncode(ssn.substring(8))+"<br />\n";
	                		html += "支付方: "+TextUtils.htmlEncode(pay.substring(8))+"<br />\n";
	                		if(cb.isChecked())
		                		html += "发票: Yes<br />\n";
	                		html += "IND: "+ind_str+"<br />\n";
	                		Log.v("--------", html);
	                		
							// Clearing lets the same ContentValues be reused with nothing left
							// over from the first row.
							cv.clear();
							cv.put("type", "notify");
							cv.put("content", html);
							cv.put("to_who", "queue");
							cv.put("to_device", "SERVER");
							getContentResolver().insert(CONTENT_URI, cv);
			        	}
						
						CostActivity.this.finish();
					}
				});
    }

	/**
	 * Lists rows of type money except code 0000000, sorted by from_who. For example, content
	 * decoding to "Paper\nA4" with from_who 1000001 becomes "1000001 Paper".
	 */
	public String[] getAllCost() {
		String[] ret;
		Cursor cursor = getContentResolver().query(CONTENT_URI,
				PROJECTION, "type='money' AND from_who!='0000000'",
				null, "from_who");

		int iData = cursor.getColumnIndex("content");
		int iNum = cursor.getColumnIndex("from_who");
		ArrayList<String> list = new ArrayList<String>();

		for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor
				.moveToNext()) {
			String s = cursor.getString(iData);
			String sn = cursor.getString(iNum);
			try {
				// If content is not valid Base64 the exception is swallowed and the raw text is
				// used; decoded bytes become a string in the platform's default charset.
				byte[] f = Base64.decode(s, Base64.NO_WRAP);
				s = new String(f);
			} catch (IllegalArgumentException e) {
			}
			// Newlines become spaces so that only the first word is kept; when the text starts
			// with a space, i is 0 and the whole text stays.
			s = s.replace('\n', ' ');
			int i = s.indexOf(" ");
			if (i > 0)
				s = s.substring(0, i);
			s = sn + " " + s;
			list.add(s);
		}
		cursor.close();

		ret = new String[list.size()];
		for (int i = 0; i < ret.length; i++) {
			ret[i] = list.get(i);
		}

		return ret;
	}

	/**
	 * Lists rows of type debit, newest first by _id, after a fixed cash entry, so the list is
	 * never empty.
	 */
	public String[] getAllPay() {
		String[] ret;
		Cursor cursor = getContentResolver().query(CONTENT_URI,
				PROJECTION, "type='debit'",
				null, "_id DESC");

		int iData = cursor.getColumnIndex("content");
		int iNum = cursor.getColumnIndex("from_who");
		ArrayList<String> list = new ArrayList<String>();

		list.add("0000000 现金");
		for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor
				.moveToNext()) {
			String s = cursor.getString(iData);
			String sn = cursor.getString(iNum);
			try {
				byte[] f = Base64.decode(s, Base64.NO_WRAP);
				s = new String(f);
			} catch (IllegalArgumentException e) {
			}
			s = s.replace('\n', ' ');
			int i = s.indexOf(" ");
			if (i > 0)
				s = s.substring(0, i);
			s = sn + " " + s;
			list.add(s);

		}
		cursor.close();

		ret = new String[list.size()];
		for (int i = 0; i < ret.length; i++) {
			ret[i] = list.get(i);
		}

		return ret;
	}
	
	/**
	 * Runs the same query as getAllPay; the flag only chooses which fixed entry heads the list.
	 */
	public String[] getAllDebit(boolean isdebit) {
		String[] ret;
		Cursor cursor = getContentResolver().query(CONTENT_URI,
				PROJECTION, "type='debit'",
				null, "_id DESC");

		int iData = cursor.getColumnIndex("content");
		int iNum = cursor.getColumnIndex("from_who");
		ArrayList<String> list = new ArrayList<String>();

		if(isdebit)
			list.add("0000000 现金");
		else 		
			list.add("AAAAAAA 未知");

		for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor
				.moveToNext()) {
			String s = cursor.getString(iData);
			String sn = cursor.getString(iNum);
			try {
				byte[] f = Base64.decode(s, Base64.NO_WRAP);
				s = new String(f);
			} catch (IllegalArgumentException e) {
			}
			s = s.replace('\n', ' ');
			int i = s.indexOf(" ");
			if (i > 0)
				s = s.substring(0, i);
			s = sn + " " + s;
			list.add(s);
		}
		cursor.close();

		ret = new String[list.size()];
		for (int i = 0; i < ret.length; i++) {
			ret[i] = list.get(i);
		}

		return ret;
	}
	
	/**
	 * Shows a single-choice list. Each caller passes the pressed button as v, and
	 * View.findViewById returns the view itself when its id matches, so sb is that button. sel
	 * preselects an entry but does not change the button text.
	 */
	public void ShowListDialog(final View v, final String[] items,final String title,
			final int buttonid,int sel) {
		final Button sb = (Button) v.findViewById(buttonid);
		
		new AlertDialog.Builder(this).setTitle(title)
		.setIcon(R.drawable.ic_launcher).setPositiveButton("确定",
			new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					// the choice is already applied when an item is picked
				}

			}).setSingleChoiceItems(items, sel,
			new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					// A pick relabels the button at once. The dialog stays open until it is
					// confirmed, so several picks in a row each overwrite the text.
					sb.setText(items[which]);
				}

			}).create().show();

	}

}
