/*
 * Prepares the target table for a Spark V2 batch write while the writer is constructed. It
 * requires 'dbtable', accepts only NONE or READ_UNCOMMITTED isolation, probes the table with
 * SELECT *, and then drops and recreates, creates or validates it according to the SaveMode. Rows
 * are written through DataWriterFactory2, while commit and abort only log the messages they
 * receive.
 */
package com.cyvodex.spark.core

import org.apache.spark.sql.catalyst.InternalRow
import org.apache.spark.sql.sources.v2.writer.{DataSourceWriter, DataWriterFactory, WriterCommitMessage}
import org.apache.spark.sql.types._
import org.apache.spark.sql.SaveMode

import scala.util.Try

class DataSourceWriter2(
    writeUUID: String,
    schema: StructType,
    mode: SaveMode,
    options: Map[String, String]) extends DataSourceWriter
  with Logging {

  val master = Master(options)

  def drop(table: String): Unit = {
    log.info("Dropping table {}", table)
    master.execute(s"DROP TABLE $table")
  }

  def create(table: String): Unit = {
    log.info(s"Creating table $table")
    // The statement is column definitions from JdbcUtils2.schemaString followed by optional
    // clauses; for example, shard 'Id' alone gives CREATE TABLE t (<columns>, SHARD KEY(id)).
    val s = new StringBuffer(s"CREATE TABLE $table (")
    s append JdbcUtils2.schemaString(schema, "jdbc:IRIS://")
    // Single quotes in the description are doubled so it stays one SQL string literal.
    options.get("description").map(_.trim).foreach{d => s append ", %DESCRIPTION '" + d.replace("'", "''") + "'"}
    options.get("publicrowid").map(_.trim.toLowerCase) match {
      case None | Some("false") => ()
      case Some("true") => s append ", %PUBLICROWID"
      case Some(v) => throw argex("Bad value '%s' for boolean option 'publicrowid'", v)
    }
    options.get("shard").map(_.trim.toLowerCase) match {
      case None | Some("false") => ()
      // An empty or 'true' shard value shards without a key, and any other value is inserted
      // verbatim as the key list.
      case Some("" | "true") => s append ", SHARD"
      case Some(v) => s append ", SHARD KEY(" + v + ")"
    }
    // autobalance is only checked for a boolean value, and nothing is appended for it.
    options.get("autobalance").map(_.trim.toLowerCase) match {
      case None | Some("true") | Some("false") => ()
      case Some(v) => throw argex("Bad value '%s' for boolean option 'autobalance'", v)
    }
    s append ')'
    master.execute(s.toString)
  }

  val table: String = if (options isDefinedAt "dbtable") options("dbtable") else throw argex("Option 'dbtable' not specified")
  options.getOrElse("isolationLevel", "NONE") match {
    case "NONE" | "READ_UNCOMMITTED" => ()
    case x => throw argex("Bad isolation level %s; only NONE and READ_UNCOMMITTED currently supported.", x)
  }
  options + ("isolationlevel" -> "NONE")

  val sql = s"SELECT * FROM $table"
  /**
   * Any failure here, not only a missing table, is taken to mean the table does not exist and
   * leads to create.
   */
  val target: Try[Schema] = Try(Query.validate(master.schema(sql)))
  if (target.isSuccess) {
    log.info("Table {} already exists", table)
    mode match {
      // Ignore is signalled by throwing, so construction ends before any writer factory is made.
      case SaveMode.Ignore => throw argex(s"Skip write to $table")
      case SaveMode.ErrorIfExists => throw argex(s"Table $table already exists")
      case SaveMode.Overwrite =>
        drop(table)
        create(table)
      case SaveMode.Append => validateSchema(table, schema, target.get)
    }
  } else {
    log.info("Table {} does not yet exist", table)
    create(table)
  }

  override def createWriterFactory(): DataWriterFactory[InternalRow] = {
    log.info("createWriterFactory")
    new DataWriterFactory2(schema, mode, options)
  }

  override def commit(messages: Array[WriterCommitMessage]): Unit = {
    log.info("commit")
    messages foreach{m => log.info("WriterCommitMessage: {}", m)}
  }

  override def abort(messages: Array[WriterCommitMessage]): Unit = {
    log.info("abort")
    messages foreach{m => log.info("WriterCommitMessage: {}", m)}
  }
}
