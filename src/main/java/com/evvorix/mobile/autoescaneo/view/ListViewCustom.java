/*
 * A ListView that turns off the edge-glow overscroll effect where the platform supports it. The
 * one- and two-argument constructors apply this; the three-argument one does not.
 */
package com.evvorix.mobile.autoescaneo.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListView;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class ListViewCustom extends ListView {

	public ListViewCustom(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	public ListViewCustom(Context context, AttributeSet attrs) {
		super(context, attrs);
		compatibilitySetOverScroll();
	}
	
	public ListViewCustom(Context context) {
		super(context);
		compatibilitySetOverScroll();
	}
	
	/**
	 * setOverScrollMode is looked up by reflection so this also runs where the method does not
	 * exist. There, NoSuchMethodException is ignored.
	 */
	private void compatibilitySetOverScroll() {
		Method setOverScrollMode;
		try {
		  setOverScrollMode = ListView.class.getMethod("setOverScrollMode", int.class);
	  
		  if (setOverScrollMode != null)
		    try {
		      setOverScrollMode.invoke(this, View.OVER_SCROLL_NEVER);
		    }
		    catch (InvocationTargetException ite) {
		      // An exception thrown inside setOverScrollMode is rethrown unchecked with its
		      // original cause, instead of being swallowed.
		      throw new RuntimeException(ite.getCause());
		    }
		    catch (IllegalAccessException ie) {
		      System.err.println("unexpected " + ie);
		    }
		}
		catch (NoSuchMethodException e) {
		}
	}
		
}
