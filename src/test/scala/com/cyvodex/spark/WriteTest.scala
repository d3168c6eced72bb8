/*
 * Writes small DataFrames through the data source. It checks table creation, the save modes
 * against an existing table, the create options and their validation, batched writes from several
 * partitions, and a job that fails on a duplicate key.
 */
package com.cyvodex.spark

import com.cyvodex.spark.core.Master
import org.apache.spark.sql.{DataFrame, DataFrameWriter, Row, SparkSession}
import org.junit.Assert._
import org.junit.Test

object WriteTest {
  lazy val spark: SparkSession = SparkSession.builder.master("local[2]").getOrCreate()
  val url = "jdbc:IRIS://localhost:1972/WRITE"
  /**
   * This isn't lazy because Master only holds the address; each of its calls opens its own
   * connection.
   */
  val master = Master(Address(url, "_SYSTEM", "SYS"))
}

class WriteTest {
  import WriteTest._
  import spark.implicits._

  def people: DataFrame = Seq((1, "Ada", true), (2, null, false)).toDF("id", "name", "admin")

  def read(table: String): Seq[String] =
    // No user or password options are given, so Address.parse passes null credentials to the
    // driver.
    spark.read.format("com.cyvodex.spark").option("url", url).option("dbtable", table).load().collect().map(_.mkString(" ")).sorted.toSeq

  def write(df: DataFrame, table: String): DataFrameWriter[Row] = df.write.format("com.cyvodex.spark").option("url", url).option("dbtable", table)

  def error(f: => Any): String = try { f; fail("no error"); "" } catch { case e: IllegalArgumentException => e.getMessage }

  @Test def writeCreatesTableAndInsertsRows(): Unit = {
    people.write.format("com.cyvodex.spark").option("url", url).option("dbtable", "Person").save()
    // The writer quotes column names, so they keep the DataFrame's lower case.
    assertEquals(Seq("id", "name", "admin"), master.schema("SELECT * FROM Person").fieldNames.toSeq)
    assertEquals(Seq("1 Ada true", "2 null false"), read("Person"))
  }

  @Test def saveModesOnExistingTable(): Unit = {
    write(people, "Modes").save()
    // The default save mode refuses a table that already exists.
    assertEquals("Table Modes already exists", error(write(people, "Modes").save()))
    // Append checks the DataFrame's columns against the table without regard to case and rejects
    // extra.
    assertEquals("Table Modes has no column extra", error(write(Seq((3, "Ian", true, 0)).toDF("id", "name", "admin", "extra"), "Modes").mode("append").save()))
    write(people.where("id = 1"), "Modes").mode("append").save()
    assertEquals(Seq("1 Ada true", "1 Ada true", "2 null false"), read("Modes"))
    write(Seq(("x", 7L)).toDF("code", "size"), "Modes").mode("overwrite").save()
    // Overwrite replaced the table with a new schema, and ignore then leaves that table untouched.
    write(people, "Modes").mode("ignore").save()
    assertEquals(Seq("x 7"), read("Modes"))
  }

  @Test def createOptions(): Unit = {
    write(people, "Described").option("description", "People's table").option("publicrowid", "true").option("shard", "id").save()
    assertEquals(Seq("People's table"), spark.read.format("com.cyvodex.spark").option("url", url)
      .option("query", "SELECT REMARKS FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_NAME = 'DESCRIBED'").load().collect().map(_.getString(0)).toSeq)
    write(people, "Sharded").option("shard", "").option("publicrowid", "false").option("autobalance", "true").save()
    assertEquals(2, read("Sharded").size)
    // The values yes and 1 are rejected for boolean options. Each of these failing writes must
    // stop before table Bad is created, as the last assertion checks.
    assertEquals("Bad value 'yes' for boolean option 'publicrowid'", error(write(people, "Bad").option("publicrowid", "yes").save()))
    assertEquals("Bad value '1' for boolean option 'autobalance'", error(write(people, "Bad").option("autobalance", "1").save()))
    assertEquals("Bad isolation level SERIALIZABLE; only NONE and READ_UNCOMMITTED currently supported.",
      error(write(people, "Bad").option("isolationLevel", "SERIALIZABLE").save()))
    assertEquals("Option 'dbtable' not specified", error(people.write.format("com.cyvodex.spark").option("url", url).save()))
    assertTrue(scala.util.Try(master.schema("SELECT * FROM Bad")).isFailure)
  }

  @Test def batchedWriteOverSeveralPartitions(): Unit = {
    // spark.range splits 0 to 249 into partitions of 83, 83 and 84 rows, and each of them holds
    // more than the batch size of 40.
    write(spark.range(0, 250, 1, 3).toDF("id"), "Many").option("batchsize", 40).option("insertkeyword", "%NOLOCK")
      .option("isolationLevel", "READ_UNCOMMITTED").save()
    // Both sides are sorted as strings, so the order is lexicographic.
    assertEquals((0 until 250).map(_.toString).sorted, read("Many"))
  }

  @Test def failedInsertFailsTheJob(): Unit = {
    master.execute("CREATE TABLE Keyed (id INT PRIMARY KEY, name VARCHAR(10))")
    write(Seq((1, "Ada")).toDF("id", "name"), "Keyed").mode("append").save()
    val failure = scala.util.Try(write(Seq((1, "Ian")).toDF("id", "name"), "Keyed").mode("append").save())
    assertTrue(failure.isFailure)
    // The second write repeats primary key 1, so its insert fails and the job fails with it; the
    // table keeps only the first row.
    assertEquals(Seq("1 Ada"), read("Keyed"))
  }
}
