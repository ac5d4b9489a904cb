package com.torvilin.jdbc.advantage;

import java.sql.SQLException;

public class ADSException extends SQLException {
  // ************************************ ODBC error schemes ********************************************************
  public static final String SS_TRANSACTION_ACTIVE = "25S02";
  public static final String SS_TRANSACTION_STATE = "25000";
  public static final String SS_GENERAL_FAILURE = "S0000";
  public static final String SS_NOT_SUPPORTED = "0A000";
  public static final String SS_CONNECTION_FAILED = "08001";
  public static final String SS_NO_CONNECTION = "08002";
  public static final String SS_COMM_FAILURE = "08S01";

  // ************************************ AdsErrorNativeCodes AND JDBCS ********************************************
  public static final int AE_SUCCESS = 0; // Not an error.

  public static final int AE_INTERNAL_ERROR = 5400;
  public static final int AE_SOCKET_EXCEPTION = 5401;
  public static final int AE_SOCKET_TIMEOUT = 5402;
  public static final int AE_INCORRECT_RECV_AMOUNT = 5403;
  public static final int AE_INCORRECT_SEND_AMOUNT = 5404;
  public static final int AE_UNKNOWN_RESPONSE_TYPE = 5405;
  public static final int AE_PRNG_NOT_AVAIL = 5406;
  public static final int AE_CONNECTION_NOT_OPEN = 5407;
  public static final int AE_INVALID_CHARSETTYPE = 5408;
  public static final int AE_INVALID_TABLETYPE = 5409;
  public static final int AE_INVALID_LOCKTYPE = 5410;
  public static final int AE_INVALID_SERVER_NAME_OR_PORT = 5411;
  public static final int AE_INVALID_CONNECTION_STRING = 5412;
  public static final int AE_ISOLATION_LEVEL_NOT_SUPPORTED = 5413;
  public static final int AE_CONNECTION_IS_READONLY = 5414;
  public static final int AE_CANNOT_CHANGE_CATALOG = 5415;
  public static final int AE_INVALID_RESULT_SET_TYPE = 5416;
  public static final int AE_INVALID_CONCUR_TYPE = 5417;
  public static final int AE_NOT_SUPPORTED = 5418;
  public static final int AE_RESULTSET_EXPECTED = 5419;
  public static final int AE_RESULTSET_NOTEXPECTED = 5420;
  public static final int AE_INVALID_OPTION = 5421;
  public static final int AE_DD_CONNECTION_EXPECTED = 5422;
  public static final int AE_CONVERSION_ERROR = 5423;
  public static final int AE_BAD_CATALOG = 5424;
  public static final int AE_INVALID_VALUE = 5425;
  public static final int AE_AFTER_LAST_ROW = 5426;
  public static final int AE_BEFORE_FIRST_ROW = 5427;
  public static final int AE_RESULTSET_CLOSED = 5428;
  public static final int AE_INVALID_COLUMN_INDEX = 5429;
  public static final int AE_INVALID_COLUMN_NAME = 5430;
  public static final int AE_ROW_DELETED = 5431;
  public static final int AE_INVALID_ROW_NUMBER = 5432;
  public static final int AE_RESULTSET_NOT_UPDATABLE = 5433;
  public static final int AE_NOT_ON_INSERT_ROW = 5434;
  public static final int AE_ON_INSERT_ROW = 5435;
  public static final int AE_NO_DELETE_PERMISSION = 5436;
  public static final int AE_NO_INSERT_PERMISSION = 5437;
  public static final int AE_NO_UPDATE_PERMISSION = 5438;
  public static final int AE_COLUMN_NOT_NULLABLE = 5439;
  public static final int AE_STREAM_IO_ERROR = 5440;
  public static final int AE_METADATA_CLOSED = 5441;
  public static final int AE_INVALID_PARAMETER_INDEX = 5442;
  public static final int AE_UNSUPPORTED_PARAMETER_TYPE = 5443;
  public static final int AE_ILLEGAL_OPERATION = 5444;
  public static final int AE_STATEMENT_CLOSED = 5445;
  public static final int AE_PARAMETER_NOT_SET = 5446;
  public static final int AE_UNSUPPORTED_STATEMENT = 5447;
  public static final int ERR_DATA_TRUNCATED = 7212;

  // **************************** Native Server Errors and Warnings **************************************
  public static final int DBNET_MISMATCHED_COMM = 6313;
  // Invalid Login
  public static final int DBNET_AUTHENT_ERROR = 6423;
  // The message carries "NativeError = XXXX" and "State = XXXXX".
  public static final int ERR_AXS_SQL = 7200;

  // Returns the lower 16 bits of the error code.
  static int toUnsignedCode(int errorCode) {
    // For example, 0x12345 gives 0x2345.
    return errorCode & 0xFFFF;
  }

  /**
   * The order must match the codes from AE_INTERNAL_ERROR (5400) upward, because buildMessage
   * indexes this array with errorCode - 5400. For example, 5409 gives "Invalid table type.".
   */
  private static String[] ERROR_MESSAGES = {
    "Internal Error.",
    "General socket failure.",
    "Timeout expired.",
    "Unexpected data from server.",
    "Unexpected data sent to server.",
    "Unexpected response from server.",
    "Psudo-random number generator does not exist.", // AE_PRNG_NOT_AVAIL.
    "Connection is not open.",
    "Invalid character set type.",
    "Invalid table type.",
    "Invalid lock type.",
    "The server name or port number is not valid.",
    "The connection URL is not valid.",
    "Transaction isolation level not supported.",
    "Connection is read only.",
    "Cannot change catalog.",
    "Invalid result set type.",
    "Invalid concurrency type.",
    "Feature not supported.",
    "Query returned result set.",
    "Query did not return result set.",
    "Invalid options specified.",
    "Data Dictionary connection was expected.",
    "Conversion error.",
    "The catalog is not valid path.",
    "Invalid value for the column.",
    "Result set is after last row.",
    "Result set is before first row.",
    "Operation not allowed on a closed result set.",
    "The specified column index is not valid.",
    "The specified column name is not valid.",
    "The current row is deleted.",
    "The specified row number is not valid.",
    "The result set is not updatable.",
    "The result set is not on the insert row.",
    "The result set is on the insert row.",
    "The delete permission is not granted to the user on this result set.",
    "The insert permission is not granted to the user on the result set or the column in the result set.",
    "The update permission is not granted to the user on the result set or the column in the result set.",
    "The column cannot be null.",
    "Error reading or writing to the IO stream.", // AE_STREAM_IO_ERROR
    "The meta data is closed.", // AE_METADATA_CLOSED
    "The index specified for the parameter is not valid.",
    "The data type is not supported for parameters.",
    "The operation is not legal in current state.",
    "The statement is closed.",
    "A required parameter value is not set.",
    "The statement is not supported."
  };

  // The extractSqlState() method extracts the SQL state.
  // The method accepts inputs as error message and the error code.

  static String extractSqlState(String originalMessage, String sqlState,
                                int nativeError) {
    String parsedSqlState = null;

    if (originalMessage == null) {
      originalMessage = "";
    }
    if (sqlState == null) {
      // Only ERR_AXS_SQL messages are searched for a state. Every other code without an explicit
      // state gets S0000.
      if ((nativeError & 0x0000FFFF) == ERR_AXS_SQL) {
        // do a little parse work since custom naming :(
        // find the starting position of the prefix if it exists
        int startPos = originalMessage.indexOf("State = ");
        if (startPos >= 0) {
          try {
            // + 5 for the size of an SQL state
            parsedSqlState = originalMessage.substring(startPos + "State = ".length(),
                                                       startPos + "State = ".length() +
                                                       5);
          } catch (Exception e) {
            parsedSqlState = SS_GENERAL_FAILURE;
          }
        } else {
          parsedSqlState = SS_GENERAL_FAILURE;
        }
      } else {
        // do we want a different default?
        parsedSqlState = SS_GENERAL_FAILURE;
      }
    } else {
      // all set as is
      parsedSqlState = sqlState;
    }
    return parsedSqlState;
  }

  // The extractNativeError() method extracts the Native Error from the key word NativeError.
  // The method accepts inputs as original msg and the error code.
  static int extractNativeError(String originalMessage, int nativeError) {
    int parsedNativeError = nativeError;

    if (originalMessage == null) {
      originalMessage = "";
    }

    // Values above 0x10000, or negative, keep only their low 16 bits. For example, 0x11C20 becomes
    // 0x1C20, which is 7200. Exactly 0x10000 is left unchanged.
    if (nativeError > 0x00010000 || nativeError < 0) {
      nativeError &= 0x0000FFFF;
      parsedNativeError = nativeError;
    }
    // Only ERR_AXS_SQL messages are parsed; all other codes return the possibly masked code.
    if (nativeError == ERR_AXS_SQL) {
      // do a little parse work since custom naming :(
      // find the starting position of the prefix if it exists
      int startPos = originalMessage.indexOf("NativeError = ");
      if (startPos >= 0) {
        try {
          // + 4 for size of the NativeError = 4 digit sig num
          parsedNativeError = Integer.parseInt(originalMessage.substring(startPos + "NativeError = ".length(),
                                                                         startPos + "NativeError = ".length() +
                                                                         4));
        } catch (NumberFormatException | StringIndexOutOfBoundsException e) {}
      }
    }
    return parsedNativeError;
  }

  // The buildMessage() constructs the driver message in one of these ways:
  // a) if msg is not null or blank then it is a server msg; it is used from the vendor prefix on,
  //    or gets the driver prefix if it has none.
  // b) otherwise the error code selects a driver specific message, if there is one.
  // The method accepts inputs as original msg and the index.

  static String buildMessage(String aceMessage, int errorCode) {
    StringBuffer modifiedAceMessage = null;

    if ((aceMessage != null) && !aceMessage.isEmpty()) {
      // this is a server error
      int dbnetIndex = aceMessage.indexOf("[iAnywhere Solutions]");
      // A message that already carries the vendor prefix is cut to start at that prefix, so any
      // text before it is dropped.
      if (dbnetIndex >= 0) {
        aceMessage = aceMessage.substring(dbnetIndex);
      } else {
        modifiedAceMessage = new StringBuffer("[iAnywhere Solutions][Advantage JDBC]");
        modifiedAceMessage.append(aceMessage);
        aceMessage = modifiedAceMessage.toString();
      }
    } else {
      // Only codes 5400 through 5447 have built-in text; other codes without a message get a
      // generic text.
      if (errorCode >= AE_INTERNAL_ERROR &&
          errorCode < AE_INTERNAL_ERROR + ERROR_MESSAGES.length) {
        // a driver specific server message.  No server message provided.
        modifiedAceMessage = new StringBuffer("[iAnywhere Solutions][Advantage JDBC]");
        modifiedAceMessage.append(ERROR_MESSAGES[errorCode - AE_INTERNAL_ERROR]);
        aceMessage = modifiedAceMessage.toString();
      } else {
        return "[iAnywhere Solutions][Advantage JDBC]Error message not available. Please check Advantage error guide.";
      }
    }
    return aceMessage;
  }
  /**
   * Prints the stack trace of the new exception.
   * See getMessage(), getSQLState(), getErrorCode() if needed.
   */
  protected ADSException() {
    super();
    // Every exception built with this constructor prints its stack trace as soon as it is created,
    // even if it is later caught.
    this.printStackTrace();
  }

  public ADSException(String aceMessage, String sqlState, int errorCode) {
    // The raw message is passed to all three helpers, so the state and the native error are parsed
    // from the server text before any prefix is added.
    super(ADSException.buildMessage(aceMessage, errorCode),
          ADSException.extractSqlState(aceMessage, sqlState, errorCode),
          ADSException.extractNativeError(aceMessage, errorCode));
  }
}
