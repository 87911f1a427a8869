/*
 * Opens each screen of the main options menu through open(), which clicks the menu item, checks
 * which activity was started and builds it from that intent. startMain seeds two debit accounts
 * and a notify row, the latter so start() finds a non-empty list at once. Form tests fill fields
 * with type() and pick() and check the Pipe rows the submit writes, with content Base64-decoded by
 * stored().
 */
package net.velvatec.pipenotify;

import android.database.Cursor;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.widget.Button;
import android.widget.Spinner;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs opened from the main options menu: settings, scheduled SMS, blood, expense, money in/out, transfer. */
public class MenuScreensTest extends PipeCase {
    @Before
    public void startMain() {
        // Only the first word of a debit row's content is used as its name, as 借贷方: 工行 shows.
        row("debit", 1, 0, "2000001", "abs", "工行 卡");
        row("debit", 1, 0, "2000002", "abs", "农行");
        row("notify", 1, 0, "李四", "abs", "hi");
        start();
    }

    @Test
    public void settingsShowSoundAndAbout() throws Exception {
        OptionActivity options = open(R.id.action_settings, OptionActivity.class);
        PreferenceFragment prefs = (PreferenceFragment) options.getFragmentManager().findFragmentById(android.R.id.content);
        Preference sound = prefs.findPreference("notify_sound");
        // With nothing chosen, the sound summary is the system notification sound.
        assertEquals("content://settings/system/notification_sound", sound.getSummary());
        // The about summary starts with a version line, then a date.
        assertTrue(prefs.findPreference("about").getSummary().toString().startsWith("2.0-4-gfcca972\n2025-03-"));
        prefs.onPreferenceTreeClick(prefs.getPreferenceScreen(), sound);
        sound.getOnPreferenceChangeListener().onPreferenceChange(sound, "content://media/internal/audio/media/7");
        // The change listener puts the chosen URI in the summary.
        assertEquals("content://media/internal/audio/media/7", sound.getSummary());
        // The process is killed while the screen is in the background; the user comes back to it.
        Bundle state = new Bundle();
        Robolectric.buildActivity(OptionActivity.class).setup().saveInstanceState(state);
        // Nulling the static globalsettings before rebuilding from the saved state checks that the
        // screen does not rely on it surviving and still shows the default summary.
        Field settings = OptionActivity.class.getDeclaredField("globalsettings");
        settings.setAccessible(true);
        settings.set(null, null);
        options = Robolectric.buildActivity(OptionActivity.class).setup(state).get();
        prefs = (PreferenceFragment) options.getFragmentManager().findFragmentById(android.R.id.content);
        assertEquals("content://settings/system/notification_sound", prefs.findPreference("notify_sound").getSummary());
    }

    @Test
    public void scheduledSmsInsertsDispatch() {
        SmsActivity sms = open(R.id.action_sms, SmsActivity.class);
        ((Spinner) sms.findViewById(R.id.spinner_day)).setSelection(1);
        ShadowLooper.idleMainLooper();
        // The phone is reduced to its digits without +86, giving 13800000000.
        type(sms, R.id.edit_phone, "+86 138-0000-0000");
        type(sms, R.id.edit_message, "生日快乐");
        long now = System.currentTimeMillis();
        sms.findViewById(R.id.button_time_send).performClick();
        try (Cursor c = resolver.query(PIPE, new String[] { "dir", "from_who", "time_execute", "time_expire" }, "type='dispatch'", null, null)) {
            assertTrue(c.moveToNext());
            assertEquals(1, c.getInt(0));
            // The row is a received dispatch whose from_who starts with the phone and a dash.
            assertTrue(c.getString(1).startsWith("13800000000-"));
            long execute = c.getLong(2) - now;
            // Execution falls at most two minutes short of a day after the click and never later;
            // expiry is exactly one day after execution.
            assertTrue(execute > 86400000 - 120000 && execute <= 86400000);
            assertEquals(86400000, c.getLong(3) - c.getLong(2));
        }
        String content = stored("type='dispatch'").get(0);
        assertTrue(content.startsWith("dispatch Pipe <MSG>生日快乐</MSG>") && content.contains("<PHONE>13800000000</PHONE>"));
        // Submitting closes the screen.
        assertTrue(sms.isFinishing());
    }

    @Test
    public void bloodOpens() {
        // Blood has no code of its own; its title comes from its manifest label.
        assertEquals("Blood", open(R.id.action_blood, Blood.class).getTitle().toString());
    }

    @Test
    public void expenseQueuesRecordAndNotice() {
        row("money", 1, 0, "1000001", "abs", "办公 用品");
        row("money", 1, 0, "0000000", "abs", "现金");
        CostActivity cost = open(R.id.action_cost, CostActivity.class);
        cost.findViewById(R.id.cost_button).performClick();
        // Of the two money rows only 1000001 is offered as an item; 0000000 is the payer, shown as
        // 现金.
        assertEquals(1, dialog().getListView().getCount());
        shadowOf(dialog()).clickOnItem(0);
        pick(cost, R.id.cost_button_ssn, 2);
        // ind item 1 is sent as IND 4 and named LM in the notice.
        pick(cost, R.id.ind, 1);
        type(cost, R.id.cost_count, "12.5");
        cost.findViewById(R.id.cost_submit).performClick();
        // 12.5 goes out as COUNT 1250 with PRICE 0.01, so the amount is in hundredths; a notify to
        // queue repeats it in readable form.
        assertEquals(asList("queue queue <SN>1000001</SN><PRICE>0.01</PRICE><COUNT>1250</COUNT><NOTE></NOTE>"
                + "<SSN>2000001</SSN><PAYSN>0000000</PAYSN><IND>4</IND>",
                "notify queue SN: 1000001 办公<br />\n金额: 12.5<br />\n备注: <br />\n借贷方: 工行<br />\n支付方: 现金<br />\nIND: LM<br />\n"),
                stored("to_who='queue'"));
    }

    @Test
    public void moneyInoutInsertsPayment() {
        MoneyInoutActivity money = open(R.id.action_money_inout, MoneyInoutActivity.class);
        // Item 2 of the payee list is debit 2000001 工行.
        pick(money, R.id.money_in_sn, 2);
        type(money, R.id.money_inout_sum, "3");
        type(money, R.id.money_inout_note, "房租");
        money.findViewById(R.id.money_inout_submit).performClick();
        // Sum 3 becomes SUM 300; with no payer picked, SNOUT is 0000000 现金.
        assertEquals(asList("payment payment <SNIN>2000001</SNIN><SUM>300</SUM><NOTE>房租</NOTE><SNOUT>0000000</SNOUT>",
                "notify payment 金额: 3<br />\n备注: 房租<br />\n收款方: 2000001 工行<br />\n付款方: 0000000 现金"),
                stored("to_who='payment'"));
    }

    @Test
    public void transferToEmployeeButMyself() {
        row("employee", 1, 0, "SERVER", "abs", "MYSELF");
        row("employee", 1, 0, "SERVER", "abs", "王五");
        TransferActivity transfer = open(R.id.action_transfer, TransferActivity.class);
        transfer.findViewById(R.id.money_button_who).performClick();
        // The employee row MYSELF is left out of the list, leaving 王五.
        assertEquals(1, dialog().getListView().getCount());
        shadowOf(dialog()).clickOnItem(0);
        assertEquals("王五", ((Button) transfer.findViewById(R.id.money_button_who)).getText().toString());
        type(transfer, R.id.money_count, "50");
        transfer.findViewById(R.id.money_button_transfer).performClick();
        // Unlike the money forms, COUNT 50 is sent unscaled.
        assertEquals(asList("transfer transfer <WHO>王五</WHO><COUNT>50</COUNT><NOTE></NOTE>",
                "notify transfer 收款人: 王五<br />\n金额: 50<br />\n备注: "), stored("to_who='transfer'"));
    }
}
