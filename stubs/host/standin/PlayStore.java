// Stand-in for Google Play's billing service, which the store app would bind: nothing can be
// bought here, so every purchase is refused as cancelled by the user.
package standin;

import android.os.Bundle;

import com.android.vending.billing.IInAppBillingService;

public class PlayStore extends IInAppBillingService.Stub {
	/** Google Play's response code for a purchase the user cancelled. */
	static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;

	@Override
	public Bundle getBuyIntent(int p_apiVersion, String p_packageName, String p_sku, String p_type, String p_developerPayload) {
		System.out.println("google play: " + p_sku + " not bought");
		Bundle answer = new Bundle();
		answer.putInt("RESPONSE_CODE", BILLING_RESPONSE_RESULT_USER_CANCELED);
		return answer;
	}
}
