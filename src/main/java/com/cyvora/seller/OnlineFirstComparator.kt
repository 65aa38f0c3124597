package com.cyvora.seller

// Sorts catalog devices by online state, descending (online devices first)
class OnlineFirstComparator : Comparator<ApiClient.CatalogDevice> {
    override fun compare(o1: ApiClient.CatalogDevice, o2: ApiClient.CatalogDevice): Int {
        // Operands are swapped so true sorts before false, reversing the natural Boolean order.
        return compareValues(o2.online, o1.online)
    }
}
