package com.pelnera.gaia.provider;

import android.app.Activity;

/**
 * A store that sells the game's items. A purchase's status is -1 while it runs, then 0 bought,
 * 1 interrupted or 2 failed.
 */
public abstract class SimpleBillingProvider {
	protected int m_state = -1;

	public void init(Activity p_activity, String p_gameItemId) {
		m_state = -1;
	}

	/** Starts buying the item the Gaia data names and returns the transaction id. */
	public abstract String buy(String p_gaiaData);

	public abstract String getSignature();

	public abstract String getMessage();

	public abstract int getStatus();

	public abstract void interruptPurchase();
}
