package uk.co.quarilix.squeezebox

import akka.NotUsed
import akka.actor.ActorSystem
import akka.stream.scaladsl.{Flow, Framing, Sink, Tcp}
import akka.util.ByteString
import com.typesafe.scalalogging.StrictLogging
import uk.co.quarilix.squeezebox.Flows._

import scala.collection.immutable
import scala.concurrent.Future

/**
  * A wrapper round a connection to a media server. This is represented as a [akka.stream.scaladsl.Flow] from [SqueezeboxRequest]
  * to [SqueezeboxResponse] that materialises the requests that were sent.
  */
object MediaServer extends StrictLogging {
  type MediaServer = Flow[SqueezeboxRequest, SqueezeboxResponse, Future[Seq[SqueezeboxRequest]]]

  /**
    * Create a builder that connects to a real Squeezebox server.
    * @param host The host the Squeezebox server is running on.
    * @param port The port the Squeezebox server is listening on.
    * @param actorSystem The [ActorSystem] used to build the connection.
    * @return A builder that will connect to the Squeezebox server.
    */
  def apply(host: String, port: Int)(implicit actorSystem: ActorSystem): () => MediaServer = {
    // The connection's materialised value is discarded, so a failed connect shows up only as a
    // failure of the stream.
    val serverFlowBuilder: () => Flow[ByteString, ByteString, NotUsed] = () => Tcp().outgoingConnection(host, port).mapMaterializedValue(_ => NotUsed)
    apply(serverFlowBuilder)
  }

  /**
    * Create a builder from a builder of a [Flow] that takes [ByteString]s and returns [ByteString]s.
    * Requests are written one per line and responses are split into lines.
    * @param serverFlowBuilder The builder that creates a [Flow] that represents the connection.
    * @param actorSystem The [ActorSystem] used to build the connection.
    * @return A builder that will use the connection.
    */
  def apply(serverFlowBuilder: () => Flow[ByteString, ByteString, _])(implicit actorSystem: ActorSystem): () => MediaServer = {
    () =>
      val serverFlow =
      // Lines may be any length, and a final line with no newline is still emitted when the
      // connection closes.
      serverFlowBuilder().
        map { raw => logger.debug(s"Received raw: ${raw.utf8String}"); raw}.
        via(Framing.delimiter(ByteString('\n'), Int.MaxValue, allowTruncation = true)).
        map(_.filter(byte => byte >= 0x20 && byte <= 0x7f)).
        map(_.utf8String.trim).
        filterNot(_.isEmpty).
        map{ rawResponse =>
          logger.debug(s"Received from media server: $rawResponse")
          SqueezeboxResponse(rawResponse)
        }

      // Each request goes out as one newline-terminated line, and the requests sent become the
      // materialised value that the MediaServer type needs.
      Flow.fromFunction((request: SqueezeboxRequest) => ByteString(request.request + "\n")).storeInputs(Sink.seq).via(serverFlow)
  }

  /**
    * Create a mock squeezebox server where the server responds to requests with a pre-defined PartialFunction.
    * @param fn The function used to respond to requests.
    * @return A builder for the mock server.
    */
  def mock(fn: PartialFunction[SqueezeboxRequest, SqueezeboxResponse]): () => MediaServer = {
    () =>
      import SqueezeboxRequest._

      val exiting: PartialFunction[SqueezeboxRequest, SqueezeboxResponse] = {
        case Exit => SqueezeboxResponse.Exit
      }

      // Exit is tried before fn, so fn cannot change its reply; a request that matches neither
      // gets no response at all.
      val serverLogic: (SqueezeboxRequest) => Option[SqueezeboxResponse] = exiting.orElse(fn).lift

      def optionToIterable(maybe: Option[SqueezeboxResponse]): immutable.Iterable[SqueezeboxResponse] = {
        maybe.fold[immutable.Iterable[SqueezeboxResponse]](Seq.empty) { i => Seq(i) }
      }
      // Replies are emitted up to and including the Exit response, and then the mock completes.
      Flow.fromFunction { request: SqueezeboxRequest =>
        logger.info(s"MediaServer received ${request.request}")
        serverLogic(request)
      }.async.
        mapConcat(optionToIterable).
        storeInputs(Sink.seq).
        takeWhile(_ != SqueezeboxResponse.Exit, inclusive = true)
  }

}
