// Stand-in for Google Play's billing service, which the store app would bind: nothing can be
// bought here, so every purchase is refused as cancelled by the user, unless a test's own call
// to setPaidForTest says otherwise. Then it answers with its purchase screen, which Device plays,
// and consumes the purchases it issued.
package standin;

import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

public class PlayStore extends IInAppBillingService.Stub {
	/** Google Play's response codes. */
	static final int BILLING_RESPONSE_RESULT_OK = 0;
	static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
	static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;
	/** The purchase screen's action; its INAPP_PURCHASE_DATA is the purchase once paid. */
	static final String ACTION_PURCHASE = "standin.PlayStore.PURCHASE";

	private static boolean g_paid = false;
	/** The tokens of the purchases issued and not consumed yet. */
	private final Set<String> m_tokens = new HashSet<String>();

	/** For tests only: whether purchases are paid. */
	public static void setPaidForTest(boolean p_paid) {
		g_paid = p_paid;
	}

	@Override
	public Bundle getBuyIntent(int p_apiVersion, String p_packageName, String p_sku, String p_type, String p_developerPayload) {
		Bundle answer = new Bundle();
		if (!g_paid) {
			System.out.println("google play: " + p_sku + " not bought");
			answer.putInt("RESPONSE_CODE", BILLING_RESPONSE_RESULT_USER_CANCELED);
			return answer;
		}
		String token = UUID.randomUUID().toString();
		JSONObject purchase = new JSONObject();
		try {
			purchase.put("productId", p_sku).put("developerPayload", p_developerPayload).put("purchaseToken", token);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
		synchronized (m_tokens) {
			m_tokens.add(token);
		}
		Intent screen = new Intent(ACTION_PURCHASE).putExtra("INAPP_PURCHASE_DATA", purchase.toString());
		answer.putInt("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK);
		answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(RuntimeEnvironment.getApplication(), 0, screen, PendingIntent.FLAG_IMMUTABLE));
		return answer;
	}

	@Override
	public int consumePurchase(int p_apiVersion, String p_packageName, String p_purchaseToken) {
		synchronized (m_tokens) {
			return m_tokens.remove(p_purchaseToken) ? BILLING_RESPONSE_RESULT_OK : BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED;
		}
	}
}
