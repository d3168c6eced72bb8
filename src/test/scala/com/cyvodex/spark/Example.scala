/*
 * Runs Spark locally on two threads and overwrites a three-row table through the data source. It
 * then shows the table whole, with an age filter Spark can pass to the source, and split in two by
 * id.
 */
package com.cyvodex.spark

import org.apache.spark.sql.SparkSession

/** Writes a few rows through the data source to the stand-in server and reads them back. */
object Example {
  def main(args: Array[String]): Unit = {
    val spark = SparkSession.builder.master("local[2]").appName("Example").getOrCreate()
    import spark.implicits._
    val options = Map("url" -> "jdbc:IRIS://localhost:1972/USER", "user" -> "_SYSTEM", "password" -> "SYS", "dbtable" -> "People")
    Seq((1, "Ada", 36), (2, "Grace", 45), (3, "Alan", 41)).toDF("id", "name", "age")
      .write.format("com.cyvodex.spark").options(options).mode("overwrite").save()
    val people = spark.read.format("com.cyvodex.spark").options(options).load()
    people.show()
    people.filter($"age" > 40).show()
    spark.read.format("com.cyvodex.spark").options(options).option("partitionColumn", "id")
      .option("lowerBound", 1).option("upperBound", 3).option("numPartitions", 2).load().show()
    spark.stop()
  }
}
