/*
 * Shows a countdown banner for a timed free trial as a 94dp strip added on top of a host
 * activity's content view. All control runs through static state: setTimeleft stores the remaining
 * and total seconds and picks a display state, and refresh then removes the single banner instance
 * or builds or updates it. Building is asynchronous, posted to the content view, so position and
 * animate do nothing until the view is inflated. The banner slides between three vertical offsets,
 * and its buttons collapse it, expand it or open the unlock screen.
 */
package allaza.ui;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewPropertyAnimator;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.Button;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import allaza.Lang;
import allaza.Rockstar;
import allaza.sdk.R;
import allaza.utilities.Dimensions;
import allaza.utilities.Log;

/**
 * Native implementation of trial banner
 *
 */
public class TrialBanner
{
  /**
   * Display states; each maps to a vertical offset in positionY, and hidden also means refresh
   * keeps no banner instance.
   */
  private enum BannerState
  {
    hidden,
    progressVisible,
    full,

  };
  private static final Log log = new Log("TrialBanner",false,true,true);

  // current state of the banner
  private static BannerState state=BannerState.hidden;
  /**
   * The one live banner; refresh creates it and clears it, and a replaced instance is removed from
   * its parent.
   */
  private static TrialBanner banner;
  private static int secondsLeft=0;
  private static int secondsTotal=0;
  /**
   * When true, refresh removes the banner whatever the state is.
   */
  private static boolean forceHidden=false;

  // format seconds in minutes and seconds
  public static String durationString(int seconds)
  {
    // Negative input is clamped, so -5 gives 0:00; 125 gives 2 minutes and 5 seconds, padded to
    // 2:05.
    seconds = Math.max(0,seconds);
    int minutes = seconds/60;
    int secs = seconds - (minutes*60);
    return ""+minutes+":"+(secs<10 ? "0" : "")+secs;
  }

  private String durationleft()
  {
    // The expression reduces to secondsLeft, clamped at zero before formatting.
    return durationString(Math.max(0,secondsTotal-(secondsTotal-secondsLeft)));
  }

  public static void refresh()
  {
    // The field is cleared before remove, so the next visible state builds a fresh banner.
    if (forceHidden || state==BannerState.hidden )
    {
      TrialBanner banner_old = banner;
      banner = null;
      if (banner_old!=null)
      {
        banner_old.remove();
      }
      return;
    }
    if (banner==null)
    {
      banner = new TrialBanner();
      // A new banner is first placed at the hidden offset and then animated to the current state,
      // so it slides in; this callback runs only once the view is inflated.
      banner.build(()->
      {
        banner.position(BannerState.hidden);
        banner.updateProgress();
        banner.animate(state);
      });
    }
    else
    {
      // An existing banner is updated in place and snapped, not animated, to the current state.
      banner.updateProgress();
      banner.position(state);
    }
  }

  private static Activity hostActivity=null;
  public static void setHostActivity(Activity activity)
  {
    log.info("trialbanner: setting activity: "+activity+", "+state);
    // Activities whose canonical class name starts with allaza. are ignored, so the banner stays
    // on the previous host.
    if ((activity.getClass().getCanonicalName()).startsWith("allaza."))
    {
      // only host native app activities
      return;
    }

    hostActivity = activity;
    // A banner already shown is detached and rebuilt on the new host through refresh.
    if (banner!=null)
    {
      TrialBanner banner_old = banner;
      banner = null;
      banner_old.remove();
      refresh();
    }
  }

  public static void setTimeleft(int seconds,int total)
  {
    log.info("trialbanner: timeleft : "+seconds+", "+total+", "+state);
    secondsLeft = seconds;
    secondsTotal = total;
    // A positive time shows a hidden banner in full; zero hides it; a negative value keeps the
    // current state. Example: (120, 600) from hidden gives full with 2:00 left.
    if (state == BannerState.hidden && secondsLeft>0)
    {
      state = BannerState.full;
    }
    if (seconds==0)
    {
      state = BannerState.hidden;
    }
    refresh();
  }

  TextView label;
  View progressView;

  View view;
  public void build(Rockstar.Callback callback)
  {
    // Falls back to the app's current activity when no host was set.
    if (hostActivity==null)
    {
      hostActivity = Rockstar.getActivity();
    }
    final ViewGroup root = hostActivity.findViewById(android.R.id.content);
    // Inflation is posted to the content root, so it runs on the UI thread after work already
    // queued there.
    root.post(()->
    {
      LayoutInflater inflater = (LayoutInflater) hostActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      view = inflater.inflate(R.layout.trialbanner, null, false);
      // Height is 94dp in pixels, e.g. 94 at density 2.0 gives 188px.
      ViewGroup.LayoutParams layv=new ViewGroup.LayoutParams(
              ViewGroup.LayoutParams.MATCH_PARENT,
              (int)(94*hostActivity.getResources().getDisplayMetrics().density));
      root.addView(view,layv);

      label = view.findViewById(R.id.caption);
      progressView = view.findViewById(R.id.progress);
      // The close button collapses to the progress strip, the unlock button opens the gate screen,
      // and a tap elsewhere on the banner expands it.
      view.findViewById(R.id.buttonX).setOnClickListener((View view)->onlyProgress());
      ((Button)view.findViewById(R.id.buttonUnlock)).setText(Lang.get("TIMERBAR_UNLOCK","Unlock"));
      view.findViewById(R.id.buttonUnlock).setOnClickListener((View view)->showUnlock());
      view.setOnClickListener((View view)->showFull());
      // Called only after label and progressView are set, so the callback can update them.
      callback.callback();
    });
  }

  /**
   * Collapse the banner so only the progress bar stays visible
   */
  public void onlyProgress()
  {
    // The state is stored statically too, so later refresh calls keep the collapsed position.
    animate(state = BannerState.progressVisible);
  }

  /**
   * Remembers whether the last offset computed was full, so the analytics screen is reported only
   * on entering full, not on every refresh.
   */
  private boolean wasFull=false;
  public int positionY(BannerState forState)
  {
    // Full keeps Y at 0; hidden moves the 94dp view 120dp up, fully off screen; progressVisible
    // moves it 77dp up, leaving its bottom 17dp visible.
    int Y=0;
    switch (forState)
    {
      case hidden:
        Y = -((int)Dimensions.convertDpToPx(Rockstar.getActivity(),120));
        break;
      case progressVisible:
        Y = ((int)Dimensions.convertDpToPx(Rockstar.getActivity(),-77));
        break;
      case full:
        // No break: after reporting, full falls through to default with Y still 0.
        if (!wasFull)
        {
          Rockstar.setAnalyticsScreen("Timer Bar");
        }
      default:
        break;
    }
    wasFull = (forState==BannerState.full);
    return Y;
  }

  public void position(BannerState forState)
  {
    // Does nothing until the task posted by build has inflated the view.
    if (view==null)
    {
      return;
    }
    int Y=positionY(forState);
    view.setY(Y);
  }

  ViewPropertyAnimator currentAnimation=null;
  public void animate(BannerState toState)
  {
    // A running slide is cancelled first so two animations never compete over Y.
    if (currentAnimation!=null)
    {
      currentAnimation.cancel();
    }
    if (view==null)
    {
      return;
    }
    // Raised above views added to the content root after it.
    view.bringToFront();
    currentAnimation = view.animate();
    currentAnimation=currentAnimation.y(positionY(toState));
    currentAnimation=currentAnimation.setDuration(300);
    currentAnimation=currentAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
    // Slides to the target offset over 300 ms, easing in and out.
    currentAnimation.start();
  }

  public void remove()
  {
    if (currentAnimation!=null)
    {
      currentAnimation.cancel();
      currentAnimation = null;
    }
    if (view!=null)
    {
      // Removal is posted to the view's queue after pending work; a view already detached has no
      // parent and is skipped.
      view.post(()->
      {
        ViewParent parent = view.getParent();
        if (parent!=null)
        {
          ((ViewGroup)parent).removeView(view);
        }
      });
    }
  }

  public void updateProgress()
  {
    // The [minutes] placeholder is replaced by the m:ss text, and the caption is rendered as HTML.
    String caption = Lang.get("TRIALBANNER_DURATIONLEFT","This game is free to play for [minutes] minutes","[minutes]",""+durationleft()+"");
    if (this.label!=null)
    {
      this.label.setText(Html.fromHtml(caption));
    }
    if (this.progressView!=null)
    {
      // Fraction of time left, e.g. 150 of 600 seconds gives 0.25, used as the strip's percent
      // width in its ConstraintLayout parent.
      float width = Math.max(0,(float)Math.max(0,secondsTotal-(secondsTotal-secondsLeft))/(float)secondsTotal);
      ConstraintLayout.LayoutParams lp = (ConstraintLayout.LayoutParams)progressView.getLayoutParams();
      lp.matchConstraintPercentWidth = Math.max(width,0);
      if(view!=null)
      {
        view.bringToFront();
      }
      // requestLayout applies the new percent width.
      this.progressView.requestLayout();

    }
  }

  public void showUnlock()
  {
    Bundle event =new Bundle();
    event.putString("element_label","trialbar");
    event.putString("text",Lang.get("TIMERBAR_UNLOCK","Unlock"));
    // The unlock tap is recorded before the gate screen opens; its completion callback does
    // nothing here.
    Rockstar.event("cta_unlock_game",event);
    FlutterScreenHost.launch(Rockstar.getActivity(),new FlutterGateScreen(true,()->{}),FlutterScreenHost.Orientation.INDIFFERENT);

  }

  public void showFull()
  {
    Bundle event =new Bundle();
    event.putString("element_label","timerbar");
    // The event carries the remaining time text, e.g. 2:05.
    event.putString("text",durationleft().toLowerCase());
    Rockstar.event("trial_timer_tap",event);
    // Stores full statically as well, so refresh keeps the banner expanded.
    animate(state = BannerState.full);
  }
}
