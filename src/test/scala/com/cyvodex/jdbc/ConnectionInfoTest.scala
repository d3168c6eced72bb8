/*
 * Pins how the constructors of ConnectionInfo set the protocol version, IEEE double support and
 * server locale, and that clone gives a separate object with the same values.
 */
package com.cyvodex.jdbc

import java.io.InputStreamReader

import org.junit.Assert._
import org.junit.Test

class ConnectionInfoTest {

  @Test def constructorsAnswerIEEEDoubles(): Unit = {
    assertTrue(new ConnectionInfo().isIEEEDoubleSupported)
    assertFalse(new ConnectionInfo(false, true, null).isIEEEDoubleSupported)
    assertFalse(new ConnectionInfo(40, null, true).isIEEEDoubleSupported)
    assertTrue(new ConnectionInfo(41, null, true).isIEEEDoubleSupported)
  }

  @Test def protocolVersionDecidesIEEEDoubles(): Unit = {
    // Each tuple holds the protocol passed, the version reported and whether IEEE doubles are
    // expected. Versions 1 to 40 are reported as given, without IEEE doubles, and 0 or a negative
    // protocol is reported as 57.
    for ((protocol, version, ieee) <- Seq((1, 1, false), (40, 40, false), (0, 57, true), (-3, 57, true), (41, 41, true), (60, 60, true))) {
      val info = new ConnectionInfo(protocol, null, true)
      assertEquals(version, info.protocolVersion)
      assertEquals(s"protocol $protocol", ieee, info.isIEEEDoubleSupported)
    }
  }

  @Test def serverLocaleAndClone(): Unit = {
    assertEquals("ISO8859_1", new ConnectionInfo(60, "UTF8", true).serverLocale)
    assertEquals("UTF8", new ConnectionInfo(true, false, "UTF8").serverLocale)
    val encoding = new InputStreamReader(System.in).getEncoding
    // The expected locale follows the JVM's default console encoding, except that Cp1252 is
    // expected as ISO8859_1.
    assertEquals(if (encoding == "Cp1252") "ISO8859_1" else encoding, new ConnectionInfo(60, null, false).serverLocale)
    val info = new ConnectionInfo(40, "Cp1250", false)
    val copy = info.clone().asInstanceOf[ConnectionInfo]
    assertNotSame(info, copy)
    assertEquals((40, "Cp1250", false), (copy.protocolVersion, copy.serverLocale, copy.isIEEEDoubleSupported))
  }
}
