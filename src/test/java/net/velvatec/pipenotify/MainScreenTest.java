/*
 * Drives the main screen through PipeCase: each test inserts Pipe rows before start(), which waits
 * only for the loader's first non-empty list, then works the list, category buttons, options menu
 * or a dialog. Results come from the adapter through shown(), rowView() and item(), or from Pipe
 * through stored(), which Base64-decodes content.
 */
package net.velvatec.pipenotify;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs of the main screen: its list, category buttons, reply, options-menu messages, notification, test row. */
public class MainScreenTest extends PipeCase {
    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void messageListShowsDecodedRows() {
        // The mymoney row is not listed; the activity title is built from it.
        row("mymoney", 1, 0, "SERVER", "张三", "100.5");
        row("notify", 1, 0, "李四", "abs", "<b>开会</b>");
        row("inspect", 1, 0, "i-0000001", "abs", "核查");
        row("notify", 0, 2, "abs", "王五", "好");
        start();
        assertEquals("100.5@张三", main.getTitle().toString());
        // Rows keep insertion order; who is from_who for a received row (dir 1) and to_who for a
        // sent one (dir 0), hence 王五.
        assertEquals(asList("notify 李四", "inspect i-0000001", "notify 王五"), shown());
        View first = rowView(0);
        assertEquals("李四", text(first, R.id.who));
        // Content is rendered as HTML, so <b>开会</b> shows as 开会.
        assertEquals("开会", text(first, R.id.content));
        assertEquals("", text(first, R.id.status));
        assertTrue(text(first, R.id.info).matches("\\d\\d:\\d\\d"));
        // notify rows show the launcher icon, inspect rows the inspect drawable.
        assertEquals(R.drawable.ic_launcher, shadowOf(((ImageView) first.findViewById(R.id.img)).getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.inspect, shadowOf(((ImageView) rowView(1).findViewById(R.id.img)).getDrawable()).getCreatedFromResId());
        // A sent row with status 2 is labelled 送达.
        assertEquals("送达", text(rowView(2), R.id.status));
    }

    /**
     * Samples x 6 at mid-height, inside the 2 px inset and clear of the height/4 corner curves, so
     * the pixel is the fill colour.
     */
    static int fill(MyButton button) {
        Bitmap bitmap = Bitmap.createBitmap(button.getWidth(), button.getHeight(), Bitmap.Config.ARGB_8888);
        button.draw(new Canvas(bitmap));
        return bitmap.getPixel(6, button.getHeight() / 2);
    }

    /**
     * NATIVE graphics makes the bitmap drawing produce real pixels.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void categoryButtonsCountAndFilter() {
        row("pending", 1, 0, "p-0000001", "abs", "a");
        row("pending", 1, 0, "p-0000002", "abs", "b");
        row("dispatch", 1, 0, "d-0000001", "Pipe", "c");
        row("other", 1, 0, "0001234", "abs", "d");
        row("notify", 0, 0, "abs", "王五", "e");
        start();
        MyButton pending = main.findViewById(R.id.button_pending);
        assertEquals("2", pending.getText().toString());
        assertEquals(1f, pending.getAlpha(), 0);
        // A category with rows is fully opaque; task, with none, has alpha 0.
        assertEquals(0f, main.findViewById(R.id.button_task).getAlpha(), 0);
        assertEquals(0xffff0000, fill(pending));
        assertEquals(0xff0000ff, fill(main.findViewById(R.id.button_dispatch)));
        // other keeps the grey set in MyButton's constructor.
        assertEquals(0xff606060, fill(main.findViewById(R.id.button_other)));
        pending.performClick();
        assertEquals(asList("pending p-0000001", "pending p-0000002"), shown());
        main.findViewById(R.id.button_upload).performClick();
        // upload lists only the sent row.
        assertEquals(asList("notify 王五"), shown());
        main.findViewById(R.id.button_all).performClick();
        assertEquals(5, shown().size());
    }

    @Test
    public void tapNotifyRowReplies() {
        row("notify", 1, 0, "李四", "abs", "hi");
        start();
        // Tapping a notify row opens the reply dialog with its sender in to_who.
        main.getListView().performItemClick(null, 0, 0);
        assertEquals("李四", ((EditText) dialog().findViewById(R.id.to_who)).getText().toString());
        say(null, "a<b>\nc");
        // The reply is a sent notify to 李四 with HTML escaped and newlines made <br />: a<b>\nc
        // becomes a&lt;b&gt;<br />c.
        assertEquals(asList("notify 李四 a&lt;b&gt;<br />c"), stored("dir=0"));
    }

    @Test
    public void newMessageGoesToTypedRecipient() {
        row("notify", 1, 0, "李四", "abs", "hi");
        start();
        shadowOf(main).clickMenuItem(R.id.action_new);
        // action_new leaves the recipient empty, so the typed one is used.
        assertEquals("", ((EditText) dialog().findViewById(R.id.to_who)).getText().toString());
        say("王五", "你好");
        assertEquals(asList("notify 王五 你好"), stored("dir=0"));
    }

    @Test
    public void storeSearchSendsUnescaped() {
        row("notify", 1, 0, "李四", "abs", "hi");
        start();
        shadowOf(main).clickMenuItem(R.id.action_store_search);
        say(null, "<M6>");
        // A store search goes to SERVER as search_sn with its words unescaped, so <M6> is kept.
        assertEquals(asList("search_sn search_sn <M6>"), stored("dir=0 AND to_device='SERVER'"));
    }

    @Test
    public void clearMessagesDeletesNotifyAndInfo() {
        row("notify", 1, 0, "李四", "abs", "hi");
        row("info", 1, 0, "SERVER", "abs", "i");
        row("pending", 1, 0, "p-0000001", "abs", "p");
        start();
        // Clearing deletes notify and info rows; only the pending row stays, both in the list and
        // in Pipe.
        assertEquals(asList("pending p-0000001"), after(() -> shadowOf(main).clickMenuItem(R.id.action_clear_notify)));
        assertEquals(1, stored(null).size());
    }

    @Test
    public void broadcastBecomesNotification() {
        Context app = RuntimeEnvironment.getApplication();
        // key becomes the notification's title and value its text with HTML stripped; tapping it
        // opens MainActivity.
        app.sendBroadcast(new Intent("net.velvatec.pipe.newMessage").putExtra("key", "新消息").putExtra("value", "<b>开会</b>"));
        ShadowLooper.idleMainLooper();
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        List<Notification> posted = shadowOf(manager).getAllNotifications();
        assertEquals(1, posted.size());
        Notification n = posted.get(0);
        assertEquals("pipe_channel_01", n.getChannelId());
        assertEquals("新消息", shadowOf(n).getContentTitle());
        assertEquals("开会", shadowOf(n).getContentText());
        assertEquals(MainActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
        row("notify", 1, 0, "李四", "abs", "hi");
        start();
        // Starting the main screen cancels the posted notification.
        assertTrue(shadowOf(manager).getAllNotifications().isEmpty());
    }

    @Test
    public void testRowIsReceivedDispatch() {
        row("notify", 1, 0, "李四", "abs", "hi");
        start();
        // Test writes through Pipe, so after() waits for the reload; its dispatch row, who test,
        // is labelled 等待发送.
        assertEquals(asList("notify 李四", "dispatch test"), after(main::Test));
        assertEquals("等待发送", item(1).get("status"));
    }
}
