package com.jalnorex;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The title bar that the layouts hold at @id/actionbar: a title and a row of image buttons, one
 * for each Action added.
 */
public class ActionBar extends LinearLayout {
	private TextView mTitleView;
	private LinearLayout mActionsView;

	public ActionBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Inflating into this bar must come before the lookups, since both child views come from
		// R.layout.actionbar.
		LayoutInflater.from(context).inflate(R.layout.actionbar, this);
		mTitleView = (TextView) findViewById(R.id.actionbar_title);
		mActionsView = (LinearLayout) findViewById(R.id.actionbar_actions);
	}

	public void setTitle(CharSequence title) {
		mTitleView.setText(title);
	}

	public void setTitle(int resid) {
		mTitleView.setText(resid);
	}

	/**
	 * Buttons are appended in the order actions are added, so child 0 of actionbar_actions is the
	 * first action; the tests find buttons by that index.
	 */
	public void addAction(final Action action) {
		ImageButton button = new ImageButton(getContext());
		button.setImageResource(action.getDrawable());
		button.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				action.performAction(view);
			}
		});
		mActionsView.addView(button);
	}

	/**
	 * An action bar button: its image and what a click on it does.
	 */
	public interface Action {
		public int getDrawable();
		public void performAction(View view);
	}
}
