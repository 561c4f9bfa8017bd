package org.galdarix.common;

import org.apache.http.client.HttpClient;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.HttpClients;
import org.galdarix.activitys.YGMApplication;

/**
 * Builds the one HttpClient that YGMApplication hands to every request task. Connect, socket and
 * pool waits all use Constants.HTTP_TIME_OUT. Cookies the server sets, such as userToken, are kept
 * in the client's cookie store.
 */
public class HttpClientProvider {

	private YGMApplication application;

	public HttpClientProvider(YGMApplication application) {
		this.application = application;
	}

	public HttpClient get() {
		RequestConfig config = RequestConfig.custom()
				.setConnectTimeout(Constants.HTTP_TIME_OUT)
				.setSocketTimeout(Constants.HTTP_TIME_OUT)
				.setConnectionRequestTimeout(Constants.HTTP_TIME_OUT)
				.build();
		return HttpClients.custom()
				.setDefaultRequestConfig(config)
				.setDefaultCookieStore(new BasicCookieStore())
				.build();
	}
}
