/*
 * Wraps an empty-state view holding a message and an action button, with chained setters that each
 * return this so text, visibility and click handling fit in one expression.
 */
package com.mitato.vamos.tool;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.StringRes;

import com.mitato.vamos.R;

public class Placeholder {
	private final View root;
	
	private final TextView textView;
	private final Button actionView;
	
	/**
	 * baseView must contain views with ids textView and actionView, or findViewById returns null
	 * and later setters throw NullPointerException.
	 */
	public Placeholder(View baseView) {
		this.root = baseView;
		this.textView = baseView.findViewById(R.id.textView);
		this.actionView = baseView.findViewById(R.id.actionView);
	}
	
	/**
	 * A plain int always picks this resource overload; to show a number as text, pass it as an
	 * Integer or String.
	 */
	public Placeholder text(@StringRes int textResId) {
		this.textView.setText(textResId);
		return this;
	}
	
	public Placeholder actionText(@StringRes int actionTextResId) {
		this.actionView.setText(actionTextResId);
		return this;
	}
	
	public Placeholder visible(boolean visible) {
		// GONE rather than INVISIBLE, so the hidden placeholder takes no layout space.
		this.root.setVisibility(visible ? View.VISIBLE : View.GONE);
		return this;
	}
	
	public Placeholder text(Object text) {
		// Null clears the text instead of showing the word null; other objects go through
		// String.valueOf.
		this.textView.setText(text == null ? null : String.valueOf(text));
		return this;
	}
	
	public Placeholder visibleAction(boolean visible) {
		this.actionView.setVisibility(visible ? View.VISIBLE : View.GONE);
		return this;
	}
	
	public Placeholder actionText(Object text) {
		this.actionView.setText(text == null ? null : String.valueOf(text));
		return this;
	}
	
	public Placeholder actionClickListener(View.OnClickListener clickListener) {
		this.actionView.setOnClickListener(clickListener);
		return this;
	}
}
