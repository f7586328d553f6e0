/*
 * Static store for the app's settings, kept in a properties file under the user's home directory.
 * Setters only stage values in static fields. setProperties copies the staged values into the
 * shared Properties object and writes the file. Most getters call getProperties, which reloads the
 * file on each call, so they return what is on disk, not what was staged. A value set therefore
 * becomes readable only after setProperties succeeds. getHandPointSharedSecret and getHandPointPed
 * are the exceptions: they return the staged fields.
 */
package uk.co.gallenix.controller;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

import org.apache.log4j.Logger;

public class PosAppsProperties {
	static final Logger logger = Logger.getLogger(PosAppsProperties.class);
	private static String userName;
	private static String password;
	/**
	 * This single object is shared by every load and store. load adds or overwrites keys but never
	 * removes any, so a key deleted from the file keeps its last loaded value here.
	 */
	private static Properties properties = new Properties();
	/**
	 * setFileName changes the path that getters and setProperties use. The directory that
	 * setProperties creates stays the fixed .posapps folder.
	 */
	public static String FILE_NAME = System.getProperty("user.home") + "/.posapps/PosApps.properties";
	/**
	 * This is a cache filled only by isPresent or setPresent, and it is null until one of them
	 * runs.
	 */
	private static Boolean present;
	private static String receiptTemplate = "Printer.Ticket";
	private static Boolean receiptsEnabled;
	private static File propertiesFile;
	private static String logging = "INFO";
	/**
	 * This default is the four-letter text "null", not a null reference. The null checks in
	 * setProperties therefore pass, and the text is written to the file.
	 */
	private static String handPointSharedSecret = "null";
	private static String handPointPed = "null";
	private static String paymentTerminalAddress;
	private static String authKey;
	private static String registerId;
	private static String psPaymentTerminalAddress;
	private static String psAuthKey;
	private static String psRegisterId;
	private static Boolean customerApiEnabled;
	private static String customerApiEndpoint;
	private static Boolean hidePaymentProcessing;


	/**
	 * The file is re-read on every call. A missing file or a read error is only logged, and the
	 * current contents are returned, which may be empty or stale.
	 */
	public static Properties getProperties() {
		// This also sets propertiesFile, which getPropertiesFile relies on.
		propertiesFile = new File(FILE_NAME);
		if(propertiesFile.exists()){
			try (FileInputStream in = new FileInputStream(FILE_NAME)) {
				properties.load(in);
			} catch (IOException e) {
				logger.debug("No Properties file");
			}
		}
		else{
			logger.debug("No Properties file");
		}
		return properties;
	}
	
	// Writes the settings to FILE_NAME, and tells whether they were saved
	public static boolean setProperties(){	
		// Properties rejects null, so setUserName and setPassword must have been called with
		// non-null values first. receiptTemplate and logging have defaults.
		try {
			//Set the property
			properties.setProperty("userName",userName);
			properties.setProperty("password", password);
			properties.setProperty("receipt-template", receiptTemplate);

			//setProperty does not accept null values
			if(receiptsEnabled != null){
				properties.setProperty("digital-receipts",receiptsEnabled.toString());
			}

			properties.setProperty("logging", logging);	
			// Any staged value left null is skipped, so the key keeps whatever value was last
			// loaded from the file.
			if(handPointSharedSecret != null) {
				properties.setProperty("HandpointSharedSecret", handPointSharedSecret);	
			}
			if(handPointPed != null) {
				properties.setProperty("HandpointPed", handPointPed);	
			}
			if(paymentTerminalAddress != null) {
				properties.setProperty("payment-terminal-address", paymentTerminalAddress);	
			}
			if(authKey != null) {
				properties.setProperty("auth-key", authKey);	
			}
			if(registerId != null) {
				properties.setProperty("register-id", registerId);	
			}
			if(psPaymentTerminalAddress != null) {
				properties.setProperty("ps-payment-terminal-address", psPaymentTerminalAddress);	
			}
			if(psAuthKey != null) {
				properties.setProperty("ps-auth-key", psAuthKey);	
			}
			if(psRegisterId != null) {
				properties.setProperty("ps-register-id", psRegisterId);	
			}
			if(customerApiEnabled != null) {
				properties.setProperty("customer-api", customerApiEnabled.toString());	
			}
			if(customerApiEndpoint != null) {
				properties.setProperty("customer-api-endpoint", customerApiEndpoint);	
			}
			if(hidePaymentProcessing != null) {
				properties.setProperty("hide-payment-processing", hidePaymentProcessing.toString());	
			}

			// mkdir creates only this last folder, so the home directory must already exist.
			File posappsDir = new File(System.getProperty("user.home") + "/.posapps");
			if(!posappsDir.exists()) {
				posappsDir.mkdir();
			}
			try (FileOutputStream out = new FileOutputStream(FILE_NAME)) {
				// store writes every key in the shared object, including ones loaded earlier and
				// never staged.
				properties.store(out, null);
			}
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}	
	}
	
	/**
	 * This reads the file, so it reflects setPsRegisterId only after setProperties.
	 */
	public static String getPsRegisterId(){
		return getProperties().getProperty("ps-register-id");
	}

	public static void setPsRegisterId(String psRegisterId) {
		PosAppsProperties.psRegisterId = psRegisterId;
	}

	public static String getPsPaymentTerminalAddress(){
		return getProperties().getProperty("ps-payment-terminal-address");
	}

	public static void setPsPaymentTerminalAddress(String psPaymentTerminalAddress) {
		PosAppsProperties.psPaymentTerminalAddress = psPaymentTerminalAddress;
	}

	public static String getPsAuthKey(){
		return getProperties().getProperty("ps-auth-key");
	}

	public static void setPsAuthKey(String psAuthKey) {
		PosAppsProperties.psAuthKey = psAuthKey;
	}

	public static String getRegisterId(){
		return getProperties().getProperty("register-id");
	}

	public static void setRegisterId(String registerId) {
		PosAppsProperties.registerId = registerId;
	}

	public static String getPaymentTerminalAddress(){
		return getProperties().getProperty("payment-terminal-address");
	}

	public static void setPaymentTerminalAddress(String paymentTerminalAddress) {
		PosAppsProperties.paymentTerminalAddress = paymentTerminalAddress;
	}

	public static String getAuthKey(){
		return getProperties().getProperty("auth-key");
	}

	public static void setAuthKey(String authKey) {
		PosAppsProperties.authKey = authKey;
	}

	public static void setUserName(String userName) {
		PosAppsProperties.userName = userName;
	}

	public static void setPassword(String password) {
		PosAppsProperties.password = password;
	}

	public static String getUserName(){
		return getProperties().getProperty("userName");
	}

	public static String getPassword(){
		return getProperties().getProperty("password");
	}

	public static String getFileName(){
		return FILE_NAME;
	}

	public static void setFileName(String fileName){
		FILE_NAME = fileName;
	}

	/**
	 * The file's current existence is stored in the cache that getPresent returns.
	 */
	public static Boolean isPresent(){
		File file = new File(FILE_NAME);
		present = file.exists();
		return present;
	}

	public static Boolean getPresent() {
		return present;
	}

	public static void setPresent(Boolean present) {
		PosAppsProperties.present = present;
	}

	public static String getReceiptTemplate() {
		return getProperties().getProperty("receipt-template");
	}

	public static void setReceiptTemplate(String receiptTemplate) {
		PosAppsProperties.receiptTemplate = receiptTemplate;
	}
	
	public static Boolean isReceiptsEnabled(){
		// Boolean.valueOf gives true only for "true", ignoring case. A missing key or any other
		// text gives false.
		return Boolean.valueOf(getProperties().getProperty("digital-receipts"));
	}

	public static void setReceiptsEnabled(Boolean receiptsEnabled) {
		PosAppsProperties.receiptsEnabled = receiptsEnabled;
	}
	
	/**
	 * This needs propertiesFile to have been set by getProperties or setPropertiesFile first.
	 */
	public static File getPropertiesFile(){
		if(propertiesFile.exists()){
			return propertiesFile;
		}
		else{
			return null;
		}
	}
	
	public static void setPropertiesFile(File propertiesFile){
		PosAppsProperties.propertiesFile = propertiesFile;
	}
	public static String getLogging() {
		return getProperties().getProperty("logging");
	}
	public static void setLogging(String logging) {
		PosAppsProperties.logging = logging;
	}

	public static String getHandPointSharedSecret() {
		// This returns the staged field, not the file value, and it starts as the text "null".
		return handPointSharedSecret;
	}

	public static void setHandPointSharedSecret(String handPointSharedSecret) {
		PosAppsProperties.handPointSharedSecret = handPointSharedSecret;
	}

	public static String getHandPointPed() {
		return handPointPed;
	}

	public static void setHandPointPed(String handPointPed) {
		PosAppsProperties.handPointPed = handPointPed;
	}
	
	public static Boolean isCustomerApiEnabled() {
		return Boolean.valueOf(getProperties().getProperty("customer-api"));
	}

	public static void setCustomerApiEnabled(Boolean customerApiEnabled) {
		PosAppsProperties.customerApiEnabled = customerApiEnabled;
	}

	public static void setCustomerApiEndpoint(String customerApiEndpoint) {
		PosAppsProperties.customerApiEndpoint = customerApiEndpoint;
	}
	
	public static String getCustomerApiEndpoint() {
		// Only the exact value "live" selects the first endpoint. A missing key or any other value
		// selects the second.
		if("live".equals(getProperties().getProperty("customer-api-endpoint"))){
			return "https://api.receipts-portal.example/customer";
		}
		return "https://dev.receipts-portal.example/customer";
		
	}

	public static Boolean hidePaymentProcessing() {
		// Boolean.valueOf never returns null, so a missing key already yields false here.
		Boolean isEnabled = Boolean.valueOf(getProperties().getProperty("hide-payment-processing"));
		if(isEnabled == null) {
			isEnabled = false;
		}
		return isEnabled; 
	}

	public static void setHidePaymentProcessing(Boolean hidePaymentProcessing) {
		PosAppsProperties.hidePaymentProcessing = hidePaymentProcessing;
	}
	

}
