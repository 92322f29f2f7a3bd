/*
 * Pairs a customer integer and a trip integer in a MainModel subtype that compares by value.
 */
package com.mitato.vamos.model.output

import com.mitato.vamos.main.MainModel

data class BeepToCustomer(val customer: Int, val trip: Int) : MainModel()
