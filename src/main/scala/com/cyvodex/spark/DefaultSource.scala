package com.cyvodex.spark

import java.util.Optional

import com.cyvodex.spark.core.{DataSourceReader2, DataSourceWriter2}
import org.apache.spark.sql.SaveMode
import org.apache.spark.sql.catalyst.util.CaseInsensitiveMap
import org.apache.spark.sql.sources.v2.{DataSourceOptions, DataSourceV2, ReadSupport, WriteSupport}
import org.apache.spark.sql.sources.v2.reader.DataSourceReader
import org.apache.spark.sql.sources.v2.writer.DataSourceWriter
import org.apache.spark.sql.types.StructType

import scala.collection.JavaConverters._

/**
 * The class Spark loads for format("com.cyvodex.spark"). Option names are matched whatever their case.
 */
class DefaultSource extends DataSourceV2 with ReadSupport with WriteSupport {

  private def map(options: DataSourceOptions) = CaseInsensitiveMap(options.asMap().asScala.toMap)

  override def createReader(options: DataSourceOptions): DataSourceReader = new DataSourceReader2(map(options))

  /**
   * Empty, so that Spark writes nothing, when the writer skips an existing table (SaveMode.Ignore).
   */
  override def createWriter(writeUUID: String, schema: StructType, mode: SaveMode,
                            options: DataSourceOptions): Optional[DataSourceWriter] =
    try Optional.of(new DataSourceWriter2(writeUUID, schema, mode, map(options)))
    catch { case e: IllegalArgumentException if e.getMessage.startsWith("Skip write to ") => Optional.empty() }
}
