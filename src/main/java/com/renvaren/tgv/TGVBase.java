package com.renvaren.tgv;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Rect;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.os.SystemClock;
import android.text.ClipboardManager;
import android.text.Editable;
import android.text.Selection;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.CompletionInfo;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.ExtractedText;
import android.view.inputmethod.ExtractedTextRequest;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;

import com.renvaren.tgv.lib.TGVCommand;
import com.renvaren.tgv.lib.TGVCore;
import com.renvaren.tgv.lib.TGVDisplay;
import com.renvaren.tgv.lib.TGVDisplayInterface;
import com.renvaren.tgv.lib.TGVDisplayListener;
import com.renvaren.tgv.lib.TGVFileSys;
import com.renvaren.tgv.lib.TGVGlDisplay;
import com.renvaren.tgv.lib.TGVGlRenderer;
import com.renvaren.tgv.lib.TGVKey;
import com.renvaren.tgv.lib.TGVLog;
import com.renvaren.tgv.lib.TGVNetwork;
import com.renvaren.tgv.lib.TGVPointer;
import com.renvaren.tgv.lib.TGVSystem;
import com.renvaren.tgv.lib.TGVTcp;
import com.renvaren.tgv.lib.TGVVideo;
import com.renvaren.tgv.lib.app.TGVApp;
import com.renvaren.tgv.lib.control.TGVControl;
import com.renvaren.tgv.lib.control.TGVControlAdapter;
import com.renvaren.tgv.lib.control.TGVControlListener;
import com.renvaren.tgv.lib.control.TGVControlZoomEvent;
import com.renvaren.tgv.lib.locale.TGVLocale;
import com.renvaren.tgv.lib.locale.TGVLocaleLocales;

import java.lang.reflect.Method;
import java.util.Locale;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

/**
 * Top level base class for all TGV apps to use.
 * 
 * It derives from Activity and sets up the environment to support TGV.
 */
public abstract class TGVBase extends Activity implements View.OnTouchListener, TGVDisplayListener
{
	// Our debug identification
	private static final String debugTag = "ArtifexSO";
	// The maximum supported number of simultaneous touch coordinate representations.
	private static final int MAX_TOUCHES = 10;

	// Library path handed to the TGV core; null uses the core's default
	protected String libraryPath = null;

    protected boolean initOK = false; // Initialisation has been successful

    // The TGV core - controls library load
	protected TGVCore tgvCore = null;

	// The TGV main control object, created when the core is activated
	protected TGVApp tgvApp;

	// The current ViewGroup and TGVDisplayInterface objects
	protected ViewWithBIC viewGroup;
	protected TGVDisplayInterface tgvDisplay;

	// The current TGVVideo object and handler
	protected TGVVideo tgvVideo;

    public boolean getNewClipboardText = true;	// indicates if up-to-date contents of
														// gCB text should be acquired
	public String lastUniqueClipboardText = null;

	protected boolean deferCoreSetup = false;	// If true, setupCoreComponents()
												// must be called from elsewhere

    public TGVBase()
    {
    	libraryPath = null;
    }

    public TGVBase(String path)
    {
    	libraryPath = path;
    }

	// Touch point tracking, for list of touch objects on the screen

	private TGVTouchPoint[] touchPoints;

	/**
	 * One tracking slot; an id of INVALID_TOUCH_ID marks it free. lastX and lastY let onPause send
	 * a final up at the last known position.
	 */
	private class TGVTouchPoint
	{
		private static final int INVALID_TOUCH_ID = -1;

		public int id;
		public int lastX;
		public int lastY;

		public TGVTouchPoint()
		{
			this.id = INVALID_TOUCH_ID;
			this.lastX = 0;
			this.lastY = 0;
		}
	}

	// Support object for Storage card mount/unmount events, created within
	// this object, accessor functions here and reference to main object
	// created within the TGVFileSys instance.

	private TGVFileSys tgvFileSys = null;

	private CardStateBroadcastReceiver csbr = null;

	private class CardStateBroadcastReceiver extends BroadcastReceiver {
		IntentFilter intentFilter;

		@Override
		public void onReceive(Context context, Intent intent)
		{
			TGVLog.d(debugTag,"SD card state changed:"+intent.getAction());
			if (Intent.ACTION_MEDIA_UNMOUNTED.equals(intent.getAction()))
			{
				// tgvFileSys must be set before this receiver is registered.
				tgvFileSys.notifyCardUnmount();
			}
			if (Intent.ACTION_MEDIA_MOUNTED.equals(intent.getAction()))
			{
				tgvFileSys.notifyCardMount();
			}
		}

		public void register()
		{
			// Registers at most once per instance.
			if (intentFilter==null)
			{
				intentFilter = new IntentFilter();
				intentFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
				intentFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
				// Media mount broadcasts carry a file: URI, so without this scheme the filter
				// would match none of them.
				intentFilter.addDataScheme("file");
				registerReceiver(this, intentFilter);
			}
		}

		public void unregister()
		{
			unregisterReceiver(this);
		}
	}

	// Network state monitor, created in setupCoreComponents()

	private TGVNetwork tgvNetwork = null;


	/**
	 * Add a View to this Activity
	 *
	 * @param v The View to add
	 */
	public final void addView(View v)
	{
		// viewGroup exists only after setupCoreComponents.
		viewGroup.addView(v);
	}

	/**
	 * Remove a View from this Activity
	 *
	 * @param v The View to remove
	 */
	public final void removeView(View v)
	{
		viewGroup.removeView(v);
	}

	/**
	 * Controls whether the activity should run in full screen mode or not
	 * This should only be called prior to the activity view being created.
	 * @param fullscreen Set this to true to also remove the title; the
	 * full screen flag is always set
	 */
	public void setFullscreen(boolean fullscreen)
	{
		// requestWindowFeature must come before setContentView, which setupCoreComponents calls;
		// hence the restriction above.
		if (fullscreen)
			setNoTitle();

		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
							 WindowManager.LayoutParams.FLAG_FULLSCREEN);
	}

	/**
	 * Disable the title for windows that do not need it.
	 */
	public void setNoTitle()
	{
		requestWindowFeature(Window.FEATURE_NO_TITLE);
	}

	/**
	 * Controls whether the activity should run in full screen mode or not
	 * This may be called after the activity view has been created.
	 * @param fullscreen Set this to true to enable full screen mode
	 */
	public void setFullScreen2(boolean fullscreen)
	{
		if (fullscreen)
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		else
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
	}

	/**
	 * Place the given string into the clipboard buffer.
	 * @param text to be copied
	 */
	@SuppressWarnings("deprecation")
	public void setClipboardText(String text)
	{
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			ClipboardManager sCb = (ClipboardManager) getSystemService(Activity.CLIPBOARD_SERVICE);

			if (sCb != null)
				sCb.setText(text);
		} else {
			android.content.ClipboardManager sCb;
			ClipData clipData;

			clipData = ClipData.newPlainText("SmartOffice", text);
			sCb = (android.content.ClipboardManager) getSystemService(Activity.CLIPBOARD_SERVICE);

			if (sCb != null && clipData != null)
				sCb.setPrimaryClip(clipData);
		}
	}

	/**
	 * Acquire text from the clipboard.
	 * Acquires as newer text content as possible.
	 * Does not acquire "not-new" text once acquired in the current
	 * sequence until post clipboard modification resume
	 *
	 * @return Text just acquired, otherwise NULL
	 */
    @SuppressWarnings("deprecation")
    public String getClipboardText() {

        boolean needsUpdateGcbText = getNewClipboardText;
    	String newUniqueClipboardText = null;

		// With the flag false nothing is read, and the result is null.
		if(needsUpdateGcbText) {
			if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
				ClipboardManager sCb = (ClipboardManager) getSystemService(Activity.CLIPBOARD_SERVICE);

				if (sCb != null && sCb.getText() != null && sCb.getText().toString().length() > 0)
					newUniqueClipboardText = sCb.getText().toString();
			} else {
				android.content.ClipboardManager sCb;
				ClipData clipData;
				sCb = (android.content.ClipboardManager) getSystemService(Activity.CLIPBOARD_SERVICE);

				// Once this is cleared, every later call returns null until onResume sets the flag
				// again, even if the clipboard has changed meanwhile. Only the API 11+ path clears
				// it; below that, every call returns the current text.
				getNewClipboardText = false;	////  do this before hasPrimaryClip()
				if (sCb!=null && sCb.hasPrimaryClip())
					clipData = sCb.getPrimaryClip();
				else
					clipData = null;

				if (clipData!=null)
				{
					ClipData.Item item = clipData.getItemAt(0);
					if(item!=null) {
						CharSequence pasteText = item.getText();
						if(pasteText != null && pasteText.length() > 0)
							newUniqueClipboardText = pasteText.toString();
					}
				}
			}
		}

		return newUniqueClipboardText;
    }

    /**
     * Start another application by intent.
     */
    public void startActivityWithIntent(String action, String data)
    {
		Intent intent;

		Uri intentData = Uri.parse(data);
		intent = new Intent(action, intentData);

		startActivity(intent);
    }

    /**
     * Filter out key values that should not be passed to the core
     * (the dedicated zoom keys).
     */
    protected boolean keyCodeIsRelevantToOurInterests(int keyCode)
    {
    	if (keyCode == TGVKey.DED_ZOOM_IN.getValue()) return false;
    	if (keyCode == TGVKey.DED_ZOOM_OUT.getValue()) return false;

    	return true;
    }

	/**
	 * onKeyDown interface.
	 * Ctrl and shift combinations are translated into commands, keys
	 * without a unicode value into special keys.
	 *
	 * @param keyCode Code of the key that has been pressed
	 * @param e KeyEvent object that contains more details if required
	 *
	 * @return true if the key was passed to the core
	 *
	 */
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent e)
	{
		// pick up unicode char using lower-level interface, which can be modified
		int c = e.getUnicodeChar();
		boolean ctrl = keyEventReflector.isCtrlPressed(e);
		boolean shift = e.isShiftPressed();

		// Ctrl was read above, before this update, so the ctrl key's own down event is handled
		// with the old state. The new state applies from the next key. This call only matters
		// where isCtrlPressed() cannot be reflected.
		keyEventReflector.trackCtrlKey(keyCode, true);
		if (ctrl)
		{
			c = translateCommand(keyCode,ctrl,shift).getValue();
		}
		else
		{
			if (c==0 && shift)
			{
				// No unicode value but SHIFT held - treat as a selection command
				c = translateCommand(keyCode,false,shift).getValue();
			}
			else if (c==0)
			{
				// Only keys with no unicode value and no modifier reach the special-key table.
				// Shift+DEL, for example, goes through translateCommand and becomes NONE, not
				// BACKSPACE.
				c = translateSpecialKey(keyCode).getValue();
			}
		}

		// Unicode values below 32 are rejected (carriage return and back-space are
		// notable exceptions)

		if (c>=32 || c==10 || c==8)
		{
			// The translated value is tested here, not keyCode. Volume keys have already become
			// DED_ZOOM_IN or DED_ZOOM_OUT, so they are refused, and the false return leaves them
			// to the system.
			if (keyCodeIsRelevantToOurInterests(c))
			{
				tgvApp.keyPress(c,0);
			}
			else
			{
				return false;
			}
		}
		else
		{
			return false;
		}

		return true;
	}

	/**
	 * Mirrors onKeyDown step for step, so each press the core saw gets a release with the same
	 * translated value.
	 */
	@Override
    public boolean onKeyUp(int keyCode, KeyEvent e)
	{
		// pick up unicode char using lower-level interface, which can be modified
		int c = e.getUnicodeChar();
		boolean ctrl = keyEventReflector.isCtrlPressed(e);
		boolean shift = e.isShiftPressed();

		keyEventReflector.trackCtrlKey(keyCode, false);
		if (ctrl)
		{
			c = translateCommand(keyCode,ctrl,shift).getValue();
		}
		else
		{
			if (c==0 && shift)
			{
				// No unicode value but SHIFT held - treat as a selection command
				c = translateCommand(keyCode,false,shift).getValue();
			}
			else if (c==0)
			{
				c = translateSpecialKey(keyCode).getValue();
			}
		}

		// Unicode values below 32 are rejected (carriage return and back-space are
		// notable exceptions)

		if (c>=32 || c==10 || c==8)
		{
			if (keyCodeIsRelevantToOurInterests(c))
			{
				tgvApp.keyRelease(c);
			}
			else
			{
				return false;
			}
		}
		else
		{
			return false;
		}

		return true;
	}


	/* Touch event interface, registered on the display view.
	 *
	 * Tracks up to MAX_TOUCHES touch points and forwards pointer
	 * down/up/move events to the core.
	 *
	 * @see View.OnTouchListener#onTouch(View, MotionEvent)
	 */
	public boolean onTouch(View v, MotionEvent event)
	{
		int pointerCount = tsReflector.getPointerCount(event);
		long eventTime = event.getEventTime();
		int action = event.getAction() & MotionEvent.ACTION_MASK;
		// The pointer index bits are only set for POINTER_DOWN and POINTER_UP; for DOWN, UP and
		// MOVE this gives index 0.
		int pointerIndex = (event.getAction() & MotionEvent.ACTION_POINTER_ID_MASK) >> MotionEvent.ACTION_POINTER_ID_SHIFT;
		// Core pointer ids are the platform id offset by TGVPointer.TOUCHBASE. The multi-pointer
		// move loop applies the same offset, so slot lookups match.
		int id = tsReflector.getPointerId(event, pointerIndex) + TGVPointer.TOUCHBASE.getValue();
		int i;
		Rect rect = new Rect();
		int x, y;

		// Only the frame's width and height are used; its origin is not subtracted from the event
		// coordinates.
		viewGroup.getWindowVisibleDisplayFrame(rect);

		// With one pointer the plain getters are used, so single touch still works where the
		// indexed getters cannot be reflected.
		if(pointerCount > 1)
		{
			x = tsReflector.getX(event,pointerIndex);
			y = tsReflector.getY(event,pointerIndex);
		}
		else
		{
			x = (int)event.getX();
			y = (int)event.getY();
		}
		
		// Up and cancel events are clamped to the visible frame, other events outside it are ignored

		if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_POINTER_UP
				|| action == MotionEvent.ACTION_CANCEL)
		{
			// Up events are never dropped, or the core and touchPoints would keep a pointer that
			// never lifted. On a frame 720 wide, an up at x=-5 is sent at x=0 and one at x=800 at
			// x=719.
			x = x < 0 ? 0 : x;
			y = y < 0 ? 0 : y;
			x = x >= rect.width() ? rect.width()-1 : x;
			y = y >= rect.height() ? rect.height()-1: y;
		}
		else if(x < 0 || y < 0)
		{
			return true;
		}
		else if(x >= rect.width() || y >= rect.height())
		{
			return true;
		}

		switch(action)
		{
			case MotionEvent.ACTION_DOWN:
			case MotionEvent.ACTION_POINTER_DOWN:
			{
				for(i = 0; i < MAX_TOUCHES; i++)
				{
					if(touchPoints[i].id == TGVTouchPoint.INVALID_TOUCH_ID)
					{
						touchPoints[i].id = id;
						touchPoints[i].lastX = x;
						touchPoints[i].lastY = y;
						break;
					}
				}

				// Maximum number of points exceeded ?
				if(i == MAX_TOUCHES) break;

				tgvApp.pointerDown(id,eventTime,x,y);

				break; // case MotionEvent.ACTION_DOWN
			}

			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_POINTER_UP:
			{
				for(i = 0; i < MAX_TOUCHES; i++)
				{
					if(touchPoints[i].id == id)
					{
						touchPoints[i].id = TGVTouchPoint.INVALID_TOUCH_ID;
						break;
					}
				}

				tgvApp.pointerUp(id,eventTime,x,y);

				break; // case MotionEvent.ACTION_UP
			}

			case MotionEvent.ACTION_MOVE:
			{
				if(pointerCount == 1)
				{
					for(i = 0; i < MAX_TOUCHES; i++)
					{
						if(touchPoints[i].id == id)
						{
							touchPoints[i].lastX = x;
							touchPoints[i].lastY = y;
							break;
						}
					}

					tgvApp.pointerMove(id,eventTime,x,y);
				}
				else
				{
					// Every pointer's position is sent, not only the one that moved. Only the
					// position at index 0 was checked against the frame above; the others are not
					// filtered.
					for(pointerIndex = 0; pointerIndex < pointerCount; pointerIndex++)
					{
						id = tsReflector.getPointerId(event,pointerIndex)
								+ TGVPointer.TOUCHBASE.getValue();
						x = tsReflector.getX(event,pointerIndex);
						y = tsReflector.getY(event,pointerIndex);

						for(i = 0; i < MAX_TOUCHES; i++)
						{
							if(touchPoints[i].id == id)
							{
								touchPoints[i].lastX = x;
								touchPoints[i].lastY = y;
								break;
							}
						}

						tgvApp.pointerMove(id,eventTime,x,y);
					}
				}

				break; // case MotionEvent.ACTION_MOVE
			}

			case MotionEvent.ACTION_CANCEL:
			{
				for(i = 0; i < MAX_TOUCHES; i++)
				{
					if(touchPoints[i].id != TGVTouchPoint.INVALID_TOUCH_ID)
					{
						tgvApp.pointerUp(touchPoints[i].id, eventTime
								,touchPoints[i].lastX, touchPoints[i].lastY);
						touchPoints[i].id = TGVTouchPoint.INVALID_TOUCH_ID;
					}
				}

				break; // case MotionEvent.ACTION_CANCEL
			}

			default: break;

		}
		return true;
	}

	// Releases the receivers and the control listener registered in
	// setupCoreComponents().
    private void doCleanUp()
    {
    	// The null checks and nulling make the second call (onPause, then onDestroy) skip the
    	// receivers, so each is unregistered once. removeControlListener runs on every call.
    	if(csbr != null)
    	{
			csbr.unregister();
			csbr = null;
		}

		if(tgvNetwork != null)
		{
			tgvNetwork.unregisterNetworkStateBroadcastReceiver();
			tgvNetwork = null;
		}

		tgvControl.removeControlListener(tgvControlListener);
    }

	///// Life Cycle handlers

	@Override
    public void onRestart()
    {
		TGVLog.d(debugTag, "onRestart");
		super.onRestart();
	}

	@Override
    public void onResume()
    {
		TGVLog.d(debugTag, "onResume");
		super.onResume();
		// initOK is only set in setupCoreComponents. With deferred setup not yet done, or after
		// cancelCreate, the core is never touched here.
		if(!initOK) return;

		// Lets getClipboardText read once more after returning, picking up anything copied while
		// the activity was in the background.
		getNewClipboardText = true;

		tgvApp.activate();
		tgvApp.exposed();
	}

	@Override
    public void onPause()
    {
		TGVLog.d(debugTag, "onPause:" + isFinishing());
		if(initOK)
		{
			if (isFinishing())
			{
				// When finishing, touches are not released and the core is not hidden or
				// deactivated; only the cleanup runs.
				doCleanUp();
			}
			else
			{
				// Release any touch points still held, so the core does not
				// keep waiting for their up events.

				for(int i = 0; i < MAX_TOUCHES; i++)
				{
					if(touchPoints[i].id != TGVTouchPoint.INVALID_TOUCH_ID)
					{
						// No event exists here, so the current time stands in as the up time.
						// Freeing the slot means a resume starts with no tracked touches.
						tgvApp.pointerUp(touchPoints[i].id, SystemClock.uptimeMillis()
								,touchPoints[i].lastX, touchPoints[i].lastY);
						touchPoints[i].id = TGVTouchPoint.INVALID_TOUCH_ID;
					}
				}

				tgvApp.hidden();
				tgvApp.deactivate();
			}
		}
		super.onPause();
	}

	@Override
	protected void onStop()
	{
		TGVLog.d(debugTag, "onStop:" + isFinishing());
		super.onStop();
	}

	/* Life cycle handler - onDestroy()
	 */
	@Override
	protected void onDestroy()
	{
		TGVLog.d(debugTag, "onDestroy:" + isFinishing());
		if(initOK)
			doCleanUp();

		super.onDestroy();
	}

    /** Calculates maximum heap size available in Kilobytes.
     *
     * @param defaultSize	Minimum result, also returned when the activity manager cannot be used
     * @return	The maximum heap size allowable to the calling code
     */
	public int getMaxHeap(int defaultSize)
	{
		ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		if (am==null)
		{
			TGVLog.d(debugTag, "Error: getMaxHeap could not obtain ACTIVITY_SERVICE");
		    return defaultSize;
		}

		ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
		if (memory==null)
		{
			TGVLog.d(debugTag, "Error: getMaxHeap could not instantiate MemoryInfo");
		    return defaultSize;
		}

		am.getMemoryInfo(memory);

		// availMem and threshold are in bytes, and three quarters of their difference in kilobytes
		// is 3*(difference)/4096. With availMem 209715200 and threshold 67108864 the difference is
		// 142606336, giving 104448 KB. A difference of zero or less never beats defaultSize, so
		// defaultSize is returned.
		long heapSize = 3L * (memory.availMem - memory.threshold) / 4096L;

		if (defaultSize<heapSize) defaultSize = (int)heapSize;

		TGVLog.d(debugTag, "Maximum Heap Size: "+defaultSize+" KB");

		return defaultSize;
	}

	// Locale and i18n support

	/**
	 * Sets the locale based on what is available in the current device locale.
	 */
	public void setLocale()
	{
		setLocale(Locale.getDefault());
	}

	/** Sets the locale for the smart-office library explicitly
	 * @param locale	The locale to set
	 */
	public void setLocale(Locale locale)
	{
		TGVLocale tgvlocale;
		tgvlocale = TGVLocale.getInstance();

		TGVLog.d(debugTag, "setLocale():" + locale.toString());
		// Exact matches are tested before the prefix matches, so es_MX reaches SPANISH_MEXICO and
		// pt_BR reaches PORTUGUESE_BRAZIL before the es_ and pt_ fallbacks. Locale.equals compares
		// language, country and variant, so Locale.ENGLISH matches only a bare en, and en_AU ends
		// at the English default.
		if (locale.equals(Locale.UK) || locale.equals(Locale.ENGLISH)){
			tgvlocale.set(TGVLocaleLocales.ENGLISH_UNITED_KINGDOM);
		}
		else if (locale.equals(Locale.CANADA_FRENCH)){
			tgvlocale.set(TGVLocaleLocales.FRENCH_CANADA);
		}
		else if (locale.equals(Locale.FRANCE) || locale.equals(Locale.FRENCH)){
			tgvlocale.set(TGVLocaleLocales.FRENCH_FRANCE);
		}
		else if (locale.equals(Locale.CHINA) || locale.equals(Locale.CHINESE)
					|| locale.equals(Locale.SIMPLIFIED_CHINESE)
					|| locale.equals(Locale.PRC)){
			tgvlocale.set(TGVLocaleLocales.CHINESE_CHINA);
		}
		else if (locale.equals(Locale.TRADITIONAL_CHINESE)){
			tgvlocale.set(TGVLocaleLocales.CHINESE_TAIWAN);
		}
		else if (locale.equals(Locale.GERMAN) || locale.equals(Locale.GERMANY)){
			tgvlocale.set(TGVLocaleLocales.GERMAN_GERMANY);
		}
		else if (locale.equals(Locale.ITALIAN) || locale.equals(Locale.ITALY)){
			tgvlocale.set(TGVLocaleLocales.ITALIAN_ITALY);
		}
		else if (locale.equals(Locale.JAPAN) || locale.equals(Locale.JAPANESE)){
			tgvlocale.set(TGVLocaleLocales.JAPANESE_JAPAN);
		}
		else if (locale.equals(Locale.KOREA) || locale.equals(Locale.KOREAN)){
			tgvlocale.set(TGVLocaleLocales.KOREAN_KOREA);
		}
		else if (locale.equals(Locale.US)){
			tgvlocale.set(TGVLocaleLocales.ENGLISH_UNITED_STATES);
		}
		else if (locale.toString().equals("pl_PL")){
			tgvlocale.set(TGVLocaleLocales.POLISH_POLAND);
		}
		else if (locale.toString().equals("ru_RU")){
			tgvlocale.set(TGVLocaleLocales.RUSSIAN_RUSSIA);
		}
		else if (locale.toString().equals("tr_TR")){
			tgvlocale.set(TGVLocaleLocales.TURKISH_TURKEY);
		}
		else if (locale.toString().equals("pt_PT")){
			tgvlocale.set(TGVLocaleLocales.PORTUGUESE_PORTUGAL);
		}
		else if (locale.toString().equals("es_ES")){
			tgvlocale.set(TGVLocaleLocales.SPANISH_SPAIN);
		}
		else if (locale.toString().equals("ar_AR")){
			tgvlocale.set(TGVLocaleLocales.ARABIC);
		}
		else if (locale.toString().equals("bn_IN")){
			tgvlocale.set(TGVLocaleLocales.BEGALI_INDIA);
		}
		else if (locale.toString().equals("hr_HR")){
			tgvlocale.set(TGVLocaleLocales.CROATIAN_CROATIA);
		}
		else if (locale.toString().equals("cs_CZ")){
			tgvlocale.set(TGVLocaleLocales.CZECH_CZECH_REPUBLIC);
		}
		else if (locale.toString().equals("da_DK")){
			tgvlocale.set(TGVLocaleLocales.DANISH_DENMARK);
		}
		else if (locale.toString().equals("nl_NL")){
			tgvlocale.set(TGVLocaleLocales.DUTCH_THE_NETHERLANDS);
		}
		else if (locale.toString().equals("fi_FI")){
			tgvlocale.set(TGVLocaleLocales.FINNISH_FINLAND);
		}
		else if (locale.toString().equals("el_GR")){
			tgvlocale.set(TGVLocaleLocales.GREEK_GREECE);
		}
		else if (locale.toString().equals("gu_IN")){
			tgvlocale.set(TGVLocaleLocales.GUJARATI_INDIA);
		}
		else if (locale.toString().equals("he_IL")){
			tgvlocale.set(TGVLocaleLocales.HEBREW_ISRAEL);
		}
		else if (locale.toString().equals("iw_IL")){
			tgvlocale.set(TGVLocaleLocales.HEBREW_ISRAEL);
		}
		else if (locale.toString().equals("hi_IN")){
			tgvlocale.set(TGVLocaleLocales.HINDI_INDIA);
		}
		else if (locale.toString().equals("hu_HU")){
			tgvlocale.set(TGVLocaleLocales.HUNGARIAN_HUNGARY);
		}
		else if (locale.toString().equals("kn_IN")){
			tgvlocale.set(TGVLocaleLocales.KANNADA_INDIA);
		}
		else if (locale.toString().equals("ml_IN")){
			tgvlocale.set(TGVLocaleLocales.MALAYALAM_INDIA);
		}
		else if (locale.toString().equals("mr_IN")){
			tgvlocale.set(TGVLocaleLocales.MARATHI_INDIA);
		}
		else if (locale.toString().equals("no_NO")){
			tgvlocale.set(TGVLocaleLocales.NORWEGIAN);
		}
		else if (locale.toString().equals("pt_BR")){
			tgvlocale.set(TGVLocaleLocales.PORTUGUESE_BRAZIL);
		}
		else if (locale.toString().equals("pa_IN")){
			tgvlocale.set(TGVLocaleLocales.PUNJABI_INDIA);
		}
		else if (locale.toString().equals("ro_RO")){
			tgvlocale.set(TGVLocaleLocales.ROMANIAN_ROMANIA);
		}
		else if (locale.toString().equals("sk_SK")){
			tgvlocale.set(TGVLocaleLocales.SLOVAK_SLOVAKIA);
		}

		// Latin American Spanish variants

		else if (locale.toString().equals("es_AR") || locale.toString().equals("es_BO")
			|| locale.toString().equals("es_CL") || locale.toString().equals("es_CO")
			|| locale.toString().equals("es_CR") || locale.toString().equals("es_DO")
			|| locale.toString().equals("es_EC") || locale.toString().equals("es_GT")
			|| locale.toString().equals("es_HN") || locale.toString().equals("es_MX")
			|| locale.toString().equals("es_NI") || locale.toString().equals("es_PA")
			|| locale.toString().equals("es_PE") || locale.toString().equals("es_PR")
			|| locale.toString().equals("es_PY") || locale.toString().equals("es_SV")
			|| locale.toString().equals("es_US") || locale.toString().equals("es_UY")
			|| locale.toString().equals("es_VE")) {
			tgvlocale.set(TGVLocaleLocales.SPANISH_MEXICO);
		}
		else if (locale.toString().equals("sv_SE")){
			tgvlocale.set(TGVLocaleLocales.SWEDISH_SWEDEN);
		}
		else if (locale.toString().equals("ta_IN")){
			tgvlocale.set(TGVLocaleLocales.TAMIL_INDIA);
		}
		else if (locale.toString().equals("te_IN")){
			tgvlocale.set(TGVLocaleLocales.TELUGU_INDIA);
		}
		else if (locale.toString().equals("th_TH")){
			tgvlocale.set(TGVLocaleLocales.THAI_THAILAND);
		}
		else if (locale.toString().equals("uk_UA")){
			tgvlocale.set(TGVLocaleLocales.UKRAINIAN_UKRAINE);
		}
		else if (locale.toString().equals("vi_VN")){
			tgvlocale.set(TGVLocaleLocales.VIETNAMESE_VIETNAM);
		}
		else if(locale.toString().startsWith("pl_")){
			tgvlocale.set(TGVLocaleLocales.POLISH_POLAND);
		}
		else if(locale.toString().startsWith("ru_")){
			tgvlocale.set(TGVLocaleLocales.RUSSIAN_RUSSIA);
		}
		else if(locale.toString().startsWith("tr_")){
			tgvlocale.set(TGVLocaleLocales.TURKISH_TURKEY);
		}
		else if(locale.toString().startsWith("pt_")){
			tgvlocale.set(TGVLocaleLocales.PORTUGUESE_PORTUGAL);
		}
		else if(locale.toString().startsWith("es_")){
			tgvlocale.set(TGVLocaleLocales.SPANISH_SPAIN);
		}
		else if(locale.toString().startsWith("fr_")){
			tgvlocale.set(TGVLocaleLocales.FRENCH_FRANCE);
		}
		else if(locale.toString().startsWith("it_")){
			tgvlocale.set(TGVLocaleLocales.ITALIAN_ITALY);
		}
		else if(locale.toString().startsWith("ar_")){
			tgvlocale.set(TGVLocaleLocales.ARABIC);
		}
		else if(locale.toString().startsWith("bn_")){
			tgvlocale.set(TGVLocaleLocales.BEGALI_INDIA);
		}
		else if(locale.toString().startsWith("hr_")){
			tgvlocale.set(TGVLocaleLocales.CROATIAN_CROATIA);
		}
		else if(locale.toString().startsWith("cs_")){
			tgvlocale.set(TGVLocaleLocales.CZECH_CZECH_REPUBLIC);
		}
		else if(locale.toString().startsWith("da_")){
			tgvlocale.set(TGVLocaleLocales.DANISH_DENMARK);
		}
		else if(locale.toString().startsWith("de_")){
			tgvlocale.set(TGVLocaleLocales.GERMAN_GERMANY);
		}
		else if(locale.toString().startsWith("nl_")){
			tgvlocale.set(TGVLocaleLocales.DUTCH_THE_NETHERLANDS);
		}
		else if(locale.toString().startsWith("fi_")){
			tgvlocale.set(TGVLocaleLocales.FINNISH_FINLAND);
		}
		else if(locale.toString().startsWith("el_")){
			tgvlocale.set(TGVLocaleLocales.GREEK_GREECE);
		}
		else if(locale.toString().startsWith("gu_")){
			tgvlocale.set(TGVLocaleLocales.GUJARATI_INDIA);
		}
		else if(locale.toString().startsWith("he_")){
			tgvlocale.set(TGVLocaleLocales.HEBREW_ISRAEL);
		}
		else if(locale.toString().startsWith("hi_")){
			tgvlocale.set(TGVLocaleLocales.HINDI_INDIA);
		}
		else if(locale.toString().startsWith("hu_")){
			tgvlocale.set(TGVLocaleLocales.HUNGARIAN_HUNGARY);
		}
		else if(locale.toString().startsWith("ja_")){
			tgvlocale.set(TGVLocaleLocales.JAPANESE_JAPAN);
		}
		else if(locale.toString().startsWith("ko_")){
			tgvlocale.set(TGVLocaleLocales.KOREAN_KOREA);
		}
		else if(locale.toString().startsWith("kn_")){
			tgvlocale.set(TGVLocaleLocales.KANNADA_INDIA);
		}
		else if(locale.toString().startsWith("ml_")){
			tgvlocale.set(TGVLocaleLocales.MALAYALAM_INDIA);
		}
		else if(locale.toString().startsWith("mr_")){
			tgvlocale.set(TGVLocaleLocales.MARATHI_INDIA);
		}
		else if(locale.toString().startsWith("no_")){
			tgvlocale.set(TGVLocaleLocales.NORWEGIAN);
		}
		else if(locale.toString().startsWith("pa_")){
			tgvlocale.set(TGVLocaleLocales.PUNJABI_INDIA);
		}
		else if(locale.toString().startsWith("ro_")){
			tgvlocale.set(TGVLocaleLocales.ROMANIAN_ROMANIA);
		}
		else if(locale.toString().startsWith("sk_")){
			tgvlocale.set(TGVLocaleLocales.SLOVAK_SLOVAKIA);
		}
		else if(locale.toString().startsWith("sv_")){
			tgvlocale.set(TGVLocaleLocales.SWEDISH_SWEDEN);
		}
		else if(locale.toString().startsWith("ta_")){
			tgvlocale.set(TGVLocaleLocales.TAMIL_INDIA);
		}
		else if(locale.toString().startsWith("te_")){
			tgvlocale.set(TGVLocaleLocales.TELUGU_INDIA);
		}
		else if(locale.toString().startsWith("th_")){
			tgvlocale.set(TGVLocaleLocales.THAI_THAILAND);
		}
		else if(locale.toString().startsWith("uk_")){
			tgvlocale.set(TGVLocaleLocales.UKRAINIAN_UKRAINE);
		}
		else if(locale.toString().startsWith("vi_")){
			tgvlocale.set(TGVLocaleLocales.VIETNAMESE_VIETNAM);
		}
		else if(locale.toString().startsWith("zh_")){
			tgvlocale.set(TGVLocaleLocales.CHINESE_CHINA);
		}
		else{
			// Fall back to English
			tgvlocale.set(TGVLocaleLocales.ENGLISH_UNITED_KINGDOM);
		}
	}


	public void onPreContentViewSetup()
	{
	}


	// The TGV control object, obtained in setupCoreComponents()
	protected TGVControl tgvControl;


	/* Result of GPU capability detection, cached for the process
	 */

	private enum GpuCapability { CAPABLE, INCAPABLE, UNDETECTED };
	private static GpuCapability gpuCapable = GpuCapability.UNDETECTED;

	private TGVControlListener tgvControlListener;

	protected int zoomLevel = 65536;
	private int minZoom;
	private int maxZoom;
	private KeyEventReflector keyEventReflector;
	private TouchScreenReflector tsReflector;



    /**
     * Root view: it holds the display and video views, owns the input connection to the IME, and
     * reports keyboard visibility and the visible area to the core from the layout listener.
     */
    public class ViewWithBIC extends FrameLayout implements ViewTreeObserver.OnGlobalLayoutListener
    {
		private InputMethodManager imm;
		protected RenvarenBIC bic;
		private Context ctx;

		private int currentWidth = 0;
		private int currentHeight = 0;

		private final double MIN_KEYBOARD_HEIGHT = 0.3;

		private boolean isSecret = false;

        public ViewWithBIC(Context context)
        {
            super(context);

			imm = (InputMethodManager)context.getSystemService(
					Context.INPUT_METHOD_SERVICE);

			// Created once per view; the same connection object is returned for every
			// onCreateInputConnection.
			bic = new RenvarenBIC(this, true, imm);

            setFocusableInTouchMode(true);
            setFocusable(true);

			ctx = context;

			ViewTreeObserver vto = getViewTreeObserver();
			if (vto!=null)
				vto.addOnGlobalLayoutListener(this);
        }

        @Override
        public InputConnection onCreateInputConnection(EditorInfo outAttrs)
        {
			Configuration config = ctx.getResources().getConfiguration();

			TGVLog.d(debugTag, "onCreateInputConnection(),config.keyboard"+config.keyboard);

			outAttrs.imeOptions = 0;
			// Full screen extract editing is turned off except on 12-key keyboards.
			if (config.keyboard!=Configuration.KEYBOARD_12KEY)
				outAttrs.imeOptions |= EditorInfo.IME_FLAG_NO_EXTRACT_UI;

			outAttrs.inputType = EditorInfo.TYPE_CLASS_TEXT;
			TGVLog.d(debugTag, "isSecret:"+isSecret);
			if (isSecret)
			{
				outAttrs.inputType |= EditorInfo.TYPE_TEXT_VARIATION_PASSWORD;
			}
			outAttrs.initialCapsMode = bic.getCursorCapsMode(outAttrs.inputType);
			outAttrs.privateImeOptions = null;
			outAttrs.initialSelStart = Selection.getSelectionStart(bic.myEditable);
			outAttrs.initialSelEnd = Selection.getSelectionEnd(bic.myEditable);
			outAttrs.actionLabel = null;
			outAttrs.actionId = 0;
			outAttrs.extras = null;
			outAttrs.hintText = null;

            return bic;
        }

        /** Show the soft keyboard.
         *
         * @param secret		Sets secure text entry to on/off
         * @param forceRestart	Forces the IC to be reinitialised
         */
        public void showSoftKeyboard(boolean secret, boolean forceRestart)
        {
			TGVLog.d(debugTag, "showSoftKeyboard(): "+secret+", "+forceRestart);

			// restartInput makes the IME call onCreateInputConnection again, which is where
			// isSecret turns into the password input type. Without it, a changed secret flag would
			// not take effect.
			if ((isSecret!=secret) || forceRestart)
			{
				isSecret = secret;
				imm.restartInput(this);
			}

            imm.showSoftInput(this, getInputFlag(), new ResultReceiver(getHandler())
			{
				@Override
				protected void onReceiveResult(int resultCode, Bundle resultData)
				{
					// Both mean the keyboard is up; any other result reports it down. The answer
					// arrives later through this receiver, not before showSoftInput returns.
					if(resultCode == InputMethodManager.RESULT_UNCHANGED_SHOWN || resultCode == InputMethodManager.RESULT_SHOWN)
						tgvApp.keyboardVisible(true, true);
					else
						tgvApp.keyboardVisible(true, false);
				}
			});
		}

		public void hideSoftKeyboard()
		{
			TGVLog.d(debugTag, "hideSoftKeyboard()");

			// Pending composition is sent to the core first, so closing the keyboard does not lose
			// it.
			bic.commitThenClearComposingText();

			imm.hideSoftInputFromWindow(viewGroup.getWindowToken(), 0);

			tgvApp.keyboardVisible(true, false);
		}

		@Override
		public void onGlobalLayout()
		{
			Resources resources = getResources();
			DisplayMetrics metrics = resources.getDisplayMetrics();
			int screenHeight = metrics.heightPixels;
			Rect rect = new Rect();

            viewGroup.getWindowVisibleDisplayFrame(rect);
            TGVLog.d(debugTag, "onGlobalLayout()");
            // Raising top also shrinks rect.height() by the title bar, so both the size check and
            // the active rectangle leave it out.
            rect.top += getTitleBarHeight();
            // currentWidth and currentHeight start at 0, so the first layout always gets through.
            if( currentWidth == rect.width() && currentHeight == rect.height())
            {
				// Size unchanged
				TGVLog.d(debugTag, "Don't bother resetting focusable rectangle");
				return;
			}

			currentWidth = rect.width();
			currentHeight = rect.height();

			// A large loss of visible height means the soft keyboard is shown
			if (((double)(screenHeight-rect.height())) > MIN_KEYBOARD_HEIGHT*((double)screenHeight))
			{
				tgvApp.keyboardVisible(true, true);
			}
			else
			{
				tgvApp.keyboardVisible(true, false);
			}

			// The active rectangle is only set while the view is at least as tall as the visible
			// area.
			if(viewGroup.getHeight() >= rect.height()){
				tgvDisplay.screenSetActiveRectangle(rect.width(), rect.height(),
					   rect.left, rect.top);
			}
		}
	}


	/**
	 * Input connection that forwards composing and committed text to tgvApp. It keeps a small
	 * local editable only for the IME's cursor and extracted-text queries.
	 */
	private class RenvarenBIC extends BaseInputConnection {

		private ViewWithBIC view;
		private InputMethodManager imm;
		private ExtractedTextRequest etReq = null;
		private String currentComposition = null;

		public RenvarenBIC(ViewWithBIC targetView, boolean fullEditor, InputMethodManager im){
			super(targetView, fullEditor);
			view = targetView;
			imm = im;

			// Field initialisers run after super() returns and before this body, so myEditable
			// already exists here.
			myEditable.clear();
			myEditable.clearSpans();
			Selection.setSelection(myEditable,0);
		}

		public SpannableStringBuilder myEditable = new SpannableStringBuilder();

		/**
		 * Does nothing until the IME has asked for extracted text through getExtractedText, which
		 * supplies the request and its token.
		 */
		private void updateExtractedText(){
			if(etReq!=null){
				ExtractedText result = new ExtractedText();
				if(myEditable!=null){
					int n = myEditable.length();
					result.partialEndOffset = -1;
					result.partialStartOffset = -1;
					if ((etReq.flags & InputConnection.GET_EXTRACTED_TEXT_MONITOR) != 0) {
						result.text = myEditable.subSequence(0, n);
					} else {
						result.text = TextUtils.substring(myEditable, 0, n);
					}
					result.flags = 0;
					result.startOffset = 0;
					result.selectionStart = Selection.getSelectionStart(myEditable);
					result.selectionEnd = Selection.getSelectionEnd(myEditable);
					imm.updateExtractedText(view, etReq.token, result);
				}
			}
		}

		@Override
		public Editable getEditable(){
			TGVLog.d(debugTag,"PBIC: getEditable, length "+myEditable.length());
			return myEditable;
		}

		@Override
		public boolean setComposingText(CharSequence text, int newCursorPosition){
			TGVLog.d(debugTag,"PBIC: setComposingText, length "+text.length());
			// Remembered so finishComposingText or commitThenClearComposingText can commit it to
			// the core if the IME never calls commitText.
			currentComposition = text.toString();
			boolean ok = super.setComposingText(text, newCursorPosition);
			tgvApp.imeTextComposing(text.toString());
			updateExtractedText();
			return ok;
		}

		@Override
		public boolean beginBatchEdit(){
			TGVLog.d(debugTag,"beginBatchEdit");
			return super.beginBatchEdit();
		}

		@Override
		public boolean clearMetaKeyStates(int states){
			TGVLog.d(debugTag,"clearMetaKeyStates");
			return super.clearMetaKeyStates(states);
		}

		@Override
		public boolean commitCompletion(CompletionInfo text){
			TGVLog.d(debugTag,"commitCompletion");
			boolean ok = super.commitCompletion(text);
			updateExtractedText();
			currentComposition = null;
			return ok;
		}

		@Override
		public boolean commitText(CharSequence text, int newCursorPosition){
			TGVLog.d(debugTag,"commitText, length "+text.length());

			// The core gets the text before the local editable changes. currentComposition is
			// cleared afterwards, so the same text is not committed again on finish.
			tgvApp.imeTextCommitted(text.toString());

			boolean ok = super.commitText(text, newCursorPosition);
			updateExtractedText();
			currentComposition = null;
			return ok;
		}

		@Override
		public boolean deleteSurroundingText(int leftLength, int rightLength){
			TGVLog.d(debugTag,"deleteSurroundingText:"+leftLength+","+rightLength);
			boolean ok = super.deleteSurroundingText(leftLength, rightLength);
			// Only deletions left of the cursor reach the core, as one back-space each: leftLength
			// 3 sends three '\b'. A call that also deletes to the right changes only the local
			// editable.
			if (rightLength==0)
			{
				// Send one back-space per deleted character
				StringBuffer sb = new StringBuffer(leftLength);
				for (int i = 0; i<leftLength; i++)
					sb.append('\b');
				tgvApp.imeTextCommitted(sb.toString());
			}
			updateExtractedText();
			return ok;
		}

		@Override
		public boolean endBatchEdit(){
			TGVLog.d(debugTag,"endBatchEdit");
			return super.endBatchEdit();
		}

		@Override
		public boolean finishComposingText(){
			TGVLog.d(debugTag,"finishComposingText");
			boolean ok = super.finishComposingText();
			if(currentComposition!=null){
				tgvApp.imeTextCommitted(currentComposition);
				currentComposition = null;
			}
			// The IME starts each new composition from an empty buffer with the cursor at 0.
			myEditable.clear();
			myEditable.clearSpans();
			Selection.setSelection(myEditable,0);
			return ok;
		}

		@Override
		public int getCursorCapsMode(int reqModes){
			TGVLog.d(debugTag,"getCursorCapsMode");
			return super.getCursorCapsMode(reqModes);
		}

		@Override
		public ExtractedText getExtractedText(ExtractedTextRequest request, int flags){
			ExtractedText result = new ExtractedText();
			// Kept so later edits can be pushed to the IME by updateExtractedText.
			etReq = request;
			if(myEditable!=null){
				int n = myEditable.length();
				result.partialEndOffset = -1;
				result.partialStartOffset = -1;
				if ((request.flags & InputConnection.GET_EXTRACTED_TEXT_MONITOR) != 0) {
					result.text = myEditable.subSequence(0, n);
				} else {
					result.text = TextUtils.substring(myEditable, 0, n);
				}
				result.flags = 0;
				result.startOffset = 0;
				result.selectionStart = Selection.getSelectionStart(myEditable);
				result.selectionEnd = Selection.getSelectionEnd(myEditable);
				return result;
			} else {
				return null;
			}
		}

		@Override
		public CharSequence getTextAfterCursor(int length, int flags){
			TGVLog.d(debugTag,"getTextAfterCursor");
			return super.getTextAfterCursor(length, flags);
		}

		@Override
		public CharSequence getTextBeforeCursor(int length, int flags){
			TGVLog.d(debugTag,"getTextBeforeCursor 1");
			return super.getTextBeforeCursor(length, flags);
		}

		@Override
		public boolean performContextMenuAction(int id){
			TGVLog.d(debugTag,"performContextMenuAction");
			return super.performContextMenuAction(id);
		}

		@Override
		public boolean performEditorAction(int editorAction){
			TGVLog.d(debugTag,"performEditorAction");
			return super.performEditorAction(editorAction);
		}

		@Override
		public boolean performPrivateCommand(String action, Bundle data){
			TGVLog.d(debugTag,"performPrivateCommand");
			return super.performPrivateCommand(action, data);
		}

		@Override
		public boolean reportFullscreenMode(boolean enabled){
			TGVLog.d(debugTag,"reportFullscreenMode:"+enabled);
			// A full screen keyboard counts as a visible keyboard
			if (enabled)
				tgvApp.keyboardVisible(true, true);
			return super.reportFullscreenMode(enabled);
		}

		@Override
		public boolean sendKeyEvent(KeyEvent event){
			TGVLog.d(debugTag,"sendKeyEvent:"+event.getKeyCode());
			int t = event.getKeyCode();
			// The local editable only changes on key up, and every event, down or up, still goes
			// on to super.sendKeyEvent.
			if (event.getAction()==KeyEvent.ACTION_UP)
			{
				switch (t)
				{
				case KeyEvent.KEYCODE_DEL:
					beginBatchEdit();
					int c = Selection.getSelectionStart(myEditable);
					TGVLog.d(debugTag,"deleting char at cursor: "+c);
					if (c>0)
					{
						myEditable.delete(c-1,c);
					}
					endBatchEdit();
					break;
				case KeyEvent.KEYCODE_DPAD_LEFT:
					int a = Selection.getSelectionStart(myEditable);
					if(a>0){
						Selection.setSelection(myEditable, a-1);
					} else if (a==0){
						myEditable.clear();
						myEditable.clearSpans();
						Selection.setSelection(myEditable,0);
					}
					break;
				case KeyEvent.KEYCODE_DPAD_RIGHT:
					int d = Selection.getSelectionStart(myEditable);
					if(d>-1 && d<myEditable.length()){
						Selection.setSelection(myEditable, d+1);
					} else if (d==myEditable.length()){
						myEditable.clear();
						myEditable.clearSpans();
						Selection.setSelection(myEditable,0);
					}
					break;
				default:
					// A newline ends the current entry: the composition is committed, the IME
					// restarted and the buffer emptied.
					if (event.getUnicodeChar()=='\n')
					{
						commitThenClearComposingText();
						imm.restartInput(view);
						myEditable.clear();
						myEditable.clearSpans();
						Selection.setSelection(myEditable,0);
					}
					break;
				}
			}
			return super.sendKeyEvent(event);
		}

		@Override
		public boolean setSelection(int start, int end){
			TGVLog.d(debugTag,"setSelection");
			return super.setSelection(start, end);
		}

		public void commitThenClearComposingText()
		{
			TGVLog.d(debugTag,"commitThenClearComposingText");
			if(currentComposition!=null){
				tgvApp.imeTextCommitted(currentComposition);
				currentComposition = null;
			}
		}
	}


	/**
	 * Supplies ctrl state through KeyEvent.isCtrlPressed() where it exists, and otherwise by
	 * following the ctrl key events itself.
	 */
	private class KeyEventReflector
	{
		private boolean ctrlKeyPressed = false;

		private Method reflectIsCtrlPressed;

		// Key code definition not yet available below API level 11 (Honeycomb)
		public static final int KEYCODE_MOVE_HOME = 122;
		public static final int KEYCODE_MOVE_END = 123;
		public static final int KEYCODE_PAGE_UP = 92;
		public static final int KEYCODE_PAGE_DOWN = 93;

		public KeyEventReflector()
		{
			initMembers();
		}

		private void initMembers()
		{
			try
			{
				reflectIsCtrlPressed = KeyEvent.class.getMethod("isCtrlPressed");
			}
			catch (java.lang.NoSuchMethodException ex)
			{
				TGVLog.d(debugTag, "KeyEvent.isCtrlPressed() not supported");
			}
		}

		// Tracks the ctrl keys by hand when KeyEvent.isCtrlPressed() is unavailable
		public void trackCtrlKey(int keyCode, boolean newState)
		{
			// With isCtrlPressed() available, the hand-kept flag is never updated or read.
			if (reflectIsCtrlPressed != null)
				return;

			if (keyCode == KeyEvent.KEYCODE_CTRL_LEFT || keyCode == KeyEvent.KEYCODE_CTRL_RIGHT)
				ctrlKeyPressed = newState;
		}

		public boolean isCtrlPressed(KeyEvent event)
		{
			if (reflectIsCtrlPressed == null)
				return ctrlKeyPressed;

			Object ret;
			boolean isCtrlPressed = false;

			try
			{
				ret = reflectIsCtrlPressed.invoke(event);
				// Any failure of the invoke reports ctrl as not pressed.
				isCtrlPressed = (Boolean)ret;
			}
			catch (Exception ex)
			{
				TGVLog.d(debugTag, "KeyEventReflector:::isCtrlPressed, exception");
			}

			return isCtrlPressed;
		}
	}


	/**
	 * Reaches the multi-touch MotionEvent methods by reflection; where they are absent,
	 * single-touch values are returned.
	 */
	private class TouchScreenReflector
	{
		public static final int ACTION_POINTER_DOWN = 0x0005;
		public static final int ACTION_POINTER_UP = 0x0006;

		private Method reflectGetPointerCount;
		private Method reflectGetPointerId;
		private Method reflectGetX;
		private Method reflectGetY;

		public TouchScreenReflector()
		{
			initMembers();
		}

		private void initMembers()
		{
			try
			{
				reflectGetPointerCount = MotionEvent.class.getMethod("getPointerCount");
			}
			catch (java.lang.NoSuchMethodException ex)
			{
				TGVLog.d(debugTag, "MotionEvent.getPointerCount() not supported");
			}

			try
			{
				reflectGetPointerId = MotionEvent.class.getMethod("getPointerId", new Class[] {Integer.TYPE});
			}
			catch (java.lang.NoSuchMethodException ex)
			{
				TGVLog.d(debugTag, "MotionEvent.getPointerId() not supported");
			}

			try
			{
				reflectGetX = MotionEvent.class.getMethod("getX", new Class[] {Integer.TYPE});
			}
			catch (java.lang.NoSuchMethodException ex)
			{
				TGVLog.d(debugTag, "MotionEvent.getX() not supported");
			}

			try
			{
				reflectGetY = MotionEvent.class.getMethod("getY", new Class[] {Integer.TYPE});
			}
			catch (java.lang.NoSuchMethodException ex)
			{
				TGVLog.d(debugTag, "MotionEvent.getY() not supported");
			}
		}

		public int getPointerCount(MotionEvent event)
		{
			// Without the method, every event counts as one pointer, and getPointerId below gives
			// 0.
			if (reflectGetPointerCount == null)
				return 1;

			Object ret;
			int pointerCount = 1;

			try
			{
				ret = reflectGetPointerCount.invoke(event);
				pointerCount = (Integer)ret;
			}
			catch (Exception ex)
			{
				TGVLog.d(debugTag, "getPointerCount, exception");
			}

			return pointerCount;
		}

		public int getPointerId(MotionEvent event, int idx)
		{
			if (reflectGetPointerId == null)
				return 0;

			Object ret;
			int pointerId = 0;

			try
			{
				ret = reflectGetPointerId.invoke(event, idx);
				pointerId = (Integer)ret;
			}
			catch (Exception ex)
			{
				TGVLog.d(debugTag, "getPointerId, exception");
			}

			return pointerId;
		}

		public int getX(MotionEvent event, int idx)
		{
			if (reflectGetPointerId == null)
				return 0;

			Object ret;
			int eventX = 0;

			try
			{
				ret = reflectGetX.invoke(event, idx);
				eventX = (int)((Float)ret).floatValue();
			}
			catch (Exception ex)
			{
				TGVLog.d(debugTag, "getX, exception");
			}

			return eventX;
		}

		public int getY(MotionEvent event, int idx)
		{
			if (reflectGetPointerId == null)
				return 0;

			Object ret;
			int eventY = 0;

			try
			{
				ret = reflectGetY.invoke(event, idx);
				eventY = (int)((Float)ret).floatValue();
			}
			catch (Exception ex)
			{
				TGVLog.d(debugTag, "getY, exception");
			}

			return eventY;
		}
	}

	// Miscellaneous control methods

	/**
	 * Cancel the creation of the application.
	 * This method should only be called from the onCreate() method and it
	 * ends the initialisation of the application and closes the activity.
	 * It must be called from subclasses as an alternative to calling
	 * onCreate().
	 *
	 * @param savedInstanceState Object containing data from savedInstanceState used in the creation
	 */
	public void cancelCreate(Bundle savedInstanceState)
	{
		TGVLog.d(debugTag, "cancelCreate");
		// Calls Activity.onCreate directly, skipping this class's onCreate and so
		// setupCoreComponents. With initOK false, the lifecycle handlers and doCleanUp leave the
		// core alone.
		super.onCreate(savedInstanceState);
		initOK = false;
		finish();
	}

	@Override
    public void onCreate(Bundle savedInstanceState) {
		TGVLog.d(debugTag, "onCreate");
		super.onCreate(savedInstanceState);
		// With deferCoreSetup set, the subclass must call setupCoreComponents itself, or initOK
		// stays false and the core is never activated.
		if(!deferCoreSetup) setupCoreComponents();
    }


	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		TGVLog.d(debugTag, "onAttachedToWindow:hasHardwareAcceleration="+hasHardwareAcceleration(this));
	}


    /* Performs the standard setup actions required after construction
     * within the life cycle of a standard TGV App activity.
     */
    public void setupCoreComponents()
    {
		TGVLog.d(debugTag, "setupCoreComponents");

		// Lifecycle handlers act on the core only after this flag is set here.
		if(!initOK) initOK = true;

		// Ensure Smartoffice core goes active
		if(tgvCore == null) if(libraryPath != null) tgvCore = new TGVCore(this, libraryPath);
							else tgvCore = new TGVCore(this);

		// Structures for pen/touch event handling
		touchPoints = new TGVTouchPoint[MAX_TOUCHES];

		for(int i = 0; i < MAX_TOUCHES; i++) touchPoints[i] = new TGVTouchPoint();

		// Fresh clipboard text contents from gCB object
		getNewClipboardText = true;

		tgvApp = TGVApp.getInstance();

		viewGroup = new ViewWithBIC(this);

		// This decides between the GL display and the software display; the GL one also needs
		// tgvCore.useOpenGL(), so the GPU is only probed for a core that renders with OpenGL.
		if(tgvCore.useOpenGL()) gpuCapable = gpuRenderingCapable();

		// *Try* to get a OGLES context
		if(tgvCore.useOpenGL() && gpuCapable == GpuCapability.CAPABLE)
		{
			TGVLog.d(debugTag,"onCreate: gpu hardware rendering is enabled. tgvCore.useOpenGL="+tgvCore.useOpenGL()
					+" gpuCapable="+gpuCapable);

            // Device has hardware accelerated rendering - set up GL rendered version here
            TGVGlDisplay display = new TGVGlDisplay(this, this);
            display.setRenderer(new TGVGlRenderer(display));
            display.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);

			tgvDisplay = display;
		}
		else
		{
			TGVLog.d(debugTag,"onCreate: gpu hardware rendering is disabled. tgvCore.useOpenGL="+tgvCore.useOpenGL()
					+" gpuCapable="+gpuCapable);

			// Set up S/W rendered version here
			tgvDisplay = new TGVDisplay(this, this);
		}

		// Video layer, if enabled

		if(TGVVideo.isVideoEnabled()){
			tgvVideo = new TGVVideo(this, tgvDisplay);
			// Added before the display, so in the FrameLayout the display view is drawn above the
			// video view.
			viewGroup.addView(tgvVideo);
		}

		viewGroup.addView((View)tgvDisplay);
		// Hook for subclasses, called after the views are added and before setContentView.
		onPreContentViewSetup();
        setContentView(viewGroup);
        ((View)tgvDisplay).setOnTouchListener(this);

		// File system object, notified of storage card changes
		tgvFileSys = new TGVFileSys();

		// initialize and register the network state broadcast receiver
		tgvNetwork = new TGVNetwork(this);
		tgvNetwork.registerNetworkStateBroadcastReceiver();

		// Subscribe to storage card mount/unmount broadcasts
		csbr = new CardStateBroadcastReceiver();
		// Registered only after tgvFileSys exists, since onReceive calls it directly.
		csbr.register();

		tsReflector = new TouchScreenReflector();
		keyEventReflector = new KeyEventReflector();

		tgvControl = TGVControl.getInstance();
		tgvControl.addControlListener(tgvControlListener = new TGVControlAdapter() {

			@Override
			public void onZoom(TGVControlZoomEvent e)
			{
				zoomLevel = (int) e.getZoom();
				minZoom = (int) e.getMinZoom();
				maxZoom = (int) e.getMaxZoom();
			}
		});

		// Auxiliary TGV classes - get tcp/ip sockets and system services active
		new TGVTcp(this);
		new TGVSystem(this);
	}


	/**
	 * Gets the height of the TitleBar.
	 *
	 * Title does not (always) appear to be included in the GlobalKeyboardLayoutListener
	 * so we don't include this in our height calculation
	 *
	 * @return Title bar height
	 */
	private int getTitleBarHeight()
	{
	    Rect rectFrame = new Rect();

	    Window window = getWindow();
	    View view = window.getDecorView();

	    view.getWindowVisibleDisplayFrame(rectFrame);

	    int top = window.findViewById(android.R.id.content).getTop();

	    // Clamped to 0 when the content top is above the visible frame top.
	    return top - rectFrame.top<0?0:top - rectFrame.top;
	}

	public static boolean hasHardwareAcceleration(Activity act) {
		Window w = act.getWindow();
		// Window flags are checked first, then the activity's manifest flags.
		if (w != null && (w.getAttributes().flags & WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED) != 0) {
			return true;
		}

		// Should the window attributes not say so, fall back to the activity's flags
		try {
			ActivityInfo activityInfo = act.getPackageManager().getActivityInfo(act.getComponentName(), 0);
			if ((activityInfo.flags & ActivityInfo.FLAG_HARDWARE_ACCELERATED) != 0)
				return true;
		} catch (PackageManager.NameNotFoundException e) {
			TGVLog.e(debugTag, "getActivityInfo(self) should not fail");
		}
		return false;
	}

	///// Keyboard Management /////

	public int getInputFlag()
	{
		// SHOW_FORCED keeps the keyboard up until it is hidden explicitly; subclasses may return
		// other flags.
		return InputMethodManager.SHOW_FORCED;
	}

	/**
	 * Returns true if the object in use is capable of text entry.
	 * It may be used to override this behaviour and the default implementation
	 * always returns true.
	 * @return boolean value that is true by default and may be overwritten
	 * to return false if the object should not be considered a text editor.
	 */
	public boolean onCheckIsTextEditor()
	{
		return true;
	}

	protected boolean isAcceptableGpu(String renderer) {
		return true;
	}

	/**
	 * Checks that there are no EGL errors
	 * @param egl interface to EGL
	 * @param op	Name of the calling method
	 */
	private void eglCheckError(EGL10 egl, String op)
	{
		int error = egl.eglGetError();

		if (error != EGL10.EGL_SUCCESS)
			TGVLog.d("EGL", op + " error " + Integer.toHexString(error));
	}

	/**
	 * Detects whether there is GPU rendering capability of OGLES type 1.0
	 */
	private GpuCapability gpuRenderingCapable()
	{
		EGL10 egl = (EGL10)EGLContext.getEGL();

		// gpuCapable is static, so the EGL probe runs once per process and later activities reuse
		// the answer.
		if(gpuCapable != GpuCapability.UNDETECTED) return gpuCapable;

		EGLDisplay display = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
		int[] version = new int[2];
		egl.eglInitialize(display, version);
		eglCheckError(egl, "eglInitialize");

		// Asks only for a 16-bit depth buffer; the first matching config is used.
		int cs[] =
		{
				EGL10.EGL_DEPTH_SIZE, 16,
				EGL10.EGL_NONE
		};

		EGLConfig[] eglConfigs = new EGLConfig[1];
		int[] num_configs = new int[1];
		egl.eglChooseConfig(display, cs, eglConfigs, 1, num_configs);
		eglCheckError(egl, "eglChooseConfig");

		EGLConfig eglConfig = eglConfigs[0];
		EGLContext context = egl.eglCreateContext(display, eglConfig, EGL10.EGL_NO_CONTEXT, null);
		eglCheckError(egl, "eglCreateContext");

		// Small nominal pbuffer surface, only needed to make the context current

		int pbufferAttributes[] =
		{
				EGL10.EGL_WIDTH, 16,
				EGL10.EGL_HEIGHT, 16,
				EGL10.EGL_NONE
		};

		EGLSurface surface = egl.eglCreatePbufferSurface(display, eglConfig, pbufferAttributes);
		eglCheckError(egl, "eglCreatePbufferSurface");

		if (surface == EGL10.EGL_NO_SURFACE)
			TGVLog.d("EGL", "EGL_NO_SURFACE created");

		// We provide GL access in order to query the GPU via GL_RENDERER

		egl.eglMakeCurrent(display, surface, surface, context);
		GL11 gl = (GL11)context.getGL();

		// Query feeds from the GL_RENDERER variable in conclusion

		String renderer = gl.glGetString(GL10.GL_RENDERER);
		TGVLog.d("EGL", "GL_RENDERER: " + renderer);
		// Subclasses can reject a GPU by its renderer string; the default accepts any.
		boolean cap = isAcceptableGpu(renderer);

		// Release GL resources through EGL and conclude success or failure

		egl.eglMakeCurrent(display, EGL10.EGL_NO_SURFACE,
				EGL10.EGL_NO_SURFACE,
				EGL10.EGL_NO_CONTEXT);

		// The probe's surface, context and display connection are released before the answer is
		// cached.
		egl.eglDestroySurface(display, surface);
		egl.eglDestroyContext(display, context);
		egl.eglTerminate(display);

		if(cap) gpuCapable = GpuCapability.CAPABLE;
		else	gpuCapable = GpuCapability.INCAPABLE;

		return gpuCapable;
	}




    /* Licensing callbacks, empty by default
     */
    public void validLicense() {
    	return;
    }

    public void noValidLicense(int code) {
    }

    public void noCheckMade() {
    	TGVLog.d(debugTag, "noCheckMade");
    }

    /** Converts ctrl+X and some other basic commands into hard-coded values
     *  based on keycode.
     * @param keyCode	Keycode to translate
     * @param ctrl		Whether ctrl is held
     * @param shift		Whether shift is held
     * @return the value of a TGVCommand that should be send to the library
     */
	private TGVCommand translateCommand(int keyCode, boolean ctrl, boolean shift)
	{
		TGVLog.d(debugTag,"translateCommand:::keyCode "+keyCode);



		/* Detect complex commands evaluated on the overall state before
		 * imagining it to be a simple command
		 */


		if (ctrl && shift)
		{
			TGVLog.d(debugTag,"translateCommand:::ctrl+shift pressed:::"+keyCode);
			// With ctrl and shift both held, keys other than home and end give NONE rather than
			// falling back to the ctrl table; ctrl+shift+Z is not UNDO.
			switch (keyCode)
			{
			case KeyEvent.KEYCODE_MOVE_HOME:	return TGVCommand.SelectionDocStart;
			case KeyEvent.KEYCODE_MOVE_END:		return TGVCommand.SelectionDocEnd;
			default:							return TGVCommand.NONE;
			}
		}

		if (ctrl)
		{
			TGVLog.d(debugTag,"translateCommand:::ctrl pressed:::"+keyCode);
			switch (keyCode)
			{
			case KeyEvent.KEYCODE_MOVE_HOME:	return TGVCommand.DocStart;
			case KeyEvent.KEYCODE_MOVE_END:		return TGVCommand.DocEnd;

			case KeyEvent.KEYCODE_X:			return TGVCommand.CUT;
			case KeyEvent.KEYCODE_C:			return TGVCommand.COPY;
			case KeyEvent.KEYCODE_V:			return TGVCommand.PASTE;

			case KeyEvent.KEYCODE_Z:			return TGVCommand.UNDO;
			case KeyEvent.KEYCODE_Y:			return TGVCommand.REDO;

			case KeyEvent.KEYCODE_F:			return TGVCommand.SEARCH;
			case KeyEvent.KEYCODE_S:			return TGVCommand.SAVE;
			default:							return TGVCommand.NONE;
			}
		}

		if (shift)
		{
			TGVLog.d(debugTag,"translateCommand:::shift pressed:::"+keyCode);
			switch (keyCode)
			{
			case KeyEvent.KEYCODE_MOVE_HOME:	return TGVCommand.SelectionLineStart;
			case KeyEvent.KEYCODE_MOVE_END:		return TGVCommand.SelectionLineEnd;

			case KeyEvent.KEYCODE_DPAD_UP:		return TGVCommand.SelectionLineUp;
			case KeyEvent.KEYCODE_DPAD_DOWN:	return TGVCommand.SelectionLineDown;

			case KeyEvent.KEYCODE_DPAD_LEFT:	return TGVCommand.SelectionCharBack;
			case KeyEvent.KEYCODE_DPAD_RIGHT:	return TGVCommand.SelectionCharForward;
			default:							return TGVCommand.NONE;
			}
		}

		return TGVCommand.NONE;
	}


	/** Converts native special keys into enum constants
	 *  based on keycode.
	 * @param keyCode	Keycode to translate
	 * @return the value of a TGVKey that should be send to the library
	 */
	private TGVKey translateSpecialKey(int keyCode)
	{
		TGVLog.d(debugTag,"translateSpecialKey:::"+keyCode);
		switch (keyCode)
		{
		case KeyEvent.KEYCODE_DEL:			return TGVKey.BACKSPACE;
		case KeyEvent.KEYCODE_BACK:			return TGVKey.BACK;
		case KeyEvent.KEYCODE_DPAD_LEFT:	return TGVKey.LEFT;
		case KeyEvent.KEYCODE_DPAD_RIGHT:	return TGVKey.RIGHT;
		case KeyEvent.KEYCODE_DPAD_DOWN:	return TGVKey.DOWN;
		case KeyEvent.KEYCODE_DPAD_UP:		return TGVKey.UP;
		case KeyEvent.KEYCODE_DPAD_CENTER:	return TGVKey.DED_SELECT;

		// These values are refused by keyCodeIsRelevantToOurInterests, so volume keys never reach
		// the core and the key handlers return false.
		case KeyEvent.KEYCODE_VOLUME_UP:	return TGVKey.DED_ZOOM_IN;
		case KeyEvent.KEYCODE_VOLUME_DOWN:	return TGVKey.DED_ZOOM_OUT;

		case KeyEvent.KEYCODE_SEARCH:		return TGVKey.SEARCH;

		case KeyEvent.KEYCODE_PAGE_UP:		return TGVKey.PAGEUP;
		case KeyEvent.KEYCODE_PAGE_DOWN:	return TGVKey.PAGEDOWN;

		case KeyEvent.KEYCODE_MOVE_HOME:	return TGVKey.HOME;
		case KeyEvent.KEYCODE_MOVE_END:		return TGVKey.END;

		default: {}
		}
		return TGVKey.NONE;
	}



	///// Display Manipulation /////

	/**
	 * Indicate if the currently active app is a dialog.
	 *
	 * The state is passed on to the display.
	 * @param b A boolean indicating the current value of the dialog state used to change the screen settings.
	 */
	public void notifyDialogVisible(boolean b)
	{
		// tgvDisplay exists only after setupCoreComponents.
		tgvDisplay.notifyDialogVisible(b);
	}
}
