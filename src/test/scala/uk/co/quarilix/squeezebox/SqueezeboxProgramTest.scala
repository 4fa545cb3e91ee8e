/*
 * Runs programs against a mock server that answers from a partial function. The tests cover steps
 * that must send nothing and a reply that does not match its request.
 */
package uk.co.quarilix.squeezebox

import org.junit.jupiter.api.Assertions.{assertEquals, assertThrows}
import org.junit.jupiter.api.Test

class SqueezeboxProgramTest extends AkkaTest {

  private def client(answers: PartialFunction[SqueezeboxRequest, SqueezeboxResponse]) =
    new AkkaStreamMediaServerClient(MediaServer.mock(answers))

  @Test
  def aFalseFlagOrNoPlayersSendNoRequest(): Unit = {
    val program = for {
      filtered <- SqueezeboxProgram.filter(SqueezeboxProgram.countPlayers(), flag = false)
      flatFiltered <- SqueezeboxProgram.flatFilter(SqueezeboxProgram.nowPlaying("00:04:20:12:34:56"), flag = false)
      perPlayer <- SqueezeboxProgram.forEachPlayer(Seq.empty, _ => SqueezeboxProgram.countPlayers())
    } yield (filtered, flatFiltered, perPlayer)
    // The false flags give None, and an empty player list gives an empty map; Exit is the only
    // request sent.
    assertEquals(((None, None, Map.empty), Seq(SqueezeboxRequest.Exit)),
      await(client(PartialFunction.empty).executeAndExposeRequests(program)))
  }

  @Test
  def aReplyThatDoesNotFitFailsWithTheRequestsSent(): Unit = {
    // A Rescan reply cannot supply a player count, so execution fails.
    val failure = assertThrows(classOf[SqueezeboxException],
      () => await(client { case SqueezeboxRequest.CountPlayers => SqueezeboxResponse.Rescan }.execute(SqueezeboxProgram.countPlayers())))
    // The exception still exposes the requests sent, ending with Exit, as a future.
    assertEquals(Seq(SqueezeboxRequest.CountPlayers, SqueezeboxRequest.Exit), await(failure.eventualExpectedRequests))
  }
}
