package uk.co.quarilix.squeezebox

import akka.Done
import akka.stream.{Materializer, OverflowStrategy, StreamDetachedException}
import akka.stream.scaladsl.{Flow, Keep, Sink, Source, SourceQueueWithComplete}
import cats.~>

import scala.concurrent.{ExecutionContext, Future, Promise}
import cats.instances.future._
import com.typesafe.scalalogging.StrictLogging

/**
  * A class that allows [[SqueezeboxProgram]]s to be executed by calling a media server.
  * @param serverFlowBuilder A function that creates a flow from a stream of request and what they generate.
  * @param materializer The [[Materializer]] used to materialize the flow.
  * @param ec The execution context used to wait for interpreting programs.
  */
class AkkaStreamMediaServerClient(
                                   serverFlowBuilder: () => MediaServer.MediaServer)
                                 (
                                   implicit materializer: Materializer,
                                   ec: ExecutionContext) extends MediaServerClient with StrictLogging {

  /**
    * Build a [[cats.~>]] that can transform [[SqueezeboxProgramA]]s into [[Future]]s as well as a [[Future]]
    * containing all the requests made so far.
    * @return
    */
  def impureCompilerAndEventualRequests(): (SqueezeboxProgramA ~> Future, Future[Seq[SqueezeboxRequest]]) = {
    // Only one request is in flight at a time, so the sink always completes whichever promise is
    // current. The promise is replaced after each response.
    var responsePromise = Promise[SqueezeboxResponse]()
    val sink = Sink.foreach[SqueezeboxResponse](response => {
      logger.debug("Sink has received response {}", response)
      responsePromise.success(response)
    })
    // With a buffer of one and backpressure, each offer completes only once the request has been
    // accepted into the queue.
    val source: Source[SqueezeboxRequest, SourceQueueWithComplete[SqueezeboxRequest]] = Source.queue(1, OverflowStrategy.backpressure)
    // Coupled, so when either side terminates the other does too. Keep.both exposes the sink's end,
    // and the queue so requests can be offered.
    val clientFlow: Flow[SqueezeboxResponse, SqueezeboxRequest, (Future[Done], SourceQueueWithComplete[SqueezeboxRequest])] = Flow.fromSinkAndSourceCoupledMat(sink, source)(Keep.both)
    // Keep.both yields the server's recorded requests, and the client's sink end and queue.
    val (eventualRequests, (eventualEnd, queue)) = serverFlowBuilder().joinMat(clientFlow)(Keep.both).run()
    // Once the stream ends, as when a connection can't be made, a command still waiting for a
    // response fails, with the stream's failure where it has one.
    eventualEnd.onComplete(end => responsePromise.tryFailure(end.failed.getOrElse(new StreamDetachedException())))
    val impureCompiler = new (SqueezeboxProgramA ~> Future) {
      private def reset(): Unit = {
        logger.debug("Resetting promise")
        responsePromise = Promise[SqueezeboxResponse]()
      }
      private def awaitResponse(request: SqueezeboxRequest): Future[SqueezeboxResponse] = {
        logger.debug("Waiting for a response for request {}", request)
        responsePromise.future
      }
      private def execute[S](command: SqueezeboxCommand[S]): Future[S] = {
        val request = command.request
        logger.debug("Offering request {}", request)
        // An offer fails only once the stream has ended, and then the response promise says why.
        queue.offer(request).transformWith(_ =>
          awaitResponse(request).map { response =>
            logger.debug("Resetting after receiving response {}", response)
            // This must run before the returned future completes, so the next command waits on a
            // fresh promise rather than the one already completed.
            reset()
            // Throwing inside map turns a bad result into a failed future, which recoverWith below
            // handles.
            command.result(response) match {
              case scala.util.Success(value) => value
              case scala.util.Failure(exception) => throw exception
            }
          }
        )
      }
      override def apply[A](squeezeboxProgramA: SqueezeboxProgramA[A]): Future[A] = {
        val step: Future[A] = squeezeboxProgramA match {
          case commandBased: CommandBasedSqueezeboxProgramA[A] => execute(commandBased.command)
          case SqueezeboxProgramA.Pure(value) => Future.successful(value)
        }
        // On any failure, Exit is offered first so the server can shut down, and then, whether or not
        // that offer succeeds, the error is wrapped with the requests made so far.
        step.recoverWith {
          case t =>
            // If something has gone wrong, tell the server to exit.
            queue.offer(SqueezeboxRequest.Exit).transformWith { _ =>
              Future.failed(new SqueezeboxException(eventualRequests, t))
            }
        }
      }
    }
    (impureCompiler, eventualRequests)
  }

  /**
    * @inheritdoc
    */
  override def execute[A](program: SqueezeboxProgram[A]): Future[A] = executeAndExposeRequests(program).map(_._1)

  /**
    * Execute a program, followed by an exit, and also return all the requests that were made.
    */
  def executeAndExposeRequests[A](program: SqueezeboxProgram[A]): Future[(A, Seq[SqueezeboxRequest])] = {
    // The trailing exit makes the server finish, which lets the recorded requests future complete.
    val programWithExit: SqueezeboxProgram[A] = for {
      result <- program
      _ <- SqueezeboxProgram.exit()
    } yield result
    val (impureCompiler, eventualRequests) = impureCompilerAndEventualRequests()
    for {
      result <- programWithExit.foldMap(impureCompiler)
      // This is awaited only after the whole program, including the exit, has run.
      requests <- eventualRequests
    } yield (result, requests)
  }
}
