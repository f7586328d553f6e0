/*
 * Polls the customer API for this device every 15 seconds and applies each returned change to the
 * local store through CustomerDao. The last entry in a customer's devices list decides whether it
 * is created, updated or deleted. Each local change that succeeds is then passed to
 * CustomerServiceOutbound with the same device. Polling stops once stop is set to STOP_SIGNAL.
 */
package uk.co.gallenix.customer.inbound

import com.github.kittinunf.fuel.core.extensions.authenticate
import com.github.kittinunf.fuel.httpGet
import com.google.gson.Gson
import com.sun.jersey.api.client.WebResource
import uk.co.gallenix.common.Utilities
import uk.co.gallenix.controller.PosAppsProperties
import uk.co.gallenix.customer.CustomerDao
import uk.co.gallenix.customer.CustomerDaoJDBC
import uk.co.gallenix.customer.outbound.CustomerServiceOutbound
import uk.co.gallenix.domain.Customer

class CustomerServiceInbound(val device: String) : Runnable {

    lateinit var webResource: WebResource
    val customerDao: CustomerDao = CustomerDaoJDBC()
    val customerServiceOutbound: CustomerServiceOutbound = CustomerServiceOutbound()
    val STOP_SIGNAL = "STOP"
    var stop = "running"

    override fun run() {

        // The flag is checked only between rounds, so setting it ends the loop after the current
        // sleep.
        while(stop != STOP_SIGNAL) {
            val customerUpdates = getCustomerUpdates(device)
            customerUpdates.forEach { customer ->
                val deviceEvent =  customer.devices.last().event
                // Events other than these three are ignored.
                when (deviceEvent) {
                    "updated" -> updateCustomer(device, customer)
                    "created" -> createCustomer(device, customer)
                    "deleted" -> deleteCustomer(device, customer)
                }

            }
            Thread.sleep(15000) // wait 15 seconds then repeat customer update
        }
    }

    fun createCustomer(device: String, customer: Customer): String {
        println("Inbound: creating customer -> ${customer.emailAddress}")
        // Outbound is called only when the local write succeeds; the method returns "OK" either
        // way.
        if (customerDao.createCustomer(customer)) {
            customerServiceOutbound.createCustomer(device, customer)
        }
        return "OK"
    }

    fun updateCustomer(device: String, customer: Customer): String {
        println("Inbound: updating customer-> ${customer.emailAddress}")

        if (customerDao.updateCustomer(customer)) {
            customerServiceOutbound.updateCustomer(device, customer)
        }
        return "OK"
    }

    fun deleteCustomer(device: String, customer: Customer): String {
        println("Inbound: deleting customer-> ${customer.emailAddress}")
        if (customerDao.deleteCustomer(customer.emailAddress)) {
            customerServiceOutbound.deleteCustomer(device, customer.emailAddress)
        }
        return "OK"
    }

    fun getCustomerUpdates(device: String): List<Customer> {

        try {
            println("Get customer updates request: ${PosAppsProperties.getCustomerApiEndpoint()}")

            // Sends a GET with a device query parameter, authenticated with the stored username
            // and the decrypted password.
            val (request, response, result) = PosAppsProperties.getCustomerApiEndpoint()
                    .httpGet(listOf("device" to device))
                    .authenticate(PosAppsProperties.getUserName(), Utilities.decrypt(PosAppsProperties.getPassword()))
                    .responseString()

            println("Get customer updates response: $response")

            val type = CustomerListType().getType()

            // result.get() throws on a failed request, and the catch below handles it.
            return Gson().fromJson(result.get(), type)

        } catch (ex: Exception) {
            println("Error getting customer updates: $ex")

            // On any failure this returns a list holding one default Customer rather than an empty
            // list.
            return mutableListOf(Customer())
        }
    }
}
