package org.pelrenor.xstp.config;

import java.io.File;

/**
 * This class represents a single parameter from a
 * configuration file. The name and value
 * are stored as String instances. The type
 * within the config file is also stored.
 * Two parameters are equal only if their name, type
 * and value match.
 * <p>
 * It is undefined to merge two parameters of different names.
 * The merge operation will return a copy.
 *
 * @see org.pelrenor.xstp.config.ParamType
 *
 */
public class Param implements Cloneable {

  /**
   * These are the padding widths for the XML attributes. Longer names or types are written in full
   * and get no padding.
   */
  private final static int NAME_LENGTH = 20;
  private final static int TYPE_LENGTH = 10;
  private static char LINE_SEP;


  private String _name = new String();
  private String _value = new String();
  /**
   * A new param starts with type UNKNOWN, which accepts most of the conversions below.
   */
  private ParamType _type = ParamType.UNKNOWN;


  static {
    // Only the first character of the separator is kept; with "\r\n" the result is '\r'.
    String sep = System.getProperty("line.separator");
    if ((sep != null) && (sep.length() > 0)) {
      LINE_SEP = sep.charAt(0);
    }
    else {
      LINE_SEP = '\n';
    }
  }


  /**
   * Constructs a new param instance. The name and value
   * are set to "" and the type to UNKNOWN. If the param is to be stored as
   * config data, its name and value must both be set.
   *
   * @see #setName
   * @see #setValue
   * @see #setType
   */
  public Param() {
  }


  /**
   * Constructs a new param instance. The type
   * will be set to UNKNOWN.
   *
   * @param name the name of the param
   * @param value the string representation of the value for the param
   *
   * @see org.pelrenor.xstp.config.ParamType
   */
  public Param(String name, String value) {
    setName(name);
    setValue(value);
  }


  /**
   * Constructs a new param instance.
   *
   * @param name the name of the param
   * @param value the string representation of the value for the param
   * @param type the type of this param
   *
   * @see org.pelrenor.xstp.config.ParamType
   */
  public Param(String name, String value, ParamType type) {
    setName(name);
    setValue(value);
    setType(type);
  }


  /**
   * Sets the name of the parameter.
   *
   * @param name the new name
   */
  public void setName(String name) {
    if (name == null) {
      throw new NullPointerException("Cannot add null Name");
    }
    this._name = name;
  }


  /**
   * Sets the value of the parameter.
   *
   * @param value the new value
   */
  public void setValue(String value) {
    if (value == null) {
      throw new NullPointerException("Cannot add null Value");
    }
    this._value = value;
  }


  /**
   * Sets the type of the parameter.
   *
   * @param type the new type
   *
   * @see org.pelrenor.xstp.config.ParamType
   */
  public void setType(ParamType type) {
    this._type = type;
  }


  /**
   * Sets the type of the parameter. This name
   * must match a ParamType name.
   *
   * @param name the name of the type to assign to this param
   *
   * @throws ConfigException if type is not valid
   *
   * @see org.pelrenor.xstp.config.ParamType
   */
  public void setType(String name) throws ConfigException {
    // forName returns null for names it does not know; the type is left unchanged in that case.
    ParamType type = ParamType.forName(name);
    if (type == null) {
      throw new ConfigException("Invalid type: " + name);
    }
    this._type = type;
  }


  /**
   * Retrieves the name of the parameter.
   *
   * @return the name of the parameter as a String instance
   */
  public String getName() {
    return _name;
  }


  /**
   * Retrieves the value of the parameter.
   *
   * @return the value of the parameter as a String instance
   */
  public String getValue() {
    return _value;
  }


  /**
   * Retrieves the type of the parameter.
   *
   * @return the type of the parameter
   *
   * @see org.pelrenor.xstp.config.ParamType
   */
  public ParamType getType() {
    return _type;
  }


  /**
   * Retrieves the name of the type of the parameter.
   *
   * @return the name of the type of the parameter
   *
   * @see org.pelrenor.xstp.config.ParamType
   */
  public String getTypeName() {
    return this._type.toString();
  }


  /**
   * Determines if two objects are equal. The name, type and
   * value must all match.
   */
  public boolean equals(Object other) {

    if (other instanceof Param) {
      Param param = (Param)other;
      return ((this._name.equals(param._name)) &&
             (this._type == param._type) &&
             (this._value.equals(param._value)));
    }
    else {
      return false;
    }
  }


  /**
   * Needed since we override equals().
   */
  public int hashCode() {
    // This combines the same three fields that equals compares, so equal params have equal hash
    // codes.
    int result = 17;
    result = 37 * result + _name.hashCode();
    result = 37 * result + _type.hashCode();
    result = 37 * result + _value.hashCode();
    return result;
  }


  /**
   * Displays the parameter in XML format.
   * No indent will be added and white space will be added.
   *
   * @see #getXMLString(boolean)
   */
  public String toString() {
    return getXMLString(false);
  }


  /**
   * Retrieves the parameter in xml format.
   *
   * @param compact set true if you do not want any
   *                spaces added to the resulting XML to
   *                make it easier to read by humans
   *
   * @see org.pelrenor.xstp.config.Param
   */
  public String getXMLString(boolean compact) {
    return getXMLString(compact, "");
  }


  /*
   * Retrieves the parameter in xml format. The string
   * is formatted as follows:
   * indent<param name="[name]" type="[type]" value="[value]"/>
   * The type attribute is left out for UNKNOWN types. Unless compact,
   * name and type are padded with spaces to line up the attributes;
   * in compact mode the indent is ignored.
   */
  String getXMLString(boolean compact, String indent) {
    StringBuffer buf = new StringBuffer(100);

    if (compact) {
      indent = "";
    }
    buf.append(indent);
    buf.append("<param name=\"");
    buf.append(_name);
    buf.append("\" ");
    if (!compact) {
      // Pads the name out to NAME_LENGTH; "port" (4 characters) gets 16 spaces after `" `.
      for (int i = _name.length(); i < NAME_LENGTH; i++) buf.append(' ');
    }
    // UNKNOWN types are written without a type attribute.
    if (_type != ParamType.UNKNOWN) {
      buf.append("type=\"");
      buf.append(_type.toString());
      buf.append("\" ");
      if (!compact) {
        for (int i = _type.toString().length(); i < TYPE_LENGTH; i++) buf.append(' ');
      }
    }
    buf.append("value=\"");
    buf.append(_value);
    buf.append("\"/>");

    return buf.toString();
  }


  /**
   * Returns a copy of this parameter. Since the fields hold only
   * immutable objects, the copy is completely
   * functional after cloning.
   * This class can safely be Downcast into a
   * Param Object.
   *
   * @see org.pelrenor.xstp.config.Param
   */
  public Object clone() {
    try {
      // A shallow copy is enough, because the strings are immutable and ParamType instances are
      // compared by identity.
      return super.clone();
    }
    catch (CloneNotSupportedException e) {
      throw new InternalError("Param object - cannot call clone");
    }
  }


  /**
   * Merges this parameter with another, returning a copy of the
   * other one. Each blank field of the other parameter (name, value,
   * type UNKNOWN) is filled in from this parameter.
   * <p>
   * If both parameters have names specified and they do not
   * match, the results will be unpredictable (undefined).
   *
   * @param other the param config that is used to overwrite this one
   */
  public Param merge(Param other) {

    Param newParam = (Param)other.clone();
    if (newParam.getName().equals("")) {
      newParam.setName(getName());
    }
    if (newParam.getValue().equals("")) {
      newParam.setValue(getValue());
    }
    if (newParam.getType() == ParamType.UNKNOWN) {
      newParam.setType(getType());
    }
    return newParam;
  }


  /**
   * Converts the parameter to the respective type. The
   * type must match the type stored for this parameter
   * (or must not be a type (UNKNOWN)).
   *
   */
  public boolean booleanValue() throws ConfigException {
    if ((_type == ParamType.UNKNOWN) || (_type == ParamType.STRING) || (_type == ParamType.BOOLEAN)) {
      // Only "true", ignoring case, gives true; any other text gives false without an exception.
      return (Boolean.valueOf(_value)).booleanValue();
    }
    throw new ConfigException("Invalid type conversion");
  }


  /**
   * Converts the parameter to the respective type. The
   * type must match the type stored for this parameter
   * (or must not be a type (UNKNOWN)).
   *
   */
  public byte byteValue() throws ConfigException {
    if ((_type == ParamType.UNKNOWN) || (_type == ParamType.STRING) || (_type == ParamType.BYTE)) {
      try {
        // The range is -128 to 127, so "200" fails and is reported as a ConfigException.
        return (Byte.valueOf(_value)).byteValue();
      }
      catch (Exception ex) {
        throw new ConfigException("Byte conversion failed");
      }
    }
    throw new ConfigException("Invalid type conversion");
  }


  /**
   * Converts the parameter to the respective type. The
   * type must match the type stored for this parameter
   * (or must not be a type (UNKNOWN)).
   *
   */
  public char charValue() throws ConfigException {
    if ((_type == ParamType.UNKNOWN) || (_type == ParamType.CHAR)) {
      try {
        // An empty value fails here. Extra characters are ignored, so "ab" gives 'a'. STRING is
        // not accepted for this conversion.
        return _value.charAt(0);
      }
      catch (Exception e) {
        throw new ConfigException("Char conversion failed");
      }
    }
    throw new ConfigException("Invalid type conversion");
  }


  /**
   * Converts the parameter to the respective type. The
   * type must match the type stored for this parameter
   * (or must not be a type (UNKNOWN)).
   *
   */
  public short shortValue() throws ConfigException {
    // Narrower declared types are accepted because their values fit in a short.
    if ((_type == ParamType.UNKNOWN) || (_type == ParamType.STRING) || (_type == ParamType.BYTE) || (_type == ParamType.SHORT)) {
      try {
        return (Short.valueOf(_value)).shortValue();
      }
      catch (Exception ex) {
        throw new ConfigException("Short conversion failed");
      }
    }
    throw new ConfigException("Invalid type conversion");
  }


  /**
   * Converts the parameter to the respective type. The
   * type must match the type stored for this parameter
   * (or must not be a type (UNKNOWN)).
   *
   */
  public int intValue() throws ConfigException {
    // BYTE and SHORT values fit in an int, so those types are accepted here too.
    if ((_type == ParamType.UNKNOWN) || (_type == ParamType.STRING) || (_type == ParamType.BYTE) || (_type == ParamType.SHORT) || (_type == ParamType.INT)) {
      try {
        return (Integer.valueOf(_value)).intValue();
      }
      catch (Exception ex) {
        throw new ConfigException("Integer conversion failed");
      }
    }
    throw new ConfigException("Invalid type conversion");
  }


  /**
   * Converts the parameter to the respective type. The
   * type must match the type stored for this parameter
   * (or must not be a type (UNKNOWN)).
   *
   */
  public long longValue() throws ConfigException {
    if ((_type == ParamType.UNKNOWN) || (_type == ParamType.STRING) || (_type == ParamType.BYTE) || (_type == ParamType.SHORT) || (_type == ParamType.INT) || (_type == ParamType.LONG)) {
      try {
        return (Long.valueOf(_value)).longValue();
      }
      catch (Exception ex) {
        throw new ConfigException("Long conversion failed");
      }
    }
    throw new ConfigException("Invalid type conversion");
  }


  /**
   * Converts the parameter to the respective type. The
   * type must match the type stored for this parameter
   * (or must not be a type (UNKNOWN)).
   *
   */
  public float floatValue() throws ConfigException {
    // DOUBLE is not accepted here, because its values may not fit in a float.
    if ((_type == ParamType.UNKNOWN) || (_type == ParamType.STRING) || (_type == ParamType.FLOAT)) {
      try {
        return (Float.valueOf(_value)).floatValue();
      }
      catch (Exception ex) {
        throw new ConfigException("Float conversion failed");
      }
    }
    throw new ConfigException("Invalid type conversion");
  }


  /**
   * Converts the parameter to the respective type. The
   * type must match the type stored for this parameter
   * (or must not be a type (UNKNOWN)).
   *
   */
  public double doubleValue() throws ConfigException {
    if ((_type == ParamType.UNKNOWN) || (_type == ParamType.STRING) || (_type == ParamType.FLOAT) || (_type == ParamType.DOUBLE)) {
      try {
        return (Double.valueOf(_value)).doubleValue();
      }
      catch (Exception ex) {
        throw new ConfigException("Double conversion failed");
      }
    }
    throw new ConfigException("Invalid type conversion");
  }


  /**
   * Converts the parameter to a String. Any type
   * except CHAR is accepted.
   *
   */
  public String stringValue() throws ConfigException {
    if (_type != ParamType.CHAR) {
      return _value;
    }
    else {
      throw new ConfigException("Invalid type conversion");
    }
  }


  /**
   * Converts the parameter to a path. Any type
   * except CHAR is accepted.
   *
   */
  public String pathValue() throws ConfigException {
    // every slash and backslash is replaced with the platform's separator
    if (_type != ParamType.CHAR) {
      // For example, "a/b\\c" becomes "a/b/c" where the separator is '/'.
      return _value.replace('/',File.separatorChar).replace('\\',File.separatorChar);
    }
    else {
      throw new ConfigException("Invalid type convertsion");
    }
  }


  /**
   * Converts the parameter to its object value according
   * to the type stored for this parameter.
   * A Boolean, Byte, Short, Integer, Long, Float, Double, Character or
   * String object will be created and returned.
   *
   */
  public Object objectValue() throws ConfigException {
    try {
      // STRING and UNKNOWN fall through to the last branch and return the raw string.
      if (_type == ParamType.BOOLEAN) {
        return Boolean.valueOf(_value);
      }
      else if (_type == ParamType.BYTE) {
        return Byte.valueOf(_value);
      }
      else if (_type == ParamType.CHAR) {
        return new Character(_value.charAt(0));
      }
      else if (_type == ParamType.SHORT) {
        return Short.valueOf(_value);
      }
      else if (_type == ParamType.INT) {
        return Integer.valueOf(_value);
      }
      else if (_type == ParamType.LONG) {
        return Long.valueOf(_value);
      }
      else if (_type == ParamType.FLOAT) {
        return Float.valueOf(_value);
      }
      else if (_type == ParamType.DOUBLE) {
        return Double.valueOf(_value);
      }
      else {
        return _value;
      }
    }
    catch (Exception ex) {
      // Parse errors, and an empty value for CHAR, are reported as a ConfigException.
      throw new ConfigException("Conversion failed");
    }
  }


}
