package com.cyvodex.spark

import org.apache.spark.sql.types.StructType

package object core {
  type Schema = StructType

  def argex(format: String, args: Any*): Nothing = throw new IllegalArgumentException(format.format(args: _*))

  /**
   * Fails when the DataFrame's schema has a column that the table's target schema lacks; names
   * are compared without regard to case, as the server compares them.
   */
  def validateSchema(table: String, schema: Schema, target: Schema): Unit = {
    val columns = target.fieldNames.map(_.toLowerCase).toSet
    schema.fieldNames.find(n => !columns(n.toLowerCase)).foreach(n => argex("Table %s has no column %s", table, n))
  }
}
