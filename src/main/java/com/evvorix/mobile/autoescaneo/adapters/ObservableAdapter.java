package com.evvorix.mobile.autoescaneo.adapters;

/**
 * An interface for Observable adapters
 *
 */
public interface ObservableAdapter {
	/**
	 * Takes no argument, so each implementer keeps track of its own observer.
	 */
	public void removeObserver();
}
