/*
 * Checks the long-press menu of list rows. Each test seeds rows, starts main and calls context(),
 * which opens the menu for a row's view and clicks the item with the given id. It then reads Pipe
 * with stored(), or the dialog or activity the item opened. Several actions replace a row with a
 * new one sent to SERVER that carries a progress text.
 */
package net.velvatec.pipenotify;

import android.app.AlertDialog;
import android.content.Intent;
import android.text.ClipboardManager;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Jobs of the list rows' context menus. */
public class RowMenuTest extends PipeCase {
    /**
     * Store items on an other row start InActivity with sn set to from_who, a space and content.
     */
    InActivity store(int itemId) {
        context(0, itemId);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals("0001234 螺丝", intent.getStringExtra("sn"));
        return Robolectric.buildActivity(InActivity.class, intent).setup().get();
    }

    static String text(InActivity in, int id) {
        return ((TextView) in.findViewById(id)).getText().toString();
    }

    @Test
    public void storeInAndOut() {
        row("other", 1, 0, "0001234", "abs", "螺丝");
        start();
        InActivity in = store(R.id.action_store_in);
        assertEquals(asList("物料入库", "供应方", "付款方"), asList(in.getTitle().toString(), text(in, R.id.in_sn_label), text(in, R.id.in_pay_label)));
        InActivity out = store(R.id.action_store_out);
        // Out changes the title and the two labels.
        assertEquals(asList("物料出库", "使用方", "收款方"), asList(out.getTitle().toString(), text(out, R.id.in_sn_label), text(out, R.id.in_pay_label)));
        type(out, R.id.in_count, "3");
        type(out, R.id.in_price, "2");
        out.findViewById(R.id.in_submit).performClick();
        // Out negates the count, so 3 becomes -3, and PRICE stays unscaled. Unpicked sides default
        // to SSN AAAAAAA, named 未知, and PAYSN 0000000, named 现金, with IND 0 named HX.
        assertEquals(asList("queue queue <SN>0001234</SN><PRICE>2</PRICE><COUNT>-3</COUNT><NOTE></NOTE><SSN>AAAAAAA</SSN><PAYSN>0000000</PAYSN><IND>0</IND>",
                "notify queue SN: 0001234 螺丝<br />\n单价: 2<br />\n数量: -3<br />\n借贷方: 未知<br />\n支付方: 现金<br />\nIND: HX<br />\n"),
                stored("to_who='queue'"));
    }

    @Test
    public void stocktakeDeletesThatWho() {
        row("other", 1, 0, "0001234", "abs", "螺丝");
        row("notify", 0, 0, "abs", "0001234", "盘点");
        row("notify", 1, 0, "李四", "abs", "hi");
        start();
        context(0, R.id.action_countless);
        // Stocktake deletes the other row and the sent notify addressed to 0001234, leaving the
        // unrelated row.
        assertEquals(asList("notify abs hi"), stored(null));
    }

    @Test
    public void cancelByType() {
        row("pending", 1, 0, "p-0000001", "abs", "p");
        row("running", 1, 0, "r-0000001", "abs", "r");
        row("dispatch", 1, 0, "d-0000001", "Pipe", "d");
        start();
        after(() -> context(0, R.id.action_cancel));
        // Replaced rows move to the end of the list, so position 0 reaches the running row next:
        // pending becomes cancel and running becomes cancel_grant.
        assertEquals(asList("dispatch d-0000001", "cancel p-0000001", "cancel_grant r-0000001"), after(() -> context(0, R.id.action_cancel)));
        context(0, R.id.action_cancel);
        assertEquals(asList("cancel p-0000001 正在取消中......", "cancel_grant r-0000001 正在取消中......"), stored("to_device='SERVER'"));
        // Cancelling the dispatch row deletes it without writing a SERVER row, leaving the two
        // replacements.
        assertEquals(2, stored(null).size());
    }

    @Test
    public void confirmReplacesRows() {
        row("confirm", 1, 0, "c-0000001", "abs", "确认?");
        row("notify", 0, 0, "abs", "c-0000001", "x");
        start();
        context(0, R.id.action_confirm);
        assertEquals(asList("confirm c-0000001 正在确认中......"), stored("to_device='SERVER'"));
        // Confirm also deletes the sent notify addressed to the same who.
        assertEquals(1, stored(null).size());
    }

    @Test
    public void grantListsEmployeesWithStock() {
        String order = "数量:-3<br />\n库存:5@e1(A1) 2@e2<br />\n";
        row("grant2who", 1, 0, "g-0000001", "abs", order);
        for (String employee : new String[] { "e1", "e2", "e3" }) {
            row("employee", 1, 0, "SERVER", "abs", employee);
        }
        start();
        context(0, R.id.action_grant2who);
        AlertDialog grant = dialog();
        // Only employees stocking at least the ordered 3 are offered: e1 has 5, e2 only 2 and e3
        // none.
        assertEquals(1, grant.getListView().getCount());
        assertEquals("e1", grant.getListView().getItemAtPosition(0));
        shadowOf(grant).clickOnItem(0);
        ok(grant);
        // Granting writes grant2him with the employee's name and a notify repeating the order with
        // the grant line appended, both addressed to the row's who.
        assertEquals(asList("grant2him g-0000001 e1", "notify g-0000001 " + order + "\n授权e1处理此单"), stored("to_who='g-0000001'"));
    }

    @Test
    public void placeReplacesRows() {
        row("place2pos", 1, 0, "pl-0000001", "abs", "放到A1");
        start();
        context(0, R.id.action_place2pos);
        // The place2pos row is rewritten with a progress text and stays the only row.
        assertEquals(asList("place2pos pl-0000001 放置中......"), stored(null));
    }

    @Test
    public void copyMemo() {
        row("memo", 1, 0, "m-0000001", "abs", "备忘");
        start();
        context(0, R.id.action_copy);
        // Copy puts the row's decoded content on the clipboard.
        assertEquals("备忘", ((ClipboardManager) main.getSystemService(MainActivity.CLIPBOARD_SERVICE)).getText().toString());
    }

    @Test
    public void inspectSendsCount() {
        row("inspect", 1, 0, "i-0000001", "abs", "<b>核查</b><br />螺丝");
        start();
        context(0, R.id.action_inspect);
        AlertDialog count = dialog();
        // The count dialog shows the row's content as rendered HTML, with <br /> becoming a
        // newline.
        assertEquals("核查\n螺丝", ((TextView) count.findViewById(R.id.input_count_note)).getText().toString());
        ((EditText) count.findViewById(R.id.input_count_count)).setText("7");
        ok(count);
        // The inspect row is replaced by inspect_checked carrying the typed count.
        assertEquals(asList("inspect_checked i-0000001 7"), stored(null));
    }

    @Test
    public void reviewRightAndWrong() {
        row("review", 1, 0, "review-1234567", "abs", "<DIFF>-2</DIFF><CHECKBY>张</CHECKBY>");
        row("review", 1, 0, "review-7654321", "abs", "<DIFF>1</DIFF>");
        start();
        // after() waits for the reload, so position 0 is the second row once action_review_right
        // has run.
        after(() -> context(0, R.id.action_review_right));
        context(0, R.id.action_review_wrong);
        // Right queues a record whose SN is the digits after the dash, COUNT the DIFF, PRICE 0 and
        // NOTE built from CHECKBY; both actions turn their row into a delete row with empty
        // content.
        assertEquals(asList("queue queue <SN>1234567</SN><PRICE>0</PRICE><COUNT>-2</COUNT><NOTE>张库存核查@PipeNotify</NOTE><SSN>AAAAAAA</SSN><PAYSN>0000000</PAYSN>",
                "delete review-1234567 ", "delete review-7654321 "), stored(null));
    }
}
