/*
 * Stand-in for Oracle's JDBC driver, which cannot be had here. It is not Oracle: every call is
 * handed on to an H2 database in Oracle mode (jdbc:oracle:h2:<H2 url> opens jdbc:h2:<H2 url> with
 * MODE=Oracle), which runs the given SQL, SYSDATE included. Oracle's cursor call
 * "{ call ? := PACKAGE.FUNCTION(?, ...) }" runs as H2's CALL of that function, and getObject(1)
 * answers the rows of the cursor.
 */
package oracle.jdbc.driver;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class OracleDriver implements Driver {

  private static final String PREFIX = "jdbc:oracle:h2:";
  private static final Pattern CURSOR_CALL =
      Pattern.compile("\\{\\s*call\\s+\\?\\s*:=\\s*(.+?)\\s*\\}", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

  static {
    try {
      DriverManager.registerDriver(new OracleDriver());
    } catch (SQLException e) {
      throw new ExceptionInInitializerError(e);
    }
  }

  public Connection connect(String url, Properties info) throws SQLException {
    if (!acceptsURL(url))
      return null;
    Connection h2 = new org.h2.Driver().connect("jdbc:h2:" + url.substring(PREFIX.length()) + ";MODE=Oracle", info);
    return (Connection) Proxy.newProxyInstance(OracleDriver.class.getClassLoader(), new Class<?>[] {Connection.class},
        (proxy, method, args) -> {
          Matcher call = method.getName().equals("prepareCall") ? CURSOR_CALL.matcher((String) args[0]) : null;
          if (call != null && call.matches())
            return cursorCall(h2.prepareStatement("CALL " + call.group(1)));
          return invoke(h2, method, args);
        });
  }

  /** The cursor is out parameter 1: the in parameters are H2's parameters 1, 2, ... */
  private static CallableStatement cursorCall(PreparedStatement st) {
    ResultSet[] cursor = new ResultSet[1];
    return (CallableStatement) Proxy.newProxyInstance(OracleDriver.class.getClassLoader(),
        new Class<?>[] {CallableStatement.class}, (proxy, method, args) -> {
          switch (method.getName()) {
            case "registerOutParameter":
              return null;
            case "execute":
              cursor[0] = st.executeQuery();
              return true;
            case "getObject":
              return cursor[0];
            default:
              if (method.getName().startsWith("set") && args != null && args.length > 1 && args[0] instanceof Integer)
                args[0] = (Integer) args[0] - 1;
              return invoke(st, method, args);
          }
        });
  }

  private static Object invoke(Object target, Method method, Object[] args) throws Throwable {
    try {
      return method.invoke(target, args);
    } catch (InvocationTargetException e) {
      throw e.getCause();
    }
  }

  public boolean acceptsURL(String url) {
    return url != null && url.startsWith(PREFIX);
  }

  public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
    return new DriverPropertyInfo[0];
  }

  public int getMajorVersion() {
    return 1;
  }

  public int getMinorVersion() {
    return 0;
  }

  public boolean jdbcCompliant() {
    return false;
  }

  public Logger getParentLogger() throws SQLFeatureNotSupportedException {
    throw new SQLFeatureNotSupportedException();
  }
}
