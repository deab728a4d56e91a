/*
 * Side overlay of browser buttons that can slide left until only its toggle icon remains. Each
 * show method changes one button's visibility and then recomputes the backgrounds, so the lowest
 * visible item gets the bottom background. The progress and cache animations share one Timer that
 * cycles frame images on a background thread and posts each frame to the UI thread. moveLeft
 * slides the panel out after a one-second delay, moveRight slides it back at once, and touching
 * the toggle icon switches between the two immediately.
 */
package dk.melvania.webbrowser;

import android.app.Activity;
import android.content.Context;
import android.os.CountDownTimer;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;

import dk.melvania.dmemail.R;

import java.util.Timer;
import java.util.TimerTask;

public class DmeWebSidebarView extends LinearLayout
{
	//
	// -- Members
	//
	
	private View sideBarBtn;
	private View buttonsPanel;
	
	private ImageView progressIcon;
	private View saveBtn;
	private View favoriteBtn;
	private View backBtn;
	private View startBtn;
	private View homeBtn;
	
	/**
	 * The progress and cache animations share this timer, so starting either one cancels the
	 * other, and stopping either one stops whichever is running.
	 */
	private Timer animationTimer = null;
	
	/**
	 * Frame period in milliseconds: the 12-frame wheel cycles every 2.4 s and the 5-frame cache
	 * animation every 1 s.
	 */
	private final long animationPeriod = 200;
	
	/**
	 * Becomes true only when the slide-out animation ends, so a toggle during the 300 ms slide
	 * starts another slide-out instead of sliding back.
	 */
	private boolean isMovedLeft = false;

	/**
	 * Holds the pending delayed slide-out; each call to moveLeft cancels it and restarts the
	 * one-second wait.
	 */
	private CountDownTimer delayTimer = null;
	
	//
	// -- Constructors
	//
	
	public DmeWebSidebarView(Context context)
	{
		this(context, null);
	}
	
	public DmeWebSidebarView(Context context, AttributeSet attrs)
	{
		super(context, attrs);

		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// With attachToRoot true the layout is added to this view and inflate returns this view,
		// so the lookups below search this sidebar.
		LinearLayout linear = (LinearLayout) inflater.inflate(R.layout.web_browser_sidebar, this, true);
		
		buttonsPanel = linear.findViewById(R.id.buttons_panel);

		progressIcon = (ImageView) linear.findViewById(R.id.overlay_progress);
		backBtn = linear.findViewById(R.id.overlay_back);
		startBtn = linear.findViewById(R.id.overlay_start);
		homeBtn = linear.findViewById(R.id.overlay_home);
		favoriteBtn = linear.findViewById(R.id.overlay_favorite);
		saveBtn = linear.findViewById(R.id.overlay_side_save);
		sideBarBtn = linear.findViewById(R.id.overlay_side_bar_icon);
		sideBarBtn.setOnTouchListener(new OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				// Returning true for every action keeps the rest of the gesture on the icon, but
				// only the press toggles, so one tap moves the panel once.
				if(event.getAction() == MotionEvent.ACTION_DOWN)
				{
					toggleMove();
				}
				
				return true;
			}
		});
	}
	
	public DmeWebSidebarView(Context context, AttributeSet attrs, int defStyle)
	{
		// This constructor ignores both attrs and defStyle and delegates with null attributes.
		this(context, null);
	}
	
	//
	// -- Methods
	//
	
	public void showStartButton(boolean isVisible)
	{
		if(isVisible) showView(startBtn);
		else hideView(startBtn);
	}

	public void showHomeButton(boolean isVisible)
	{
		if(isVisible) showView(homeBtn);
		else hideView(homeBtn);
	}
	
	public void showFavoriteButton(boolean isVisible)
	{
		if(isVisible) showView(favoriteBtn);
		else hideView(favoriteBtn);
	}
	
	public void showSaveButton(boolean isVisible)
	{
		if(isVisible) showView(saveBtn);
		else hideView(saveBtn);
	}
	
	public void showProgressWheel(boolean isVisible)
	{
		if(isVisible)
		{
			showProgressWheelAnimation();
		}
		else
		{
			if(animationTimer != null)
			{
				animationTimer.cancel();
				animationTimer = null;
			}
			
			// Stopping resets the icon to the wait_0 drawable; the cache branch below uses the
			// same image.
			showAnimatedIcon(R.drawable.navigation_side_wait_0);
		}
	}
	
	public void showDownloadCache(boolean isVisible)
	{
		if(isVisible)
		{
			showDownloadCacheAnimation();
		}
		else
		{
			if(animationTimer != null)
			{
				animationTimer.cancel();
				animationTimer = null;
			}
			
			showAnimatedIcon(R.drawable.navigation_side_wait_0);
		}
	}
	
	private void hideView(View view)
	{
		view.setVisibility(View.GONE);
		reloadBackground();
	}
	
	private void showView(View view)
	{
		view.setVisibility(View.VISIBLE);
		reloadBackground();
	}
	
	private boolean isViewVisible(View view)
	{
		return view.getVisibility() == View.VISIBLE;
	}
	
	private void showProgressWheelAnimation()
	{
		// The old timer is cancelled but not nulled, because the field is replaced on the next
		// line.
		if(animationTimer != null)
		{
			animationTimer.cancel();
		}
		
		animationTimer = new Timer();
		TimerTask animationTask = new TimerTask()
		{
			int animationFrame = 0;
			
			int []animationFrames = new int[]
					{
					R.drawable.navigation_side_wait_1,					
					R.drawable.navigation_side_wait_2,
					R.drawable.navigation_side_wait_3,
					R.drawable.navigation_side_wait_4,
					R.drawable.navigation_side_wait_5,
					R.drawable.navigation_side_wait_6,
					R.drawable.navigation_side_wait_7,
					R.drawable.navigation_side_wait_8,
					R.drawable.navigation_side_wait_9,
					R.drawable.navigation_side_wait_10,
					R.drawable.navigation_side_wait_11,
					R.drawable.navigation_side_wait_12
					};

			@Override
			public void run()
			{
				int animIcon = animationFrames[animationFrame];
				// The index wraps after the last frame: 0 through 11, then back to 0. This runs on
				// the timer's thread.
				showAnimatedIcon(animIcon);
				
				if(animationFrame >= animationFrames.length - 1)
				{
					animationFrame = 0;
				}
				else
				{
					animationFrame++;
				}
				
			}
		};
		// The first frame appears after one period and later frames follow every 200 ms.
		animationTimer.scheduleAtFixedRate(animationTask, animationPeriod, animationPeriod);
	}
	
	private void showDownloadCacheAnimation()
	{
		if(animationTimer != null)
		{
			animationTimer.cancel();
		}
		
		animationTimer = new Timer();
		TimerTask animationTask = new TimerTask()
		{
			int animationFrame = 0;
			
			int []animationFrames = new int[]
					{
					R.drawable.navigation_side_app_cache_update_1,					
					R.drawable.navigation_side_app_cache_update_2,
					R.drawable.navigation_side_app_cache_update_3,
					R.drawable.navigation_side_app_cache_update_4,
					R.drawable.navigation_side_app_cache_update_5
					};

			@Override
			public void run()
			{
				int animIcon = animationFrames[animationFrame];
				showAnimatedIcon(animIcon);
				
				if(animationFrame >= animationFrames.length - 1)
				{
					animationFrame = 0;
				}
				else
				{
					animationFrame++;
				}
				
			}
		};
		animationTimer.scheduleAtFixedRate(animationTask, animationPeriod, animationPeriod);
	}
	
	private void showAnimatedIcon(final int animIcon)
	{
		synchronized (this)
		{
			// Timer callbacks run off the UI thread, so the image change is posted to it; the cast
			// requires the view's context to be an Activity.
			final Activity activity = ((Activity) getContext());
			activity.runOnUiThread(new Runnable()
			{
				
				@Override
				public void run()
				{
					progressIcon.setImageResource(animIcon);
				}
			});
		}
	}	
	
	public void moveLeft()
	{
	    if(delayTimer != null)
	    {
	        delayTimer.cancel();
	    }
    
	    // A single one-second countdown whose onFinish performs the slide; any exception from the
	    // slide is printed and dropped.
	    delayTimer = new CountDownTimer(1000, 1000)
	    {
    	
	        @Override
	        public void onTick(long millisUntilFinished)
            {
            }

            @Override
            public void onFinish()
            {
                try{
                    moveLeftImpl();
                }
                catch(Exception e){
                    e.printStackTrace();
                }
            }
	    }.start();
	}
	
	public void moveRight()
	{
		if(isMovedLeft)
		{
			// Slides from minus the panel width back to 0. The visibility is restored at once so
			// the panel is visible while it moves in.
			TranslateAnimation anim = new TranslateAnimation(buttonsPanel.getMeasuredWidth() * -1, 0, 0, 0);
			anim.setDuration(300);
			anim.setFillAfter(false);
			startAnimation(anim);
			
			sideBarBtn.setVisibility(View.VISIBLE);
			buttonsPanel.setVisibility(View.VISIBLE);
			isMovedLeft = false;
		}
	}
	
	private void moveLeftImpl()
	{
		if(!isMovedLeft)
		{
			// The panel is hidden only in onAnimationEnd: with fill-after off, the view would
			// otherwise snap back into place once the animation ends.
			TranslateAnimation anim = new TranslateAnimation(0, buttonsPanel.getMeasuredWidth() * -1, 0, 0);
			anim.setAnimationListener(new Animation.AnimationListener()
			{	
				@Override
				public void onAnimationStart(Animation animation)
				{
					// Do nothing
				}

				@Override
				public void onAnimationRepeat(Animation animation)
				{
					// Do nothing
				}

				@Override
				public void onAnimationEnd(Animation animation)
				{
					buttonsPanel.setVisibility(View.GONE);
					
					sideBarBtn.setVisibility(View.VISIBLE);
					sideBarBtn.invalidate();
					
					isMovedLeft = true;
				}
			});
			anim.setDuration(300);
			anim.setFillAfter(false);
			startAnimation(anim);
		}
	}
	
	private void toggleMove()
	{
		if(isMovedLeft)
		{
			moveRight();
		}
		else
		{
			moveLeftImpl();
		}
	}
	
	/**
	 * The items run from top to bottom as progress icon, save, favorite, back, start, home. Each
	 * item gets the middle background when any later item is visible, and the bottom one
	 * otherwise; the progress icon uses top or top_bottom in the same way. For example, with only
	 * save and back visible, save gets middle and back gets bottom. The home button's background
	 * is never changed here.
	 */
	private void reloadBackground()
	{
		// Progress icon begin
		if(isViewVisible(saveBtn) || isViewVisible(favoriteBtn) || isViewVisible(backBtn) || isViewVisible(startBtn)  || isViewVisible(homeBtn))
		{
			progressIcon.setBackgroundResource(R.drawable.navigation_side_background_top);
		}
		else
		{
			progressIcon.setBackgroundResource(R.drawable.navigation_side_background_top_bottom);
		}
		
		// Save button begin
		if(isViewVisible(favoriteBtn) || isViewVisible(backBtn)  || isViewVisible(startBtn)  || isViewVisible(homeBtn))
		{
			saveBtn.setBackgroundResource(R.drawable.navigation_side_background_middle);
		}
		else
		{
			saveBtn.setBackgroundResource(R.drawable.navigation_side_background_bottom);
		}
		
		
		// Favorite button begin
		if(isViewVisible(backBtn)  || isViewVisible(startBtn)  || isViewVisible(homeBtn))
		{
			favoriteBtn.setBackgroundResource(R.drawable.navigation_side_background_middle);
		}
		else
		{
			favoriteBtn.setBackgroundResource(R.drawable.navigation_side_background_bottom);
		}
		
		
		// Back button begin
		if(isViewVisible(startBtn)  || isViewVisible(homeBtn))
		{
			backBtn.setBackgroundResource(R.drawable.navigation_side_background_middle);
		}
		else
		{
			backBtn.setBackgroundResource(R.drawable.navigation_side_background_bottom);
		}
		
		// Start button begin
		if(isViewVisible(homeBtn))
		{
			startBtn.setBackgroundResource(R.drawable.navigation_side_background_middle);
		}
		else
		{
			startBtn.setBackgroundResource(R.drawable.navigation_side_background_bottom);
		}
	}
}
