/*
 * Reads a shared six-row table through the data source. It checks the schema, partitioned reads,
 * the query, pruning and mfpi options, and filters pushed down to the server against Spark's own
 * evaluation, then the errors raised for bad options.
 */
package com.cyvodex.spark

import com.cyvodex.spark.core.{Master, Query}
import org.apache.spark.sql.{DataFrame, DataFrameReader, SparkSession}
import org.apache.spark.sql.sources._
import org.junit.Assert._
import org.junit.Test

object ReadTest {
  lazy val spark: SparkSession = SparkSession.builder.master("local[2]").getOrCreate()
  val url = "jdbc:IRIS://localhost:1972/READ"
  /**
   * Lazy, so the table is created once per JVM, on first use; read touches master to force this
   * before any load.
   */
  lazy val master: Master = {
    val m = Master(Address(url, "_SYSTEM", "SYS"))
    m.execute("CREATE TABLE Item (id INTEGER, name VARCHAR(20), price DOUBLE)")
    // The rows include a NULL id, a NULL name, a NULL price and a doubled quote, so that nulls and
    // quoting get read back too.
    m.execute("INSERT INTO Item VALUES (1, 'pen', 1.5), (2, 'ink', 4.0), (3, 'pad', 2.25), (4, 'o''neil', NULL), (5, NULL, 9.0), (NULL, 'cap', 3.0)")
    m
  }
}

class ReadTest {
  import ReadTest._

  def read: DataFrameReader = { master; spark.read.format("com.cyvodex.spark").option("url", url).option("user", "_SYSTEM").option("password", "SYS") }

  def rows(df: DataFrame): Seq[String] = df.collect().map(_.mkString(" ")).sorted.toSeq

  def partitionCounts(df: DataFrame): Seq[Int] = df.rdd.glom().map(_.length).collect().toSeq

  /**
   * Only IllegalArgumentException is caught; the AssertionError from fail, or any other error,
   * propagates and fails the test.
   */
  def error(f: => Any): String = try { f; fail("no error"); "" } catch { case e: IllegalArgumentException => e.getMessage }

  @Test def readsTableWithServerSchema(): Unit = {
    val df = read.option("dbtable", "Item").load()
    // The table was created with unquoted names, which come back in upper case.
    assertEquals(Seq("ID", "NAME", "PRICE"), df.schema.fieldNames.toSeq)
    assertEquals(Seq("1 pen 1.5", "2 ink 4.0", "3 pad 2.25", "4 o'neil null", "5 null 9.0", "null cap 3.0"), rows(df))
  }

  @Test def partitionedReadReturnsEveryRowOnce(): Unit = {
    val df = read.option("dbtable", "Item").option("partitionColumn", "id").option("lowerBound", 2)
      .option("upperBound", 4).option("numPartitions", 3).load()
    // Bounds 2 to 4 in three parts split at 2 + 2*1/3 = 2 and 2 + 2*2/3 = 3. The first part takes
    // id 1 and the NULL id, the second id 2, and the third ids 3 to 5.
    assertEquals(Seq(2, 1, 3), partitionCounts(df))
    assertEquals(rows(read.option("dbtable", "Item").load()), rows(df))
  }

  @Test def queryWinsAndColumnsArePruned(): Unit = {
    assertEquals(Seq("pen"), rows(read.option("dbtable", "Nowhere").option("query", "SELECT name FROM Item WHERE id = 1").load()))
    assertEquals(Seq("1.5 1", "2.25 3"), rows(read.option("dbtable", "Item").load().select("price", "id").where("id in (1, 3)")))
    val mfpi = read.option("dbtable", "Item").option("mfpi", 4).load()
    // On a server without shards, mfpi still gives one partition holding all six rows.
    assertEquals(Seq(6), partitionCounts(mfpi))
  }

  @Test def filtersArePushedOrLeftToSpark(): Unit = {
    val pushed = Array[Filter](EqualTo("a", 1), LessThan("a", 1), LessThanOrEqual("a", 1), GreaterThan("a", 1),
      GreaterThanOrEqual("a", 1), In("a", Array(1, 2)), IsNull("a"), IsNotNull("a"),
      Or(And(EqualTo("a", 1), Not(IsNull("b"))), EqualTo("b", "x")))
    val left = Array[Filter](StringStartsWith("a", "x"), EqualNullSafe("a", 1), And(EqualTo("a", 1), StringContains("b", "x")),
      Not(StringEndsWith("a", "x")), In("a", Array()))
    // An And with one side that can't be compiled and an empty In both stay unhandled, and the
    // result keeps the input order.
    assertEquals(left.toSeq, Query.unhandledFilters(pushed ++ left).toSeq)

    val all = read.option("dbtable", "Item").load()
    // This copy is built from collected rows, so Spark evaluates each condition itself, which
    // gives the reference for the pushed-down result.
    val local = spark.createDataFrame(spark.sparkContext.parallelize(all.collect()), all.schema)
    for (condition <- Seq("price > 2 AND price <= 4", "id IN (1, 3) OR name IS NULL", "NOT (price < 2.5)", "price IS NULL",
      "name = 'o''neil'", "name >= 'o'", "name LIKE 'p%' OR id = 5"))
      assertEquals(condition, rows(local.where(condition)), rows(all.where(condition)))
  }

  @Test def badOptionsAndQueriesFail(): Unit = {
    assertEquals("Neither options 'query' nor 'dbtable' specified", error(read.load()))
    assertEquals("Partitioning incompletely specified: missing value for required option upperBound",
      error(read.option("dbtable", "Item").option("partitionColumn", "id").option("lowerBound", 1).option("numPartitions", 2).load()))
    assertEquals("Column ID appears 2 times", error(read.option("query", "SELECT id, name AS Id FROM Item").load()))
  }
}
