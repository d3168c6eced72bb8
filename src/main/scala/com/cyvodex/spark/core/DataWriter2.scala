package com.cyvodex.spark.core

import java.sql.{Connection, PreparedStatement}

import com.cyvodex.jdbc.IRISConnection
import com.cyvodex.spark.Address
import com.cyvodex.spark.core.JdbcUtils2._
import org.apache.spark.sql.catalyst.InternalRow
import org.apache.spark.sql.execution.datasources.jdbc.JdbcUtils
import org.apache.spark.sql.jdbc.JdbcDialects
import org.apache.spark.sql.sources.v2.writer.{DataWriter, WriterCommitMessage}
import org.apache.spark.sql.types.StructType

import scala.util.control.NonFatal

/**
  * DataWriter2 is responsible for actually writing data for a partition.
  */
class DataWriter2(partitionId: Int, taskId: Long, epochId: Long, schema: StructType, options: Map[String, String])
  extends DataWriter[InternalRow] with Logging {

  val address: Address = Address.parse(options)
  /**
   * Must be positive, since write takes rowCount modulo this value to decide when to flush.
   */
  val batchSize: Int = options.getOrElse("batchsize", "1000").toInt
  val dialect = JdbcDialects.get(address.jdbc)
  val table: String = options.getOrElse("dbtable", "")

  /**
   * A missing or unrecognised value maps to NONE, which keeps the connection in autocommit mode.
   */
  val isolationLevel: Int = options.get("isolationlevel").map(_.trim.toUpperCase()) match {
    case Some("NONE") => Connection.TRANSACTION_NONE
    case Some("READ_COMMITTED") => Connection.TRANSACTION_READ_COMMITTED
    case Some("READ_UNCOMMITTED") => Connection.TRANSACTION_READ_UNCOMMITTED
    case Some("REPEATABLE_READ") => Connection.TRANSACTION_REPEATABLE_READ
    case Some("SERIALIZABLE") => Connection.TRANSACTION_SERIALIZABLE
    case _ => Connection.TRANSACTION_NONE
  }
  val insertKey = options.getOrElse("insertkeyword", "")
  /**
   * The optional keyword is placed right after INSERT in the generated statement.
   */
  val insertStmt: String = JdbcUtils.getInsertStatement(table, schema, None, isCaseSensitive = false, dialect).replace(
    "INSERT", "INSERT " + insertKey)

  val conn: IRISConnection = connect(address)
  val stmt: PreparedStatement = try conn.prepareStatement(insertStmt) catch { case e: Exception => conn.close(); throw e }
  val setters: Array[JDBCValueSetter] = schema.fields.map(f => makeSetter(conn, dialect, f.dataType))
  val nullTypes: Array[Int] = schema.fields.map(f => getJdbcType(f.dataType, dialect).jdbcNullType)
  val numFields: Int = schema.fields.length
  var committed = false
  var rowCount = 0

  /**
   * Stays NONE if the metadata lookup throws, so writes then run without a transaction.
   */
  var finalIsolationLevel = Connection.TRANSACTION_NONE
  if (isolationLevel != Connection.TRANSACTION_NONE) {
    try {
      val metadata = conn.getMetaData
      if (metadata.supportsTransactions()) {
        // Update to at least use the default isolation, if any transaction level
        // has been chosen and transactions are supported
        val defaultIsolation = metadata.getDefaultTransactionIsolation
        // The default is taken first so that an unsupported requested level still gets a
        // transaction rather than none.
        finalIsolationLevel = defaultIsolation
        if (metadata.supportsTransactionIsolationLevel(isolationLevel)) {
          // Finally update to actually requested level if possible
          finalIsolationLevel = isolationLevel
        } else {
          log.warn(s"Requested isolation level $isolationLevel is not supported; falling back to default isolation level $defaultIsolation")
        }
      } else {
        log.warn(s"Requested isolation level $isolationLevel, but transactions are unsupported")
      }
    } catch {
      case NonFatal(e) => log.warn("Exception while detecting transaction support", e)
    }
  }
  val supportsTransactions: Boolean = finalIsolationLevel != Connection.TRANSACTION_NONE

  if (supportsTransactions) {
    // Lets commit and abort apply or undo every batch of this partition together.
    conn.setAutoCommit(false) // Everything in the same db transaction.
    conn.setTransactionIsolation(finalIsolationLevel)
  }

  /**
    * write the internal row to the prepared statement, delegating to the setters created from the connection, dialect and schema
    *
    * @param row the row to write
    */
  override def write(row: InternalRow): Unit = {
    log.debug("write:{}", row.toSeq(schema))
    var i = 0
    while (i < numFields) {
      if (row.isNullAt(i)) {
        // JDBC parameters are 1-based, and setNull needs the column's SQL type.
        stmt.setNull(i + 1, nullTypes(i))
      } else {
        setters(i).apply(stmt, row, i)
      }
      i += 1
    }
    stmt.addBatch()
    rowCount += 1
    // Flushes every batchSize rows. For example, batchSize 1000 and 2500 rows gives two flushes
    // here and 500 rows left for commit.
    if (rowCount % batchSize == 0) {
      stmt.executeBatch()
      rowCount = 0
    }
  }

  /**
    * Commits the pending data to IRIS and closes the connection.
    *
    * @return a WriterCommitMessage
    */
  override def commit(): WriterCommitMessage = {
    var msg = s"partitionId=$partitionId taskId=$taskId epochId=$epochId"

    log.info(s"commit: $msg")
    try {
      // Finish pending batch
      if (rowCount > 0) {
        stmt.executeBatch()
      }
      if (supportsTransactions) {
        conn.commit()
      }
      // Set only after the database commit succeeds, so the finally block rolls back otherwise.
      committed = true
      msg = s"commit success: $msg"
    } catch {
      // Rethrown after logging, so that Spark aborts the job instead of counting the partition as written.
      case e: Exception =>
        msg = s"commit failure: $msg"
        log.warn("commit exception: {}", e)
        throw e
    } finally {
      try {
        stmt.close()
        if (!committed && supportsTransactions) {
          // Roll back the uncommitted transaction.
          conn.rollback()
        }
        log.info("Closing connection to {}", address)
        conn.close()
      } catch {
        case e: Exception =>
          // Log closing exceptions but keep going.
          log.warn("commit finally exception: {}", e)
      }
    }
    new WriterCommitMessage2(msg)
  }

  /**
    * Aborts a transaction
    */
  override def abort(): Unit = {
    log.info("abort: partitionId = {}, taskId = {}", partitionId, taskId)
    try {
      stmt.close()
      if (supportsTransactions) {
        conn.rollback()
      }
    } finally conn.close()
  }

}
