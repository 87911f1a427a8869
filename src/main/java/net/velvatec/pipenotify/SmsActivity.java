/*
 * Lets the user schedule a text message by choosing today, tomorrow or the day after, an hour and
 * a minute, then entering a phone number and text. Three spinners each write their choice into a
 * field (daySend, hourSend, minuteSend) that the send button reads. The hour and minute lists
 * start at the current hour and minute and wrap around, so the first entries are the nearest
 * times. On send, a "dispatch" row is inserted into the content provider with creation, execution
 * and expiry times in milliseconds, and the activity finishes.
 */
package net.velvatec.pipenotify;

import android.app.Activity;
import android.content.ContentValues;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class SmsActivity extends Activity {
    private final Uri PIPE_URI = Uri.parse("content://net.velvatec.pipe/pipe");

    private Spinner spinnerDay;
    private List<String> listDay;
    private ArrayAdapter<String> adapterDay;
    /**
     * Days added to today's date: 0, 1 or 2.
     */
    private int daySend;

    private Spinner spinnerHour;
    private List<String> listHour;
    private ArrayAdapter<String> adapterHour;
    /**
     * Hour of day, 0 to 23, taken from the chosen entry.
     */
    private int hourSend;

    private Spinner spinnerMinute;
    private List<String> listMinute;
    private ArrayAdapter<String> adapterMinute;
    /**
     * Minute, 0 to 59, taken from the chosen entry.
     */
    private int minuteSend;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sms);

        listDay = new ArrayList<>();
        listDay.add("今天");
        listDay.add("明天");
        listDay.add("后天");
        spinnerDay = (Spinner)findViewById(R.id.spinner_day);
        adapterDay = new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, listDay);
        spinnerDay.setAdapter(adapterDay);
        spinnerDay.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                Log.v("------",listDay.get(position));

                String sSel = listDay.get(position);
                // Chooses by entry text; anything other than the second or third entry maps to 0.
                if(sSel.equals("明天")) {
                    daySend = 1;
                }
                else if(sSel.equals("后天")) {
                    daySend = 2;
                }
                else {
                    daySend = 0;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        int nCnt = 0;
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(System.currentTimeMillis());
        int nHour = c.get(Calendar.HOUR_OF_DAY);
        int nMinute = c.get(Calendar.MINUTE);
        String sHour = "";

        listHour = new ArrayList<>();
        // Builds 24 entries from the current hour, formatting before incrementing: at 22 the list
        // reads 22, 23, 00, 01 … 21.
        while(nCnt < 24) {
            sHour = String.format("%02d", nHour);
            nCnt++;
            nHour++;
            if(nHour >= 24) {
                nHour = 0;
            }
            listHour.add(sHour);
        }
        spinnerHour = (Spinner)findViewById(R.id.spinner_hour);
        adapterHour = new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, listHour);
        spinnerHour.setAdapter(adapterHour);
        spinnerHour.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                Log.v("------",listHour.get(position));
                // Parsing "08" gives 8; the padding only affects display.
                hourSend = Integer.parseInt(listHour.get(position));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // 准备分钟
        nCnt = 0;
        // Reads the same minute again from the Calendar set up above.
        nMinute = c.get(Calendar.MINUTE);
        String sMinute = "";
        listMinute = new ArrayList<>();
        // Builds 60 entries from the current minute in the same way: at 58 the list reads 58, 59,
        // 00 … 57.
        while(nCnt < 60) {
            sMinute = String.format("%02d", nMinute);
            nCnt++;
            nMinute++;
            if(nMinute >= 60) {
                nMinute = 0;
            }
            listMinute.add(sMinute);
        }
        spinnerMinute = (Spinner)findViewById(R.id.spinner_minute);
        adapterMinute = new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, listMinute);
        spinnerMinute.setAdapter(adapterMinute);
        spinnerMinute.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                Log.v("------",listMinute.get(position));
                minuteSend = Integer.parseInt(listMinute.get(position));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        Button ts_bt = (Button) findViewById(R.id.button_time_send);
        ts_bt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // 生成这条消息
                Log.v("======", String.format("%d %d:%d", daySend, hourSend, minuteSend));

                EditText edit_phone = (EditText) findViewById(R.id.edit_phone);
                String sPhone = edit_phone.getText().toString();
                // Removes spaces, dashes and any "+86", then turns each remaining '+' into "00":
                // "+1 555-0100" becomes "0015550100".
                sPhone = sPhone.replace(" ", "");
                sPhone = sPhone.replace("-", "");
                sPhone = sPhone.replace("+86", "");
                sPhone = sPhone.replace("+", "00");

                EditText edit_message = (EditText) findViewById(R.id.edit_message);
                String sMsg = edit_message.getText().toString();

                Log.v("---send---", sPhone + "/" + sMsg);

                // step 1、生成时间
                String sTime;
                Calendar c = Calendar.getInstance();
                c.setTimeInMillis(System.currentTimeMillis());

                // 设置为新的发送时间
                c.set(Calendar.DAY_OF_MONTH, c.get(Calendar.DAY_OF_MONTH) + daySend);
                // The day is set by adding daySend to the current day of month. A lenient Calendar
                // rolls overflow into the next month, so the 31st plus 1 becomes the 1st. The
                // chosen hour and minute replace the current ones, so choosing today with an
                // earlier hour gives a time already past.
                c.set(Calendar.HOUR_OF_DAY, hourSend);
                c.set(Calendar.MINUTE, minuteSend);
                c.set(Calendar.SECOND, 0);

                // Calendar.MONTH counts from 0, hence the +1; all four parts are shown with two
                // digits.
                sTime = String.format("%02d-%02d %02d:%02d",
                        c.get(Calendar.MONTH)+1,
                        c.get(Calendar.DAY_OF_MONTH),
                        c.get(Calendar.HOUR_OF_DAY),
                        c.get(Calendar.MINUTE)
                );

                long timeExecute = c.getTimeInMillis();
                // Combines the tagged message and phone with a readable notice that names the send
                // time.
                String sPipeContent = "" +
                        "<MSG>" + sMsg + "</MSG>" +
                        "<br /><font color=#458B00>以上信息将在" + sTime + "发送到<PHONE>" +
                        sPhone + "</PHONE>，如果在24小时内未发送成功，将取消发送并自动删除。</font>";
                Log.v("--test--", sPipeContent);

                ContentValues values = new ContentValues();
                values.put("type", "dispatch");
                values.put("to_who", "Pipe");
                values.put("to_device", "");
                values.put("dir", 1);
                // Joins the phone with the current millisecond count minus its first five digits:
                // 1700000012345 gives the suffix "00012345".
                values.put("from_who", sPhone + "-" +
                        String.format("%d", System.currentTimeMillis()).substring(5));
                values.put("content", sPipeContent);
                values.put("time_create", System.currentTimeMillis());
                values.put("time_execute", timeExecute);
                // Expiry is execution plus 86,400,000 ms, one day. The int product fits before it
                // is added to the long.
                values.put("time_expire", timeExecute + 3600 * 24 * 1000);
                getContentResolver().insert(PIPE_URI, values);

                finish();
            }
        });
    }
}
