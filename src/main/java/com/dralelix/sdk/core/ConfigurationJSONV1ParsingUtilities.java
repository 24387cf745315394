package com.dralelix.sdk.core;

import com.dralelix.sdk.utils.DQLog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads the configuration JSON of a unit, version 1: the format GinoConfigurationManager.marshal
 * writes and GinoSupportUtils.preheatCachedConfiguration caches as "DQObject-" + serial
 * (objectName, serialNumber, visibility, unitType, objectProperties; see GinoConfiguration).
 */
class ConfigurationJSONV1ParsingUtilities {

    private static final String TAG = "ConfigurationJSONV1ParsingUtilities";

    /**
     * Gives the object its name and visibility from the JSON and, when its unit (the one whose
     * serial is the object id) has no properties on the object yet, the unit's properties. False
     * when the JSON does not parse or has no objectName; the object is then left unchanged.
     */
    static boolean updateDQObjectInfoFromJSON(DQObject object, String json) {
        String name;
        String visibility;
        try {
            JSONObject root = new JSONObject(json);
            name = root.getString("objectName");
            visibility = root.optString("visibility", null);
        } catch (JSONException e) {
            DQLog.e(TAG, "Cannot parse the info of DQObject {}: {}", object.getObjectId(), e.getMessage());
            return false;
        }

        DQUnit unit = SharedObjects.MAIN_INSTANCE.getDQUnitFromSerial(object.getObjectId());
        if (unit != null && !object.dralelixUnits.contains(unit)) {
            List<DQProperty> properties = getPropertiesFromJSON(unit, json);
            if (properties == null) {
                return false;
            }
            object.registerNewProperties(unit, properties);
        }

        object.setName(name);
        object.setVisibility(visibility);
        return true;
    }

    /**
     * Builds one DraleLixProperty of the unit per "objectProperties" entry; null when the JSON does
     * not parse.
     */
    static List<DQProperty> getPropertiesFromJSON(DQUnit unit, String json) {
        List<DQProperty> properties = new ArrayList<>();
        try {
            JSONArray entries = new JSONObject(json).getJSONArray("objectProperties");
            for (int i = 0; i < entries.length(); i++) {
                JSONObject entry = entries.getJSONObject(i);
                JSONObject channel = entry.getJSONObject("channel");
                properties.add(new DraleLixProperty(
                        entry.getString("propertyName"),
                        entry.optString("propertyUm", ""),
                        unit,
                        new DQV2PropertyChannel(new DQV2Channel(channel.getInt("type"), channel.getInt("id")), channel),
                        getPropertyConfiguration(entry.optJSONObject("propertyReadConf")),
                        getPropertyConfiguration(entry.optJSONObject("propertyWriteConf"))));
            }
        } catch (JSONException | IndexOutOfBoundsException e) {
            DQLog.e(TAG, "Cannot parse the properties of DQUnit {}: {}", unit.serial, e.getMessage());
            return null;
        }
        return properties;
    }

    /**
     * dataType is the DQDataType ordinal; an unknown code fails the parse.
     */
    private static DraleLixPropertyConfiguration getPropertyConfiguration(JSONObject conf) throws JSONException {
        if (conf == null) {
            return null;
        }
        List<FormulaV1> formula = new ArrayList<>();
        JSONArray steps = conf.optJSONArray("conversionFormulas");
        for (int i = 0; steps != null && i < steps.length(); i++) {
            JSONObject step = steps.getJSONObject(i);
            formula.add(new FormulaV1(getOperand(step.getJSONObject("firstOperand")),
                    getOperand(step.getJSONObject("secondOperand")),
                    step.getInt("operator"), step.getString("resultKey")));
        }
        return new DraleLixPropertyConfiguration(DQDataType.values()[conf.getInt("dataType")],
                conf.getInt("payloadLen"), conf.getLong("identifier"), formula);
    }

    /**
     * Operand type 0 is a variable name, 1 a number.
     */
    private static FormulaV1Operand getOperand(JSONObject operand) throws JSONException {
        return operand.getInt("type") == 0
                ? new FormulaV1Operand(operand.getString("value"))
                : new FormulaV1Operand(operand.getDouble("value"));
    }
}
