// Stand-in for the server's JDBC driver, which can't be had here: jdbc:IRIS://host:port/NAMESPACE
// opens an in-memory H2 database per namespace (host, port and credentials are not checked), and
// the server's SQL that H2 lacks is rewritten on the way in.
package com.cyvodex.jdbc

import java.sql.{Connection, Driver, DriverManager, DriverPropertyInfo, PreparedStatement}
import java.util.Properties
import java.util.logging.Logger

import org.h2.jdbc.JdbcConnection

class IRISConnection(namespace: String) extends JdbcConnection(
  s"jdbc:h2:mem:$namespace;DB_CLOSE_DELAY=-1;CASE_INSENSITIVE_IDENTIFIERS=TRUE", new Properties, "", "", false) {
  override def prepareStatement(sql: String): PreparedStatement = super.prepareStatement(IRISConnection.translate(sql))
}

object IRISConnection {
  private val Create = """(?is)(\s*CREATE\s+TABLE\s+(\S+)\s.*)""".r
  private val Description = """(?is)(.*), %DESCRIPTION ('(?:[^']|'')*')(.*)""".r

  /** The server's SQL in H2's words: create clauses and insert keywords that change nothing on one instance go. */
  def translate(sql: String): String = sql match {
    case Create(create, table) =>
      val (ddl, comment) = create match {
        case Description(head, text, tail) => (head + tail, s"; COMMENT ON TABLE $table IS $text")
        case _ => (create, "")
      }
      ddl.replaceAll("(?i) BIT\\(1\\)(?=[ ,)])", " BOOLEAN").replaceAll("(?i) BYTE(?=[ ,)])", " TINYINT")
        .replaceAll("(?i), %PUBLICROWID", "").replaceAll("(?i), SHARD( KEY\\([^)]*\\))?", "") + comment
    case _ => sql.replaceFirst("(?i)^(\\s*INSERT)\\s+%\\w+", "$1")
  }
}

/** DriverManager finds it through META-INF/services; like any driver, it then registers itself. */
class IRISDriver extends Driver {
  DriverManager.registerDriver(this)
  override def acceptsURL(url: String): Boolean = url.startsWith("jdbc:IRIS:")
  override def connect(url: String, info: Properties): Connection =
    if (acceptsURL(url)) new IRISConnection(url.substring(url.lastIndexOf('/') + 1)) else null
  override def getPropertyInfo(url: String, info: Properties): Array[DriverPropertyInfo] = Array.empty
  override def getMajorVersion: Int = 1
  override def getMinorVersion: Int = 0
  override def jdbcCompliant(): Boolean = false
  override def getParentLogger: Logger = Logger.getLogger("com.cyvodex.jdbc")
}
