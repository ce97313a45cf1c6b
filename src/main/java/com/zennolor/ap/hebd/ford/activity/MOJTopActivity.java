/*
 * Shows a welcome pager built from three page items. The pages cross-fade in place, and two arrow
 * buttons drive animated fake drags between them. The adapter's continue action opens the EULA
 * screen and closes this activity. onCreate builds the page data and the adapter before it looks
 * up the pager. The adapter's page-changed callback updates the indicator and the arrow buttons,
 * and after the page's first layout it starts two looping pan-and-fade animation sets on that
 * page's images. These sets are tagged on the page and kept in welcomeAnimations so that a
 * configuration change or onDestroy can cancel them.
 */
package com.zennolor.ap.hebd.ford.activity;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.support.constraint.ConstraintLayout;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;

import com.zennolor.app.hebd.ford.BitmapResource;
import com.zennolor.app.hebd.ford.ForDigaApplication;
import com.zennolor.app.hebd.ford.TopViewPagerIndicator;
import com.zennolor.ap.hebd.ford.ui.utility.WelcomePagerAdapter;
import com.zennolor.dokodemodiga.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Activity that represents the Welcome screen.
 * 
 */
public class MOJTopActivity extends BaseActivity {
	/**
	 * Pager.
	 */
	private ViewPager pager;
	
	/**
	 * Indicator.
	 */
	private TopViewPagerIndicator indicator;

	/**
	 * list of top items.
	 */
	private List<BitmapResource> topItems;
	
	/**
	 * Adapter for welcome pages.
	 */
	private WelcomePagerAdapter adapter;
	
	/**
	 * Previous button for pager animations.
	 */
	private ImageView previousButton;
	
	/**
	 * Next button for pager animations.
	 */
	private ImageView nextButton;
	
	/**
	 * Looping welcome animation sets, cancelled when the pages are rebuilt or the activity ends.
	 */
	private final List<AnimatorSet> welcomeAnimations = new ArrayList<AnimatorSet>();
	
	/**
	 * Cancel all looping welcome animation sets.
	 */
	private void cancelWelcomeAnimations() {
		// Cancelling a set calls its cancel listener, which sets that listener's cancelled flag,
		// so its onAnimationEnd does not restart the loop. Clearing the list lets a rebuilt
		// adapter register fresh sets.
		for (AnimatorSet set : welcomeAnimations) {
			set.cancel();
		}
		welcomeAnimations.clear();
	}
	
	/**
	 * Custom fixed transition between welcome pages.
	 */
	public class WelcomePageTransformer implements ViewPager.PageTransformer{

		@Override
		public void transformPage(View view, float position) {
			// The translation of pageWidth * -position cancels the pager's own horizontal scroll,
			// so each page stays put and only its alpha changes. For example, position -0.25 or
			// 0.25 gives alpha 0.75, and pages at or beyond ±1 get alpha 0.
			int pageWidth = view.getWidth();
		    float alphaFactor = 0;
		    
		    if (-1 < position && position < 0) {
		    	alphaFactor = 1 + position;
		    } else if (0 <= position && position <= 1) {
		    	alphaFactor = 1 - position;
		    }
		    view.setAlpha(alphaFactor);
		    view.setTranslationX(pageWidth * -position);		 
		}
	}
	/**
	 * Initiate a manual swipe animation.
	 * 
	 * @param next True if forward to next page, False if back to previews page.
	 */
	private void animatePager(boolean next) {
		// A tap during a running drag is ignored, and beginFakeDrag must come before any
		// fakeDragBy.
		if(pager.isFakeDragging()) return;
		pager.beginFakeDrag();
		// fakeDragBy takes a relative offset, so the update listener passes only the change since
		// the last frame. For example, animated values 0, 120, 300 give drags of 120 then 180
		// pixels. These are negated when moving to the next page.
		ValueAnimator swipeAnim = ValueAnimator.ofInt(0, pager.getWidth());
		
		swipeAnim.setInterpolator(new AccelerateInterpolator());
		
		swipeAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			private int lastValue = 0;
			@Override
			public void onAnimationUpdate(ValueAnimator anim) {
				int value = (int) anim.getAnimatedValue();
				int delta = value - lastValue;
				lastValue = value;
				pager.fakeDragBy(delta * (next ? -1 : 1));
			}
		});
		
		swipeAnim.addListener(new Animator.AnimatorListener() {

			@Override
			public void onAnimationCancel(Animator arg0) {
				// Ending the fake drag on cancel as well as on end lets the pager settle on a page
				// and lets a later beginFakeDrag succeed.
				pager.endFakeDrag();
			}

			@Override
			public void onAnimationEnd(Animator arg0) {
				pager.endFakeDrag();
				
			}

			@Override
			public void onAnimationRepeat(Animator arg0) {
			}

			@Override
			public void onAnimationStart(Animator arg0) {
			}
			
		});
		swipeAnim.setDuration(500);
		swipeAnim.start();
	}

	/**
	 * Initialize pager adapter.
	 */
	private void initAdapter() {
		// The adapter reads topItems, so buildTopItems must run first. Its callbacks use indicator
		// and both buttons, which onCreate sets before the pager gets the adapter.
		adapter = new WelcomePagerAdapter(this, topItems, new WelcomePagerAdapter.WelcomePageListener() {

			@Override
			public void onContinue() {
				// Here user moves to EULA screen
				openEula();
			}
			
			@Override
			public void onPageChanged(ViewGroup container, Object page, final int position) {
				indicator.setCurrentPosition(position);
				// update state of input buttons
				if(position==0) {
					previousButton.setVisibility(View.INVISIBLE);
					nextButton.setVisibility(View.VISIBLE);
				} else if(position==topItems.size()-1) {
					previousButton.setVisibility(View.VISIBLE);
					nextButton.setVisibility(View.INVISIBLE);
				} else {
					previousButton.setVisibility(View.VISIBLE);
					nextButton.setVisibility(View.VISIBLE);
				}
				// The adapter's page object must be the page's ConstraintLayout for this cast to
				// hold.
				ConstraintLayout layout = (ConstraintLayout) page;
				// Widths are only known after layout, so the animations are built here. The
				// listener removes itself on its first call, and the tag check below keeps the
				// sets from being built twice.
				layout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener(){
					@Override
					public void onGlobalLayout() {
						layout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
						final ImageView viewOne = (ImageView) layout.findViewById(R.id.image_welcome_one);
						final ImageView viewTwo = (ImageView) layout.findViewById(R.id.image_welcome_two);
						
						// A set already tagged on the page means its animations are already
						// running, so nothing is rebuilt.
						AnimatorSet firstAnimatorSet = (AnimatorSet)layout.getTag(R.string.welcome_anim_tag_one);
						if(firstAnimatorSet == null) {
							//Initiate animation set
							int layoutWidth = layout.getWidth(); //layout width
							int iconWidth = viewOne.getWidth(); //image width
							// The delta is how much wider the image is than the page. Even pages
							// start shifted left by it and pan right to 0, while odd pages start
							// at 0 and pan left. For example, a page of 1080 and an image of 1500
							// give 420, so an even page starts at x = -420.
							int deltaMove = iconWidth - layoutWidth;
							if(position % 2 ==0) {//swipe right
								viewOne.setX(-deltaMove);
							} else { //swipe left
								viewOne.setX(0);
							}
	
							firstAnimatorSet = new AnimatorSet();
							ObjectAnimator fadeIn = ObjectAnimator.ofFloat(viewOne, "alpha", 0, 1);
							fadeIn.setDuration(500);
							int layoutPageWidth = layout.getWidth(); //page width
							int layoutImageWidth = viewOne.getWidth(); //image width
							int layoutDeltaMove = layoutImageWidth-layoutPageWidth;
							// The pan duration is the delta divided by the constant and by 2,
							// truncated to whole seconds and then turned into milliseconds. For
							// example, 420 / 70.53 / 2 ≈ 2.98, which truncates to 2 and gives 2000
							// ms. A delta under twice the constant gives 0 ms.
							double speedSeconds = (int)((double)layoutDeltaMove/70.52999877929688/2);
							double second = (int) (speedSeconds * 1000);
							ObjectAnimator moveAlong = ObjectAnimator.ofFloat(viewOne, "translationX", position % 2 == 0 ? new float[] {-layoutDeltaMove, 0} : new float[] {0, -layoutDeltaMove});
							moveAlong.setDuration((long)second);
							ObjectAnimator fadeOut = ObjectAnimator.ofFloat(viewOne, "alpha", 1, 0);
							fadeOut.setDuration(1000);
							firstAnimatorSet.setInterpolator(new LinearInterpolator());
							
							// One cycle is a 500 ms fade-in, the pan, then a 1000 ms fade-out, so
							// it lasts second + 1500 ms.
							firstAnimatorSet.playSequentially(fadeIn, moveAlong, fadeOut);
							final AnimatorSet finalAnimatorSet = firstAnimatorSet;
							// The set loops by restarting itself when it ends, after a delay of
							// second + 1000, unless it was cancelled. onAnimationStart puts the
							// image back to transparent at its start offset before each run.
							firstAnimatorSet.addListener(new Animator.AnimatorListener(){
								private boolean cancelled = false;
								@Override
								public void onAnimationCancel(Animator arg0) {
									cancelled = true;
								}

								@Override
								public void onAnimationEnd(Animator arg0) {
									if(!cancelled) {
										viewOne.setAlpha(0);
										viewOne.setX(position %2 == 0 ? -layoutDeltaMove : 1);
										
										finalAnimatorSet.setStartDelay((long)second + 1000);
										finalAnimatorSet.start();
									}
								}

								@Override
								public void onAnimationRepeat(Animator arg0) {
								}

								@Override
								public void onAnimationStart(Animator arg0) {
									viewOne.setAlpha(0);
									viewOne.setX(position %2 == 0 ? -layoutDeltaMove : 1);
								}
								
							});
							
							// This set repeats the first one for viewTwo with its own width delta.
							// It reuses the pan duration computed from viewOne.
							AnimatorSet secondAnimatorSet = (AnimatorSet)layout.getTag(R.string.welcome_anim_tag_two);
							if(secondAnimatorSet == null) {
								secondAnimatorSet = new AnimatorSet();
								fadeIn = ObjectAnimator.ofFloat(viewTwo, "alpha", 0, 1);
								fadeIn.setDuration(500);
								layoutPageWidth = layout.getWidth(); //page width
								layoutImageWidth = viewTwo.getWidth(); //image width
								final int layoutDeltaMove2 = layoutImageWidth-layoutPageWidth;
								ObjectAnimator moveAlong2 = ObjectAnimator.ofFloat(viewTwo, "translationX", position % 2 == 0 ? new float[] {-layoutDeltaMove2, 0} : new float[] {0, -layoutDeltaMove2});
								moveAlong2.setDuration((long)second);
								fadeOut = ObjectAnimator.ofFloat(viewTwo, "alpha", 1, 0);
								fadeOut.setDuration(1000);
								secondAnimatorSet.setInterpolator(new LinearInterpolator());
								
								secondAnimatorSet.playSequentially(fadeIn, moveAlong2, fadeOut);
								final long finalDeltaMove = (long) second;
								secondAnimatorSet.addListener(new Animator.AnimatorListener(){
									private boolean cancelled = false;
									@Override
									public void onAnimationCancel(Animator arg0) {
										cancelled = true;
									}
	
									@Override
									public void onAnimationEnd(Animator arg0) {
										if(!cancelled) {
											viewTwo.setAlpha(0);
											viewTwo.setX(position %2 == 0 ? -layoutDeltaMove2 : 1);
											
											// arg0 is this same set, so the set restarts itself.
											arg0.setStartDelay(finalDeltaMove + 1000);
											arg0.start();
										}
									}
	
									@Override
									public void onAnimationRepeat(Animator arg0) {
									}
	
									@Override
									public void onAnimationStart(Animator arg0) {
										viewTwo.setAlpha(0);
										viewTwo.setX(position %2 == 0 ? -layoutDeltaMove2 : 1);
									}
									
								});
							}
							// The second set starts second + 1000 ms after the first, which is
							// halfway through the first image's fade-out. Both then loop with the
							// same delay after each end, so they keep that offset.
							firstAnimatorSet.start();
							secondAnimatorSet.setStartDelay((long)second + 1000);
							secondAnimatorSet.start();
							
							// The tags stop a later layout pass from rebuilding the sets, and the
							// list lets them be cancelled.
							layout.setTag(R.string.welcome_anim_tag_one, firstAnimatorSet);
							layout.setTag(R.string.welcome_anim_tag_two, secondAnimatorSet);
							welcomeAnimations.add(firstAnimatorSet);
							welcomeAnimations.add(secondAnimatorSet);
						}
					}
					
				});
			}
		});
	}
	
	/**
	 * Open EULA Screen.
	 */
	private void openEula() {
		Intent openEULA = new Intent(this, EULAActivity.class);
		startActivity(openEULA);
		// Finishing removes the welcome screen from the back stack.
		finish();
	}
	
	/**
	 * Build top pages.
	 * 
	 * @return List of top pages data.
	 */
	public List<BitmapResource> buildTopItems(Context context) {
		// The list order sets the page order, and with it which pages count as even for the pan
		// direction.
		List<BitmapResource> array= new ArrayList<BitmapResource>();
		array.add(new BitmapResource(0, R.drawable.welcome_play, R.string.first_top_view_bottom));
		array.add(new BitmapResource(R.string.second_top_view_top, R.drawable.welcome_music, 0));
		array.add(new BitmapResource(R.string.third_top_view_top, R.drawable.welcome_family, 0));
		
		return array;
	}
	
	/**
	 * Rebuild the adapter and restore the current page after a short delay.
	 */
	@Override
	public void onConfigurationChanged(Configuration arg0) {
		super.onConfigurationChanged(arg0);
		// The current page is read before the adapter is detached, so it can be restored on the
		// new adapter.
		final int currentItem = pager.getCurrentItem();
		cancelWelcomeAnimations();
		pager.setAdapter(null);
		adapter = null;
		initAdapter();
		
		Handler handler = new Handler();
		// The new adapter is attached 100 ms later, and the saved page is selected again.
		handler.postDelayed(new Runnable(){

			@Override
			public void run() {
				pager.setAdapter(adapter);
				pager.setCurrentItem(currentItem);
			}
		}, 100);
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		// The window feature must be requested before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_mojtop);
	    // Tablets follow the user's rotation, while other devices are locked to portrait.
	    setRequestedOrientation(ForDigaApplication.getInstance().isTablet() ?
	            ActivityInfo.SCREEN_ORIENTATION_USER :
	                ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	    
	    
	    topItems = buildTopItems(this);
	    
	    //Setup input buttons
	    previousButton = (ImageView) findViewById(R.id.preview_pager);
	    previousButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				animatePager(false);
			}
		});
	    nextButton = (ImageView) findViewById(R.id.next_pager);
	    nextButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				animatePager(true);
			}
		});
		
		initAdapter();
		
		pager = (ViewPager) findViewById(R.id.pager);
		pager.setPageTransformer(false, new WelcomePageTransformer());
		pager.setAdapter(adapter);
		
		indicator = (TopViewPagerIndicator) findViewById(R.id.indicator);
		// The indicator gets one dot per adapter page.
		indicator.setCount(adapter.getCount());
	}

	
	@Override
	public void onDestroy()
	{
		// Cancelling before teardown stops the looping sets from restarting on views that are
		// going away.
		cancelWelcomeAnimations();
		super.onDestroy();
	}
	
	@Override
	public void onStart()
	{
		super.onStart();
		// This pairs with the detachConnection call in onStop.
		attachSecondaryListener(null);
	}
	
	
	@Override
	public void onStop()
	{
		detachConnection();
		super.onStop();
	}

}
