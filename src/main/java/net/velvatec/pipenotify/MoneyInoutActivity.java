/*
 * Lets the user record a money movement between two accounts and queue it for a server through a
 * content provider. Two picker buttons each start on the cash entry. Each one is changed through a
 * single-choice dialog filled by getAllDebit, which reads "debit" rows from the provider. On
 * submit, the first seven characters of each button's text serve as account numbers and the sum is
 * converted to hundredths. Two rows are then inserted: a "payment" row with tagged content and a
 * readable "notify" row. The activity finishes after submit whether or not anything was inserted.
 */
package net.velvatec.pipenotify;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.List;

public class MoneyInoutActivity extends Activity {
    /**
     * Columns read by getAllDebit: "from_who" supplies the leading number of each entry and
     * "content" its name.
     */
    static final String[] PROJECTION = new String[] {
            "_id",
            "content",
            "from_who" };
    private final Uri CONTENT_URI = Uri.parse("content://net.velvatec.pipe/pipe");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.money_inout);

        // Both buttons start with the same text, so submitting without changing either one sends
        // nothing.
        Button buttonout = (Button) findViewById(R.id.money_out_sn);
        buttonout.setText("0000000 现金");
        buttonout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Selection 0 opens the dialog with the first entry, the cash entry, checked, even
                // when the button already shows another account.
                ShowListDialog(view, getAllDebit(), "选择付款方", R.id.money_out_sn, 0);
            }
        });

        Button buttonin = (Button) findViewById(R.id.money_in_sn);
        buttonin.setText("0000000 现金");
        buttonin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ShowListDialog(view, getAllDebit(), "选择收款方", R.id.money_in_sn, 0);
            }
        });

        Button buttonsubmit = (Button) findViewById(R.id.money_inout_submit);

        buttonsubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Button btn_in =(Button) findViewById(R.id.money_in_sn);
                Button btn_out =(Button) findViewById(R.id.money_out_sn);
                EditText et_sum =(EditText) findViewById(R.id.money_inout_sum);
                EditText et_note =(EditText) findViewById(R.id.money_inout_note);

                String sSum, sNote, sColIn, sColOut, sSnIn, sSnOut;
                sSum = et_sum.getText().toString();
                sNote = et_note.getText().toString();
                sColIn = btn_in.getText().toString();
                sColOut = btn_out.getText().toString();
                float fSum = 0;
                int nSum = 0;
                // A blank or unparseable sum counts as none.
                try {
                    fSum = Float.parseFloat(sSum);
                }
                catch (NumberFormatException ex) {
                    sSum = "";
                }
                // Stores the sum as rounded whole hundredths: 5.5 becomes 550, and 0.129 gives
                // 12.9, which rounds to 13.
                nSum = Math.round(fSum * 100);

                // 按钮文本的前7位为编号
                sSnIn = sColIn.substring(0, 7);
                // The initial text has seven characters before its space; list entries start with
                // the row's from_who value, of which these seven characters are kept.
                sSnOut = sColOut.substring(0, 7);

                // The comparison uses the full button text. A blank or unparseable sum, or the same
                // entry on both sides, sends nothing.
                if(!sColIn.equals(sColOut) && !sSum.equals("")) {
                    // 元素顺序为SNIN, SUM, NOTE, SNOUT
                    ContentValues values = new ContentValues();
                    // The sum goes in as the integer of hundredths, while the note text is placed
                    // between its tags as typed.
                    String pipeContent = "<SNIN>" + sSnIn + "</SNIN>";
                    pipeContent += "<SUM>" + String.format("%d", nSum) + "</SUM>";
                    pipeContent += "<NOTE>" + sNote + "</NOTE>";
                    pipeContent += "<SNOUT>" + sSnOut + "</SNOUT>";
                    values.put("type", "payment");
                    values.put("content", pipeContent);
                    values.put("to_who", "payment");
                    values.put("to_device", "SERVER");
                    getContentResolver().insert(CONTENT_URI, values);

                    // 生成一个notify
                    String sNotify = "金额: " + sSum + "<br />\n";
                    // The notify text keeps the sum as typed and the full button texts, joined
                    // with HTML line breaks.
                    sNotify += "备注: " + sNote + "<br />\n";
                    sNotify += "收款方: " + sColIn + "<br />\n";
                    sNotify += "付款方: " + sColOut;
                    // Clearing drops the payment columns, so the notify row carries only its own
                    // four values.
                    values.clear();
                    values.put("type", "notify");
                    values.put("content", sNotify);
                    values.put("to_who", "payment");
                    values.put("to_device", "SERVER");
                    getContentResolver().insert(CONTENT_URI, values);
                }
                finish();
            }
        });
    }

    /**
     * Shows a single-choice list of childnames and puts the tapped item on the button with the
     * given id, found under v. When v is that button, findViewById returns v itself. The OK button
     * only closes the dialog.
     */
    public void ShowListDialog(View v, final String[] childnames, String title, int id, int selection){
        final Button btnSet = (Button) v.findViewById(id);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title)
                .setIcon(R.drawable.ic_launcher)
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .setSingleChoiceItems(childnames, selection, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The choice takes effect on tap, before OK, so closing the dialog any
                        // other way keeps the last tapped entry.
                        btnSet.setText(childnames[which]);
                    }
                })
                .create()
                .show();
    }

    // 读取所有现金流账户
    public String[] getAllDebit() {
        // Rows come newest first by _id, after a fixed cash entry, so the result always has at
        // least one item.
        Cursor cur = getContentResolver().query(CONTENT_URI, PROJECTION, "type='debit'", null, "_id DESC");
        final int colContent = cur.getColumnIndex("content");
        final int colFromWho = cur.getColumnIndex("from_who");
        String sSN = "", sColName = "";

        List<String> childnames = new ArrayList<String>();
        childnames.add("0000000 现金");
        for (cur.moveToFirst(); !cur.isAfterLast(); cur.moveToNext()) {
            sColName = cur.getString(colContent);
            sSN = cur.getString(colFromWho);
            try {
                // Content is read as unwrapped Base64. If decoding throws, the raw text is used as
                // the name.
                byte[] decode = Base64.decode(sColName, Base64.NO_WRAP);
                sColName = new String(decode);
            } catch (IllegalArgumentException e) {
            }
            // Keeps only the first word of the name: "Bank A\nnote" becomes "Bank A note", then
            // "Bank". A leading space (index 0) leaves the whole name.
            sColName = sColName.replace('\n', ' ');
            int nSpace = sColName.indexOf(" ");
            if (nSpace > 0) {
                sColName = sColName.substring(0, nSpace);
            }
            // Each entry is the row's number, a space, and the shortened name.
            sColName = sSN + " " + sColName;
            childnames.add(sColName);
        }
        cur.close();
        // Copies the list into the array form the dialog takes.
        int i, size = childnames.size();
        String[] group = new String[size];
        for (i = 0; i < size; i++) {
            group[i] = childnames.get(i);
        }

        return group;

    }

}
