/*
 * Drives a three-page leanback onboarding flow. Each page's title, description and frame animation
 * come from three parallel resource arrays indexed by page position. A single ImageView serves
 * every page: the enter animation starts page 0, and each page change fades it out, swaps in the
 * next animation and fades it back in. Finishing writes completed_onboarding_at to the default
 * preferences, the same key MainActivity checks, and then closes the host activity.
 */
package com.draberix.youtv.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.SharedPreferences;
import android.graphics.drawable.AnimationDrawable;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.draberix.youtv.R;

import java.util.ArrayList;
import java.util.List;

public class OnboardingFragment extends android.support.v17.leanback.app.OnboardingFragment {
    /**
     * The title, description and animation arrays must stay the same length: getPageCount uses
     * only this array, and the other two are indexed by the same position.
     */
    private static final int[] titleResIds = new int[] {
            R.string.onboarding_title_page1,
            R.string.onboarding_title_page2,
            R.string.onboarding_title_page3

    };
    private static final int[] descriptionResIds = new int[] {
            R.string.onboarding_description_page1,
            R.string.onboarding_description_page2,
            R.string.onboarding_description_page3
    };
    private final int[] animationResIds = new int[] {
        R.drawable.animation_a,
        R.drawable.animation_b,
        R.drawable.animation_c
    };

    private ImageView imageView;
    private Animator currentAnimator;

    @Override
    protected CharSequence getPageTitle(int position) {
        return getTitle(position);
    }

    @Override
    protected CharSequence getPageDescription(int position) {
        return getDescription(position);
    }

    @Override
    protected void onFinishFragment() {
        super.onFinishFragment();

        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this.getActivity()).edit();
        editor.putLong("completed_onboarding_at", System.currentTimeMillis());
        editor.apply();

        getActivity().finish();
    }

    @Override
    protected int getPageCount() {
        return titleResIds.length;
    }

    protected String getTitle(int position) {
        return getString(titleResIds[position]);
    }

    protected String getDescription(int position) {
        return getString(descriptionResIds[position]);
    }

    @Override
    protected View onCreateBackgroundView(LayoutInflater inflater, ViewGroup container) {
        View view = new View(this.getActivity());
        // A plain coloured view serves as the background.
        view.setBackgroundColor(android.support.v4.content.ContextCompat.getColor(this.getActivity(), R.color.onBoardingDark));
        return view;
    }

    @Override
    protected View onCreateContentView(LayoutInflater inflater, ViewGroup container) {
        imageView = new ImageView(this.getActivity());
        imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        // Padding is in raw pixels, 32 above and below, and is not scaled for density.
        imageView.setPadding(0, 32, 0, 32);
        return imageView;
    }

    @Override
    protected View onCreateForegroundView(LayoutInflater inflater, ViewGroup container) { return null; }

    @Override
    protected void onPageChanged(final int position, int previousPosition) {
        // Ending an unfinished transition jumps it to its final state, so its end listener runs
        // before the new transition starts.
        if (currentAnimator != null) {
            currentAnimator.end();
        }

        List<Animator> animators = new ArrayList<>();
        Animator fadeOutAnimator = createFadeOutAnimator(imageView);
        fadeOutAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // The drawable is swapped only once the image is fully transparent, which hides
                // the change; position is final, so the listener loads the page being moved to.
                imageView.setImageDrawable(android.support.v4.content.ContextCompat.getDrawable(getActivity(), animationResIds[position]));
                // The cast requires each resource in animationResIds to be an animation-list
                // drawable.
                AnimationDrawable animDrawable = (AnimationDrawable) imageView.getDrawable();
                animDrawable.start();
            }
        });
        animators.add(fadeOutAnimator);
        animators.add(createFadeInAnimator(imageView));

        AnimatorSet animatorSet = new AnimatorSet();
        // A 500 ms fade-out followed by a 500 ms fade-in gives a one-second transition.
        animatorSet.playSequentially(animators);
        animatorSet.start();
        // Kept so the next page change can end this set first.
        currentAnimator = animatorSet;
    }

    @Override
    protected Animator onCreateEnterAnimation() {
        // Runs before any page change, so page 0's animation is set up here rather than in
        // onPageChanged.
        imageView.setImageDrawable(android.support.v4.content.ContextCompat.getDrawable(getActivity(), animationResIds[0]));
        final AnimationDrawable animDrawable = (AnimationDrawable) imageView.getDrawable();
        animDrawable.start();
        currentAnimator = createFadeInAnimator(imageView);
        return currentAnimator;
    }

    private Animator createFadeInAnimator(View imageView) {
        return ObjectAnimator.ofFloat(imageView,  View.ALPHA, 0.0f, 1.0f).setDuration(500);
    }

    private Animator createFadeOutAnimator(View imageView) {
        return ObjectAnimator.ofFloat(imageView, View.ALPHA, 1.0f, 0.0f).setDuration(500);
    }
}
