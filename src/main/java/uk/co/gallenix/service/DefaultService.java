/*
 * Wraps calls to a remote POS web service using the Jersey client. Each method builds a client,
 * usually adds HTTP Basic credentials (the configured user name with the password passed through
 * Utilities.decrypt, or the caller's own for login and the single subscription lookup), calls one
 * resource and unwraps the JSON reply. Replies arrive as an object with one named key, whose value
 * is taken out as text and mapped by Gson to a domain type. Most methods store their resource in
 * the static webResource field, and downloadClientApplication depends on getClientApplication
 * having set it first. getBasket also writes the fetched baskets into the local database through
 * the customer and basket DAOs.
 */
package uk.co.gallenix.service;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.reflect.TypeToken;
import com.openbravo.pos.customers.CustomerInfoExt;
import com.openbravo.pos.sales.DataLogicReceipts;
import com.openbravo.pos.ticket.ProductInfoExt;
import com.openbravo.pos.ticket.TicketInfo;
import com.openbravo.pos.ticket.TicketLineInfo;
import com.sun.jersey.api.client.Client;
import com.sun.jersey.api.client.ClientHandlerException;
import com.sun.jersey.api.client.ClientResponse;
import com.sun.jersey.api.client.WebResource;
import com.sun.jersey.api.client.config.ClientConfig;
import com.sun.jersey.api.client.filter.HTTPBasicAuthFilter;
import com.sun.jersey.core.util.MultivaluedMapImpl;
import com.sun.jersey.multipart.FormDataMultiPart;
import com.sun.jersey.multipart.file.FileDataBodyPart;
import com.sun.jersey.multipart.impl.MultiPartWriter;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.util.Collection;
import java.util.List;
import java.util.Properties;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;

import org.apache.log4j.Logger;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

import uk.co.gallenix.common.Utilities;
import uk.co.gallenix.controller.PosAppsProperties;
import uk.co.gallenix.customer.CustomerDao;
import uk.co.gallenix.customer.CustomerDaoJDBC;
import uk.co.gallenix.dao.BasketDao;
import uk.co.gallenix.dao.BasketDaoJDBC;
import uk.co.gallenix.domain.Basket;
import uk.co.gallenix.domain.ClientApplication;
import uk.co.gallenix.domain.Product;
import uk.co.gallenix.domain.ReceiptProduct;
import uk.co.gallenix.domain.Subscription;
import uk.co.gallenix.domain.SystemUser;

public class DefaultService
{
	static final Logger logger = Logger.getLogger(DefaultService.class);
	/**
	 * Shared by every instance and reassigned by most methods here, so its value is whatever
	 * resource the last call chose; downloadClientApplication reads it before replacing it.
	 */
	protected static WebResource webResource;
	/**
	 * Holds the reply of the latest uploadFile call on this instance, or null after a
	 * ClientHandlerException.
	 */
	protected String response = null;
	
	protected DataLogicReceipts dataLogicReceipts;
	
	/**
	 * Posts the new user's details as form fields and hands back the raw ClientResponse, so the
	 * caller reads the status and body rather than getting an exception on an error status.
	 */
	public static ClientResponse registerUser(String firstName, String lastName, String emailAddress
			, String password, String userType)
	{
		ClientConfig config = ClientHelper.configureClient();
		config.getClasses().add(FormDataMultiPart.class);
				
		Client client = Client.create(config);
		client.addFilter(new HTTPBasicAuthFilter(PosAppsProperties.getUserName(), Utilities.decrypt(PosAppsProperties.getPassword())));
		webResource = client
				.resource("https://pos-service.example/services/pos")
				.path("register");

        MultivaluedMap formData = new MultivaluedMapImpl();
        formData.add("firstName", firstName);
        formData.add("lastName", lastName);
        formData.add("emailAddress", emailAddress);
        formData.add("password", password);
        formData.add("userType", userType);

        // Posting with ClientResponse.class as the return type means Jersey does not throw for a
        // non-success status; the fields go URL-encoded, not as multipart.
        ClientResponse response = webResource.type(MediaType.APPLICATION_FORM_URLENCODED_TYPE)
                														.post(ClientResponse.class, formData);
        
		client.destroy();
		
		return response;
	}

	/**
	 * Returns the SystemUser from the login reply, or null when either argument is null or
	 * anything in the request or parsing throws.
	 */
	public static SystemUser loginUser(String emailAddress, String password)
	{
		if(emailAddress == null || password == null)
		{
			return null;
		}
		else
		{
			Client client = ClientHelper.createClient();
			// Authenticates with the caller's own email and password rather than the configured
			// service account, so a wrong password fails the request itself.
			client.addFilter(new HTTPBasicAuthFilter(emailAddress, password));
					
			webResource = client
					.resource("https://pos-service.example/services/pos/login");
	
	        MultivaluedMap formData = new MultivaluedMapImpl();
	        // The email is also sent as the subscriber query parameter.
	        formData.add("subscriber", emailAddress);

			try
			{
				String json = webResource.queryParams(formData).get(String.class);
		        JSONObject jsonObject = (JSONObject) JSONValue.parse(json);
		        
		        // A reply with no systemUser key makes toString throw, and that lands in the catch
		        // below, so it too yields null.
		        String systemUserJson = jsonObject.get("systemUser").toString();
		        
		        Gson gson = new Gson();
		        
				SystemUser systemUser = gson.fromJson(systemUserJson, SystemUser.class);
				
				return systemUser;
			}
			catch(Exception e)
			{
				// The exception goes only to standard output, not the logger; the caller just sees
				// null.
				System.out.println(e);
				return null;
			}
		}
	}
	
	
	/**
	 * Uploads a receipt file and related fields as multipart form data and returns the server's
	 * reply text.
	 */
	public String uploadFile(File file, String customerEmail, String systemUserEmail, String password)
    {
		try
		{
			ClientConfig clientConfig = ClientHelper.configureClient();
			clientConfig.getClasses().add(MultiPartWriter.class);
			
			Client client = Client.create(clientConfig);
			client.addFilter(new HTTPBasicAuthFilter(PosAppsProperties.getUserName(), Utilities.decrypt(PosAppsProperties.getPassword())));
	        webResource = client
	        		.resource("https://pos-service.example/services/pos")
	                .path("receipt");
	        
			FormDataMultiPart multiPart = new FormDataMultiPart();
			
			// Each part is added only when its argument is non-null, so absent values are left out
			// of the request rather than sent empty.
			if (file != null)
	        {
				multiPart.bodyPart(new FileDataBodyPart("file", file, MediaType.MULTIPART_FORM_DATA_TYPE));
	        }
			if (customerEmail != null)
	        {
				multiPart.field("customerEmail", customerEmail);
	        }
			if (systemUserEmail != null)
	        {
				multiPart.field("systemUserEmail", systemUserEmail);
	        }
			if (password != null)
	        {
				multiPart.field("password", password);
	        }

	        // get-with-String style posting throws for an error status; only
	        // ClientHandlerException is caught below, so other failures reach the caller.
	        response = webResource.type(MediaType.MULTIPART_FORM_DATA_TYPE).post(String.class, multiPart);
	
	        client.destroy();
		}
		catch(ClientHandlerException e)
		{
			logger.debug("************************************");
			logger.debug("ClientHandlerException !!!");
			logger.debug("************************************");
			logger.debug(e);
			// no receipt id: this upload failed
			response = null;
		}
		
        return response;
    }
	
	/**
	 * Fetches every subscription for the given system user id, which is appended to the admin
	 * path.
	 */
	public static Collection<Subscription> getSubscriptions(int systemUserId)
	{
		Collection<Subscription> subscriptions = null;
		
		Client client = ClientHelper.createClient();
		client.addFilter(new HTTPBasicAuthFilter(PosAppsProperties.getUserName(), Utilities.decrypt(PosAppsProperties.getPassword())));
				
		webResource = client
				.resource("https://pos-service.example/services/admin/subscriptions/" + systemUserId);

		String json = webResource.accept("application/json")
                .get(String.class);
        // There is no exception handling here, so a failed request or a reply without a
        // subscription key propagates to the caller.
        JSONObject jsonObject = (JSONObject) JSONValue.parse(json);
        
        String subscriptionJson = jsonObject.get("subscription").toString();
        
        Gson gson = new Gson();
        
        // Gson needs the TypeToken because the element type of a generic Collection is erased at
        // run time; a plain Collection.class would not yield Subscription objects.
        Type collectionType = new TypeToken<Collection<Subscription>>(){}.getType();
        System.out.println("Collection : " + collectionType.toString());
        subscriptions = gson.fromJson(subscriptionJson, collectionType);

		return subscriptions;
	}
	
	/**
	 * Looks up one subscription; the email is both the Basic auth user name and the last path
	 * segment.
	 */
	public static Subscription getSubscription(String subscriberEmail, String password)
	{
		Client client = ClientHelper.createClient();
		client.addFilter(new HTTPBasicAuthFilter(subscriberEmail, password));
		webResource = client
				.resource("https://pos-service.example/services/pos/subscription/" + subscriberEmail);

	       String json = webResource.accept("application/json")
                   .get(String.class);
	        JSONObject jsonObject = (JSONObject) JSONValue.parse(json);
	        
	        String subscriptionJson = jsonObject.get("subscription").toString();
	        
	        Gson gson = new Gson();
	        
			Subscription subscription = gson.fromJson(subscriptionJson, Subscription.class);
	        
	        return subscription;
	}
	
	/**
	 * Uses a local WebResource, so unlike most methods here it leaves the shared static field
	 * unchanged.
	 */
	public Collection<Product> getAllProducts()
	{
		Client client = ClientHelper.createClient();
		client.addFilter(new HTTPBasicAuthFilter(PosAppsProperties.getUserName(), Utilities.decrypt(PosAppsProperties.getPassword())));
				
		WebResource webResource = client
        	           .resource("https://pos-service.example/services/pos/products");

        ClientResponse response = webResource.accept("application/json").get(ClientResponse.class);
        // The body is read whatever the status, so an error reply without a product key fails at
        // the next toString.
        String json = response.getEntity(String.class);
        JSONObject jsonObject = (JSONObject) JSONValue.parse(json);
        
        String productsJson = jsonObject.get("product").toString();
        
        Gson gson = new Gson();
        
        Type collectionType = new TypeToken<Collection<Product>>(){}.getType();
        
        Collection<Product> products = gson.fromJson(productsJson, collectionType);
		
		return products;
	}
	
	// Fetches the remote baskets and stores each one locally as a layaway ticket
	public void getBasket()
	{
		CustomerDao customerDao = new CustomerDaoJDBC();
		
		Client client = ClientHelper.createClient();
		client.addFilter(new HTTPBasicAuthFilter(PosAppsProperties.getUserName(), Utilities.decrypt(PosAppsProperties.getPassword())));
		WebResource webResource = client
				.resource("https://pos-service.example/services/pos/basket/POS");

		ClientResponse response = webResource.accept("application/json").get(ClientResponse.class);
		String json = response.getEntity(String.class);
		JSONObject jsonObject = (JSONObject) JSONValue.parse(json);

		String basketsJson = jsonObject.get("basket").toString();

		Gson gson = new Gson();

		Type collectionType = new TypeToken<Collection<Basket>>(){}.getType();

		Collection<Basket> baskets = gson.fromJson(basketsJson, collectionType);

		// Each basket becomes one layaway ticket, saved under a name like "Ann Lee [R42]" for
		// first name Ann, last name Lee and reference R42.
		for(Basket basket : baskets)
		{
			String basketName = basket.getFirstName() + " " +  basket.getLastName() + " [" +  basket.getReference() + "]";
			
			TicketInfo layaway = new TicketInfo();
			
			// The basket's system user id, as a string, is used as the local customer id.
			CustomerInfoExt customer = customerDao.getCustomerById(basket.getSystemUserId().toString());

			// A missing customer is created from the basket's name and email so the ticket refers
			// to a stored customer record.
			if(customer == null)
			{
				customer = new CustomerInfoExt(basket.getSystemUserId().toString());
				customer.setFirstname(basket.getFirstName());
				customer.setLastname(basket.getLastName());
				customer.setCemail(basket.getEmailAddress());
				customerDao.createCustomer(customer);
			}
			
			layaway.setCustomer(customer);
			
			// One ticket line per basket product, with the product's multiplier as quantity and
			// its sell price as the line price.
			for(Product p : basket.getProducts())
			{
				ProductInfoExt product = new ProductInfoExt();
				product.setID(String.valueOf(p.getId()));
				product.setReference(p.getReference());
				product.setCode(p.getCode());
				product.setName(p.getName());
				product.setPriceBuy(p.getPriceBuy());
				product.setPriceSell(p.getPriceSell());
				product.setCategoryID(p.getCategory());
				product.setTaxCategoryID("001");
				product.setCom(false);
				product.setScale(false);
				Properties props = new Properties();
				props.setProperty("Name", "value");
				TicketLineInfo ticketLineInfo = new TicketLineInfo(product, p.getMultiplier(), product.getPriceSell(), null, props);
				
				layaway.addLine(ticketLineInfo);
			}

			BasketDao basketDao = new BasketDaoJDBC();
			
			try
			{
				// A failed save is only logged and the loop goes on, so baskets saved earlier stay
				// saved and later ones are still tried.
				basketDao.saveBasket(layaway, basketName);
			}
			catch(Exception ex)
			{
				logger.debug("SQL Exception : " + ex);
			}
		}
	}
	
	
	/**
	 * Reads the client application record and leaves its resource in the static webResource field
	 * for downloadClientApplication.
	 */
	public ClientApplication getClientApplication()
	{
		logger.debug("getClientApplication !!!!");
		logger.debug(PosAppsProperties.getUserName());
		Client client = ClientHelper.createClient();
		client.addFilter(new HTTPBasicAuthFilter(PosAppsProperties.getUserName(), Utilities.decrypt(PosAppsProperties.getPassword())));
				
		webResource = client
				.resource("https://pos-service.example/services/pos/clientapplication/Unicenta");

		String json = webResource.accept("application/json")
                .get(String.class);
        JSONObject jsonObject = (JSONObject) JSONValue.parse(json);
        
        String clientApplicationJson = jsonObject.get("clientApplication").toString();
        
        Gson gson = new Gson();
        
		ClientApplication clientApplication = gson.fromJson(clientApplicationJson, ClientApplication.class);

		return clientApplication;
	}
	
	public InputStream downloadClientApplication()
	{
		logger.debug("Start Download client service");
		// Requests the resource set by the previous call before switching to the download service
	    ClientResponse response = webResource.accept("application/octet-stream").get(ClientResponse.class);
        // The whole body of that first request is read as text and logged, then discarded.
        String textEntity = response.getEntity(String.class);
        logger.debug(textEntity);
        
        Client client = ClientHelper.createClient();
		client.addFilter(new HTTPBasicAuthFilter(PosAppsProperties.getUserName(), Utilities.decrypt(PosAppsProperties.getPassword())));
		
		webResource = client
				.resource("https://pos-service.example/services/pos/clientapplication/download/Unicenta");
		
		// The caller owns the returned stream and must close it.
		InputStream inputStream = webResource.accept("application/octet-stream").get(InputStream.class);
		
		return inputStream;
	}
	
	/**
	 * Sends the receipt products as JSON and returns the server's reply text.
	 */
	public String saveReceiptProducts(List<ReceiptProduct> receiptProducts)
	{
		Client client = ClientHelper.createClient();
		client.addFilter(new HTTPBasicAuthFilter(PosAppsProperties.getUserName(), Utilities.decrypt(PosAppsProperties.getPassword())));

		webResource = client
				.resource("https://pos-service.example/services/pos/receiptproducts");

		Gson gson = new Gson();
		JsonElement jsonElement = gson.toJsonTree(receiptProducts);
		JSONObject jsonObject = new JSONObject();
		// The Gson tree is placed under the receiptProduct key of a json-simple object;
		// json-simple writes unknown values with their toString, and a Gson JsonElement's toString
		// is its JSON text, so the tree is embedded as JSON.
		jsonObject.put("receiptProduct", jsonElement);
		
		String json = jsonObject.toString();
		logger.debug("receiptProduct JSON");
		logger.debug(json);
		
		return webResource.type("application/json")
                .post(String.class, json);
	}
	
	/**
	 * Asks the service to send a password for the given email; no credentials are attached, and
	 * the reply is only logged, never returned.
	 */
	public static void requestPassword(String emailAddress)
	{
		Client client = ClientHelper.createClient();
		webResource = client
				.resource("https://pos-service.example/services/pos/sendpassword/" + emailAddress);
		ClientResponse response = webResource.accept("application/octet-stream").get(ClientResponse.class);
		logger.debug(response);
	}
}
