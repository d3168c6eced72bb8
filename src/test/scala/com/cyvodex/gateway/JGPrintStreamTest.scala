/*
 * Checks that the prints and appends of a registered thread go to the stream's buffer while other
 * threads print to the wrapped stream. It also checks that reading the buffer empties it and that
 * unregistering ends the capture.
 */
package com.cyvodex.gateway

import java.io.{ByteArrayOutputStream, PrintStream}

import org.junit.Assert._
import org.junit.Test

class JGPrintStreamTest {
  val wrapped = new ByteArrayOutputStream
  val stream = new JGPrintStream(new PrintStream(wrapped, true))

  def inOtherThread(f: => Unit): Unit = {
    val t = new Thread(() => f)
    t.start()
    // join makes the other thread finish its output before the assertions run.
    t.join()
  }

  def captured(f: => Unit): String = {
    stream.register()
    // The buffer is read before unregister, because after unregister getOutBuffer is null.
    try { f; stream.getBufferContents } finally stream.unregister()
  }

  @Test def registeredThreadCapturesWhileOthersPrintThrough(): Unit = {
    assertEquals("x=5\r\ntrue", captured {
      stream.print("x=")
      stream.println(5)
      inOtherThread(stream.print("elsewhere"))
      stream.print(true)
    })
    assertEquals("elsewhere", wrapped.toString)
  }

  @Test def bufferEmptiesOnReadAndCaptureEndsOnUnregister(): Unit = {
    assertEquals("", captured {
      stream.print('a')
      assertTrue(stream.wasWrittenTo())
      assertEquals("a", stream.getBufferContents)
      assertFalse(stream.wasWrittenTo())
    })
    stream.print("after")
    assertEquals("after", wrapped.toString)
    assertNull(stream.getOutBuffer)
  }

  @Test def appendIsCapturedAndWriteGoesThrough(): Unit = {
    assertEquals("abcdeAB", captured {
      stream.append('a').append("bc").append("xdey", 1, 3)
      stream.write("-AB-".getBytes, 1, 2)
    })
    // Once the thread is unregistered, the same calls and a single-byte write all reach the
    // wrapped stream unchanged.
    stream.append('a').append("bc").append("xdey", 1, 3)
    stream.write("-AB-".getBytes, 1, 2)
    stream.write('!')
    assertEquals("abcdeAB!", wrapped.toString)
  }
}
