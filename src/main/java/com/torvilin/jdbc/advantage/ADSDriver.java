package com.torvilin.jdbc.advantage;

import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Properties;

public class ADSDriver implements java.sql.Driver {

  /**
   * <span style="color:red;">For JDBC conformance only, <em>not</em> to be used publicly.</span><br>
   * Attempts to make a database connection to the given URL. The driver should
   * return "null" if it realizes it is the wrong kind of driver to connect to the
   * given URL. This will be common, as when the JDBC driver manager is asked to
   * connect to a given URL it passes the URL to each loaded driver in turn.
   */
  @Override
  public java.sql.Connection connect(String url, java.util.Properties info) throws SQLException {

    // Ensure the driver can process the connection.
    if (!this.acceptsURL(url)) {
      // Returning null rather than throwing lets DriverManager try the next registered driver.
      return null;
    }

    // Create new set of properties.
    Properties properties = null;

    // Properties passed in serve as defaults; properties in the connection string are set on top of them.
    if (info == null) {
      properties = new Properties();
    }
    else {
      // The given Properties become defaults, so values set from the URL by parseUrl override them
      // without modifying the caller's object.
      properties = new Properties(info); // Use what was passed in.
    }

    // Parse appropriate information from the provided URL.
    String serverInfo = ADSDriver.parseUrl(url, properties);

    // Verify that we have valid server info.  Check for a port number too.
    int serverPort = ADSDriver.DEFAULT_PORT; // Start with the default.
    String serverName = null;
    int indexColon = serverInfo.indexOf(':');
    if (indexColon >= 0) {
      try {
        // Everything after the first ':' must parse as an int, so "host:" or "host:abc" is
        // rejected here. There is no upper bound check, only the negative check below. For
        // example, "host:6262" gives port 6262.
        serverPort = Integer.parseInt(serverInfo.substring(indexColon + 1).trim());
      } catch (NumberFormatException e) {
        throw new ADSException("Port number is not a valid integer.", null, ADSException.AE_INVALID_SERVER_NAME_OR_PORT);
      }
      if (serverPort < 0) {
        throw new ADSException("Port number cannot be negative.", null, ADSException.AE_INVALID_SERVER_NAME_OR_PORT);
      }
      // The server name is everything before the first ':', and it may be empty, as in ":6262".
      serverName = serverInfo.substring(0, indexColon);
    }
    else {
      // With no ':' the whole server part is the name and the port stays at DEFAULT_PORT (6262).
      serverName = serverInfo;
    }

    // Pull out the ShowDeleted connection setting and convert it to a boolean variable.  If no value
    // was specified, the boolean will use "false" as a default.
    String showDeletedString = getPropertyIgnoreCase(properties, ADSDriver.SHOW_DELETED_KEY, "false");
    // Values from the URL have already been limited to "true"/"false" by validatePropertyValue. A
    // value from info is not checked, and anything other than "true" (ignoring case) becomes
    // false.
    boolean showDeleted = new Boolean(showDeletedString.trim()).booleanValue();

    // Create a connection with the parameters from the URL or passed properties.
    ADSConnection connection = new ADSConnection(serverName, serverPort,
                                                 getPropertyIgnoreCase(properties, ADSDriver.CATALOG_KEY, ""),
                                                 getPropertyIgnoreCase(properties, ADSDriver.USER_KEY, ""),
                                                 getPropertyIgnoreCase(properties, ADSDriver.PASSWORD_KEY, ""),
                                                 showDeleted);

    // Pull out and configure Table Type.
    String tableType = getPropertyIgnoreCase(properties, ADSDriver.TABLE_TYPE_KEY, "");
    if (!tableType.isEmpty()) {
      if (tableType.trim().equalsIgnoreCase("adt")) {
        connection.setTableType(3);
      }
      else if (tableType.trim().equalsIgnoreCase("cdx")) {
        connection.setTableType(2);
      }
      else if (tableType.trim().equalsIgnoreCase("ntx")) {
        connection.setTableType(1);
      }
      else if (tableType.trim().equalsIgnoreCase("vfp")) {
        connection.setTableType(4);
      }
      else {
        // From here on the connection already exists, so every rejected option closes it before
        // throwing, and the caller never receives a half-configured connection.
        connection.close();
        throw new ADSException("TableType must be adt, vfp, cdx or ntx.", null, ADSException.AE_INVALID_TABLETYPE);
      }
    }

    // Pull out and configure Lock Type.
    String lockType = getPropertyIgnoreCase(properties, ADSDriver.LOCK_TYPE_KEY, "");
    if (!lockType.isEmpty()) {
      if (lockType.trim().equalsIgnoreCase("proprietary")) {
        connection.setLockType(1);
      }
      else if (lockType.trim().equalsIgnoreCase("compatible")) {
        connection.setLockType(0);
      }
      else {
        connection.close();
        throw new ADSException("LockType must be proprietary or compatible.", null, ADSException.AE_INVALID_LOCKTYPE);
      }
    }

    // Pull out and configure Character Type.
    String charType = getPropertyIgnoreCase(properties, ADSDriver.CHAR_TYPE_KEY, "");
    // "ansi" is skipped, so the connection keeps whatever it was constructed with. Any other name
    // is passed on unchanged, and the connection decides whether it is valid.
    if (!charType.isEmpty()
        && !charType.trim().equalsIgnoreCase("ansi")) {
      // If OEM was sent in, map to AE name.
      if (charType.trim().equalsIgnoreCase("oem")) {
        charType = "default_oem";
      }
      // Try to set it, but if it doesn't work, close the connection.
      try {
        connection.setCharType(charType);
      } catch (SQLException e) {
        connection.close();
        throw e;
      }
    }

    // Pull out and configure Query Timeout.
    String queryTimeout = getPropertyIgnoreCase(properties, ADSDriver.QUERY_TIMEOUT_KEY, "");
    if (!queryTimeout.isEmpty()) {
      int queryTimeoutValue;
      try {
        queryTimeoutValue = Integer.parseInt(queryTimeout.trim());
      } catch (NumberFormatException e) {
        connection.close();
        throw new ADSException("SQL Timeout is not a valid integer.", null, ADSException.AE_INVALID_OPTION);
      }
      // A value of 0 (no timeout) is not sent to the connection.
      if (!(queryTimeoutValue == 0)) {
        // Try to set it, but if it doesn't work, close the connection.
        try {
          connection.setQueryTimeout(queryTimeoutValue);
        } catch (SQLException e) {
          connection.close();
          throw e;
        }
      }
    }

    // Return the connection.
    return connection;

  }

  /**
   * For JDBC conformance only, <em>not</em> to be used publicly.<br>
   * Gets the driver major version number.
   */
  @Override
  public int getMajorVersion() {
    return ADSDriver.MAJOR_VERSION;
  }

  /**
   * For JDBC conformance only, <em>not</em> to be used publicly.<br>
   * Gets the driver minor version number.
   */
  @Override
  public int getMinorVersion() {
    return ADSDriver.MINOR_VERSION;
  }

  /**
   * For JDBC conformance only, <em>not</em> to be used publicly.<br>
   * Returns information on valid driver properties based on the parameters passed
   */
  @Override
  public DriverPropertyInfo[] getPropertyInfo(String url, java.util.Properties info) throws SQLException {

    // Ensure the driver can process the connection.
    if (!this.acceptsURL(url)) {
      // As in connect, a URL for another driver yields null.
      return null;
    }

    // Build up DriverPropertyInfo array.
    DriverPropertyInfo[] driverProperties = new DriverPropertyInfo[ADSDriver.PROPERTY_NAMES.length];

    // Go through and instantiate each piece of the array.
    for (int ii = 0; ii < ADSDriver.PROPERTY_NAMES.length; ii++) {

      driverProperties[ii] = new DriverPropertyInfo(ADSDriver.PROPERTY_NAMES[ii], null);
      driverProperties[ii].required = ADSDriver.REQUIRED_FLAGS[ii];
      if (ADSDriver.CHOICE_VALUES[ii] != null) {
        driverProperties[ii].choices = new String[ADSDriver.CHOICE_VALUES[ii].length];
        // Add each choice for this property individually.
        for (int jj = 0; jj < ADSDriver.CHOICE_VALUES[ii].length; jj++) {
          // Fresh arrays are built on each call, so callers that change choices cannot alter
          // CHOICE_VALUES.
          driverProperties[ii].choices[jj] = new String(ADSDriver.CHOICE_VALUES[ii][jj]);
        }
      }
    }

    return driverProperties;

  }

  /**
   * Reports whether this driver is a JDBC compliant driver. This method is
   * intended to encourage the development of JDBC-compliant drivers by
   * applications, however, applications may choose to use this method to alert
   * users who are using non-compliant drivers.
   */
  @Override
  public boolean jdbcCompliant() {
    // This is true for the Advantage JDBC driver.
    return true;
  }

  @Override
  public java.util.logging.Logger getParentLogger() throws java.sql.SQLFeatureNotSupportedException {
    throw new java.sql.SQLFeatureNotSupportedException(ADSException.buildMessage("", ADSException.AE_NOT_SUPPORTED),
                                                       ADSException.SS_NOT_SUPPORTED, ADSException.AE_NOT_SUPPORTED);
  }

  // Determines whether or not the driver can connect to and communicate
  // with the database specified in the JDBC connection URL.
  @Override
  public boolean acceptsURL(String url) throws java.sql.SQLException {
    if (url == null) {
      return false;
    }
    // To pass this check, the URL must be at least as long as the prefix.
    if (url.length() < ADSDriver.URL_PREFIX.length()) {
      return false;
    }
    // If the URL is longer then the prefix we are checking, the next char must be a colon.
    if (url.length() > ADSDriver.URL_PREFIX.length()
        && url.charAt(ADSDriver.URL_PREFIX.length()) != ':') {
      return false;
    }
    // The start of the URL must be our prefix.
    if (ADSDriver.URL_PREFIX.equalsIgnoreCase(url.substring(0, ADSDriver.URL_PREFIX.length()))) {
      return true;
    }
    // We didn't pass any of the checks, so this URL is not ours.
    return false;
  }

  // ************************************ PRIVATE METHODS AND HELPERS *********************************************

  // Returns the server part of the URL and stores the URL's properties and catalog path in the given properties.
  private static String parseUrl(String url, Properties properties) throws SQLException {
    String returnString = null;
    // Check to see that there is enough length for protocol starting at this point.
    if (url.length() < ADSDriver.URL_PREFIX.length() + 4
        // Ensure the next character is a colon (:).
        || url.charAt(ADSDriver.URL_PREFIX.length()) != ':'
        // Ensure that we do have the expected "//" before hostname:port info.
        || url.charAt(ADSDriver.URL_PREFIX.length() + 1) != '/'
        || url.charAt(ADSDriver.URL_PREFIX.length() + 2) != '/') {
      // This URL is malformed.
      throw new ADSException("Invalid URL.", null, ADSException.AE_INVALID_SERVER_NAME_OR_PORT);
    }
    // Chop off the prefix.
    returnString = url.substring(ADSDriver.URL_PREFIX.length() + 1).trim();
    // Detect and parse a list of properties if they are present.
    int indexSemicolon = returnString.indexOf(';');
    // A ';' at index 0, or as the last character, does not start a property list; it is left in
    // the string.
    if (indexSemicolon > 0 && indexSemicolon != returnString.length() - 1) {
      parseProperties(returnString.substring(indexSemicolon + 1).trim(), properties);
      // Remove the property list from the return string.
      returnString = returnString.substring(0, indexSemicolon).trim();
    }

    // A '/' after the leading "//" marks a catalog path.
    int indexSlash = returnString.indexOf('/', 2);
    // -1 means there is no catalog path, and only the leading "//" is removed from the server
    // part.
    if (indexSlash <= 0) {
      // No '/' to indicate catalog.
      returnString = returnString.substring(2);
    }
    else {
      // A catalog was included.  Combine it with any "Catalog" value already in the properties.
      String propertyCatalog = getPropertyIgnoreCase(properties, ADSDriver.CATALOG_KEY, "");
      if (propertyCatalog.isEmpty()) {
        properties.setProperty(ADSDriver.CATALOG_KEY, returnString);
      }
      else {
        // Check for '/' at front of the catalog property.
        if (propertyCatalog.charAt(0) == '/') {
          // Strip off trailing slash on string.
          if (returnString.charAt(returnString.length() - 1) == '/') {
            propertyCatalog = returnString.substring(0, returnString.length() - 1) + propertyCatalog;
          }
          else {
            propertyCatalog = returnString + propertyCatalog;
          }
        }
        else {
          // Add a '/' between the URL path and the catalog if it is missing.
          if (returnString.charAt(returnString.length() - 1) != '/') {
            propertyCatalog = returnString + "/" + propertyCatalog;
          }
          else {
            propertyCatalog = returnString + propertyCatalog;
          }
        }
        properties.setProperty(ADSDriver.CATALOG_KEY, propertyCatalog);
      }
      // The server part lies between the leading "//" and the first '/' after it.
      returnString = returnString.substring(2, indexSlash);
    }
    return returnString.trim();
  }

  // Looks up a property by name, falling back to a case-insensitive match of the key.
  private static String getPropertyIgnoreCase(Properties properties, String propertyName, String defaultValue) {

    // First check and see if there is a value for this key using the exact case.
    String value = properties.getProperty(propertyName);
    if (value != null) {
      return value;
    }

    // If that yielded no value, do a case-insensitive search.
    Enumeration<?> propertyNameEnum = properties.propertyNames();
    while (propertyNameEnum.hasMoreElements()) {
      String nextPropertyName = (String) propertyNameEnum.nextElement();
      if (propertyName.equalsIgnoreCase(nextPropertyName)) {
        // The first key that matches ignoring case wins. If several keys differ only by case,
        // which one is chosen depends on enumeration order.
        return properties.getProperty(nextPropertyName, defaultValue);
      }
    }

    // If neither search got a match, return the default value.
    return defaultValue;

  }

  // Parses the string of properties passed into a Properties Object.
  private static void parseProperties(String props, Properties properties) throws SQLException {
    int begIndex = 0;
    int equalsIndex = 0;
    int semiColIndex = 0;
    int propIndex = 0;

    // Parse names and properties until we come to the end of the string.
    while (begIndex < props.length()) {

      // Get the property name.
      equalsIndex = props.indexOf('=', begIndex);

      // Make sure an '=' character was found.
      if (equalsIndex < 0) {
        // If not all that was remaining was whitespace then throw an exception.
        if (props.substring(begIndex).trim().length() != 0) {
          throw new ADSException("Incorrect property format.", null, ADSException.AE_INVALID_CONNECTION_STRING);
        }
        else {
          // We hit some trailing whitespace.  This is OK.
          return;
        }
      }
      // Verify that this property name is correct.
      propIndex = ADSDriver.getPropertyIndex(props.substring(begIndex, equalsIndex).trim());

      // If the '=' is the last character of the string then this is no good.
      if (equalsIndex == props.length() - 1) {
        throw new ADSException("Incorrect property format.", null, ADSException.AE_INVALID_CONNECTION_STRING);
      }

      // If a ';' was not found, this is the last property.  Take the rest of the string.
      semiColIndex = props.indexOf(';', equalsIndex + 1);
      if (semiColIndex < 0) {
        // validatePropertyValue maps choice values to their canonical lowercase form, for example
        // "TRUE" becomes "true".
        properties.setProperty(ADSDriver.PROPERTY_NAMES[propIndex], validatePropertyValue(propIndex, props.substring(
            equalsIndex + 1).trim()));

        // By putting the iterator out of bounds we end the loop.
        begIndex = props.length();
      }

      else {
        // This is not the last property since a ';' was found.
        properties.setProperty(ADSDriver.PROPERTY_NAMES[propIndex],
            validatePropertyValue(propIndex, props.substring(equalsIndex + 1, semiColIndex).trim()));
        // A later occurrence of the same property overwrites an earlier one.
        begIndex = semiColIndex + 1;
      }
    }

  }

  // Tries to find the property name by maintaining a static list of valid names.  Throws an exception if the
  // property name is not valid.
  private static int getPropertyIndex(String propName) throws SQLException {
    for (int ii = 0; ii < PROPERTY_NAMES.length; ii++) {
      if (propName.equalsIgnoreCase(PROPERTY_NAMES[ii])) {
        return ii;
      }
    }
    throw new ADSException("Unknown property: " + propName, null, ADSException.AE_INVALID_CONNECTION_STRING);
  }

  // Validates a property based on known preset values.  Throws an exception if value is invalid.
  private static String validatePropertyValue(int propIndex, String value) throws SQLException {
    if (propIndex < ADSDriver.CHOICE_VALUES.length) {
      if (ADSDriver.CHOICE_VALUES[propIndex] != null) {
        for (int ii = 0; ii < ADSDriver.CHOICE_VALUES[propIndex].length; ii++) {
          if (value.equalsIgnoreCase(ADSDriver.CHOICE_VALUES[propIndex][ii])) {
            // The canonical entry is returned rather than the input, so case differences are
            // normalized.
            return ADSDriver.CHOICE_VALUES[propIndex][ii];
          }
        }
        throw new ADSException("Invalid property value for property <" + ADSDriver.PROPERTY_NAMES[propIndex] + ">",
            null, ADSException.AE_INVALID_CONNECTION_STRING);
      }
      else {
        return value;
      }
    }
    else {
      throw new ADSException("", null, ADSException.AE_INTERNAL_ERROR);
    }
  }


  /**
   * This routine trys to load the ADSDriver into the DriverManager, if that is
   * unsuccessful then it catches and ignores the SQLException.
   */
  static {
    try {
      // This runs when the class is loaded, so loading the class is enough to register the driver.
      // A registration failure is ignored so that class loading itself does not fail.
      DriverManager.registerDriver(new ADSDriver());
    } catch (SQLException e) {
    }
  }

  // ************************************ DRIVER CONSTANTS ********************************************************
  static final String DRIVER_NAME = "iAnywhere Solutions Advantage JDBC Driver";
  /**
   * The minor version number of the driver.
   */
  static final int MINOR_VERSION = 1;
  /**
   * The major version number of the driver.
   */
  static final int MAJOR_VERSION = 10;

  static final int DEFAULT_OPTION_VALUE = 1;
  static final int TWO = 2;
  static final String VERSION_SUFFIX = ".0.49";
  static final String URL_PREFIX = "jdbc:torvilin:advantage";

  private static final int DEFAULT_PORT = 6262;
  private static String CATALOG_KEY = "catalog";
  private static String USER_KEY = "user";
  private static String PASSWORD_KEY = "password";
  private static String SHOW_DELETED_KEY = "ShowDeleted";
  private static String TABLE_TYPE_KEY = "TableType";
  private static String LOCK_TYPE_KEY = "LockType";
  private static String CHAR_TYPE_KEY = "CharType";
  private static String QUERY_TIMEOUT_KEY = "QueryTimeout";


  // These arrays are indexed in parallel by property position.
  private static String[] PROPERTY_NAMES = { CATALOG_KEY, USER_KEY, PASSWORD_KEY,
                                            SHOW_DELETED_KEY, TABLE_TYPE_KEY, LOCK_TYPE_KEY,
                                            CHAR_TYPE_KEY, QUERY_TIMEOUT_KEY };
  /**
   * Must keep the same length and order as PROPERTY_NAMES; getPropertyInfo and
   * validatePropertyValue index these three arrays with the same index.
   */
  private static boolean[] REQUIRED_FLAGS = { true,     false,  false,
                                            false,    false,    false,
                                            false,    false };
  /**
   * A null entry means any value is accepted; a non-null entry restricts the value to those
   * strings, compared ignoring case.
   */
  private static String[][] CHOICE_VALUES = { null, null, null, {"true", "false"}, {"adt", "cdx", "ntx", "vfp"},
                                              {"proprietary", "compatible"}, null, null};

}
