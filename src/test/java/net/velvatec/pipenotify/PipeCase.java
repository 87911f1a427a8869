package net.velvatec.pipenotify;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.net.Uri;
import android.util.Base64;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import net.velvatec.pipe.PipeProvider;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Starts MainActivity over the Pipe stand-in as the launcher does, drives it and reads Pipe's rows back. */
@RunWith(RobolectricTestRunner.class)
public abstract class PipeCase {
    static final Uri PIPE = Uri.parse("content://net.velvatec.pipe/pipe");
    PipeProvider pipe;
    ContentResolver resolver;
    MainActivity main;
    int listChanges;

    @Before
    public void registerPipe() {
        pipe = Robolectric.setupContentProvider(PipeProvider.class, "net.velvatec.pipe");
        resolver = pipe.getContext().getContentResolver();
    }

    /** Inserts a row as Pipe does when its server sends it. */
    void row(String type, int dir, int status, String from, String to, String content) {
        resolver.insert(PIPE, values(type, dir, status, from, to, content));
    }

    static ContentValues values(String type, int dir, int status, String from, String to, String content) {
        ContentValues values = new ContentValues();
        values.put("type", type);
        values.put("dir", dir);
        values.put("status", status);
        values.put("from_who", from);
        values.put("to_who", to);
        values.put("to_device", "");
        values.put("content", content);
        return values;
    }

    MainActivity start() {
        main = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        main.getListAdapter().registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                listChanges++;
            }
        });
        await(() -> !main.getListAdapter().isEmpty());
        return main;
    }

    /** Idles the main looper until done holds (the loader has delivered), in a bounded loop. */
    static void await(BooleanSupplier done) {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        ShadowLooper.idleMainLooper();
    }

    /** Pipe's rows matching where, as "type to_who content" with the content decoded. */
    List<String> stored(String where) {
        List<String> rows = new ArrayList<>();
        try (Cursor c = resolver.query(PIPE, null, where, null, "_id")) {
            while (c.moveToNext()) {
                rows.add(c.getString(1) + " " + c.getString(4) + " " + new String(Base64.decode(c.getString(2), Base64.NO_WRAP)));
            }
        }
        return rows;
    }

    /** The view the list shows for row position. */
    View rowView(int position) {
        return main.getListAdapter().getView(position, null, main.getListView());
    }

    HashMap<?, ?> item(int position) {
        return (HashMap<?, ?>) main.getListAdapter().getItem(position);
    }

    /** The rows the list shows, as "type who". */
    List<String> shown() {
        List<String> rows = new ArrayList<>();
        ListAdapter list = main.getListAdapter();
        for (int i = 0; i < list.getCount(); i++) {
            rows.add(item(i).get("type") + " " + item(i).get("who"));
        }
        return rows;
    }

    /** Runs an action that writes to Pipe, waits for the list to reload and returns what it shows. */
    List<String> after(Runnable action) {
        int before = listChanges;
        action.run();
        await(() -> listChanges > before);
        return shown();
    }

    /** Picks an item of the main options menu and starts the activity it asks for. */
    <T extends Activity> T open(int menuId, Class<T> screen) {
        shadowOf(main).clickMenuItem(menuId);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** Long-presses list row position and picks itemId from its context menu. */
    void context(int position, int itemId) {
        ListView list = main.getListView();
        list.showContextMenuForChild(list.getChildAt(position));
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        for (int i = 0; i < menu.getListView().getCount(); i++) {
            if (((MenuItem) menu.getListView().getItemAtPosition(i)).getItemId() == itemId) {
                shadowOf(menu).clickOnItem(i);
                return;
            }
        }
        throw new AssertionError("no context menu item " + itemId);
    }

    static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    /** Presses a form button that opens a list dialog and picks item. */
    static void pick(Activity screen, int buttonId, int item) {
        screen.findViewById(buttonId).performClick();
        shadowOf(dialog()).clickOnItem(item);
    }

    static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Fills the latest SayTo dialog and presses 发送. */
    static void say(String to, String words) {
        AlertDialog say = dialog();
        if (to != null) {
            ((EditText) say.findViewById(R.id.to_who)).setText(to);
        }
        ((EditText) say.findViewById(R.id.my_words)).setText(words);
        ok(say);
    }

    /** Presses a dialog's positive button; its listener runs from the main looper. */
    static void ok(AlertDialog dialog) {
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }
}
