package com.valtavik.eve;

import static org.junit.Assert.assertEquals;

import com.playphone.psgn.PSGN;

import org.junit.After;
import org.junit.Test;

import standin.PlayStore;

public class PurchaseTest extends AppCase {
	/**
	 * Both paid flags are static, so they are reset after each test to keep one test's payment out
	 * of the next.
	 */
	@After
	public void unpaid() {
		PSGN.setPaidForTest(false);
		PlayStore.setPaidForTest(false);
	}

	@Test
	public void itemListAndSellAnswerFromTheServersItems() {
		account("shop1");
		// The order and prices come from the items property that GaiaServer loads into an
		// insertion-ordered map.
		assertEquals("coins_small:0.99,coins_large:4.99,board_gold:1.99", call("151|1"));
		assertEquals("1", call("153|board_gold"));
		assertEquals("-1", call("153|no_such_item"));
	}

	@Test
	public void googlePlayPurchaseThatIsNotPaidEndsFailed() {
		account("shop2");
		String transaction = call("152|coins_small|googleplay|1");
		awaitNative("1501|2:coins_small:" + transaction);
	}

	@Test
	public void googlePlayPurchaseThatIsPaidIsConsumedAndEndsBought() {
		account("shop6");
		PlayStore.setPaidForTest(true);
		String transaction = call("152|coins_small|googleplay|1");
		awaitNative("1501|0:coins_small:" + transaction);
	}

	@Test
	public void playPhonePurchaseThatIsNotPaidEndsInterrupted() {
		account("shop3");
		String transaction = call("152|coins_small|playphone|2");
		awaitNative("1501|1:coins_small:" + transaction);
	}

	@Test
	public void playPhonePurchaseThatIsPaidEndsBought() {
		account("shop4");
		PSGN.setPaidForTest(true);
		String transaction = call("152|board_gold|playphone|2");
		awaitNative("1501|0:board_gold:" + transaction);
	}

	@Test
	public void purchaseOfAnUnknownItemOrThroughAnUnknownProviderIsRefused() {
		account("shop5");
		assertEquals("-1", call("152|no_such_item|googleplay|1"));
		assertEquals("-1", call("152|coins_small|nowhere|3"));
	}
}
