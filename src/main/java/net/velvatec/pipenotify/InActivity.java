/*
 * Records a stock movement for a fixed item code passed in by the calling Intent. The "inout"
 * extra, defaulting to 1, sets the titles and labels and multiplies the count. The "sn" extra
 * fills a disabled item field. The counterparty, payment and tag buttons use ShowListDialog, with
 * lists built by getAllPay as "code firstword" labels. Submit inserts a queue row holding XML and
 * a notify row holding an HTML summary, but only when the count parses as a whole number. The
 * activity finishes either way.
 */
package net.velvatec.pipenotify;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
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
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Locale;

public class InActivity  extends Activity {

	/**
	 * These match the head entries getAllPay puts first for false and true, so index 0 agrees with
	 * the initial text.
	 */
	final String initssn = "AAAAAAA 未知";
	final String initpay = "0000000 现金";
    private final Uri CONTENT_URI = Uri.parse("content://net.velvatec.pipe/pipe");
    static final String[] PROJECTION = new String[] {
        "_id",
        "content",
        "from_who"
        };
    
    public InActivity() {
        super();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.in);	

		Intent intent = getIntent();
		// 1 selects the first set of labels, and any other value selects the second; the same
		// value multiplies the count at submit.
		final int inout = intent.getIntExtra("inout", 1);
		// The first seven characters of sn go into the SN tag and the whole value goes into the
		// summary, so it is expected to have at least seven characters.
		final String sn = intent.getStringExtra("sn");
		final TextView sn_title = (TextView)findViewById(R.id.in_sn_label);
		final TextView pay_title = (TextView)findViewById(R.id.in_pay_label);
		if(inout==1)
		{
        	this.setTitle("物料入库");
        	sn_title.setText("供应方");
        	pay_title.setText("付款方");
		}
		else
		{
        	this.setTitle("物料出库");
        	sn_title.setText("使用方");
        	pay_title.setText("收款方");
		}
		
		final EditText et3 = (EditText) findViewById(R.id.in_sn);
		et3.setText(sn);
		// Read-only, so the item code always stays the one from the Intent.
		et3.setEnabled(false);
		
		final Button sb2 = (Button) this.findViewById(R.id.in_button_ssn);
		sb2.setText(initssn);
		sb2.setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						// Both list buttons show the same debit rows; false puts the unknown entry
						// first.
						if(inout==1)
							ShowListDialog(v,getAllPay(false),"选择供应方",R.id.in_button_ssn,0);
						else
							ShowListDialog(v,getAllPay(false),"选择使用方",R.id.in_button_ssn,0);
					}
				});
		
		final Button sb3 = (Button) this.findViewById(R.id.in_pay);
		sb3.setText(initpay);
		sb3.setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						// true puts the cash entry first instead.
						if(inout==1)
							ShowListDialog(v,getAllPay(true),"选择付款方",R.id.in_pay,0);
						else
							ShowListDialog(v,getAllPay(true),"选择收款方",R.id.in_pay,0);
					}
				});
		
		final Button sb4 = (Button) this.findViewById(R.id.ind);
		sb4.setText("HX");
		sb4.setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						String[] ind = new String[3];
						ind[0]="HX";
						ind[1]="LM";
						ind[2]="TC";
						ShowListDialog(v,ind,"sel",R.id.ind,0);
					}
				});
		
		Button sb5 = (Button) this.findViewById(R.id.in_submit);
		sb5.setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						Button sb2 = (Button) findViewById(R.id.in_button_ssn);
						Button sb3 = (Button) findViewById(R.id.in_pay);
						EditText et1 = (EditText) findViewById(R.id.in_count);
						EditText et2 = (EditText) findViewById(R.id.in_note);
						EditText et4 = (EditText) findViewById(R.id.in_price);
						CheckBox cb = (CheckBox) findViewById(R.id.invoice);
						Button sb4 = (Button) findViewById(R.id.ind);
						final String ssn = sb2.getText().toString();
						final String count_str  = et1.getText().toString();
						final String note_str = et2.getText().toString();
						final String pay = sb3.getText().toString();
						final String price = et4.getText().toString();
						final String ind_str = sb4.getText().toString();

						// LM becomes 4, TC becomes 5, and anything else, including HX, becomes 0.
						int ind=0;
						
						if(ind_str.equals("LM"))
							ind=4;
						else if(ind_str.equals("TC"))
							ind=5;					
						else
							ind=0;
		
						// Keeps each label's leading seven-character code; the summary uses
						// substring(8) to get the name.
						String ssn_sn = ssn.substring(0, 7);
						String pay_sn = pay.substring(0, 7);
		
						int count=0;
			        	String str_c = "";
			        	try
			        	{
			        		// The count must be a whole number, and its sign and scale follow
			        		// inout. A blank or unparsable count leaves str_c empty and sends nothing.
			        		count = Integer.parseInt(count_str)*inout;
			        		str_c = String.format(Locale.getDefault(),"%d", count);
			        	}
			        	catch (NumberFormatException e)
			        	{}
			        	if(!str_c.isEmpty())
			        	{
							ContentValues cv = new ContentValues();
		
							String xml = "<SN>"+
								 TextUtils.htmlEncode(sn.substring(0, 7))+
								 "</SN>";
							// The price is sent as typed, escaped but never parsed, unlike the
							// expense form, where it is fixed at 0.01.
							xml += "<PRICE>"+TextUtils.htmlEncode(price)+"</PRICE>";
							xml += "<COUNT>"+str_c+"</COUNT>";
							xml += "<NOTE>"+TextUtils.htmlEncode(note_str)+"</NOTE>";
							xml += "<SSN>"+TextUtils.htmlEncode(ssn_sn)+"</SSN>";
							xml += "<PAYSN>"+TextUtils.htmlEncode(pay_sn)+"</PAYSN>";
							if(cb.isChecked())
								xml += "<INVOICE>1</INVOICE>";
							xml += String.format(Locale.getDefault(),"<IND>%d</IND>", ind);
							Log.v("--------", xml);
							
							cv.put("type", "queue");
							cv.put("content", xml);
							cv.put("to_who", "queue");
							cv.put("to_device", "SERVER");
							getContentResolver().insert(CONTENT_URI, cv);
							
							// The summary shows the whole sn and the signed count.
							String html = "SN: "+TextUtils.htmlEncode(sn)+"<br />\n";
	                		html += "单价: "+TextUtils.htmlEncode(price)+"<br />\n";
	                		html += "数量: "+str_c+"<br />\n";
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
						
						InActivity.this.finish();
					}
				});
    }


	/**
	 * Lists rows of type debit, newest first by _id, each decoded and cut to "code firstword".
	 * ispay picks the cash or the unknown entry as the head, so the list is never empty.
	 */
	public String[] getAllPay(boolean ispay) {
		String[] ret;
		Cursor cursor = getContentResolver().query(CONTENT_URI,
				PROJECTION, "type='debit'",
				null, "_id DESC");

		int iData = cursor.getColumnIndex("content");
		int iNum = cursor.getColumnIndex("from_who");
		ArrayList<String> list = new ArrayList<String>();

		if(ispay)
			list.add("0000000 现金");
		else 		
			list.add("AAAAAAA 未知");

		for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor
				.moveToNext()) {
			String s = cursor.getString(iData);
			String sn = cursor.getString(iNum);
			try {
				// Content that is not valid Base64 is kept as raw text; decoded bytes use the
				// platform's default charset.
				byte[] f = Base64.decode(s, Base64.NO_WRAP);
				s = new String(f);
			} catch (IllegalArgumentException e) {
			}
			// Newlines count as word breaks; only text before the first space is kept, unless the
			// text starts with a space.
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
	
	public void ShowListDialog(final View v, final String[] items,final String title,
			final int buttonid,int sel) {
		// v is the pressed button, and View.findViewById returns the view itself when its id
		// matches, so sb is the button to relabel.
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
					// The pick is applied at once; the confirm button only closes the dialog.
					sb.setText(items[which]);
				}

			}).create().show();

	}

}
