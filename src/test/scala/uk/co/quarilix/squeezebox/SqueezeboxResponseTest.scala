/*
 * Feeds raw percent-encoded reply lines to SqueezeboxResponse.apply and checks the typed replies
 * it builds. Listings are read as key:value tokens. An entry missing a field is dropped, whether
 * the count comes first or last. Non-audio favourites are dropped as well, and a line that no
 * parser recognises becomes Unknown.
 */
package uk.co.quarilix.squeezebox

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import uk.co.quarilix.squeezebox.models.{Album, Favourite, Player}

class SqueezeboxResponseTest {

  @Test
  def listingsWithTheCountFirstOrLastSkipEntriesThatLackAField(): Unit = {
    // The second player has no name, so only the first survives, even though the count says two.
    assertEquals(
      SqueezeboxResponse.Players(Seq(Player("00:04:20:12:34:56", "Kitchen radio", connected = true))),
      SqueezeboxResponse("players 0 count%3A2 playerid%3A00%3A04%3A20%3A12%3A34%3A56 name%3AKitchen%20radio " +
        "connected%3A1 playerid%3A00%3A04%3A20%3A12%3A34%3A57 connected%3A0"))
    // Here the count comes last, and album 2 has no artist, so it is dropped.
    assertEquals(
      SqueezeboxResponse.Albums(Seq(Album("1", "Blue Train", "John Coltrane"), Album("3", "Kind of Blue", "Miles Davis"))),
      SqueezeboxResponse("albums 0 99999999 tags%3Ala id%3A1 album%3ABlue%20Train artist%3AJohn%20Coltrane " +
        "id%3A2 album%3ANo%20artist id%3A3 album%3AKind%20of%20Blue artist%3AMiles%20Davis count%3A3"))
  }

  @Test
  def favouritesThatAreNotAudioAreSkipped(): Unit =
    // Entry a.0 has isaudio:0, so only a.1 is kept.
    assertEquals(
      SqueezeboxResponse.Favourites(Seq(Favourite("a.1", "Radio 3"))),
      SqueezeboxResponse("favorites items 0 99999999 tags%3Aname title%3AFavorites " +
        "id%3Aa.0 name%3ANews%20folder isaudio%3A0 id%3Aa.1 name%3ARadio%203 isaudio%3A1 count%3A2"))

  @Test
  def aLineThatNoParserKnowsIsUnknown(): Unit =
    // The whole raw line is kept inside Unknown.
    assertEquals(SqueezeboxResponse.Unknown("serverstatus 0 1"), SqueezeboxResponse("serverstatus 0 1"))
}
