package com.cyvodex.spark.core

import org.slf4j.{Logger, LoggerFactory}

trait Logging {
  // Transient: writer factories and partitions are serialized to executors.
  @transient lazy val log: Logger = LoggerFactory.getLogger(getClass)
}
