package com.pelnera.gaia;

import com.pelnera.gaia.internals.WrapperUtils;
import com.pelnera.gaia.provider.GooglePlayProvider;
import com.pelnera.gaia.provider.PlayphoneProvider;
import com.pelnera.gaia.provider.SimpleBillingProvider;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * One service of the Gaia server. A request goes by HTTP POST to "<base url><service>/<request
 * id>" with its parameters, in order, as repeated "p" form fields; the answer is the body.
 */
public class ServiceProvider {
	private static final String TAG = "*moji ServiceProvider";

	public interface ServiceListener {
		void sendMessage(String p_msg);

		void cloudMessage(String p_msg);
	}

	private final String m_name;
	private ServiceListener m_listener = null;

	ServiceProvider(String p_name) {
		m_name = p_name;
	}

	public void setListener(ServiceListener p_listener) {
		m_listener = p_listener;
	}

	/**
	 * Returns the server's answer, or "-1" when the request fails. Buying with ricah [1] then
	 * purchases through the billing provider named by the 5th parameter.
	 */
	public String request_for(int p_requestId, String... p_params) {
		String response;
		try {
			response = send(p_requestId, p_params);
		} catch (IOException e) {
			WrapperUtils.logW(TAG, m_name + " request " + p_requestId + " failed", e);
			response = "-1";
		}
		if (m_name.equals("ricah") && p_requestId == 1 && !response.equals("-1")) {
			return buy(p_params[3], p_params[4], response);
		}
		return response;
	}

	private String send(int p_requestId, String[] p_params) throws IOException {
		StringBuilder form = new StringBuilder();
		for (String param : p_params) {
			form.append(form.length() == 0 ? "p=" : "&p=").append(URLEncoder.encode(param, "UTF-8"));
		}
		HttpURLConnection connection = (HttpURLConnection) new URL(Gaia.getInstance().m_url + m_name + "/" + p_requestId).openConnection();
		connection.setDoOutput(true);
		connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
		OutputStream out = connection.getOutputStream();
		out.write(form.toString().getBytes("UTF-8"));
		out.close();
		if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
			return "-1";
		}
		InputStream in = connection.getInputStream();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int count;
		while ((count = in.read(buffer)) != -1) {
			body.write(buffer, 0, count);
		}
		in.close();
		return body.toString("UTF-8");
	}

	/**
	 * Starts the purchase with the provider whose signature is p_providerName and returns its
	 * transaction id, or "-1" when no provider has that name. When the purchase ends, the
	 * listener gets "<status>:<item>:<transaction id>": 0 bought, 1 interrupted, 2 failed.
	 */
	private String buy(final String p_itemId, String p_providerName, String p_gaiaData) {
		SimpleBillingProvider[] providers = { new GooglePlayProvider(), new PlayphoneProvider() };
		for (final SimpleBillingProvider provider : providers) {
			if (provider.getSignature().equals(p_providerName)) {
				provider.init(Gaia.getInstance().m_activity, p_itemId);
				final String transactionId = provider.buy(p_gaiaData);
				new Thread(new Runnable() {
					public void run() {
						int status;
						while ((status = provider.getStatus()) == -1) {
							try {
								Thread.sleep(100);
							} catch (InterruptedException e) {
								return;
							}
						}
						m_listener.sendMessage(status + ":" + p_itemId + ":" + transactionId);
					}
				}).start();
				return transactionId;
			}
		}
		return "-1";
	}
}
