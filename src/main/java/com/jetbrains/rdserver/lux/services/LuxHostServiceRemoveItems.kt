/*
 * Asks each connection in LuxHostConnection.allInstances, one after another, to remove the given
 * items from its cache.
 */
package com.jetbrains.rdserver.lux.services

internal class LuxHostServiceRemoveItems(private val items: List<Int>) {
    suspend fun invoke() {
        for (connection in LuxHostConnection.allInstances) {
            connection.removeItemsFromCache(items)
        }
    }
}
