package com.cyvodex.spark

import com.cyvodex.spark.core.Master
import org.apache.spark.sql.{DataFrameReader, SparkSession}
import org.junit.Assert._
import org.junit.Test

object ReadTest {
  lazy val spark: SparkSession = SparkSession.builder.master("local[2]").getOrCreate()
  val url = "jdbc:IRIS://localhost:1972/READ"
  lazy val master: Master = {
    val m = Master(Address(url, "_SYSTEM", "SYS"))
    m.execute("CREATE TABLE Item (id INTEGER, name VARCHAR(20), price DOUBLE)")
    m.execute("INSERT INTO Item VALUES (1, 'pen', 1.5), (2, 'ink', 4.0), (3, 'pad', 2.25)")
    m
  }
}

class ReadTest {
  import ReadTest._

  def read: DataFrameReader = { master; spark.read.format("com.cyvodex.spark").option("url", url).option("user", "_SYSTEM").option("password", "SYS") }

  @Test def readsTableWithServerSchema(): Unit = {
    val df = read.option("dbtable", "Item").load()
    assertEquals(Seq("ID", "NAME", "PRICE"), df.schema.fieldNames.toSeq)
    assertEquals(Seq("1 pen 1.5", "2 ink 4.0", "3 pad 2.25"), df.collect().map(_.mkString(" ")).sorted.toSeq)
  }
}
