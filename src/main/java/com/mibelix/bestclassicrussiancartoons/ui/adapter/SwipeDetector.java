/*
 * Touch listener for cartoon rows that tells a tap, a horizontal swipe and a vertical scroll
 * apart. A press released within 2000 ms with no detected action plays the row's video. A
 * horizontal drag slides the row, and once the row is far enough across it toggles the row's
 * favorite status through Helpers. The allowed direction depends on Helpers.isFavoritesMode:
 * rightward on the playlist page and leftward on favorites. While Helpers.lastSwipedView holds a
 * row, other rows can neither swipe nor play until the snap-back finishes. The row's tag must be a
 * VideoAdapter.ViewHolder.
 */
package com.mibelix.bestclassicrussiancartoons.ui.adapter;

import android.view.MotionEvent;
import android.view.View;

import com.mibelix.bestclassicrussiancartoons.utils.Helpers;
import com.mibelix.bestclassicrussiancartoons.utils.StreamUtils;
import com.nineoldandroids.animation.ObjectAnimator;
import com.nineoldandroids.view.ViewHelper;

//Класс для обнаружения различных событий на Listview при касании пальцев
public class SwipeDetector implements View.OnTouchListener{

    /**
     * TB and BT mark vertical scrolls, which suppress the tap on release. LR is recorded for a
     * horizontal swipe in either direction.
     */
    public static enum Action {
        LR, // Left to right
        RL, // Right to left
        TB, // Top to bottom
        BT, // Bottom to Top
        None // no action
    }

    /**
     * The horizontal test runs first, and a move past it never falls through to the vertical test.
     * A drag with 6 px of sideways drift is therefore never classed as vertical, even if it moves
     * 200 px down.
     */
    private static final int HORIZONTAL_MIN_DISTANCE = 5;
    private static final int VERTICAL_MIN_DISTANCE = 80;
    private float downX, downY, upX, upY;
    private Action mSwipeDetected = Action.None;
    private long downTime = 0;
    private long upTime = 0;
    /**
     * This holder is captured at ACTION_DOWN and passed to Helpers.addRemoveFavorite during the
     * swipe.
     */
    private VideoAdapter.ViewHolder viewHolder;


    private float viewLocation; // location of view at the beginning of the scroll next or prev
    public float getDeltaX() {
        return deltaX;
    }
    public float getDeltaY(){
        return deltaY;
    }
    private float deltaX;
    private float deltaY;

    /**
     * Returns true for vertical actions as well, not only for horizontal swipes.
     */
    public boolean swipeDetected(){
        if(mSwipeDetected != Action.None)
            return true;
        return false;
    }

    public Action getAction() { //проверка действия при движении пальцем по экрану
        return mSwipeDetected;
    }

    public boolean onTouch(View v, MotionEvent event) {
        // A second finger ends handling for this event without changing any gesture state.
        if(event.getPointerCount() > 1){
            //detect multi touch
            System.out.println("Multitouch detected!");
            return false;
        }
        int containerWidth = v.getWidth();

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                // A new gesture is recorded only when no row is mid-swipe; otherwise the earlier
                // down position and holder are kept.
                if(Helpers.lastSwipedView == null) {
                    downX = event.getX();
                    downY = event.getY();
                    mSwipeDetected = Action.None;
                    downTime = System.currentTimeMillis();
                    viewHolder = (VideoAdapter.ViewHolder) v.getTag();
                    Helpers.isFavoriteHandled = false;
                }
                return true; // allow other events like Click to be processed
            }
            case MotionEvent.ACTION_MOVE: {
                upX = event.getX();
                upY = event.getY();
                // A positive delta means the finger moved left or up. For example, down at x 100
                // and now at 60 gives deltaX 40.
                deltaX = downX - upX;
                deltaY = downY - upY;

                // свайп влево или вправо?
                if (Math.abs(deltaX) > HORIZONTAL_MIN_DISTANCE) {
                    //если страница именно плейлиста
                    if(!Helpers.isFavoritesMode){
                        // A negative deltaX is a rightward drag, which is accepted only for the
                        // row already being swiped or when no row is.
                        if(deltaX < 0 && (Helpers.lastSwipedView == null || Helpers.lastSwipedView == v)) {
                            Helpers.lastSwipedView = v;
                            // Stops the parent list and pager from taking over the gesture while
                            // the row follows the finger.
                            v.getParent().requestDisallowInterceptTouchEvent(true);
                            mSwipeDetected = Action.LR;
                            viewLocation = ViewHelper.getX(v);
                            // The row keeps moving until its x reaches 30% of the width. For a
                            // width of 1000 that limit is 1000 - 700 = 300, and from x 300 on,
                            // each further move event calls addRemoveFavorite instead.
                            if(viewLocation < containerWidth - ((containerWidth*70)/100)){
                                // A duration of 0 jumps the row straight to its new offset.
                                setAnimation(v, viewLocation, viewLocation - getDeltaX(), 0);
                            } else {
                                Helpers.addRemoveFavorite(viewHolder);
                            }
                            return false;
                        }
                    } else{ //если страница избранного
                        if (deltaX > 0 && (Helpers.lastSwipedView == null || Helpers.lastSwipedView == v)) {
                            Helpers.lastSwipedView = v;
                            v.getParent().requestDisallowInterceptTouchEvent(true);
                            mSwipeDetected = Action.LR;
                            viewLocation = ViewHelper.getX(v);
                            // This is the mirror of the playlist case. For a width of 1000, the
                            // row moves while its x is above -300.
                            if(viewLocation > -(containerWidth - ((containerWidth*70)/100))){
                                setAnimation(v, 0, viewLocation - getDeltaX(), 0);
                            } else {
                                Helpers.addRemoveFavorite(viewHolder);
                            }
                            return false;
                        }
                    }
                } else if (Math.abs(deltaY) > VERTICAL_MIN_DISTANCE) { // определения вертикального скроллинга
                    // свайп вниз?
                    if (deltaY < 0) {
                        mSwipeDetected = Action.TB;
                        return false;
                    }
                    // свайп вверх?
                    if (deltaY > 0) {
                        mSwipeDetected = Action.BT;
                        return false;
                    }
                }
                // Returning true keeps this listener receiving the rest of the gesture.
                return true;
            }
            case MotionEvent.ACTION_UP: {
                if(Helpers.lastSwipedView == v || Helpers.lastSwipedView == null) {
                    upTime = System.currentTimeMillis();

                    // A tap needs no recorded action and a press shorter than 2000 ms. A 2500 ms
                    // press with no movement plays nothing and runs the snap-back branch instead.
                    if (!swipeDetected() && (upTime - downTime < 2000) &&
                            (mSwipeDetected != Action.BT && mSwipeDetected != Action.TB)) {
                        viewHolder = (VideoAdapter.ViewHolder) v.getTag();
                        StreamUtils.playVideo(Helpers.getContext(), Helpers.getResources(), v, viewHolder.position);

                    } else {
                        // The row slides back to x 0 over 500 ms. The state reset is posted with
                        // the same 500 ms delay, so the next gesture starts only after the
                        // animation has finished.
                        setAnimation(v, ViewHelper.getX(v), 0, 500);
                        v.postDelayed(new Runnable() { // reset swipe state once the return animation has finished
                            public void run() {
                                mSwipeDetected = Action.None;
                                Helpers.lastSwipedView = null;
                                v.getParent().requestDisallowInterceptTouchEvent(false);
                            }
                        }, 500);
                    }
                }
                // This is cleared on every release, including releases on rows that were ignored
                // because another row was swiped.
                Helpers.isFavoriteHandled = false;
                break;
            }
        }
        return false;
    }

    private void setAnimation(View v, float fromX, float toX, int duration){
        ObjectAnimator anim = ObjectAnimator.ofFloat(v, "translationX", fromX, toX);
        anim.setDuration(duration);
        anim.start();
    }
}
