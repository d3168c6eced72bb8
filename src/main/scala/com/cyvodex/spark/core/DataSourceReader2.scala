/*
 * Reads a table or query through Spark's V2 reader API. The schema is fetched from a Master when
 * the reader is built. Spark then narrows it through pruneColumns and stores pushable filters
 * through pushFilters, and planInputPartitions turns each factor of the query into one
 * InputPartition2.
 */
package com.cyvodex.spark.core

import java.util

import com.cyvodex.spark.Address
import org.apache.spark.sql.catalyst.InternalRow
import org.apache.spark.sql.sources.Filter
import org.apache.spark.sql.sources.v2.reader.{DataSourceReader, InputPartition, SupportsPushDownFilters, SupportsPushDownRequiredColumns}
import org.apache.spark.sql.types._

class DataSourceReader2(options: Map[String, String]) extends DataSourceReader
  with SupportsPushDownRequiredColumns
  with SupportsPushDownFilters
  with Logging {

  val address = Address.parse(options)
  /**
   * A 'query' option wins over 'dbtable' when both are given.
   */
  val qs: String = if (options isDefinedAt "query") options("query")
    else if (options isDefinedAt "dbtable") options("dbtable")
    else throw argex("Neither options 'query' nor 'dbtable' specified")
  val query =
    // Explicit range partitioning wins over 'mfpi', and with neither option the query is used as
    // is; a non-numeric bound or count fails in toLong or toInt.
    if (options isDefinedAt "partitionColumn") {
      def requiredOption(o: String): String = options.getOrElse(o, argex("Partitioning incompletely specified: missing value for required option %s", o))
      Query(qs, options("partitionColumn"), requiredOption("lowerBound").toLong, requiredOption("upperBound").toLong, requiredOption("numPartitions").toInt)
    } else if (options isDefinedAt "mfpi")
      Query(qs, options("mfpi").toInt)
    else Query(qs)
  val master = Master(address)
  var columns: Array[String] = Array()
  /**
   * The schema lookup runs against the master while the reader is constructed, so its errors
   * surface before any planning.
   */
  var schema: Schema = Query.validate(master.schema(query.sql))
  var filters: Array[Filter] = Array.empty

  override def readSchema(): StructType = this.schema

  override def planInputPartitions() : util.List[InputPartition[InternalRow]] = {
    log.info("planInputPartitions")
    val inputPartitions = new util.ArrayList[InputPartition[InternalRow]]
    // Pruning with the current field names yields the column list passed to factorize, and it
    // reflects any earlier pruneColumns call.
    val (ns, nc) = Query.prune(schema, schema.fieldNames)
    schema = ns
    val factors = query.factorize(master, nc, filters).factors
    for (f <- factors) {
      inputPartitions.add(new InputPartition2(schema, f, options, pushedFilters()))
    }
    inputPartitions
  }

  override def pruneColumns(requiredSchema: StructType): Unit = {
    log.info("pruneColumns: {}", requiredSchema)
    val (ns, _) = Query.prune(schema, requiredSchema.fieldNames)
    schema = ns
  }

  override def pushFilters(filters: Array[Filter]): Array[Filter] = {
    log.info("pushFilters: {}", filters)
    val unsupported = Query.unhandledFilters(filters)
    log.info("unhandledFilters: {}", unsupported)
    // Unsupported filters are returned so Spark applies them itself after the scan; only the rest
    // reach the partitions.
    this.filters = filters.filterNot(x => unsupported contains x)
    unsupported
  }

  override def pushedFilters(): Array[Filter] = {
    log.info("pushedFilters: {}", filters)
    filters
  }
}
