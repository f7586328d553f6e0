/*
 * Builds Jersey 1 HTTP clients with the default client configuration. Each createClient call
 * returns a new Client.
 */
package uk.co.gallenix.service;

import com.sun.jersey.api.client.Client;
import com.sun.jersey.api.client.config.ClientConfig;
import com.sun.jersey.api.client.config.DefaultClientConfig;

public class ClientHelper {

	public static ClientConfig configureClient() {
		return new DefaultClientConfig();
	}

	public static Client createClient() {
		return Client.create(configureClient());
	}
}
