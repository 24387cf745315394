package com.dralelix.sdk.core;

import java.util.List;

/**
 * Read or write side of a DraleLixProperty ("propertyReadConf" / "propertyWriteConf" in the
 * configuration JSON): value type, payload length in bytes (0 = any), the property id used on the
 * wire, and the steps that turn a raw number into the value (empty when there are none).
 */
class DraleLixPropertyConfiguration {
    final DQDataType dataType;
    final int payloadLength;
    final long identifier;
    final List<FormulaV1> conversionFormula;

    DraleLixPropertyConfiguration(DQDataType dataType, int payloadLength, long identifier, List<FormulaV1> conversionFormula) {
        this.dataType = dataType;
        this.payloadLength = payloadLength;
        this.identifier = identifier;
        this.conversionFormula = conversionFormula;
    }
}
