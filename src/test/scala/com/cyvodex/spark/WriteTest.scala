package com.cyvodex.spark

import com.cyvodex.spark.core.Master
import org.apache.spark.sql.{DataFrame, SparkSession}
import org.junit.Assert._
import org.junit.Test

object WriteTest {
  lazy val spark: SparkSession = SparkSession.builder.master("local[2]").getOrCreate()
  val url = "jdbc:IRIS://localhost:1972/WRITE"
  val master = Master(Address(url, "_SYSTEM", "SYS"))
}

class WriteTest {
  import WriteTest._
  import spark.implicits._

  def people: DataFrame = Seq((1, "Ada", true), (2, null, false)).toDF("id", "name", "admin")

  def read(table: String): Seq[String] =
    spark.read.format("com.cyvodex.spark").option("url", url).option("dbtable", table).load().collect().map(_.mkString(" ")).sorted.toSeq

  @Test def writeCreatesTableAndInsertsRows(): Unit = {
    people.write.format("com.cyvodex.spark").option("url", url).option("dbtable", "Person").save()
    assertEquals(Seq("id", "name", "admin"), master.schema("SELECT * FROM Person").fieldNames.toSeq)
    assertEquals(Seq("1 Ada true", "2 null false"), read("Person"))
  }
}
