/*
 * Pins the rules the jobs rest on: which rows the loader hides, content that is not Base64, how
 * time and status labels and colours are picked, and the ten-minute windows of the category filter
 * and of the abc sender. It also covers Grant2Who without a count, getStringFromXML on missing
 * tags, forms that refuse empty fields and where HTML images load from. Tests that move
 * ShadowSystemClock instrument the app's package so its clock calls see the advanced time.
 */
package net.velvatec.pipenotify;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.View;
import android.widget.TextView;

import net.velvatec.pipe.PipeProvider;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The rules and error paths the jobs rest on. */
public class RulesTest extends PipeCase {
    /**
     * The time label view of the list row at position.
     */
    View info(int position) {
        return rowView(position).findViewById(R.id.info);
    }

    @Test
    public void loaderHidesBookkeepingRows() {
        for (String type : new String[] { "tick", "arrived", "auth", "money", "transfer", "employee", "queue", "grant2him",
                "payment", "inspect_checked", "delete" }) {
            // Each bookkeeping type is inserted as an ordinary received row, and none of them may
            // be listed.
            row(type, 1, 0, "SERVER", "abs", type);
        }
        // A sent place2pos row is hidden once delivered (status 2) but shown while sending; a
        // received one with status 2 is shown.
        row("place2pos", 0, 2, "abs", "pl-sent-delivered", "x");
        row("place2pos", 0, 0, "abs", "pl-sent-sending", "x");
        row("place2pos", 1, 2, "pl-received", "abs", "x");
        row("notify", 1, 0, "李四", "abs", "hi");
        start();
        assertEquals(asList("place2pos pl-sent-sending", "place2pos pl-received", "notify 李四"), shown());
    }

    @Test
    public void contentThatIsNotBase64IsKept() throws Exception {
        Field db = PipeProvider.class.getDeclaredField("db");
        // Writing through the provider's private database skips its insert, so content is stored
        // as the literal hello; the loader must show it unchanged.
        db.setAccessible(true);
        ((SQLiteDatabase) db.get(pipe)).execSQL("INSERT INTO pipe (type, dir, from_who, to_who, to_device, content, time_create)"
                + " VALUES ('notify', 1, '李四', 'abs', '', ?, ?)", new Object[] { "hello", System.currentTimeMillis() });
        start();
        assertEquals("hello", item(0).get("content"));
    }

    @Test
    public void timeLabelsAndTheirColours() {
        long now = System.currentTimeMillis();
        for (long age : new long[] { 0, 86400000L, 3 * 86400000L }) {
            ContentValues values = values("notify", 1, 0, "李四", "abs", "hi");
            // Rows aged 0, one day and three days give a bare time, 昨 plus a time, and month-day
            // plus a time, each on its own background colour.
            values.put("time_create", now - age);
            resolver.insert(PIPE, values);
        }
        start();
        String[] labels = { "\\d\\d:\\d\\d", "昨\\d\\d:\\d\\d", "\\d\\d-\\d\\d \\d\\d:\\d\\d" };
        int[] colours = { 0xFFFFFFFF, 0xFF008000, 0xFF000080 };
        for (int i = 0; i < 3; i++) {
            assertTrue(((TextView) info(i)).getText().toString().matches(labels[i]));
            assertEquals(colours[i], ((ColorDrawable) info(i).getBackground()).getColor());
        }
    }

    @Test
    public void statusLabels() {
        int[][] rows = { { 0, 0 }, { 0, 1 }, { 0, 1 }, { 0, 2 }, { 0, 5 }, { 1, 0 }, { 1, 10 }, { 1, 100 } };
        for (int i = 0; i < rows.length; i++) {
            // from_who and to_who are both d-i, so each row's list position matches its pair in
            // rows.
            ContentValues values = values("dispatch", rows[i][0], rows[i][1], "d-" + i, "d-" + i, "x");
            // Only row 2 goes to SERVER: sent with status 1, it reads 送达, where row 1, otherwise
            // equal, reads 投递中.
            values.put("to_device", i == 2 ? "SERVER" : "");
            resolver.insert(PIPE, values);
        }
        row("notify", 1, 0, "李四", "abs", "hi");
        start();
        List<Object> labels = new ArrayList<>();
        for (int i = 0; i < main.getListAdapter().getCount(); i++) {
            labels.add(item(i).get("status"));
        }
        // Sent status 5 has no label of its own and shows unknow; a received notify with status 0
        // shows nothing.
        assertEquals(asList("发送中", "投递中", "送达", "送达", "unknow", "等待发送", "发送失败", "已发送", ""), labels);
    }

    @Test
    @Config(instrumentedPackages = "net.velvatec")
    public void categoryFilterLapsesAfterTenMinutes() {
        row("pending", 1, 0, "p-0000001", "abs", "p");
        row("other", 1, 0, "0001234", "abs", "o");
        start();
        main.findViewById(R.id.button_pending).performClick();
        ShadowSystemClock.advanceBy(Duration.ofMinutes(9));
        // Nine minutes on, a reload still applies the pending filter.
        assertEquals(asList("pending p-0000001"), after(() -> row("task", 1, 0, "t-0000001", "abs", "t")));
        ShadowSystemClock.advanceBy(Duration.ofMinutes(2));
        // At eleven minutes the filter has lapsed, and the reload lists all four rows.
        assertEquals(4, after(() -> row("task", 1, 0, "t-0000002", "abs", "t")).size());
    }

    @Test
    @Config(instrumentedPackages = "net.velvatec")
    public void abcOpensTenMinuteWindow() {
        row("mymoney", 1, 0, "SERVER", "abs", "9");
        row("notify", 1, 0, "abc", "abs", "私");
        row("notify", 1, 0, "李四", "abs", "hi");
        start();
        // The notify from abc is not listed at first.
        assertEquals(asList("notify 李四"), shown());
        // The title again starts with the mymoney content.
        assertEquals("9@1", main.getTitle().toString());
        shadowOf(main).clickMenuItem(R.id.action_new);
        say("abc", "abc");
        // A message to abc is not stored; it opens a window in which the all button shows abc's
        // rows.
        assertEquals(3, stored(null).size());
        main.findViewById(R.id.button_all).performClick();
        assertEquals(asList("notify abc", "notify 李四"), shown());
        ShadowSystemClock.advanceBy(Duration.ofMinutes(11));
        main.findViewById(R.id.button_all).performClick();
        // Eleven minutes later the window has closed and abc's row is hidden again.
        assertEquals(asList("notify 李四"), shown());
    }

    @Test
    public void grantWithoutCountKeepsEveryone() {
        row("notify", 1, 0, "李四", "abs", "hi");
        start();
        // Without 数量 in the text there is no count to check, so both employees are offered.
        main.Grant2Who("g-0000001", new String[] { "e1", "e2" }, "单号 1");
        assertEquals(2, dialog().getListView().getCount());
    }

    @Test
    public void xmlTagMissingGivesEmpty() {
        row("notify", 1, 0, "李四", "abs", "hi");
        start();
        assertEquals("", main.getStringFromXML("<DIFF>1</DIFF>", "CHECKBY"));
        // A missing tag and an unclosed one both give an empty string.
        assertEquals("", main.getStringFromXML("<DIFF>1", "DIFF"));
    }

    @Test
    public void emptyFieldsSendNothing() {
        row("money", 1, 0, "1000001", "abs", "办公");
        row("employee", 1, 0, "SERVER", "abs", "王五");
        row("notify", 1, 0, "李四", "abs", "hi");
        start();
        shadowOf(main).clickMenuItem(R.id.action_new);
        // Empty words send nothing.
        say("王五", "");
        CostActivity cost = open(R.id.action_cost, CostActivity.class);
        type(cost, R.id.cost_count, "5");
        // Four submits follow, each writing nothing: a count without an item, then an item without
        // a count, money without a payee, and a transfer without a recipient.
        cost.findViewById(R.id.cost_submit).performClick();
        cost = open(R.id.action_cost, CostActivity.class);
        pick(cost, R.id.cost_button, 0);
        cost.findViewById(R.id.cost_submit).performClick();
        MoneyInoutActivity money = open(R.id.action_money_inout, MoneyInoutActivity.class);
        type(money, R.id.money_inout_sum, "3");
        money.findViewById(R.id.money_inout_submit).performClick();
        TransferActivity transfer = open(R.id.action_transfer, TransferActivity.class);
        type(transfer, R.id.money_count, "50");
        transfer.findViewById(R.id.money_button_transfer).performClick();
        assertEquals(3, stored(null).size());
        // Only the three seeded rows remain, and each refusing form checked still closes.
        assertTrue(cost.isFinishing() && money.isFinishing() && transfer.isFinishing());
    }

    @Test
    public void emptyInspectCountSendsZero() {
        row("inspect", 1, 0, "i-0000001", "abs", "核查");
        start();
        context(0, R.id.action_inspect);
        // Pressing OK with the count left empty sends 0.
        ok(dialog());
        assertEquals(asList("inspect_checked i-0000001 0"), stored(null));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void htmlImagesComeOnlyFromPipeFolder() throws Exception {
        File root = Environment.getExternalStorageDirectory();
        new File(root, "pipe").mkdirs();
        for (File file : new File[] { new File(root, "pipe/a.png"), new File(root, "a.png") }) {
            try (FileOutputStream out = new FileOutputStream(file)) {
                // The same 50 by 25 PNG is written both inside and outside the pipe folder.
                Bitmap.createBitmap(50, 25, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        }
        // a.png resolves inside the pipe folder of external storage, while ../a.png points at the
        // copy outside it.
        row("notify", 1, 0, "李四", "abs", "<img src=\"a.png\"><img src=\"../a.png\">");
        start();
        TextView content = rowView(0).findViewById(R.id.content);
        ImageSpan[] images = ((Spanned) content.getText()).getSpans(0, content.length(), ImageSpan.class);
        int width = main.getResources().getDisplayMetrics().widthPixels - 20;
        Drawable inside = images[0].getDrawable();
        // The image from the pipe folder is scaled to the screen width less 20, keeping its 2:1
        // shape; the outside one is not drawn at that width.
        assertEquals(asList(width, width / 2), asList(inside.getBounds().width(), inside.getBounds().height()));
        assertNotEquals(width, images[1].getDrawable().getBounds().width());
    }
}
