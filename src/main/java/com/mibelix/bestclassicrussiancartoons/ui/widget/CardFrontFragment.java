/*
 * Supplies the front face of the flipping welcome card. When the fragment manager asks for its
 * view, it inflates the card_front layout and returns it.
 */
package com.mibelix.bestclassicrussiancartoons.ui.widget;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.mibelix.bestclassicrussiancartoons.R;

/**
 * The front face of the welcome card that BestRussianCartoonsActivity flips.
 */
public class CardFrontFragment extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		return inflater.inflate(R.layout.card_front, container, false);
	}
}
