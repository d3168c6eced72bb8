package com.cyvodex.spark.core

import org.apache.spark.sql.jdbc.JdbcDialects
import org.apache.spark.sql.sources._

/**
 * One piece of a read: the server to read from and its SELECT, whose leading ? parameters take
 * values (the filters' values follow them).
 */
case class Factor(url: String, sql: String, values: Seq[Any])

case class Factorization(factors: Seq[Factor])

/**
 * A read of qs, a SELECT or a table name: whole, split into numPartitions ranges of a numeric
 * column, or spread over at most mfpi factors per server instance.
 */
class Query private (qs: String, partition: Option[(String, Long, Long, Int)], mfpi: Int) extends Serializable {

  val sql: String = if (qs.trim.toUpperCase.startsWith("SELECT")) qs else s"SELECT * FROM $qs"

  /**
   * A server without shards serves the query as one factor on the master, whatever mfpi allows.
   * A partitioned read is one factor per range; the first range also takes the NULLs and the rows
   * below lowerBound, the last the rows above upperBound.
   */
  def factorize(master: Master, columns: Array[String], filters: Array[Filter]): Factorization = {
    val quote: String => String = JdbcDialects.get(master.address.jdbc).quoteIdentifier
    val select = s"SELECT ${if (columns.isEmpty) "1" else columns.map(quote).mkString(", ")} FROM ($sql) q"
    val conditions = filters.flatMap(Query.compile(_, quote)).map(c => s"(${c._1})")
    val ranges: Seq[(Seq[String], Seq[Any])] = partition match {
      case Some((column, lower, upper, n)) if n > 1 =>
        val c = quote(column)
        val bounds = (1 until n).map(k => lower + ((BigInt(upper) - lower) * k / n).toLong).sorted
        (0 until n).map {
          case 0 => (Seq(s"($c < ? OR $c IS NULL)"), Seq(bounds.head))
          case k if k == n - 1 => (Seq(s"$c >= ?"), Seq(bounds(k - 1)))
          case k => (Seq(s"$c >= ? AND $c < ?"), Seq(bounds(k - 1), bounds(k)))
        }
      case _ => Seq((Nil, Nil))
    }
    Factorization(ranges.map { case (range, values) =>
      val where = range ++ conditions
      Factor(master.address.jdbc, select + (if (where.isEmpty) "" else where.mkString(" WHERE ", " AND ", "")), values)
    })
  }
}

object Query {
  def apply(qs: String): Query = new Query(qs, None, 0)

  def apply(qs: String, column: String, lower: Long, upper: Long, numPartitions: Int): Query =
    new Query(qs, Some((column, lower, upper, numPartitions)), 0)

  def apply(qs: String, mfpi: Int): Query = new Query(qs, None, mfpi)

  def validate(schema: Schema): Schema = {
    schema.fieldNames.groupBy(_.toLowerCase).values.foreach { ns =>
      if (ns.length > 1) argex("Column %s appears %d times", ns.head, ns.length)
    }
    schema
  }

  /** The schema narrowed to names, in their order, and the columns to SELECT. */
  def prune(schema: Schema, names: Array[String]): (Schema, Array[String]) =
    (org.apache.spark.sql.types.StructType(names.map(schema(_))), names)

  def unhandledFilters(filters: Array[Filter]): Array[Filter] = filters.filter(compile(_, identity).isEmpty)

  /** The values of the filters' ? parameters, in the order of their SQL. */
  def values(filters: Array[Filter]): Seq[Any] = filters.flatMap(compile(_, identity)).flatMap(_._2)

  /** The filter as an SQL condition with a ? for every value, and those values; None for a filter it can't compile. */
  private def compile(filter: Filter, quote: String => String): Option[(String, Seq[Any])] = {
    def compare(a: String, op: String, v: Any) = Some((s"${quote(a)} $op ?", Seq(v)))
    def both(l: Filter, r: Filter, op: String) =
      for ((ls, lv) <- compile(l, quote); (rs, rv) <- compile(r, quote)) yield (s"($ls) $op ($rs)", lv ++ rv)
    filter match {
      case EqualTo(a, v) => compare(a, "=", v)
      case LessThan(a, v) => compare(a, "<", v)
      case LessThanOrEqual(a, v) => compare(a, "<=", v)
      case GreaterThan(a, v) => compare(a, ">", v)
      case GreaterThanOrEqual(a, v) => compare(a, ">=", v)
      case In(a, vs) if vs.nonEmpty => Some((s"${quote(a)} IN (${vs.map(_ => "?").mkString(", ")})", vs.toSeq))
      case IsNull(a) => Some((s"${quote(a)} IS NULL", Nil))
      case IsNotNull(a) => Some((s"${quote(a)} IS NOT NULL", Nil))
      case And(l, r) => both(l, r, "AND")
      case Or(l, r) => both(l, r, "OR")
      case Not(c) => compile(c, quote).map { case (s, v) => (s"NOT ($s)", v) }
      case _ => None
    }
  }
}
