/*
 * A row of dot images that marks the current page. init rebuilds the dots with the first one
 * active. nextPage, previousPage and setActivePageIndex all go through moveActivePage, which turns
 * the old dot inactive and the new one active. They need init to have added at least one dot.
 */
package com.evvorix.mobile.autoescaneo.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.evvorix.mobile.autoescaneo.R;

public class PageCounter extends LinearLayout {

	private static final int DEFAULT_PAGE_INDEX = 0;
	private static final int DEFAULT_PAGE_QUANTITY = 3;

	private static final int FLAG_NEXT = 0;
	private static final int FLAG_PREVIOUS = 1;
	private static final int FLAG_TO = 2;
	
	private int pageQuantity = DEFAULT_PAGE_QUANTITY, currentPageIndex = DEFAULT_PAGE_INDEX;
	
	public PageCounter(Context context) {
		super(context);
		initLayout();
	}

	public PageCounter(Context context, AttributeSet attrs) {
		super(context, attrs);
		initLayout();
	}
	
	
	private void initLayout() {
		initLayout(DEFAULT_PAGE_QUANTITY, DEFAULT_PAGE_INDEX);
	}
	
	private void initLayout(int number) {
		initLayout(number, DEFAULT_PAGE_INDEX);
	}

	/**
	 * Sets up the horizontal, vertically centred row with wrap-content size, then builds the dots.
	 */
	private void initLayout(int number, int indexCurrentPage) {
		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER_VERTICAL);
		setLayoutParams(new LinearLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT));
		init(number, indexCurrentPage);
	}

	
	public void init() {
		init(DEFAULT_PAGE_QUANTITY, DEFAULT_PAGE_INDEX);
	}
	
	public void init(int number) {
		init(number, DEFAULT_PAGE_INDEX);
	}
	
	/**
	 * Resets both the count and the active index, so any earlier position is lost.
	 */
	public void init(int number, int indexCurrentPage) {
		removeAllViews();
		
		pageQuantity = number;
		currentPageIndex = DEFAULT_PAGE_INDEX;
		for (int i = 0; i < number; i++) {
			ImageView dot = new ImageView(getContext());
			// The first dot is always the active one, and currentPageIndex is set to it.
			// indexCurrentPage is not used.
			if (i == DEFAULT_PAGE_INDEX)
				dot.setImageResource(R.drawable.general_img_pagecounter_active);
			else
				dot.setImageResource(R.drawable.general_img_pagecounter_inactive);
			dot.setPadding(
					getContext().getResources().getDimensionPixelSize(R.dimen.marge_3), 0, 
					getContext().getResources().getDimensionPixelSize(R.dimen.marge_3), 0);
			addView(dot);
		}
	}
	
	/**
	 * currentPageIndex must point at an existing dot when this is called. Stepping wraps around:
	 * with 3 pages, previous from 0 gives -1 and then (3 - 1 % 3) % 3 = 2, while next from 2 gives
	 * 3 % 3 = 0. An index of -4 from setActivePageIndex also lands on 2.
	 */
	private void moveActivePage(int flag, int index) {
		((ImageView) getChildAt(currentPageIndex)).setImageResource(R.drawable.general_img_pagecounter_inactive);
		
		switch (flag) {
		case FLAG_NEXT:
			currentPageIndex++;
			break;
		case FLAG_PREVIOUS:
			currentPageIndex--;
			break;
		case FLAG_TO:
			currentPageIndex = index;
			break;
		default:
			break;
		}
		
		// wrap the index around the page count
		if (currentPageIndex < 0)
			currentPageIndex = (pageQuantity - ((-currentPageIndex) % pageQuantity)) % pageQuantity;
		else if (currentPageIndex >= pageQuantity)
			currentPageIndex %= pageQuantity;

		((ImageView) getChildAt(currentPageIndex))
				.setImageResource(R.drawable.general_img_pagecounter_active);
	}
	
	public void nextPage() {
		moveActivePage(FLAG_NEXT, 0);
		
	}

	public void previousPage() {
		moveActivePage(FLAG_PREVIOUS, 0);
		
	}
	
	public void setActivePageIndex(int index) {
		moveActivePage(FLAG_TO, index);
		
	}
}
