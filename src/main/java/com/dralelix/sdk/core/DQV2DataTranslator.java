/*
 * Converts between DQData values and byte payloads for the properties of one DQUnit. getData turns
 * an outgoing DQData into an identifier and payload pair shaped by the property's write
 * configuration. The getDQData overloads and translateFastStructuredMessageData go the other way,
 * mapping received bytes to DQData for each DraleLixProperty. Numbers are sign-converted from the
 * channel configuration and then passed through the property's conversion formula. The fast
 * structured path requires setFastStructuredMessageConfiguration to be called first, because that
 * list defines how a payload is split into slices, one per identifier.
 */
package com.dralelix.sdk.core;

import android.util.Pair;
import android.util.SparseArray;

import com.dralelix.sdk.utils.ByteUtils;
import com.dralelix.sdk.utils.DQLog;
import com.dralelix.sdk.utils.FormulaParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

class DQV2DataTranslator {

    private static final String TAG = "DQV2DataTranslator";
    /**
     * Ordered layout of the slices in a fast structured payload. While it is null,
     * translateFastStructuredMessageData returns null.
     */
    private ArrayList<FastReplyStructure> mStructuredConfiguration;
    private DQUnit mUnit;

    DQV2DataTranslator(DQUnit unit) {
        mUnit = unit;
    }

    void setFastStructuredMessageConfiguration(ArrayList<FastReplyStructure> structure) {
        mStructuredConfiguration = structure;
    }

    /**
     * Returns null when any input is rejected: missing data or property, a property that is
     * unavailable or not writable, no write configuration, or an empty raw value. The first item
     * of the returned pair is the identifier from the write configuration.
     */
    Pair<Integer, byte[]> getData(DQData data, DQProperty property) {
        if (data == null || property == null) {
            DQLog.e(2, TAG, "getData error");
            return null;
        }

        if (!property.isAvailable()) {
            DQLog.i(2, TAG, "DQProperty {} not available", property.getName());
            return null;
        }

        // get the raw data
        byte[] rawData, payload;
        // The cast requires every property passed here to be a DraleLixProperty.
        DraleLixPropertyConfiguration conf = ((DraleLixProperty) property).getWritePropConf();
        if (!property.isWritable() || conf == null) {
            DQLog.w(2, TAG, "Trying to write a non-writable DQProperty: {}", property.getName());
            return null;
        }

        // expand DQData to the expected payload length
        final ByteArrayOutputStream output = new ByteArrayOutputStream();
        rawData = data.getRawValue();
        if (rawData == null || rawData.length == 0) {
            DQLog.w(2, TAG, "Unable to get raw data from DQData");
            return null;
        }

        // A positive payloadLength reshapes the raw bytes according to the data type. A
        // payloadLength of zero or less sends the bytes unchanged.
        if (conf.payloadLength > 0) {
            switch (conf.dataType) {
                case DQ_BOOLEAN:
                    // Every payload byte repeats the first raw byte; for example, payloadLength 2
                    // and raw {1} give {1, 1}.
                    payload = new byte[conf.payloadLength];
                    Arrays.fill(payload, rawData[0]);
                    break;

                case DQ_STRING:
                    // Arrays.copyOf cuts longer strings and pads shorter ones with zero bytes, so
                    // a 2-byte string with payloadLength 4 gives its 2 bytes followed by two
                    // zeros.
                    payload = Arrays.copyOf(rawData, conf.payloadLength);
                    break;

                case DQ_RAW:
                    // Raw values keep their full length; here payloadLength only decides that this
                    // branch is taken.
                    payload = Arrays.copyOf(rawData, rawData.length);
                    break;

                default:
                    // Numbers keep their last payloadLength bytes: raw {1, 2, 3, 4} with length 2
                    // gives i = 2 and payload {3, 4}. A raw value that is no longer than
                    // payloadLength is copied whole and not padded.
                    int i = rawData.length - conf.payloadLength;
                    if (i > 0) {
                        payload = new byte[conf.payloadLength];
                        System.arraycopy(rawData, i, payload, 0, conf.payloadLength);
                    } else {
                        payload = new byte[rawData.length];
                        System.arraycopy(rawData, 0, payload, 0, rawData.length);
                    }
                    break;
            }

            try {
                output.write(payload);
            } catch (IOException e) {
                DQLog.e(2, TAG, e.getMessage());
                return null;
            }
        } else {
            // TODO check the length with the respect to the property text-diagram
            try {
                output.write(rawData);
            } catch (IOException e) {
                DQLog.e(2, TAG, e.getMessage());
                return null;
            }
        }

        return new Pair<>((int) conf.identifier, output.toByteArray());
    }

    /**
     * Wraps the single frame in a one-item list, so both overloads decode the same way.
     */
    Map<DraleLixProperty, List<DQData>> getDQData(final byte[] datas, final int dralelixIdentifier) {
        return getDQData(Arrays.asList(new byte[][]{datas}), dralelixIdentifier);
    }

    /**
     * Every array in datas is decoded against the same read identifier, so all results land under
     * one property key, in list order. Returns null when datas is null, the unit is null, or no
     * DQObject is registered for the unit's objectId. Entries whose property is unknown,
     * unreadable or unconfigured are skipped, which can leave the map empty.
     */
    Map<DraleLixProperty, List<DQData>> getDQData(final List<byte[]> datas, int dralelixIdentifier) {
        if (datas == null) {
            DQLog.wtf(TAG, "parseReceivedIDs() called with null datas");
            return null;
        }

        // check if the unit is valid
        if (mUnit == null) {
            DQLog.wtf(TAG, "getDQData() called with null DQUnit");
            return null;
        }

        // check that the unit has a DQObject
        final DQObject o = SharedObjects.MAIN_INSTANCE.getDQObjectFromId(mUnit.objectId);
        if (o == null) {
            DQLog.wtf(TAG, "Cannot find a DQObject for the passed DQUnit {}", mUnit.toString());
            return null;
        }

        final Map<DraleLixProperty, List<DQData>> data = new HashMap<>();
        for (final byte[] d : datas) {
            // get the dralelix property of this data
            final DraleLixProperty prop = DraleLixProperty.getDraleLixPropertyForReadIdentifier(mUnit, (short) dralelixIdentifier);
            if (prop == null) {
                DQLog.e(TAG, "Cannot find a DraleLixProperty with read identifier {}", dralelixIdentifier);
                continue;
            }

            if (!prop.isReadable()) {
                DQLog.e(TAG, "DraleLixProperty {} is not readable! {}", prop.getName(), dralelixIdentifier);
                continue;
            }

            final DraleLixPropertyConfiguration conf = prop.getReadPropConf();
            if (conf == null) {
                // should never happen!!
                DQLog.e(TAG, "Why the hell a readable DraleLixProperty doesn't contain a readPropConf???");
                continue;
            }

            getExpectedReadPayloadLength(prop);
            DQData dqData;
            switch (prop.getReadDataType()) {
                case DQ_NUMBER:
                    // An empty DQ_NUMBER frame falls back to a raw DQData holding the empty array,
                    // because there are no bytes to convert.
                    if (d.length > 0) {
                        // lets apply the formula
                        long v = parseNumber(prop, d);
                        // The signed value from parseNumber is the formula's input, and the
                        // computed double becomes the DQData.
                        double result = FormulaParser.compute(conf.conversionFormula, v);
                        // lets fill it
                        dqData = new DQData(result);
                    } else {
                        dqData = new DQData(d);
                    }
                    break;

                case DQ_RAW:
                default:
                    // TODO circular buffer management
                    dqData = new DQData(d);
                    break;
            }

            // Creates the list the first time a property appears, so later frames append to it.
            if (data.get(prop) == null) {
                data.put(prop, new ArrayList<DQData>());
            }

            data.get(prop).add(dqData);
        }

        return data;
    }

    /**
     * Starts from the read configuration's payloadLength. For a channel configuration of type 0
     * with a positive len, it uses len bits rounded up to whole bytes instead: len 12 gives 12 / 8
     * + 1 = 2, and len 16 gives exactly 2.
     */
    private int getExpectedReadPayloadLength(final DraleLixProperty prop) {
        int payloadLength = prop.getReadPropConf().payloadLength;

        final JSONObject configuration = prop.getChannelProperty().configuration;
        final int type = configuration.optInt("type", -1);

        if (type == 0) {
            final int len = configuration.optInt("len", -1);
            if (len > 0) {
                payloadLength = (len / Byte.SIZE) + ((len % Byte.SIZE == 0) ? 0 : 1);
            }
        }

        return payloadLength;
    }

    /**
     * Makes the same checks as getDQData, but each SparseArray key is its own read identifier, so
     * one call can fill many properties. SparseArray keeps its keys sorted, so properties are
     * visited in ascending identifier order.
     */
    private HashMap<DraleLixProperty, List<DQData>> getFastDQData(SparseArray<byte[]> datas) {
        if (datas == null) {
            DQLog.wtf(TAG, "parseReceivedIDs() called with null datas");
            return null;
        }

        // check if the unit is valid
        if (mUnit == null) {
            DQLog.wtf(TAG, "getDQData() called with null DQUnit");
            return null;
        }

        // check that the unit has a DQObject
        DQObject o = SharedObjects.MAIN_INSTANCE.getDQObjectFromId(mUnit.objectId);
        if (o == null) {
            DQLog.wtf(TAG, "Cannot find a DQObject for the passed DQUnit {}", mUnit.toString());
            return null;
        }

        HashMap<DraleLixProperty, List<DQData>> data = new HashMap<>();
        for (int idx = 0; idx < datas.size(); idx++) {
            // set the relative dralelix property and extract the relative data
            int identifier = datas.keyAt(idx);
            byte[] d = datas.get(identifier);
            DraleLixProperty prop = DraleLixProperty.getDraleLixPropertyForReadIdentifier(mUnit, (short) identifier);
            if (prop == null) {
                DQLog.e(TAG, "Cannot find a DraleLixProperty with read identifier {}", identifier);
                continue;
            }

            if (!prop.isReadable()) {
                DQLog.e(TAG, "DraleLixProperty {} is not readable! {}", prop.getName(), identifier);
                continue;
            }

            DraleLixPropertyConfiguration conf = prop.getReadPropConf();
            if (conf == null) {
                // should never happen!!
                DQLog.e(TAG, "Why the hell a readable DraleLixProperty doesn't contain a readPropConf???");
                continue;
            }

            // When a length is configured and is shorter than d, only the last payloadLength bytes
            // are kept. For example, 4 received bytes with payloadLength 2 keep bytes 2 and 3. A
            // shorter d is left as it is.
            if (conf.payloadLength != 0 && conf.payloadLength != d.length && conf.payloadLength <= d.length) {
                DQLog.i(TAG, "taking the less significant {} bytes", conf.payloadLength);
                d = ByteUtils.getLastBytes(d, conf.payloadLength);
            }

            DQData dqData;
            switch (prop.getReadDataType()) {
                case DQ_NUMBER:
                    long number = 0L;
                    JSONObject json = prop.getChannelProperty().configuration;
                    long unsignedNumber;
                    try {
                        // An endian value of 0, or none, reads d in received order. Any other value
                        // reverses the bytes first.
                        int endianness = json.optInt("endian", 0);
                        if (endianness == 0) {
                            number = DQData.longForRaw(d);
                            unsignedNumber = DQData.longForRaw(d);
                        } else {
                            unsignedNumber = DQData.longForRaw(ByteUtils.reverseBytes(d));
                            number = unsignedNumber;
                        }
                        // For a signed channel of type 0, values above 2^len / 2 - 1 are reduced
                        // by 2^len, giving two's complement. For example, len 8 and 0xFF = 255
                        // exceed 127, so number becomes 255 - 256 = -1. If a required key is
                        // missing, the JSONException leaves number holding the unsigned value.
                        int type = json.getInt("type");
                        if (type == 0 && json.getBoolean("isSigned")) {
                            double maxPos = Math.pow(2, json.getInt("len")) / 2 - 1;
                            if (unsignedNumber > maxPos) {
                                number = unsignedNumber - (long) Math.pow(2, json.getInt("len"));
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // The formula runs in every case, including after a JSONException, on whatever
                    // value number holds.
                    double result = FormulaParser.compute(conf.conversionFormula, number);
                    dqData = new DQData(result);
                    break;

                case DQ_RAW:
                default:
                    // TODO circular buffer management
                    dqData = new DQData(d);
                    break;
            }

            if (data.get(prop) == null) {
                data.put(prop, new ArrayList<DQData>());
            }
            data.get(prop).add(dqData);
        }
        return data;
    }

    /**
     * Reads d as a whole with DQData.longForRaw, without reversing any bytes, then applies the
     * same signed conversion as the fast path. For example, len 12 and 0xFFF = 4095 exceed 2047,
     * which gives 4095 - 4096 = -1. Unsigned channels, other types and a JSONException all return
     * the unsigned value.
     */
    private long parseNumber(DraleLixProperty prop, byte[] d) {
        long result = DQData.longForRaw(d);
        long newResult = DQData.longForRaw(d);

        JSONObject obj = prop.getChannelProperty().configuration;
        try {
            int type = obj.getInt("type");
            if (type == 0 && obj.getBoolean("isSigned")) {
                double maxPos = Math.pow(2, obj.getInt("len")) / 2 - 1;
                if (newResult > maxPos) {
                    result = newResult - (long) Math.pow(2, obj.getInt("len"));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Skips the first payload byte, then gives each configured structure the next frs.length
     * bytes, in list order. For example, a 6-byte payload with lengths 2 and 3 yields bytes 1-2
     * and bytes 3-5. A third length of 1 fails the check, because 1 > 6 - 6, and the whole call
     * returns null. A negative length also ends the call with null.
     */
    HashMap<DraleLixProperty, List<DQData>> translateFastStructuredMessageData(byte[] payload) {
        if (payload == null || mStructuredConfiguration == null) {
            return null;
        }
        SparseArray<byte[]> result = new SparseArray<>();
        int index = 1;
        for (FastReplyStructure frs : mStructuredConfiguration) {
            if (frs.length < 0 || frs.length > payload.length - index) {
                DQLog.e(TAG, "Fast structured payload too short: {} bytes", payload.length);
                return null;
            }
            // The end index of copyOfRange is exclusive, so this takes exactly frs.length bytes. A
            // repeated identifier replaces the earlier slice in the SparseArray.
            result.put(frs.identifier, Arrays.copyOfRange(payload, index, frs.length + index));
            index += frs.length;
        }
        return getFastDQData(result);
    }
}
