/*
 * Converts values between Spark and JDBC. connect opens a connection to the server, and
 * getJdbcType and schemaString build the column definitions for CREATE TABLE. makeSetter makes
 * functions that copy row field i into statement parameter i + 1, and makeGetter makes functions
 * that read a result column in Spark's internal form. Setters and getters are chosen once for each
 * column type. An unsupported type raises IllegalArgumentException when the function is made, not
 * once per row.
 */
package com.cyvodex.spark.core

import java.sql.{Connection, DriverManager, PreparedStatement, ResultSet}

import com.cyvodex.jdbc.IRISConnection
import com.cyvodex.spark.Address
import org.apache.spark.sql.catalyst.InternalRow
import org.apache.spark.sql.catalyst.util.DateTimeUtils
import org.apache.spark.sql.execution.datasources.jdbc.JdbcUtils
import org.apache.spark.sql.jdbc.{JdbcDialect, JdbcDialects, JdbcType}
import org.apache.spark.sql.types._
import org.apache.spark.unsafe.types.UTF8String

/**
 * Moves values between Spark's InternalRows and JDBC, for the types of the reader's and the writer's columns.
 */
object JdbcUtils2 {
  /** Sets the value at pos of the row as the statement's parameter pos + 1. */
  type JDBCValueSetter = (PreparedStatement, InternalRow, Int) => Unit
  /** Reads column pos (from 1) of the current row as a Spark value; wasNull tells a NULL. */
  type JDBCValueGetter = (ResultSet, Int) => Any

  def connect(address: Address): IRISConnection =
    // The cast throws ClassCastException if the driver for the URL returns any other Connection
    // class.
    DriverManager.getConnection(address.jdbc, address.user, address.password).asInstanceOf[IRISConnection]

  def getJdbcType(dataType: DataType, dialect: JdbcDialect): JdbcType =
    // The dialect's mapping is tried first and Spark's common mapping second; a type neither of
    // them knows raises IllegalArgumentException.
    dialect.getJDBCType(dataType).orElse(JdbcUtils.getCommonJDBCType(dataType))
      .getOrElse(argex("Can't get JDBC type for %s", dataType.catalogString))

  /** The column list of CREATE TABLE for the schema. */
  def schemaString(schema: Schema, url: String): String = {
    val dialect = JdbcDialects.get(url)
    schema.fields.map { f =>
      // The dialect quotes each name, so names keep their case; a column that isn't nullable gets
      // NOT NULL appended.
      s"${dialect.quoteIdentifier(f.name)} ${getJdbcType(f.dataType, dialect).databaseTypeDefinition}${if (f.nullable) "" else " NOT NULL"}"
    }.mkString(", ")
  }

  def makeSetter(conn: Connection, dialect: JdbcDialect, dataType: DataType): JDBCValueSetter = dataType match {
    case IntegerType => (s, r, i) => s.setInt(i + 1, r.getInt(i))
    case LongType => (s, r, i) => s.setLong(i + 1, r.getLong(i))
    case DoubleType => (s, r, i) => s.setDouble(i + 1, r.getDouble(i))
    case FloatType => (s, r, i) => s.setFloat(i + 1, r.getFloat(i))
    case ShortType => (s, r, i) => s.setInt(i + 1, r.getShort(i))
    case ByteType => (s, r, i) => s.setInt(i + 1, r.getByte(i))
    case BooleanType => (s, r, i) => s.setBoolean(i + 1, r.getBoolean(i))
    case StringType => (s, r, i) => s.setString(i + 1, r.getUTF8String(i).toString)
    case BinaryType => (s, r, i) => s.setBytes(i + 1, r.getBinary(i))
    // Spark holds a timestamp as microseconds in a Long and a date as days in an Int, and
    // DateTimeUtils turns these into java.sql values.
    case TimestampType => (s, r, i) => s.setTimestamp(i + 1, DateTimeUtils.toJavaTimestamp(r.getLong(i)))
    case DateType => (s, r, i) => s.setDate(i + 1, DateTimeUtils.toJavaDate(r.getInt(i)))
    case t: DecimalType => (s, r, i) => s.setBigDecimal(i + 1, r.getDecimal(i, t.precision, t.scale).toJavaBigDecimal)
    case t => argex("Can't write values of type %s", t.catalogString)
  }

  def makeGetter(dataType: DataType): JDBCValueGetter = {
    // Getters that return objects can give null, so the conversion runs only on a value that isn't
    // null and a null passes through.
    def orNull[T](v: T)(f: T => Any): Any = if (v == null) null else f(v)
    dataType match {
      // For a NULL column these return 0 or false; the reader tells NULL apart by calling wasNull.
      case IntegerType => _.getInt(_)
      case LongType => _.getLong(_)
      case DoubleType => _.getDouble(_)
      case FloatType => _.getFloat(_)
      case ShortType => _.getShort(_)
      case ByteType => _.getByte(_)
      case BooleanType => _.getBoolean(_)
      case StringType => (r, i) => UTF8String.fromString(r.getString(i))
      case BinaryType => _.getBytes(_)
      case TimestampType => (r, i) => orNull(r.getTimestamp(i))(DateTimeUtils.fromJavaTimestamp)
      case DateType => (r, i) => orNull(r.getDate(i))(DateTimeUtils.fromJavaDate)
      case t: DecimalType => (r, i) => orNull(r.getBigDecimal(i))(Decimal(_, t.precision, t.scale))
      case t => argex("Can't read values of type %s", t.catalogString)
    }
  }
}
