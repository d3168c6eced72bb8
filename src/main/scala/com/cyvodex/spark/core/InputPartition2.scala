/*
 * Reads one factor on an executor: the reader connects to the factor's server, binds the factor's
 * values and then the filters' values to the SELECT, and converts each result row through getters
 * made once per schema column. If preparing or running the statement fails, the connection is
 * closed before the error is rethrown; otherwise close() releases it.
 */
package com.cyvodex.spark.core

import com.cyvodex.spark.Address
import com.cyvodex.spark.core.JdbcUtils2.{connect, makeGetter}
import org.apache.spark.sql.catalyst.InternalRow
import org.apache.spark.sql.catalyst.expressions.GenericInternalRow
import org.apache.spark.sql.sources.Filter
import org.apache.spark.sql.sources.v2.reader.{InputPartition, InputPartitionReader}

/**
 * Reads one factor: its SELECT on its server, signed in with the options' credentials.
 */
class InputPartition2(schema: Schema, factor: Factor, options: Map[String, String], filters: Array[Filter])
  extends InputPartition[InternalRow] {

  override def createPartitionReader(): InputPartitionReader[InternalRow] = new InputPartitionReader[InternalRow] {
    private val conn = connect(Address.parse(options + ("url" -> factor.url)))
    private val rs = try {
      val stmt = conn.prepareStatement(factor.sql)
      (factor.values ++ Query.values(filters)).zipWithIndex.foreach { case (v, i) => stmt.setObject(i + 1, v) }
      stmt.executeQuery()
    } catch { case e: Throwable => conn.close(); throw e }
    private val getters = schema.fields.map(f => makeGetter(f.dataType))

    override def next(): Boolean = rs.next()

    override def get(): InternalRow = {
      val row = new GenericInternalRow(getters.length)
      for (i <- getters.indices) {
        val v = getters(i)(rs, i + 1)
        // Primitive getters give 0 or false for NULL, so wasNull must be checked after each getter
        // runs.
        if (rs.wasNull) row.setNullAt(i) else row.update(i, v)
      }
      row
    }

    // Closing the connection closes its statement and result set.
    override def close(): Unit = conn.close()
  }
}
