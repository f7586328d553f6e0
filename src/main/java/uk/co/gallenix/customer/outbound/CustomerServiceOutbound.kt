/*
 * Sends customer create, update and delete calls to the customer API endpoint read from
 * PosAppsProperties, and tags each call with the caller's device. Every method builds a Fuel
 * request with the same two timeouts and basic authentication. That authentication uses the
 * configured user name and the decrypted password. Each method then runs the request synchronously
 * with responseString, prints the request and the response, and turns the outcome into a Boolean.
 * Create and update send the customer as Gson JSON, while delete sends only the email address.
 */
package uk.co.gallenix.customer.outbound

import com.github.kittinunf.fuel.core.Request
import com.github.kittinunf.fuel.core.extensions.authenticate
import com.github.kittinunf.fuel.httpDelete
import com.github.kittinunf.fuel.httpPost
import com.github.kittinunf.fuel.httpPut
import com.google.gson.Gson
import uk.co.gallenix.common.Utilities
import uk.co.gallenix.controller.PosAppsProperties
import uk.co.gallenix.domain.Customer

class CustomerServiceOutbound {

    /**
     * Connect and read timeouts passed to Fuel in milliseconds, so each stage of a call may wait
     * up to 60 seconds.
     */
    private val TIMEOUT = 60000
    private val READ_TIMEOUT = 60000

    // Each call tells whether the customer API took the change
    fun createCustomer(device: String, customer: Customer): Boolean {
        var logMessage = "Outbound: Create customer-> " + customer.emailAddress
        println(logMessage)

        var request: Request

        try {
            // The device is appended as the only query parameter, so a device of T1 gives the
            // endpoint followed by ?device=T1.
            var createCustomerURL: String = PosAppsProperties.getCustomerApiEndpoint() + "?device=" + device

            request = createCustomerURL.httpPost()
                    .timeout(TIMEOUT)
                    .timeoutRead(READ_TIMEOUT)
                    .authenticate(PosAppsProperties.getUserName(), Utilities.decrypt(PosAppsProperties.getPassword()))
                    .body(Gson().toJson(customer))

            // Blocks until the reply arrives. The destructured request shadows the outer variable,
            // so the log prints the request as Fuel returns it.
            val (request, response, result) = request.responseString()

            logMessage = "Create customer request : " + request
            println(logMessage)

            logMessage = "Create customer response : " + response
            println(logMessage)
            // Any 2xx status, 204 included, counts as accepted. Every other status returns false
            // without an exception.
            return response.statusCode in 200..299
        } catch (ex: Exception) {
            // Any exception from building or sending the request is printed and turned into false
            // rather than rethrown.
            logMessage = "Create customer request error: " + ex
            println(logMessage)
            return false
        }
    }

    fun updateCustomer (device: String, customer: Customer): Boolean {
        var logMessage = "Outbound: update customer-> " + customer.emailAddress
        println(logMessage)

        var request: Request

        try {
            var updateCustomerURL: String = PosAppsProperties.getCustomerApiEndpoint() + "?device=" + device
            // Same endpoint and device parameter as create; only the method differs, PUT instead
            // of POST.
            request = updateCustomerURL.httpPut()
                    .timeout(TIMEOUT)
                    .timeoutRead(READ_TIMEOUT)
                    .body(Gson().toJson(customer) )
                    .authenticate(PosAppsProperties.getUserName(), Utilities.decrypt(PosAppsProperties.getPassword()))

            val (request, response, result) = request.responseString()

            logMessage = "Update customer request : " + request
            println(logMessage)

            logMessage = "Update customer response : " + response
            println(logMessage)
            return response.statusCode in 200..299
        } catch (ex: Exception) {
            logMessage = "Update customer request error: " + ex
            println(logMessage)
            return false
        }
    }

    fun deleteCustomer (device: String, customerEmailAddress: String): Boolean {
        var logMessage = "Outbound: delete customer-> " + customerEmailAddress
        println(logMessage)

        var request: Request

        try {
            val deleteCustomerURL: String = PosAppsProperties.getCustomerApiEndpoint()
            // Device and email are handed to Fuel as a parameter list rather than concatenated
            // into the URL, and no body is sent.
            request = deleteCustomerURL.httpDelete(listOf("device" to device, "email" to customerEmailAddress))
                    .timeout(TIMEOUT)
                    .timeoutRead(READ_TIMEOUT)
                    .authenticate(PosAppsProperties.getUserName(), Utilities.decrypt(PosAppsProperties.getPassword()))

            val (request, response, result) = request.responseString()

            logMessage = "Delete customer request : " + request
            println(logMessage)

            logMessage = "Delete customer response : " + response
            println(logMessage)
            return response.statusCode in 200..299
        } catch (ex: Exception) {
            logMessage = "Delete customer request error: " + ex
            println(logMessage)
            return false
        }
    }
}
