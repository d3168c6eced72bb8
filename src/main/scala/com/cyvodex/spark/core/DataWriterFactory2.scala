/*
 * Creates one DataWriter2 per Spark write task, passing the shared schema and options so each
 * partition writes its rows through its own connection and prepared insert.
 */
package com.cyvodex.spark.core

import org.apache.spark.sql.SaveMode
import org.apache.spark.sql.catalyst.InternalRow
import org.apache.spark.sql.sources.v2.writer.DataWriterFactory
import org.apache.spark.sql.types.StructType

/**
  * Factory of DataWriter2 instances
  */
class DataWriterFactory2(schema: StructType, mode: SaveMode, options: Map[String, String])
  extends DataWriterFactory[InternalRow]  with Logging {

  override def createDataWriter(partitionId: Int, taskId: Long, epochId: Long): DataWriter2 = {
    log.info(s"createDataWriter: partitionId=$partitionId taskId=$taskId epochId=$epochId")
    // Connecting and preparing the insert happen in this constructor, so a failure there is thrown
    // from this call.
    new DataWriter2(partitionId, taskId, epochId, schema, options)
  }
}
