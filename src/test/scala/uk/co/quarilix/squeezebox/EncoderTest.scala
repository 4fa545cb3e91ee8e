/*
 * Checks that encode percent-escapes spaces, colons and plus signs, while decode reads both %20
 * and + as a space.
 */
package uk.co.quarilix.squeezebox

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class EncoderTest {

  @Test
  def aSpaceGoesOutAsPercentTwentyAndBothFormsComeBackAsASpace(): Unit = {
    assertEquals("Kind%20of%20Blue%3A%2B", Encoder.encode("Kind of Blue:+"))
    assertEquals("Kind of Blue", Encoder.decode("Kind%20of+Blue"))
  }
}
