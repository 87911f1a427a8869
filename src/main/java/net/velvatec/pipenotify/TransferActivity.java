/*
 * Records a transfer to a chosen employee. A button opens a single-choice list from
 * getAllEmployee. On submit, two rows are inserted through the content provider: a "transfer" row
 * with WHO, COUNT and NOTE tags and a readable "notify" row. Nothing is inserted while the button
 * still shows its prompt or the amount is empty, and the activity finishes in every case. Unlike
 * the payment screen, the amount is sent as typed, without parsing.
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
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.List;

public class TransferActivity extends Activity{
    static final String[] PROJECTION = new String[] { "_id", "content" };
    private final Uri CONTENT_URI = Uri.parse("content://net.velvatec.pipe/pipe");

    /**
     * Prompt on the recipient button. Submit compares the button text to it to tell whether a
     * recipient was chosen.
     */
    String initwho = "请选择收款人";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.transfer);

        Button buttonwho = (Button) findViewById(R.id.money_button_who);
        buttonwho.setText(initwho);
        buttonwho.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ShowListDialog(view, getAllEmployee());
            }
        });

        Button buttontransfer = (Button) findViewById(R.id.money_button_transfer);

        buttontransfer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Button btn_who = (Button) findViewById(R.id.money_button_who);
                EditText et_money =(EditText) findViewById(R.id.money_count);
                EditText et_note =(EditText) findViewById(R.id.money_note);
                final String sWho, sCount, sNote;

                sWho = btn_who.getText().toString();
                sCount = et_money.getText().toString();
                sNote = et_note.getText().toString();

                Log.v("---transfer---", sWho + sCount + sNote);
                // The amount is tested only for being empty; any other text goes into COUNT
                // unchanged.
                if(!sWho.equals(initwho) && !sCount.equals("")) {
                    ContentValues values = new ContentValues();
                    // 内容以XML标签文本组织
                    String pipeContent = "<WHO>" + sWho + "</WHO>" ;
                    // The recipient is the full entry text shown on the button.
                    pipeContent += "<COUNT>" + sCount + "</COUNT>";
                    pipeContent += "<NOTE>" + sNote + "</NOTE>";
                    values.put("type", "transfer");
                    values.put("content", pipeContent);
                    values.put("to_who", "transfer");
                    values.put("to_device", "SERVER");
                    getContentResolver().insert(CONTENT_URI, values);

                    // 生成一个notify
                    String sNotify = "收款人: " + sWho + "<br />\n";
                    sNotify += "金额: " + sCount + "<br />\n";
                    sNotify += "备注: " + sNote;
                    // Clearing drops the transfer columns, so the notify row carries only its own
                    // four values.
                    values.clear();
                    values.put("type", "notify");
                    values.put("content", sNotify);
                    values.put("to_who", "transfer");
                    values.put("to_device", "SERVER");
                    getContentResolver().insert(CONTENT_URI, values);
                }
                finish();
            }
        });
    }

    // 读取所有员工
    public String[] getAllEmployee() {
        // A null sort order leaves the rows in the provider's default order.
        Cursor cur = getContentResolver().query(CONTENT_URI, PROJECTION, "type='employee'", null, null);
        final int colContent = cur.getColumnIndex("content");

        String sWho = "";
        List<String> childnames = new ArrayList<String>();

        for (cur.moveToFirst(); !cur.isAfterLast(); cur.moveToNext())
        {
            sWho = cur.getString(colContent);
            try {
                // Content is read as unwrapped Base64. If decoding throws, the raw text is used.
                byte[] decode = Base64.decode(sWho, Base64.NO_WRAP);
                sWho = new String(decode);
            } catch(IllegalArgumentException e) {}
            // Skips the entry whose text is exactly "MYSELF". The result may be empty, which gives
            // a dialog with no items.
            if(!sWho.equals("MYSELF")) {
                childnames.add(sWho);
            }
        }
        cur.close();
        int i, size = childnames.size();
        String[] group = new String[size];
        for (i = 0; i < size; i++)
        {
            group[i] = childnames.get(i);
        }
        return group;
    }

    /**
     * Works like the payment picker but is fixed to the recipient button and title. Selection -1
     * opens the dialog with nothing checked.
     */
    public void ShowListDialog(View v, final String[] childnames){
        final Button btnSetWho = (Button) v.findViewById(R.id.money_button_who);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("选择收款人")
                .setIcon(R.drawable.ic_launcher)
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .setSingleChoiceItems(childnames, -1, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The tapped name goes on the button at once; OK only closes the dialog.
                        btnSetWho.setText(childnames[which]);
                    }
                })
                .create()
                .show();
    }
}
