package net.velvatec.pipenotify;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.LoaderManager;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.CursorLoader;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.text.ClipboardManager;
import android.text.Html;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Serves as the list screen and as its own loader callback, so initLoader(0, null, this) in
 * onCreate routes every cursor back into onLoadFinished.
 */
public class MainActivity extends ListActivity implements LoaderManager.LoaderCallbacks< Cursor >
{
	/**
	 * Nearly every user interaction calls cancelAll on this, so pending notifications are cleared
	 * whenever the screen is used.
	 */
	private NotificationManager mNM;
	private final String TAG = "pipeNotify_mainActivity";
	
	
	/**
	 * The single table URI used by the loader, by getAllEmployee and by every delete and insert in
	 * this class.
	 */
	private final Uri CONTENT_URI = Uri.parse("content://net.velvatec.pipe/pipe");
	/**
	 * Only getAllEmployee uses this projection; the loader passes null to get all columns, because
	 * onLoadFinished reads from_who, to_who, to_device, dir, status, type, time_create and
	 * time_expire as well.
	 */
	static final String[] PROJECTION = new String[] { "_id", "content" };

	/**
	 * Resolves an img src inside message HTML against the "pipe" folder on external storage; if
	 * the canonical path falls outside that folder, or canonicalising throws, it returns null and
	 * Html.fromHtml renders no image.
	 */
	final Html.ImageGetter imageGetter = new Html.ImageGetter()
	{
		@Override
		public Drawable getDrawable( final String source )
		{
			File base = new File(Environment.getExternalStorageDirectory().getAbsolutePath()
					+ File.separator + "pipe");
			String path;
			try {
				// Adding the trailing separator makes the prefix test require a real child path,
				// so a sibling folder whose name merely starts with "pipe" does not pass.
				String basePath = base.getCanonicalPath() + File.separator;
				path = new File(base, source).getCanonicalPath();
				if (!path.startsWith(basePath)) {
					return null;
				}
			} catch (IOException e) {
				return null;
			}

			Drawable d = Drawable.createFromPath(path);
			if (d != null) {
				int w = d.getIntrinsicWidth();
				int h = d.getIntrinsicHeight();
				// Scales the image to ScreenWidth and keeps the aspect ratio, multiplying before
				// dividing to keep integer precision: a 540x270 image with ScreenWidth 1060 gets
				// bounds 1060 by 270*1060/540 = 530.
				d.setBounds(0, 0, ScreenWidth, h * ScreenWidth / w);
			}
			return d;
		}
	};
	
	/**
	 * Stays 1080 until onCreate replaces it with the display width less 20; imageGetter reads it
	 * for every image.
	 */
	private int			ScreenWidth = 1080;
	/**
	 * lstCache holds every row of the last load and lstShow the filtered subset; the adapter is
	 * bound to lstShow, so that list is changed in place with clear/add and never reassigned.
	 */
	private ArrayList< HashMap< String, Object >>	lstShow, lstCache;
	private SimpleAdapter	adapter;
	/**
	 * Index picked in the Grant2Who dialog; reset to -1 each time that dialog opens, so pressing
	 * OK without a choice inserts nothing.
	 */
	private int selectedItem = -1;
	/**
	 * An empty string means no filter; any other value names the type or group DumpList keeps.
	 */
	private String showType = "";
	/**
	 * Time in ms of the last filter-button press; DumpList clears showType once more than 600000
	 * ms (ten minutes) have passed since then.
	 */
	private long showLast = 0;

	@Override
	protected void onCreate( Bundle savedInstanceState )
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		mNM = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);

		// trick to fetch the SCREEN WIDTH
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		// Images drawn by imageGetter are sized to this width, 20 pixels narrower than the
		// display.
		ScreenWidth = metrics.widthPixels - 20;

		lstShow = new ArrayList< HashMap< String, Object >>();
		lstCache = new ArrayList< HashMap< String, Object >>();
		// Only the five listed keys are bound to views; the "type" and "dir" entries in each map
		// are read only for filtering and for choosing context menus.
		adapter = new SimpleAdapter(getBaseContext(), lstShow, R.layout.item,
				new String[] { "img", "who", "info", "content", "status" },
				new int[] { R.id.img, R.id.who, R.id.info, R.id.content, R.id.status });
		// Renders content as HTML with local images, and colours the time text by its length:
		// onLoadFinished produces "HH:mm" (5 chars) for today, a one-character prefix plus "HH:mm"
		// (6) for yesterday, and "MM-dd HH:mm" (11) for older rows, so older rows get navy,
		// yesterday green and today white.
		adapter.setViewBinder(new SimpleAdapter.ViewBinder()
		{
			@Override
			public boolean setViewValue( View view, Object data,
					String textRepresentation )
			{
				if (view.getId() == R.id.content) {
					TextView tv = (TextView) view;
					tv.setText(Html.fromHtml(String.valueOf(data), imageGetter, null));
					return true;
				} else if (view.getId() == R.id.info) {
					int l = String.valueOf(data).length();
					if (l == 11) {
						((TextView)view).setBackgroundColor(0xFF000080);
					} else if (l == 6) {
						((TextView)view).setBackgroundColor(0xFF008000);
					} else {
						((TextView)view).setBackgroundColor(0xFFFFFFFF);
					}
					((TextView)view).setText(String.valueOf(data));
					return true;
				}

				// Returning false lets SimpleAdapter bind img, who and status itself.
				return false;
			}
		});
		setListAdapter(adapter);
		this.getListView().setDividerHeight(20);

		// Enables the per-row context menu built in onCreateContextMenu and handled in
		// onContextItemSelected.
		registerForContextMenu(getListView());
		// Loader id 0 is the only loader; its results arrive in onLoadFinished, on the first load
		// and on later reloads alike.
		this.getLoaderManager().initLoader(0, null, this);

		MyButton b;
		b = (MyButton) this.findViewById(R.id.button_task);
		// Every filter button follows the same pattern: clear notifications and, only when its
		// counter is above zero, switch the filter and restart the ten-minute timer; a zero count
		// leaves the current view as it is.
		b.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick( View v )
			{
				mNM.cancelAll();
				if (CntTask > 0) {
					showType = "task";
					showLast = System.currentTimeMillis();
					DumpList();
				}
			}
		});
		// The "log" filter in DumpList also keeps rows of type log_other, matching how CntLog is
		// counted.
		b = (MyButton) this.findViewById(R.id.button_log);
		b.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick( View v )
			{
				mNM.cancelAll();
				if (CntLog > 0) {
					showType = "log";
					showLast = System.currentTimeMillis();
					DumpList();
				}
			}
		});
		// The "all" button ignores CntAll, so it always clears the filter and redraws.
		b = (MyButton) this.findViewById(R.id.button_all);
		b.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick( View v )
			{
				mNM.cancelAll();
				showType = "";
				showLast = System.currentTimeMillis();
				DumpList();
			}
		});
		// The "other" filter also takes doc and bom rows, matching the CntOther tally.
		b = (MyButton) this.findViewById(R.id.button_other);
		b.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick( View v )
			{
				mNM.cancelAll();
				if (CntOther > 0) {
					showType = "other";
					showLast = System.currentTimeMillis();
					DumpList();
				}
			}
		});
		b = (MyButton) this.findViewById(R.id.button_pending);
		b.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick( View v )
			{
				mNM.cancelAll();
				if (CntPending > 0) {
					showType = "pending";
					showLast = System.currentTimeMillis();
					DumpList();
				}
			}
		});
		b = (MyButton) this.findViewById(R.id.button_running);
		b.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick( View v )
			{
				mNM.cancelAll();
				if (CntRunning > 0) {
					showType = "running";
					showLast = System.currentTimeMillis();
					DumpList();
				}
			}
		});
		b = (MyButton) this.findViewById(R.id.button_confirm);
		b.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick( View v )
			{
				mNM.cancelAll();
				if (CntConfirm > 0) {
					showType = "confirm";
					showLast = System.currentTimeMillis();
					DumpList();
				}
			}
		});
		b = (MyButton) this.findViewById(R.id.button_grant2who);
		b.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick( View v )
			{
				mNM.cancelAll();
				if (CntGrant2who > 0) {
					showType = "grant2who";
					showLast = System.currentTimeMillis();
					DumpList();
				}
			}
		});
		b = (MyButton) this.findViewById(R.id.button_place2pos);
		b.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick( View v )
			{
				mNM.cancelAll();
				if (CntPlace2pos > 0) {
					showType = "place2pos";
					showLast = System.currentTimeMillis();
					DumpList();
				}
			}
		});
		b = (MyButton) this.findViewById(R.id.button_memo);
		b.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick( View v )
			{
				mNM.cancelAll();
				if (CntMemo > 0) {
					showType = "memo";
					showLast = System.currentTimeMillis();
					DumpList();
				}
			}
		});
		b = (MyButton) this.findViewById(R.id.button_dispatch);
		b.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick( View v )
			{
				mNM.cancelAll();
				if (CntDispatch > 0) {
					showType = "dispatch";
					showLast = System.currentTimeMillis();
					DumpList();
				}
			}
		});
		// The notify view still applies the SafeName hiding rule in DumpList, so it can show fewer
		// rows than CntNotify.
		b = (MyButton) this.findViewById(R.id.button_notify);
		b.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick( View v )
			{
				mNM.cancelAll();
				if (CntNotify > 0) {
					showType = "notify";
					showLast = System.currentTimeMillis();
					DumpList();
				}
			}
		});
		b = (MyButton) this.findViewById(R.id.button_inspect);
		b.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick( View v )
			{
				mNM.cancelAll();
				if (CntInspect > 0) {
					showType = "inspect";
					showLast = System.currentTimeMillis();
					DumpList();
				}
			}
		});
		b = (MyButton) this.findViewById(R.id.button_review);
		b.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick( View v )
			{
				mNM.cancelAll();
				if (CntReview > 0) {
					showType = "review";
					showLast = System.currentTimeMillis();
					DumpList();
				}
			}
		});
		// The upload filter selects by direction and delivery label instead of by type; see the
		// upload branch of DumpList.
		b = (MyButton) this.findViewById(R.id.button_upload);
		b.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick( View v )
			{
				mNM.cancelAll();
				if (CntUpload > 0) {
					showType = "upload";
					showLast = System.currentTimeMillis();
					DumpList();
				}
			}
		});
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		// Clears notifications each time the screen comes to the front, as onPause also does when
		// it leaves.
		mNM.cancelAll();
	}
	
	@Override
	public Loader< Cursor > onCreateLoader( int id, Bundle args )
	{
		Log.v(TAG, "CreateLoader");

		// Keeps all rows except the listed internal types, except that place2pos rows return
		// through the OR clause when received (dir not 0) or when sent but still at status 0;
		// because AND binds tighter than OR in SQL, the OR applies to the whole exclusion list.
		// Sort order is left to the provider.
		return new CursorLoader(this, CONTENT_URI, null,
				"type!='tick' AND type!='arrived' AND type!='auth' AND type!='money' AND type!='transfer' AND "
				+ "type!='employee' AND type!='queue' AND type!='grant2him' AND type!='payment' AND type!='inspect_checked' "
				+ "AND type!='delete' AND type!='place2pos' OR (type='place2pos' AND (dir!=0 OR status=0))", null, null);
	}
	
	/**
	 * All counters are rebuilt from zero on each load; SafeCount counts notify rows whose
	 * displayed who equals SafeName, and ShowCnt subtracts it from the notify button.
	 */
	private int			CntUpload = 0, CntPending = 0, CntConfirm = 0, CntRunning = 0, CntOther = 0, CntLog = 0, CntTask = 0, CntAll = 0,
						CntGrant2who = 0, CntPlace2pos = 0, CntMemo = 0, CntDispatch = 0, CntNotify = 0, CntInspect = 0, CntReview = 0, SafeCount;
	/**
	 * Hidden rows are shown while the current time is before this value; it stays 0 until SayTo
	 * receives the unlock input and sets it to now plus 600000 ms.
	 */
	private long		SafeExpire = 0;   // privacy protection if _abc_ is present
	/**
	 * Set from the to_who of the mymoney row; the notify hiding in DumpList and the title suffix
	 * apply only while this equals "abs".
	 */
	private String		SafeMyself = "";  // _abc_ notifications are hidden when myself is _abs_

	@Override
	public void onLoadFinished(Loader< Cursor > loader, Cursor data)
	{
		Log.v(TAG, "LoadFinished");
		// Counters and cache are reset before the null check, so a null cursor ends with empty
		// counts and an empty lstCache.
		CntConfirm = 0;
		CntGrant2who = 0;
		CntPlace2pos = 0;
		CntRunning = 0;
		CntUpload = 0;
		CntPending = 0;
		CntTask = 0;
		CntAll = 0;
		CntLog = 0;
		CntOther = 0;
		CntMemo = 0;
		CntDispatch = 0;
		CntNotify = 0;
		CntInspect = 0;
		CntReview = 0;
		SafeCount = 0;
		lstCache.clear();
		if (data == null) {
			return;
		}
		
		SimpleDateFormat	sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
		// t0 is exactly one day (86400000 ms) before now, used only to recognise yesterday's rows.
		Long				t = System.currentTimeMillis(), t0 = t - 86400000;
		String				today = sdf.format(t), yesterday = sdf.format(t0);
		// Characters 5 to 9 of "yyyy-MM-dd HH:mm:ss" are "MM-dd", the same slice taken from each
		// row's time below, so the day comparison ignores the year.
		today = today.substring(5, 10);
		yesterday = yesterday.substring(5, 10);
		HashMap< String, Object >	map;
		while (data.moveToNext()) {
			map = new HashMap< String, Object >();
			String	from = data.getString(data.getColumnIndex("from_who"));
			String	content = data.getString(data.getColumnIndex("content"));
			String	to = data.getString(data.getColumnIndex("to_who"));
			String	device = data.getString(data.getColumnIndex("to_device"));
			int		dir = data.getInt(data.getColumnIndex("dir"));
			int		status = data.getInt(data.getColumnIndex("status"));
			String	type = data.getString(data.getColumnIndex("type"));
			
			try {
				// Content is stored Base64 encoded; if decoding throws, the raw text is kept. The
				// bytes are turned into text with the platform default charset.
				content = new String(Base64.decode(content, Base64.NO_WRAP));
			} catch (IllegalArgumentException e) {
				// not Base64, keep the raw content
			}

			// The mymoney row is not listed or counted; it only sets the title to content@to and
			// records SafeMyself, so rows read before it were tallied with the previous
			// SafeMyself.
			if (type.equals("mymoney")) {
				setTitle(content + "@" + to);
				SafeMyself = to;
				continue;
			}

			String			status_s = "", time_s, time_e;
			Long			time_state_change = data.getLong(data.getColumnIndex("time_create"));
			time_s = sdf.format(new Date(time_state_change));
			// Characters 5 to 15 give "MM-dd HH:mm", and the first five of those are the day
			// compared against today and yesterday.
			time_s = time_s.substring(5, 16);  // cut year and second
			String day = time_s.substring(0, 5);
			if (day.equals(today)) {
				// Dropping the "MM-dd " prefix leaves "HH:mm", the 5-character form the view
				// binder colours white.
				time_s = time_s.substring(6);
			} else if (day.equals(yesterday)) {
				time_s = "昨" + time_s.substring(6);
			}
			time_state_change = data.getLong(data.getColumnIndex("time_expire"));
			time_e = sdf.format(new Date(time_state_change));
			time_e = time_e.substring(5, 16);
			// Outgoing rows: status 0 is still sending, 1 counts as delivered only when to_device
			// is SERVER (otherwise still in transit), 2 is delivered. DumpList's upload filter
			// matches the delivered label string exactly, so the two must stay identical.
			if (dir == 0) {  // sent by me
				if (status == 0) {
					status_s = "发送中";
				} else if (status == 1) {
					if (device.equals("SERVER")) {
						status_s = "送达";
					} else {
						status_s = "投递中";
					}
				} else if (status == 2) {
					status_s = "送达";
				} else {
					status_s = "unknow";
				}
			} else {  // sent by subordinate, received by me
				// Received dispatch rows map status ranges to labels: below 10 waiting to send, 10
				// to 99 failed, 100 or more sent; for example status 42 shows as failed.
				if (type.equals("dispatch"))
					if (status < 10) {
						status_s = "等待发送";
					} else if (status < 100) {
						status_s = "发送失败";
					} else {
						status_s = "已发送";
					}
				else {
					status_s = "";
				}
				// For received rows the who column shows the sender, so context-menu actions that
				// delete by from_who or to_who act on the sender's key.
				to = from; // show the message description and the sender
			}

			// Picks the drawable named like the type; getIdentifier returns 0 when no such
			// resource exists, which falls back to the launcher icon.
			int i = this.getResources().getIdentifier(type, "drawable", this.getPackageName());
			if (i <= 0) {
				i = R.drawable.ic_launcher;
			}
			map.put("type", type);
			// Every dir other than 0 becomes "down"; onCreateContextMenu compares against these
			// strings.
			map.put("dir", (dir == 0) ? "up" : "down");
			map.put("img", i);
			map.put("who", to);
			map.put("info", time_s);
			map.put("status", status_s);
			map.put("content", content);
			lstCache.add(map);
			
			
			// Notify rows are counted whatever their direction, unlike the type counters below,
			// which count only dir 1.
			if (type.equals("notify")) {
				CntNotify++;
				if (to.equals(SafeName)) {
					SafeCount++;
				}
			}
			// Only rows with dir exactly 1 feed the type counters and CntAll; every other dir
			// value goes to the else branch.
			if (dir == 1) {  // received from SERVER
				if (type.equals("pending")) {
					CntPending++;
				} else if (type.equals("confirm")) {
					CntConfirm++;
				} else if (type.equals("task")) {
					CntTask++;
				} else if (type.equals("running")) {
					CntRunning++;
				} else if (type.equals("log") || type.equals("log_other")) {
					CntLog++;
				} else if (type.equals("other") || type.equals("doc") || type.equals("bom")) {
					CntOther++;
				} else if (type.equals("grant2who")) {
					CntGrant2who++;
				} else if (type.equals("place2pos")) {
					CntPlace2pos++;
				} else if (type.equals("memo")) {
					CntMemo++;
				} else if (type.equals("dispatch")) {
					CntDispatch++;
				}  else if (type.equals("inspect")) {
					CntInspect++;
				}
				else if (type.equals("review")) {
					CntReview++;
				}
				// CntAll counts every received row, including types with no counter of their own.
				CntAll++;
			} else {
				// show upload in RED
				if (status == 0) {
					// Outgoing rows still at status 0 are counted as pending uploads for the red
					// upload button.
					CntUpload++;
				}
			}
			
		}
		
		// DumpList runs before ShowCnt and reads SafeCount, which is already final here, for the
		// title suffix.
		DumpList();
		ShowCnt();
	}
	
	/**
	 * Paints each counter onto its button and hides a button with alpha 0 when its counter is
	 * zero. Most buttons are set red, dispatch and notify blue, while other, log, all and memo
	 * keep whatever colour MyButton already has.
	 */
	public void ShowCnt()
	{
		String cnt_s = "0", arrow_s = "";
		float	alpha = 0.0f;
		MyButton b;

		b = (MyButton) this.findViewById(R.id.button_upload);
		if (CntUpload > 0) {
			cnt_s = String.format("%d", CntUpload);
			arrow_s = "";
			b.setColor(0xffff0000);
			alpha = 1.0f;
			b.setText(arrow_s + cnt_s);
			b.setAlpha(alpha);
			b.invalidate();
		} else {
			b.setAlpha(0.0f);
		}
		
		b = (MyButton) this.findViewById(R.id.button_pending);
		if (CntPending > 0) {
			cnt_s = String.format("%d", CntPending);
			arrow_s = "";
			b.setColor(0xffff0000);
			alpha = 1.0f;
			b.setText(arrow_s + cnt_s);
			b.setAlpha(alpha);
			b.invalidate();
		} else {
			b.setAlpha(0.0f);
		}
		
		b = (MyButton) this.findViewById(R.id.button_task);
		if (CntTask > 0) {
			cnt_s = String.format("%d", CntTask);
			arrow_s = "";
			b.setColor(0xffff0000);
			alpha = 1.0f;
			b.setText(arrow_s + cnt_s);
			b.setAlpha(alpha);
			b.invalidate();
		} else {
			b.setAlpha(0.0f);
		}
		
		b = (MyButton) this.findViewById(R.id.button_running);
		if (CntRunning > 0) {
			cnt_s = String.format("%d", CntRunning);
			arrow_s = "";
			b.setColor(0xffff0000);
			alpha = 1.0f;
			b.setText(arrow_s + cnt_s);
			b.setAlpha(alpha);
			b.invalidate();
		} else {
			b.setAlpha(0.0f);
		}
		
		b = (MyButton) this.findViewById(R.id.button_other);
		if (CntOther > 0) {
			cnt_s = String.format("%d", CntOther);
			arrow_s = "";
			b.setText(arrow_s + cnt_s);
			alpha = 1.0f;
			b.setAlpha(alpha);
			b.invalidate();
		} else {
			b.setAlpha(0.0f);
		}
		
		b = (MyButton) this.findViewById(R.id.button_log);
		if (CntLog > 0) {
			cnt_s = String.format("%d", CntLog);
			arrow_s = "";
			b.setText(arrow_s + cnt_s);
			alpha = 1.0f;
			b.setAlpha(alpha);
			b.invalidate();
		} else {
			b.setAlpha(0.0f);
		}
		
		b = (MyButton) this.findViewById(R.id.button_all);
		if (CntAll > 0) {
			cnt_s = String.format("%d", CntAll);
			arrow_s = "";
			b.setText(arrow_s + cnt_s);
			alpha = 1.0f;
			b.setAlpha(alpha);
			b.invalidate();
		} else {
			b.setAlpha(0.0f);
		}
		
		b = (MyButton) this.findViewById(R.id.button_confirm);
		if (CntConfirm > 0) {
			cnt_s = String.format("%d", CntConfirm);
			arrow_s = "";
			b.setColor(0xffff0000);
			alpha = 1.0f;
			b.setText(arrow_s + cnt_s);
			b.setAlpha(alpha);
			b.invalidate();
		} else {
			b.setAlpha(0.0f);
		}
		b = (MyButton) this.findViewById(R.id.button_grant2who);
		if (CntGrant2who > 0) {
			cnt_s = String.format("%d", CntGrant2who);
			arrow_s = "";
			b.setColor(0xffff0000);
			alpha = 1.0f;
			b.setText(arrow_s + cnt_s);
			b.setAlpha(alpha);
			b.invalidate();
		} else {
			b.setAlpha(0.0f);
		}
		
		b = (MyButton) this.findViewById(R.id.button_place2pos);
		if (CntPlace2pos > 0) {
			cnt_s = String.format("%d", CntPlace2pos);
			arrow_s = "";
			b.setColor(0xffff0000);
			alpha = 1.0f;
			b.setText(arrow_s + cnt_s);
			b.setAlpha(alpha);
			b.invalidate();
		} else {
			b.setAlpha(0.0f);
		}
		
		b = (MyButton) this.findViewById(R.id.button_memo);
		if (CntMemo > 0) {
			cnt_s = String.format("%d", CntMemo);
			arrow_s = "";
			b.setText(arrow_s + cnt_s);
			alpha = 1.0f;
			b.setAlpha(alpha);
			b.invalidate();
		} else {
			b.setAlpha(0.0f);
		}
		
		b = (MyButton) this.findViewById(R.id.button_dispatch);
		if (CntDispatch > 0) {
			cnt_s = String.format("%d", CntDispatch);
			arrow_s = "";
			b.setColor(0xff0000ff);
			alpha = 1.0f;
			b.setText(arrow_s + cnt_s);
			b.setAlpha(alpha);
			b.invalidate();
		} else {
			b.setAlpha(0.0f);
		}
		
		b = (MyButton) this.findViewById(R.id.button_notify);
		if (CntNotify > 0) {
			// Shows notify rows minus the SafeName ones, e.g. 5 notify rows with 2 from SafeName
			// display "3"; visibility depends on CntNotify alone, so the button stays visible and
			// shows "0" when every notify row is a SafeName one.
			cnt_s = String.format("%d", CntNotify - SafeCount);
			arrow_s = "";
			b.setColor(0xff0000ff);
			alpha = 1.0f;
			b.setText(arrow_s + cnt_s);
			b.setAlpha(alpha);
			b.invalidate();
		} else {
			b.setAlpha(0.0f);
		}
		
		b = (MyButton) this.findViewById(R.id.button_inspect);
		if (CntInspect > 0) {
			cnt_s = String.format("%d", CntInspect);
			arrow_s = "";
			b.setColor(0xffff0000);
			alpha = 1.0f;
			b.setText(arrow_s + cnt_s);
			b.setAlpha(alpha);
			b.invalidate();
		} else {
			b.setAlpha(0.0f);
		}
		
		b = (MyButton) this.findViewById(R.id.button_review);
		if (CntReview > 0) {
			cnt_s = String.format("%d", CntReview);
			arrow_s = "";
			b.setColor(0xffff0000);
			alpha = 1.0f;
			b.setText(arrow_s + cnt_s);
			b.setAlpha(alpha);
			b.invalidate();
		} else {
			b.setAlpha(0.0f);
		}

	}

	/**
	 * The who value whose notify rows are hidden, and also the recipient/content pair that SayTo
	 * treats as the unlock input.
	 */
	private final static String SafeName = "abc";
	/**
	 * Rebuilds lstShow from lstCache for the current showType, updates the title suffix and tells
	 * the adapter to redraw; it is called after each load and after each filter-button press.
	 */
	public void DumpList()
	{
		HashMap< String, Object > map;
		long	t = System.currentTimeMillis();
		// A filter older than ten minutes is dropped, so the next reload or button press after
		// that shows every row.
		if (t - showLast > 600000) {
			showType = "";
		}

		lstShow.clear();
		if (showType.equals("")) {
			for (int i = 0; i < lstCache.size(); i++) {
				map = lstCache.get(i);
				String who = (String) map.get("who");
				String type = (String) map.get("type");
				// A row is hidden only when all four hold: SafeMyself is "abs", the row is a
				// notify, its who is SafeName, and the unlock window has not started or has
				// already passed. Any single false test keeps the row.
				if (!SafeMyself.equals("abs") || !type.equals("notify") || !who.equals(SafeName) || t < SafeExpire) {
					lstShow.add(map);
				}
			}
		} else if (showType.equals("notify")) {
			for (int i = 0; i < lstCache.size(); i++) {
				map = lstCache.get(i);
				String type = (String) map.get("type");
				String who = (String) map.get("who");
				// Keeps notify rows under the same hiding rule as the unfiltered branch, with the
				// expiry compared inclusively.
				if (type.equals(showType) && (!SafeMyself.equals("abs") || !who.equals(SafeName) || t <= SafeExpire)) {
					lstShow.add(map);
				}
			}
		} else if (showType.equals("other")) {
			for (int i = 0; i < lstCache.size(); i++) {
				map = lstCache.get(i);
				String type = (String) map.get("type");
				if (type.equals(showType) || type.equals("doc") || type.equals("bom")) {
					lstShow.add(map);
				}
			}
		} else if (showType.equals("log")) {
			for (int i = 0; i < lstCache.size(); i++) {
				map = lstCache.get(i);
				String type = (String) map.get("type");
				if (type.equals(showType) || type.equals("log_other")) {
					lstShow.add(map);
				}
			}
		} else if (showType.equals("upload")) {
			for (int i = 0; i < lstCache.size(); i++) {
				map = lstCache.get(i);
				String dir = (String) map.get("dir");
				String status = (String) map.get("status");
				String who = (String) map.get("who");
				// Keeps outgoing rows not yet labelled delivered; SafeName rows are dropped here
				// unless unlocked, whatever SafeMyself is.
				if (dir.equals("up") && !status.equals("送达") && (!who.equals(SafeName) || t < SafeExpire)) {
					lstShow.add(map);
				}
			}
		}
		else {
			for (int i = 0; i < lstCache.size(); i++) {
				map = lstCache.get(i);
				String type = (String) map.get("type");
				// Every other filter keeps only rows whose type equals showType exactly.
				if (type.equals(showType)) {
					lstShow.add(map);
				}
			}
		}

		// Add "@+cnt" to the title
		if (SafeCount > 0 && SafeMyself.equals("abs")) {
			// Keeps the title text before the first '@' and appends SafeCount, e.g. a title "X@Y"
			// with SafeCount 2 becomes "X@2".
			String myself = (String) this.getTitle();
			int k = myself.indexOf('@');
			if (k >= 0) {
				myself = myself.substring(0, k);
			}
			setTitle(myself + "@" + String.format("%d", SafeCount));
		}
		// lstShow was changed in place, so notifying the adapter is enough to redraw the list.
		adapter.notifyDataSetChanged();
	}
	
	@Override
	public void onLoaderReset( Loader< Cursor > loader )
	{
		// Only logs; lstCache and lstShow keep the maps built from the previous cursor.
		Log.v("sync", "LoaderReset");
	}

	// 从本地库中获取所有员工，用于授权
	public String[] getAllEmployee()
	{
		// Reads the employee rows directly from the provider; the loader excludes that type, so
		// they never appear in the list.
		Cursor		cursor = getContentResolver().query(CONTENT_URI, PROJECTION, "type='employee'", null, null);
		int			i, j = cursor.getColumnIndex("content");
		
		ArrayList< String >		a = new ArrayList< String >();
		// On an empty cursor isAfterLast is true at once, and the method returns an empty array.
		for (cursor.moveToFirst(); cursor.isAfterLast() == false; cursor.moveToNext()) {
			String	s = cursor.getString(j);
			try {
				s = new String(Base64.decode(s, Base64.NO_WRAP));
			} catch (IllegalArgumentException e) {
				// not Base64, keep the raw text
			}
			a.add(s);
		}
		cursor.close();
		
		String[] emp = new String[a.size()];
		for (i = 0; i < a.size(); i++) {
			emp[i] = a.get(i);
		}
		return emp;
	}

	/**
	 * Parses the quantity from the "数量:" line of content; when it is negative, removes employees
	 * whose stock would drop below zero, then shows a single-choice dialog of the remaining names.
	 * The caller's employee array is changed in place.
	 */
	public void Grant2Who(final String who, final String[] employee, final String content)
	{
		selectedItem = -1;
		int count = 0;

		int i, j;
		String s, k = "数量:";
		i = content.indexOf(k);
		if (i >=0) {
			j = content.indexOf("\n", i);
			if (j >= 0) {
				// Takes the text up to the next newline and drops "<br />", e.g. "数量:-3<br />\n"
				// gives "-3" and count -3. Without that label or a newline after it, count stays 0
				// and no employee is removed.
				s = content.substring(i + k.length(), j).replace("<br />", "");  // count
				Log.v("------------", s);
				count = Integer.parseInt(s);
			}
		}
		
		if (count < 0) {  // outgoing items: drop employees whose stock would go negative
			String[] stock = new String[0];
			k = "库存:";
			i = content.indexOf(k);
			if (i >=0) {
				j = content.indexOf("\n", i);
				if (j >= 0) {
					s = content.substring(i + k.length(), j).replace("<br />", "");  // stock text
					// entries look like "count@name", separated by spaces
					while (true) {
						// Each pass cuts from the first "(" to the first ")", e.g. "5@A(x) 2@B"
						// becomes "5@A 2@B" before the split on spaces.
						i = s.indexOf("(");
						j = s.indexOf(")");
						if (i >= 0 && j >= 0) {
							s = s.substring(0, i) + s.substring(j + 1);
						} else {
							break;
						}
					}
					Log.v("------------", s);
					stock = s.split(" ");
				}
			}
			// For each employee, c is the number before "@" in the last stock entry ending with
			// "@name", or 0 when there is none. With count -3, an entry "2@B" gives 2-3 = -1, so B
			// is blanked; an employee with no entry gives -3 and is blanked too.
			for (i = 0; i < employee.length; i++) {
				int c = 0;
				for (j = 0; j < stock.length; j++) {
					String here = "@" + employee[i];
					if (stock[j].endsWith(here)) {
						int n = stock[j].indexOf("@");
						if (n >= 0) {
							c = Integer.parseInt(stock[j].substring(0, n));  // here stock count
						}
					}
				}
				if (c + count < 0) {
					employee[i] = "";
				}
			}
		}
		// rebuild the emp array
		j = 0;
		for (i = 0; i < employee.length; i++) {
			if (!employee[i].isEmpty()) {
				j ++;
			}
		}
		final String[] emp = new String[j];
		j = 0;
		for (i = 0; i < employee.length; i++) {
			if (!employee[i].isEmpty()) {
				emp[j++] = employee[i];
			}
		}
		
		// The single-choice list only records the index; OK with a choice deletes every row to or
		// from who, then inserts a grant2him row (hidden by the loader) and a notify row that
		// repeats content with the chosen name.
		new AlertDialog.Builder(this).setTitle("选择授权人").setIcon(R.drawable.ic_launcher).
				setPositiveButton("确定", new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						if (selectedItem >= 0) {
							// remove all items related to sales no
							getContentResolver().delete(CONTENT_URI, "from_who=? OR to_who=?", new String[] { who, who });
							ContentValues values = new ContentValues();
							values.put("type", "grant2him");
							values.put("content", emp[selectedItem]);
							values.put("to_who", who);
							values.put("to_device", "SERVER");
							getContentResolver().insert(CONTENT_URI, values);
							values.clear();
							values.put("type", "notify");
							values.put("content", content + "\n授权" + emp[selectedItem] + "处理此单");
							values.put("to_who", who);
							values.put("to_device", "SERVER");
							getContentResolver().insert(CONTENT_URI, values);
						}
					}
				}).setSingleChoiceItems(emp, -1, new DialogInterface.OnClickListener() 
				{
						public void onClick(DialogInterface dialog, int whichButton)
						{
							selectedItem = whichButton;
						}
				}).create().show();
	}

	/**
	 * Inserts one sample dispatch row marked as received (dir 1) so it shows in the list and
	 * counts toward CntDispatch.
	 */
	public void Test() {
		ContentValues values = new ContentValues();
		values.put("type", "dispatch");
		values.put("to_who", "abs");							// 接收方
		values.put("to_device", "");
		values.put("dir", 1);									// 0-sent by me, 1 - received from SERVER
		values.put("from_who", "test");
		values.put("content", "<PHONE>13000000000</PHONE> <NAME>testuser</NAME><br/><MSG>Happy new year</MSG>");
		getContentResolver().insert(CONTENT_URI, values);
	}

	/**
	 * Shows the note as plain text, with "<br />" turned into newlines and every remaining tag
	 * stripped by the regex. OK deletes the rows keyed by inspect and inserts an inspect_checked
	 * row carrying the entered count; cancel changes nothing.
	 */
	public void InputCount(final String inspect, String note) {
		LayoutInflater li = LayoutInflater.from(this);
		final View noteform = li.inflate(R.layout.input_count, null);
		TextView to = (TextView) noteform.findViewById(R.id.input_count_note);
		final EditText count = (EditText) noteform.findViewById(R.id.input_count_count);
		note = note.replace("<br />", "\n");
		to.setText(Pattern.compile("<[^>]+>", Pattern.CASE_INSENSITIVE).matcher(note).replaceAll(""));
		count.requestFocus();
		AlertDialog sayToDlg = new AlertDialog.Builder(this).setIcon(R.drawable.inspect).setView(noteform).setTitle(inspect).
			setPositiveButton("确定", new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
					// delete first
					getContentResolver().delete(CONTENT_URI, "from_who=? OR to_who=?", new String[] { inspect, inspect });
					String s = count.getText().toString();
					// An empty entry is sent as "0", so the inserted content is never empty.
					if (s.equals("")) {
						s = "0";
					}
					ContentValues values = new ContentValues();
					values.put("type", "inspect_checked");
					values.put("to_device", "");
					values.put("content", s);
					values.put("to_who", inspect);
					getContentResolver().insert(CONTENT_URI, values);
				}
			}).setNegativeButton("取消", null).create();
		sayToDlg.show();
	}

	/**
	 * A search target hides the recipient field and limits input to one line; any other non-empty
	 * recipient is shown but cannot be focused; an empty one puts focus on the recipient field so
	 * it can be typed.
	 */
	public void SayTo(String to, final String title)  // to is a text or _sn_/_log_
	{
		LayoutInflater li = LayoutInflater.from(this);
		final View noteform = li.inflate(R.layout.saydlg, null);
		final EditText et_to = (EditText) noteform.findViewById(R.id.to_who);
		final EditText words = (EditText) noteform.findViewById(R.id.my_words);
		et_to.setText(to);
		if (to.equals("search_sn") || to.equals("search_log")) {
			et_to.setVisibility(View.GONE);
			words.setMaxLines(1);
			words.setSingleLine();
		} else if (!to.equals("")) {
			et_to.setCursorVisible(false);
			et_to.setFocusable(false);
			et_to.setFocusableInTouchMode(false);
		}
		if (to.equals("")) {
			et_to.requestFocus();
		} else {
			words.requestFocus();
		}
		AlertDialog sayToDlg = new AlertDialog.Builder(this).setIcon(R.drawable.ic_launcher).setView(noteform).setTitle(title).
			setPositiveButton("发送", new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
					String recv = et_to.getText().toString(), content = words.getText().toString();
					// A blank recipient or blank text closes the dialog without inserting
					// anything.
					if (recv.equals("") || content.equals("")) {
						// nothing to send
					} else if (recv.equals(SafeName) && content.equals(SafeName)) {
						// The unlock opens the ten-minute window without inserting a row; hidden
						// rows appear the next time DumpList runs, since it checks SafeExpire only
						// then.
						SafeExpire = System.currentTimeMillis() + 600000;  // expire after 10 minute
					} else {
						Log.e("------", recv + "   " + content);
						ContentValues values = new ContentValues();
						Long t = System.currentTimeMillis();
						// Search requests use the search name as both type and recipient and go to
						// SERVER with an expiry one day ahead.
						if (recv.equals("search_sn") || recv.equals("search_log")) {  // search SN or Log history
							values.put("type", recv);
							values.put("to_device", "SERVER");
							values.put("time_expire", t + 86400000);
						} else {  // general notification
							values.put("type", "notify");
							values.put("to_device", "");
							// Angle brackets are escaped before the newlines are replaced, so the
							// user's text shows literally in Html.fromHtml while the inserted "<br
							// />" tags survive as line breaks.
							content = content.replace("<", "&lt;");
							content = content.replace(">", "&gt;");
							content = content.replace("\n", "<br />");
							values.put("time_expire", t + 86400000);
						}
						values.put("content", content);
						values.put("to_who", recv);
						getContentResolver().insert(CONTENT_URI, values);
					}
				}
			}).setNegativeButton("取消", null).create();
		sayToDlg.show();
	}

	/**
	 * Tapping a notify row opens a reply to its who, except for the search and transfer
	 * pseudo-recipients; other row types do nothing on tap.
	 */
	@Override
	protected void onListItemClick( ListView l, View v, int position, long id )
	{
		mNM.cancelAll();  // clear notification
		HashMap< String, Object > map;
		map = lstShow.get(position);
		String type = map.get("type").toString();
		String who = map.get("who").toString();
		
		// who here is the sender for received rows, so the reply goes back to whoever sent the
		// message.
		if (type.equals("notify") && !who.equals("search_sn") && !who.equals("search_log") && !who.equals("transfer")) {
			SayTo(who, "发送消息");
		}
	}

	/**
	 * Menu entries either open another activity or a SayTo dialog. Resetting showType takes effect
	 * only when DumpList next runs; the list is not redrawn here.
	 */
	public boolean onOptionsItemSelected(MenuItem item)
	{
		mNM.cancelAll();  // clear notification
		Intent		intent;
		
		switch (item.getItemId()) {
			case R.id.action_store_search:
				SayTo("search_sn", "库房搜索");
				showType = "";
				return true;
				
			case R.id.action_sms:
				intent = new Intent(this, SmsActivity.class);
				startActivity(intent);
				return true;
				
			case R.id.action_blood:
				intent = new Intent(this, Blood.class);
				startActivity(intent);
				return true;

			case R.id.action_new:
				SayTo("", "发送消息");
				showType = "";
				return true;

			case R.id.action_cost:
				intent = new Intent(this, CostActivity.class);
				startActivity(intent);
				showType = "";
				return true;
			case R.id.action_money_inout:
				intent = new Intent(this, MoneyInoutActivity.class);
				startActivity(intent);
				showType = "";
				return true;

			case R.id.action_transfer:
				intent = new Intent(this, TransferActivity.class);
				startActivity(intent);
				showType = "";
				return true;

			case R.id.action_clear_notify:
				// Deletes every notify and info row; the list changes only when the loader
				// delivers new data.
				getContentResolver().delete(CONTENT_URI, " type='notify' OR type='info' ", null);
				return true;

			case R.id.action_settings:
				intent = new Intent(this, OptionActivity.class);
				startActivity(intent);
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

	
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
		// Clearing on pause too means notifications that arrived while the screen was shown do not
		// linger.
		mNM.cancelAll();  // clear notification
	}

	/**
	 * Picks the menu from the row's type and, for confirm, grant2who and place2pos, requires a
	 * received row (dir "down"); types without a branch get no items.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		mNM.cancelAll();  // clear notification
		super.onCreateContextMenu(menu, v, menuInfo);
		MenuInflater	inflater = getMenuInflater();
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		HashMap< String, Object > map = lstShow.get(info.position);
		String	type = map.get("type").toString();
		String	dir = map.get("dir").toString();
		if (type.equals("other") || type.equals("bom") || type.equals("doc")) {
			inflater.inflate(R.menu.not_debit, menu);
		} else if (type.equals("pending") || type.equals("running") || type.equals("dispatch")) {
			inflater.inflate(R.menu.cancel, menu);
		} else if (type.equals("confirm") && dir.equals("down")) { // received from employee
			inflater.inflate(R.menu.confirm, menu);
		} else if (type.equals("grant2who") && dir.equals("down")) {
			inflater.inflate(R.menu.grant2who, menu);
		} else if (type.equals("place2pos") && dir.equals("down")) {
			inflater.inflate(R.menu.place2pos, menu);
		} else if (type.equals("memo")) {
			inflater.inflate(R.menu.memo, menu);
		} else if (type.equals("inspect")) {
			inflater.inflate(R.menu.inspect, menu);
		} else if (type.equals("review")) {
			inflater.inflate(R.menu.review, menu);
		}
	}

	/**
	 * Every action works on the row's who value (the sender for received rows) and content, taken
	 * from lstShow at the long-pressed position.
	 */
	@Override
	public boolean onContextItemSelected( MenuItem item )
	{
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		String in, content;
		int i = item.getItemId();
		HashMap< String, Object > map = lstShow.get(info.position);
		in = map.get("who").toString();
		content = map.get("content").toString();
		Intent	intent;
        String type = map.get("type").toString();

		switch (i) {
			case R.id.action_countless:  // 盘点
				getContentResolver().delete(CONTENT_URI, "from_who=? OR to_who=?", new String[] { in, in });
				break;

			case R.id.action_store_in:  // 入库
				intent = new Intent(this, InActivity.class);
				intent.putExtra("inout", 1);
				// Passes who and content joined by a space as "sn", with inout 1 for stock in and
				// -1 for stock out.
				intent.putExtra("sn", in + " " + content);
				startActivity(intent);
				break;

			case R.id.action_store_out:  // 出库
				intent = new Intent(this, InActivity.class);
				intent.putExtra("inout", -1);  // minus value for sold items
				intent.putExtra("sn", in + " " + content);
				startActivity(intent);
				break;

			case R.id.action_cancel:
				getContentResolver().delete(CONTENT_URI, "from_who=? OR to_who=?", new String[] { in, in });
				// cancel on dispatch is not sent to SERVER
				if (!type.equals("dispatch")) {
					ContentValues values = new ContentValues();
					// A running row is cancelled with cancel_grant; pending rows get a plain
					// cancel.
					if (type.equals("running")) {
						values.put("type", "cancel_grant");
					} else {
						values.put("type", "cancel");
					}
					values.put("to_who", in);
					values.put("to_device", "SERVER");
					values.put("content", "正在取消中......");
					getContentResolver().insert(CONTENT_URI, values);
				}
				break;

			case R.id.action_confirm:
				// Removes the local rows for this key first, so only the new confirm row addressed
				// to SERVER remains.
				getContentResolver().delete(CONTENT_URI, "from_who=? OR to_who=?", new String[] { in, in });
				ContentValues values = new ContentValues();
				values.put("type", "confirm");
				values.put("to_who", in);
				values.put("to_device", "SERVER");
				values.put("content", "正在确认中......");
				getContentResolver().insert(CONTENT_URI, values);
				break;

			case R.id.action_copy:
				ClipboardManager clip = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
				clip.setText(content); 
				break;

			case R.id.action_inspect:
				InputCount(in, content);
				break;

			case R.id.action_grant2who:
				// getAllEmployee runs first, so the dialog is built from the employee rows stored
				// at that moment.
				Grant2Who(in, getAllEmployee(), content);
				break;

			case R.id.action_place2pos:
				getContentResolver().delete(CONTENT_URI, "from_who=? OR to_who=?", new String[] { in, in });
				values = new ContentValues();
				values.put("type", "place2pos");
				values.put("to_who", in);
				values.put("to_device", "SERVER");
				values.put("content", "放置中......");
				getContentResolver().insert(CONTENT_URI, values);
				break;
				
			case R.id.action_review_right:
				getContentResolver().delete(CONTENT_URI, "from_who=? OR to_who=?", new String[] { in, in });
				String qty, sn, xml;
				// sn is the last 7 characters of who; DIFF becomes the queued count and CHECKBY
				// plus a fixed suffix the note, in the XML built below.
				sn = in.substring(in.length() - 7);
				qty = getStringFromXML(content, "DIFF");
				String		note = getStringFromXML(content, "CHECKBY") + "库存核查@PipeNotify", checkfrom = "AAAAAAA", fakepaysn = "0000000";
				xml = "<SN>" + sn + "</SN>" + "<PRICE>0</PRICE>" + "<COUNT>" + qty + "</COUNT>" + "<NOTE>" + note + "</NOTE>" + "<SSN>" + checkfrom + "</SSN>" + "<PAYSN>" + fakepaysn + "</PAYSN>";
				values = new ContentValues();
				values.put("type", "queue");
				values.put("content", xml);
				values.put("to_who", "queue");
				values.put("to_device", "SERVER");
				getContentResolver().insert(CONTENT_URI, values);
				// After queueing the adjustment, a delete row for "review-" plus sn is sent to
				// SERVER.
				values = new ContentValues();
				values.put("type", "delete");
				values.put("content", "");
				values.put("to_who", "review-" + sn);
				values.put("to_device", "SERVER");
				getContentResolver().insert(CONTENT_URI, values);
				break;

			case R.id.action_review_wrong:
				// Rejecting a review only removes local rows and sends a delete for this key;
				// nothing is queued.
				getContentResolver().delete(CONTENT_URI, "from_who=? OR to_who=?", new String[] { in, in });
				values = new ContentValues();
				values.put("type", "delete");
				values.put("content", "");
				values.put("to_who", in);
				values.put("to_device", "SERVER");
				getContentResolver().insert(CONTENT_URI, values);
				break;
				
			default:
				Log.w("default", "nothing");
				break;
		}
		return true;
	}

	/**
	 * Returns the text between the first opening and the first closing tag, e.g. "<DIFF>-2</DIFF>"
	 * with tag DIFF gives "-2"; when either tag is missing the result is "".
	 */
	String getStringFromXML( String s, String tag )
	{
		String	stag = "<" + tag + ">";
		String	etag = "</" + tag + ">";
		int		start = s.indexOf(stag);
		int		end = s.indexOf(etag);
		if (start < 0 || end < 0) {
			return "";
		}
		return s.substring(start + stag.length(), end);
	}
}
