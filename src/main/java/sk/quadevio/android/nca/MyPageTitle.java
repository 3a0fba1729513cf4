/*
 * Keeps MainActivity's title bar and its previous, next and exit buttons in step with the
 * ViewPager, and registers itself as the pager's page listener. On each selection it records the
 * page, sets button visibility by position, updates the title, tells the adapter's pages which one
 * is selected, and schedules the title bar to slide away after the set interval. A drag cancels a
 * pending hide, and scrolling on a middle page slides the bar back in.
 */
package sk.quadevio.android.nca;

import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import sk.quadevio.android.nca.activities.MainActivity;

public class MyPageTitle implements ViewPager.OnPageChangeListener {

    private final MainActivity mainActivity;
    private final View mLayout;
    private final TextView txtTitle;
    private final MyPagerAdapter mPagerAdapter;
    private final Button btnPrev;
    private final Button btnNext;
    private final Button btnExit;
    /**
     * A single shared runnable, so removeCallbacks can drop a pending hide before a new one is
     * posted.
     */
    private final HideTitleBarTask hideTitleBarTask = new HideTitleBarTask();
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Position of the current page; set by onPageSelected and setActualPage.
     */
    private int actualPage;
    private AlphaAnimation fadeOutNext;
    private AlphaAnimation fadeOutPrev;
    private TranslateAnimation hideAnimation;
    private TranslateAnimation showAnimation;

    public MyPageTitle(ViewPager pager, MainActivity mainActivity) {

        this.mainActivity = mainActivity;

        // The pager's adapter must be a MyPagerAdapter and must be set before this object is
        // built.
        mPagerAdapter = (MyPagerAdapter) pager.getAdapter();
        pager.setOnPageChangeListener(this);

        mLayout = mainActivity.findViewById(R.id.titleBar);
        txtTitle = mLayout.findViewById(R.id.txtTitle);

        btnPrev = mainActivity.findViewById(R.id.btnPrev);
        btnNext = mainActivity.findViewById(R.id.btnNext);
        btnExit = mainActivity.findViewById(R.id.btnExit);

        createAnimation();
    }

    @Override
    public void onPageScrollStateChanged(int state) {

        // Sets the one-shot stop flag, so a hide that is already posted does nothing when it runs.
        if (state == ViewPager.SCROLL_STATE_DRAGGING) hideTitleBarTask.stop();
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        // Only on a page that is neither first nor last, e.g. pages 1 to 3 of 5, does scrolling
        // bring back a hidden bar; on page 0 the setting may keep it hidden.
        if (actualPage > 0 && actualPage < mPagerAdapter.getCount() - 1) {
            if (mLayout.getVisibility() == View.GONE && position > 0) {
                mLayout.startAnimation(showAnimation);
            }
        }
    }

    @Override
    public void onPageSelected(int position) {

        actualPage = position;

        // Page 0 follows the menu-hide setting, shows the power icon on exit, has no previous
        // button and lets next fade out.
        if (position == 0) {

            if (MyAppUtils.isMenuTitlebarHide()) {
                mLayout.setVisibility(View.GONE);
            } else {
                mLayout.setVisibility(View.VISIBLE);
            }

            btnExit.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_off_48, 0, 0, 0);
            btnPrev.setVisibility(View.GONE);
            btnNext.startAnimation(fadeOutNext);
        } else {
            mLayout.setVisibility(View.VISIBLE);

            btnExit.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_cross, 0, 0, 0);
            btnPrev.setVisibility(View.VISIBLE);
        }

        // With only one page, page 0 is also the last, so this branch and the one above both apply
        // and next ends GONE.
        if (actualPage == mPagerAdapter.getCount() - 1) {
            btnNext.setVisibility(View.GONE);
            btnPrev.startAnimation(fadeOutPrev);
        } else {
            btnNext.setVisibility(View.VISIBLE);
        }

        // Middle pages show both buttons and fade both; e.g. with 5 pages, selecting page 2 fades
        // both over 2000 ms, then each is set GONE.
        if (actualPage > 0 && actualPage < mPagerAdapter.getCount() - 1) {
            btnPrev.startAnimation(fadeOutPrev);
            btnNext.startAnimation(fadeOutNext);
        }

        refreshTitle();

        // All pages are unselected first, so only the current page is left selected.
        mPagerAdapter.unselectPages();
        mPagerAdapter.getPage(position).onPageSelected();

        // The interval is in seconds, e.g. 5 posts the hide 5000 ms later, and 0 or less turns
        // auto-hiding off. restart clears a stop left by an earlier drag, so this hide is not
        // skipped.
        if (MyAppUtils.getTitlebarHideInterval() > 0) {
            mHandler.removeCallbacks(hideTitleBarTask);
            mHandler.postDelayed(hideTitleBarTask, MyAppUtils.getTitlebarHideInterval() * 1000);
            hideTitleBarTask.restart();
        }
    }

    private void createAnimation() {

        // Slides 50 px up over 200 ms; a translate animation does not change the layout, so the
        // bar is set GONE when it ends.
        hideAnimation = new TranslateAnimation(0, 0, 0, -50);
        hideAnimation.setDuration(200);
        hideAnimation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {

                mLayout.setVisibility(View.GONE);
            }
        });

        // The bar is made visible at the start, so the 400 ms slide down from -50 px can be seen.
        showAnimation = new TranslateAnimation(0, 0, -50, 0);
        showAnimation.setDuration(400);
        showAnimation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {

                mLayout.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {

            }
        });

        // Fades over 2000 ms and then sets the button GONE, so it no longer takes touches either.
        fadeOutPrev = new AlphaAnimation(1.0f, 0.0f);
        fadeOutPrev.setDuration(2000);
        fadeOutPrev.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {

                btnPrev.setVisibility(View.GONE);
            }
        });

        fadeOutNext = new AlphaAnimation(1.0f, 0.0f);
        fadeOutNext.setDuration(2000);
        fadeOutNext.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {

                btnNext.setVisibility(View.GONE);
            }
        });
    }

    private void refreshTitle() {
        txtTitle.setText(mPagerAdapter.getPageTitle(actualPage));
    }

    public int getActualPage() {
        return actualPage;
    }

    /**
     * Does not update the UI; call refresh to apply it.
     */
    public void setActualPage(int actualPage) {
        this.actualPage = actualPage;
    }

    class HideTitleBarTask implements Runnable {

        private boolean isStop = false;

        @Override
        public void run() {

            // One run uses up a stop, so the next posted hide works.
            if (isStop) {
                isStop = false;
                return;
            }

            // Hides only a bar that is showing, so a GONE bar is not animated again.
            if (mLayout.getVisibility() == View.VISIBLE) {

                mLayout.startAnimation(hideAnimation);
            }
        }

        public void stop() {
            isStop = true;
        }

        public void restart() {
            isStop = false;
        }

    }

    /**
     * Re-applies everything for the stored page, including a new hide timer.
     */
    public void refresh() {
        onPageSelected(actualPage);
    }
}
