package com.cyvodex.spark

import com.cyvodex.spark.core.argex

/**
 * Where a server is and who signs in to it: jdbc is the URL handed to JDBC.
 */
case class Address(jdbc: String, user: String, password: String) {
  override def toString: String = s"$jdbc as $user"
}

object Address {
  def parse(options: Map[String, String]): Address =
    Address(options.getOrElse("url", argex("Option 'url' not specified")), options.get("user").orNull, options.get("password").orNull)
}
