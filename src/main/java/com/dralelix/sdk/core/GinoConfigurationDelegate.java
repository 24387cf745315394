/*
 * Interface for supplying scan-included company identifiers and an advertisement.
 */
package com.dralelix.sdk.core;

import java.util.Set;

interface GinoConfigurationDelegate {
    Set<Integer> getScanIncludedCompanies();

    ConnectionContract.Advertisement getAdvertisement();
}
