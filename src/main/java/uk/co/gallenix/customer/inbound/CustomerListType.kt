package uk.co.gallenix.customer.inbound

import com.google.gson.reflect.TypeToken
import uk.co.gallenix.domain.Customer

// The Gson type of the customer API's list of customer updates
class CustomerListType : TypeToken<List<Customer>>()
