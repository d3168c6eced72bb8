package com.cyvodex.spark.core

import com.cyvodex.jdbc.IRISConnection
import com.cyvodex.spark.Address
import com.cyvodex.spark.core.JdbcUtils2.connect
import org.apache.spark.sql.execution.datasources.jdbc.JdbcUtils
import org.apache.spark.sql.jdbc.JdbcDialects

/**
 * The server a read or write starts from. Each call opens its own connection and closes it.
 */
case class Master(address: Address) {

  /** The result columns of the query sql, read by running it with no rows wanted. */
  def schema(sql: String): Schema = run { c =>
    val s = c.prepareStatement(sql)
    s.setMaxRows(1)
    JdbcUtils.getSchema(s.executeQuery(), JdbcDialects.get(address.jdbc))
  }

  def execute(sql: String): Unit = run(_.prepareStatement(sql).execute())

  private def run[T](f: IRISConnection => T): T = {
    val c = connect(address)
    try f(c) finally c.close()
  }
}

object Master {
  def apply(options: Map[String, String]): Master = Master(Address.parse(options))
}
