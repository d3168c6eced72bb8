/*
 * A string that a write task hands back when it commits.
 */
package com.cyvodex.spark.core

import org.apache.spark.sql.sources.v2.writer.WriterCommitMessage

case class WriterCommitMessage2(msg: String) extends WriterCommitMessage
