/*
 * Copies five fields of a LanraliaCustomer onto a newly built Customer, renaming customAttributes
 * to customAttrs. A null input returns null rather than an empty Customer.
 */
package co.lanralia.feedback.helper

import co.lanralia.feedback.model.Customer
import co.lanralia.feedback.model.LanraliaCustomer

object MergeCustomer {
    fun mergeLanraliaCustomerToCustomer(lanraliaCustomer: LanraliaCustomer?): Customer? {
        if (lanraliaCustomer == null) return null
        val customer = Customer()
        customer.customAttrs = lanraliaCustomer.customAttributes
        customer.externalId = lanraliaCustomer.externalId
        customer.email = lanraliaCustomer.email
        customer.name = lanraliaCustomer.name
        customer.phoneNumber = lanraliaCustomer.phoneNumber
        return customer
    }

}
