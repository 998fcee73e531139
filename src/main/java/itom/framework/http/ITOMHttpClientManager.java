package itom.framework.http;

import static itom.framework.http.ITOMHttpConstants.DEFAULT_CLIENT;
import static itom.framework.http.ITOMHttpConstants.DEFAULT_RESPONSE_TIMEOUT_DOWNLOAD;
import static itom.framework.http.ITOMHttpConstants.DOWNLOAD_MANAGER_CLIENT;
import static itom.framework.http.ITOMHttpConstants.TRUST_ALL_CLIENT;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Singleton manager for HTTP clients used across different areas. Maintains
 * defined HTTP client - Default, TrustAll And Download Manager, for use. Holds
 * default client and provides mechanism to register custom HTTP clients
 * shutdown() method should be invoked before shutting down application to
 * release resources.
 */
public class ITOMHttpClientManager {

	/**
	 * Created lazily by getInstance(), whose class-level lock guards every read and write of this
	 * field.
	 */
	private static ITOMHttpClientManager instance = null;
	private static final Logger LOGGER = Logger.getLogger(ITOMHttpClientManager.class.getName());

	/*
	 * Map of named HTTP clients.
	 */
	private final Map<String, ITOMHttpClient> clients;

	/**
	 * The built-in clients are put in place before getInstance() returns, so lookups by the
	 * constant names find them from the first call.
	 */
	private ITOMHttpClientManager() {
		this.clients = new HashMap<>();
		this.init();
	}

	/**
	 * @return singleton instance of ITOMHttpClientManager
	 */
	public static synchronized ITOMHttpClientManager getInstance() {
		if (instance == null) {
			instance = new ITOMHttpClientManager();
		}

		return instance;
	}

	/**
	 * Initializes the manager with default HTTP clients.
	 */
	private void init() {
		// Clearing first makes init() leave exactly the three built-in clients, whatever the map
		// held before.
		this.clients.clear();

		// -------- Default Http Client -------- //
		this.clients.put(DEFAULT_CLIENT, ITOMHttpClientBuilder.create().build());

		// -------- TrustAll Http Client -------- //
		this.clients.put(TRUST_ALL_CLIENT, ITOMHttpClientBuilder.create().trustAllCertificates().build());

		// -------- Download Manager Client -------- //
		this.clients.put(DOWNLOAD_MANAGER_CLIENT, 
				ITOMHttpClientBuilder.create()
						.setTimeout(DEFAULT_RESPONSE_TIMEOUT_DOWNLOAD)
						.build());
		
		LOGGER.log(Level.INFO, "ITOMHttpClientManager.init() :: ITOMHttpClientManager has been initialized with default clients");
	}

	/**
	 * Registers a custom HttpClient for the specified group.
	 * 
	 * @param group  Group name for the client.
	 * @param client ITOMHttpClient instance to be registered.
	 * 
	 * @return true if the client was successfully registered, false if a client
	 *         with the name already exists.
	 */
	synchronized boolean registerClient(String group, ITOMHttpClient client) {
		// The first registration wins. A name already present, including the three built-in names,
		// is left unchanged and false is returned. HashMap accepts a null key, so a null group can
		// be registered once.
		if (this.clients.containsKey(group)) {
			return false;
		}

		this.clients.put(group, client);
		LOGGER.log(Level.INFO, "ITOMHttpClientManager.registerClient() :: Client registered for group : {0}", group);

		return true;
	}

	/**
	 * @return HTTP client registered for the given group, or {@code null} if none.
	 */
	synchronized ITOMHttpClient getDefaultClient(String group) {
		return this.clients.get(group);
	}

	/**
	 * Closes all registered HTTP clients and clears the ITOMHttpContextHolder
	 * singleton. Any exception thrown while closing is logged and stops the
	 * shutdown.
	 */
	public void shutdown() {
		try {
			for (ITOMHttpClient client : this.clients.values()) {
				// registerClient stores whatever it is given, so null values are possible here and
				// are skipped.
				if (client != null) {
					client.close();
				}
			}

			// Contexts are cleared only after every client closed without throwing. The single
			// catch means one failing close skips the remaining clients and the context clearing.
			LOGGER.log(Level.INFO, "ITOMHttpClientManager.shutdown() :: All clients have been closed");

			// Clear the ITOMHttpContextHolder singleton
			ITOMHttpContextHolder.getInstance().clearContexts();
		} catch (Exception ex) {
			LOGGER.log(Level.SEVERE,
					"ITOMHttpClientManager.shutdown() :: Error occurred while shutting down ITOMHttpClientManager ",
					ex);
		}
	}
}
