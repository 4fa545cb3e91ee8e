/*
 * Checks a media server by running the countPlayers program through one client built at
 * construction. The companion returns a zero-argument function that reuses the same instance for
 * every ping.
 */
package uk.co.quarilix.squeezebox

import akka.stream.Materializer
import com.typesafe.scalalogging.StrictLogging

import scala.concurrent.{ExecutionContext, Future}

class SqueezeboxPing(serverFlowBuilder: () => MediaServer.MediaServer)(implicit materializer: Materializer, ec: ExecutionContext) extends StrictLogging {

  val mediaServerClient:MediaServerClient = new AkkaStreamMediaServerClient(serverFlowBuilder)

  def ping(): Future[String] = {
    val program = SqueezeboxProgram.countPlayers()
    // The result is discarded and replaced by "ok", while a failed Future stays failed.
    mediaServerClient.execute(program).map(_ => "ok")
  }
}

object SqueezeboxPing {
  def apply(serverFlowBuilder: () => MediaServer.MediaServer)(implicit materializer: Materializer, ec: ExecutionContext): () => Future[String] = {
    val squeezeboxPing = new SqueezeboxPing(serverFlowBuilder)
    () => squeezeboxPing.ping()
  }
}
