// Stand-in: part of the PlayPhone SDK stand-in (see PSGN); not the real SDK.
package com.playphone.psgn;

public class PSGNConst {
	public static final String PSGN_PURCHASE = "purchase";
	public static final String HASH_VALUES_PURCHASE_PSGN_ITEM_ID = "psgn_item_id";
}
