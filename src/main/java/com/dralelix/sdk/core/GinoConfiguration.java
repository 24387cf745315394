package com.dralelix.sdk.core;

import com.fasterxml.jackson.annotation.JsonGetter;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSetter;

import java.util.List;

/**
 * The <code>Configuration</code> object is used to configure the GINO
 * module.
 * In order to configure the GINO Module you must define a <code>Configuration</code> object
 * you have to customize with Object Properties.
 * Moreover, you can decide if your object properties are using the 'public' space. The
 * Object name and the Serial number which you have associated will be available to be
 * discovered into the BLE GATT Table of GINO module.
 *
 * Each Property which you define with a <code>ObjectPropertyConf</code> object has that atrributes:
 *
 * 1) Name : Simple String that give the name to the identified property.
 *
 * 2) Read Configuration: Allows to decide the source (from internal sensors or from a vehicle bus) for the
 *    object property value
 *
 * 3) Write Configuration: Allows to decide which data to write on the CAN Bus.
 *
 * The structure of a <code>GinoConfiguration</code> is:
 *
 * <pre>
 *{
 *  "objectName": "NAME_OF_ME",
 *  "serialNumber": "SN_01234546",
 *  "visibility": "public",
 *  "unitType": 1,
 *  "objectProperties": [
 *     {
 *     "propertyName": "name",
 *     "propertyReadConf":  {
 *         "conversionFormulas":     [
 *                   {
 *                   "firstOperand":       {
 *                       "type": 0,
 *                       "value": "initialValue"
 *                   },
 *                   "operator": 3,
 *                   "resultKey": "result",
 *                   "secondOperand":       {
 *                       "type": 1,
 *                       "value": 2
 *                   }
 *               }
 *             ]
 *         },
 *     "channel":  {
 *             "messageId": 41,
 *             "startBit": 0,
 *             "endian": 0,
 *             "len": 5,
 *         "isSigned": true
 *     }
 *   }
 *]
 *}
 * </pre>
 *
 * Let's analyze the important parts. The <b>serialNumber</b> and the <b>objectName</b> are the attributes
 * you have to customize and will be available through BLE. The object have to be customized with the list
 * of <code>ObjectPropertyConf</code> which are objects we have seen earlier.
 * The SDK allows you to define property as public or private.
 *
 * @see GinoConfigurationManager
 */

public class GinoConfiguration
{
    /**
     * Information about which <code>ObjectProperty</code> to construct via
     * an associated <code>ChannelConf</code>
     *
     *  property name is a <b>String</b> which contains the name of <code>ObjectProperty</code>which
     *  you are going to construct from phisical attributes coming from <code>ChannelConf</code>
     *
     *  Channel Conf : is an object which contains all the information you need to construct the object, here
     *  you can specify the start bit , the number of byte to consider and the endianity of your data.
     *  This class is useful for both read and write mode.
     */
    public static class ObjectPropertyConf {
       /**
        * Property name describe which <code>ObjectProperty</code> to construct via
        * an associated <code>ChannelConf</code>
        */
        String propertyName;
        /**
         * Serialized under the key "channel" through the annotated getter, as in the structure
         * shown above; the field name never appears in the JSON.
         */
        ChannelConf channelConf;
       /** The Unit of mesure of the values of data in the object property name
        * it could be K, RPM, N*m and so on.
        */
        String propertyUm;
        /**
         * Either configuration may be null. The SDK link and GPS properties set exactly one of the
         * two, and signal properties set only the read one. A null one is left out of the JSON by
         * its getter.
         */
        PropertyConf propertyReadConf;
        PropertyConf propertyWriteConf;

      /**
       * Stores the given references as they are, with no null checks; a null read or write
       * configuration is allowed.
       */
      public ObjectPropertyConf(String propertyName, ChannelConf channelConf,
      PropertyConf propertyReadConf, PropertyConf propertyWriteConf, String propertyUm) {
         this.propertyName = propertyName;
         this.channelConf = channelConf;
         this.propertyUm = propertyUm;
         this.propertyReadConf = propertyReadConf;
         this.propertyWriteConf = propertyWriteConf;

      }

      /**
       * Takes only the name from the standard definition; the identifier goes on the PropertyConf,
       * built from the same definition.
       */
      ObjectPropertyConf(GinoContract.PropertyDef ginoProperty, ChannelConf channelConf, 
      PropertyConf propertyReadConf, PropertyConf propertyWriteConf, String propertyUm) {
        this(ginoProperty.getName(),channelConf,propertyReadConf,propertyWriteConf,propertyUm);
      }


      public String getPropertyName()
      {
         return propertyName;
      }

      public void setPropertyName(String propertyName)
      {
         this.propertyName = propertyName;
      }

      @JsonProperty("channel")
      public ChannelConf getChannelConf()
      {
         return channelConf;
      }

      public void setChannelConf(ChannelConf channelConf)
      {
         this.channelConf = channelConf;
      }

      public String getPropertyUm()
      {
         return propertyUm;
      }

      public void setPropertyUm(String propertyUm)
      {
         this.propertyUm = propertyUm;
      }

      /**
       * A null read configuration is omitted from the JSON rather than written as null.
       */
      @JsonInclude(JsonInclude.Include.NON_NULL)
      public PropertyConf getPropertyReadConf()
      {
         return propertyReadConf;
      }

      public void setPropertyReadConf(PropertyConf propertyReadConf)
      {
         this.propertyReadConf = propertyReadConf;
      }

      /**
       * A null write configuration is omitted, so read-only properties carry no write section.
       */
      @JsonInclude(JsonInclude.Include.NON_NULL)
      public PropertyConf getPropertyWriteConf()
      {
         return propertyWriteConf;
      }

      public void setPropertyWriteConf(PropertyConf propertyWriteConf)
      {
         this.propertyWriteConf = propertyWriteConf;
      }
   }

   /**
    * Channel Configuration data, the physical attributes coming from the CAN
    * BUS which allows us to understand which kind of data we are going to access
    */
   public static class ChannelConf
   {
       /**
        * Define the type of the channel to use, standard property have specific value
        * which allows to catch data coming from GINO attributes that doesn't figure
        * as BLE characteristic.
        */
      int type;
      /**
       * Every channel built by GinoConfigurationManager sets this to 0.
       */
      long id;
      /**
       * These fields are boxed rather than primitive, so unset values stay null and their NON_NULL
       * getters drop them. Standard channels set none of them. The manager writes 1 here for
       * little-endian signals and 0 for big-endian ones.
       */
      Integer endian;
      Long messageId;
      Integer startBit;
      Integer len;
      private Boolean isSigned;

      /**
       * Only type and id are required; the layout fields stay null until set. channelType is 255
       * for standard properties or the CAN bus number for bus channels.
       */
      public ChannelConf(long id, int channelType)
      {
         this.type = channelType;
         this.id = id;
      }

      public int getType()
      {
         return type;
      }

      public void setType(int type)
      {
         this.type = type;
      }

      public long getId()
      {
         return id;
      }

      public void setId(long id)
      {
         this.id = id;
      }

      @JsonInclude(JsonInclude.Include.NON_NULL)
      public Integer getEndian()
      {
         return endian;
      }

      public void setEndian(Integer endian)
      {
         this.endian = endian;
      }

      @JsonInclude(JsonInclude.Include.NON_NULL)
      public Long getMessageId()
      {
         return messageId;
      }

      public void setMessageId(Long messageId)
      {
         this.messageId = messageId;
      }

      @JsonInclude(JsonInclude.Include.NON_NULL)
      public Integer getStartBit()
      {
         return startBit;
      }

      public void setStartBit(Integer startBit)
      {
         this.startBit = startBit;
      }

      @JsonInclude(JsonInclude.Include.NON_NULL)
      public Integer getLen()
      {
         return len;
      }

      public void setLen(Integer len)
      {
         this.len = len;
      }

      /** the bit sign returned by the CAN BUS
       */
      @JsonGetter("isSigned")
      @JsonInclude(JsonInclude.Include.NON_NULL)
      public Boolean isSigned()
      {
         return isSigned;
      }

      /**
       * Both accessors name the key "isSigned" explicitly. Jackson auto-detects "is" getters only
       * for primitive boolean, so without these names the Boolean wrapper would not be serialized
       * under this key.
       */
      @JsonSetter("isSigned")
      public void setIsSigned(Boolean isSigned)
      {
         this.isSigned = isSigned;
      }
   }

   /**
    * Property configuration detail the source and the type of data of the
    * property.
    */
   public static class PropertyConf
   {
      /**
       * Numeric code of the property data type.
       */
      int dataType;
      /**
       * Examples from the manager: 2 for the SDK link, frame and signal properties, 6 for GPS
       * time/date, 14 for GPS position.
       */
      int payloadLen;
      /**
       * Holds one of the Visibility strings; both constructors start it at "public".
       */
      String propertyVisibility;

      /**
       * Steps are linked through resultKey. In the manager, the second step reads the key "a" that
       * the first step writes. A null list is omitted from the JSON.
       */
      List<FormulaOperation> conversionFormulas;
      long identifier;

      /**
       * Visibility starts public, so callers wanting private must set it afterwards;
       * conversionFormulas stays null.
       */
      public PropertyConf(long identifier, int dataType, int len)
      {
         payloadLen = len;
         propertyVisibility = Visibility.PUBLIC;
         this.identifier = identifier;
         this.dataType = dataType;
      }

      /**
       * Uses the definition's identifier, so standard properties keep fixed identifiers, e.g. 0x10
       * for GpsTimeDateProperty.
       */
      public PropertyConf(GinoContract.PropertyDef ginoProperty, int dataType, int len) {
             this(ginoProperty.getIdentifier(), dataType, len);
      }

      public int getPayloadLen()
      {
         return payloadLen;
      }

      public void setPayloadLen(int payloadLen)
      {
         this.payloadLen = payloadLen;
      }

      public String getPropertyVisibility()
      {
         return propertyVisibility;
      }

      public void setPropertyVisibility(String propertyVisibility)
      {
         this.propertyVisibility = propertyVisibility;
      }

      public long getIdentifier()
      {
         return identifier;
      }

      public void setIdentifier(long identifier)
      {
         this.identifier = identifier;
      }

      public int getDataType()
      {
         return dataType;
      }

      public void setDataType(int dataType)
      {
         this.dataType = dataType;
      }

      @JsonInclude(JsonInclude.Include.NON_NULL)
      public List<FormulaOperation> getConversionFormulas()
      {
         return conversionFormulas;
      }

      public void setConversionFormulas(List<FormulaOperation> conversionFormulas)
      {
         this.conversionFormulas = conversionFormulas;
      }
   }

   /**
    * One conversion step: combines firstOperand and secondOperand through the numeric operator
    * code and stores the outcome under resultKey for later steps.
    */
   public static class FormulaOperation
   {
      /**
       * The first operand always holds a String key, such as "initialValue" or an earlier
       * resultKey. The second always holds a Double.
       */
      FormulaOperand<String> firstOperand;
      int operator;
      FormulaOperand<Double> secondOperand;
      String resultKey;

      public FormulaOperation(FormulaOperand<String> firstOperand, int operator, FormulaOperand<Double> secondOperand, String resultKey)
      {
         this.firstOperand = firstOperand;
         this.operator = operator;
         this.secondOperand = secondOperand;
         this.resultKey = resultKey;
      }

      public FormulaOperand<String> getFirstOperand()
      {
         return firstOperand;
      }

      public void setFirstOperand(FormulaOperand<String> firstOperand)
      {
         this.firstOperand = firstOperand;
      }

      public int getOperator()
      {
         return operator;
      }

      public void setOperator(int operator)
      {
         this.operator = operator;
      }

      public FormulaOperand<Double> getSecondOperand()
      {
         return secondOperand;
      }

      public void setSecondOperand(FormulaOperand<Double> secondOperand)
      {
         this.secondOperand = secondOperand;
      }

      public String getResultKey()
      {
         return resultKey;
      }

      public void setResultKey(String resultKey)
      {
         this.resultKey = resultKey;
      }
   }

   /**
    * Pairs a type code with a value. The manager uses type 0 with key names and type 1 with
    * numeric literals.
    */
   public static class FormulaOperand<T>
   {
      int type;
      T value;

      public FormulaOperand(int type, T value)
      {
         this.type = type;
         this.value = value;
      }

      public int getType()
      {
         return type;
      }

      public void setType(int type)
      {
         this.type = type;
      }

      public T getValue()
      {
         return value;
      }

      public void setValue(T value)
      {
         this.value = value;
      }
   }

   /**
    * Property visibility inside the gatt table.
    */
   public static class Visibility
   {
      /**
       * These strings are written into the JSON unchanged.
       */
      static final String PRIVATE = "private";
      static final String PUBLIC = "public";
   }

   String objectName = "OBJECT_NAME";
   String serialNumber = "SERIAL_NUMBER";
   int unitType = 1;
   String visibility;
   List<ObjectPropertyConf> objectProperties;

   /**
    *
    * @param objectName The Configuration Object name is a String variable, which can be read through BLE.
    * @param serialNumber The Configuration Serial number is a String which can be read through BLE.
    * @param unitType The Unit Type allow to customize some specific attribute associated to the unit type.
    * @param visibility Not used; the configuration is always created with private visibility.
    * @param objectProperties The list of object properties. The property can be written according with CAN Bus
    *                         specification, read from a CAN frame or calculated
    *                         as average/max/min/on change of a received CAN Message.
    */
   public GinoConfiguration(String objectName, String serialNumber, int unitType, String visibility, List<ObjectPropertyConf> objectProperties)
   {
      this.objectName = objectName;
      this.serialNumber = serialNumber;
      this.unitType = unitType;
      this.visibility = Visibility.PRIVATE;
      // The list is kept by reference, not copied. The manager appends CAN properties to it after
      // construction, so it must be mutable.
      this.objectProperties = objectProperties;
   }

   public String getObjectName()
   {
      return objectName;
   }

   public void setObjectName(String objectName)
   {
      this.objectName = objectName;
   }

   public String getSerialNumber()
   {
      return serialNumber;
   }

   public void setSerialNumber(String serialNumber)
   {
      this.serialNumber = serialNumber;
   }

   public int getUnitType()
   {
      return unitType;
   }

   public void setUnitType(int unitType)
   {
      this.unitType = unitType;
   }

   public String getVisibility()
   {
      return visibility;
   }

   public void setVisibility(String visibility)
   {
      this.visibility = visibility;
   }

   public List<ObjectPropertyConf> getObjectProperties()
   {
      return objectProperties;
   }

   public void setObjectProperties(List<ObjectPropertyConf> objectProperties)
   {
      this.objectProperties = objectProperties;
   }

}
