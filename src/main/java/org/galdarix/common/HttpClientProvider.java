package org.galdarix.common;

import org.apache.http.client.HttpClient;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.galdarix.activitys.YGMApplication;

/**
 * Builds the one HttpClient that YGMApplication hands to every request task. Connect, socket and
 * pool waits all use Constants.HTTP_TIME_OUT. Cookies the server sets, such as userToken, are kept
 * in the client's cookie store. The connections are plain http: Android's own org.apache.http.conn.ssl
 * classes stand where httpclient's would, so its TLS socket factory can't load.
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
		PoolingHttpClientConnectionManager connections = new PoolingHttpClientConnectionManager(
				RegistryBuilder.<ConnectionSocketFactory> create()
						.register("http", PlainConnectionSocketFactory.getSocketFactory()).build());
		return HttpClients.custom()
				.setConnectionManager(connections)
				.setDefaultRequestConfig(config)
				.setDefaultCookieStore(new BasicCookieStore())
				.build();
	}
}
