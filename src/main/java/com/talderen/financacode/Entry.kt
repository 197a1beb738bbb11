/*
 * Holds one ledger row as Ledger.all reads it back.
 */
package com.talderen.financacode

data class Entry(val id: Long, val name: String, val amount: Long, val kind: String, val month: String)
