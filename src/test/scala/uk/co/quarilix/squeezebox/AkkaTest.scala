package uk.co.quarilix.squeezebox

import akka.actor.ActorSystem
import org.junit.jupiter.api.{AfterAll, TestInstance}

import scala.concurrent.duration.DurationInt
import scala.concurrent.{Await, ExecutionContext, Future}

/**
 * Gives each test class one actor system, stopped once its tests have run.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
abstract class AkkaTest {
  implicit val system: ActorSystem = ActorSystem(getClass.getSimpleName)
  implicit val ec: ExecutionContext = system.dispatcher

  def await[A](future: Future[A]): A = Await.result(future, 10.seconds)

  @AfterAll
  def stopActorSystem(): Unit = await(system.terminate())
}
