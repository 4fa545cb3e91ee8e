package uk.co.quarilix.squeezebox

import java.net.{URLDecoder, URLEncoder}
import java.nio.charset.StandardCharsets

/**
  * Routines to encode and decode Squeezebox strings.
  * Fortunately, although the developers' manual
  * does say that parameters do need to be encoded, it's just standard URL encoding so we can just use existing java
  * libraries.
  */
object Encoder {

  /**
    * Encode a string so it can be sent as a parameter to squeezebox.
    * @param str The decoded string.
    * @return The encoded string.
    */
  def encode(str: String): String = {
    // URLEncoder uses form encoding, where a space becomes "+". For example, "a b" becomes "a+b",
    // which is then sent as "a%20b".
    val encoded = URLEncoder.encode(str, StandardCharsets.UTF_8.name)
    encoded.replace("+", "%20")
  }

  /**
    * Decode a string returned by squeezebox.
    * @param str The encoded string.
    * @return The decoded string.
    */
  def decode(str: String): String = {
    // URLDecoder turns "+" into a space, so "%20" and "+" both decode to a space.
    val encoded = str.replace("%20", "+")
    URLDecoder.decode(encoded, StandardCharsets.UTF_8.name)
  }

}
